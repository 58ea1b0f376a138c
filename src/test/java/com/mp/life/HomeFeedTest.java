/*
 * Drives the home feed under Robolectric and checks its rows against the threads in the Store.
 * feedOf builds the expected list for a city, the five thread kinds newest first, and rows and
 * indexOfTid read the feed's static adapter. The tests set a fix, a geocoded city, saved
 * preferences or a login. They then open the feed or pause and resume it, settle the backend, and
 * page with Browsing.more until a thread shows or no pages are left. Ad rows carry adpost "1" and
 * sit between thread rows, so thread counts leave them out.
 */
package com.mp.life;

import static com.mp.life.Browsing.row;
import static com.mp.life.Browsing.started;
import static com.mp.life.Browsing.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.mp.life.event.MainEventDetailActivity;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.testing.Backend;
import com.mp.testing.ShadowCityGeocoder;
import com.mp.utils.MyApplication;
import com.mp.xinyuandan.XyDetailActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import backend.Store;
import backend.Store.Topic;

/** The home feed "精选" (IndexMainActivity, the shell's first tab). */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

	@Before
	public void backend() {
		Backend.start();
		Backend.freshStatics();
		// The feed's adapter is a static field and is cleared here. The no-fix test relies on that
		// to see it null or empty before the feed loads.
		IndexMainActivity.indexLifeAdapter = null;
	}

	/** The threads the feed of a city holds, newest first (the kinds its rows open). */
	private static List<Topic> feedOf(String cityid) {
		List<Topic> l = new ArrayList<Topic>();
		synchronized (Store.LOCK) {
			for (Topic t : Store.get().topics.values()) {
				// Only kinds 14, 10, 9, 17 and 18 count; rows of these kinds open the detail
				// screens checked in the row test. Ads are not Store topics, so they never appear
				// in this list.
				if (t.cityid.equals(cityid) && (t.special == 14 || t.special == 10 || t.special == 9 || t.special == 17 || t.special == 18)) {
					l.add(t);
				}
			}
		}
		// Sorting by dateline, newest first, gives the order the feed's thread rows follow, so
		// index 0 is the first row the feed shows.
		l.sort((a, b) -> Long.compare(b.dateline, a.dateline));
		return l;
	}

	private static ActivityController<IndexMainActivity> openFeed() {
		// setup() carries the activity through create, start and resume. The settle then lets the
		// first page arrive before the tests read rows().
		ActivityController<IndexMainActivity> c = Robolectric.buildActivity(IndexMainActivity.class).setup();
		Backend.settle();
		return c;
	}

	private static List<Map<String, Object>> rows() {
		// rows() throws a NullPointerException if the static adapter has not been built yet.
		return IndexMainActivity.indexLifeAdapter.mList;
	}

	private static int indexOfTid(String tid) {
		for (int i = 0; i < rows().size(); i++) {
			// tid is stored as an Object in each row, so it is compared through String.valueOf.
			if (tid.equals(String.valueOf(rows().get(i).get("tid")))) {
				return i;
			}
		}
		// -1 means the tid is not on any page loaded so far, so callers load more pages and look
		// again.
		return -1;
	}

	@Test
	public void theFeedShowsTheCityOfTheFixWithItsAdsAndPagesToTheEnd() {
		Backend.fixAt(Browsing.LAT, Browsing.LNG);
		IndexMainActivity feed = openFeed().get();
		ListView list = (ListView) feed.findViewById(R.id.index_life_listview);
		assertEquals("郑州", text(feed.getWindow().getDecorView(), R.id.index_life_city));
		assertEquals("郑州", text(feed.getWindow().getDecorView(), R.id.index_life_static_city));
		assertEquals("240", ((MyApplication) feed.getApplication()).getCityid());

		List<Topic> all = feedOf("240");
		// The first load holds 12 rows, including ads at positions 2 and 6.
		assertEquals(12, rows().size());
		assertEquals("1", rows().get(2).get("adpost"));
		assertEquals("周末亲子烘焙课", rows().get(2).get("subject"));
		assertEquals("1", rows().get(6).get("adpost"));
		View first = row(IndexMainActivity.indexLifeAdapter, list, 0);
		assertEquals(all.get(0).subject, text(first, R.id.index_life_list_item_shop_name));

		// 合记烩面 lies 3765 m from the fix; the app shows kilometres to the metre.
		while (indexOfTid("10") < 0 && Browsing.hasMore(list)) {
			Browsing.more(list);
		}
		View shop = row(IndexMainActivity.indexLifeAdapter, list, indexOfTid("10"));
		assertEquals("3.765km", text(shop, R.id.index_life_list_item_shop_mark));
		while (Browsing.hasMore(list)) {
			Browsing.more(list);
		}
		Set<String> tids = new HashSet<String>();
		int threads = 0;
		for (Map<String, Object> r : rows()) {
			// Every row with adpost "0" is a thread. The thread count and the number of distinct
			// tids both equal the Store count, which shows that no thread is repeated or left out
			// across pages.
			if ("0".equals(r.get("adpost"))) {
				threads++;
				tids.add(String.valueOf(r.get("tid")));
			}
		}
		assertEquals(all.size(), threads);
		assertEquals(all.size(), tids.size());

		// A refresh goes back to a first page of 12 rows, with more pages available again.
		feed.onRefresh();
		Backend.settle();
		assertEquals(12, rows().size());
		assertTrue(Browsing.hasMore(list));
	}

	@Test
	@Config(shadows = ShadowCityGeocoder.class)
	public void aFixInAnotherCityShowsThatCitysFeed() {
		// The shadow names 洛阳 for a fix near that city, and the feed then takes city id 241.
		ShadowCityGeocoder.province = "河南省";
		ShadowCityGeocoder.city = "洛阳市";
		Backend.fixAt(34.62, 112.45);
		IndexMainActivity feed = openFeed().get();
		assertEquals("洛阳", text(feed.getWindow().getDecorView(), R.id.index_life_city));
		assertEquals("241", ((MyApplication) feed.getApplication()).getCityid());
		assertEquals(feedOf("241").get(0).subject, rows().get(0).get("subject"));
	}

	@Test
	public void rowsAdsAndTheHeaderOpenTheirScreens() {
		Backend.fixAt(Browsing.LAT, Browsing.LNG);
		IndexMainActivity feed = openFeed().get();
		ListView list = (ListView) feed.findViewById(R.id.index_life_listview);

		row(IndexMainActivity.indexLifeAdapter, list, 0).performClick();
		// special is read after the click to choose the expected screen. For example, "14" expects
		// IndexLifeDetailActivity, and any kind other than 10, 9, 14 and 17 expects
		// GonglueDetailActivity.
		String special = String.valueOf(rows().get(0).get("special"));
		assertEquals(special.equals("10") ? MainEventDetailActivity.class.getName()
				: special.equals("9") ? NearDetailActivity.class.getName()
				: special.equals("14") ? IndexLifeDetailActivity.class.getName()
				: special.equals("17") ? FromMyCardDetailActivity.class.getName()
				: GonglueDetailActivity.class.getName(), started(feed));

		// Row 2 is an ad row, whose button first opens an event detail.
		View ad = row(IndexMainActivity.indexLifeAdapter, list, 2);
		ad.findViewById(R.id.ad_button).performClick();
		assertEquals(MainEventDetailActivity.class.getName(), started(feed));
		// ad_refere changes which ad the row shows: the title becomes 遛娃好去处, and the same button
		// now opens XyDetailActivity.
		ad.findViewById(R.id.ad_refere).performClick();
		assertEquals("遛娃好去处", text(ad, R.id.ad_title));
		ad.findViewById(R.id.ad_button).performClick();
		assertEquals(XyDetailActivity.class.getName(), started(feed));

		row(IndexMainActivity.indexLifeAdapter, list, 0).findViewById(R.id.index_life_list_item_like).performClick();
		// With no login, both like and create go to LoginActivity.
		assertEquals(LoginActivity.class.getName(), started(feed));
		feed.findViewById(R.id.index_life_create_layout).performClick();
		assertEquals(LoginActivity.class.getName(), started(feed));
		feed.findViewById(R.id.index_life_type).performClick();
		assertEquals(IndexLeftActivity.class.getName(), started(feed));
		feed.findViewById(R.id.index_life_static_city).performClick();
		assertEquals(IndexLifeStaticCityActivity.class.getName(), started(feed));
		feed.findViewById(R.id.index_main_search).performClick();
		assertEquals(LifeSearchActivity.class.getName(), started(feed));
		feed.findViewById(R.id.index_main_near).performClick();
		assertEquals(SearchNearActivity.class.getName(), started(feed));

		// A uid of "1" stored in the "userinfo" preferences is enough for create to open
		// CreateCardOneActivity instead of the login screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putString("uid", "1").commit();
		feed.findViewById(R.id.index_life_create_layout).performClick();
		assertEquals(CreateCardOneActivity.class.getName(), started(feed));
	}

	@Test
	public void anotherCityOrAnotherUserReloadsTheFeed() {
		Backend.fixAt(Browsing.LAT, Browsing.LNG);
		ActivityController<IndexMainActivity> c = openFeed();
		IndexMainActivity feed = c.get();
		// Before login, the newest thread's row has iscollected "0".
		assertEquals("0", rows().get(indexOfTid(String.valueOf(feedOf("240").get(0).tid))).get("iscollected"));

		// 小雨妈妈's wish list 好吃的 holds 花园路亲子餐厅 (tid 11), on page 1 or 2.
		Backend.login("小雨妈妈", "123456");
		// Pausing and resuming, then settling, reloads the feed for the user who just logged in.
		c.pause().resume();
		Backend.settle();
		ListView list = (ListView) feed.findViewById(R.id.index_life_listview);
		// This loop has no hasMore guard, so it depends on tid 11 appearing on a loaded page.
		while (indexOfTid("11") < 0) {
			Browsing.more(list);
		}
		assertEquals("1", rows().get(indexOfTid("11")).get("iscollected"));

		IndexLifeStaticCityActivity cities = Backend.open(IndexLifeStaticCityActivity.class, null);
		GridView g = (GridView) cities.findViewById(R.id.city_three_layout);
		// Grid position 1 picks 洛阳 and position 2 picks 北京, as the assertions after each resume
		// show.
		g.getAdapter().getView(1, null, g).performClick();
		c.pause().resume();
		Backend.settle();
		assertEquals("洛阳", text(feed.getWindow().getDecorView(), R.id.index_life_static_city));
		// The row count equals the city's thread count, so the 洛阳 feed fits in one load and has no
		// ad rows.
		assertEquals(feedOf("241").size(), rows().size());
		assertEquals(feedOf("241").get(0).subject, rows().get(0).get("subject"));

		cities = Backend.open(IndexLifeStaticCityActivity.class, null);
		g = (GridView) cities.findViewById(R.id.city_three_layout);
		g.getAdapter().getView(2, null, g).performClick();
		c.pause().resume();
		Backend.settle();
		// 北京 has no threads, so the empty view is shown with its invitation text.
		assertEquals(View.VISIBLE, feed.findViewById(R.id.index_life_nodata).getVisibility());
		assertEquals("你是北京第一批妈妈地图用户哦！点击底部开始分享好去处", text(feed.getWindow().getDecorView(), R.id.index_life_nodata));
	}

	@Test
	public void withoutAFixTheFeedWaitsTwelveSecondsAndMeasuresFromTheSavedPosition() {
		// No fix is set. The only position is the one saved as strings under "small" and "big" in
		// "myPositionInfo".
		RuntimeEnvironment.getApplication().getSharedPreferences("myPositionInfo", Context.MODE_PRIVATE).edit()
				.putString("small", String.valueOf(Browsing.LAT)).putString("big", String.valueOf(Browsing.LNG)).commit();
		IndexMainActivity feed = openFeed().get();
		// Before the wait, the adapter either does not exist yet or has no rows.
		assertTrue(IndexMainActivity.indexLifeAdapter == null || rows().isEmpty());
		// Advancing the main looper 12 seconds lets the feed load, with its distances measured
		// from the saved position.
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		Backend.settle();
		ListView list = (ListView) feed.findViewById(R.id.index_life_listview);
		assertFalse(rows().isEmpty());
		while (indexOfTid("10") < 0) {
			Browsing.more(list);
		}
		// The saved position equals Browsing.LAT and LNG, so the distance is the same 3.765km that
		// a fix at that point gives.
		assertEquals("3.765km", rows().get(indexOfTid("10")).get("distance"));
	}
}
