/*
 * Robolectric tests of the wish-list screens: the list of my lists, one list's places, and the
 * detail menu with rename, share and delete. The row() and texts() helpers read rows straight from
 * the ListView's adapter, so they do not depend on the list being laid out. Each change made
 * through the menu is then checked in the toast, on the screen and in Store.wishLists, read under
 * Store.LOCK. Lists owned by another user, or opened with "from" set to "other", must hide the
 * controls that change them.
 */
package com.mp.xinyuandan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.testing.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** My wish lists, one list's places, and its menu: rename, share, delete. */
@RunWith(RobolectricTestRunner.class)
public class WishListTest {

	@Before
	public void backend() {
		Backend.start();
	}

	/**
	 * Adds the header count because the adapter's positions include headers; a null convertView
	 * makes a new row view on each call.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static List<String> texts(ListView list, int id) {
		List<String> l = new ArrayList<String>();
		// Counts data rows only: an adapter count of 4 with one header and one footer gives 2.
		int count = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
		for (int i = 0; i < count; i++) {
			l.add(text(row(list, i), id));
		}
		return l;
	}

	/**
	 * Sends only "ctid" and "detail_title"; without a "from" extra, the more button is shown.
	 */
	private static XyDetailActivity openList(String ctid, String title) {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), XyDetailActivity.class);
		open.putExtra("ctid", ctid);
		open.putExtra("detail_title", title);
		return Backend.open(XyDetailActivity.class, open);
	}

	@Test
	public void withoutALoginTheListsAskForOne() {
		XyActivity lists = Backend.open(XyActivity.class, null);
		assertEquals(View.VISIBLE, lists.findViewById(R.id.xy_index_no_login).getVisibility());
		lists.findViewById(R.id.xy_index_login).performClick();
		Intent login = shadowOf(lists).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login intent carries index 2, and the list screen finishes behind it.
		assertEquals(2, login.getIntExtra("index", 0));
		assertTrue(lists.isFinishing());
	}

	@Test
	public void myListsAndOneListsPlaces() {
		Backend.login("小雨妈妈", "123456");
		XyActivity lists = Backend.open(XyActivity.class, null);
		ListView list = (ListView) lists.findViewById(R.id.xy_find_listview);
		assertEquals(View.GONE, lists.findViewById(R.id.xy_index_no_login).getVisibility());
		List<String> names = texts(list, R.id.xy_find_list_name);
		// Row 1 is the second list, whose header row text reads "2个去处".
		assertEquals("[好吃的, 周末去哪]", names.toString());
		assertEquals("2个去处", text(row(list, 1), R.id.xy_find_list_count));

		row(list, 1).performClick();
		Intent open = shadowOf(lists).getNextStartedActivity();
		assertEquals("1", open.getStringExtra("ctid"));
		// A list opened from my own lists carries no "from" extra.
		assertNull(open.getStringExtra("from"));
		XyDetailActivity detail = Backend.open(XyDetailActivity.class, open);
		assertEquals("周末去哪", ((TextView) detail.findViewById(R.id.xy_find_detail_title)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.xy_find_detail_more).getVisibility());
		ListView places = (ListView) detail.findViewById(R.id.xy_find_detail_listview);
		// the place added last first
		assertEquals("[郑州森林公园, 合记烩面（人民路店）]", texts(places, R.id.index_life_list_item_shop_name).toString());
	}

	@Test
	public void renameShareAndDeleteMyList() {
		Backend.login("小雨妈妈", "123456");
		XyDetailActivity detail = openList("1", "周末去哪");
		detail.findViewById(R.id.xy_find_detail_more).performClick();
		// The menu is a PopupWindow, found as the application's latest one.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View edit = menu.getContentView().findViewById(R.id.xy_detail_right_pop_edit);
		assertEquals(View.VISIBLE, edit.getVisibility());

		edit.performClick();
		Backend.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.create_list_edit);
		assertEquals("周末去哪", name.getText().toString());
		// A name of a single space is refused with a toast, and the dialog stays usable for the
		// second try.
		name.setText(" ");
		dialog.findViewById(R.id.create_list_submit).performClick();
		assertEquals("请输入心愿单名称", ShadowToast.getTextOfLatestToast());
		name.setText("周末遛娃");
		dialog.findViewById(R.id.create_list_submit).performClick();
		Backend.settle();
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("周末遛娃", ((TextView) detail.findViewById(R.id.xy_find_detail_title)).getText().toString());
		// A successful rename also dismisses the menu.
		assertFalse(menu.isShowing());
		synchronized (Store.LOCK) {
			assertEquals("周末遛娃", Store.get().wishLists.get(1).name);
		}

		detail.findViewById(R.id.xy_find_detail_more).performClick();
		menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.xy_detail_right_pop_share).performClick();
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Share opens a second popup of its own rather than reusing the menu.
		assertTrue(share != menu && share.isShowing());

		// The delete item is tapped in the same menu view, after share has opened its popup.
		menu.getContentView().findViewById(R.id.xy_detail_right_pop_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除心愿单将删除本心愿单内所有收藏的条目，您确定要删除么？",
				((TextView) confirm.findViewById(R.id.exit_message)).getText().toString());
		confirm.findViewById(R.id.my_list_detail_detele_ok).performClick();
		Backend.settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// After the confirmation, list 1 is gone from the Store and the detail screen finishes.
		assertTrue(detail.isFinishing());
		synchronized (Store.LOCK) {
			assertNull(Store.get().wishLists.get(1));
		}
	}

	@Test
	public void anotherUsersListCanBeSharedButNotChanged() {
		Backend.login("小雨妈妈", "123456");
		XyDetailActivity detail = openList("3", "遛娃好去处");
		// List 3 belongs to another user: its 3 places show, but only share is offered in the
		// menu.
		assertEquals(3, texts((ListView) detail.findViewById(R.id.xy_find_detail_listview), R.id.index_life_list_item_shop_name).size());
		detail.findViewById(R.id.xy_find_detail_more).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, menu.findViewById(R.id.xy_detail_right_pop_edit).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.xy_detail_right_pop_delete).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.xy_detail_right_pop_share).getVisibility());

		Intent fromHisPage = new Intent(RuntimeEnvironment.getApplication(), XyDetailActivity.class);
		fromHisPage.putExtra("ctid", "3");
		fromHisPage.putExtra("detail_title", "遛娃好去处");
		// With "from" set to "other", the whole more button is hidden.
		fromHisPage.putExtra("from", "other");
		XyDetailActivity his = Backend.open(XyDetailActivity.class, fromHisPage);
		assertEquals(View.GONE, his.findViewById(R.id.xy_find_detail_more).getVisibility());
	}
}
