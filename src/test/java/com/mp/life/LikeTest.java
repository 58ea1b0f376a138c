/*
 * Checks likes on detail screens under Robolectric: the like buttons on reply rows, the like on a
 * floor with its list of users, and deleting one's own reply. Each test logs in through Backend,
 * opens screens with the DetailTest and ReplyTest helpers, clicks, settles, and then compares the
 * row texts and the toasts with the likers sets read from the Store. The last test opens and
 * finishes other detail pages between its actions. It then checks that deletes and likes still act
 * on the page that was tapped.
 */
package com.mp.life;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.mp.life.event.MainEventDetailActivity;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.maoguo.SettingVersionTwoOtherActivity;
import com.mp.testing.Backend;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** Liking and unliking a reply, deleting mine, and who liked a floor. */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {

	@Before
	public void setUp() {
		// Unlike the other tests, these do not reset statics.
		Backend.start();
	}

	private static HashSet<Integer> likers(int pid) {
		synchronized (Store.LOCK) {
			// The likers are copied under Store.LOCK, so the returned set does not change when the
			// store does later.
			return new HashSet<Integer>(Store.get().post(pid).likers);
		}
	}

	/** "label|count" of the like button of reply row i. */
	private static String like(View row) {
		// The label and the count are joined by "|", for example "已赞|1" for a liked reply with one
		// like.
		return DetailTest.text(row, R.id.index_life_detail_item_zan_click) + "|" + DetailTest.text(row, R.id.index_life_detail_item_like);
	}

	@Test
	public void likeAndUnlikeRepliesInTheList() {
		FromMyCardDetailActivity place = DetailTest.open(FromMyCardDetailActivity.class, "50", "data/attachment/place/50.jpg");
		DetailTest.row(place, R.id.index_life_detail_listview, 1).findViewById(R.id.index_life_detail_item_zan_click_layout).performClick();
		// With no login, tapping like on a reply starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());

		Backend.login("小雨妈妈", "123456");
		place = DetailTest.open(FromMyCardDetailActivity.class, "50", "data/attachment/place/50.jpg");
		View liked = DetailTest.row(place, R.id.index_life_detail_listview, 0);
		View mine = DetailTest.row(place, R.id.index_life_detail_listview, 1);
		// Row 0 is a reply this user has already liked, with a count of 1. Row 1 has no likes.
		assertEquals("已赞|1", like(liked));
		assertEquals("赞|0", like(mine));

		mine.findViewById(R.id.index_life_detail_item_zan_click_layout).performClick();
		Backend.settle();
		assertEquals("已赞", ShadowToast.getTextOfLatestToast());
		assertEquals("已赞|1", like(mine));
		// Liking row 1 adds user id 1 to the likers of post 502, and the row shows "已赞|1".
		assertEquals(new HashSet<Integer>(Arrays.asList(1)), likers(502));

		liked.findViewById(R.id.index_life_detail_item_zan_click_layout).performClick();
		Backend.settle();
		assertEquals("已取消赞", ShadowToast.getTextOfLatestToast());
		assertEquals("赞|0", like(liked));
		// Unliking row 0 empties the likers of post 501. A row built again afterwards still shows
		// "赞|0".
		assertEquals(new HashSet<Integer>(), likers(501));
		// the row keeps it when drawn again
		assertEquals("赞|0", like(DetailTest.row(place, R.id.index_life_detail_listview, 0)));
	}

	@Test
	public void likeAFloorAndSeeWhoLikedIt() {
		Backend.login("糖糖", "abc123");
		CommentDetailActivity floor = ReplyTest.floor("50", "501", "2");
		// Before this user likes the floor, it has one liker. The later set {1, 3} shows that user
		// is 1 and this user is 3.
		assertEquals("赞过1", DetailTest.text(floor, R.id.comment_likeusers_count));
		assertEquals("赞", DetailTest.text(floor, R.id.comment_detail_header_zan_click));
		floor.findViewById(R.id.comment_detail_header_zan_click_layout).performClick();
		Backend.settle();
		assertEquals("已赞", DetailTest.text(floor, R.id.comment_detail_header_zan_click));
		assertEquals("赞过2", DetailTest.text(floor, R.id.comment_likeusers_count));
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), likers(501));

		floor.findViewById(R.id.comment_detail_header_liked_user).performClick();
		Intent who = shadowOf(floor).getNextStartedActivity();
		LikesUserActivity users = Backend.open(LikesUserActivity.class, who);
		GridView grid = (GridView) users.findViewById(R.id.likes_user_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// The first cell in the grid is user 1, and clicking it opens that user's page with uid
		// and name as extras.
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("小雨妈妈", DetailTest.text(first, R.id.likess_user_item_text));
		first.performClick();
		Intent page = shadowOf(users).getNextStartedActivity();
		assertEquals(SettingVersionTwoOtherActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("1", page.getStringExtra("uid"));
		assertEquals("小雨妈妈", page.getStringExtra("username"));
	}

	@Test
	public void likeAndDeleteOnThePageTappedAfterAnotherPage() {
		Backend.login("小雨妈妈", "123456");
		// A shop detail is opened and finished first, so the event page is tapped after another
		// page has been opened.
		DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg").finish();
		MainEventDetailActivity event = DetailTest.open(MainEventDetailActivity.class, "230", "data/attachment/event/230.jpg");
		int rows = DetailTest.rows(event, R.id.index_life_detail_listview).getCount();
		// The delete is chosen from the more menu of reply row 3. It is then confirmed through
		// ThreadMenuTest.ok.
		DetailTest.row(event, R.id.index_life_detail_listview, 3).findViewById(R.id.index_life_detail_item_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.life_detail_more_popup_delete).performClick();
		Backend.settle();
		ThreadMenuTest.ok();
		// The list has one row fewer, and index 3 now holds the reply that came after the deleted
		// one.
		assertEquals(rows - 1, DetailTest.rows(event, R.id.index_life_detail_listview).getCount());
		assertEquals("可以的。", DetailTest.text(DetailTest.row(event, R.id.index_life_detail_listview, 3), R.id.index_life_detail_item_talk));

		DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg").finish();
		// After another page is opened and finished, a like on row 1 still updates this event's
		// row to "已赞|1".
		DetailTest.row(event, R.id.index_life_detail_listview, 1).findViewById(R.id.index_life_detail_item_zan_click_layout).performClick();
		Backend.settle();
		assertEquals("已赞|1", like(DetailTest.row(event, R.id.index_life_detail_listview, 1)));
		event.finish();

		DetailTest.open(MainEventDetailActivity.class, "31", "data/attachment/event/31.jpg").finish();
		IndexLifeDetailActivity shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		DetailTest.row(shop, R.id.index_life_detail_listview, 0).findViewById(R.id.index_life_detail_item_zan_click_layout).performClick();
		Backend.settle();
		// The shop's first reply already had one like, so this user's like brings it to "已赞|2".
		assertEquals("已赞|2", like(DetailTest.row(shop, R.id.index_life_detail_listview, 0)));
	}
}
