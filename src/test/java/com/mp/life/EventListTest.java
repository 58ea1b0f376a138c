/*
 * Runs the event list screens under Robolectric against the test backend and checks what their
 * lists show. Each test opens an activity, then works its lists through the helpers: row and
 * subjects read the wrapped adapter behind a list that has a header and a footer, pullDown sends a
 * drag gesture, and loadMore clicks the footer, with both then calling Backend.settle. The first
 * test covers paging, refresh and switching between the newest and near-me tabs. The second covers
 * the type links and the type popup, which start the by-type screen with a type id.
 */
package com.mp.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.life.event.MainEventActivity;
import com.mp.life.event.MainEventByTypeActivity;
import com.mp.maoguo.R;
import com.mp.testing.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The events of my city: the event tabs (newest, near me), refresh and load more. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {

	@Before
	public void backend() {
		// Every test starts from a fresh backend and reset statics, so page counts never include
		// rows left by an earlier test.
		Backend.start();
		Backend.freshStatics();
	}

	/** The user stands at 龙子湖 (the east of 郑州). */
	public static void standAtLongziLake() {
		// The near-me order and the "km" label checked in the first test depend on this fix being
		// set before the tabs open.
		Backend.fixAt(34.7810, 113.7890);
	}

	/** The row view of item i of a list with a header and a footer. */
	public static View row(ListView list, int i) {
		// The list's own adapter counts the header as position 0, so the wrapped adapter is used
		// and i counts data rows only: i = 0 is the first event. A null convertView builds a new
		// row on each call.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
	}

	/** The subjects a list shows, in order. */
	@SuppressWarnings("unchecked")
	public static List<String> subjects(ListView list) {
		List<String> l = new ArrayList<String>();
		android.widget.ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each item must be a Map with a "subject" key; if the key is missing, toString throws
			// a NullPointerException.
			l.add(((Map<String, Object>) a.getItem(i)).get("subject").toString());
		}
		return l;
	}

	public static void pullDown(View list) {
		// The four events share one down time: down at y 0, a move to 30, a move to 900, then up
		// at 900, all at x 10. That makes a long downward drag, which the list handles as
		// pull-to-refresh.
		long now = SystemClock.uptimeMillis();
		int[] ys = { 0, 30, 900, 900 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 10, ys[i], 0));
		}
		// The helper settles after the gesture, so the refreshed page is in the adapter before the
		// caller makes its assertions.
		Backend.settle();
	}

	public static void loadMore(View list) {
		// The footer is found by id inside the list itself, because a ListView keeps its footer
		// among its child views.
		list.findViewById(R.id.load_more_view).performClick();
		Backend.settle();
	}

	@Test
	public void theEventTabsListTheCityNewestFirstAndNearMeNearestFirst() {
		standAtLongziLake();
		HuoDongTabActivity tabs = Backend.open(HuoDongTabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HuoDongTabActivity.class).putExtra("from", "new"));
		HDNewActivity newest = (HDNewActivity) tabs.getLocalActivityManager().getActivity("tabA");
		assertEquals(View.GONE, newest.findViewById(R.id.hd_new_title_layout).getVisibility());
		ListView list = (ListView) newest.findViewById(R.id.hd_new_listview);
		List<String> page1 = subjects(list);
		// The first page holds 10 events. Load-more then brings the count to 11 and hides the
		// footer, which shows the city has 11 events in all.
		assertEquals(10, page1.size());
		assertEquals("亲子绘本故事会", page1.get(0));
		assertEquals("育儿讲座：宝宝辅食添加", page1.get(2));
		assertFalse("洛阳's events stay out", page1.contains("王城公园亲子赏花"));

		loadMore(list);
		assertEquals(11, subjects(list).size());
		assertEquals("儿童节绘画比赛", subjects(list).get(10));
		assertEquals(View.GONE, list.findViewById(R.id.load_more_view).getVisibility());

		pullDown(list);
		// A refresh replaces the rows with page one instead of appending to them, so the 11 rows
		// drop back to the same 10 in the same order.
		assertEquals(page1, subjects(list));

		// The near-me tab is looked up as "tabB" only after this switch and settle, once the tab
		// has been shown.
		tabs.getTabHost().setCurrentTab(1);
		Backend.settle();
		HDNewActivity near = (HDNewActivity) tabs.getLocalActivityManager().getActivity("tabB");
		ListView nearList = (ListView) near.findViewById(R.id.hd_new_listview);
		pullDown(nearList);
		// Near-me rows are ordered by distance from the Longzi Lake fix. Its second row is an
		// event that sits third on the newest tab.
		assertEquals("龙子湖亲子骑行", subjects(nearList).get(0));
		assertEquals("育儿讲座：宝宝辅食添加", subjects(nearList).get(1));
		View row = row(nearList, 1);
		assertEquals("儿科医生主讲", ((TextView) row.findViewById(R.id.index_life_list_item_shop_desc)).getText().toString());
		// Rows on this tab end their mark text with "km". In the second test, with no fix set, the
		// same mark view is GONE.
		assertTrue(((TextView) row.findViewById(R.id.index_life_list_item_shop_mark)).getText().toString().endsWith("km"));

		// Back on the newest tab, its next page comes into its own list.
		tabs.getTabHost().setCurrentTab(0);
		// The footer of the first tab's list is clicked again. A count of 11 shows that its page
		// two went into this list and not into the near tab's list.
		loadMore(list);
		assertEquals(11, subjects(list).size());
	}

	@Test
	public void theEventListsOpenTheEventsOfOneType() {
		HDNewActivity fromLeft = Backend.open(HDNewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HDNewActivity.class).putExtra("from", "new"));
		TextView third = (TextView) fromLeft.findViewById(R.id.hd_new_title3);
		assertEquals("附近", ((TextView) fromLeft.findViewById(R.id.hd_new_title2)).getText().toString());
		assertEquals("亲子", third.getText().toString());
		ListView fromLeftList = (ListView) fromLeft.findViewById(R.id.hd_new_listview);
		// This test sets no fix, and the first row's distance mark is hidden.
		assertEquals(View.GONE, row(fromLeftList, 0).findViewById(R.id.index_life_list_item_shop_mark).getVisibility());
		third.performClick();
		// getNextStartedActivity returns the intent that the click started. Each later call
		// returns the next intent in turn.
		Intent kids = shadowOf(fromLeft).getNextStartedActivity();
		assertEquals(MainEventByTypeActivity.class.getName(), kids.getComponent().getClassName());
		assertEquals("501", kids.getStringExtra("typeid"));

		// The event list is opened with a null intent.
		MainEventActivity events = Backend.open(MainEventActivity.class, null);
		ListView list = (ListView) events.findViewById(R.id.index_life_listview);
		assertEquals(10, subjects(list).size());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.index_life_list_item_shop_mark).getVisibility());
		loadMore(list);
		assertEquals(11, subjects(list).size());

		events.findViewById(R.id.index_life_select_layout).performClick();
		android.widget.PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		android.view.ViewGroup types = (android.view.ViewGroup) pop.getContentView().findViewById(R.id.index_life_select_popup_layout);
		// The popup holds four type rows. The row at index 3 is 户外, and clicking it passes both
		// its id and its name on.
		assertEquals(4, types.getChildCount());
		TextView outdoors = (TextView) types.getChildAt(3).findViewById(R.id.select_popup_item_text);
		assertEquals("户外", outdoors.getText().toString());
		outdoors.performClick();
		Intent byType = shadowOf(events).getNextStartedActivity();
		assertEquals(MainEventByTypeActivity.class.getName(), byType.getComponent().getClassName());
		assertEquals("503", byType.getStringExtra("typeid"));
		assertEquals("户外", byType.getStringExtra("typename"));
	}
}
