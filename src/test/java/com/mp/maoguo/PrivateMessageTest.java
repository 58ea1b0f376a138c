/*
 * Tests private messaging against the test backend: the inbox list, reading and answering a
 * conversation, starting one from a profile, and loading earlier messages by refresh. The helpers
 * read rows from the list's own adapter, unwrapping a HeaderViewListAdapter, so counts and indices
 * exclude header and footer views. Each test logs in itself, because the two tests run as
 * different users. Backend.settle follows every send or refresh so that the reply is applied
 * before anything is asserted.
 */
package com.mp.maoguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.testing.Backend;
import com.mp.xiaoxi.MyInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class PrivateMessageTest {

	@Before
	public void backend() {
		Backend.start();
	}

	private static Adapter rows(ListView list) {
		Adapter a = list.getAdapter();
		// Unwraps the header/footer wrapper so that index 0 is the first data row.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static View row(ListView list, int i) {
		// Builds a row view with no view to recycle; the view is made for reading and is not
		// attached to the list.
		return rows(list).getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static MyMessageActivity inbox() {
		// Each call opens a new inbox, so the second call in the first test shows the list as it
		// stands after the reply.
		return Backend.open(MyMessageActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyMessageActivity.class));
	}

	@Test
	public void myConversationsOpenOneIsReadAndAnsweredAndTheAnswerIsListed() {
		Backend.login("小雨妈妈", "123456");
		MyMessageActivity inbox = inbox();
		ListView conversations = (ListView) inbox.findViewById(R.id.my_message_listview);
		// Two conversations are listed, and the newest, with 乐乐爸爸, comes first with its last
		// message as the preview.
		assertEquals(2, rows(conversations).getCount());
		View newest = row(conversations, 0);
		assertEquals("乐乐爸爸", text(newest, R.id.xiaoxi_list_item_name));
		assertEquals("上午九点门口见。", text(newest, R.id.xiaoxi_list_item_message));
		assertEquals("糖糖", text(row(conversations, 1), R.id.xiaoxi_list_item_name));
		newest.performClick();
		Intent open = shadowOf(inbox).getNextStartedActivity();
		// Clicking a conversation opens it with the other party's uid as the string extra touid.
		assertEquals("2", open.getStringExtra("touid"));

		MessageListActivity2 talk = Backend.open(MessageListActivity2.class, open);
		assertEquals("乐乐爸爸", ((TextView) talk.findViewById(R.id.myMessagelist_title)).getText().toString());
		ListView messages = (ListView) talk.findViewById(R.id.messageListView);
		// The three messages run oldest first. The other party's text is in yousay with mysay
		// hidden, and the user's own text is in mysay.
		assertEquals(3, rows(messages).getCount());
		View theirs = row(messages, 0);
		assertEquals("周末一起去森林公园吗？", text(theirs, R.id.yousay));
		assertEquals(View.GONE, theirs.findViewById(R.id.mysay).getVisibility());
		assertEquals("好呀，几点？", text(row(messages, 1), R.id.mysay));
		synchronized (Store.LOCK) {
			// Opening the conversation marks read every message that pmsOf(1) returns.
			for (Store.Pm p : Store.get().pmsOf(1)) {
				assertFalse(p.isnew);
			}
		}

		// An empty reply is refused with a toast before anything is sent.
		talk.findViewById(R.id.mymessagelist_post).performClick();
		assertEquals("请输入回复内容进行回复！", ShadowToast.getTextOfLatestToast());
		EditText content = (EditText) talk.findViewById(R.id.mymessagelist_content);
		content.setText("好的，不见不散");
		talk.findViewById(R.id.mymessagelist_post).performClick();
		Backend.settle();
		// The sent reply is appended as the fourth row, and the input box is emptied.
		assertEquals(4, rows(messages).getCount());
		assertEquals("好的，不见不散", text(row(messages, 3), R.id.mysay));
		assertEquals("", content.getText().toString());

		// A refresh asks for earlier messages, and with none left it only shows the 已无更多数据 toast.
		talk.onRefresh();
		Backend.settle();
		assertEquals("已无更多数据", ShadowToast.getTextOfLatestToast());

		View listed = row((ListView) inbox().findViewById(R.id.my_message_listview), 0);
		assertEquals("乐乐爸爸", text(listed, R.id.xiaoxi_list_item_name));
		assertEquals("好的，不见不散", text(listed, R.id.xiaoxi_list_item_message));
	}

	@Test
	public void aNewConversationStartsFromAProfileAndALongOneLoadsEarlierPages() {
		// 乐乐爸爸 is uid 2 on the server; the conversation looked up below is between uids 2 and 3.
		Backend.login("乐乐爸爸", "654321");
		Intent profile = new Intent(RuntimeEnvironment.getApplication(), MyInfoActivity.class)
				.putExtra("uid", "3").putExtra("username", "糖糖");
		MyInfoActivity tangtang = Backend.open(MyInfoActivity.class, profile);
		tangtang.findViewById(R.id.myinfo_sendmessage).performClick();
		MessageListActivity2 talk = Backend.open(MessageListActivity2.class, shadowOf(tangtang).getNextStartedActivity());
		ListView messages = (ListView) talk.findViewById(R.id.messageListView);
		// No conversation with uid 3 exists yet, so the list starts empty.
		assertEquals(0, rows(messages).getCount());
		EditText content = (EditText) talk.findViewById(R.id.mymessagelist_content);
		// Each of the eleven sends is settled before the next one, so they reach the server one at
		// a time and in order.
		for (int i = 1; i <= 11; i++) {
			content.setText("第" + i + "条");
			talk.findViewById(R.id.mymessagelist_post).performClick();
			Backend.settle();
		}
		assertEquals(11, rows(messages).getCount());
		synchronized (Store.LOCK) {
			Store.Conversation c = Store.get().conversation(2, 3);
			assertNotNull(c);
			assertEquals(11, Store.get().pmsOf(c.plid).size());
		}

		tangtang.findViewById(R.id.myinfo_sendmessage).performClick();
		MessageListActivity2 again = Backend.open(MessageListActivity2.class, shadowOf(tangtang).getNextStartedActivity());
		ListView page2 = (ListView) again.findViewById(R.id.messageListView);
		// Reopening shows only the newest message, 第11条. One refresh loads the ten earlier ones (1
		// + 10 = 11, with 第1条 at the top), and a second finds nothing more.
		assertEquals(1, rows(page2).getCount());
		assertEquals("第11条", text(row(page2, 0), R.id.mysay));
		again.onRefresh();
		Backend.settle();
		assertEquals(11, rows(page2).getCount());
		assertEquals("第1条", text(row(page2, 0), R.id.mysay));
		again.onRefresh();
		Backend.settle();
		assertEquals("已无更多数据", ShadowToast.getTextOfLatestToast());
		assertEquals(11, rows(page2).getCount());
	}
}
