/*
 * Robolectric tests for the two city pickers: the grid of opened cities and the full lettered list
 * with a my-location bar. Each test starts the backend, clears the shadow geocoder, opens a picker
 * and taps a city. It then checks that the picker finishes and that MyApplication's city id and
 * name changed. The first test also checks that the choice is kept in the "getCity" preferences.
 * The geocoder shadow's province and city decide what the location bar shows, so only the last
 * test sets them.
 */
package com.mp.life;

import static com.mp.life.Browsing.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.mp.maoguo.R;
import com.mp.testing.Backend;
import com.mp.testing.ShadowCityGeocoder;
import com.mp.utils.MyApplication;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Choosing a city: the opened cities (IndexLifeStaticCityActivity) and every city with my location (LifeQnCityListActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCityGeocoder.class)
public class CityChoiceTest {
	/**
	 * The application instance Robolectric created; each test reads the chosen city from it.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		Backend.start();
		Backend.freshStatics();
		// These are static, so they are cleared before every test to keep one test's values out of
		// the next.
		ShadowCityGeocoder.province = "";
		ShadowCityGeocoder.city = "";
	}

	@Test
	public void theOpenedCitiesShowTheCurrentOneAndATapChoosesAndKeepsAnother() {
		IndexLifeStaticCityActivity cities = Backend.open(IndexLifeStaticCityActivity.class, null);
		assertEquals("上海即将开通，敬请期待", text(cities.getWindow().getDecorView(), R.id.static_city_coming));
		GridView grid = (GridView) cities.findViewById(R.id.city_three_layout);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Three opened cities; row 0 is the current city, 郑州 by default, and the only one showing
		// the selected drawable.
		assertEquals(3, grid.getAdapter().getCount());
		View zhengzhou = grid.getAdapter().getView(0, null, grid);
		View luoyang = grid.getAdapter().getView(1, null, grid);
		assertEquals("郑州", text(zhengzhou, R.id.city_grid_text));
		assertEquals(R.drawable.list_edit1, shadowOf(((ImageView) zhengzhou.findViewById(R.id.city_grid_select)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.list_edit, shadowOf(((ImageView) luoyang.findViewById(R.id.city_grid_select)).getDrawable()).getCreatedFromResId());

		// Tapping another city finishes the screen and stores 241/洛阳 both in the app and in the
		// preferences.
		luoyang.performClick();
		assertTrue(cities.isFinishing());
		assertEquals("241", app.getCityid());
		assertEquals("洛阳", app.getCityName());
		SharedPreferences kept = app.getSharedPreferences("getCity", Context.MODE_PRIVATE);
		assertEquals("241", kept.getString("cityid", ""));
		assertEquals("洛阳", kept.getString("cityName", ""));
	}

	@Test
	public void theCityListIsGroupedByLetterAndATapChoosesACity() {
		LifeQnCityListActivity list = Backend.open(LifeQnCityListActivity.class, null);
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.expandableList);
		// The groups are initial letters, all expanded, and each holds its cities in the same
		// order.
		assertEquals("[B, L, S, Z]", list.getGroupArray().toString());
		for (int i = 0; i < 4; i++) {
			assertTrue(groups.isGroupExpanded(i));
		}
		assertEquals("[[北京], [洛阳], [上海], [郑州]]", list.getChildArray().toString());

		// No fix within 12 s: the dialog closes with the code's toast.
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertEquals("定位失败", ShadowToast.getTextOfLatestToast());

		// Group 1, child 0 is 洛阳; its packed position is converted to the flat list position that
		// performItemClick expects.
		groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		assertTrue(list.isFinishing());
		assertEquals("241", app.getCityid());
		assertEquals("洛阳", app.getCityName());
	}

	@Test
	public void myLocationBarChoosesTheCityOfTheFix() {
		ShadowCityGeocoder.province = "河南省";
		ShadowCityGeocoder.city = "郑州市";
		// Starts from another city so the test can see the tap switch back to 240.
		app.setCityid("241");
		app.setCityName("洛阳");
		Backend.fixAt(Browsing.LAT, Browsing.LNG);
		LifeQnCityListActivity list = Backend.open(LifeQnCityListActivity.class, null);
		// The bar shows the city exactly as the geocoder returns it, with the 市 suffix.
		assertEquals("郑州市", text(list.getWindow().getDecorView(), R.id.city_list_mycity));

		list.findViewById(R.id.city_list_mycity).performClick();
		assertTrue(list.isFinishing());
		// The stored id and name are those of the matching opened city, without the suffix.
		assertEquals("240", app.getCityid());
		assertEquals("郑州", app.getCityName());
	}
}
