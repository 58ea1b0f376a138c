/*
 * Same as DragListView, except that the load-more footer starts hidden and only appears once
 * onLoadMoreComplete(false) reports more data.
 */
package com.mp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下拉刷新、上拉(滑到底部或点击底部)加载更多的ListView。
 * 和DragListView不同的是:只有还有更多时才显示底部的加载更多,开始时和没有更多时都隐藏
 */
public class DragListViewFooterGone extends DragListView {

	public DragListViewFooterGone(Context context) {
		super(context);
		// 第一次刷新完成之前不显示
		loadMoreView.setVisibility(View.GONE);
	}

	public DragListViewFooterGone(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Hidden after super has built the footer; onLoadMoreComplete(true) hides it again at the
		// end.
		loadMoreView.setVisibility(View.GONE);
	}

	public DragListViewFooterGone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadMoreView.setVisibility(View.GONE);
	}

	/**
	 * 下拉刷新和加载更多的回调
	 */
	public interface OnRefreshLoadingMoreListener extends DragListView.OnRefreshLoadingMoreListener {
	}
}
