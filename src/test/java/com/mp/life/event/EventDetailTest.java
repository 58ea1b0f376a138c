/*
 * Opens event detail screens the way the event list does and checks what they show. The checks
 * cover the header, the picture pager and route intents, the card list and its paging, the switch
 * between list and card modes, and the dialog for a deleted event. openFromList taps a row of the
 * event list and opens the intent that tap started, so the detail receives whatever extras the
 * list passes. The backend and shared statics are reset before each test.
 */
package com.mp.life.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.life.EventListTest;
import com.mp.life.HDNewActivity;
import com.mp.map.RouteActivity;
import com.mp.maoguo.R;
import com.mp.photoview.ImagePagerActivity;
import com.mp.testing.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** One event: its header, pictures, address and route, its cards in list and card mode, paged. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {

	@Before
	public void backend() {
		Backend.start();
		Backend.freshStatics();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens an event as a tap on its row of the event list does. */
	private static MainEventDetailActivity openFromList(int row) {
		HDNewActivity events = Backend.open(HDNewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HDNewActivity.class).putExtra("from", "new"));
		EventListTest.row((ListView) events.findViewById(R.id.hd_new_listview), row).performClick();
		// The detail is opened from the intent the row tap started, so it gets the list's extras,
		// among them the distance shown later.
		return Backend.open(MainEventDetailActivity.class, shadowOf(events).getNextStartedActivity());
	}

	@Test
	public void anEventShowsItsHeaderPicturesRouteAndCardsInBothModes() {
		// Sets the user's position before the list loads, so the list computes a distance that the
		// route intent later carries.
		EventListTest.standAtLongziLake();
		MainEventDetailActivity e = openFromList(0);
		assertEquals("亲子绘本故事会", text(e, R.id.index_life_detail_header_shopname));
		// Counter of the first picture out of three; the card count is 11 even though the first
		// load shows only 10 cards.
		assertEquals("1/3", text(e, R.id.index_life_detail_header_imgcount));
		assertEquals("11个卡片", text(e, R.id.index_life_detail_header_cardcount));
		assertEquals("0371-66221230", text(e, R.id.index_life_detail_header_shopphone));
		assertEquals("周六 09:30-11:00", text(e, R.id.index_life_detail_header_shoptime));
		assertEquals("郑州市金水区经三路图书馆", text(e, R.id.index_life_detail_header_shopaddr));
		String cut = text(e, R.id.index_life_detail_header_shopdesc);
		// The description is cut and ends in "..." until the more button shows it in full.
		assertTrue(cut.endsWith("..."));
		e.findViewById(R.id.index_life_detail_header_shopmore).performClick();
		assertTrue(text(e, R.id.index_life_detail_header_shopdesc).endsWith("周六不收费。"));

		e.findViewById(R.id.index_life_detail_header_image).performClick();
		Intent pictures = shadowOf(e).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pictures.getComponent().getClassName());
		// The picture pager gets every picture address; index 2 is the third picture.
		assertEquals("http://forum.example/data/attachment/event/230c.jpg", pictures.getStringArrayExtra("image_urls")[2]);

		e.findViewById(R.id.index_life_detail_header_shopaddr_layout).performClick();
		Intent route = shadowOf(e).getNextStartedActivity();
		assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
		// The route screen gets the event's coordinates and the distance measured from the
		// position the list found.
		assertEquals("113.687", route.getStringExtra("big"));
		assertEquals("34.776", route.getStringExtra("small"));
		assertEquals("measured from where the list found the user", "9.332km", route.getStringExtra("juli"));

		ListView cards = (ListView) e.findViewById(R.id.index_life_detail_listview);
		// The list has header views, so the card count is read from the wrapped adapter.
		assertEquals(10, ((android.widget.HeaderViewListAdapter) cards.getAdapter()).getWrappedAdapter().getCount());
		View first = EventListTest.row(cards, 0);
		assertEquals("小雨妈妈", ((TextView) first.findViewById(R.id.index_life_detail_item_name)).getText().toString());
		assertEquals("第2楼", ((TextView) first.findViewById(R.id.index_life_detail_item_position)).getText().toString());
		assertEquals("上周去了，孩子很喜欢！", ((TextView) first.findViewById(R.id.index_life_detail_item_talk)).getText().toString());
		assertEquals("2", ((TextView) first.findViewById(R.id.index_life_detail_item_like)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.index_life_detail_item_imageview).getVisibility());

		// One more load brings the eleventh card, after which the load-more footer is hidden.
		EventListTest.loadMore(cards);
		assertEquals(11, ((android.widget.HeaderViewListAdapter) cards.getAdapter()).getWrappedAdapter().getCount());
		assertEquals("第十一张卡片：带上水杯。", ((TextView) EventListTest.row(cards, 10)
				.findViewById(R.id.index_life_detail_item_talk)).getText().toString());
		assertEquals(View.GONE, cards.findViewById(R.id.load_more_view).getVisibility());

		// Card mode shows the second list with all 11 cards and hides the first list. The header
		// stays shown in both modes.
		e.findViewById(R.id.index_life_detail_header_card).performClick();
		Backend.settle();
		ListView grid = (ListView) e.findViewById(R.id.index_life_detail_listview_card);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, cards.getVisibility());
		assertEquals(11, ((android.widget.HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter().getCount());
		assertTrue(e.findViewById(R.id.index_life_detail_header_shopname).isShown());
		e.findViewById(R.id.index_life_detail_header_list).performClick();
		Backend.settle();
		assertEquals(View.VISIBLE, cards.getVisibility());
		assertTrue(e.findViewById(R.id.index_life_detail_header_shopname).isShown());
	}

	@Test
	public void aDeletedEventSaysSoAndGoesBack() {
		// Event 999 is not in the store, so the screen shows the deleted dialog; cancelling it
		// closes the screen.
		MainEventDetailActivity gone = Backend.open(MainEventDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainEventDetailActivity.class).putExtra("tid", "999"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("已被删除，请返回上一层", ((TextView) dialog.findViewById(R.id.exit_message)).getText().toString());
		dialog.findViewById(R.id.my_list_detail_detele_cancel).performClick();
		assertTrue(gone.isFinishing());
	}
}
