/*
 * Checks the discover menu by the Intents its tiles and entries start, and checks the wish-list
 * ranking and the city guides against Store data added or read under Store.LOCK. The city kept in
 * MyApplication decides what is shown: the menu shows its name when resumed, and the guides are
 * filtered by its cityid. Each test starts with Backend.start followed by freshStatics.
 */
package com.mp.life;

import static com.mp.life.Browsing.row;
import static com.mp.life.Browsing.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mp.maoguo.R;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;
import com.mp.xinyuandan.XyDetailActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Store;
import backend.Store.Topic;
import backend.Store.WishList;

/** The discover menu "发现" (IndexLeftActivity) and its ranking of wish lists and city guides. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
	/**
	 * The same application object the screens read, so the setters called on it here change the
	 * city those screens use.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		Backend.start();
		Backend.freshStatics();
	}

	/**
	 * Clicks a view and removes the Intent the click started, so each tap sees only its own
	 * Intent, or null if nothing was started.
	 */
	private static Intent tap(IndexLeftActivity menu, int id) {
		menu.findViewById(id).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void theMenuShowsTheCityAndOpensEachList() {
		ActivityController<IndexLeftActivity> c = Robolectric.buildActivity(IndexLeftActivity.class).setup();
		IndexLeftActivity menu = c.get();
		assertEquals("郑州", text(menu.getWindow().getDecorView(), R.id.index_left_city));

		int[] tiles = { R.id.left_type_meishi, R.id.left_type_gouwu, R.id.left_type_liren, R.id.left_type_xiuxian,
				R.id.left_type_muying, R.id.left_type_youeryuan, R.id.left_type_yuyingshi, R.id.left_type_zaojiao,
				R.id.left_type_peixun };
		// The three arrays go by index: tile i must carry typeid ids[i] and title titles[i].
		String[] ids = { "1", "16", "117", "2", "104", "157", "158", "129", "130" };
		String[] titles = { "美食", "购物", "丽人", "休闲", "母婴亲子", "幼儿园", "育婴室", "早教", "培训" };
		for (int i = 0; i < tiles.length; i++) {
			Intent shops = tap(menu, tiles[i]);
			assertEquals(BSNewActivity.class.getName(), shops.getComponent().getClassName());
			assertEquals(ids[i], shops.getStringExtra("typeid"));
			assertEquals(titles[i], shops.getStringExtra("title"));
		}
		// The event and trip tiles carry from "new" instead of a typeid.
		Intent events = tap(menu, R.id.left_type_huodong);
		assertEquals(HDNewActivity.class.getName(), events.getComponent().getClassName());
		assertEquals("new", events.getStringExtra("from"));
		Intent trips = tap(menu, R.id.left_type_zhoubian);
		assertEquals(NearNewActivity.class.getName(), trips.getComponent().getClassName());
		assertEquals("new", trips.getStringExtra("from"));
		int[] entries = { R.id.index_left_city, R.id.index_left_search, R.id.index_left_near, R.id.index_left_explore,
				R.id.index_left_bd, R.id.index_left_gl };
		Class<?>[] screens = { IndexLifeStaticCityActivity.class, LifeSearchActivity.class, SearchNearActivity.class,
				IndexExploreActivity.class, BangdanActivity.class, GonglueActivity.class };
		for (int i = 0; i < entries.length; i++) {
			assertEquals(screens[i].getName(), tap(menu, entries[i]).getComponent().getClassName());
		}

		// The new city name only shows after a pause and resume, so the label is refreshed on
		// resume.
		app.setCityName("洛阳");
		c.pause().resume();
		assertEquals("洛阳", text(menu.getWindow().getDecorView(), R.id.index_left_city));
	}

	@Test
	public void theRankingListsTheCitysRecommendedWishListsPageByPage() {
		synchronized (Store.LOCK) {
			Store s = Store.get();
			// Adds eleven recommended lists in city 240, each a day older than the one before: 清单0
			// is 30 days old and 清单10 is 40 days old.
			for (int i = 0; i < 11; i++) {
				WishList w = new WishList();
				w.ctid = s.newCtid();
				w.uid = 3;
				w.name = "清单" + i;
				w.cityid = "240";
				w.recommend = true;
				w.dateline = Store.now() - 86400L * (30 + i);
				s.wishLists.put(w.ctid, w);
			}
		}
		BangdanActivity ranking = Backend.open(BangdanActivity.class, null);
		ListView list = (ListView) ranking.findViewById(R.id.bangdan_listview);
		BaseAdapter adapter = (BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The first page holds 10 rows, and a list already in the Store is in the first row.
		assertEquals(10, adapter.getCount());
		View first = row(adapter, list, 0);
		assertEquals("遛娃好去处", text(first, R.id.xy_find_list_name));
		assertEquals("3个去处", text(first, R.id.xy_find_list_count));
		Browsing.more(list);
		// After one more page there are 13 rows, the eleven added here and two others, and no
		// further page. The distinct names below show that no row repeats across pages.
		assertEquals(13, adapter.getCount());
		assertFalse(Browsing.hasMore(list));
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(text(row(adapter, list, i), R.id.xy_find_list_name));
		}
		assertEquals(13, names.size());

		// A ranking row opens the list's detail with its ctid and title, and from "other".
		first.performClick();
		Intent open = shadowOf(ranking).getNextStartedActivity();
		assertEquals(XyDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("3", open.getStringExtra("ctid"));
		assertEquals("遛娃好去处", open.getStringExtra("detail_title"));
		assertEquals("other", open.getStringExtra("from"));
	}

	@Test
	public void theGuidesListTheCitysGuidesOrSaysThereAreNone() {
		GonglueActivity guides = Backend.open(GonglueActivity.class, null);
		ListView list = (ListView) guides.findViewById(R.id.gonglue_listview);
		BaseAdapter adapter = (BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The expected rows come from the Store: threads with special 18 in city 240, newest
		// first. compare(b, a) sorts in descending order of dateline.
		List<Topic> all = new ArrayList<Topic>();
		synchronized (Store.LOCK) {
			for (Topic t : Store.get().topics.values()) {
				if (t.special == 18 && t.cityid.equals("240")) {
					all.add(t);
				}
			}
		}
		all.sort((a, b) -> Long.compare(b.dateline, a.dateline));
		// The screen must match both the count and the order of the expected rows.
		assertEquals(all.size(), adapter.getCount());
		for (int i = 0; i < all.size(); i++) {
			assertEquals(all.get(i).subject, text(row(adapter, list, i), R.id.index_life_list_item_shop_name));
		}
		assertEquals(View.GONE, guides.findViewById(R.id.gonglue_nodata).getVisibility());
		row(adapter, list, 0).performClick();
		Intent open = shadowOf(guides).getNextStartedActivity();
		assertEquals(GonglueDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(all.get(0).tid), open.getStringExtra("tid"));

		// City 1 has no guides, so the no-data view shows and opening the screen starts nothing.
		app.setCityid("1");
		GonglueActivity none = Backend.open(GonglueActivity.class, null);
		assertEquals(View.VISIBLE, none.findViewById(R.id.gonglue_nodata).getVisibility());
		assertNull(shadowOf(none).getNextStartedActivity());
	}
}
