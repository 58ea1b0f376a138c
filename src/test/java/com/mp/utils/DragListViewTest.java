/*
 * Tests DragListView's pull-to-refresh gesture and its load-more footer inside a real Activity.
 * The listener appends a token to calls for each callback, so each assertion checks exactly which
 * callbacks fired, and in what order. Touches are built at x = 10, so only the y coordinate steers
 * the gesture.
 */
package com.mp.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragListViewTest {
	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty record.
	 */
	private final StringBuilder calls = new StringBuilder();

	private final DragListView.OnRefreshLoadingMoreListener listener = new DragListView.OnRefreshLoadingMoreListener() {
		public void onRefresh() {
			calls.append("refresh;");
		}

		public void onLoadMore() {
			calls.append("more;");
		}
	};

	/**
	 * Down time and event time are both now, and x stays at 10; only action and y vary.
	 */
	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}

	/**
	 * Two rows give the list content to pull and a footer to load after.
	 */
	private static <T extends DragListView> T withItems(T list) {
		list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		return list;
	}

	@Test
	public void pullingDownPastTheHeaderAndReleasingRefreshes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DragListView list = withItems(new DragListView(activity));
		list.setOnRefreshListener(listener);

		// A 30 px pull released at once stays under the refresh threshold.
		touch(list, MotionEvent.ACTION_DOWN, 0);
		touch(list, MotionEvent.ACTION_MOVE, 30);
		touch(list, MotionEvent.ACTION_UP, 30);
		assertEquals("a short pull does nothing", "", calls.toString());

		touch(list, MotionEvent.ACTION_DOWN, 0);
		touch(list, MotionEvent.ACTION_MOVE, 30);
		// Moving on to 900 px takes the header past the point where a release refreshes.
		touch(list, MotionEvent.ACTION_MOVE, 900);
		touch(list, MotionEvent.ACTION_UP, 900);
		assertEquals("refresh;", calls.toString());
		// Ends the refresh that the release started.
		list.onRefreshComplete();
	}

	@Test
	public void theFooterLoadsMoreUntilTheEnd() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DragListView list = withItems(new DragListView(activity));
		list.setOnRefreshListener(listener);
		View footer = list.loadMoreView;

		// Before any onLoadMoreComplete the footer does not load, since no first page has arrived
		// yet.
		footer.performClick();
		assertEquals("nothing to load before the first page came", "", calls.toString());

		// false means more pages remain. The second click comes while the first load is still
		// open, so only one "more;" is recorded.
		list.onLoadMoreComplete(false);
		footer.performClick();
		footer.performClick();
		assertEquals("one load at a time", "more;", calls.toString());

		// true marks the end: the footer is hidden and a further click adds nothing.
		list.onLoadMoreComplete(true);
		assertEquals(View.GONE, footer.getVisibility());
		footer.performClick();
		assertEquals("more;", calls.toString());
	}

	@Test
	public void theFooterGoneListShowsItsFooterOnlyWhileThereIsMore() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DragListViewFooterGone list = withItems(new DragListViewFooterGone(activity));
		View footer = list.loadMoreView;
		// This variant starts with its footer hidden and shows it only once a load reports that
		// more remain.
		assertEquals(View.GONE, footer.getVisibility());
		list.onLoadMoreComplete(false);
		assertEquals(View.VISIBLE, footer.getVisibility());
	}
}
