/*
 * Drives the "my lists" screens under Robolectric against the test backend, each test logged in as
 * 小雨妈妈, who is uid 1 in the server store. Expected values are read straight from Store while
 * holding Store.LOCK. The screen is then opened, mostly by clicking a tile on the me page, and its
 * rows, titles and started intents are compared with them. cards rebuilds the server's
 * newest-first card order so grid slots can be matched to posts, and subjects reads the shop-name
 * text of each data row. MyApplication.mysmall and mybig hold a position that one test sets and
 * every test resets to 0 afterwards.
 */
package com.mp.maoguo;

import static com.mp.maoguo.MePageTest.footer;
import static com.mp.maoguo.MePageTest.row;
import static com.mp.maoguo.MePageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.mp.life.CommentDetailActivity;
import com.mp.life.MyGonglueActivity;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;

/** My cards (grid and map), the places a user shared, the threads I commented on and a user's guides. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

	/**
	 * Runs before each test so every screen opened afterwards loads the logged-in user's data from
	 * the backend.
	 */
	@Before
	public void backend() {
		Backend.start();
		Backend.login("小雨妈妈", "123456");
	}

	/**
	 * Resets the position that myCardsAsAGridAndOnTheMap sets, so later tests measure distances
	 * from 0,0, as the distance check in placesIOrAnotherUserShared expects.
	 */
	@After
	public void noPosition() {
		MyApplication.mysmall = 0;
		MyApplication.mybig = 0;
	}

	private static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The user's cards (replies), newest first, as the server holds them. */
	private static List<Store.Post> cards(int uid) {
		// The scan and the sort both run under the lock, so the list reflects one consistent state
		// of the store.
		synchronized (Store.LOCK) {
			List<Store.Post> l = new ArrayList<Store.Post>();
			for (Store.Post p : Store.get().posts.values()) {
				// Only replies count as cards: a post with first set opens its thread and is
				// skipped, as is any post by another author.
				if (!p.first && p.authorid == uid) {
					l.add(p);
				}
			}
			// Sorts newest dateline first, with the higher pid first on a tie. For example, two
			// posts at dateline 100 with pids 7 and 9 come out as 9, then 7.
			l.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.pid, a.pid));
			return l;
		}
	}

	private static List<String> subjects(ListView list) {
		List<String> l = new ArrayList<String>();
		// Header and footer views are subtracted from the adapter count, so only data rows are
		// read, by position, through MePageTest.row.
		int count = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
		for (int i = 0; i < count; i++) {
			l.add(text(row(list, i), R.id.index_life_list_item_shop_name));
		}
		return l;
	}

	/** The tile of my page with that ctid ("kp", "gl", "fx"), clicked: the screen it starts. */
	private static Intent tile(String name) {
		// The tiles on the new me page sit two to a row, each half with its own label (text and
		// text2) and its own clickable layout.
		SettingVersionTwoActivity page = Backend.open(SettingVersionTwoActivity.class, null);
		ListView list = (ListView) page.findViewById(R.id.index_life_detail_listview);
		// Only rows 0 and 2 are searched, because i steps by 2. Every matching half is clicked,
		// and no click happens if the name matches nothing.
		for (int i = 0; i < 3; i += 2) {
			View r = row(list, i);
			if (text(r, R.id.set_version_two_myxy_text).equals(name)) {
				r.findViewById(R.id.set_version_two_myxy_layout).performClick();
			} else if (text(r, R.id.set_version_two_myxy_text2).equals(name)) {
				r.findViewById(R.id.set_version_two_myxy_layout2).performClick();
			}
		}
		// Returns the intent the click started, or null when no tile matched and nothing was
		// started.
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void myCardsAsAGridAndOnTheMap() {
		// mine is the server's newest-first card list, so mine.get(2) is the third card, which is
		// the third slot of the first grid row.
		List<Store.Post> mine = cards(1);
		Store.Post onMap = null;
		synchronized (Store.LOCK) {
			for (Store.Post p : mine) {
				if (p.tid == 52) {
					onMap = p;
				}
			}
			Store.Topic t = Store.get().topic(52);
			// Puts the position on topic 52's latitude (mysmall) and longitude (mybig). The tap at
			// the map's centre further down is then expected to hit that topic's marker.
			MyApplication.mysmall = t.lat;
			MyApplication.mybig = t.lng;
		}
		MyCardListActivity cardsScreen = Backend.open(MyCardListActivity.class, tile("我的卡片"));
		ListView grid = (ListView) cardsScreen.findViewById(R.id.my_card_list_listview_card);
		// The title is the card count followed by 张卡片, so seven cards give "7张卡片".
		assertEquals(mine.size() + "张卡片", label(cardsScreen, R.id.my_card_list_title));

		row(grid, 0).findViewById(R.id.my_cardlist_item_threelayout).performClick();
		Intent third = shadowOf(cardsScreen).getNextStartedActivity();
		assertEquals(CommentDetailActivity.class.getName(), third.getComponent().getClassName());
		assertEquals(String.valueOf(mine.get(2).tid), third.getStringExtra("tid"));
		assertEquals(String.valueOf(mine.get(2).pid), third.getStringExtra("pid"));
		// A click in a grid row sends the card's tid and pid as strings, plus a position extra:
		// "4" for the third slot and "2" for the first.
		assertEquals("4", third.getStringExtra("position"));
		row(grid, 0).findViewById(R.id.my_cardlist_item_onelayout).performClick();
		assertEquals("2", shadowOf(cardsScreen).getNextStartedActivity().getStringExtra("position"));

		// The image button swaps the views: the map becomes visible and the grid is hidden.
		cardsScreen.findViewById(R.id.my_card_list_image).performClick();
		MapView map = (MapView) cardsScreen.findViewById(R.id.my_card_list_map);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		// Runs 100 ms of posted main-thread work, so the map is ready before the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long now = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		// The tap is a DOWN and then an UP 50 ms later at the same centre point, sharing one down
		// time.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The marker's info window is expected as the map's last child, titled with the place's
		// name.
		ViewGroup window = (ViewGroup) map.getChildAt(map.getChildCount() - 1);
		assertEquals("绿城广场", text(window, R.id.title));
		// Clicking the info window opens the card on topic 52, with the pid of the user's own post
		// there.
		window.performClick();
		Intent card = shadowOf(cardsScreen).getNextStartedActivity();
		assertEquals("52", card.getStringExtra("tid"));
		assertEquals(String.valueOf(onMap.pid), card.getStringExtra("pid"));
	}

	@Test
	public void placesIOrAnotherUserShared() {
		// The tile passes the user's own uid as a string extra; MyCreateListActivity reads which
		// user's places to list from it.
		Intent mine = tile("我分享的好去处");
		assertEquals("1", mine.getStringExtra("uid"));
		MyCreateListActivity places = Backend.open(MyCreateListActivity.class, mine);
		ListView list = (ListView) places.findViewById(R.id.my_create_list_listview);
		assertEquals("我分享的好去处", label(places, R.id.my_create_list_title));
		List<String> shown = subjects(list);
		// The empty-list view my_create_list_refere is hidden while there are rows; with uid 999
		// below it is shown.
		assertEquals(View.GONE, places.findViewById(R.id.my_create_list_refere).getVisibility());
		synchronized (Store.LOCK) {
			Store.Topic newest = null;
			for (Store.Topic t : Store.get().topics.values()) {
				// The expected first row is this author's newest topic whose special is neither 0
				// nor 18. Guides (special 18, as seeded in myGuidesPageByPageToTheEnd) and plain
				// topics are therefore left out, which is why 带娃吃遍花园路 must be absent.
				if (t.authorid == 1 && t.special != 18 && t.special != 0 && (newest == null || t.dateline > newest.dateline)) {
					newest = t;
				}
			}
			assertEquals(newest.subject, shown.get(0));
		}
		assertEquals(true, shown.contains("绿城广场"));
		assertEquals(false, shown.contains("带娃吃遍花园路"));
		// With no fix the distance is measured from 0,0, thousands of kilometres away.
		assertTrue(text(row(list, 0), R.id.index_life_list_item_shop_mark).matches("\\d{4,5}\\.\\d+km"));

		Intent other = new Intent(RuntimeEnvironment.getApplication(), MyCreateListActivity.class);
		other.putExtra("uid", "3");
		MyCreateListActivity hers = Backend.open(MyCreateListActivity.class, other);
		// For another user's uid the title changes from 我分享的好去处 to TA分享的好去处.
		assertEquals("TA分享的好去处", label(hers, R.id.my_create_list_title));
		assertEquals(true, subjects((ListView) hers.findViewById(R.id.my_create_list_listview)).contains("二七广场"));

		Intent nobody = new Intent(RuntimeEnvironment.getApplication(), MyCreateListActivity.class);
		nobody.putExtra("uid", "999");
		MyCreateListActivity none = Backend.open(MyCreateListActivity.class, nobody);
		assertEquals(View.VISIBLE, none.findViewById(R.id.my_create_list_refere).getVisibility());
	}

	@Test
	public void threadsICommentedOnLatestFirst() {
		MyCommentListActivity comments = Backend.open(MyCommentListActivity.class, null);
		assertEquals("我评论过的", label(comments, R.id.life_search_result_title));
		List<String> shown = subjects((ListView) comments.findViewById(R.id.life_search_result_listview));
		// 绿城广场 -5d, 合记烩面 -10d, 人民公园 -18d (a comment after the -19d reply)
		int a = shown.indexOf("绿城广场"), b = shown.indexOf("合记烩面（人民路店）"), c = shown.indexOf("人民公园");
		// indexOf returns -1 for a missing subject, so a >= 0 together with a < b < c also proves
		// that b and c were found.
		assertEquals(true, a >= 0 && a < b && b < c);
		assertEquals(false, shown.contains("二七广场"));
	}

	@Test
	public void myGuidesPageByPageToTheEnd() {
		// Ten guides (special 18) by uid 1 in city 240 get datelines now-99 up to now-90, so 攻略10
		// is the newest and is expected first.
		synchronized (Store.LOCK) {
			Store s = Store.get();
			for (int i = 1; i <= 10; i++) {
				Store.Topic t = new Store.Topic();
				t.tid = s.newTid();
				t.fid = "181";
				t.special = 18;
				t.cityid = "240";
				t.subject = "攻略" + i;
				t.authorid = 1;
				t.image = "data/attachment/guide/56.jpg";
				t.dateline = Store.now() - 100 + i;
				s.topics.put(t.tid, t);
			}
		}
		Intent mine = tile("我发布的攻略");
		MyGonglueActivity guides = Backend.open(MyGonglueActivity.class, mine);
		ListView list = (ListView) guides.findViewById(R.id.my_gonglue_listview);
		List<String> shown = subjects(list);
		// The first load is expected to show exactly these ten rows, with the load-more footer
		// visible because more of the user's guides remain.
		assertEquals(10, shown.size());
		assertEquals("攻略10", shown.get(0));
		View more = footer(list).findViewById(R.id.load_more_view);
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		Backend.settle();
		shown = subjects(list);
		// After load-more and settle, the list holds every guide of user 1 as counted on the
		// server by MePageTest.threads, and the footer is hidden.
		assertEquals(MePageTest.threads(1, 18), shown.size());
		assertEquals(true, shown.contains("带娃吃遍花园路"));
		assertEquals(View.GONE, more.getVisibility());
	}
}
