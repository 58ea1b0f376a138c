package com.mp.life;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.testing.Backend;

/** What the browsing tests share: where they stand, the list footer, the rows as they are drawn. */
final class Browsing {
	private Browsing() {
	}

	/** The centre of 郑州, as the seed places it. */
	static final double LAT = 34.7466, LNG = 113.6254;

	/** Taps the list's "load more" footer, as a user does at the end of the list. */
	static void more(ListView list) {
		ListAdapter a = list.getAdapter();
		a.getView(a.getCount() - 1, null, list).findViewById(R.id.load_more_view).performClick();
		Backend.settle();
	}

	/** Whether the list offers another page. */
	static boolean hasMore(ListView list) {
		ListAdapter a = list.getAdapter();
		return a.getView(a.getCount() - 1, null, list).findViewById(R.id.load_more_view).getVisibility() == View.VISIBLE;
	}

	/** Row i of an adapter as the list draws it. */
	static View row(BaseAdapter adapter, ListView list, int i) {
		return adapter.getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The class name of the activity an activity started last. */
	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}
}
