/*
 * Tests the message centre end to end against the replacement backend: the guest and logged-in
 * layouts, paged notices whose rows open the screen their type calls for, and following or
 * unfollowing a tag from its page and from the centre's list. Each test starts from the store's
 * seed data; any extra notices are added under Store.LOCK before logging in. The package-visible
 * helpers rows, row, and next are also used by CommunityTest.
 */
package com.mp.xiaoxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.life.CommentDetailActivity;
import com.mp.life.FromMyCardDetailActivity;
import com.mp.life.NearDetailActivity;
import com.mp.maoguo.MyMessageActivity;
import com.mp.maoguo.R;
import com.mp.testing.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

	@Before
	public void backend() {
		// A fresh store each time, so notice, tag, and follower counts start from the seed.
		Backend.start();
	}

	/** The adapter a list shows, without the header and footer rows the list adds. */
	static Adapter rows(ListView list) {
		Adapter a = list.getAdapter();
		// Header rows would otherwise shift every index by the number of headers.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Row i of a list, bound as the list binds it (the app's rows carry their own click listeners). */
	static View row(ListView list, int i) {
		// convertView is null, so each call inflates a new row; a row fetched again shows the data
		// as it is now.
		return rows(list).getView(i, null, list);
	}

	static Intent next(Activity activity) {
		// Each call takes the next started intent off the queue and gives null once none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * A new centre each time, so it reads the login state as it is when opened.
	 */
	private static IndexXiaoXiActivity centre() {
		return Backend.open(IndexXiaoXiActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), IndexXiaoXiActivity.class));
	}

	@Test
	public void theMessageCentreAsksForALoginThenOpensNoticesMessagesAndFollowedTags() {
		// Opened before any login, so the guest layout shows.
		IndexXiaoXiActivity guest = centre();
		assertEquals(View.VISIBLE, guest.findViewById(R.id.xiaoxi_no_login_layout).getVisibility());
		guest.findViewById(R.id.xiaoxi_login).performClick();
		assertEquals(com.mp.maoguo.LoginActivity.class.getName(), next(guest).getComponent().getClassName());

		Backend.login("小雨妈妈", "123456");
		IndexXiaoXiActivity centre = centre();
		assertEquals(View.VISIBLE, centre.findViewById(R.id.xiaoxi_login_layout).getVisibility());
		ListView tags = (ListView) centre.findViewById(R.id.xiaoxi_listview);
		// In the seed this user follows one tag.
		assertEquals(1, rows(tags).getCount());
		assertEquals("亲子游", ((TextView) row(tags, 0).findViewById(R.id.xiaoxi_tag_name)).getText().toString());

		centre.findViewById(R.id.set_my_notice).performClick();
		assertEquals(MyNoticeActivity.class.getName(), next(centre).getComponent().getClassName());
		centre.findViewById(R.id.set_my_message).performClick();
		assertEquals(MyMessageActivity.class.getName(), next(centre).getComponent().getClassName());
	}

	@Test
	public void noticesArePagedAndEachOpensTheThreadOrFloorItIsAbout() {
		for (int i = 0; i < 10; i++) {
			// Ten reply notices, one hour apart; i = 0 is the newest at one hour old.
			addReplyNotice(9, Store.now() - 3600 * (i + 1));
		}
		Backend.login("小雨妈妈", "123456");
		IndexXiaoXiActivity centre = centre();
		centre.findViewById(R.id.set_my_notice).performClick();
		MyNoticeActivity notices = Backend.open(MyNoticeActivity.class, next(centre));
		ListView list = (ListView) notices.findViewById(R.id.readListView);
		// The ten new notices fill the first page of 10, so the seed's notices only come on the
		// next page.
		assertEquals(10, rows(list).getCount());

		View newest = row(list, 0);
		assertEquals("乐乐爸爸回复了您的帖子",
				((TextView) newest.findViewById(R.id.my_notice_list_item_text)).getText().toString());
		assertEquals("郑州森林公园", ((TextView) newest.findViewById(R.id.my_notice_list_item_subject)).getText().toString());
		// Reply notices show the image; comment notices hide it.
		assertEquals(View.VISIBLE, newest.findViewById(R.id.my_notice_list_item_image).getVisibility());
		newest.performClick();
		Intent thread = next(notices);
		assertEquals(NearDetailActivity.class.getName(), thread.getComponent().getClassName());
		// A reply on a board with special 9 opens NearDetailActivity at thread 40.
		assertEquals("40", thread.getStringExtra("tid"));

		notices.onLoadMore();
		Backend.settle();
		// The second page adds the seed's three notices: 10 + 3 = 13.
		assertEquals(13, rows(list).getCount());
		View comment = row(list, 10);
		assertEquals("乐乐爸爸评论了您的卡片",
				((TextView) comment.findViewById(R.id.my_notice_list_item_text)).getText().toString());
		assertEquals(View.GONE, comment.findViewById(R.id.my_notice_list_item_image).getVisibility());
		comment.performClick();
		Intent floor = next(notices);
		assertEquals(CommentDetailActivity.class.getName(), floor.getComponent().getClassName());
		// A comment notice opens CommentDetailActivity with the thread, the post, and the notice
		// type.
		assertEquals("10", floor.getStringExtra("tid"));
		assertEquals("101", floor.getStringExtra("pid"));
		assertEquals("pcomment", floor.getStringExtra("noticetype"));

		View card = row(list, 12);
		assertEquals("人民公园", ((TextView) card.findViewById(R.id.my_notice_list_item_subject)).getText().toString());
		card.performClick();
		Intent detail = next(notices);
		assertEquals(FromMyCardDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("50", detail.getStringExtra("tid"));
		// A card notice also carries its notice id, 1.
		assertEquals("1", detail.getStringExtra("noticeid"));

		notices.onLoadMore();
		Backend.settle();
		// A further load finds nothing more, and the count stays at 13.
		assertEquals(13, rows(list).getCount());
	}

	@Test
	public void aTagListsItsThreadsAndIsFollowedAndUnfollowed() {
		Backend.login("小雨妈妈", "123456");
		IndexXiaoXiActivity centre = centre();
		ListView tags = (ListView) centre.findViewById(R.id.xiaoxi_listview);
		row(tags, 0).performClick();
		Intent open = next(centre);
		// The row click passes tag 1, the tag the seed has this user follow.
		assertEquals("1", open.getStringExtra("tagid"));

		XiaoXiTagDetailActivity tag = Backend.open(XiaoXiTagDetailActivity.class, open);
		assertEquals("亲子游", ((TextView) tag.findViewById(R.id.xiaoxi_tag_detail_title)).getText().toString());
		ListView threads = (ListView) tag.findViewById(R.id.xiaoxi_tag_detail_listview);
		assertEquals(4, rows(threads).getCount());
		View newest = row(threads, 0);
		assertEquals("森林公园亲子徒步",
				((TextView) newest.findViewById(R.id.index_life_list_item_shop_name)).getText().toString());

		TextView follow = (TextView) tag.findViewById(R.id.xiaoxi_tag_detail_followed);
		// Each click sends a request, then settling updates both the label and the store's
		// followers, which are read under the lock.
		assertEquals("已关注", follow.getText().toString());
		follow.performClick();
		Backend.settle();
		assertEquals("+ 关注", follow.getText().toString());
		synchronized (Store.LOCK) {
			assertFalse(Store.get().tag(1).followers.contains(1));
		}
		follow.performClick();
		Backend.settle();
		assertEquals("已关注", follow.getText().toString());
		synchronized (Store.LOCK) {
			assertTrue(Store.get().tag(1).followers.contains(1));
		}

		// After the two clicks above the tag is followed again, so the centre's own row toggle
		// unfollows it.
		TextView inList = (TextView) row(tags, 0).findViewById(R.id.xiaoxi_tag_followed);
		inList.performClick();
		Backend.settle();
		assertEquals("+ 关注", inList.getText().toString());
		synchronized (Store.LOCK) {
			assertFalse(Store.get().tag(1).followers.contains(1));
		}
	}

	@Test
	public void aReplyNoticeFromABoardWithNoScreenOpensNothing() {
		// special 0 names a board with no screen of its own.
		addReplyNotice(0, Store.now());
		Backend.login("小雨妈妈", "123456");
		MyNoticeActivity notices = Backend.open(MyNoticeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyNoticeActivity.class));
		ListView list = (ListView) notices.findViewById(R.id.readListView);
		row(list, 0).performClick();
		// No intent was queued, so the click started nothing.
		assertEquals(null, next(notices));
	}

	/** A notice to 小雨妈妈 that 乐乐爸爸 replied to her thread 40 on a board of that special. */
	private static void addReplyNotice(int special, long dateline) {
		synchronized (Store.LOCK) {
			Store s = Store.get();
			Store.Notice n = new Store.Notice();
			// Recipient is user 1 and author user 2. The note and extra have the server's own
			// form, which the notice list parses.
			n.id = s.newNoticeId();
			n.uid = 1;
			n.type = "post";
			n.authorid = 2;
			n.tid = 40;
			n.pid = 400;
			n.special = special;
			n.dateline = dateline;
			n.note = "<a href=\"home.php?mod=space&uid=2\">乐乐爸爸</a> 回复了您的帖子 <a href=\"forum.php?mod=redirect&goto=findpost&ptid=40&pid=400\" target=\"_blank\">郑州森林公园</a> &nbsp; <a href=\"forum.php?mod=redirect&goto=findpost&pid=400&ptid=40\" target=\"_blank\" class=\"lit\">查看</a>";
			n.extra = extra("{\"from_idtype\":\"post\",\"subject\":\"郑州森林公园\",\"notice_type\":\"回复了您的帖子\"}");
			s.notices.add(n);
		}
	}

	/**
	 * Wraps the checked JSONException, so the helper can be used inside expressions.
	 */
	private static org.json.JSONObject extra(String s) {
		try {
			return new org.json.JSONObject(s);
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
