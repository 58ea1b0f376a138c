/*
 * Drives the four screens that create a shop or an event under Robolectric, against a Backend
 * started before each test with a user logged in through the CreateCardTest helper. Each step's
 * screen is built from the Intent the previous step started, so a test walks the chain by reading
 * getNextStartedActivity and passing it to buildActivity or Backend.open. Backend.settle runs
 * after actions whose results the next check reads. The thread that is saved is then checked in
 * the Store under Store.LOCK. The first test also resumes each step in turn to see them close.
 */
package com.mp.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.life.event.MainEventDetailActivity;
import com.mp.maoguo.R;
import com.mp.testing.Album;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** Create a shop, an event or a trip: the kind, the name (and what already has it), then the new thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateShopTest {

	/**
	 * Runs before each test: the backend is started first, then the logged-in state is set by the
	 * shared helper.
	 */
	@Before
	public void setUp() {
		Backend.start();
		CreateCardTest.loggedInByErqiSquare();
	}

	/**
	 * Builds a fresh view for each row through the adapter, with no view to reuse, and reads its
	 * text. A list with no adapter yet gives an empty list because the loop condition checks for
	 * null first.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			TextView t = (TextView) a.getView(i, null, list).findViewById(R.id.create_shop_three_item_text);
			names.add(t.getText().toString());
		}
		return names;
	}

	/** Step 2 for a kind (the icon of step 1) with a name typed in. */
	private static ActivityController<CreateShopTwoActivity> stepTwo(CreateShopActivity one, int icon, String name) {
		// The click only records an Intent. Step 2 is built from that Intent so it gets the extras
		// step 1 put in it, and settle runs before the name is typed.
		one.findViewById(icon).performClick();
		ActivityController<CreateShopTwoActivity> two = Robolectric.buildActivity(CreateShopTwoActivity.class,
				shadowOf(one).getNextStartedActivity()).setup();
		Backend.settle();
		((EditText) two.get().findViewById(R.id.create_shop_two_edit)).setText(name);
		return two;
	}

	@Test
	public void createAShopAfterSeeingWhatHasItsName() {
		// One test covers the whole way: input checks, search results, step 4 with a photo, the
		// stored thread, closing the steps, and finding the new shop again.
		ActivityController<CreateShopActivity> oneC = Robolectric.buildActivity(CreateShopActivity.class).setup();
		// The name is a single space, and both buttons below reject it with the same toast as an
		// empty name.
		ActivityController<CreateShopTwoActivity> twoC = stepTwo(oneC.get(), R.id.create_shop_bestshop, " ");
		CreateShopTwoActivity two = twoC.get();
		// The shop icon hands its fid to step 2, and step 4 later receives the same value.
		assertEquals("173", two.getIntent().getStringExtra("fid"));
		two.findViewById(R.id.create_shop_two_see).performClick();
		assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
		two.findViewById(R.id.create_shop_two_create).performClick();
		assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity removes what it returns, so null here means neither rejected
		// click started a screen.
		assertEquals(null, shadowOf(two).getNextStartedActivity());

		// what already holds the name, in this city; a row opens its page by kind
		((EditText) two.findViewById(R.id.create_shop_two_edit)).setText("亲子");
		two.findViewById(R.id.create_shop_two_see).performClick();
		// Step 3 is built from the Intent that the see button started, and settle lets its list
		// load.
		ActivityController<CreateShopThreeActivity> threeC = Robolectric.buildActivity(CreateShopThreeActivity.class,
				shadowOf(two).getNextStartedActivity()).setup();
		Backend.settle();
		CreateShopThreeActivity three = threeC.get();
		assertEquals("亲子", ((TextView) three.findViewById(R.id.create_shop_three_title)).getText());
		ListView list = (ListView) three.findViewById(R.id.create_shop_three_listview);
		List<String> found = names(list);
		// containsAll allows more matching rows. The loop below requires every row to contain the
		// typed text, yet one seeded name that contains it must be absent.
		assertTrue(found.containsAll(List.of("花园路亲子餐厅", "周末亲子烘焙课")));
		assertFalse(found.contains("洛阳水席亲子餐厅"));
		for (String name : found) {
			assertTrue(name, name.contains("亲子"));
		}
		// A row view made by the adapter must start the detail screen when it is clicked. Here it
		// is an event row, so it opens the event detail with that thread's tid.
		list.getAdapter().getView(found.indexOf("周末亲子烘焙课"), null, list).performClick();
		Intent detail = shadowOf(three).getNextStartedActivity();
		assertEquals(MainEventDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("30", detail.getStringExtra("tid"));

		// step 4: the name, a description, a photo, the address where I am
		three.findViewById(R.id.create_shop_three_create).performClick();
		// Step 4 receives the fid from step 2, the searched text and a formhash that is not empty.
		Intent fourIntent = shadowOf(three).getNextStartedActivity();
		assertEquals("173", fourIntent.getStringExtra("fid"));
		assertEquals("亲子", fourIntent.getStringExtra("searchText"));
		assertFalse(fourIntent.getStringExtra("formhash").isEmpty());
		CreateShopFourActivity four = Backend.open(CreateShopFourActivity.class, fourIntent);
		EditText name = (EditText) four.findViewById(R.id.create_shop_four_name);
		// The searched text fills in the name field of step 4.
		assertEquals("亲子", name.getText().toString());
		assertEquals("郑州市二七区解放路", ((TextView) four.findViewById(R.id.create_shop_four_addr)).getText());
		// An emptied name is rejected on save with the same toast as in step 2.
		name.setText("");
		four.findViewById(R.id.create_shop_four_save).performClick();
		assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
		name.setText("解放路亲子绘本馆");
		((EditText) four.findViewById(R.id.create_shop_four_content)).setText("绘本多，有阅读角");
		// The add button opens a dialog, and its menu item starts a picker for a result. The test
		// answers that picker with RESULT_OK and the Uri of a photo made by Album.
		String photo = Album.photo("books", Color.BLUE);
		four.findViewById(R.id.create_shop_four_add).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comment_card_menu_navite).performClick();
		shadowOf(four).receiveResult(shadowOf(four).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Album.uri(photo)));
		// Saving is only checked after settle: the success toast, and step 4 finishing itself.
		four.findViewById(R.id.create_shop_four_save).performClick();
		Backend.settle();
		assertEquals("创建成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(four.isFinishing());

		// The new thread's tid is kept for the check at the end that the shop row opens this
		// thread.
		int tid;
		// The Store is read under the same lock that other tests hold when they write posts into
		// it.
		synchronized (Store.LOCK) {
			Store s = Store.get();
			Store.Topic t = CreateCardTest.topic("解放路亲子绘本馆");
			tid = t.tid;
			assertEquals("173", t.fid);
			// The shop kind stores special 14. The event test below expects 10 for an event.
			assertEquals(14, t.special);
			assertEquals(1, t.authorid);
			assertEquals("郑州市二七区解放路", t.address);
			assertEquals("113.664,34.757", t.mapapimark());
			Store.Post first = s.firstPost(t.tid);
			assertEquals("绘本多，有阅读角", first.message);
			// The first post has exactly one attachment, the uploaded photo. The thread image is
			// that attachment's path, and the Store holds an image for it.
			assertEquals(1, first.aids.size());
			assertEquals(s.attachments.get(first.aids.get(0)).path(), t.image);
			assertNotNull(s.image(t.image));
		}

		// back on the steps: 3 and 2 close, then 1, which leaves the flag down
		threeC.pause().stop().restart().resume();
		assertTrue(three.isFinishing());
		twoC.pause().stop().restart().resume();
		assertTrue(two.isFinishing());
		oneC.pause().stop().restart().resume();
		assertTrue(oneC.get().isFinishing());
		// Once all the steps have closed, the application's create-shop flag is false.
		assertFalse(((MyApplication) RuntimeEnvironment.getApplication()).isCreateShopState());

		// and the shop is there under its name
		CreateShopActivity again = Robolectric.buildActivity(CreateShopActivity.class).setup().get();
		CreateShopTwoActivity twoAgain = stepTwo(again, R.id.create_shop_bestshop, "解放路").get();
		twoAgain.findViewById(R.id.create_shop_two_see).performClick();
		CreateShopThreeActivity threeAgain = Backend.open(CreateShopThreeActivity.class, shadowOf(twoAgain).getNextStartedActivity());
		ListView again3 = (ListView) threeAgain.findViewById(R.id.create_shop_three_listview);
		// Only the new shop matches, and its row opens the shop detail screen, not an event
		// screen, with the stored tid.
		assertEquals(List.of("解放路亲子绘本馆"), names(again3));
		again3.getAdapter().getView(0, null, again3).performClick();
		Intent shop = shadowOf(threeAgain).getNextStartedActivity();
		assertEquals(IndexLifeDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(String.valueOf(tid), shop.getStringExtra("tid"));
	}

	/**
	 * Picks the event kind and searches for a name with no match. It then creates from step 2
	 * directly, with no step 3 between them.
	 */
	@Test
	public void anEventIsCreatedStraightFromItsNameWithItsPlace() {
		CreateShopActivity one = Robolectric.buildActivity(CreateShopActivity.class).setup().get();
		CreateShopTwoActivity two = stepTwo(one, R.id.create_shop_hd, "无人知晓的活动").get();
		two.findViewById(R.id.create_shop_two_see).performClick();
		CreateShopThreeActivity three = Backend.open(CreateShopThreeActivity.class, shadowOf(two).getNextStartedActivity());
		// With no results, step 3 shows its no-data view instead of the list.
		assertEquals(View.VISIBLE, three.findViewById(R.id.create_shop_three_nodata).getVisibility());
		assertEquals(View.GONE, three.findViewById(R.id.create_shop_three_listview).getVisibility());

		// Step 2 is still open, and its create button starts step 4 straight away.
		two.findViewById(R.id.create_shop_two_create).performClick();
		CreateShopFourActivity four = Backend.open(CreateShopFourActivity.class, shadowOf(two).getNextStartedActivity());
		// Saving with nothing else entered works, because the name comes filled in from step 2 and
		// no photo is needed.
		four.findViewById(R.id.create_shop_four_save).performClick();
		Backend.settle();
		assertEquals("创建成功！", ShadowToast.getTextOfLatestToast());
		synchronized (Store.LOCK) {
			Store.Topic t = CreateCardTest.topic("无人知晓的活动");
			// The event kind stores fid 165 and special 10, and it gets the same address and mark
			// as a shop.
			assertEquals("165", t.fid);
			assertEquals(10, t.special);
			assertEquals("郑州市二七区解放路", t.address);
			assertEquals("113.664,34.757", t.mapapimark());
		}
	}
}
