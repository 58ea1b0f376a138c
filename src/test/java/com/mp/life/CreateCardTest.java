/*
 * Robolectric tests for writing a card: picking a place from the nearby list or the map, or
 * searching for one and creating it when missing, then the card screen with a photo and text.
 * Every test begins logged in at a fixed position, whose coordinates and address are written
 * straight into MyApplication's statics and the "myPositionInfo" preferences. The nearby list, the
 * map centre and any new place all follow from that position. Results are checked on screen, in
 * the started intents and in the backend Store, which is read under Store.LOCK.
 */
package com.mp.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.mp.maoguo.R;
import com.mp.testing.Album;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** Write a card: pick a place near me or search for one (and create it), then the card with its photo and text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateCardTest {

	@Before
	public void setUp() {
		Backend.start();
		loggedInByErqiSquare();
	}

	/** Logged in, where the home screen's location fix left me: by the Erqi square, in Zhengzhou (city 240). */
	static void loggedInByErqiSquare() {
		Backend.login("小雨妈妈", "123456");
		// mybig holds the longitude and mysmall the latitude; the test measures its distances from
		// these values.
		MyApplication.mybig = 113.6640;
		MyApplication.mysmall = 34.7570;
		// commit() writes synchronously, so the address is already stored before any screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("myPositionInfo", Context.MODE_PRIVATE).edit()
				.putString("addr", "郑州市二七区解放路").commit();
	}

	/**
	 * Rows without a title view, such as the search footer, are skipped, so only place names are
	 * returned.
	 */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.create_one_card_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** Taps row i of a list whose rows carry their own click listener, as a finger does. */
	static void tapRow(ListView list, int i) {
		// Clicks the built row view itself rather than calling performItemClick, because these
		// rows carry their own listeners.
		list.getAdapter().getView(i, null, list).performClick();
		Backend.settle();
	}

	static void search(EditText edit, String text) {
		edit.setText(text);
		// Simulates the keyboard's search key; setting the text alone starts nothing.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Backend.settle();
	}

	private static void tap(View v, float x, float y) {
		// A down and an up at the same point and time, with no movement in between.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	private static String texts(ViewGroup g) {
		StringBuilder sb = new StringBuilder();
		// Walks the tree depth-first, appending each TextView's text followed by '|', so an open
		// marker window reads as name|address|.
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c instanceof TextView) {
				sb.append(((TextView) c).getText()).append('|');
			} else if (c instanceof ViewGroup) {
				sb.append(texts((ViewGroup) c));
			}
		}
		return sb.toString();
	}

	/** The thread of that name in Zhengzhou. */
	static Store.Topic topic(String subject) {
		for (Store.Topic t : Store.get().topics.values()) {
			// The city check skips threads of the same name in other cities.
			if (t.subject.equals(subject) && t.cityid.equals("240")) {
				return t;
			}
		}
		return null;
	}

	private static double mercatorY(double lat) {
		// Web Mercator y as a fraction of the world's height: 0.5 at the equator, and smaller
		// further north.
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	@Test
	public void pickAPlaceNearMeThenWriteTheCardWithAPhoto() {
		CreateCardOneActivity one = Backend.open(CreateCardOneActivity.class, new Intent());
		ListView list = (ListView) one.findViewById(R.id.create_card_one_listview);
		// the places of the city within reach, nearest first: shops, events, trips and places
		List<String> near = titles(list);
		assertEquals("合记烩面（人民路店）", near.get(0));
		assertTrue(near.contains("二七广场"));
		double last = 0;
		java.util.Set<Integer> kinds = new java.util.TreeSet<Integer>();
		synchronized (Store.LOCK) {
			for (String subject : near) {
				Store.Topic t = topic(subject); // in this city
				// Each place must lie inside the vicinity radius and be no nearer than the one
				// before it, which proves the list is sorted by distance.
				double m = backend.Lists.meters(t, MyApplication.mybig, MyApplication.mysmall);
				assertTrue(subject, m >= last && m < backend.Lists.VICINITY_METERS);
				last = m;
				kinds.add(t.special);
			}
		}
		assertTrue(kinds.containsAll(List.of(14, 17)));
		assertTrue(List.of(9, 10, 14, 17).containsAll(kinds)); // no guide or community: those are no places

		// on the map, zoomed on me, the nearest place's marker opens its name and address
		MapView map = (MapView) one.findViewById(R.id.create_card_one_map);
		// World width in pixels at zoom 15, 256 × density × 2^15; at density 1 this is 8,388,608.
		double px = 256 * one.getResources().getDisplayMetrics().density * Math.pow(2, 15);
		float x = (float) (map.getWidth() / 2.0 + (113.6650 - 113.6640) / 360 * px);
		float y = (float) (map.getHeight() / 2.0 + (mercatorY(34.7560) - mercatorY(34.7570)) * px);
		tap(map, x, y);
		assertEquals("合记烩面（人民路店）|郑州市二七区人民路12号|", texts(map));

		// Choosing a row passes the place's tid and title to the second screen and finishes this
		// one.
		tapRow(list, near.indexOf("人民公园"));
		Intent two = shadowOf(one).getNextStartedActivity();
		assertEquals(CreateCardTwoActivity.class.getName(), two.getComponent().getClassName());
		assertEquals("50", two.getStringExtra("tid"));
		assertEquals("人民公园", two.getStringExtra("title"));
		assertTrue(one.isFinishing());

		CreateCardTwoActivity card = Backend.open(CreateCardTwoActivity.class, two);
		assertEquals("人民公园", ((TextView) card.findViewById(R.id.create_card_two_title)).getText());
		card.findViewById(R.id.create_card_two_submit).performClick();
		// Submitting with neither a photo nor text only shows a toast.
		assertEquals("请添加图片或输入内容", ShadowToast.getTextOfLatestToast());

		// a photo from the album ("本地"), then a few words
		String photo = Album.photo("train", Color.RED);
		card.findViewById(R.id.create_card_two_add).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.findViewById(R.id.comment_card_menu_navite).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Returns the album image as the picker's result; the grid then holds one photo.
		shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Album.uri(photo)));
		assertEquals(1, ((GridView) card.findViewById(R.id.create_card_two_gridview)).getAdapter().getCount());
		((EditText) card.findViewById(R.id.create_card_two_edit)).setText("小火车开起来了");
		card.findViewById(R.id.create_card_two_submit).performClick();
		Backend.settle();
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(card.isFinishing());

		// the card is the place's newest reply, with its picture
		synchronized (Store.LOCK) {
			Store s = Store.get();
			// The test takes the last reply of thread 50 as the newest card.
			List<Store.Post> cards = s.replies(50);
			Store.Post p = cards.get(cards.size() - 1);
			assertEquals("小火车开起来了", p.message);
			assertEquals(1, p.authorid);
			assertEquals(1, p.aids.size());
			Store.Attachment a = s.attachments.get(p.aids.get(0));
			assertEquals(50, a.tid);
			// The attachment points back to thread 50, and its image exists in the store.
			assertNotNull(s.image(a.path()));
		}
		FromMyCardDetailActivity place = Backend.open(FromMyCardDetailActivity.class, new Intent().putExtra("tid", "50"));
		assertEquals("3个卡片", ((TextView) place.getWindow().getDecorView()
				.findViewById(R.id.from_my_card_detail_cardcount)).getText().toString());
		ListView cards = (ListView) place.findViewById(R.id.index_life_detail_listview);
		// The list adapter is wrapped for headers; row 2 of the inner adapter is the new card,
		// after the two cards already there, making up the "3个卡片".
		View mine = ((HeaderViewListAdapter) cards.getAdapter()).getWrappedAdapter().getView(2, null, cards);
		assertEquals("小雨妈妈", ((TextView) mine.findViewById(R.id.index_life_detail_item_name)).getText().toString());
		assertEquals("小火车开起来了", ((TextView) mine.findViewById(R.id.index_life_detail_item_talk)).getText().toString());
	}

	@Test
	public void searchAPlaceAndCreateItWhenMissing() {
		CreateCardOneActivity one = Backend.open(CreateCardOneActivity.class, new Intent());
		EditText box = (EditText) one.findViewById(R.id.create_card_one_search_edit);
		// A blank query only shows a toast and starts no search screen.
		search(box, " ");
		assertEquals("请输入内容进行搜索", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(one).getNextStartedActivity());

		search(box, "二七");
		Intent searching = shadowOf(one).getNextStartedActivity();
		assertEquals(CreateCardSearchActivity.class.getName(), searching.getComponent().getClassName());
		assertEquals("二七", searching.getStringExtra("searchText"));
		CreateCardSearchActivity find = Backend.open(CreateCardSearchActivity.class, searching);
		ListView list = (ListView) find.findViewById(R.id.create_card_search_listview);
		assertEquals(List.of("二七广场"), titles(list));

		// nothing of that name: the footer offers to add it where I am
		search((EditText) find.findViewById(R.id.create_card_search_edit), "碧沙岗公园");
		// No match: only the footer remains, offering to add the place here.
		assertEquals(List.of(), titles(list));
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("在这里添加一个新的地点”碧沙岗公园“",
				((TextView) footer.findViewById(R.id.create_card_search_footer_text)).getText().toString());
		footer.performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView create = (TextView) pop.getContentView().findViewById(R.id.create_card_search_pop_create);
		assertEquals("创建碧沙岗公园", create.getText());
		// Creating stores the place and goes straight to the card screen with its new tid,
		// finishing the search screen.
		create.performClick();
		Backend.settle();

		Intent two = shadowOf(find).getNextStartedActivity();
		assertEquals(CreateCardTwoActivity.class.getName(), two.getComponent().getClassName());
		assertEquals("碧沙岗公园", two.getStringExtra("title"));
		assertTrue(find.isFinishing());
		synchronized (Store.LOCK) {
			Store.Topic t = Store.get().topic(Integer.parseInt(two.getStringExtra("tid")));
			assertEquals("碧沙岗公园", t.subject);
			assertEquals("179", t.fid);
			assertEquals(17, t.special);
			assertEquals("240", t.cityid);
			assertEquals(1, t.authorid);
			// The address and coordinates come from loggedInByErqiSquare's position, with
			// longitude first.
			assertEquals("郑州市二七区解放路", t.address);
			assertEquals("113.664,34.757", t.mapapimark());
		}

		// the new place is found by name from now on
		search((EditText) find.findViewById(R.id.create_card_search_edit), "碧沙岗");
		// The same screen now finds the place created above.
		assertEquals(List.of("碧沙岗公园"), titles(list));
	}
}
