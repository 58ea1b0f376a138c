/*
 * Walks the wish-list flow from a row of the event list. Tapping the heart while logged out leads
 * to login; once logged in, the tap opens the collect dialog, which starts with no lists. An empty
 * name is refused, a named list is created, and picking that list adds the event to it. The row's
 * heart drawable then changes and stays changed across a redraw and a pull-down reload. Setup
 * restarts the backend and puts three MyApplication statics back to fixed starting values, so a
 * click recorded by an earlier test cannot carry over.
 */
package com.mp.life.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.life.EventListTest;
import com.mp.life.HDNewActivity;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** Collecting an event into one of my wish lists from a list row. */
@RunWith(RobolectricTestRunner.class)
public class EventCollectTest {

	@Before
	public void backend() {
		Backend.start();
		MyApplication.isList = true;
		MyApplication.clickPosition = -1;
		MyApplication.clickIscollected = "-1";
	}

	private static int heart(View row) {
		ImageView like = (ImageView) row.findViewById(R.id.index_life_list_item_like);
		// Tells which drawable resource the like image was created from, through its Robolectric
		// shadow; this tells a red heart from a plain one.
		return shadowOf(like.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aNewWishListTakesTheEventAndTheHeartTurnsRed() {
		HDNewActivity events = Backend.open(HDNewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HDNewActivity.class).putExtra("from", "new"));
		ListView list = (ListView) events.findViewById(R.id.hd_new_listview);
		// Confirms row 4 is the event under test before tapping its heart.
		assertEquals("周末亲子烘焙课", EventListTest.subjects(list).get(4));
		EventListTest.row(list, 4).findViewById(R.id.index_life_list_item_like).performClick();
		// Logged out, the heart sends the user to the login screen instead of opening the dialog.
		assertEquals(LoginActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());

		Backend.login("糖糖", "abc123");
		View row = EventListTest.row(list, 4);
		row.findViewById(R.id.index_life_list_item_like).performClick();
		Backend.settle();
		// The dialog is kept in a static field of MainEventPopup, which is how the test reaches
		// it.
		TextView none = (TextView) MainEventPopup.dialog.findViewById(R.id.index_life_addxy_nodata);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertTrue(none.getText().toString().startsWith("您还没有心愿单"));

		MainEventPopup.dialog.findViewById(R.id.index_life_addxy_create).performClick();
		// Creating a list with an empty name is refused with a toast asking for a name.
		assertEquals("请输入心愿单名称", ShadowToast.getTextOfLatestToast());
		((EditText) MainEventPopup.dialog.findViewById(R.id.xy_header_edit)).setText("周末遛娃");
		MainEventPopup.dialog.findViewById(R.id.index_life_addxy_create).performClick();
		Backend.settle();
		assertEquals("创建成功！", ShadowToast.getTextOfLatestToast());
		// Creating the list sends the add request for collections to the backend.
		assertTrue(Backend.opened("https://forum.example/forum.php?mod=collection&action=edit&op=add"));
		ListView lists = (ListView) MainEventPopup.dialog.findViewById(R.id.index_life_addxy_listview);
		assertEquals(1, lists.getAdapter().getCount());
		View mine = lists.getAdapter().getView(0, null, lists);
		assertEquals("周末遛娃", ((TextView) mine.findViewById(R.id.index_life_popup_item_text)).getText().toString());
		// The new list is the only one in the dialog and holds no places yet.
		assertEquals("0个去处", ((TextView) mine.findViewById(R.id.index_life_popup_item_count)).getText().toString());

		// Tapping the list adds the event, closes the dialog and turns the heart red.
		mine.findViewById(R.id.index_life_popup_item_layout).performClick();
		Backend.settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertFalse(MainEventPopup.dialog.isShowing());
		assertEquals(R.drawable.index_life_item_like1, heart(row));
		assertEquals("the row keeps the red heart when drawn again", R.drawable.index_life_item_like1,
				heart(EventListTest.row(list, 4)));
		synchronized (Store.LOCK) {
			Store.WishList w = Store.get().wishListsOf(3).get(0);
			assertEquals("周末遛娃", w.name);
			// The store holds exactly one list for this user, and it holds event 30 alone.
			assertEquals(java.util.Arrays.asList(30), w.tids);
		}

		// After a pull-down reload, the red heart stays on row 4 only, and row 3 keeps the plain
		// heart.
		EventListTest.pullDown(list);
		assertEquals(R.drawable.index_life_item_like1, heart(EventListTest.row(list, 4)));
		assertEquals(R.drawable.index_life_item_like, heart(EventListTest.row(list, 3)));
	}
}
