/*
 * Tests choosing one's community from the list near the user, and the community page with its card
 * paging, route, and share. A fixed last position is put in MyApplication's statics before each
 * test and zeroed after, so the distances shown can be asserted, and no other test class inherits
 * the position. List and intent helpers come from MessageCentreTest.
 */
package com.mp.xiaoxi;

import static com.mp.xiaoxi.MessageCentreTest.next;
import static com.mp.xiaoxi.MessageCentreTest.row;
import static com.mp.xiaoxi.MessageCentreTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.map.RouteActivity;
import com.mp.maoguo.R;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	@Before
	public void backend() {
		// Resets the store to its seed data, so the thread and post numbers below are known.
		Backend.start();
		// Where the app last located the user: by the forest park, near 建业森林半岛.
		MyApplication.mybig = 113.745;
		// The distance assertions below depend on this pair, which the app reads as the user's
		// position.
		MyApplication.mysmall = 34.82;
	}

	@After
	public void forgetPosition() {
		// Zeroed so later tests in the same JVM see no position.
		MyApplication.mybig = 0;
		MyApplication.mysmall = 0;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Same helper for a list row, which is a View, not an Activity.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void iChooseMyCommunityFromTheListNearMe() {
		// This account is user 2 in the store; the saved choice is checked on that user.
		Backend.login("乐乐爸爸", "654321");
		MyCommunity choose = Backend.open(MyCommunity.class, new Intent(RuntimeEnvironment.getApplication(), MyCommunity.class));
		assertEquals("郑州", text(choose, R.id.my_community_city_name));
		ListView list = (ListView) choose.findViewById(R.id.my_community_listview);
		// The seed holds two communities, listed in the order the assertions expect.
		assertEquals(2, rows(list).getCount());
		assertEquals("建业森林半岛", text(row(list, 0), R.id.my_community_item_name));
		assertEquals("锦艺城小区", text(row(list, 1), R.id.my_community_item_name));
		// Two decimals and " km"; only the leading 6 is fixed, so small changes in the distance
		// formula still pass.
		assertTrue(text(row(list, 1), R.id.my_community_item_distance).matches("6\\.\\d\\d km"));

		((EditText) choose.findViewById(R.id.my_community_search_edit)).setText("锦艺");
		assertEquals(1, rows(list).getCount());
		row(list, 0).performClick();
		// Settling lets the request that saves the choice finish before the store is checked.
		Backend.settle();
		Intent open = next(choose);
		assertEquals(MyCommunityDetailActivity.class.getName(), open.getComponent().getClassName());
		// The chosen community's thread id is passed on, saved as the user's community, and the
		// chooser finishes.
		assertEquals("60", open.getStringExtra("tid"));
		assertTrue(choose.isFinishing());
		synchronized (Store.LOCK) {
			assertEquals(60, Store.get().user(2).mycommunitytid);
		}
	}

	@Test
	public void myCommunityPageShowsItsCardsAsAListOrCardsItsRouteAndShare() {
		synchronized (Store.LOCK) {
			Store s = Store.get();
			// Ten posts by user 3 in thread 60, each one second newer than the last. With the
			// seed's own card this makes 11.
			for (int i = 1; i <= 10; i++) {
				Store.Post p = new Store.Post();
				p.pid = s.newPid();
				p.tid = 60;
				p.authorid = 3;
				p.message = "第" + i + "张卡片";
				p.dateline = Store.now() - 100 + i;
				s.posts.put(p.pid, p);
			}
		}
		Backend.login("小雨妈妈", "123456");
		MyCommunityDetailActivity page = Backend.open(MyCommunityDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyCommunityDetailActivity.class).putExtra("tid", "60"));
		assertEquals("锦艺城小区", text(page, R.id.my_life_detail_title));
		assertEquals("11个卡片", text(page, R.id.index_life_detail_header_cardcount));
		assertEquals("小区里有儿童游乐场和幼儿园。", text(page, R.id.index_life_detail_header_shopdesc));
		ListView list = (ListView) page.findViewById(R.id.index_life_detail_listview);
		ListView cards = (ListView) page.findViewById(R.id.index_life_detail_listview_card);
		// The first page holds 10, and one more load brings both the list and the card view to 11.
		assertEquals(10, rows(list).getCount());
		page.onLoadMore();
		Backend.settle();
		assertEquals(11, rows(cards).getCount());
		assertEquals(11, rows(list).getCount());

		page.findViewById(R.id.index_life_detail_header_card).performClick();
		// Advances the main looper's clock by 100 ms so work posted with a delay after the switch
		// to cards runs.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, cards.getVisibility());
		// Children exist only once the card list has been laid out with rows.
		assertTrue(cards.getChildCount() > 0);

		String distance = text(page, R.id.index_life_detail_header_shopmark);
		// The header uses a different form from the chooser: no space before km, and decimals are
		// optional.
		assertTrue(distance.matches("6(\\.\\d+)?km"));
		page.findViewById(R.id.index_life_detail_header_shopaddr_layout).performClick();
		Intent route = next(page);
		assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
		// The route gets the community's own position as strings and the same distance text the
		// header shows.
		assertEquals("113.678", route.getStringExtra("big"));
		assertEquals("34.79", route.getStringExtra("small"));
		assertEquals(distance, route.getStringExtra("juli"));
		RouteActivity map = Backend.open(RouteActivity.class, route);
		assertEquals("终点：目的地  距离" + distance, text(map, R.id.autotextview_roadsearch_goals));

		page.findViewById(R.id.my_life_detail_share).performClick();
		// The share button shows a PopupWindow; the latest one is the share menu.
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		share.getContentView().findViewById(R.id.share_sms).performClick();
		Intent sms = next(page);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS text is the name, then the description, each on its own line, and it ends with
		// the thread's link.
		assertTrue(sms.getStringExtra("sms_body").startsWith("锦艺城小区\n小区里有儿童游乐场和幼儿园。\n"));
		assertTrue(sms.getStringExtra("sms_body").endsWith("forum.php?mod=viewthread&tid=60"));
	}
}
