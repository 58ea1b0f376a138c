/*
 * Tests the settings page, SetFunctionActivity, and the red dot on the IndexActivity shell against
 * the test backend. serverVersion changes the version the server advertises, under Store.LOCK.
 * Raising it to 2 drives the "new" badge, the upgrade dialog, the UpdateService download and the
 * red dot, while the seeded value reads as up to date. The other tests cover the image cache, the
 * about screen, feedback stored on the server, SMS sharing, and logout, after which the me tab
 * asks for a login.
 */
package com.mp.maoguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.mp.service.UpdateService;
import com.mp.testing.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** The settings page (SetFunctionActivity) and the shell's red dot. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The login preferences, read to check that clearing the cache keeps uid and that logout
	 * removes it.
	 */
	private final SharedPreferences userinfo = RuntimeEnvironment.getApplication()
			.getSharedPreferences("userinfo", Context.MODE_PRIVATE);

	@Before
	public void backend() {
		Backend.start();
	}

	private static void serverVersion(int version) {
		synchronized (Store.LOCK) {
			// Written under the lock so the change is seen as a whole by whatever reads the store
			// next.
			Store.get().version = version;
		}
	}

	private static String started(Intent intent) {
		// Throws a NullPointerException if nothing was started, since the intent is then null.
		return intent.getComponent().getClassName();
	}

	@Test
	public void theImageCacheShowsItsSizeAndIsCleared() throws IOException {
		Backend.login("小雨妈妈", "123456");
		// A 2048-byte file in momditu/ImgCach on external storage is expected to show as 2048 /
		// 1024 = "2.00KB".
		File folder = new File(Environment.getExternalStorageDirectory(), "momditu/ImgCach");
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "a.jpg"))) {
			out.write(new byte[2048]);
		}
		SetFunctionActivity settings = Backend.open(SetFunctionActivity.class, null);
		TextView cache = (TextView) settings.findViewById(R.id.cache);
		assertEquals("2.00KB", cache.getText().toString());

		// Clearing empties the folder and shows 0B, but leaves the login, so uid is still "1".
		settings.findViewById(R.id.set_cache).performClick();
		Backend.settle();
		assertEquals("清除成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("0B", cache.getText().toString());
		assertEquals(0, folder.list().length);
		assertEquals("1", userinfo.getString("uid", ""));

		// A second click with nothing cached answers at once with a toast and needs no settle.
		settings.findViewById(R.id.set_cache).performClick();
		assertEquals("暂无缓存可清理", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theVersionCheckSaysUpToDate() {
		SetFunctionActivity settings = Backend.open(SetFunctionActivity.class, null);
		assertEquals(View.GONE, settings.findViewById(R.id.version_new).getVisibility());
		settings.findViewById(R.id.set_banben).performClick();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewerVersionIsDownloadedByUpdateService() throws Exception {
		// With the server at version 2 the badge shows, and the version row opens the 软件升级 dialog;
		// its positive button starts UpdateService with the app name.
		serverVersion(2);
		SetFunctionActivity settings = Backend.open(SetFunctionActivity.class, null);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.version_new).getVisibility());
		settings.findViewById(R.id.set_banben).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.settle();
		Intent update = shadowOf(settings).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started(update));
		assertEquals(settings.getString(R.string.app_name), update.getStringExtra("app_name"));

		// Runs the service by hand: create, then a start command with flags 0 and start id 1.
		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		Intent install = null;
		// Waits for the install intent by sleeping 50 ms and running the main looper, for up to
		// 200 rounds (about 10 s). install stays null if nothing arrives.
		for (int i = 0; i < 200 && install == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded APK is read as a zip, and its assets/version.txt must hold the server's
		// version, "2".
		try (ZipFile apk = new ZipFile(install.getData().getPath());
				InputStream version = apk.getInputStream(apk.getEntry("assets/version.txt"))) {
			assertEquals("2", new String(version.readAllBytes(), "US-ASCII"));
		}
	}

	@Test
	public void aboutShowsTheVersionName() {
		SetFunctionActivity settings = Backend.open(SetFunctionActivity.class, null);
		settings.findViewById(R.id.set_aboutus).performClick();
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutUsActivity.class.getName(), started(about));
		AboutUsActivity screen = Backend.open(AboutUsActivity.class, about);
		// The about screen prefixes the version name 1.0 with "版本: ".
		assertEquals("版本: 1.0", ((TextView) screen.findViewById(R.id.version_text)).getText().toString());
	}

	@Test
	public void feedbackIsRefusedWhenEmptyAndStoredOnTheServer() throws Exception {
		Backend.login("小雨妈妈", "123456");
		SetFunctionActivity settings = Backend.open(SetFunctionActivity.class, null);
		settings.findViewById(R.id.set_feedback).performClick();
		FeedBackActivity feedback = Backend.open(FeedBackActivity.class, shadowOf(settings).getNextStartedActivity());
		int before;
		synchronized (Store.LOCK) {
			before = Store.get().feedback.size();
		}

		((EditText) feedback.findViewById(R.id.feedback_mes)).setText("  ");
		feedback.findViewById(R.id.feedback_sub).performClick();
		Backend.settle();
		assertEquals("请输入反馈内容进行提交！", ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.feedback_mes)).setText("希望多一些亲子活动");
		((EditText) feedback.findViewById(R.id.feedback_email)).setText("12345@qq.com");
		feedback.findViewById(R.id.feedback_sub).performClick();
		Backend.settle();
		assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
		synchronized (Store.LOCK) {
			assertEquals(before + 1, Store.get().feedback.size());
			// Feedback is appended, so the new entry sits at index before and holds the content,
			// the contact and the sender's uid 1.
			JSONObject stored = Store.get().feedback.get(before);
			assertEquals("希望多一些亲子活动", stored.getString("content"));
			assertEquals("12345@qq.com", stored.getString("contact"));
			assertEquals(1, stored.getInt("uid"));
		}
	}

	@Test
	public void shareTheApp() {
		SetFunctionActivity settings = Backend.open(SetFunctionActivity.class, null);
		settings.findViewById(R.id.set_share).performClick();
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		// The SMS option starts an ACTION_SENDTO whose sms_body is the share text, and it
		// dismisses the popup.
		share.getContentView().findViewById(R.id.share_sms).performClick();
		Intent sms = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("妈妈地图\n和100万名妈妈一起探索生活好去处\nhttp://share.example", sms.getStringExtra("sms_body"));
		assertFalse(share.isShowing());
	}

	@Test
	public void logOutClearsTheSessionAndTheMeTabAsksForALoginAgain() {
		Backend.login("小雨妈妈", "123456");
		// Logging in stores a cookie; logout empties it, clears uid and hides the logout row.
		assertFalse(AccountTest.readCookie().isEmpty());
		SetFunctionActivity settings = Backend.open(SetFunctionActivity.class, null);
		View logout = settings.findViewById(R.id.set_my_loginout);
		assertEquals(View.VISIBLE, logout.getVisibility());
		logout.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出登录？", ((TextView) confirm.findViewById(R.id.exit_message)).getText().toString());
		confirm.findViewById(R.id.my_list_detail_detele_ok).performClick();
		assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, logout.getVisibility());
		assertEquals("", userinfo.getString("uid", ""));
		assertEquals("", AccountTest.readCookie());

		Activity shell = Backend.open(IndexActivity.class, null);
		((IndexActivity) shell).getTabHost().setCurrentTab(4);
		assertEquals(LoginActivity.class.getName(), started(shadowOf(shell).getNextStartedActivity()));
	}

	@Test
	public void theShellsRedDotShowsUnreadNoticesOrANewerVersion() {
		Backend.login("小雨妈妈", "123456");
		IndexActivity shell = Backend.open(IndexActivity.class, null);
		View dot = shell.findViewById(R.id.version_news);
		// The dot is visible for 小雨妈妈, whom the seeded data gives unread notices, and hidden for
		// 糖糖 while the server is at its seeded version.
		assertEquals(View.VISIBLE, dot.getVisibility());

		Backend.login("糖糖", "abc123");
		assertEquals(View.GONE, Backend.open(IndexActivity.class, null).findViewById(R.id.version_news).getVisibility());

		serverVersion(2);
		IndexActivity updated = Backend.open(IndexActivity.class, null);
		// With version 2 the dot is back for 糖糖, and switching to the me tab hides it.
		assertEquals(View.VISIBLE, updated.findViewById(R.id.version_news).getVisibility());
		TabHost tabs = updated.getTabHost();
		tabs.setCurrentTab(4);
		assertEquals(View.GONE, updated.findViewById(R.id.version_news).getVisibility());
	}
}
