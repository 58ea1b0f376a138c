/*
 * Robolectric tests for adding a thread to the user's wish lists from a detail screen or a list
 * row, including creating a new list inside the dialog. Each test drives real activities against
 * the test backend and calls Backend.settle() after every tap that reaches it, then checks the
 * dialog, the toast and the backend Store. The Store is always read under Store.LOCK. The list
 * adapters are inspected through static fields of their activities, so one test can check that a
 * change in one list leaves the others alone.
 */
package com.mp.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.life.event.MainEventPopup;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.testing.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** Putting a thread into my wish lists from its detail screen or its list row, or into a new list made there. */
@RunWith(RobolectricTestRunner.class)
public class AddToWishListTest {

	@Before
	public void setUp() {
		Backend.start();
		Backend.freshStatics();
	}

	/** The lists the dialog offers: "name|count|chosen". */
	private static List<String> lists(ListView list) {
		// Each row is built fresh with no convertView, so the strings reflect the adapter's
		// current data. A row reads name|count|tag, where the tag of the image is 1 when the list
		// is ticked and 0 when it is not.
		List<String> l = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			l.add(((TextView) row.findViewById(R.id.index_life_popup_item_text)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.index_life_popup_item_count)).getText() + "|"
					+ row.findViewById(R.id.index_life_popup_item_image).getTag());
		}
		return l;
	}

	private static List<Integer> listsHolding(int uid, int tid) {
		List<Integer> l = new ArrayList<Integer>();
		// Read under the lock so the scan sees a consistent set of lists.
		synchronized (Store.LOCK) {
			for (Store.WishList w : Store.get().wishListsOf(uid)) {
				if (w.tids.contains(tid)) {
					l.add(w.ctid);
				}
			}
		}
		return l;
	}

	@Test
	public void addTheShopToAnotherListAndToANewOne() {
		// Not logged in yet: tapping the heart starts LoginActivity instead of opening the dialog.
		IndexLifeDetailActivity shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		shop.findViewById(R.id.index_life_detail_header_like).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

		Backend.login("小雨妈妈", "123456");
		shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		ImageView heart = (ImageView) shop.findViewById(R.id.index_life_detail_header_like);
		// Tag 1 is a filled heart: this user already has thread 10 in a list, which the dialog
		// below shows ticked.
		assertEquals(1, heart.getTag());
		heart.performClick();
		Backend.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dialog.findViewById(R.id.index_life_addxy_dialog_listview);
		// 周末去哪 already holds the thread and comes ticked; 好吃的 does not.
		assertEquals(Arrays.asList("周末去哪|2个去处|1", "好吃的|1个去处|0"), lists(list));

		// tick 好吃的 as well and save
		list.getAdapter().getView(1, null, list).findViewById(R.id.index_life_popup_item_layout).performClick();
		// Save sends every ticked list, and success shows a toast and closes the dialog.
		dialog.findViewById(R.id.index_life_addxy_dialog_save).performClick();
		Backend.settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// User 1 is the one logged in above; lists 1 and 2 now both hold thread 10.
		assertEquals(Arrays.asList(1, 2), listsHolding(1, 10));
		assertTrue(!dialog.isShowing());

		// a new list, made in the dialog, comes ticked
		heart.performClick();
		Backend.settle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		list = (ListView) dialog.findViewById(R.id.index_life_addxy_dialog_listview);
		// Opens the inline name field; pressing create while it is empty only shows a toast.
		dialog.findViewById(R.id.create_xy_text_layout).performClick();
		dialog.findViewById(R.id.index_life_addxy_create).performClick();
		assertEquals("请输入心愿单名称", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.xy_header_edit)).setText("带娃吃饭");
		dialog.findViewById(R.id.index_life_addxy_create).performClick();
		Backend.settle();
		assertEquals("创建成功！", ShadowToast.getTextOfLatestToast());
		// Confirms that the create request went to the collection-add action.
		assertTrue(Backend.opened("https://forum.example/forum.php?mod=collection&action=edit&op=add"));
		// 好吃的 now counts 2 after the earlier save, and the new list is appended with 0 places and
		// ticked.
		assertEquals(Arrays.asList("周末去哪|2个去处|1", "好吃的|2个去处|1", "带娃吃饭|0个去处|1"), lists(list));
		dialog.findViewById(R.id.index_life_addxy_dialog_save).performClick();
		Backend.settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// After this save, three lists hold thread 10.
		assertEquals(3, listsHolding(1, 10).size());

		// the detail shows the heart filled after coming back
		shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		// A newly opened detail screen reads the state again and still shows a filled heart.
		assertEquals(1, shop.findViewById(R.id.index_life_detail_header_like).getTag());
	}

	@Test
	public void savingWithNoListTickedAsksForOne() {
		Backend.login("乐乐爸爸", "654321");
		GonglueDetailActivity guide = DetailTest.open(GonglueDetailActivity.class, "55", "data/attachment/forum/201405/15/guide1.jpg");
		guide.findViewById(R.id.gl_detail_header_like).performClick();
		Backend.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("遛娃好去处|3个去处|0"),
				lists((ListView) dialog.findViewById(R.id.index_life_addxy_dialog_listview)));
		// The only list does not hold this guide and nothing was ticked, so saving is refused and
		// user 2's lists stay unchanged.
		dialog.findViewById(R.id.index_life_addxy_dialog_save).performClick();
		assertEquals("请选择心愿单进行加入", ShadowToast.getTextOfLatestToast());
		assertTrue(listsHolding(2, 55).isEmpty());
	}

	/** Taps the heart of a list row and saves it into the first wish list the dialog offers. */
	private static void collect(View row) {
		row.findViewById(R.id.index_life_list_item_like).performClick();
		Backend.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dialog.findViewById(R.id.index_life_addxy_dialog_listview);
		// Ticks the first list offered, then saves it.
		list.getAdapter().getView(0, null, list).findViewById(R.id.index_life_popup_item_layout).performClick();
		dialog.findViewById(R.id.index_life_addxy_dialog_save).performClick();
		Backend.settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
	}

	private static List<Object> hearts(List<Map<String, Object>> rows) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> r : rows) {
			// The iscollected value of each row drives its heart; comparing the whole list shows
			// which rows changed.
			l.add(r.get("iscollected"));
		}
		return l;
	}

	@Test
	public void aHeartTappedInOneListChangesThatListAlone() {
		Backend.fixAt(Browsing.LAT, Browsing.LNG);
		Backend.login("乐乐爸爸", "654321");
		BSNewActivity food = Backend.open(BSNewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BSNewActivity.class).putExtra("typeid", "1").putExtra("title", "美食"));
		ListView foodList = (ListView) food.findViewById(R.id.bs_new_listview);
		// Saves row 0 of the food list; only that row's flag turns "1".
		collect(Browsing.row(BSNewActivity.indexLifeAdapter, foodList, 0));
		assertEquals(Arrays.asList("1", "0"), hearts(BSNewActivity.indexLifeAdapter.mList));
		food.finish();

		IndexMainActivity feed = Robolectric.buildActivity(IndexMainActivity.class).setup().get();
		Backend.settle();
		ListView feedList = (ListView) feed.findViewById(R.id.index_life_listview);
		// Snapshot taken before the tap, so the comparison below proves that only row 7 changed.
		List<Object> before = hearts(IndexMainActivity.indexLifeAdapter.mList);
		collect(Browsing.row(IndexMainActivity.indexLifeAdapter, feedList, 7));
		before.set(7, "1");
		assertEquals(before, hearts(IndexMainActivity.indexLifeAdapter.mList));
		// The food list keeps its own static adapter and must not change when the feed changes.
		assertEquals(Arrays.asList("1", "0"), hearts(BSNewActivity.indexLifeAdapter.mList));

		// an event list's heart saves at once, from the row of a list in its own dialog
		HDNewActivity events = Backend.open(HDNewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HDNewActivity.class).putExtra("from", "new"));
		ListView eventList = (ListView) events.findViewById(R.id.hd_new_listview);
		EventListTest.row(eventList, 5).findViewById(R.id.index_life_list_item_like).performClick();
		Backend.settle();
		// The event dialog is reached through MainEventPopup's static field, not through
		// ShadowAlertDialog.
		ListView lists = (ListView) MainEventPopup.dialog.findViewById(R.id.index_life_addxy_listview);
		lists.getAdapter().getView(0, null, lists).findViewById(R.id.index_life_popup_item_layout).performClick();
		Backend.settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", HDNewActivity.mainEventAdapter.mList.get(5).get("iscollected"));
		// The event save leaves both earlier lists exactly as they were.
		assertEquals(before, hearts(IndexMainActivity.indexLifeAdapter.mList));
		assertEquals(Arrays.asList("1", "0"), hearts(BSNewActivity.indexLifeAdapter.mList));
	}
}
