package com.mp.life;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

import org.robolectric.RuntimeEnvironment;

/** What the browsing tests share: a location fix, the list footer, the rows as they are drawn. */
final class Browsing {
	private Browsing() {
	}

	/** The centre of 郑州, as the seed places it. */
	static final double LAT = 34.7466, LNG = 113.6254;

	/** Forgets the position and the pending list click an earlier test left in the app's statics. */
	static void freshStatics() {
		MyApplication.mysmall = 0;
		MyApplication.mybig = 0;
		MyApplication.clickPosition = -1;
		MyApplication.clickIscollected = "-1";
		MyApplication.isList = true;
		MyApplication.Yurl = "";
	}

	/** The device's network fix, which the location stand-in hands on. */
	static void fixAt(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	/** Taps the list's "load more" footer, as a user does at the end of the list. */
	static void more(ListView list) {
		ListAdapter a = list.getAdapter();
		a.getView(a.getCount() - 1, null, list).findViewById(R.id.load_more_view).performClick();
		Backend.settle();
	}

	/** Whether the list offers another page. */
	static boolean hasMore(ListView list) {
		ListAdapter a = list.getAdapter();
		return a.getView(a.getCount() - 1, null, list).findViewById(R.id.load_more_view).getVisibility() == View.VISIBLE;
	}

	/** Row i of an adapter as the list draws it. */
	static View row(BaseAdapter adapter, ListView list, int i) {
		return adapter.getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The class name of the activity an activity started last. */
	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}
}
