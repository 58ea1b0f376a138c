/*
 * Adds a tap-or-scroll load-more footer to a ListView. init inflates the footer and registers the
 * list as its own scroll listener. Reaching the bottom or tapping the footer goes through
 * startLoadMore, which sets loadingMore, shows the spinner and calls onLoadMore. The caller ends
 * each load with onLoadMoreComplete, whose isEnd flag decides whether further loads are allowed.
 */
package com.mp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp.maoguo.R;

/**
 * 没有下拉刷新,只有上拉(滑到底部或点击底部)加载更多的ListView。
 * DragListView在它上面加下拉刷新
 */
public class DragListViewNoRefresh extends ListView implements AbsListView.OnScrollListener {

	private View footView;
	protected View loadMoreView;
	private ProgressBar footProgress;
	private TextView footText;

	// 是否正在加载更多
	protected boolean loadingMore = false;
	// 是否还有更多(第一次加载完成之前没有)
	private boolean canLoadMore = false;

	/**
	 * May be null; startLoadMore then only changes the footer.
	 */
	private OnRefreshLoadingMoreListener onRefreshLoadingMoreListener;

	public DragListViewNoRefresh(Context context) {
		super(context);
		init(context);
	}

	public DragListViewNoRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragListViewNoRefresh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 加载更多的footer
		footView = LayoutInflater.from(context).inflate(R.layout.refresh_footer, this, false);
		loadMoreView = footView.findViewById(R.id.load_more_view);
		footProgress = (ProgressBar) footView.findViewById(R.id.pull_to_load_progress);
		footText = (TextView) footView.findViewById(R.id.pull_to_load_text);
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Not selectable as a list item; taps reach loadMoreView through its own click listener.
		addFooterView(footView, null, false);

		// Setting another scroll listener on this list would replace this one and stop loads at
		// the bottom.
		setOnScrollListener(this);
	}

	/**
	 * 设置加载更多的监听
	 */
	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		onRefreshLoadingMoreListener = listener;
	}

	/**
	 * 数据重新加载完成(没有下拉的header,只结束正在进行的加载更多)
	 */
	public void onRefreshComplete() {
		loadingMore = false;
		footProgress.setVisibility(View.GONE);
		footText.setText("加载更多");
	}

	/**
	 * 加载更多完成
	 * @param isEnd true:没有更多了,隐藏加载更多;false:还可以继续加载
	 */
	public void onLoadMoreComplete(boolean isEnd) {
		loadingMore = false;
		// Also enables loading for the first time, since canLoadMore starts false.
		canLoadMore = !isEnd;
		footProgress.setVisibility(View.GONE);
		footText.setText("加载更多");
		loadMoreView.setVisibility(isEnd ? View.GONE : View.VISIBLE);
	}

	protected void startLoadMore() {
		// Blocks a second request while one is running, and any load before the first
		// onLoadMoreComplete(false).
		if (loadingMore || !canLoadMore) {
			return;
		}
		loadingMore = true;
		footProgress.setVisibility(View.VISIBLE);
		footText.setText("正在加载...");
		if (onRefreshLoadingMoreListener != null) {
			onRefreshLoadingMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	/**
	 * 加载更多的回调
	 */
	public interface OnRefreshLoadingMoreListener {
		// 加载更多
		void onLoadMore();
	}
}
