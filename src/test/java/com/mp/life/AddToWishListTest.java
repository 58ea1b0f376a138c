package com.mp.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.testing.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** Putting the thread on a detail screen into my wish lists, or into a new one made there. */
@RunWith(RobolectricTestRunner.class)
public class AddToWishListTest {

	@Before
	public void setUp() {
		Backend.start();
	}

	/** The lists the dialog offers: "name|count|chosen". */
	private static List<String> lists(ListView list) {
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
		IndexLifeDetailActivity shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		shop.findViewById(R.id.index_life_detail_header_like).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

		Backend.login("小雨妈妈", "123456");
		shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
		ImageView heart = (ImageView) shop.findViewById(R.id.index_life_detail_header_like);
		assertEquals(1, heart.getTag());
		heart.performClick();
		Backend.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dialog.findViewById(R.id.index_life_addxy_dialog_listview);
		assertEquals(Arrays.asList("周末去哪|2个去处|1", "好吃的|1个去处|0"), lists(list));

		// tick 好吃的 as well and save
		list.getAdapter().getView(1, null, list).findViewById(R.id.index_life_popup_item_layout).performClick();
		dialog.findViewById(R.id.index_life_addxy_dialog_save).performClick();
		Backend.settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(1, 2), listsHolding(1, 10));
		assertTrue(!dialog.isShowing());

		// a new list, made in the dialog, comes ticked
		heart.performClick();
		Backend.settle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		list = (ListView) dialog.findViewById(R.id.index_life_addxy_dialog_listview);
		dialog.findViewById(R.id.create_xy_text_layout).performClick();
		dialog.findViewById(R.id.index_life_addxy_create).performClick();
		assertEquals("请输入心愿单名称", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.xy_header_edit)).setText("带娃吃饭");
		dialog.findViewById(R.id.index_life_addxy_create).performClick();
		Backend.settle();
		assertEquals("创建成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("周末去哪|2个去处|1", "好吃的|2个去处|1", "带娃吃饭|0个去处|1"), lists(list));
		dialog.findViewById(R.id.index_life_addxy_dialog_save).performClick();
		Backend.settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals(3, listsHolding(1, 10).size());

		// the detail shows the heart filled after coming back
		shop = DetailTest.open(IndexLifeDetailActivity.class, "10", "data/attachment/shop/10.jpg");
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
		dialog.findViewById(R.id.index_life_addxy_dialog_save).performClick();
		assertEquals("请选择心愿单进行加入", ShadowToast.getTextOfLatestToast());
		assertTrue(listsHolding(2, 55).isEmpty());
	}
}
