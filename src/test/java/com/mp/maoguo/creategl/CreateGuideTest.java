/*
 * Drives the city-guide editor end to end against the test `Backend` and its `Store`. One test
 * writes a new guide in `ExampleActivity`: cover and grid pictures come from the album picker, a
 * place is created through the place screens, and the result is posted. The other test edits an
 * existing guide, topic 55 with post 550, through its top-right menu and `GonglueEditActivity`.
 * `setUp` prepares the backend, the location values and four album files; the helpers hand control
 * to the picker and back and poll for decoded images. Each test then checks the stored topic, post
 * and attachments while holding `Store.LOCK`.
 */
package com.mp.maoguo.creategl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.life.DetailRightTopMenuPop;
import com.mp.life.uploadimage.Bimp;
import com.mp.life.uploadimage.TestPicActivity;
import com.mp.maoguo.AboutUsActivity;
import com.mp.maoguo.R;
import com.mp.testing.Album;
import com.mp.testing.Backend;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** Write a city guide (text and album pictures on the grid, a place, the upload and the post), and edit my guide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateGuideTest {
	/**
	 * Album order is what the picker positions refer to: 0 square, 1 park, 2 noodles, 3 the broken
	 * download.
	 */
	private final List<String> album = new ArrayList<String>();

	@Before
	public void setUp() {
		Backend.start();
		MyApplication.mybig = 113.6640;
		MyApplication.mysmall = 34.7570;
		// This stored address is what the posted guide carries as its address (see the check on
		// `t.address`).
		RuntimeEnvironment.getApplication().getSharedPreferences("myPositionInfo", Context.MODE_PRIVATE).edit()
				.putString("addr", "郑州市二七区解放路").commit();
		album.add(Album.photo("square", Color.RED));
		album.add(Album.photo("park", Color.GREEN));
		album.add(Album.photo("noodles", Color.BLUE));
		// A listed file that holds no picture; picking it between two photos must leave it off the
		// grid and out of the upload.
		album.add(Album.broken("download"));
	}

	/** Settles the main looper until the condition holds (the picker's pictures are decoded on a thread of their own). */
	private static void waitFor(BooleanSupplier condition) {
		// Ten-second deadline. The condition is tested before the deadline check, so a condition
		// that holds on the last round still passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Backend.settle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The short sleep gives the decoding thread time to run between rounds of
				// settling.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interruption fails the test as an `AssertionError` rather than being
				// swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The editor has opened the album picker: the user leaves the editor, picks these photos of the
	 * (one) album and taps 完成; the editor comes back to the front.
	 */
	private static void pick(ActivityController<? extends Activity> editor, int... photos) {
		// The editor must already have started the picker; its intent is taken off the started
		// queue here.
		Intent started = shadowOf(editor.get()).getNextStartedActivity();
		assertEquals(TestPicActivity.class.getName(), started.getComponent().getClassName());
		// The editor is paused and stopped first, as it would be behind the picker.
		editor.pause().stop();
		TestPicActivity pic = Backend.open(TestPicActivity.class, started);
		((GridView) pic.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		// After the album at position 0 is opened, the same grid id is looked up again for the
		// pictures it now lists.
		GridView images = (GridView) pic.findViewById(R.id.gridview);
		for (int i : photos) {
			// Click order is the picking order: picking 1, 3, 2 ends as park then noodles on the
			// grid, with the broken file dropped.
			images.performItemClick(null, i, i);
		}
		// `bt` is the 完成 button; it must finish the picker.
		pic.findViewById(R.id.bt).performClick();
		assertTrue(pic.isFinishing());
		// The editor is restarted and resumed only after the picker finishes, the point at which
		// it takes up the selection.
		editor.restart().resume();
	}

	/**
	 * Reads only the first page, where every item in these tests lands.
	 */
	private static List<String> names(List<Page> pages) {
		List<String> names = new ArrayList<String>();
		for (Item item : pages.get(0).getItems()) {
			names.add(item.getName());
		}
		return names;
	}

	/** The text boxes of the grid's text items, in grid order. */
	private static List<EditText> textBoxes(PagedDragDropGrid grid) {
		// Keeps grid child order, so index 0 is the first text item on the grid.
		List<EditText> boxes = new ArrayList<EditText>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i) instanceof EditText) {
				boxes.add((EditText) grid.getChildAt(i));
			}
		}
		return boxes;
	}

	private static void search(EditText edit, String text) {
		edit.setText(text);
		// Fires the keyboard's search action rather than a button; `settle()` then lets the
		// backend answer.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Backend.settle();
	}

	private static Store.Topic topic(String subject) {
		// Linear scan by subject; returns the first match in the map's order, or null if none
		// matches.
		for (Store.Topic t : Store.get().topics.values()) {
			if (t.subject.equals(subject)) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void writeAGuideWithPicturesAndANewPlace() {
		Backend.login("小雨妈妈", "123456");
		ActivityController<ExampleActivity> c = Robolectric.buildActivity(ExampleActivity.class, new Intent()).setup();
		Backend.settle();
		ExampleActivity guide = c.get();

		// first the cover, picked from the album as the editor opens
		ImageView cover = (ImageView) guide.findViewById(R.id.test_image);
		// The initial drawable is kept so the wait below detects the picked cover by identity.
		final Drawable none = cover.getDrawable();
		// The editor opens the picker by itself at start, so it is already on the started queue.
		pick(c, 0);
		waitFor(() -> cover.getDrawable() != none);

		// two texts and two pictures (picked together, with a broken file between them) on the grid
		guide.findViewById(R.id.gl_addtext).performClick();
		guide.findViewById(R.id.gl_addimage).performClick();
		pick(c, 1, 3, 2);
		// Two text items plus two pictures make 4 items; the broken file adds none.
		waitFor(() -> ExampleActivity.pages.get(0).getItems().size() == 4);
		List<String> items = names(ExampleActivity.pages);
		// Text items have an empty name until text is typed into them.
		assertEquals("", items.get(0));
		assertEquals("", items.get(1));
		// Picture items are named "-==-", a number, "_", the album name and "-==-" again, e.g.
		// "-==-123_park-==-".
		assertTrue(items.get(2), items.get(2).matches("-==-\\d+_park-==-"));
		assertTrue(items.get(3), items.get(3).matches("-==-\\d+_noodles-==-"));
		PagedDragDropGrid grid = (PagedDragDropGrid) guide.findViewById(R.id.gridview);
		textBoxes(grid).get(0).setText("上午先去二七广场");
		textBoxes(grid).get(1).setText("中午吃一碗烩面");

		// the place: not near me by that name, so made here and now
		guide.findViewById(R.id.gl_addaddress).performClick();
		ShadowActivity.IntentForResult toPlace = shadowOf(guide).getNextStartedActivityForResult();
		// 789 is the request code the place result must come back with.
		assertEquals(789, toPlace.requestCode);
		c.pause().stop();
		CreateGlAddress place = Backend.open(CreateGlAddress.class, toPlace.intent);
		search((EditText) place.findViewById(R.id.create_card_one_search_edit), "二七");
		ShadowActivity.IntentForResult toSearch = shadowOf(place).getNextStartedActivityForResult();
		assertEquals("二七", toSearch.intent.getStringExtra("searchText"));
		CreateGlAddressSearch find = Backend.open(CreateGlAddressSearch.class, toSearch.intent);
		ListView found = (ListView) find.findViewById(R.id.create_card_search_listview);
		// Near the fixed location, "二七" finds one place, 二七广场, plus the footer row.
		assertEquals(2, found.getAdapter().getCount()); // 二七广场 and the footer
		search((EditText) find.findViewById(R.id.create_card_search_edit), "解放路儿童乐园");
		assertEquals(1, found.getAdapter().getCount()); // only the footer
		// The footer row opens a popup whose create entry makes the new place on the backend.
		found.getAdapter().getView(0, null, found).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.create_card_search_pop_create).performClick();
		Backend.settle();
		assertTrue(find.isFinishing());
		// Results are handed back by hand: the search result reaches the place screen, which then
		// finishes with its own result.
		shadowOf(place).receiveResult(toSearch.intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
		assertTrue(place.isFinishing());
		c.restart();
		// The guide gets its result after `restart()` and before `resume()`, the order Android
		// uses for `onActivityResult`.
		shadowOf(guide).receiveResult(toPlace.intent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
		c.resume();
		Backend.settle();
		TextView placeText = (TextView) guide.findViewById(R.id.gl_address_text);
		assertEquals(View.VISIBLE, placeText.getVisibility());
		assertEquals("解放路儿童乐园", placeText.getText());

		// no title: the code's own answer
		guide.findViewById(R.id.gl_create).performClick();
		// With no title, the create button only shows "请填写标题".
		assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());

		((EditText) guide.findViewById(R.id.gl_title)).setText("二七半日游");
		((EditText) guide.findViewById(R.id.gl_title2)).setText("广场、烩面和儿童乐园");
		guide.findViewById(R.id.gl_create).performClick();
		Backend.settle();
		assertEquals("创建成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(guide.isFinishing());

		// Holds `Store.LOCK` for the whole read, so all the checks see the same store contents.
		synchronized (Store.LOCK) {
			Store s = Store.get();
			Store.Topic t = topic("二七半日游");
			Store.Topic newPlace = topic("解放路儿童乐园");
			assertEquals("181", t.fid);
			assertEquals(18, t.special);
			assertEquals("240", t.cityid);
			assertEquals(1, t.authorid);
			assertEquals("广场、烩面和儿童乐园", t.extra.optString("strategyintro"));
			assertEquals("郑州市二七区解放路", t.address);
			// The new place is stored as a topic of its own, and the guide points to it by its tid
			// in "locationtid".
			assertEquals(17, newPlace.special);
			assertEquals(String.valueOf(newPlace.tid), t.extra.optString("locationtid"));
			assertEquals("解放路儿童乐园", t.extra.optString("locationsubject"));
			Store.Post p = s.firstPost(t.tid);
			// the cover, then the pictures in grid order, each uploaded with its bytes
			assertEquals(3, p.aids.size());
			Store.Attachment coverAt = s.attachments.get(p.aids.get(0));
			assertEquals(String.valueOf(coverAt.aid), t.extra.optString("coveraid"));
			// The cover appears both as "coveraid" and as the topic's image path.
			assertEquals(coverAt.path(), t.image);
			assertTrue(coverAt.filename.endsWith("_square.jpg"));
			assertTrue(s.attachments.get(p.aids.get(1)).filename.endsWith("_park.jpg"));
			assertTrue(s.attachments.get(p.aids.get(2)).filename.endsWith("_noodles.jpg"));
			for (Store.Attachment a : s.attachmentsOf(p)) {
				// Each 640×480 photo is stored 640 wide, and its image bytes can be read back by
				// path.
				assertEquals(640, a.width);
				assertNotNull(s.image(a.path()));
			}
			// The body lists texts and pictures in grid order; pictures are given by attachment
			// id, and the cover is not in the list.
			assertEquals("[{\"type\":\"text\",\"value\":\"上午先去二七广场\"},{\"type\":\"text\",\"value\":\"中午吃一碗烩面\"},"
					+ "{\"type\":\"image\",\"value\":\"" + p.aids.get(1) + "\"},{\"type\":\"image\",\"value\":\"" + p.aids.get(2)
					+ "\"}]", p.extra.optJSONArray("message_array").toString());
		}
	}

	@Test
	public void editMyGuideFromItsMenu() throws Exception {
		// A different user, who owns topic 55.
		Backend.login("乐乐爸爸", "654321");
		// the guide's page opens its top-right menu; the owner gets "edit"
		Activity page = Backend.open(AboutUsActivity.class, null);
		// The "55" and "550" passed here are the topic and post the checks below read back from
		// the store.
		new DetailRightTopMenuPop(page, "55", "郑州亲子一日游", "郑州亲子一日游", "", "550", "181")
				.shopPop("2", page.getWindow().getDecorView(), "550");
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View edit = menu.getContentView().findViewById(R.id.detail_right_top_menu_edit);
		// The edit entry is visible because the logged-in user owns the guide.
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		ShadowActivity.IntentForResult toEdit = shadowOf(page).getNextStartedActivityForResult();
		// The edit screen is started for result with 521, and it returns 521 on save.
		assertEquals(521, toEdit.requestCode);

		ActivityController<GonglueEditActivity> c = Robolectric.buildActivity(GonglueEditActivity.class, toEdit.intent).setup();
		Backend.settle();
		GonglueEditActivity editor = c.get();
		// what the guide holds
		EditText title = (EditText) editor.findViewById(R.id.gl_title);
		assertEquals("郑州亲子一日游", title.getText().toString());
		assertEquals("一天玩遍郑州老城区", ((EditText) editor.findViewById(R.id.gl_title2)).getText().toString());
		assertEquals("人民公园", ((TextView) editor.findViewById(R.id.gl_address_text)).getText());
		// The stored body loads as text, picture "=--=6=--=", text; the picture item gets a
		// drawable of its own.
		assertEquals(List.of("上午去人民公园坐小火车。", "=--=6=--=", "中午吃烩面，下午逛二七广场。"), names(GonglueEditActivity.pages));
		assertNotNull(GonglueEditActivity.pages.get(0).getItems().get(1).getDrawable());

		// changed: the title, a text, a new cover (the old one stays until the save), two more pictures, the place
		title.setText("郑州亲子一日游（新版）");
		PagedDragDropGrid grid = (PagedDragDropGrid) editor.findViewById(R.id.gridview);
		textBoxes(grid).get(0).setText("上午去人民公园坐小火车，再去喂鱼。");
		ImageView cover = (ImageView) editor.findViewById(R.id.test_image);
		cover.performClick();
		pick(c, 0);
		// The wait ends when the cover shows exactly the first bitmap in `Bimp.bmp`, the one just
		// picked.
		waitFor(() -> !Bimp.bmp.isEmpty() && cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap() == Bimp.bmp.get(0));
		synchronized (Store.LOCK) {
			// Before the save the old cover, attachment 5, is still stored and still named by
			// "coveraid".
			assertEquals("5", Store.get().topic(55).extra.optString("coveraid"));
			assertNotNull(Store.get().attachments.get(5));
		}
		editor.findViewById(R.id.gl_addimage).performClick();
		pick(c, 1, 2);
		// Two more pictures after the three loaded items make 5.
		waitFor(() -> GonglueEditActivity.pages.get(0).getItems().size() == 5);
		editor.findViewById(R.id.gl_addaddress).performClick();
		ShadowActivity.IntentForResult toPlace = shadowOf(editor).getNextStartedActivityForResult();
		// The place screen is told it was opened from the edit screen.
		assertEquals("edit", toPlace.intent.getStringExtra("from"));
		CreateGlAddress place = Backend.open(CreateGlAddress.class, toPlace.intent);
		ListView near = (ListView) place.findViewById(R.id.create_card_one_listview);
		// The row order of nearby places is not fixed, so the 二七广场 row is found by its title.
		int square = -1;
		for (int i = 0; i < near.getAdapter().getCount(); i++) {
			View row = near.getAdapter().getView(i, null, near);
			if (((TextView) row.findViewById(R.id.create_one_card_title)).getText().equals("二七广场")) {
				square = i;
			}
		}
		// A nearby row finishes the place screen at once with its result; no search step is
		// needed.
		near.getAdapter().getView(square, null, near).performClick();
		assertTrue(place.isFinishing());
		shadowOf(editor).receiveResult(toPlace.intent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
		assertEquals("二七广场", ((TextView) editor.findViewById(R.id.gl_address_text)).getText());

		editor.findViewById(R.id.gl_create).performClick();
		Backend.settle();
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		// The edit screen returns the same 521 it was started with.
		assertEquals(521, shadowOf(editor).getResultCode());
		assertTrue(editor.isFinishing());

		synchronized (Store.LOCK) {
			Store s = Store.get();
			Store.Topic t = s.topic(55);
			assertEquals("郑州亲子一日游（新版）", t.subject);
			// The existing place 二七广场 is topic 51, with special 17 like the place created in the
			// other test.
			assertEquals("51", t.extra.optString("locationtid"));
			assertEquals("二七广场", t.extra.optString("locationsubject"));
			assertEquals("17", t.extra.optString("locationspecial"));
			// Saving with a new cover deletes the old cover's attachment 5.
			assertNull(s.attachments.get(5));
			Store.Post p = s.post(550);
			// Four attachments: the new cover, the kept picture 6, then park and noodles.
			assertEquals(4, p.aids.size());
			Store.Attachment coverAt = s.attachments.get(p.aids.get(0));
			assertTrue(coverAt.filename.endsWith("_square.jpg"));
			assertEquals(String.valueOf(coverAt.aid), t.extra.optString("coveraid"));
			assertEquals(coverAt.path(), t.image);
			assertEquals(6, (int) p.aids.get(1));
			JSONArray items = p.extra.optJSONArray("message_array");
			assertEquals("上午去人民公园坐小火车，再去喂鱼。", items.getJSONObject(0).getString("value"));
			// The body keeps grid order: edited text, kept picture 6, text, then the two new
			// pictures by their new ids.
			assertEquals("6", items.getJSONObject(1).getString("value"));
			assertEquals("中午吃烩面，下午逛二七广场。", items.getJSONObject(2).getString("value"));
			assertEquals(String.valueOf(p.aids.get(2)), items.getJSONObject(3).getString("value"));
			assertEquals(String.valueOf(p.aids.get(3)), items.getJSONObject(4).getString("value"));
			assertTrue(s.attachments.get(p.aids.get(2)).filename.endsWith("_park.jpg"));
			assertTrue(s.attachments.get(p.aids.get(3)).filename.endsWith("_noodles.jpg"));
			// The new cover is a new attachment, not the kept picture 6.
			assertNotSame(coverAt, s.attachments.get(6));
		}
	}
}
