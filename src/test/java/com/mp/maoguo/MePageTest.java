/*
 * Tests my page and another user's page. Both show a list whose first row is a header with the
 * name, counts and buttons, whose rows hold tiles, and whose last item is a load-more footer. The
 * helpers build views straight from the list's adapter (header at index 0, rows after the headers,
 * footer last), and `tiles` turns the rows into tile names in display order, with "+" for the
 * create tile. `cards` and `threads` count `Store` data under `Store.LOCK` to give the expected
 * header counts. `loginFromMyTab` drives the tab host of `IndexActivity` through the logged-out
 * redirect, a login and a return to the tab.
 */
package com.mp.maoguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.testing.Backend;
import com.mp.xiaoxi.IndexXiaoXiActivity;
import com.mp.xiaoxi.MyCommunityDetailActivity;
import com.mp.xinyuandan.XyDetailActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** My page (the 我的 tab) and another user's page. */
@RunWith(RobolectricTestRunner.class)
public class MePageTest {

	@Before
	public void backend() {
		Backend.start();
	}

	/** The row views of the page's list, as the list draws them (after the header). */
	static View row(ListView list, int position) {
		ListAdapter a = list.getAdapter();
		// Row positions start after the header views, so position 0 maps to adapter index
		// `getHeaderViewsCount()`.
		return a.getView(list.getHeaderViewsCount() + position, null, list);
	}

	/** The page's header (the list's first row). */
	static View header(ListView list) {
		// For a list with header views the adapter is a `HeaderViewListAdapter`, which gives back
		// the header view itself, so each call returns the same view and changes to it, such as
		// badge visibility, show up on later calls.
		return list.getAdapter().getView(0, null, list);
	}

