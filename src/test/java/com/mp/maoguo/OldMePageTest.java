/*
 * Exercises the old me page, SettingActivity, against the test backend with ShadowCityGeocoder
 * installed, so its static province and city fields decide where the page believes it is. The
 * first test locates the user and follows a city change through pause and resume. The second
 * checks the page's texts and the screen that each row starts. The third clears the login and
 * expects the page to finish. After each test the geocoder fields are emptied and the
 * application's chosen city is reset to 240 / 郑州, so no test sees another's city.
 */
package com.mp.maoguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.life.LifeQnCityListActivity;
import com.mp.testing.Backend;
import com.mp.testing.ShadowCityGeocoder;
import com.mp.utils.MyApplication;
import com.mp.xiaoxi.IndexXiaoXiActivity;
import com.mp.xinyuandan.XyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** The old me page (SettingActivity): nothing in the app starts it, but it works when started. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCityGeocoder.class)
public class OldMePageTest {
	/**
	 * The test application, used both for SharedPreferences and, cast to MyApplication, for the
	 * app-wide chosen city.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		Backend.start();
		Backend.login("小雨妈妈", "123456");
	}

	@After
	public void noCity() {
		ShadowCityGeocoder.province = "";
		ShadowCityGeocoder.city = "";
		((MyApplication) app).setCityid("240");
		((MyApplication) app).setCityName("郑州");
	}

	private static String text(SettingActivity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static String started(SettingActivity page) {
		// Returns the class name of the next started activity; it throws a NullPointerException if
		// the click started nothing.
		return shadowOf(page).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void itLocatesMeAndShowsTheCityIChoose() {
		ShadowCityGeocoder.province = "河南省";
		ShadowCityGeocoder.city = "洛阳市";
		// The geocoder answers 河南省洛阳市 for the position 34.669, 112.445.
		Backend.fixAt(34.669, 112.445);
		// Built through a controller rather than Backend.open, so the same page can be paused and
		// resumed later.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		Backend.settle();
		SettingActivity page = controller.get();

		// The located place is announced in a toast, and the located-city label drops the 市
		// suffix, showing 洛阳.
		assertEquals("当前位置：河南省洛阳市", ShadowToast.getTextOfLatestToast());
		assertEquals("洛阳", text(page, R.id.set_changecity_city));
		SharedPreferences position = app.getSharedPreferences("myPositionInfo", 0);
		// The position is saved as strings under myPositionInfo: latitude in "small" and longitude
		// in "big".
		assertEquals("34.669", position.getString("small", ""));
		assertEquals("112.445", position.getString("big", ""));
		assertEquals("洛阳", app.getSharedPreferences("qn_address", 0).getString("addrname", ""));
		// The chosen-city label still shows the application's city (郑州). It is separate from the
		// located city.
		assertEquals("郑州", text(page, R.id.set_changecity_cityname));

		// The city row opens the city list. The test then sets the application's city to 241 / 洛阳
		// itself, and the resume makes the page show the new name.
		page.findViewById(R.id.set_changecity_layout).performClick();
		assertEquals(LifeQnCityListActivity.class.getName(), started(page));
		((MyApplication) app).setCityid("241");
		((MyApplication) app).setCityName("洛阳");
		controller.pause().resume();
		Backend.settle();
		assertEquals("洛阳", text(page, R.id.set_changecity_cityname));
	}

	@Test
	public void itsRowsOpenTheirScreens() {
		// Seeds the located-city name so the label has a value without any geocoding.
		app.getSharedPreferences("qn_address", 0).edit().putString("addrname", "郑州").commit();
		SettingActivity page = Backend.open(SettingActivity.class, null);
		assertEquals("小雨妈妈", text(page, R.id.set_myname));
		assertEquals("郑州", text(page, R.id.set_changecity_city));
		assertEquals("我有小宝宝", text(page, R.id.set_my_state_text));
		// private_mes_news is the unread private-message dot; it shows because uid 1 has new
		// messages on the server.
		assertEquals(View.VISIBLE, page.findViewById(R.id.private_mes_news).getVisibility());

		// Opening messages hides the dot, and on the server every message to uid 1 is no longer
		// new. The check passes for messages to other users, whatever their state.
		page.findViewById(R.id.set_my_message).performClick();
		Backend.settle();
		assertEquals(MyMessageActivity.class.getName(), started(page));
		assertEquals(View.GONE, page.findViewById(R.id.private_mes_news).getVisibility());
		synchronized (Store.LOCK) {
			for (Store.Pm m : Store.get().pms) {
				assertTrue(m.touid != 1 || !m.isnew);
			}
		}

		page.findViewById(R.id.set_my_state).performClick();
		Intent state = shadowOf(page).getNextStartedActivity();
		assertEquals(RegisterMoreMessage.class.getName(), state.getComponent().getClassName());
		// The state row opens RegisterMoreMessage with the string extra state "1".
		assertEquals("1", state.getStringExtra("state"));
		page.findViewById(R.id.set_my_comment).performClick();
		assertEquals(MyCommentListActivity.class.getName(), started(page));
		page.findViewById(R.id.set_my_create).performClick();
		assertEquals(MyCreateListActivity.class.getName(), started(page));
		page.findViewById(R.id.set_my_xinyuan).performClick();
		assertEquals(XyActivity.class.getName(), started(page));
		page.findViewById(R.id.set_my_notice).performClick();
		assertEquals(IndexXiaoXiActivity.class.getName(), started(page));
		page.findViewById(R.id.set_my_function).performClick();
		assertEquals(SetFunctionActivity.class.getName(), started(page));
		page.findViewById(R.id.set_share).performClick();
		// The share row opens a popup window, looked up through the application's shadow.
		PopupWindow share = shadowOf(app).getLatestPopupWindow();
		assertTrue(share.isShowing());
	}

	@Test
	public void withoutALoginItCloses() {
		// Clearing userinfo removes the login, so the page finishes as soon as it opens.
		app.getSharedPreferences("userinfo", 0).edit().clear().commit();
		app.getSharedPreferences("qn_address", 0).edit().putString("addrname", "郑州").commit();
		SettingActivity page = Backend.open(SettingActivity.class, null);
		assertTrue(page.isFinishing());
	}
}
