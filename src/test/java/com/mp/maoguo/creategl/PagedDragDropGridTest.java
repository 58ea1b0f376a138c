/*
 * Exercises `PagedDragDropGrid`'s drag rules with synthetic touch events inside a plain
 * `Activity`. `setUp` builds the grid and a page list as `ExampleActivity` does, starting from one
 * page with an empty text item; `addImage` and `showPages` add items and rebind a fresh adapter.
 * `x`, `y` and `cell` map a position to the centre of its cell in a two-column grid of square
 * cells half the grid wide. `touch` sends events that share one down time, and `longPress` holds
 * past the long-press timeout to start a drag. Each test then reads the item ids back from the
 * page list, which the grid changes in place.
 */
package com.mp.maoguo.creategl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The guide editor's grid rules (swap within a page, move to the next/previous page at the edges,
 * delete on the drop zone), driven by touch on a PagedDragDropGrid over ExamplePagedDragDropGridAdapter
 * and a List<Page> built the way ExampleActivity builds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagedDragDropGridTest {

	private Activity activity;
	private PagedDragDropGrid grid;
	private List<Page> pages;
	/**
	 * Set on ACTION_DOWN and reused by the later MOVE and UP events, so they form one gesture.
	 */
	private long downTime;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		grid = new PagedDragDropGrid(activity, null);
		activity.setContentView(grid, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// as in ExampleActivity.initAttr: one page holding an empty text item
		pages = new ArrayList<Page>();
		Page page = new Page();
		List<Item> items = new ArrayList<Item>();
		// The text item has id 0 and no drawable, as `ExampleActivity.initAttr` makes it.
		items.add(new Item(0, "", null));
		page.setItems(items);
		pages.add(page);
	}

	private Drawable image() {
		return new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
	}

	/** as the handler adds a picked image: pages.get(n).addItem(...), a new adapter, notify */
	private void addImage(int page, int id) {
		// Picture names follow the editor's pattern; e.g. id 1 gives "-==-1_pic-==-".
		pages.get(page).addItem(new Item(id, "-==-" + id + "_pic-==-", image()));
	}

	private void showPages() {
		// A new adapter each time, then notify and idle, so the grid lays out the current list.
		grid.setAdapter(new ExamplePagedDragDropGridAdapter(activity, grid, pages));
		grid.notifyDataSetChanged();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Integer> ids(int page) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Item item : pages.get(page).getItems()) {
			ids.add(item.getId());
		}
		return ids;
	}

	private List<Integer> list(Integer... ids) {
		List<Integer> list = new ArrayList<Integer>();
		for (Integer id : ids) {
			list.add(id);
		}
		return list;
	}

	private int cell() {
		// Two columns, so a cell is half the grid's width, and rows use the same size.
		return grid.getWidth() / 2;
	}

	/** centre of a position of the page shown, in the grid's own coordinates */
	private float x(int position) {
		// If the grid were 320 wide, a cell would be 160, and position 3 would be at column 1: x =
		// 160 + 80 = 240, with y at row 1 also 240.
		return (position % 2) * cell() + cell() / 2f;
	}

	private float y(int position) {
		return (position / 2) * cell() + cell() / 2f;
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		// Meta state 0; the event is recycled right after dispatch.
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		grid.dispatchTouchEvent(event);
		event.recycle();
	}

	/** press and hold on a position until the long press starts the drag */
	private void longPress(int position) {
		touch(MotionEvent.ACTION_DOWN, x(position), y(position));
		// Waits 200 ms past the long-press timeout so the long-press callback has run and the drag
		// has started.
		shadowOf(Looper.getMainLooper()).idleFor(
				Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
	}

	private TextView deleteZone() {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			// The exact-class test skips the text boxes, since `EditText` is a subclass of
			// `TextView`; only the shown delete zone matches.
			if (child.getClass() == TextView.class && child.getVisibility() == View.VISIBLE) {
				return (TextView) child;
			}
		}
		return null;
	}

	@Test
	public void dropOnAnotherItemSwapsThemInThePage() {
		addImage(0, 1);
		addImage(0, 2);
		showPages();
		// One child beyond the items, the hidden delete zone, so child count minus one is the item
		// count, here 3.
		assertEquals(3, grid.getChildCount() - 1);

		longPress(0);
		touch(MotionEvent.ACTION_MOVE, x(1), y(1));
		touch(MotionEvent.ACTION_MOVE, x(2), y(2));
		touch(MotionEvent.ACTION_UP, x(2), y(2));
		idle();

		// Passing over position 1 moves nothing; only the drop target swaps with the dragged item,
		// giving [2, 1, 0].
		assertEquals(list(2, 1, 0), ids(0));

		// and back again, from an image onto the text
		longPress(2);
		touch(MotionEvent.ACTION_MOVE, x(0), y(0));
		touch(MotionEvent.ACTION_UP, x(0), y(0));
		idle();
		assertEquals(list(0, 1, 2), ids(0));
	}

	@Test
	public void dropOnEmptyPlaceOrOwnPlaceChangesNothing() {
		addImage(0, 1);
		addImage(0, 2);
		showPages();

		longPress(1);
		// Released where it was picked up: no change.
		touch(MotionEvent.ACTION_UP, x(1), y(1));
		idle();
		assertEquals(list(0, 1, 2), ids(0));

		longPress(1);
		// Position 3 is empty with three items, so dropping there changes nothing either.
		touch(MotionEvent.ACTION_MOVE, x(3), y(3));
		touch(MotionEvent.ACTION_UP, x(3), y(3));
		idle();
		assertEquals(list(0, 1, 2), ids(0));
	}

	@Test
	public void edgesMoveTheItemAcrossPages() {
		addImage(0, 1);
		addImage(0, 2);
		Page second = new Page();
		second.setItems(new ArrayList<Item>());
		pages.add(second);
		addImage(1, 3);
		showPages();
		final List<Integer> changes = new ArrayList<Integer>();
		grid.setOnPageChangedListener(new OnPageChangedListener() {

			@Override
			public void onPageChanged(PagedDragDropGrid pagedDDGrid, int pageNumber) {
				assertSame(grid, pagedDDGrid);
				changes.add(pageNumber);
			}
		});
		assertEquals(0, grid.currentPage());

		// item 1 to the right edge: it goes to the end of page 1, which is shown
		longPress(1);
		// Two pixels from the right edge, the dragged item moves to the end of the next page while
		// still held; idling lets that run without a release.
		touch(MotionEvent.ACTION_MOVE, grid.getWidth() - 2, y(1));
		idle();
		assertEquals(list(0, 2), ids(0));
		assertEquals(list(3, 1), ids(1));
		assertEquals(1, grid.currentPage());
		assertEquals(list(1), changes);

		// still dragging: dropped on item 3 of page 1, the two swap
		touch(MotionEvent.ACTION_MOVE, x(0), y(0));
		touch(MotionEvent.ACTION_UP, x(0), y(0));
		idle();
		assertEquals(list(1, 3), ids(1));

		// item 3 to the left edge: back to the end of page 0
		longPress(1);
		// x = 1 is the left edge: item 3 moves to the end of page 0, and page 0 is shown again.
		touch(MotionEvent.ACTION_MOVE, 1, y(1));
		touch(MotionEvent.ACTION_UP, 1, y(1));
		idle();
		assertEquals(list(0, 2, 3), ids(0));
		assertEquals(list(1), ids(1));
		assertEquals(0, grid.currentPage());
		assertEquals(list(1, 0), changes);
	}

	@Test
	public void edgeOfTheOnlyPageKeepsTheItem() {
		addImage(0, 1);
		showPages();

		longPress(1);
		// With one page there is nowhere to move to; no page is added and the item keeps its
		// place.
		touch(MotionEvent.ACTION_MOVE, grid.getWidth() - 2, y(1));
		touch(MotionEvent.ACTION_UP, grid.getWidth() - 2, y(1));
		idle();
		assertEquals(1, pages.size());
		assertEquals(list(0, 1), ids(0));
		assertEquals(0, grid.currentPage());
	}

	@Test
	public void dropOnTheRemoveZoneDeletesTheItem() {
		addImage(0, 1);
		addImage(0, 2);
		showPages();
		assertEquals(null, deleteZone());

		longPress(1);
		idle();
		TextView zone = deleteZone();
		assertNotNull(zone);
		// The zone's left is in content coordinates; subtracting the grid's horizontal scroll
		// turns it into touch coordinates.
		float zoneX = zone.getLeft() - grid.getScrollX() + zone.getWidth() / 2f;
		float zoneY = zone.getTop() + zone.getHeight() / 2f;
		touch(MotionEvent.ACTION_MOVE, zoneX, zoneY);
		touch(MotionEvent.ACTION_UP, zoneX, zoneY);
		idle();

		assertEquals(list(0, 2), ids(0));
		assertEquals(null, deleteZone());
		// Item 1 is gone, and the zone is hidden again after the drop.
		assertEquals(2, grid.getChildCount() - 1);

		// the text item too: page 0 may end up empty, the page itself stays
		longPress(0);
		idle();
		zone = deleteZone();
		// Only the vertical centre is read again; the horizontal centre from the first drop is
		// reused.
		zoneY = zone.getTop() + zone.getHeight() / 2f;
		touch(MotionEvent.ACTION_MOVE, zoneX, zoneY);
		touch(MotionEvent.ACTION_UP, zoneX, zoneY);
		idle();
		// The text item can be deleted too, leaving [2] on page 0; the page count stays 1.
		assertEquals(list(2), ids(0));
		assertEquals(1, pages.size());
	}

	@Test
	public void typedTextIsKeptAsTheItemName() {
		addImage(0, 1);
		showPages();
		EditText text = null;
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i) instanceof EditText) {
				text = (EditText) grid.getChildAt(i);
			}
		}
		assertNotNull(text);
		text.setText("第一天：老城区");
		// Typing updates the text item's name at once, with no idle; the picture item's name is
		// unchanged.
		assertEquals("第一天：老城区", pages.get(0).getItems().get(0).getName());
		assertEquals("-==-1_pic-==-", pages.get(0).getItems().get(1).getName());
	}
}
