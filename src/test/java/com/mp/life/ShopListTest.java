/*
 * Drives the shop-list screens under Robolectric against an in-process backend and checks what
 * they show against the backend's own store. Each test restarts the backend and resets the by-type
 * screen's static filter. It then opens a screen with Backend.open, reads the rows of its adapter,
 * taps views and inspects the next started intent. Expected lists come from shops, which filters
 * and sorts the store under Store.LOCK, so the assertions follow whatever topics the store holds
 * rather than fixed subjects. Popup menus are reached through the application's latest popup
 * window, and pick settles the backend after each choice so the list has reloaded before it is
 * read.
 */
package com.mp.life;

import static com.mp.life.Browsing.row;
import static com.mp.life.Browsing.started;
import static com.mp.life.Browsing.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mp.maoguo.R;
import com.mp.testing.Backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import backend.Store.Topic;

/**
 * The shops of a category (BSNewActivity, its tab host BestShopTabActivity, BSNearActivity), the
 * "更多" board of sub-categories (IndexLifeTypeBoardActivity) and a category list with its
 * category, area and district menus (IndexLifeByTypeActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopListTest {

	@Before
	public void backend() {
		Backend.start();
		Backend.freshStatics();
		// The by-type screen keeps its filter in statics; a fresh app starts from these.
		IndexLifeByTypeActivity.type = "first";
		IndexLifeByTypeActivity.subtypeid = "0";
		IndexLifeByTypeActivity.areaid = "0";
		IndexLifeByTypeActivity.subareaid = "0";
		IndexLifeByTypeActivity.area = true;
		IndexLifeByTypeActivity.first = true;
		// Cleared together with the filter statics, so a test never starts with a popup left in
		// this static field by an earlier test.
		IndexLifeTypePopupAdapter.pop = null;
	}

	/** The shops of a city in a category (all categories for null), newest first. */
	private static List<Topic> shops(String cityid, String typeid) {
		List<Topic> l = new ArrayList<Topic>();
		// The store is read under Store.LOCK, the same lock the tests take whenever they change
		// it.
		synchronized (Store.LOCK) {
			for (Topic t : Store.get().topics.values()) {
				// Only topics with special equal to 14 in the given city count. A category id
				// matches either the topic's typeid or its subtypeid, and a null typeid accepts
				// every category.
				if (t.special == 14 && t.cityid.equals(cityid)
						&& (typeid == null || typeid.equals(t.typeid) || typeid.equals(t.subtypeid))) {
					l.add(t);
				}
			}
		}
		// Larger dateline first, so a topic dated 200 comes before one dated 100; this is the
		// order the screens are expected to show.
		l.sort((a, b) -> Long.compare(b.dateline, a.dateline));
		return l;
	}

	private static List<String> subjects(List<Map<String, Object>> rows) {
		List<String> l = new ArrayList<String>();
		for (Map<String, Object> r : rows) {
			// String.valueOf turns a row without a subject into the text "null" instead of
			// throwing, so the mismatch shows up in the assertion message.
			l.add(String.valueOf(r.get("subject")));
		}
		return l;
	}

	private static List<String> subjectsOf(List<Topic> topics) {
		List<String> l = new ArrayList<String>();
		for (Topic t : topics) {
			l.add(t.subject);
		}
		return l;
	}

	/**
	 * Builds the intent BSNewActivity is opened with; the title extra is what the screen shows in
	 * its header.
	 */
	private static Intent category(String typeid, String title) {
		return new Intent(RuntimeEnvironment.getApplication(), BSNewActivity.class).putExtra("typeid", typeid)
				.putExtra("title", title);
	}

	@Test
	public void aCategoryListsItsShopsAndItsSubCategories() {
		BSNewActivity food = Backend.open(BSNewActivity.class, category("1", "美食"));
		ListView list = (ListView) food.findViewById(R.id.bs_new_listview);
		assertEquals("美食", text(food.getWindow().getDecorView(), R.id.bs_new_title));
		// The screen shows the default city, which is why the expected list is built from city id
		// "240".
		assertEquals("郑州", text(food.getWindow().getDecorView(), R.id.bs_new_static_city));
		assertEquals(subjectsOf(shops("240", "1")), subjects(BSNewActivity.indexLifeAdapter.mList));
		// The whole category arrives in the first load, so the list offers no row for loading
		// more.
		assertFalse(Browsing.hasMore(list));
		// No position is known, so the first row hides its distance mark.
		assertEquals(View.GONE, row(BSNewActivity.indexLifeAdapter, list, 0).findViewById(R.id.index_life_list_item_shop_mark).getVisibility());

		assertEquals("地方菜", text(food.getWindow().getDecorView(), R.id.bs_new_title1));
		assertEquals("亲子餐厅", text(food.getWindow().getDecorView(), R.id.bs_new_title2));
		assertEquals("最新", text(food.getWindow().getDecorView(), R.id.bs_new_title3));
		// The first sub-category title opens the by-type list with that sub-category's id and
		// name.
		food.findViewById(R.id.bs_new_title1).performClick();
		Intent sub = shadowOf(food).getNextStartedActivity();
		assertEquals(IndexLifeByTypeActivity.class.getName(), sub.getComponent().getClassName());
		assertEquals("101", sub.getStringExtra("typeid"));
		assertEquals("地方菜", sub.getStringExtra("typename"));

		// The list is newest first, so tapping row 0 must open the detail of the newest shop in
		// the category.
		row(BSNewActivity.indexLifeAdapter, list, 0).performClick();
		Intent detail = shadowOf(food).getNextStartedActivity();
		assertEquals(IndexLifeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(String.valueOf(shops("240", "1").get(0).tid), detail.getStringExtra("tid"));

		// The fourth title opens the board of all sub-categories under the name "更多".
		food.findViewById(R.id.bs_new_title4).performClick();
		Intent more = shadowOf(food).getNextStartedActivity();
		assertEquals("更多", more.getStringExtra("boardname"));
		IndexLifeTypeBoardActivity board = Backend.open(IndexLifeTypeBoardActivity.class, more);
		ListView boards = (ListView) board.findViewById(R.id.index_life_type_board_listview);
		assertEquals(4, boards.getAdapter().getCount());
		assertEquals("更多", text(board.getWindow().getDecorView(), R.id.index_life_type_board_tilte));
		// Item position 1 is the second sub-category, which must reach the by-type list as id 102.
		boards.performItemClick(null, 1, 1);
		Intent byType = shadowOf(board).getNextStartedActivity();
		assertEquals(IndexLifeByTypeActivity.class.getName(), byType.getComponent().getClassName());
		assertEquals("102", byType.getStringExtra("typeid"));
		assertEquals("亲子餐厅", byType.getStringExtra("typename"));

		BSNewActivity kindergartens = Backend.open(BSNewActivity.class, category("157", "幼儿园"));
		// A category with no sub-categories hides the whole sub-title bar.
		assertEquals(View.GONE, kindergartens.findViewById(R.id.bs_new_htitle_layout).getVisibility());
		assertEquals(subjectsOf(shops("240", "157")), subjects(BSNewActivity.indexLifeAdapter.mList));
	}

	@Test
	public void aLongCategoryLoadsPageAfterPageToItsEnd() {
		// Adds 11 shops to category 129 under the store lock. The final check expects 12 distinct
		// subjects, so the store already holds one shop in this category.
		synchronized (Store.LOCK) {
			Store s = Store.get();
			for (int i = 0; i < 11; i++) {
				Topic t = new Topic();
				t.tid = s.newTid();
				t.fid = "173";
				t.special = 14;
				t.cityid = "240";
				t.typeid = "129";
				t.subject = "早教班" + i;
				t.image = "data/attachment/shop/16.jpg";
				// Shop i is i + 1 hours old, so shop 0 is one hour old and shop 10 is eleven hours
				// old. Sorted newest first, they keep the order they were added in.
				t.dateline = Store.now() - 3600L * (i + 1);
				s.topics.put(t.tid, t);
			}
		}
		BSNewActivity early = Backend.open(BSNewActivity.class, category("129", "早教"));
		ListView list = (ListView) early.findViewById(R.id.bs_new_listview);
		// The first load stops at a page of 10 rows and leaves the rest for later.
		assertEquals(10, BSNewActivity.indexLifeAdapter.mList.size());
		assertTrue(Browsing.hasMore(list));
		// One further load brings the remaining 2 rows, and the whole list must then equal the
		// sorted store.
		Browsing.more(list);
		List<String> all = subjects(BSNewActivity.indexLifeAdapter.mList);
		assertEquals(subjectsOf(shops("240", "129")), all);
		// A set of 12 proves that no row was loaded twice across the two pages.
		assertEquals(12, new HashSet<String>(all).size());
		assertFalse(Browsing.hasMore(list));
	}

	@Test
	public void theTabHostAndTheUnstartedListShowEveryShopOfTheCity() {
		BestShopTabActivity tabs = Backend.open(BestShopTabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BestShopTabActivity.class).putExtra("from", "new"));
		assertEquals(2, tabs.getTabHost().getTabWidget().getTabCount());
		BSNewActivity newest = (BSNewActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// Lets the tab's own load finish before its views and adapter are read.
		Backend.settle();
		// Inside the tab host, the list's own title bar is hidden.
		assertEquals(View.GONE, newest.findViewById(R.id.bs_new_title_layout).getVisibility());
		List<String> city = subjectsOf(shops("240", null));
		// With no category, the list holds every shop of the city, cut to the first page of at
		// most 10 rows.
		assertEquals(city.subList(0, Math.min(10, city.size())), subjects(BSNewActivity.indexLifeAdapter.mList));

		// Opened with no intent at all, the nearby list shows the same first page.
		BSNearActivity near = Backend.open(BSNearActivity.class, null);
		assertEquals(city.subList(0, Math.min(10, city.size())), subjects(BSNearActivity.indexLifeAdapter.mList));
		ListView list = (ListView) near.findViewById(R.id.bs_new_listview);
		// no position yet: no distance is shown
		assertEquals(View.GONE, row(BSNearActivity.indexLifeAdapter, list, 0).findViewById(R.id.index_life_list_item_shop_mark).getVisibility());
		row(BSNearActivity.indexLifeAdapter, list, 0).performClick();
		assertEquals(IndexLifeDetailActivity.class.getName(), started(near));
	}

	/**
	 * Fails unless a popup is showing, then returns the adapter of the given list inside it.
	 */
	private static ListAdapter popupList(int listId) {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return ((ListView) pop.getContentView().findViewById(listId)).getAdapter();
	}

	private static void pick(int listId, int position) {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView lv = (ListView) pop.getContentView().findViewById(listId);
		// Builds a fresh row view with getView and clicks it, so the choice goes through the row's
		// own click handler. The settle lets the list reload before it is checked.
		lv.getAdapter().getView(position, null, lv).performClick();
		Backend.settle();
	}

	private static String name(ListAdapter a, int i) {
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) a.getItem(i);
		// Rows of both popup lists are maps. A row holding a "name" key is read by it, and any
		// other row by "subname".
		return String.valueOf(m.containsKey("name") ? m.get("name") : m.get("subname"));
	}

	@Test
	public void theCategoryListNarrowsByDistrictAndSubCategory() {
		Intent newest = new Intent(RuntimeEnvironment.getApplication(), IndexLifeByTypeActivity.class)
				.putExtra("typeid", "1").putExtra("typename", "最新");
		IndexLifeByTypeActivity byType = Backend.open(IndexLifeByTypeActivity.class, newest);
		assertEquals(subjectsOf(shops("240", "1")), subjects(IndexLifeByTypeActivity.indexLifeAdapter.mList));

		// The second button opens the area menu, whose first entry stands for the whole city.
		byType.findViewById(R.id.index_life_type_two).performClick();
		ListAdapter areas = popupList(R.id.index_life_first_popup_listview);
		assertEquals("全城", name(areas, 0));
		assertEquals("金水区", name(areas, 1));
		// Choosing an area opens a second list with that area's districts, headed by an entry for
		// all of them.
		pick(R.id.index_life_first_popup_listview, 1);
		ListAdapter districts = popupList(R.id.index_life_second_popup_listview);
		assertEquals("全部", name(districts, 0));
		assertEquals("花园路", name(districts, 1));
		pick(R.id.index_life_second_popup_listview, 1);
		assertEquals("花园路", text(byType.getWindow().getDecorView(), R.id.index_life_type_two));
		// Narrowed to one district, the list holds a single shop, and tapping it must open thread
		// 11.
		assertEquals("[花园路亲子餐厅]", subjects(IndexLifeByTypeActivity.indexLifeAdapter.mList).toString());
		ListView list = (ListView) byType.findViewById(R.id.index_life_type_listview);
		row(IndexLifeByTypeActivity.indexLifeAdapter, list, 0).performClick();
		Intent detail = shadowOf(byType).getNextStartedActivity();
		assertEquals(IndexLifeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("11", detail.getStringExtra("tid"));

		// The first button opens the category menu. Choosing a category and then its first
		// sub-category sets the screen title and the button text.
		byType.findViewById(R.id.index_life_type_one).performClick();
		ListAdapter types = popupList(R.id.index_life_first_popup_listview);
		assertEquals("精选", name(types, 0));
		assertEquals("美食", name(types, 1));
		pick(R.id.index_life_first_popup_listview, 1);
		assertEquals("地方菜", name(popupList(R.id.index_life_second_popup_listview), 1));
		pick(R.id.index_life_second_popup_listview, 1);
		assertEquals("美食", text(byType.getWindow().getDecorView(), R.id.index_life_type_tilte));
		assertEquals("地方菜", text(byType.getWindow().getDecorView(), R.id.index_life_type_one));
		// The district chosen earlier still applies, and no shop matches both filters, so the list
		// ends up empty.
		assertTrue(IndexLifeByTypeActivity.indexLifeAdapter.mList.isEmpty());
	}
}