	/** The list's load-more footer. */
	static View footer(ListView list) {
		// `getCount` includes the footer, so the footer is the last index, and it is the same
		// footer view on every call.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The tiles the page shows, in order: the names of the visible tiles of each row. */
	static List<String> tiles(ListView list) {
		List<String> names = new ArrayList<String>();
		// Only tile rows are counted; for example, 1 header and 1 footer in an adapter of 7 leave
		// 5 rows.
		int count = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
		for (int i = 0; i < count; i++) {
			View r = row(list, i);
			// Each row has two tile slots and a create slot; visible ones are added in that order.
			if (r.findViewById(R.id.set_version_two_myxy_layout).getVisibility() == View.VISIBLE) {
				names.add(text(r, R.id.set_version_two_myxy_text));
			}
			if (r.findViewById(R.id.set_version_two_myxy_layout2).getVisibility() == View.VISIBLE) {
				names.add(text(r, R.id.set_version_two_myxy_text2));
			}
			if (r.findViewById(R.id.set_version_two_mycreate_layout).getVisibility() == View.VISIBLE) {
				names.add("+");
			}
		}
		return names;
	}

	static int cards(int uid) {
		synchronized (Store.LOCK) {
			int n = 0;
			for (Store.Post p : Store.get().posts.values()) {
				// Counts the user's posts that are not the first post of a thread; the header's
				// card count must match this.
				n += !p.first && p.authorid == uid ? 1 : 0;
			}
			return n;
		}
	}

	static int threads(int uid, int special) {
		synchronized (Store.LOCK) {
			int n = 0;
			for (Store.Topic t : Store.get().topics.values()) {
				// Callers pass 18 as `special` to count what the header shows as guides.
				n += t.authorid == uid && t.special == special ? 1 : 0;
			}
			return n;
		}
	}

	private SettingVersionTwoActivity openMyPage() {
		Intent tab = new Intent(RuntimeEnvironment.getApplication(), SettingVersionTwoActivity.class);
		// Opens the page as the my tab does, with "versionState" set to "false".
		tab.putExtra("versionState", "false");
		return Backend.open(SettingVersionTwoActivity.class, tab);
	}

	@Test
	public void myPageShowsMeMyTilesAndTheBadges() {
		Backend.login("小雨妈妈", "123456");
		SettingVersionTwoActivity page = openMyPage();
		ListView list = (ListView) page.findViewById(R.id.index_life_detail_listview);

		assertEquals("小雨妈妈", text(header(list), R.id.set_version_two_my_name));
		// The expected count text is built from the `Store` itself, so it follows any change to
		// the seed data.
		assertEquals(threads(1, 18) + "篇攻略·" + cards(1) + "张卡片", text(header(list), R.id.set_version_two_my_card_count));
		assertEquals("锦艺城小区", text(header(list), R.id.set_version_two_my_home));
		assertEquals(View.VISIBLE, header(list).findViewById(R.id.set_message_new).getVisibility());
		assertEquals(View.VISIBLE, header(list).findViewById(R.id.set_notice_new).getVisibility());

		// three fixed tiles, the wish lists newest first, and the create tile beside the last one
		List<String> expected = new ArrayList<String>();
		expected.add("我的卡片");
		expected.add("我发布的攻略");
		expected.add("我分享的好去处");
		expected.add("好吃的");
		expected.add("周末去哪");
		expected.add("+");
		assertEquals(expected, tiles(list));

		// The first tile opens the card list for uid 1, and row 4's first slot opens the wish list
		// with ctid "1" and its title.
		row(list, 0).findViewById(R.id.set_version_two_myxy_layout).performClick();
		Intent cards = shadowOf(page).getNextStartedActivity();
		assertEquals(MyCardListActivity.class.getName(), cards.getComponent().getClassName());
		assertEquals("1", cards.getStringExtra("uid"));
		row(list, 4).findViewById(R.id.set_version_two_myxy_layout).performClick();
		Intent xy = shadowOf(page).getNextStartedActivity();
		assertEquals(XyDetailActivity.class.getName(), xy.getComponent().getClassName());
		assertEquals("1", xy.getStringExtra("ctid"));
		assertEquals("周末去哪", xy.getStringExtra("detail_title"));

		header(list).findViewById(R.id.set_version_two_my_message).performClick();
		assertEquals(MyMessageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// Opening messages clears the message badge on the same header view, and opening notices
		// clears the notice badge.
		assertEquals(View.GONE, header(list).findViewById(R.id.set_message_new).getVisibility());
		header(list).findViewById(R.id.set_version_two_my_notice).performClick();
		assertEquals(IndexXiaoXiActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, header(list).findViewById(R.id.set_notice_new).getVisibility());
		header(list).findViewById(R.id.set_version_two_my_home).performClick();
		Intent home = shadowOf(page).getNextStartedActivity();
		assertEquals(MyCommunityDetailActivity.class.getName(), home.getComponent().getClassName());
		// The home field opens the community thread with tid "60".
		assertEquals("60", home.getStringExtra("tid"));
		page.findViewById(R.id.set_version_two_setting).performClick();
		assertEquals(SetFunctionActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps 我的 while logged out, logs in on the screen it starts, and taps 我的 again: the page it shows. */
	private static SettingVersionTwoActivity loginFromMyTab(ActivityController<IndexActivity> c, String user, String password) {
		// Tab 4 is my tab; without a login it starts the login screen.
		IndexActivity shell = c.get();
		shell.getTabHost().setCurrentTab(4);
		assertEquals(LoginActivity.class.getName(), shadowOf((Activity) shell).getNextStartedActivity().getComponent().getClassName());
		// The shell is paused and stopped around the login and then restarted, as it would be
		// while the login screen covers it.
		c.pause().stop();
		Backend.login(user, password);
		c.restart().start().resume();
		shell.getTabHost().setCurrentTab(4);
		Backend.settle();
		// The tab's content is an activity held by the shell's local activity manager, so the page
		// is taken from there.
		return (SettingVersionTwoActivity) shell.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void myTabShowsMyNameAfterTheLoginItAskedFor() {
		SettingVersionTwoActivity page = loginFromMyTab(Robolectric.buildActivity(IndexActivity.class).setup(), "乐乐爸爸", "654321");
		ListView list = (ListView) page.findViewById(R.id.index_life_detail_listview);
		assertEquals("乐乐爸爸", text(header(list), R.id.set_version_two_my_name));
	}

	@Test
	public void myTabFollowsTheUserWhoLogsInAfterALogout() {
		ActivityController<IndexActivity> c = Robolectric.buildActivity(IndexActivity.class).setup();
		SettingVersionTwoActivity page = loginFromMyTab(c, "小雨妈妈", "123456");
		ListView list = (ListView) page.findViewById(R.id.index_life_detail_listview);
		assertEquals("小雨妈妈", text(header(list), R.id.set_version_two_my_name));

		page.findViewById(R.id.set_version_two_setting).performClick();
		SetFunctionActivity settings = Backend.open(SetFunctionActivity.class, shadowOf(page).getNextStartedActivity());
		// The shell is stopped while the logout runs from the settings screen.
		c.pause().stop();
		settings.findViewById(R.id.set_my_loginout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.my_list_detail_detele_ok).performClick();
		assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
		c.restart().start().resume();
		// After the logout the shell comes back on its first tab.
		assertEquals(0, c.get().getTabHost().getCurrentTab());

		// The same page object is reused after the second login, so its header, counts and tile
		// extras must follow the new user, uid 3.
		assertSame(page, loginFromMyTab(c, "糖糖", "abc123"));
		assertEquals("糖糖", text(header(list), R.id.set_version_two_my_name));
		assertEquals(threads(3, 18) + "篇攻略·" + cards(3) + "张卡片", text(header(list), R.id.set_version_two_my_card_count));
		row(list, 0).findViewById(R.id.set_version_two_myxy_layout).performClick();
		assertEquals("3", shadowOf(page).getNextStartedActivity().getStringExtra("uid"));
	}

	@Test
	public void createAWishListFromMyPage() {
		Backend.login("小雨妈妈", "123456");
		SettingVersionTwoActivity page = openMyPage();
		ListView list = (ListView) page.findViewById(R.id.index_life_detail_listview);

		// Row 4 holds the create tile beside the last wish list.
		row(list, 4).findViewById(R.id.set_version_two_mycreate_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.create_list_submit).performClick();
		// Submitting an empty name only shows a toast and creates nothing.
		assertEquals("请输入心愿单名称", ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.create_list_edit)).setText("亲子游泳");
		dialog.findViewById(R.id.create_list_submit).performClick();
		Backend.settle();
		assertEquals("创建成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.opened("https://forum.example/forum.php?mod=collection&action=edit&op=add"));
		// The page gets its window focus back before the tiles are read again.
		page.onWindowFocusChanged(true);
		Backend.settle();

		List<String> shown = tiles(list);
		// Lists are newest first, so the new list sits right after the three fixed tiles and the
		// create tile stays last.
		assertEquals("亲子游泳", shown.get(3));
		assertEquals("+", shown.get(shown.size() - 1));
		synchronized (Store.LOCK) {
			boolean found = false;
			for (Store.WishList w : Store.get().wishListsOf(1)) {
				// The server's `Store` must hold the new list for uid 1 as well.
				found |= w.name.equals("亲子游泳");
			}
			assertTrue(found);
		}
	}

	@Test
	public void aLongListOfWishListsLoadsPageByPage() {
		Backend.login("小雨妈妈", "123456");
		synchronized (Store.LOCK) {
			Store s = Store.get();
			for (int i = 1; i <= 10; i++) {
				Store.WishList w = new Store.WishList();
				w.ctid = s.newCtid();
				w.uid = 1;
				w.name = "清单" + i;
				// Each seeded list gets a fresh ctid, and datelines rise with i, so "清单10" is the
				// newest; the two lists the user had before come after all ten, as the checks
				// below show.
				w.dateline = Store.now() - 1000 + i;
				s.wishLists.put(w.ctid, w);
			}
		}
		SettingVersionTwoActivity page = openMyPage();
		ListView list = (ListView) page.findViewById(R.id.index_life_detail_listview);
		// The first page holds 3 fixed tiles, 10 lists and the create tile; the two older lists
		// are not yet shown, so the footer offers more.
		assertEquals(3 + 10 + 1, tiles(list).size());
		View more = footer(list).findViewById(R.id.load_more_view);
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		Backend.settle();
		List<String> shown = tiles(list);
		// Loading more adds the two older lists: 3 + 12 + 1 = 16 tiles, the older lists at 13 and
		// 14, "+" at 15, and the same footer view is now hidden.
		assertEquals(3 + 12 + 1, shown.size());
		assertEquals("好吃的", shown.get(13));
		assertEquals("周末去哪", shown.get(14));
		assertEquals("+", shown.get(15));
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void changeThePagesBackgroundPicture() throws Exception {
		Backend.login("小雨妈妈", "123456");
		// The app's data directory is created first; the uploaded temp.jpg is read back from it at
		// the end.
		new File(Environment.getDataDirectory(), "data/com.mp.maoguo").mkdirs();
		SettingVersionTwoActivity page = openMyPage();
		View head = header((ListView) page.findViewById(R.id.index_life_detail_listview));

		head.findViewById(R.id.set_version_two_my_bg).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("背景图上传", text(menu.getContentView(), R.id.image_menu_title));
		menu.getContentView().findViewById(R.id.native_image).performClick();
		// The native-image option starts a pick for result; returning a content URI leads on to a
		// crop request.
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// a crop app that returns no picture changes nothing
		shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("outputX", 200));
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// the upload leaves the screen's thread to a background one
		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are queued here instead of run, and the inline executor is put back
		// right after, so exactly one upload task is expected in the queue.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertEquals(1, background.size());
		// Running the queued task by hand, then settling, completes the upload.
		background.get(0).run();
		Backend.settle();

		ImageView bg = (ImageView) head.findViewById(R.id.set_version_two_my_bg);
		// The header shows the very bitmap the crop returned.
		assertSame(picture, ((BitmapDrawable) bg.getDrawable()).getBitmap());
		assertTrue(Backend.opened("https://app.example/forum.php?mod=uploadspacebg_android"));
		byte[] sent = Files.readAllBytes(new File(Environment.getDataDirectory(), "data/com.mp.maoguo/temp.jpg").toPath());
		synchronized (Store.LOCK) {
			Store.User me = Store.get().user(1);
			assertNotEquals("data/attachment/space/bg1.jpg", me.spacebgimage);
			// The user's background path has moved off the old one, and the server holds exactly
			// the bytes written to temp.jpg.
			assertTrue(java.util.Arrays.equals(sent, Store.get().image(me.spacebgimage)));
		}
	}

	@Test
	public void anotherUsersPageOpensFromTheirAvatar() {
		Backend.login("小雨妈妈", "123456");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), XyDetailActivity.class);
		open.putExtra("ctid", "1");
		open.putExtra("detail_title", "周末去哪");
		XyDetailActivity wishes = Backend.open(XyDetailActivity.class, open);
		ListView rows = (ListView) wishes.findViewById(R.id.xy_find_detail_listview);
		// The avatar in the first row of wish list 1 opens the other user's page with uid "2".
		row(rows, 0).findViewById(R.id.index_life_list_item_photo).performClick();
		Intent other = shadowOf(wishes).getNextStartedActivity();
		assertEquals(SettingVersionTwoOtherActivity.class.getName(), other.getComponent().getClassName());
		assertEquals("2", other.getStringExtra("uid"));

		SettingVersionTwoOtherActivity page = Backend.open(SettingVersionTwoOtherActivity.class, other);
		ListView list = (ListView) page.findViewById(R.id.index_life_detail_listview);
		assertEquals("乐乐爸爸", text(header(list), R.id.set_version_two_my_name));
		assertEquals(threads(2, 18) + "篇攻略·" + cards(2) + "张卡片", text(header(list), R.id.set_version_two_my_card_count));
		// Another user's page hides the home field and shows their tiles under the "TA" labels.
		assertEquals(View.GONE, header(list).findViewById(R.id.set_version_two_my_home).getVisibility());
		List<String> expected = new ArrayList<String>();
		expected.add("TA的卡片");
		expected.add("TA发布的攻略");
		expected.add("TA分享的好去处");
		expected.add("遛娃好去处");
		assertEquals(expected, tiles(list));

		// On this page row 2 holds two tiles: the first opens that user's shared places, and the
		// second opens wish list 3 with "from" set to "other".
		row(list, 2).findViewById(R.id.set_version_two_myxy_layout).performClick();
		Intent places = shadowOf(page).getNextStartedActivity();
		assertEquals(MyCreateListActivity.class.getName(), places.getComponent().getClassName());
		assertEquals("2", places.getStringExtra("uid"));
		row(list, 2).findViewById(R.id.set_version_two_myxy_layout2).performClick();
		Intent xy = shadowOf(page).getNextStartedActivity();
		assertEquals("3", xy.getStringExtra("ctid"));
		assertEquals("other", xy.getStringExtra("from"));
		header(list).findViewById(R.id.set_version_two_my_message).performClick();
		// The message button here opens a private-message list to uid "2" and leaves the page
		// open.
		Intent pm = shadowOf(page).getNextStartedActivity();
		assertEquals(MessageListActivity2.class.getName(), pm.getComponent().getClassName());
		assertEquals("2", pm.getStringExtra("touid"));
		assertFalse(page.isFinishing());
	}
}
