/*
 * Callback receiving the PagedDragDropGrid and the number of its new page.
 */
package com.mp.maoguo.creategl;

/**
 * 分页改变时调用
 */
public interface OnPageChangedListener {

	void onPageChanged(PagedDragDropGrid pagedDDGrid, int pageNumber);
}
