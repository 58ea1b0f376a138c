/*
 * Robolectric tests of writing on threads through the test backend. A test logs in as one of the
 * seeded users, opens a detail or floor screen, types into its edit box and taps submit through
 * send. It then reads the result back from toasts, from rows rebuilt by the adapter and sometimes
 * from Store under Store.LOCK. floor, comments, comment and shown are package-private helpers for
 * the CommentDetailActivity of one reply; the other screens' rows and texts come from DetailTest.
 * Screens that finish after posting are opened again to see what was saved.
 */
package com.mp.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.mp.maoguo.R;
import com.mp.testing.Album;
import com.mp.testing.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** A floor with its comments; writing a comment, a reply to a commenter, a reply to a guide and a card with a photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplyTest {

	@Before
	public void setUp() {
		Backend.start();
	}

	/** The floor of a reply, as its row in a detail screen opens it. */
	static CommentDetailActivity floor(String tid, String pid, String position) {
		// The intent names no component and carries only tid, pid and position; position "3"
		// becomes the title "第3楼".
		return Backend.open(CommentDetailActivity.class,
				new Intent().putExtra("tid", tid).putExtra("pid", pid).putExtra("position", position));
	}

	static BaseAdapter comments(CommentDetailActivity floor) {
		ListView list = (ListView) floor.findViewById(R.id.comment_detail_listview);
		// The cast relies on the list carrying a header or footer view, which makes ListView wrap
		// its adapter in a HeaderViewListAdapter.
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static View comment(CommentDetailActivity floor, int i) {
		// getView gets no view to recycle, so each call builds a fresh row. Clicks on that row
		// reach the listeners the adapter sets on it.
		return comments(floor).getView(i, null, (ViewGroup) floor.findViewById(R.id.comment_detail_listview));
	}

	/** "name: comment" of each comment of the floor. */
	static List<String> shown(CommentDetailActivity floor) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < comments(floor).getCount(); i++) {
			View row = comment(floor, i);
			l.add(DetailTest.text(row, R.id.comment_detail_item_name) + ": " + DetailTest.text(row, R.id.comment_detail_item_content));
		}
		return l;
	}

	static void send(Activity a, int edit, int button, String text) {
		((EditText) a.findViewById(edit)).setText(text);
		// The text is set directly rather than typed, so no key events reach the field before
		// submit.
		a.findViewById(button).performClick();
		Backend.settle();
	}

	@Test
	public void aFloorWithItsCommentsTakesNewOnesAndRepliesToACommenter() {
		// Logging in as 乐乐爸爸 decides which comments count as his own for the long-click checks at
		// the end.
		Backend.login("乐乐爸爸", "654321");
		CommentDetailActivity floor = floor("50", "502", "3");
		assertEquals("第3楼", DetailTest.text(floor, R.id.comment_detail_title));
		assertEquals("小雨妈妈", DetailTest.text(floor, R.id.comment_detail_header_name));
		assertEquals("湖边可以喂鱼。", DetailTest.text(floor, R.id.comment_detail_header_talk));
		assertEquals("2", DetailTest.text(floor, R.id.comment_detail_header_commentcount));
		assertEquals(Arrays.asList("糖糖: 周末人多吗？", "小雨妈妈 回复 糖糖: 上午人少"), shown(floor));

		// a comment of my own, from the box at the bottom
		send(floor, R.id.comment_detail_return_edit, R.id.comment_detail_return_submit, " ");
		// A lone space gets the same refusal as empty text.
		assertEquals("请输入评论的内容", ShadowToast.getTextOfLatestToast());
		send(floor, R.id.comment_detail_return_edit, R.id.comment_detail_return_submit, "下午也不错");
		assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
		// The new comment lands third, after the two existing ones, and the box is cleared for the
		// next one.
		assertEquals("乐乐爸爸: 下午也不错", shown(floor).get(2));
		assertEquals("", DetailTest.text(floor, R.id.comment_detail_return_edit));

		// a reply to 糖糖, from her comment
		comment(floor, 0).performClick();
		// Tapping 糖糖's row starts the reply screen, titled with her name.
		Intent write = shadowOf(floor).getNextStartedActivity();
		assertEquals(IndexLifeCommentReturnActivity.class.getName(), write.getComponent().getClassName());
		IndexLifeCommentReturnActivity reply = Backend.open(IndexLifeCommentReturnActivity.class, write);
		assertEquals("回复 糖糖", DetailTest.text(reply, R.id.index_life_comment_title));
		send(reply, R.id.index_life_comment_edit, R.id.index_life_comment_submit, "");
		assertEquals("请输入评论内容进行提交", ShadowToast.getTextOfLatestToast());
		send(reply, R.id.index_life_comment_edit, R.id.index_life_comment_submit, "人不多");
		assertEquals("回复成功！", ShadowToast.getTextOfLatestToast());
		// The reply screen finishes after posting, so the floor is opened again to read the saved
		// state. It now has four comments, 2 seeded plus the two written above, with the reply at
		// index 3.
		assertTrue(reply.isFinishing());
		floor = floor("50", "502", "3");
		assertEquals("乐乐爸爸 回复 糖糖: 人不多", shown(floor).get(3));
		assertEquals("4", DetailTest.text(floor, R.id.comment_detail_header_commentcount));

		// my own comment I may delete, another's not
		comment(floor, 1).performLongClick();
		assertEquals("只能操作自己的评论哦", ShadowToast.getTextOfLatestToast());
		comment(floor, 3).performLongClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除此条回复？", DetailTest.text(sure.getWindow().getDecorView(), R.id.exit_message));
		sure.findViewById(R.id.my_list_detail_detele_ok).performClick();
		Backend.settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// After deleting, the adapter and the store agree on 3 comments; the store is read under
		// Store.LOCK like every other store access here.
		assertEquals(3, comments(floor).getCount());
		synchronized (Store.LOCK) {
			assertEquals(3, Store.get().post(502).comments.size());
		}
	}

	@Test
	public void aCommentOnAReplyFromTheDetailListShowsInItsCount() {
		Backend.login("糖糖", "abc123");
		// As 糖糖, row 0 of thread 50's detail list is post 501. Its author 乐乐爸爸 names the reply
		// screen, and its intent carries that pid as hid_pid.
		FromMyCardDetailActivity place = DetailTest.open(FromMyCardDetailActivity.class, "50", "data/attachment/place/50.jpg");
		View row = DetailTest.row(place, R.id.index_life_detail_listview, 0);
		row.findViewById(R.id.index_life_detail_item_comment_layout).performClick();
		Intent write = shadowOf(place).getNextStartedActivity();
		assertEquals("501", write.getStringExtra("hid_pid"));
		IndexLifeCommentReturnActivity reply = Backend.open(IndexLifeCommentReturnActivity.class, write);
		assertEquals("回复 乐乐爸爸", DetailTest.text(reply, R.id.index_life_comment_title));
		send(reply, R.id.index_life_comment_edit, R.id.index_life_comment_submit, "小火车在哪坐？");
		assertEquals("回复成功！", ShadowToast.getTextOfLatestToast());
		// Reopening shows the comment count 1 with its layout visible.
		place = DetailTest.open(FromMyCardDetailActivity.class, "50", "data/attachment/place/50.jpg");
		row = DetailTest.row(place, R.id.index_life_detail_listview, 0);
		assertEquals("1", DetailTest.text(row, R.id.index_life_detail_item_commentcount));
		assertEquals(View.VISIBLE, row.findViewById(R.id.index_life_detail_item_commentcount_layout).getVisibility());

		// my own reply I can't comment on from the list
		Backend.login("小雨妈妈", "123456");
		// The screen is reopened after the new login, so its rows are built for the current user.
		place = DetailTest.open(FromMyCardDetailActivity.class, "50", "data/attachment/place/50.jpg");
		DetailTest.row(place, R.id.index_life_detail_listview, 1).findViewById(R.id.index_life_detail_item_recomment).performClick();
		assertEquals("回复自己？这样不好吧。。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theReplyScreenOpenedAfterALoginHasNoThreadAndFails() {
		// LoginUtil opens IndexLifeComment with these extras and no thread or post
		Backend.login("小雨妈妈", "123456");
		IndexLifeComment reply = Backend.open(IndexLifeComment.class, new Intent().putExtra("count", "")
				.putExtra("username", "小雨妈妈").putExtra("uid", "1").putExtra("fid", "false"));
		// A non-empty text gets past the empty-text check and still ends in the failure toast.
		send(reply, R.id.index_life_comment_edit, R.id.index_life_comment_submit, "你好");
		assertEquals("回复失败!请重新回复！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReplyToAGuideIsListedUnderIt() {
		Backend.login("糖糖", "abc123");
		GonglueDetailActivity guide = DetailTest.open(GonglueDetailActivity.class, "55", "data/attachment/forum/201405/15/guide1.jpg");
		// Tapping the comment text view of guide 55 reveals the comment box.
		guide.findViewById(R.id.index_life_detail_comment_textview).performClick();
		Backend.settle();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.index_life_detail_comment_layout).getVisibility());
		// Two spaces are refused. The posted text becomes reply 0, which DetailTest.reply reads as
		// name|floor|text, with floor "第2楼".
		send(guide, R.id.index_life_detail_comment_edit, R.id.index_life_detail_comment_submit, "  ");
		assertEquals("请输入评论内容进行提交", ShadowToast.getTextOfLatestToast());
		send(guide, R.id.index_life_detail_comment_edit, R.id.index_life_detail_comment_submit, "收藏了，周末就去");
		assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
		// The no-comment header hides once the guide has a reply.
		assertEquals(View.GONE, guide.findViewById(R.id.gl_detail_header_nocomment).getVisibility());
		assertEquals("糖糖|第2楼|收藏了，周末就去", DetailTest.reply(guide, 0));
	}

	@Test
	public void aCardWithAPhotoIsAddedToTheShop() {
		Backend.login("糖糖", "abc123");
		IndexLifeDetailActivity shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		// On shop 10 the comment text view opens a dialog. Its native entry starts
		// IndexLifeCommentCard with type "native" and hid_pid "100".
		shop.findViewById(R.id.index_life_detail_comment_textview).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comment_card_menu_navite).performClick();
		Intent write = shadowOf(shop).getNextStartedActivity();
		assertEquals(IndexLifeCommentCard.class.getName(), write.getComponent().getClassName());
		assertEquals("native", write.getStringExtra("type"));
		assertEquals("100", write.getStringExtra("hid_pid"));

		// the card screen goes straight to the album
		IndexLifeCommentCard card = Backend.open(IndexLifeCommentCard.class, write);
		// Album.photo and Album.uri give the picked photo's data. The result goes to the exact
		// ACTION_PICK intent the card screen started as it opened.
		String photo = Album.photo("noodles", Color.YELLOW);
		ShadowActivity.IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Album.uri(photo)));
		send(card, R.id.index_life_comment_card_edit, R.id.index_life_comment_card_submit, "面很筋道");
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(card.isFinishing());

		// Reopened, shop 10 counts two cards, and the new card is row 1 with its image shown. In
		// the store, reply 1 of thread 10 holds exactly one entry in aids.
		shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		assertEquals("2个卡片", DetailTest.text(shop, R.id.index_life_detail_header_cardcount));
		View row = DetailTest.row(shop, R.id.index_life_detail_listview, 1);
		assertEquals("面很筋道", DetailTest.text(row, R.id.index_life_detail_item_talk));
		assertEquals(View.VISIBLE, row.findViewById(R.id.index_life_detail_item_imageview).getVisibility());
		synchronized (Store.LOCK) {
			List<Store.Post> replies = Store.get().replies(10);
			assertEquals(1, replies.get(1).aids.size());
		}
	}
}
