package com.mp.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.utils.MyApplication;

import backend.BackendServer;
import backend.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the replacement backend, running the app's background work, the app's
 * statics and the phone's location fix.
 */
public final class Backend {
	private Backend() {
	}

	/**
	 * Starts the replacement backend (once per JVM) and gives it back its seed data; the app's
	 * AsyncTask work then runs in line, its results when the main looper is idled ({@link #settle()}).
	 */
	public static void start() {
		BackendServer.start();
		Store.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		OPENED.clear();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				OPENED.add(uri.toString());
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/** The addresses the app has connected to since {@link #start()}, as scheme://host/path?query. */
	private static final List<String> OPENED = Collections.synchronizedList(new ArrayList<String>());

	/** Whether the app has connected to an address that starts with the given one since {@link #start()}. */
	public static boolean opened(String address) {
		synchronized (OPENED) {
			for (String a : OPENED) {
				if (a.startsWith(address)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs everything the main looper holds: posted work and the AsyncTask results. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts an activity as its caller does, through onResume, and lets its first calls finish. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Logs in through the app's own login screen, as a user does. */
	public static LoginActivity login(String username, String password) {
		LoginActivity login = open(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.uname2)).setText(username);
		((EditText) login.findViewById(R.id.upass2)).setText(password);
		login.findViewById(R.id.dologin2).performClick();
		settle();
		return login;
	}

	/** Forgets the position and the pending list click an earlier test left in the app's statics. */
	public static void freshStatics() {
		MyApplication.mysmall = 0;
		MyApplication.mybig = 0;
		MyApplication.clickPosition = -1;
		MyApplication.clickIscollected = "-1";
		MyApplication.isList = true;
		MyApplication.Yurl = "";
	}

	/** The device's network fix, which the location stand-in hands on. */
	public static void fixAt(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}
}
