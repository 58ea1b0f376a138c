/*
 * Opens each detail screen the way a list row does, then checks the header fields, switches the
 * replies between list and card mode, and checks the Intents that taps start. setUp fixes the
 * current place both in Backend and in the MyApplication statics, so distances and route extras do
 * not vary between runs. The helpers reach past the HeaderViewListAdapter to the wrapped adapter,
 * so they can build rows directly and count only data rows. reply and replies write posts straight
 * into the Store under its lock, and the tests call them before the screen that loads those posts
 * is opened.
 */
package com.mp.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.map.RouteActivity;
import com.mp.photoview.ImagePagerActivity;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;

/** The detail screens of a shop, a trip, a place with its cards and a guide: header, pictures, route, replies and cards. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@Before
	public void setUp() {
		Backend.start();
		// I stand by the Erqi square
		Backend.fixAt(34.7570, 113.6640);
		// MyApplication gets the same point as Backend: mybig takes the second value passed to
		// fixAt and mysmall the first.
		MyApplication.mybig = 113.6640;
		MyApplication.mysmall = 34.7570;
	}

	/** Opens a detail screen as a list row does: the row's picture slides in, the thread's tid goes along. */
	static <T extends Activity> T open(Class<T> screen, String tid, String image) {
		// The screen reads these statics when it opens. Yurl is the prefix joined to the image
		// path, and the pictures test expects it as the first picture URL.
		MyApplication.Y = 120;
		MyApplication.Yurl = "http://forum.example/" + image;
		return Backend.open(screen, new Intent().putExtra("tid", tid));
	}

	/**
	 * The ListView's adapter is a HeaderViewListAdapter because of its header and load-more
	 * footer. Unwrapping it means getCount counts only data rows: a shop with one reply gives 1.
	 */
	static BaseAdapter rows(Activity a, int list) {
		return (BaseAdapter) ((HeaderViewListAdapter) ((ListView) a.findViewById(list)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Builds a fresh view for row i, with no view to reuse and the list as its parent, so what it
	 * shows comes only from that row's data.
	 */
	static View row(Activity a, int list, int i) {
		return rows(a, list).getView(i, null, (ViewGroup) a.findViewById(list));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window, so it also finds views inside a list header, such as the shop
	 * name.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Name, floor and text of reply row i in list mode. */
	static String reply(Activity a, int i) {
		// The three texts are joined with "|", so one equality checks them all, for example
		// "name|第2楼|text".
		View row = row(a, R.id.index_life_detail_listview, i);
		return text(row, R.id.index_life_detail_item_name) + "|" + text(row, R.id.index_life_detail_item_position) + "|"
				+ text(row, R.id.index_life_detail_item_talk);
	}

	/**
	 * Asserts that exactly one of the two lists shows: the first is VISIBLE and the other GONE.
	 */
	static void visible(Activity a, int list, int other) {
		assertEquals(View.VISIBLE, a.findViewById(list).getVisibility());
		assertEquals(View.GONE, a.findViewById(other).getVisibility());
	}

	@Test
	public void aShopWithItsPicturesRouteRepliesAndCards() {
		IndexLifeDetailActivity shop = open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		assertEquals("合记烩面（人民路店）", text(shop, R.id.index_life_detail_header_shopname));
		assertEquals("郑州人都知道的老字号，羊肉烩面汤鲜味美，店里有儿童座椅和小碗。", text(shop, R.id.index_life_detail_header_shopdesc));
		assertEquals("0371-66220001", text(shop, R.id.index_life_detail_header_shopphone));
		assertEquals("10:00-21:30", text(shop, R.id.index_life_detail_header_shoptime));
		assertEquals("郑州市二七区人民路12号", text(shop, R.id.index_life_detail_header_shopaddr));
		// The image counter starts at the first of the thread's two pictures.
		assertEquals("1/2", text(shop, R.id.index_life_detail_header_imgcount));
		assertEquals("1个卡片", text(shop, R.id.index_life_detail_header_cardcount));
		assertEquals(View.GONE, shop.findViewById(R.id.index_life_detail_header_nocomment).getVisibility());
		assertEquals(View.VISIBLE, shop.findViewById(R.id.my_life_detail_share).getVisibility());

		// the replies in a list, then as cards, and back
		visible(shop, R.id.index_life_detail_listview, R.id.index_life_detail_listview_card);
		// There is one data row, apart from the header.
		assertEquals(1, rows(shop, R.id.index_life_detail_listview).getCount());
		assertEquals("小雨妈妈|第2楼|周末带宝宝来吃，汤很鲜！", reply(shop, 0));
		// The card button switches modes. settle lets the card list load before it is checked.
		shop.findViewById(R.id.index_life_detail_header_card).performClick();
		Backend.settle();
		visible(shop, R.id.index_life_detail_listview_card, R.id.index_life_detail_listview);
		// the one header goes along to the list that shows
		View header = (View) shop.findViewById(R.id.index_life_detail_header_shopname).getParent().getParent();
		assertEquals(shop.findViewById(R.id.index_life_detail_listview_card), header.getParent());
		assertTrue(header.isShown());
		View cards = row(shop, R.id.index_life_detail_listview_card, 0);
		assertEquals(View.VISIBLE, cards.findViewById(R.id.my_cardlist_item_image).getVisibility());
		// A card opens CommentDetailActivity for its post, with pid 101 and position 2, the same
		// floor as the reply row 第2楼.
		cards.findViewById(R.id.my_cardlist_item_onelayout).performClick();
		Intent floor = shadowOf(shop).getNextStartedActivity();
		assertEquals(CommentDetailActivity.class.getName(), floor.getComponent().getClassName());
		assertEquals("101", floor.getStringExtra("pid"));
		assertEquals("2", floor.getStringExtra("position"));
		shop.findViewById(R.id.index_life_detail_header_list).performClick();
		Backend.settle();
		visible(shop, R.id.index_life_detail_listview, R.id.index_life_detail_listview_card);
		assertEquals(shop.findViewById(R.id.index_life_detail_listview), header.getParent());
		assertTrue(header.isShown());

		// the pictures, full screen
		shop.findViewById(R.id.index_life_detail_header_image).performClick();
		// The first URL is the Yurl set by open, and the second picture comes from the thread
		// itself.
		Intent pictures = shadowOf(shop).getNextStartedActivity();
		assertEquals(Arrays.asList("http://forum.example/data/attachment/shop/10.jpg",
				"http://forum.example/data/attachment/shop/10b.jpg"), Arrays.asList(pictures.getStringArrayExtra("image_urls")));
		ImagePagerActivity pager = Backend.open(ImagePagerActivity.class, pictures);
		assertEquals("1/2", text(pager, R.id.indicator));

		// the way there from where I stand, about 140 m
		String distance = text(shop, R.id.index_life_detail_header_shopmark);
		// The regex accepts 130 to 149 m, so small changes in rounding still pass.
		assertTrue(distance, distance.matches("1[34]\\dm"));
		shop.findViewById(R.id.index_life_detail_header_shopaddr_layout).performClick();
		// The route gets the shop's coordinates as strings with three decimals. The map screen
		// shows the same distance text as the header.
		Intent route = shadowOf(shop).getNextStartedActivity();
		assertEquals("113.665", route.getStringExtra("big"));
		assertEquals("34.756", route.getStringExtra("small"));
		RouteActivity map = Backend.open(RouteActivity.class, route);
		assertEquals("终点：目的地  距离" + distance, text(map, R.id.autotextview_roadsearch_goals));
	}

	@Test
	public void aTripWithNoRepliesYet() {
		// A thread with no replies shows the no-comment view, zero rows and a card count of 0,
		// while its pictures and route still work.
		NearDetailActivity trip = open(NearDetailActivity.class, "40", "data/attachment/trip/40.jpg");
		assertEquals("郑州森林公园", text(trip, R.id.index_life_detail_header_shopname));
		assertEquals("免费开放，有大草坪和儿童游乐区。", text(trip, R.id.index_life_detail_header_shopdesc));
		assertEquals("06:00-22:00", text(trip, R.id.index_life_detail_header_shoptime));
		assertEquals("0个卡片", text(trip, R.id.index_life_detail_header_cardcount));
		assertEquals(View.VISIBLE, trip.findViewById(R.id.index_life_detail_header_nocomment).getVisibility());
		assertEquals(0, rows(trip, R.id.index_life_detail_listview).getCount());
		trip.findViewById(R.id.index_life_detail_header_image).performClick();
		assertEquals(2, shadowOf(trip).getNextStartedActivity().getStringArrayExtra("image_urls").length);
		trip.findViewById(R.id.index_life_detail_header_shopaddr_layout).performClick();
		assertEquals("113.74", shadowOf(trip).getNextStartedActivity().getStringExtra("big"));
	}

	@Test
	public void aPlaceWithItsCardsInAGrid() {
		// This screen uses its own header ids for the title, the card count and the card button,
		// but the same reply list ids.
		FromMyCardDetailActivity place = open(FromMyCardDetailActivity.class, "50", "data/attachment/place/50.jpg");
		assertEquals("人民公园", text(place, R.id.my_life_detail_title));
		assertEquals("2个卡片", text(place, R.id.from_my_card_detail_cardcount));
		assertEquals("乐乐爸爸|第2楼|公园里的小火车孩子很喜欢。", reply(place, 0));
		assertEquals("小雨妈妈|第3楼|湖边可以喂鱼。", reply(place, 1));
		// The second reply row shows its own comment count.
		assertEquals("2", text(row(place, R.id.index_life_detail_listview, 1), R.id.index_life_detail_item_commentcount));

		// two cards side by side; the second opens its floor
		place.findViewById(R.id.from_my_card_detail_card).performClick();
		Backend.settle();
		visible(place, R.id.index_life_detail_listview_card, R.id.index_life_detail_listview);
		// Card mode puts two cards in one grid row. Tapping the second cell opens that post, pid
		// 502, at floor 3.
		View pair = row(place, R.id.index_life_detail_listview_card, 0);
		assertEquals(View.VISIBLE, pair.findViewById(R.id.index_life_gridView_twolayout).getVisibility());
		pair.findViewById(R.id.index_life_gridView_twolayout).performClick();
		Intent floor = shadowOf(place).getNextStartedActivity();
		assertEquals("502", floor.getStringExtra("pid"));
		assertEquals("3", floor.getStringExtra("position"));
		// The card adapter still gives a second row, but its outer layout is hidden, so the two
		// cards fill one visible row.
		assertEquals(View.GONE, row(place, R.id.index_life_detail_listview_card, 1)
				.findViewById(R.id.index_life_gridView_outLayout).getVisibility());
	}

	@Test
	public void aGuideWithItsTextPicturesAndPlace() {
		GonglueDetailActivity guide = open(GonglueDetailActivity.class, "55", "data/attachment/forum/201405/15/guide1.jpg");
		assertEquals("郑州亲子一日游", text(guide, R.id.gl_detail_header_title));
		assertEquals("一天玩遍郑州老城区", text(guide, R.id.gl_detail_header_title2));
		assertEquals("人民公园", text(guide, R.id.gl_detail_header_address));
		assertEquals(View.VISIBLE, guide.findViewById(R.id.gl_detail_header_nocomment).getVisibility());
		LinearLayout body = (LinearLayout) guide.findViewById(R.id.gl_detail_header_message);
		// The guide body becomes one child view for each part: text, then a picture, then text.
		// The picture's tag is its thumbnail URL, the full URL with ".thumb.jpg" added.
		assertEquals(3, body.getChildCount());
		assertEquals("上午去人民公园坐小火车。", ((TextView) body.getChildAt(0)).getText().toString());
		assertEquals("http://forum.example/data/attachment/forum/201405/15/guide2.jpg.thumb.jpg", body.getChildAt(1).getTag());
		assertEquals("中午吃烩面，下午逛二七广场。", ((TextView) body.getChildAt(2)).getText().toString());

		// the picture in the text opens the pictures at itself
		body.getChildAt(1).performClick();
		Intent pictures = shadowOf(guide).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pictures.getComponent().getClassName());
		assertEquals(1, pictures.getIntExtra("image_index", -1));
		assertEquals(2, pictures.getStringArrayExtra("image_urls").length);

		// the place it is about
		guide.findViewById(R.id.gl_detail_header_address).performClick();
		// The address opens the place the guide is about, thread 50.
		Intent place = shadowOf(guide).getNextStartedActivity();
		assertEquals(FromMyCardDetailActivity.class.getName(), place.getComponent().getClassName());
		assertEquals("50", place.getStringExtra("tid"));
	}

	/** Adds n replies of a user to a thread. */
	static void replies(int tid, int n, int authorid) {
		// Messages are numbered from 1, so the first one written is "又来了 1", which
		// repliesComePageByPage expects at row 10.
		for (int i = 1; i <= n; i++) {
			reply(tid, authorid, "又来了 " + i);
		}
	}

	/**
	 * Writes a post straight into the Store, with a new pid and the current time, without going
	 * through any screen.
	 */
	static void reply(int tid, int authorid, String message) {
		synchronized (Store.LOCK) {
			Store s = Store.get();
			Store.Post p = new Store.Post();
			p.pid = s.newPid();
			p.tid = tid;
			p.authorid = authorid;
			p.message = message;
			p.dateline = Store.now();
			s.posts.put(p.pid, p);
		}
	}

	@Test
	public void aQuotedReplyNamesWhomItQuotesAndTheNextRowDoesNot() {
		// a reply written on the web site, quoting the first one
		reply(10, 3, "<div class=\"quote\"><blockquote><font color=\"#999999\">小雨妈妈 发表于 2014-5-4 12:00</font>"
				+ "周末带宝宝来吃</blockquote></div><br />真的很鲜");
		reply(10, 2, "欢迎再来");
		IndexLifeDetailActivity shop = open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		BaseAdapter rows = rows(shop, R.id.index_life_detail_listview);
		ViewGroup list = (ViewGroup) shop.findViewById(R.id.index_life_detail_listview);
		// Row 0 is the reply already in the thread, so the two added posts are rows 1 and 2.
		View quoted = rows.getView(1, null, list);
		assertEquals("真的很鲜", text(quoted, R.id.index_life_detail_item_talk));
		assertEquals("小雨妈妈", text(quoted, R.id.index_life_detail_item_comment_name));
		assertEquals(View.VISIBLE, quoted.findViewById(R.id.index_life_detail_item_comment_name).getVisibility());
		// the same row view, scrolled on to a plain reply
		View plain = rows.getView(2, quoted, list);
		assertEquals("欢迎再来", text(plain, R.id.index_life_detail_item_talk));
		assertEquals(View.GONE, plain.findViewById(R.id.index_life_detail_item_comment_name).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.index_life_detail_item_comment_text).getVisibility());
	}

	@Test
	public void repliesComePageByPage() {
		// 11 replies: ten on the first page, the last alone on the second, and it is mine
		replies(50, 8, 3);
		replies(50, 1, 1);
		Backend.login("小雨妈妈", "123456");
		FromMyCardDetailActivity place = open(FromMyCardDetailActivity.class, "50", "data/attachment/place/50.jpg");
		assertEquals("11个卡片", text(place, R.id.from_my_card_detail_cardcount));
		// The first page holds 10 rows, and the load-more view inside the list fetches the rest.
		assertEquals(10, rows(place, R.id.index_life_detail_listview).getCount());
		place.findViewById(R.id.index_life_detail_listview).findViewById(R.id.load_more_view).performClick();
		Backend.settle();
		// Both the list adapter and the card adapter get the new page, and the load-more view then
		// hides.
		assertEquals(11, rows(place, R.id.index_life_detail_listview).getCount());
		assertEquals(11, rows(place, R.id.index_life_detail_listview_card).getCount());
		assertEquals("小雨妈妈|第12楼|又来了 1", reply(place, 10));
		assertEquals(View.GONE, place.findViewById(R.id.index_life_detail_listview).findViewById(R.id.load_more_view).getVisibility());

		// the thread is still 乐乐爸爸's: I may report it, not delete it
		place.findViewById(R.id.my_life_detail_share).performClick();
		// The menu is a popup window, so it is found through the application's shadow and not
		// through the activity.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.detail_right_top_menu_jubao).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.detail_right_top_menu_delete).getVisibility());
	}
}
