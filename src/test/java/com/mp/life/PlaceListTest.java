/*
 * Robolectric tests of the trip and place lists against the seeded test backend. Each test opens a
 * screen through Backend.open and compares the tids its adapter holds with what the store says it
 * should show. of reads the store under Store.LOCK to get one kind of thread in one city, newest
 * first. tids and tidsOf turn adapter rows and store topics into tid strings that can be compared.
 * Row views, their text and the next started screen come from the Browsing helpers. One test sets
 * MyApplication.mysmall and mybig to Browsing.LAT and LNG as the phone's latitude and longitude.
 */
package com.mp.life;

import static com.mp.life.Browsing.row;
import static com.mp.life.Browsing.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.mp.life.event.MainEventDetailActivity;
import com.mp.maoguo.R;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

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
 * Places and trips "周边游" (NearNewActivity, its tab host NearTabActivity), the trips of one type
 * or nearby (NearByTypeActivity), and the unstarted nearby list MainNearActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceListTest {

	@Before
	public void backend() {
		Backend.start();
		Backend.freshStatics();
	}

	private static List<Topic> of(int special, String cityid) {
		List<Topic> l = new ArrayList<Topic>();
		// Topics are copied out while Store.LOCK is held and sorted afterwards, newest dateline
		// first. For datelines 300 and 900, the 900 topic comes first.
		synchronized (Store.LOCK) {
			for (Topic t : Store.get().topics.values()) {
				if (t.special == special && t.cityid.equals(cityid)) {
					l.add(t);
				}
			}
		}
		l.sort((a, b) -> Long.compare(b.dateline, a.dateline));
		return l;
	}

	/**
	 * String.valueOf accepts a tid held as any object type; tidsOf makes the same strings from
	 * store topics, so the two lists compare with equals.
	 */
	private static List<String> tids(List<Map<String, Object>> rows) {
		List<String> l = new ArrayList<String>();
		for (Map<String, Object> r : rows) {
			l.add(String.valueOf(r.get("tid")));
		}
		return l;
	}

	private static List<String> tidsOf(List<Topic> topics) {
		List<String> l = new ArrayList<String>();
		for (Topic t : topics) {
			l.add(String.valueOf(t.tid));
		}
		return l;
	}

	private static Intent trips() {
		// This "from" value of "new" is the one both NearNewActivity and NearTabActivity are
		// opened with here.
		return new Intent(RuntimeEnvironment.getApplication(), NearNewActivity.class).putExtra("from", "new");
	}

	@Test
	public void theTripsListShowsTheCitysTripsAndItsTypeShortcuts() {
		NearNewActivity trips = Backend.open(NearNewActivity.class, trips());
		View screen = trips.getWindow().getDecorView();
		assertEquals("郑州", text(screen, R.id.near_new_static_city));
		// indexLifeAdapter is a static field of NearNewActivity, so the list read here is whatever
		// the last created instance put there. It must equal every trip (special 9) of city 240,
		// newest first.
		assertEquals(tidsOf(of(9, "240")), tids(NearNewActivity.indexLifeAdapter.mList));
		assertEquals("最新", text(screen, R.id.near_new_title1));
		assertEquals("附近", text(screen, R.id.near_new_title2));
		assertEquals("公园", text(screen, R.id.near_new_title3));

		ListView list = (ListView) trips.findViewById(R.id.near_new_listview);
		// The newest list leaves the shop mark hidden. The nearby list in
		// nearbyTripsComeNearestFirstWithTheServersDistances shows the distance in that same view.
		assertEquals(View.GONE, row(NearNewActivity.indexLifeAdapter, list, 0).findViewById(R.id.index_life_list_item_shop_mark).getVisibility());
		// Tapping row 0 starts the detail screen with the tid of the newest trip, which is of(9,
		// "240").get(0).
		row(NearNewActivity.indexLifeAdapter, list, 0).performClick();
		Intent detail = shadowOf(trips).getNextStartedActivity();
		assertEquals(NearDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(String.valueOf(of(9, "240").get(0).tid), detail.getStringExtra("tid"));

		// The third title is a shortcut to the parks type: typeid 601 and its name, the same
		// extras aChosenSubtypeNarrowsTheTripsOfAType opens with.
		trips.findViewById(R.id.near_new_title3).performClick();
		Intent park = shadowOf(trips).getNextStartedActivity();
		assertEquals(NearByTypeActivity.class.getName(), park.getComponent().getClassName());
		assertEquals("601", park.getStringExtra("typeid"));
		assertEquals("公园", park.getStringExtra("typename"));

		// The fourth title opens the type board with five entries. performItemClick at position 3
		// picks the one named 场馆, whose list holds only tid 41.
		trips.findViewById(R.id.near_new_title4).performClick();
		IndexLifeTypeBoardActivity board = Backend.open(IndexLifeTypeBoardActivity.class,
				shadowOf(trips).getNextStartedActivity());
		ListView boards = (ListView) board.findViewById(R.id.index_life_type_board_listview);
		assertEquals(5, boards.getAdapter().getCount());
		boards.performItemClick(null, 3, 3);
		Intent halls = shadowOf(board).getNextStartedActivity();
		assertEquals(NearByTypeActivity.class.getName(), halls.getComponent().getClassName());
		assertEquals("场馆", halls.getStringExtra("typename"));

		NearByTypeActivity hall = Backend.open(NearByTypeActivity.class, halls);
		assertEquals("场馆", text(hall.getWindow().getDecorView(), R.id.index_life_type_tilte));
		assertEquals("[41]", tids(hall.indexLifeAdapter.mList).toString());
	}

	@Test
	public void aChosenSubtypeNarrowsTheTripsOfAType() {
		Intent parks = new Intent(RuntimeEnvironment.getApplication(), NearByTypeActivity.class)
				.putExtra("typeid", "601").putExtra("typename", "公园");
		// Opened as the parks type, the list holds only tid 40.
		NearByTypeActivity park = Backend.open(NearByTypeActivity.class, parks);
		assertEquals("[40]", tids(park.indexLifeAdapter.mList).toString());
		// Request code 1122 with RESULT_OK brings a chosen subtype back. Subtype 6011 matches no
		// trip, so the list empties and the title takes the subtype's name.
		park.onActivityResult(1122, android.app.Activity.RESULT_OK, new Intent().putExtra("typename", "城市公园").putExtra("typeid", "6011"));
		Backend.settle();
		assertEquals("城市公园", text(park.getWindow().getDecorView(), R.id.index_life_type_tilte));
		assertEquals("[]", tids(park.indexLifeAdapter.mList).toString());

		// another trips screen, opened over it and closed, leaves it its own type and list
		Backend.open(NearByTypeActivity.class, new Intent(parks).putExtra("typeid", "602").putExtra("typename", "场馆")).finish();
		// new Intent(parks) copies the extras, so the second screen differs only in typeid 602.
		// After it finishes, subtype 6012 brings tid 40 back on the first screen. A fresh open
		// with the 601 extras still shows [40].
		park.onActivityResult(1122, android.app.Activity.RESULT_OK, new Intent().putExtra("typename", "森林公园").putExtra("typeid", "6012"));
		Backend.settle();
		assertEquals("[40]", tids(park.indexLifeAdapter.mList).toString());
		assertEquals("[40]", tids(Backend.open(NearByTypeActivity.class, parks).indexLifeAdapter.mList).toString());
	}

	@Test
	public void nearbyTripsComeNearestFirstWithTheServersDistances() {
		// The phone position is set before opening, because typeid "0" asks for the nearby list.
		MyApplication.mysmall = Browsing.LAT;
		MyApplication.mybig = Browsing.LNG;
		Intent near = new Intent(RuntimeEnvironment.getApplication(), NearByTypeActivity.class)
				.putExtra("typeid", "0").putExtra("typename", "附近");
		NearByTypeActivity trips = Backend.open(NearByTypeActivity.class, near);
		// Rows come nearest first: 41, then 42, then 40. The nearest row shows the distance string
		// as the server gives it.
		assertEquals("[41, 42, 40]", tids(trips.indexLifeAdapter.mList).toString());
		ListView list = (ListView) trips.findViewById(R.id.index_life_type_listview);
		View nearest = row(trips.indexLifeAdapter, list, 0);
		assertEquals("郑州海洋馆", text(nearest, R.id.index_life_list_item_shop_name));
		assertEquals("7.9km", text(nearest, R.id.index_life_list_item_shop_mark));
		nearest.performClick();
		assertEquals(NearDetailActivity.class.getName(), Browsing.started(trips));
	}

	@Test
	public void theTabHostShowsTheTripsWithoutTheirOwnTitleBar() {
		NearTabActivity tabs = Backend.open(NearTabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NearTabActivity.class).putExtra("from", "new"));
		// Inside the tab host, the embedded NearNewActivity hides its own title bar. The host's
		// bestshop_back button finishes the host itself.
		assertEquals(2, tabs.getTabHost().getTabWidget().getTabCount());
		NearNewActivity newest = (NearNewActivity) tabs.getLocalActivityManager().getCurrentActivity();
		Backend.settle();
		assertEquals(View.GONE, newest.findViewById(R.id.near_new_title_layout).getVisibility());
		assertEquals(tidsOf(of(9, "240")), tids(NearNewActivity.indexLifeAdapter.mList));
		tabs.findViewById(R.id.bestshop_back).performClick();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void theUnstartedNearbyListPagesThroughTheCitysEvents() {
		// Opened with a null intent, the screen pages through the events (special 10) of city 240.
		// The first page holds Math.min(10, n) rows: 23 events would give 10, and 4 events would
		// give 4.
		MainNearActivity near = Backend.open(MainNearActivity.class, null);
		ListView list = (ListView) near.findViewById(R.id.life_search_result_listview);
		BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<Topic> events = of(10, "240");
		assertEquals(Math.min(10, events.size()), adapter.getCount());
		// Paging continues until Browsing.hasMore reports the end. Afterwards every event must be
		// shown exactly once, which the list size and the HashSet size prove together.
		while (Browsing.hasMore(list)) {
			Browsing.more(list);
		}
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> r = (Map<String, Object>) adapter.getItem(i);
			shown.add(String.valueOf(r.get("tid")));
		}
		assertEquals(events.size(), shown.size());
		assertEquals(events.size(), new HashSet<String>(shown).size());
		assertFalse(Browsing.hasMore(list));
		// Tapping the first row opens the event detail screen rather than NearDetailActivity.
		row(adapter, list, 0).performClick();
		assertEquals(MainEventDetailActivity.class.getName(), Browsing.started(near));
	}
}
