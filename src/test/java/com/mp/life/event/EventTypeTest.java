/*
 * Drives the screen that lists the events of one type through its three filter buttons and checks
 * the button labels and the event subjects listed after each choice. Each screen is opened with
 * the type's id and name as string extras. The time button shows a popup window, which `when`
 * finds as the application's latest one. The area and category buttons show popups reached through
 * static `pop` fields, which `tap` clicks row by row. The second test opens several screens in
 * turn to check that a filter chosen on one screen does not carry into the next.
 */
package com.mp.life.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.life.EventListTest;
import com.mp.maoguo.R;
import com.mp.testing.Backend;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events of one type, with the category, area and time filters. */
@RunWith(RobolectricTestRunner.class)
public class EventTypeTest {

	@Before
	public void backend() {
		Backend.start();
		Backend.freshStatics();
	}

	/**
	 * Both extras are plain strings, so a type id such as 501 goes in as "501".
	 */
	private static MainEventByTypeActivity open(String typeid, String typename) {
		return Backend.open(MainEventByTypeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				MainEventByTypeActivity.class).putExtra("typeid", typeid).putExtra("typename", typename));
	}

	private static ListView list(MainEventByTypeActivity a) {
		return (ListView) a.findViewById(R.id.index_life_type_listview);
	}

	/** Taps a row of a filter popup's list. */
	private static void tap(PopupWindow pop, int listId, int row) {
		// The list is found inside the popup's content view, so a popup other than the one just
		// shown would give the wrong rows or a null list.
		ListView l = (ListView) pop.getContentView().findViewById(listId);
		// The row view is built straight from the adapter with no recycled view and clicked
		// itself, so this exercises the click listener the adapter puts on each row rather than
		// the list's item-click callback.
		l.getAdapter().getView(row, null, l).performClick();
		Backend.settle();
	}

	private static void when(MainEventByTypeActivity a, int choice) {
		a.findViewById(R.id.index_life_type_three).performClick();
		// The latest popup window is the one the time button's click just showed, and `choice` is
		// the id of a view inside its content.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
		Backend.settle();
	}

	private static String text(MainEventByTypeActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aTypeFiltersByDateAreaDistrictAndCategory() {
		// With no filter chosen, type 501 lists four upcoming events in this order, and the time
		// button starts on its all-events label.
		MainEventByTypeActivity a = open("501", "亲子");
		assertEquals("亲子", text(a, R.id.index_life_type_tilte));
		assertEquals("所有活动", text(a, R.id.index_life_type_three));
		assertEquals(Arrays.asList("儿童游泳体验课", "周末亲子烘焙课", "周末儿童跳蚤市场", "亲子瑜伽"), EventListTest.subjects(list(a)));

		// Past events replace the list with two others, and this week keeps three of the original
		// four; choosing all again leaves the time filter open for the steps below.
		when(a, R.id.three_popup_last);
		assertEquals("往期活动", text(a, R.id.index_life_type_three));
		assertEquals(Arrays.asList("宝宝爬行比赛", "儿童节绘画比赛"), EventListTest.subjects(list(a)));
		when(a, R.id.three_popup_week);
		assertEquals(Arrays.asList("儿童游泳体验课", "周末亲子烘焙课", "周末儿童跳蚤市场"), EventListTest.subjects(list(a)));
		when(a, R.id.three_popup_all);

		a.findViewById(R.id.index_life_type_two).performClick();
		// The area filter has two levels: row 4 of the first popup opens a second popup, held in
		// the adapter's static field, and its row 1 picks the district shown on the button.
		tap(MainEventByTypeActivity.pop, R.id.index_life_first_popup_listview, 4);
		tap(MainEventTypePopupAdapter.pop, R.id.index_life_second_popup_listview, 1);
		assertEquals("CBD", text(a, R.id.index_life_type_two));
		assertEquals(Arrays.asList("亲子瑜伽"), EventListTest.subjects(list(a)));

		a.findViewById(R.id.index_life_type_one).performClick();
		// Row 2 of the category popup is combined with the district still chosen, which leaves one
		// event.
		tap(MainEventByTypeActivity.pop, R.id.index_life_first_popup_listview, 2);
		assertEquals("讲座", text(a, R.id.index_life_type_one));
		assertEquals(Arrays.asList("育儿讲座：宝宝辅食添加"), EventListTest.subjects(list(a)));

		a.findViewById(R.id.index_life_type_two).performClick();
		// Area row 0 clears the district but keeps the category, so the list widens from one event
		// to two.
		tap(MainEventByTypeActivity.pop, R.id.index_life_first_popup_listview, 0);
		assertEquals("全城", text(a, R.id.index_life_type_two));
		assertEquals(Arrays.asList("亲子绘本故事会", "育儿讲座：宝宝辅食添加"), EventListTest.subjects(list(a)));
	}

	@Test
	public void theNewestListTakesTheTimeFilterAndANewVisitStartsUnfiltered() {
		// Type id "0" is the newest list: ten events unfiltered, and three once the past-events
		// choice is made.
		MainEventByTypeActivity newest = open("0", "最新");
		assertEquals(10, EventListTest.subjects(list(newest)).size());
		when(newest, R.id.three_popup_last);
		assertEquals(Arrays.asList("植物园寻宝", "宝宝爬行比赛", "儿童节绘画比赛"), EventListTest.subjects(list(newest)));

		MainEventByTypeActivity kids = open("501", "亲子");
		kids.findViewById(R.id.index_life_type_two).performClick();
		// Leaves this screen with a district chosen, which the next screen must not inherit.
		tap(MainEventByTypeActivity.pop, R.id.index_life_first_popup_listview, 4);
		tap(MainEventTypePopupAdapter.pop, R.id.index_life_second_popup_listview, 1);
		assertEquals(Arrays.asList("亲子瑜伽"), EventListTest.subjects(list(kids)));

		MainEventByTypeActivity talks = open("502", "讲座");
		talks.findViewById(R.id.index_life_type_one).performClick();
		// Category row 0 on a new type-502 screen, with no area chosen there, should list all
		// eight upcoming events of the city.
		tap(MainEventByTypeActivity.pop, R.id.index_life_first_popup_listview, 0);
		assertEquals("every upcoming event of the city, not only those of the last visit's CBD", 8,
				EventListTest.subjects(list(talks)).size());
	}
}
