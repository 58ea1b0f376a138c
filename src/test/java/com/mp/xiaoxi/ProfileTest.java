/*
 * Robolectric tests that drive the profile screens and check what they show against the backend's
 * Store, reading it under Store.LOCK each time. Every test starts the backend first, opens a
 * profile through profile(), and then advances the main looper with frame() or Backend.settle()
 * before it asserts, so layout and server answers have landed. The avatar test walks the whole
 * pick, crop and upload chain, feeding each result back to the activity by hand. The edit test
 * does the same between the edit screen and the single-field editor.
 */
package com.mp.xiaoxi;

import static com.mp.xiaoxi.MessageCentreTest.next;
import static com.mp.xiaoxi.MessageCentreTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.testing.Backend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void backend() {
		Backend.start();
	}

	/**
	 * The activity reads the profile to show from the "uid" and "username" extras.
	 */
	private static MyInfoActivity profile(String uid, String username) {
		return Backend.open(MyInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyInfoActivity.class)
				.putExtra("uid", uid).putExtra("username", username));
	}

	/**
	 * The id must name a TextView or a subclass of it, or the cast throws.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Lets the window lay its views out, as a frame on a device does. */
	private static void frame() {
		// Runs the main looper's tasks for 100 ms of the shadow clock; without this, the list
		// views have no laid-out children and getChildCount stays 0.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void aUsersProfileShowsTheirCardsAsAListOrAsCards() {
		MyInfoActivity lele = profile("2", "乐乐爸爸");
		assertEquals("乐乐爸爸", text(lele, R.id.myInfo_name));
		assertEquals("注册时间：2014-04-12 20:15", text(lele, R.id.myinfohead_registertime));
		// Counts the posts by author 2 whose first flag is false, holding Store.LOCK so the posts
		// map is not read while it changes.
		int count = 0;
		synchronized (Store.LOCK) {
			for (Store.Post p : Store.get().posts.values()) {
				count += p.authorid == 2 && !p.first ? 1 : 0;
			}
		}
		assertEquals(count + "张卡片", text(lele, R.id.myinfo_header_card_count));
		assertEquals(View.GONE, lele.findViewById(R.id.myinfo_sendmessage).getVisibility());
		ListView list = (ListView) lele.findViewById(R.id.myinfo_listview);
		ListView cards = (ListView) lele.findViewById(R.id.myinfo_listview_card);
		// The list shows at most 10 rows: 12 cards give 10 rows, 4 cards give 4.
		assertEquals(Math.min(count, 10), rows(list).getCount());
		// The indexes count - 2 and count - 1 lie within the rows only while count is at most 10.
		assertEquals("小区游乐场新装了滑梯。", message(list, count - 2));
		assertEquals("公园里的小火车孩子很喜欢。", message(list, count - 1));
		frame();
		assertTrue(list.getChildCount() > 0);

		// Tapping the card icon shows the card list, and tapping the list icon switches back; each
		// switch needs a frame before its children are counted.
		lele.findViewById(R.id.myinfo_header_card_image).performClick();
		frame();
		assertEquals(View.VISIBLE, cards.getVisibility());
		assertTrue(cards.getChildCount() > 0);
		lele.findViewById(R.id.myinfo_header_list_image).performClick();
		frame();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(list.getChildCount() > 0);
	}

	@Test
	public void myAvatarIsChangedByUploadAndShownAgainAfter() throws Exception {
		Backend.login("小雨妈妈", "123456");
		// Creates the app's data directory and reports external storage as mounted before the
		// screen opens.
		new File(Environment.getDataDirectory(), "data/com.mp.maoguo").mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyInfoActivity me = profile("1", "小雨妈妈");
		assertEquals(View.VISIBLE, me.findViewById(R.id.myinfo_update).getVisibility());
		// A width of 120 is the stored avatar before the upload; avatar() waits past the 48-wide
		// placeholder.
		assertEquals(120, avatar(me).getWidth());

		me.rl_myInfo.performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.native_image).performClick();
		Intent pick = next(me);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri chosen = Uri.parse("content://media/external/images/media/7");
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		Intent crop = next(me);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(chosen, crop.getData());

		// a crop app that returns no picture changes nothing
		Bitmap before = shown(me);
		// The result has no "data" extra, so the same Bitmap object must stay on screen.
		shadowOf(me).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("outputX", 200));
		assertSame(before, shown(me));
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 60, 60));
		// the upload leaves the screen's thread to a background one
		List<Runnable> background = new ArrayList<Runnable>();
		// Queues the upload task instead of running it, then restores inline running so later
		// tasks in this test run at once; exactly one task must have been queued.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		shadowOf(me).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertEquals(1, background.size());
		background.get(0).run();
		Backend.settle();
		assertSame(photo, shown(me));
		assertTrue(Backend.opened("https://www.forum.example/forum.php?mod=uploadphoto_android"));
		byte[] avatar;
		synchronized (Store.LOCK) {
			avatar = Store.get().user(1).avatar;
		}
		// Masking with 0xff turns the signed bytes into 0 to 255; the stored avatar must begin
		// with 0xFF 0xD8, the JPEG start-of-image marker.
		assertTrue(avatar != null && (avatar[0] & 0xff) == 0xff && (avatar[1] & 0xff) == 0xd8);

		// A newly opened profile loads the avatar from the server, which is now the 200-pixel-wide
		// upload.
		assertEquals(200, avatar(profile("1", "小雨妈妈")).getWidth());
	}

	/** The avatar a profile shows once the app's image loader has brought it (48 px wide: the placeholder). */
	private static Bitmap avatar(MyInfoActivity a) throws InterruptedException {
		// Polls up to 50 times at 100 ms (about 5 s), settling the backend each time, and stops
		// once the width differs from 48; on timeout it returns the placeholder.
		for (int i = 0; i < 50 && shown(a).getWidth() == 48; i++) {
			Thread.sleep(100);
			Backend.settle();
		}
		return shown(a);
	}

	private static String message(ListView list, int i) {
		// Each row item is a Map whose "message" entry holds the card's text.
		return ((java.util.Map<?, ?>) rows(list).getItem(i)).get("message").toString();
	}

	private static Bitmap shown(MyInfoActivity a) {
		Drawable d = ((ImageView) a.findViewById(R.id.Myinfo_Pic)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void editingMyProfileSavesItOnTheServer() {
		Backend.login("小雨妈妈", "123456");
		MyInfoActivity me = profile("1", "小雨妈妈");
		me.findViewById(R.id.myinfo_update).performClick();
		MyInfoUpdateActivity edit = Backend.open(MyInfoUpdateActivity.class, next(me));
		// radio1 is the button that saves as gender "2": it is left untouched, and the saved
		// gender is "2".
		assertTrue(((RadioButton) edit.findViewById(R.id.radio1)).isChecked());
		assertEquals("未填写", text(edit, R.id.school));
		assertEquals("带娃吃喝玩乐", text(edit, R.id.my_info_update_edit));

		edit.findViewById(R.id.school).performClick();
		Intent ask = next(edit);
		assertEquals("毕业学校", ask.getStringExtra("item"));
		// The field shows "未填写" while empty, yet the editor is handed "" as its content.
		assertEquals("", ask.getStringExtra("content"));
		MyFavorActivity favor = Backend.open(MyFavorActivity.class, ask);
		((TextView) favor.findViewById(R.id.et_myfavor)).setText("郑州大学");
		favor.findViewById(R.id.bt_myfavor).performClick();
		assertTrue(favor.isFinishing());
		// Robolectric does not deliver the result on its own, so the editor's result code and
		// intent are passed to the edit screen.
		shadowOf(edit).receiveResult(ask, shadowOf(favor).getResultCode(), shadowOf(favor).getResultIntent());
		assertEquals("郑州大学", text(edit, R.id.school));

		((TextView) edit.findViewById(R.id.my_info_update_edit)).setText("周末带娃去公园");
		edit.findViewById(R.id.update_ok).performClick();
		// Lets the save request finish before the toast and the Store are checked.
		Backend.settle();
		assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		synchronized (Store.LOCK) {
			Store.User u = Store.get().user(1);
			assertEquals("周末带娃去公园", u.bio);
			assertEquals("郑州大学", u.graduateschool);
			assertEquals("2", u.gender);
		}
	}
}
