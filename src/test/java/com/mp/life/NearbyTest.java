/*
 * Robolectric tests of the nearby screens against the test backend. @Before seeds five threads at
 * known distances east of a fixed phone position. Each test then opens SearchNearActivity or a
 * category screen it starts, and reads the list rows back as maps. Rows come from the adapter
 * wrapped inside the list's HeaderViewListAdapter. assertByDistanceAndNearOnly checks that such a
 * list is nearest first, has no repeats and leaves out the far thread. The thread, menu and text
 * helpers come from SearchTest, so seeding and filter taps behave the same in both classes. One
 * test cuts off every network and then restores it, to exercise the retry views.
 */
package com.mp.life;

import static com.mp.life.SearchTest.menu;
import static com.mp.life.SearchTest.text;
import static com.mp.life.SearchTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.mp.maoguo.R;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** What is near me: the nearby list by distance, the nearby categories and one category near me. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	/** Where the phone is. */
	private static final double LNG = 113.7000, LAT = 34.7200;

	/**
	 * The application context builds the intents and reaches the location and connectivity
	 * services that the tests shadow.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		Backend.start();
		Backend.freshStatics();
		// A shop about 45 m away, an event 90 m, a trip 135 m, a kindergarten 180 m, and a shop
		// of the same city 45 km away.
		thread(14, "1", "星河亲子餐厅", 5, LNG + 0.0005, LAT);
		// Arguments are special, typeid, subject, minutes ago, longitude and latitude. Only the
		// longitude differs from the phone's, in steps of 0.0005 degrees. The ages run from 5
		// minutes for the nearest down to 1 minute, so the nearest thread is the oldest and a list
		// sorted by time would fail the order checks.
		thread(10, "501", "星河亲子音乐会", 4, LNG + 0.0010, LAT);
		thread(9, "601", "星河湿地公园", 3, LNG + 0.0015, LAT);
		thread(14, "157", "星河幼儿园", 2, LNG + 0.0020, LAT);
		// At 0.5 degrees the farm is also the newest of the five, so it would head a time-ordered
		// list; assertByDistanceAndNearOnly fails if it shows at all.
		thread(14, "1", "星河远郊农庄", 1, LNG + 0.5, LAT);
		// The network location provider is switched on in the shadowed LocationManager, and
		// Backend.fixAt then takes the position with latitude first.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Backend.fixAt(LAT, LNG);
	}

	@Test
	public void whatIsNearMeComesByDistanceInPages() {
		SearchNearActivity near = Backend.open(SearchNearActivity.class, new Intent(app, SearchNearActivity.class));
		// MyApplication.mysmall is where the screen leaves the latitude it found; the 1e-9
		// tolerance demands LAT itself, not a rounded value.
		assertEquals("the screen found where the phone is", LAT, MyApplication.mysmall, 1e-9);
		ListView list = (ListView) near.findViewById(R.id.search_near_listview);
		// The first page comes from the pull-to-refresh gesture. The four seeded threads are the
		// nearest in the store, so they take the first four places even though more than 20 rows
		// exist.
		pullDown(list);
		assertEquals("[星河亲子餐厅, 星河亲子音乐会, 星河湿地公园, 星河幼儿园]", subjects(rows(list)).subList(0, 4).toString());

		View more = list.findViewById(R.id.load_more_view);
		// A page holds 10 rows. The loop stops as soon as the footer hides and is capped at 10
		// clicks, so a footer that never hides fails the GONE check below instead of looping
		// forever.
		assertEquals(10, rows(list).size());
		for (int i = 0; i < 10 && more.getVisibility() == View.VISIBLE; i++) {
			more.performClick();
			Backend.settle();
		}
		assertEquals("the last page ends the list", View.GONE, more.getVisibility());
		List<Map<String, Object>> all = rows(list);
		// More than 20 rows means at least three pages were fetched, so the duplicate and order
		// checks cross page boundaries.
		assertTrue(all.size() > 20);
		assertByDistanceAndNearOnly(all);
	}

	@Test
	public void oneCategoryNearMe() {
		SearchNearActivity near = Backend.open(SearchNearActivity.class, new Intent(app, SearchNearActivity.class));
		// search_near_title1 is the food shortcut; its intent carries goodtype "1", the typeid the
		// seeded shop uses.
		near.findViewById(R.id.search_near_title1).performClick();
		Intent toFood = shadowOf(near).getNextStartedActivity();
		assertEquals("1", toFood.getStringExtra("goodtype"));
		SearchNearByBoardActivity food = Backend.open(SearchNearByBoardActivity.class, toFood);
		assertEquals("附近-美食", text(food, R.id.search_near_title));
		List<Map<String, Object>> shops = rows(list(food));
		assertEquals("星河亲子餐厅", subjects(shops).get(0));
		assertByDistanceAndNearOnly(shops);
		// Only special is checked, so the kindergarten, also special 14, may appear among the food
		// rows.
		assertKind("14", shops);

		// Picking the kindergarten entry of the filter relabels the menu and puts 星河幼儿园, typeid
		// 157, first.
		menu(food, R.id.near_menu_layout, R.id.result_pop_youeryuan);
		assertEquals("幼儿园", text(food, R.id.near_menu));
		assertEquals("星河幼儿园", subjects(rows(list(food))).get(0));

		// search_near_title4 opens the board list. Each board button there starts one
		// SearchNearByBoardActivity, checked by its first row and by every row's special: 10 for
		// events, 9 for trips.
		near.findViewById(R.id.search_near_title4).performClick();
		SearchNearByBoardListActivity boards = Backend.open(SearchNearByBoardListActivity.class,
				shadowOf(near).getNextStartedActivity());
		boards.findViewById(R.id.result_board_huodong).performClick();
		SearchNearByBoardActivity events = Backend.open(SearchNearByBoardActivity.class,
				shadowOf(boards).getNextStartedActivity());
		assertEquals("附近-活动", text(events, R.id.search_near_title));
		assertEquals("星河亲子音乐会", subjects(rows(list(events))).get(0));
		assertKind("10", rows(list(events)));

		boards.findViewById(R.id.result_board_zhoubian).performClick();
		SearchNearByBoardActivity trips = Backend.open(SearchNearByBoardActivity.class,
				shadowOf(boards).getNextStartedActivity());
		assertEquals("星河湿地公园", subjects(rows(list(trips))).get(0));
		assertKind("9", rows(list(trips)));

		boards.findViewById(R.id.result_board_youeryuan).performClick();
		SearchNearByBoardActivity kindergartens = Backend.open(SearchNearByBoardActivity.class,
				shadowOf(boards).getNextStartedActivity());
		assertEquals("[星河幼儿园]", subjects(rows(list(kindergartens))).subList(0, 1).toString());
	}

	@Test
	public void retryWithoutNetworkLoadsTheScreensOwnList() {
		// The original NetworkInfo objects are kept in networks before each type is replaced by a
		// disconnected one, so the same objects can be put back later.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networks = cm.getAllNetworkInfo();
		for (NetworkInfo n : networks) {
			shadowOf(cm).setNetworkInfo(n.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					n.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
		}
		// Both screens open while offline; the food screen is given its extras directly instead of
		// through a click.
		SearchNearActivity near = Backend.open(SearchNearActivity.class, new Intent(app, SearchNearActivity.class));
		SearchNearByBoardActivity food = Backend.open(SearchNearByBoardActivity.class,
				new Intent(app, SearchNearByBoardActivity.class).putExtra("goodtype", "1").putExtra("shoptype", "goodshop")
						.putExtra("neartype", "bestshop").putExtra("neartitle", "美食"));
		assertEquals("当前网络不可用！", ShadowToast.getTextOfLatestToast());
		View retryAll = near.findViewById(R.id.search_near_refere);
		View retryFood = food.findViewById(R.id.search_near_refere);
		assertEquals(View.VISIBLE, retryAll.getVisibility());
		assertEquals(View.VISIBLE, retryFood.getVisibility());

		// After the networks come back, each retry must load its own screen's list. The nearby
		// screen shows the nearest thread of any kind, which is the shop, and the food screen
		// shows only special 14.
		for (NetworkInfo n : networks) {
			shadowOf(cm).setNetworkInfo(n.getType(), n);
		}
		retryAll.performClick();
		Backend.settle();
		assertEquals(View.GONE, retryAll.getVisibility());
		assertEquals("every kind, not only events", "星河亲子餐厅", subjects(rows(list(near))).get(0));
		retryFood.performClick();
		Backend.settle();
		assertEquals("星河亲子餐厅", subjects(rows(list(food))).get(0));
		assertKind("14", rows(list(food)));
	}

	// ---------------------------------------------------------------- helpers

	/** Nearest first by the distances the rows show, and nothing beyond the nearby radius. */
	private static void assertByDistanceAndNearOnly(List<Map<String, Object>> rows) {
		// tids catches a thread repeated across pages. last starts at 0, so the first distance
		// only has to be non-negative.
		Set<String> tids = new HashSet<String>();
		double last = 0;
		for (Map<String, Object> row : rows) {
			assertTrue("each thread once", tids.add(row.get("tid").toString()));
			assertFalse(row.get("subject").equals("星河远郊农庄"));
			String d = row.get("distance").toString();
			// The km test comes first because "km" also ends with "m". "1.2km" gives 1.2 × 1000 =
			// 1200 and "45m" gives 45, so both units compare in metres.
			double m = d.endsWith("km") ? Double.parseDouble(d.replace("km", "")) * 1000 : Double.parseDouble(d.replace("m", ""));
			assertTrue(d + " after " + last, m >= last);
			last = m;
		}
	}

	private static void assertKind(String special, List<Map<String, Object>> rows) {
		// Without this check an empty list would pass the loop unchecked; each failure message
		// names the offending row's subject.
		assertFalse(rows.isEmpty());
		for (Map<String, Object> row : rows) {
			assertEquals(row.get("subject").toString(), special, row.get("special").toString());
		}
	}

	/** Pulls the list down past its header and lets go, as a user refreshes it. */
	private static void pullDown(ListView list) {
		// The gesture is down at y 0, a short move to 30, a long move to 900 and release at 900.
		// Every event is at x 10 and is sent to the list itself.
		touch(list, MotionEvent.ACTION_DOWN, 0);
		touch(list, MotionEvent.ACTION_MOVE, 30);
		touch(list, MotionEvent.ACTION_MOVE, 900);
		touch(list, MotionEvent.ACTION_UP, 900);
		Backend.settle();
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time come from the same uptime reading, with meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.search_near_listview);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(ListView list) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		// The cast needs the list to carry header or footer views. With no adapter set, the loop
		// runs zero times and an empty list comes back.
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		for (int i = 0; a != null && i < a.getWrappedAdapter().getCount(); i++) {
			l.add((Map<String, Object>) a.getWrappedAdapter().getItem(i));
		}
		return l;
	}

	private static List<String> subjects(List<Map<String, Object>> rows) {
		List<String> l = new ArrayList<String>();
		for (Map<String, Object> row : rows) {
			l.add(row.get("subject").toString());
		}
		return l;
	}
}
