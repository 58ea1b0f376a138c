/*
 * Checks the popup menus of thread detail screens and of reply rows against the in-process
 * backend. Which entries a menu shows depends on whether the logged-in user wrote the thread or
 * reply. Each action is checked on screen, through toasts, finishing screens and row counts, and
 * also in the store, which the tests read under Store.LOCK. Helpers open the thread menu through
 * its share button, read entry visibilities, confirm the latest alert dialog and fetch the newest
 * stored report. The backend is restarted before every test.
 */
package com.mp.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.maoguo.creategl.GonglueEditActivity;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** The thread's menu (share, edit my guide, delete my thread, report) and a reply's menus (delete, report, like, reply). */
@RunWith(RobolectricTestRunner.class)
public class ThreadMenuTest {

	@Before
	public void setUp() {
		Backend.start();
	}

	private static View menu(Activity detail) {
		// The share button in the header opens the top-right menu as a popup, and the latest popup
		// window of the application is that menu.
		detail.findViewById(R.id.my_life_detail_share).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static int shown(View menu, int id) {
		return menu.findViewById(id).getVisibility();
	}

	/**
	 * Not private, so other tests in the package can confirm a dialog the same way. It taps the OK
	 * button of the latest alert dialog and settles, so the request that button sends has finished
	 * before anything is checked.
	 */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.my_list_detail_detele_ok).performClick();
		Backend.settle();
	}

	private static JSONObject lastReport() {
		synchronized (Store.LOCK) {
			// Reports are read as the last element of the store's list, that is, the one filed
			// most recently.
			return Store.get().reports.get(Store.get().reports.size() - 1);
		}
	}

	@Test
	public void shareAndReportSomeoneElsesShop() throws Exception {
		Backend.login("糖糖", "abc123");
		IndexLifeDetailActivity shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		View menu = menu(shop);
		// A user who did not write the thread gets report but neither delete nor edit.
		assertEquals(View.VISIBLE, shown(menu, R.id.detail_right_top_menu_jubao));
		assertEquals(View.GONE, shown(menu, R.id.detail_right_top_menu_delete));
		assertEquals(View.GONE, shown(menu, R.id.detail_right_top_menu_edit));

		// Share opens a second popup of channels. The SMS channel starts an activity whose body
		// begins with the shop name and a newline and ends with the thread's link.
		menu.findViewById(R.id.detail_right_top_menu_share).performClick();
		View share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		share.findViewById(R.id.share_sms).performClick();
		String sms = shadowOf(shop).getNextStartedActivity().getStringExtra("sms_body");
		assertTrue(sms, sms.startsWith("合记烩面（人民路店）\n"));
		assertTrue(sms, sms.endsWith("http://forum.example/forum.php?mod=viewthread&tid=10"));

		// The menu is opened afresh before reporting.
		menu(shop).findViewById(R.id.detail_right_top_menu_jubao).performClick();
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		// Picking a reason files the report without a separate confirmation, and the settle lets
		// it reach the store.
		reasons.findViewById(R.id.report_diaoyu).performClick();
		Backend.settle();
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
		JSONObject report = lastReport();
		// The stored report carries the chosen reason as its message.
		assertEquals("钓鱼欺诈", report.getString("message"));
		assertEquals("100", report.getString("rid"));
		assertEquals("3", report.getString("uid"));
	}

	@Test
	public void editAndDeleteMyGuide() {
		Backend.login("乐乐爸爸", "654321");
		MyApplication.Yurl = "http://forum.example/data/attachment/forum/201405/15/guide1.jpg";
		// Built with Robolectric.buildActivity instead of DetailTest.open so the controller is
		// kept, letting the test pause and resume the screen around the editor's result. Yurl is
		// set before the screen is built.
		ActivityController<GonglueDetailActivity> screen = Robolectric.buildActivity(GonglueDetailActivity.class,
				new Intent().putExtra("tid", "55")).setup();
		Backend.settle();
		GonglueDetailActivity guide = screen.get();
		View menu = menu(guide);
		// The author of the guide gets edit and delete but no report.
		assertEquals(View.VISIBLE, shown(menu, R.id.detail_right_top_menu_edit));
		assertEquals(View.VISIBLE, shown(menu, R.id.detail_right_top_menu_delete));
		assertEquals(View.GONE, shown(menu, R.id.detail_right_top_menu_jubao));
		menu.findViewById(R.id.detail_right_top_menu_edit).performClick();
		// Edit starts the editor for a result with request code 521, passing the thread id and the
		// post id of the guide.
		ShadowActivity.IntentForResult edit = shadowOf(guide).getNextStartedActivityForResult();
		assertEquals(GonglueEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(521, edit.requestCode);
		assertEquals("55", edit.intent.getStringExtra("tid"));
		assertEquals("550", edit.intent.getStringExtra("pid"));
		// the editor saves a new title and answers 521: back on the guide, the header shows it
		synchronized (Store.LOCK) {
			Store.get().topic(55).subject = "郑州亲子一日游（新版）";
		}
		// Pausing, delivering the 521 result and resuming act out a return from the editor. The
		// settle lets the screen reload so the new title shows.
		screen.pause();
		shadowOf(guide).receiveResult(edit.intent, 521, null);
		screen.resume();
		Backend.settle();
		assertEquals("郑州亲子一日游（新版）", DetailTest.text(guide, R.id.gl_detail_header_title));

		menu(guide).findViewById(R.id.detail_right_top_menu_delete).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		// Delete first asks for confirmation; ok then confirms, and the screen closes after the
		// success toast.
		assertEquals("确定要删除此去处？", ((TextView) sure.findViewById(R.id.exit_message)).getText().toString());
		ok();
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(guide.isFinishing());
		synchronized (Store.LOCK) {
			assertNull(Store.get().topic(55));
			assertTrue(Store.get().postsOf(55).isEmpty());
		}
		// the thread is gone for whoever opens it
		ShadowAlertDialog.reset();
		DetailTest.open(GonglueDetailActivity.class, "55", "data/attachment/forum/201405/15/guide1.jpg");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aThreadOfSomeoneElseIsNotDeleted() {
		Backend.login("小雨妈妈", "123456");
		IndexLifeDetailActivity shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		// the menu offers no delete; the delete call itself refuses too
		assertEquals(View.GONE, shown(menu(shop), R.id.detail_right_top_menu_delete));
		// Builds the menu directly and calls showDeleteDialog, reaching a delete the menu does not
		// offer. The backend must still refuse, and the thread must stay in the store.
		new DetailRightTopMenuPop(shop, "10", "", "", "", "100", "173").showDeleteDialog();
		ok();
		assertEquals("删除失败！", ShadowToast.getTextOfLatestToast());
		synchronized (Store.LOCK) {
			assertTrue(Store.get().topic(10) != null);
		}
	}

	@Test
	public void deleteMyReplyAndReportAnother() throws Exception {
		Backend.login("小雨妈妈", "123456");
		FromMyCardDetailActivity place = DetailTest.open(FromMyCardDetailActivity.class, "50", "data/attachment/place/50.jpg");
		// Row 0 is a reply by someone else, so its menu hides delete.
		DetailTest.row(place, R.id.index_life_detail_listview, 0).findViewById(R.id.index_life_detail_item_more).performClick();
		View more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, more.findViewById(R.id.life_detail_more_popup_delete).getVisibility());
		more.findViewById(R.id.life_detail_more_popup_report).performClick();
		// Report first asks for confirmation, which ok accepts; only then does the reason dialog
		// appear.
		ok();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report_guanggao).performClick();
		Backend.settle();
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
		assertEquals("501", lastReport().getString("rid"));
		assertEquals("广告", lastReport().getString("message"));

		// Row 1 is the logged-in user's own reply, so report is hidden and delete is offered.
		DetailTest.row(place, R.id.index_life_detail_listview, 1).findViewById(R.id.index_life_detail_item_more).performClick();
		more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, more.findViewById(R.id.life_detail_more_popup_report).getVisibility());
		more.findViewById(R.id.life_detail_more_popup_delete).performClick();
		// The settle comes before ok because the confirmation dialog appears only after the
		// backend has answered.
		Backend.settle();
		ok();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, DetailTest.rows(place, R.id.index_life_detail_listview).getCount());
		synchronized (Store.LOCK) {
			assertNull(Store.get().post(502));
		}
		// Reopening the place shows the card count with the deleted reply left out.
		place = DetailTest.open(FromMyCardDetailActivity.class, "50", "data/attachment/place/50.jpg");
		assertEquals("1个卡片", DetailTest.text(place, R.id.from_my_card_detail_cardcount));
	}

	@Test
	public void deleteMyReplyFromItsFloor() {
		Backend.login("小雨妈妈", "123456");
		// Opens the floor of reply 502 directly. Deleting from its header menu closes the floor
		// screen and removes the post from the store.
		CommentDetailActivity floor = ReplyTest.floor("50", "502", "3");
		floor.findViewById(R.id.comment_detail_header_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.life_detail_more_popup_delete).performClick();
		Backend.settle();
		ok();
		assertTrue(floor.isFinishing());
		synchronized (Store.LOCK) {
			assertNull(Store.get().post(502));
		}
	}

	@Test
	public void likeOrReplyFromAReplysMenu() {
		Backend.login("糖糖", "abc123");
		FromMyCardDetailActivity place = DetailTest.open(FromMyCardDetailActivity.class, "50", "data/attachment/place/50.jpg");
		View row = DetailTest.row(place, R.id.index_life_detail_listview, 1);
		// The like entry first reads as not liked. Tapping it records the like in the store, shows
		// a toast and sets the row's like count to 1.
		row.findViewById(R.id.index_life_detail_item_pop).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("赞", ((TextView) pop.findViewById(R.id.life_detail_comment_more_pop_liketext)).getText().toString());
		pop.findViewById(R.id.life_detail_comment_more_pop_like).performClick();
		Backend.settle();
		assertEquals("已赞", ShadowToast.getTextOfLatestToast());
		assertEquals("1", DetailTest.text(row, R.id.index_life_detail_item_like));
		synchronized (Store.LOCK) {
			assertTrue(Store.get().post(502).likers.contains(3));
		}

		row.findViewById(R.id.index_life_detail_item_pop).performClick();
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Reopened, the menu shows the liked state. Its comment entry opens the reply writer with
		// the reply's post id and the name of the reply's author.
		assertEquals("已赞", ((TextView) pop.findViewById(R.id.life_detail_comment_more_pop_liketext)).getText().toString());
		pop.findViewById(R.id.life_detail_comment_more_pop_comment).performClick();
		Intent write = shadowOf(place).getNextStartedActivity();
		assertEquals(IndexLifeCommentReturnActivity.class.getName(), write.getComponent().getClassName());
		assertEquals("502", write.getStringExtra("hid_pid"));
		assertEquals("小雨妈妈", write.getStringExtra("commentName"));
	}
}
