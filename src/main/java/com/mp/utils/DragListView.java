/*
 * Adds pull-down refresh on top of the load-more list in DragListViewNoRefresh. A header measured
 * at construction is hidden with negative top padding. onTouchEvent tracks the finger while the
 * list is at the top and moves the header through DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and
 * REFRESHING, and changeHeaderView redraws it for each state. Releasing past the header height
 * calls onRefresh, and the caller must then call onRefreshComplete to return to DONE. Refresh and
 * load-more exclude each other: pulling is ignored while loadingMore is set, and startLoadMore is
 * skipped while refreshing.
 */
package com.mp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp.maoguo.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉(滑到底部或点击底部)加载更多的ListView；加载更多来自DragListViewNoRefresh
 */
public class DragListView extends DragListViewNoRefresh {

	// 下拉的状态
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离和header移动距离的比例
	private static final int RATIO = 3;

	private View headView;
	private ImageView headArrow;
	private ProgressBar headProgress;
	private TextView headText;
	private TextView headUpdated;
	/**
	 * Natural header height in pixels; the scaled pull distance must reach it before a release
	 * starts a refresh.
	 */
	private int headHeight;
	private RotateAnimation upAnimation;
	private RotateAnimation downAnimation;

	/**
	 * Current pull state; only onTouchEvent and onRefreshComplete change it.
	 */
	private int state = DONE;
	/**
	 * True while a gesture that reached the top of the list is being tracked; startY is where
	 * tracking began.
	 */
	private boolean recording = false;
	private int startY;

	private OnRefreshLoadingMoreListener onRefreshLoadingMoreListener;

	public DragListView(Context context) {
		super(context);
		initHeader(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
	}

	public DragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader(context);
	}

	private void initHeader(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// 下拉刷新的header
		headView = inflater.inflate(R.layout.refresh_header, this, false);
		headArrow = (ImageView) headView.findViewById(R.id.pull_to_refresh_image);
		headProgress = (ProgressBar) headView.findViewById(R.id.pull_to_refresh_progress);
		headText = (TextView) headView.findViewById(R.id.pull_to_refresh_text);
		headUpdated = (TextView) headView.findViewById(R.id.pull_to_refresh_updated_at);
		// Measured with UNSPECIFIED specs because the header is not laid out yet, so
		// getMeasuredHeight gives its natural height.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// Top padding of minus the height pushes the header fully out of sight.
		headView.setPadding(0, -headHeight, 0, 0);
		// Added as a non-selectable header, so it is list position 0.
		addHeaderView(headView, null, false);

		upAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		upAnimation.setDuration(250);
		// fillAfter keeps the arrow rotated after the animation ends; changeHeaderView clears it
		// when returning to DONE or starting a refresh.
		upAnimation.setFillAfter(true);
		downAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		downAnimation.setDuration(250);
		downAnimation.setFillAfter(true);
	}

	/**
	 * 设置刷新和加载更多的监听
	 */
	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		// The base class keeps the listener for onLoadMore; this class keeps the same object for
		// onRefresh.
		super.setOnRefreshListener(listener);
		onRefreshLoadingMoreListener = listener;
	}

	/**
	 * 刷新完成,收起header(不动footer)
	 */
	@Override
	public void onRefreshComplete() {
		// Shows the completion time as month-day hour:minute under the header text, then hides the
		// header.
		state = DONE;
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		headUpdated.setText("最近更新: " + format.format(new Date()));
		headUpdated.setVisibility(View.VISIBLE);
		changeHeaderView();
	}

	// 下拉刷新时不加载更多
	@Override
	protected void startLoadMore() {
		if (state != REFRESHING) {
			super.startLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Tracking starts only when the header row is the first visible item, that is, the
			// list is scrolled to the top.
			if (getFirstVisiblePosition() == 0) {
				recording = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Also starts tracking when a gesture scrolls the list back to the top, so the pull is
			// measured from that point.
			if (!recording && getFirstVisiblePosition() == 0) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING && !loadingMore) {
				// Finger movement is divided by RATIO, so a 180px drag moves the header 60px; with
				// a 60px header that reaches RELEASE_TO_REFRESH.
				int distance = (y - startY) / RATIO;
				if (state == RELEASE_TO_REFRESH) {
					// Keeps the list pinned at the top while the header is pulled.
					setSelection(0);
					if (distance <= 0) {
						state = DONE;
						changeHeaderView();
					} else if (distance < headHeight) {
						state = PULL_TO_REFRESH;
						changeHeaderView();
						headArrow.startAnimation(downAnimation);
					}
				} else if (state == PULL_TO_REFRESH) {
					setSelection(0);
					if (distance <= 0) {
						state = DONE;
						changeHeaderView();
					} else if (distance >= headHeight) {
						state = RELEASE_TO_REFRESH;
						changeHeaderView();
						headArrow.startAnimation(upAnimation);
					}
				} else if (state == DONE) {
					if (distance > 0) {
						state = PULL_TO_REFRESH;
						changeHeaderView();
					}
				}
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					// Padding follows the drag: a 60px header pulled 45px gets top padding -15,
					// showing its lower three quarters.
					headView.setPadding(0, distance - headHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Released before the threshold: the header is simply hidden again.
			if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderView();
			} else if (state == RELEASE_TO_REFRESH) {
				// Released past the threshold: the header stays fully visible with a spinner until
				// the caller calls onRefreshComplete.
				state = REFRESHING;
				changeHeaderView();
				if (onRefreshLoadingMoreListener != null) {
					onRefreshLoadingMoreListener.onRefresh();
				}
			}
			recording = false;
			break;
		}
		// Events are always passed on, so normal scrolling keeps working.
		return super.onTouchEvent(ev);
	}

	/**
	 * 按状态改变header
	 */
	private void changeHeaderView() {
		switch (state) {
		case PULL_TO_REFRESH:
			headProgress.setVisibility(View.GONE);
			headArrow.setVisibility(View.VISIBLE);
			headText.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			headProgress.setVisibility(View.GONE);
			headArrow.setVisibility(View.VISIBLE);
			headText.setText("松开刷新");
			break;
		case REFRESHING:
			headArrow.clearAnimation();
			headArrow.setVisibility(View.GONE);
			headProgress.setVisibility(View.VISIBLE);
			headText.setText("正在刷新...");
			// Zero padding shows the whole header during the refresh.
			headView.setPadding(0, 0, 0, 0);
			break;
		case DONE:
			headArrow.clearAnimation();
			headArrow.setVisibility(View.VISIBLE);
			headProgress.setVisibility(View.GONE);
			headText.setText("下拉刷新");
			headView.setPadding(0, -headHeight, 0, 0);
			break;
		}
	}

	/**
	 * 下拉刷新和加载更多的回调
	 */
	public interface OnRefreshLoadingMoreListener extends DragListViewNoRefresh.OnRefreshLoadingMoreListener {
		// 下拉刷新
		void onRefresh();
	}
}
