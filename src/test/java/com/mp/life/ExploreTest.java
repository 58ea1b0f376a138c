/*
 * Tests the explore city list and a city's feed, a shop list opened with no intent, and a shop's
 * picture list, with the geocoder shadowed. Each test opens an activity, reads rows through the
 * Browsing helpers or the activity's static indexLifeAdapter, and clicks a row or a view. It then
 * checks the class and extras of the intent that was started. The expected feed order is built
 * from Store topics, read under Store.LOCK and sorted by dateline, newest first.
 */
package com.mp.life;

import static com.mp.life.Browsing.row;
import static com.mp.life.Browsing.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.mp.maoguo.R;
import com.mp.photoview.ImagePagerActivity;
import com.mp.testing.Backend;
import com.mp.testing.ShadowCityGeocoder;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Store;
import backend.Store.Topic;

/**
 * Exploring other cities "探索" (IndexExploreActivity, IndexExploreMainActivity), and the screens
 * nothing starts: a city's shop list (IndexLifeActivity) and a shop's pictures (IndexLifeMoreActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCityGeocoder.class)
public class ExploreTest {

	@Before
	public void backend() {
		Backend.start();
		Backend.freshStatics();
		// These static fields of the geocoder shadow are set before every test. The shop-list test
		// then expects 郑州 as the city name, shown and saved.
		ShadowCityGeocoder.province = "河南省";
		ShadowCityGeocoder.city = "郑州市";
	}

	@Test
	public void theOtherOpenedCitiesOpenTheirFeeds() {
		// The explore list measures each city's distance from the position held in
		// MyApplication.mysmall and mybig. For example, 洛阳 shows as 108.034km from Browsing.LAT
		// and LNG.
		MyApplication.mysmall = Browsing.LAT;
		MyApplication.mybig = Browsing.LNG;
		IndexExploreActivity explore = Backend.open(IndexExploreActivity.class, null);
		ListView list = (ListView) explore.findViewById(R.id.index_explore_listview);
		BaseAdapter cities = (BaseAdapter) list.getAdapter();
		// Only 洛阳 and 北京 are rows. 郑州, the geocoded city, is not among them.
		assertEquals(2, cities.getCount());
		assertEquals("洛阳", text(row(cities, list, 0), R.id.index_explore_city));
		assertEquals("108.034km", text(row(cities, list, 0), R.id.index_explore_mark));
		assertEquals("北京", text(row(cities, list, 1), R.id.index_explore_city));

		row(cities, list, 0).performClick();
		Intent feed = shadowOf(explore).getNextStartedActivity();
		assertEquals(IndexExploreMainActivity.class.getName(), feed.getComponent().getClassName());
		// Clicking a city row passes its id and name as extras. The feed screen is then opened
		// with that same intent.
		assertEquals("241", feed.getStringExtra("cityid"));
		assertEquals("洛阳", feed.getStringExtra("cityname"));

		IndexExploreMainActivity luoyang = Backend.open(IndexExploreMainActivity.class, feed);
		assertEquals("洛阳", text(luoyang.getWindow().getDecorView(), R.id.index_explore_main_title));
		List<String> subjects = new ArrayList<String>();
		// The rows are read straight from the static adapter's mList, which the activity fills
		// when it opens.
		for (Map<String, Object> r : IndexExploreMainActivity.indexLifeAdapter.mList) {
			subjects.add(String.valueOf(r.get("subject")));
		}
		List<Topic> expected = new ArrayList<Topic>();
		// topics is read under Store.LOCK, the lock these tests take whenever they read the store.
		synchronized (Store.LOCK) {
			for (Topic t : Store.get().topics.values()) {
				if (t.cityid.equals("241")) {
					expected.add(t);
				}
			}
		}
		// Only the count and the first subject are compared, so the order among later topics with
		// the same dateline does not matter.
		expected.sort((a, b) -> Long.compare(b.dateline, a.dateline));
		assertEquals(expected.size(), subjects.size());
		assertEquals(expected.get(0).subject, subjects.get(0));
		ListView rows = (ListView) luoyang.findViewById(R.id.index_explore_main_listview);
		row(IndexExploreMainActivity.indexLifeAdapter, rows, 0).performClick();
		// The name of the started class must end in DetailActivity, and this holds for any kind of
		// topic in the first row.
		assertTrue(Browsing.started(luoyang).endsWith("DetailActivity"));
	}

	@Test
	public void theUnstartedShopListNamesTheCityOfTheFixAndOpensItsShops() {
		Backend.fixAt(Browsing.LAT, Browsing.LNG);
		IndexLifeActivity shops = Backend.open(IndexLifeActivity.class, null);
		assertEquals("好店", text(shops.getWindow().getDecorView(), R.id.index_life_title));
		assertEquals("郑州", text(shops.getWindow().getDecorView(), R.id.index_life_city));
		// The city name is also saved in the "qn_address" preferences under "addrname".
		assertEquals("郑州", shops.getSharedPreferences("qn_address", Context.MODE_PRIVATE).getString("addrname", ""));
		List<Map<String, Object>> mList = IndexLifeActivity.indexLifeAdapter.mList;
		assertEquals(10, mList.size());
		for (Map<String, Object> r : mList) {
			// All 10 rows have special 14, so this list holds a single kind of thread.
			assertEquals("14", String.valueOf(r.get("special")));
		}
		ListView list = (ListView) shops.findViewById(R.id.index_life_listview);
		row(IndexLifeActivity.indexLifeAdapter, list, 0).performClick();
		Intent detail = shadowOf(shops).getNextStartedActivity();
		assertEquals(IndexLifeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(String.valueOf(mList.get(0).get("tid")), detail.getStringExtra("tid"));

		shops.findViewById(R.id.index_life_city).performClick();
		Intent cities = shadowOf(shops).getNextStartedActivity();
		assertEquals(LifeQnCityListActivity.class.getName(), cities.getComponent().getClassName());
		assertEquals("index_life", cities.getStringExtra("from"));
		// Picking another city starts the city list with from set to "index_life" and finishes
		// this screen.
		assertTrue(shops.isFinishing());
	}

	@Test
	public void aShopsPicturesShowWithTheirTextsAndOpenTheViewer() {
		// The message and the image list reach the screen only as extras. The image list is a JSON
		// array of thumb paths and descriptions, and some of the text holds HTML tags.
		Intent more = new Intent(RuntimeEnvironment.getApplication(), IndexLifeMoreActivity.class)
				.putExtra("goodshopmessage", "<b>老字号</b>烩面")
				.putExtra("goodshopimglistapp", "[{\"thumb\":\"data/attachment/shop/10.jpg\",\"description\":\"门口\"},"
						+ "{\"thumb\":\"data/attachment/shop/10b.jpg\",\"description\":\"<i>大厅</i>\"}]");
		IndexLifeMoreActivity pictures = Backend.open(IndexLifeMoreActivity.class, more);
		ListView list = (ListView) pictures.findViewById(R.id.index_life_more_listview);
		HeaderViewListAdapter all = (HeaderViewListAdapter) list.getAdapter();
		// The header sits at position 0 of the full adapter and shows the message as plain text:
		// "<b>老字号</b>烩面" becomes "老字号烩面".
		assertEquals("老字号烩面", text(all.getView(0, null, list), R.id.index_life_more_header_text));
		BaseAdapter rows = (BaseAdapter) all.getWrappedAdapter();
		assertEquals(2, rows.getCount());
		// Picture descriptions have their tags removed the same way: "<i>大厅</i>" shows as "大厅".
		assertEquals("大厅", text(row(rows, list, 1), R.id.index_life_more_item_text));

		row(rows, list, 1).findViewById(R.id.index_life_more_item_image).performClick();
		Intent viewer = shadowOf(pictures).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the index of the tapped picture, 1 here, and every picture's URL in list
		// order. Each URL is the image host followed by the thumb path.
		assertEquals(1, viewer.getIntExtra("image_index", -1));
		assertArrayEquals(new String[] { "http://images.example/data/attachment/shop/10.jpg",
				"http://images.example/data/attachment/shop/10b.jpg" }, viewer.getStringArrayExtra("image_urls"));
	}
}
