/*
 * Robolectric tests of the search screens against the test backend, with static helpers that
 * NearbyTest also imports. thread writes a topic into Store under Store.LOCK, so each test seeds
 * exactly the threads it needs before it opens a screen. words builds the intent a typed word
 * produces. subjects reads a list's rows as subject strings, whether or not the adapter is
 * header-wrapped. menu drives the filter pop-up, type drives the search box, and chip and
 * historyChips read the keyword and history rows. Results are checked newest first, an order the
 * minutesAgo argument of thread controls.
 */
package com.mp.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** Search: hot keywords, the typed word and its history, the results, the category menu and one category's results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		Backend.start();
		Backend.freshStatics();
	}

	@Test
	public void hotKeywordsSearchByTagOrByWord() {
		// older is 20 minutes old and newer 10, and neither has a position. The tag gets a fresh
		// id from newTagId under Store.LOCK and is marked hot in city 240, so it shows among the
		// hot keywords.
		Store.Topic older = thread(14, "1", "星河亲子餐厅", 20, 0, 0);
		Store.Topic newer = thread(9, "601", "星河湿地公园", 10, 0, 0);
		int tagid;
		synchronized (Store.LOCK) {
			Store.Tag tag = new Store.Tag();
			tag.id = tagid = Store.get().newTagId();
			tag.name = "星河";
			tag.cityid = "240";
			tag.hot = true;
			tag.tids.add(older.tid);
			tag.tids.add(newer.tid);
			Store.get().tags.add(tag);
		}
		LifeSearchActivity search = Backend.open(LifeSearchActivity.class, new Intent(app, LifeSearchActivity.class));
		ViewGroup chips = (ViewGroup) search.findViewById(R.id.life_search_mvg);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < chips.getChildCount(); i++) {
			names.add(chip(chips, i).getText().toString());
		}
		// Chip 0 is the header label, so keyword chips start at index 1.
		assertEquals("热门地点", names.get(0));
		assertTrue(names.contains("星河"));

		// A tag chip sends the tag id as typeid and a non-empty formhash. Its results are the two
		// tagged threads, newest first.
		chip(chips, names.indexOf("星河")).performClick();
		Intent byTag = shadowOf(search).getNextStartedActivity();
		assertEquals(LifeSearchResultActivity.class.getName(), byTag.getComponent().getClassName());
		assertEquals("星河", byTag.getStringExtra("text"));
		assertEquals(String.valueOf(tagid), byTag.getStringExtra("typeid"));
		assertFalse(byTag.getStringExtra("formhash").isEmpty());
		LifeSearchResultActivity tagResults = Backend.open(LifeSearchResultActivity.class, byTag);
		assertEquals("星河", text(tagResults, R.id.life_search_result_title));
		assertEquals("[星河湿地公园, 星河亲子餐厅]", subjects(list(tagResults)).toString());

		// names.indexOf indexes both the chips and the grid, so the grid must list the keywords in
		// the same order. Its cell 0 is the same header and starts nothing.
		GridView grid = (GridView) search.findViewById(R.id.life_search_gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		grid.getAdapter().getView(0, null, grid).performClick();
		assertNull("the header cell searches nothing", shadowOf(search).getNextStartedActivity());
		// A grid cell searches by word, with an empty typeid.
		grid.getAdapter().getView(names.indexOf("星河"), null, grid).performClick();
		Intent byWord = shadowOf(search).getNextStartedActivity();
		assertEquals("星河", byWord.getStringExtra("text"));
		assertEquals("", byWord.getStringExtra("typeid"));
		// The untagged thread is added after the intent is built but before the results open. At 1
		// minute old it comes first, which shows that the word search reads the store when it
		// opens and ignores the tag.
		Store.Topic notTagged = thread(14, "16", "星河母婴店", 1, 0, 0);
		LifeSearchResultActivity wordResults = Backend.open(LifeSearchResultActivity.class, byWord);
		assertEquals("[" + notTagged.subject + ", 星河湿地公园, 星河亲子餐厅]", subjects(list(wordResults)).toString());
	}

	@Test
	public void typedWordsAreSearchedAndKeptAsHistory() {
		LifeSearchActivity search = Backend.open(LifeSearchActivity.class, new Intent(app, LifeSearchActivity.class));
		View history = search.findViewById(R.id.life_search_history_layout);
		assertEquals(View.GONE, history.getVisibility());

		// Two spaces are refused with a toast and start nothing.
		type(search, "  ");
		assertEquals("请输入内容进行搜索", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());

		type(search, "亲子");
		Intent first = shadowOf(search).getNextStartedActivity();
		assertEquals("亲子", first.getStringExtra("text"));
		type(search, "公园");
		assertEquals("公园", shadowOf(search).getNextStartedActivity().getStringExtra("text"));
		// History keeps the newest word first, both in the chips and in the comma-joined
		// preference value.
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals("[公园, 亲子]", historyChips(search).toString());
		assertEquals("公园,亲子", app.getSharedPreferences("search_history", Context.MODE_PRIVATE).getString("str", ""));

		// A new screen rebuilds the chips from that preference. Tapping row 1, the older word,
		// searches it with an empty typeid, as a typed word does.
		LifeSearchActivity again = Backend.open(LifeSearchActivity.class, new Intent(app, LifeSearchActivity.class));
		assertEquals("[公园, 亲子]", historyChips(again).toString());
		ViewGroup rows = (ViewGroup) again.findViewById(R.id.history_layout);
		rows.getChildAt(1).findViewById(R.id.my_view_group_history_text).performClick();
		Intent fromHistory = shadowOf(again).getNextStartedActivity();
		assertEquals("亲子", fromHistory.getStringExtra("text"));
		assertEquals("", fromHistory.getStringExtra("typeid"));

		// Clearing hides the history block and empties the stored string.
		again.findViewById(R.id.life_search_clear_history).performClick();
		assertEquals(View.GONE, again.findViewById(R.id.life_search_history_layout).getVisibility());
		assertEquals("", app.getSharedPreferences("search_history", Context.MODE_PRIVATE).getString("str", ""));
	}

	@Test
	public void resultsComePagedAndAWordThatMatchesNothingShowsTheEmptyState() {
		// Thread i is i minutes old, so 星河商场1 is the newest. The first page holds 1 to 10 and the
		// second the remaining 2, so 12 = 10 + 2, after which the footer hides.
		for (int i = 1; i <= 12; i++) {
			thread(14, "16", "星河商场" + i, i, 0, 0);
		}
		LifeSearchResultActivity results = Backend.open(LifeSearchResultActivity.class, words("星河"));
		ListView list = list(results);
		assertEquals("[星河商场1, 星河商场2, 星河商场3, 星河商场4, 星河商场5, 星河商场6, 星河商场7, 星河商场8, 星河商场9, 星河商场10]",
				subjects(list).toString());
		View more = list.findViewById(R.id.load_more_view);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		Backend.settle();
		assertEquals(12, subjects(list).size());
		assertEquals("星河商场12", subjects(list).get(11));
		assertEquals("the last page ends the list", View.GONE, more.getVisibility());
		// life_search_result_refere stays hidden while there are results and shows for a word that
		// matches none.
		assertEquals(View.GONE, results.findViewById(R.id.life_search_result_refere).getVisibility());

		LifeSearchResultActivity none = Backend.open(LifeSearchResultActivity.class, words("星河乐园"));
		assertEquals(0, subjects(list(none)).size());
		assertEquals(View.VISIBLE, none.findViewById(R.id.life_search_result_refere).getVisibility());
	}

	@Test
	public void theFilterMenuNarrowsTheResultsToOneKind() {
		// ofEveryKind adds the only four threads matching "星河", one of each kind. The filter
		// entries narrow them to the kindergarten (typeid 157) and to the trip (special 9).
		ofEveryKind();
		LifeSearchResultActivity results = Backend.open(LifeSearchResultActivity.class, words("星河"));
		assertEquals(4, subjects(list(results)).size());
		menu(results, R.id.result_menu_layout, R.id.result_pop_youeryuan);
		assertEquals("幼儿园", text(results, R.id.result_menu));
		assertEquals("[星河幼儿园]", subjects(list(results)).toString());
		menu(results, R.id.result_menu_layout, R.id.result_pop_zhoubian);
		assertEquals("[星河湿地公园]", subjects(list(results)).toString());
	}

	@Test
	public void categoryMenuOpensOneCategorysResults() {
		ofEveryKind();
		LifeSearchResultActivity results = Backend.open(LifeSearchResultActivity.class, words("星河"));
		// The fourth title opens the board menu with the search word as searchText. Each board
		// button starts a result screen limited to its category, and the first title is a direct
		// shortcut to the food one.
		results.findViewById(R.id.life_search_title4).performClick();
		Intent toMenu = shadowOf(results).getNextStartedActivity();
		assertEquals("星河", toMenu.getStringExtra("searchText"));
		LifeResultBoardListActivity menu = Backend.open(LifeResultBoardListActivity.class, toMenu);

		menu.findViewById(R.id.result_board_meishi).performClick();
		IndexLifeResultByBoardActivity food = Backend.open(IndexLifeResultByBoardActivity.class,
				shadowOf(menu).getNextStartedActivity());
		assertEquals("美食", text(food, R.id.life_search_result_title));
		assertEquals("[星河亲子餐厅]", subjects(list(food)).toString());

		menu.findViewById(R.id.result_board_huodong).performClick();
		IndexLifeResultByBoardActivity events = Backend.open(IndexLifeResultByBoardActivity.class,
				shadowOf(menu).getNextStartedActivity());
		assertEquals("活动", text(events, R.id.life_search_result_title));
		assertEquals("[星河亲子音乐会]", subjects(list(events)).toString());

		results.findViewById(R.id.life_search_title1).performClick();
		IndexLifeResultByBoardActivity shortcut = Backend.open(IndexLifeResultByBoardActivity.class,
				shadowOf(results).getNextStartedActivity());
		assertEquals("[星河亲子餐厅]", subjects(list(shortcut)).toString());
	}

	// ---------------------------------------------------------------- helpers

	/** A shop of 美食, a kindergarten, an event and a trip, all named with a word no seed thread holds. */
	private static void ofEveryKind() {
		// Ages of 1 to 4 minutes put the shop first in newest-first lists.
		thread(14, "1", "星河亲子餐厅", 1, 0, 0);
		thread(14, "157", "星河幼儿园", 2, 0, 0);
		thread(10, "501", "星河亲子音乐会", 3, 0, 0);
		thread(9, "601", "星河湿地公园", 4, 0, 0);
	}

	/**
	 * Adds a thread of a kind (special) and category to the server's data, in 郑州, posted some
	 * minutes ago, at a position (0, 0 for none).
	 */
	static Store.Topic thread(int special, String typeid, String subject, int minutesAgo, double lng, double lat) {
		// Everything runs under Store.LOCK, so taking a new tid, looking up the forum and
		// inserting into topics happen as one step for any other code that holds the lock.
		synchronized (Store.LOCK) {
			Store s = Store.get();
			Store.Topic t = new Store.Topic();
			t.tid = s.newTid();
			// The forum is whatever forumOf returns for the special, so each kind lands in the
			// forum the store keeps for it.
			t.fid = s.forumOf(special).fid;
			t.special = special;
			t.cityid = "240";
			t.typeid = typeid;
			t.subject = subject;
			t.authorid = 1;
			t.image = "data/attachment/forum/searchtest.jpg";
			// Every seeded thread shares this one image path, registered through placeholder with
			// colour 0x9cd3d9.
			s.placeholder(t.image, 0x9cd3d9);
			// minutesAgo is multiplied by 60, so 5 puts the dateline 300 below Store.now().
			t.dateline = Store.now() - minutesAgo * 60L;
			// Both zero means no position, so a thread can't be placed exactly at longitude 0,
			// latitude 0. If either is non-zero, both are set.
			if (lng != 0 || lat != 0) {
				t.lng = lng;
				t.lat = lat;
			}
			s.topics.put(t.tid, t);
			return t;
		}
	}

	/** The extras the search screen sends for a typed word. */
	private Intent words(String text) {
		// A typed word carries an empty formhash and typeid, unlike a tag chip, which fills both.
		return new Intent(app, LifeSearchResultActivity.class).putExtra("text", text).putExtra("formhash", "")
				.putExtra("typeid", "");
	}

	private static void type(LifeSearchActivity search, String text) {
		EditText edit = (EditText) search.findViewById(R.id.search_list_header_edit);
		edit.setText(text);
		// The search action goes through onEditorAction, as the keyboard's search key would send
		// it.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Backend.settle();
	}

	private static TextView chip(ViewGroup chips, int i) {
		return (TextView) chips.getChildAt(i).findViewById(R.id.my_view_group_text);
	}

	private static List<String> historyChips(Activity search) {
		ViewGroup rows = (ViewGroup) search.findViewById(R.id.history_layout);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			l.add(((TextView) rows.getChildAt(i).findViewById(R.id.my_view_group_history_text)).getText().toString());
		}
		return l;
	}

	/** Opens a screen's filter drop-down and taps one of its entries. */
	static void menu(Activity activity, int opener, int entry) {
		// The pop-up is the application's latest PopupWindow. It must be showing after the opener
		// is tapped, and dismissed once an entry is picked and Backend.settle has run.
		activity.findViewById(opener).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(entry).performClick();
		Backend.settle();
		assertFalse(pop.isShowing());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.life_search_result_listview);
	}

	/** The subjects of the rows a list shows. */
	@SuppressWarnings("unchecked")
	static List<String> subjects(ListView list) {
		List<String> l = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// A list with a header or footer is unwrapped first. A plain adapter is read directly, and
		// a null one gives an empty list.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		for (int i = 0; a != null && i < a.getCount(); i++) {
			l.add(((Map<String, Object>) a.getItem(i)).get("subject").toString());
		}
		return l;
	}
}
