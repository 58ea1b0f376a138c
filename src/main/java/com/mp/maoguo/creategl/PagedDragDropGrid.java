/*
 * Lays out the adapter's views on a horizontal strip of pages, each as wide as the grid, and shows
 * the current page through scrollX. Touches go through onInterceptTouchEvent and onTouchEvent. A
 * down records the start; a sideways move past touch slop scrolls pages, which snap to the nearest
 * page on release; a still release is a tap; and a child's long click starts a drag. While a drag
 * is running, every event goes to onDragEvent. The adapter is changed on edge page moves and on
 * drop, and after each change all child views are rebuilt from the adapter.
 */
package com.mp.maoguo.creategl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页的拖拽网格：数据来自 PagedDragDropGridAdapter，每页 columnCount x rowCount 项，
 * 各页横向排列，横向滑动翻页。长按一项开始拖动：放到同页的另一项上两者交换，
 * 拖到左右边缘移到上一页/下一页，放到删除区（适配器要求显示时）删除。
 * 翻页时通知 OnPageChangedListener。
 */
public class PagedDragDropGrid extends ViewGroup implements View.OnLongClickListener {

	private PagedDragDropGridAdapter adapter;
	private OnClickListener clickListener;
	private OnPageChangedListener pageChangedListener;
	private int currentPage = 0;

	// 适配器给出的视图，以及各自所在的页和页内位置
	private List<View> views = new ArrayList<View>();
	private List<Integer> viewPages = new ArrayList<Integer>();
	private List<Integer> viewPositions = new ArrayList<Integer>();
	/**
	 * Set in onMeasure. Cells are square, each is grid width divided by columns, and each child is
	 * inset by gap on every side.
	 */
	private int cellWidth = 0;
	private int cellHeight = 0;
	private int gap;

	// 删除区
	private TextView deleteZone;
	private int deleteZoneHeight;
	/**
	 * In the grid's unscrolled coordinates; chosen when the zone is shown.
	 */
	private int deleteZoneTop = 0;

	// 正在拖动的项
	private View draggedView;
	private int draggedPage = -1;
	private int draggedPosition = -1;
	// 触点（网格自身坐标，不含滚动）
	private int touchX = 0;
	private int touchY = 0;
	// 拖到边缘换页后手指仍停在边缘（只换一次页）
	private boolean atEdge = false;

	// 翻页滑动
	private Scroller scroller;
	private int touchSlop;
	private float downX;
	private float downY;
	/**
	 * scrollX at touch down. Page swiping moves relative to it.
	 */
	private int downScrollX;
	private boolean scrolling = false;
	/**
	 * Set by any movement beyond touch slop; it suppresses the tap on release.
	 */
	private boolean moved = false;

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Converts 3 dp and 48 dp to pixels. At density 2.0 the gap is 6 px and the zone is 96 px
		// high.
		gap = (int) (3 * density);
		deleteZoneHeight = (int) (48 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);
		deleteZone = new TextView(context);
		deleteZone.setText("拖到这里删除");
		deleteZone.setTextColor(Color.WHITE);
		deleteZone.setTextSize(16);
		deleteZone.setGravity(Gravity.CENTER);
		deleteZone.setBackgroundColor(Color.parseColor("#DDE8505B"));
		// The zone is an ordinary child that addChildViews re-adds after the item views, and it
		// stays hidden until a drag begins.
		deleteZone.setVisibility(GONE);
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		addChildViews();
	}

	/**
	 * 数据改变后重新生成各项
	 */
	public void notifyDataSetChanged() {
		// Discards and recreates every child, so any view state must live in the adapter's data.
		addChildViews();
	}

	/**
	 * 点击某一项时调用，参数为该项的视图
	 */
	public void setClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		this.pageChangedListener = listener;
	}

	public int currentPage() {
		return currentPage;
	}

	/**
	 * 恢复到指定页（如界面重建后）
	 */
	public void restoreCurrentPage(int page) {
		// Jumps without animation. If the width is still 0 this scrolls to 0, and onLayout later
		// scrolls to currentPage * width.
		currentPage = page;
		scroller.forceFinished(true);
		scrollTo(currentPage * getWidth(), 0);
		requestLayout();
	}

	private void addChildViews() {
		// Everything is removed, so the delete zone is re-added last each time, and each item view
		// gets this grid as its long-click listener.
		removeAllViews();
		views.clear();
		viewPages.clear();
		viewPositions.clear();
		if (adapter != null) {
			for (int page = 0; page < adapter.pageCount(); page++) {
				for (int position = 0; position < adapter.itemCountInPage(page); position++) {
					View view = adapter.view(page, position);
					view.setOnLongClickListener(this);
					views.add(view);
					viewPages.add(page);
					viewPositions.add(position);
					addView(view);
				}
			}
			// Clamps a page that no longer exists. With 2 pages and currentPage 3 it becomes 1,
			// and with no pages it becomes 0.
			if (currentPage > adapter.pageCount() - 1) {
				currentPage = Math.max(0, adapter.pageCount() - 1);
			}
		}
		addView(deleteZone);
	}

	private View viewAt(int page, int position) {
		for (int i = 0; i < views.size(); i++) {
			// Returns null when no child has that page and position.
			if (viewPages.get(i) == page && viewPositions.get(i) == position) {
				return views.get(i);
			}
		}
		return null;
	}

	private int columns() {
		// Never below 1, which keeps the cell-width and position divisions from dividing by zero.
		return adapter == null ? 1 : Math.max(1, adapter.columnCount());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int rows = adapter == null ? 1 : Math.max(1, adapter.rowCount());
		// With a width of 720 and 2 columns the cells are 360 square. With a 6 px gap each child
		// is measured 348 by 348, and the height asks for rows * 360, subject to the parent's
		// spec.
		cellWidth = width / columns();
		cellHeight = cellWidth;
		int height = resolveSize(rows * cellHeight, heightMeasureSpec);
		int childWidth = MeasureSpec.makeMeasureSpec(
				Math.max(0, cellWidth - 2 * gap), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(
				Math.max(0, cellHeight - 2 * gap), MeasureSpec.EXACTLY);
		for (View view : views) {
			view.measure(childWidth, childHeight);
		}
		deleteZone.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(deleteZoneHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pageWidth = r - l;
		// Snaps to the current page only while no drag, swipe or animation runs, so layout passes
		// during a gesture do not jump the view.
		if (draggedView == null && !scrolling && scroller.isFinished()) {
			scrollTo(currentPage * pageWidth, 0);
		}
		int columns = columns();
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (view == draggedView) {
				layoutDraggedView();
				continue;
			}
			int position = viewPositions.get(i);
			// With pageWidth 720, cell 360 and gap 6, page 1 position 3 gives left = 720 + 360 + 6
			// = 1086 and top = 360 + 6 = 366.
			int left = viewPages.get(i) * pageWidth + (position % columns) * cellWidth + gap;
			int top = (position / columns) * cellHeight + gap;
			view.layout(left, top, left + view.getMeasuredWidth(),
					top + view.getMeasuredHeight());
		}
		if (deleteZone.getVisibility() != GONE) {
			// Laid out at the current scrollX, so the zone spans the visible page.
			deleteZone.layout(getScrollX(), deleteZoneTop, getScrollX() + pageWidth,
					deleteZoneTop + deleteZoneHeight);
		}
	}

	/**
	 * 被拖动的项跟随手指
	 */
	private void layoutDraggedView() {
		if (draggedView == null) {
			return;
		}
		int width = draggedView.getMeasuredWidth();
		int height = draggedView.getMeasuredHeight();
		// touchX excludes scrolling, so scrollX is added; the view is centred under the finger.
		int left = getScrollX() + touchX - width / 2;
		int top = touchY - height / 2;
		draggedView.layout(left, top, left + width, top + height);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	/**
	 * 长按开始拖动
	 */
	@Override
	public boolean onLongClick(View v) {
		int index = views.indexOf(v);
		// Ignores views that are not items, and any long click while a drag is already running.
		if (index == -1 || draggedView != null) {
			return false;
		}
		// touchX and touchY come from the last down or move. If that point is outside v, the drag
		// starts from v's centre instead.
		int x = touchX + getScrollX();
		if (x < v.getLeft() || x >= v.getRight() || touchY < v.getTop()
				|| touchY >= v.getBottom()) {
			// 没有记下按下的位置时取该项中心
			touchX = (v.getLeft() + v.getRight()) / 2 - getScrollX();
			touchY = (v.getTop() + v.getBottom()) / 2;
		}
		draggedPage = viewPages.get(index);
		draggedPosition = viewPositions.get(index);
		atEdge = false;
		if (getParent() != null) {
			// Keeps a scrolling parent from taking the drag gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (adapter.showRemoveDropZone()) {
			showDeleteZone();
		}
		startDragging(v);
		return true;
	}

	private void startDragging(View v) {
		draggedView = v;
		draggedView.setAlpha(0.6f);
		// bringToFront moves the view to the end of the children, so it draws above the others.
		// requestLayout lets onLayout place it through layoutDraggedView.
		draggedView.bringToFront();
		requestLayout();
	}

	private void showDeleteZone() {
		Rect visible = new Rect();
		// Uses the part of the grid that is visible on screen, so the zone sits where the user can
		// see it. If no part is visible, the full bounds are used.
		if (!getLocalVisibleRect(visible)) {
			visible.set(0, 0, getWidth(), getHeight());
		}
		int location = adapter.deleteDropZoneLocation();
		if (location == PagedDragDropGridAdapter.AUTOMATIC) {
			// 放在远离被拖动项的一边
			location = touchY < visible.centerY() ? PagedDragDropGridAdapter.BOTTOM
					: PagedDragDropGridAdapter.TOP;
		}
		if (location == PagedDragDropGridAdapter.TOP) {
			deleteZoneTop = visible.top;
		} else {
			deleteZoneTop = visible.bottom - deleteZoneHeight;
		}
		deleteZone.setVisibility(VISIBLE);
		deleteZone.bringToFront();
	}

	private boolean onDeleteZone(int y) {
		// Only y is checked, because the zone spans the full width.
		return deleteZone.getVisibility() == VISIBLE && y >= deleteZoneTop
				&& y < deleteZoneTop + deleteZoneHeight;
	}

	private void dragTo(int x, int y) {
		touchX = x;
		touchY = y;
		int width = getWidth();
		// The edges are the outer tenths of the width. With a width of 720, x < 72 moves the item
		// to the previous page and x > 648 to the next. atEdge allows one page change until the
		// finger leaves the band.
		int edge = width / 10;
		if (x < edge) {
			if (!atEdge && draggedPage > 0) {
				atEdge = true;
				moveDraggedToPage(draggedPage - 1);
			}
		} else if (x > width - edge) {
			if (!atEdge && draggedPage < adapter.pageCount() - 1) {
				atEdge = true;
				moveDraggedToPage(draggedPage + 1);
			}
		} else {
			atEdge = false;
		}
		layoutDraggedView();
	}

	/**
	 * 把被拖动的项移到相邻页（放在该页末尾），继续拖动
	 */
	private void moveDraggedToPage(int page) {
		// The adapter appends the item, so its new position is the last index of that page.
		if (page > draggedPage) {
			adapter.moveItemToNextPage(draggedPage, draggedPosition);
		} else {
			adapter.moveItemToPreviousPage(draggedPage, draggedPosition);
		}
		draggedPage = page;
		draggedPosition = adapter.itemCountInPage(page) - 1;
		// All children are rebuilt and the page is shown without animation. setCurrentPage
		// notifies the listener.
		addChildViews();
		scroller.forceFinished(true);
		scrollTo(page * getWidth(), 0);
		setCurrentPage(page);
		if (deleteZone.getVisibility() == VISIBLE) {
			deleteZone.bringToFront();
		}
		// addChildViews created new views, so the drag continues on the new view that viewAt finds
		// for the item.
		startDragging(viewAt(draggedPage, draggedPosition));
	}

	/**
	 * 松手：在删除区上则删除，在同页另一项上则交换；
	 * 刚换页、手指还停在边缘时只留在新页末尾
	 */
	private void drop() {
		// The delete zone wins over a swap. A drop while the finger is still in the edge band
		// keeps the item at the end of the new page.
		if (onDeleteZone(touchY)) {
			adapter.deleteItem(draggedPage, draggedPosition);
		} else if (!atEdge) {
			// Converts to page-local x. With width 720, scrollX 720, draggedPage 1 and touchX 400,
			// the local x is 400, which is column 1.
			int target = positionAt(touchX + getScrollX() - draggedPage * getWidth(), touchY);
			if (target != -1 && target != draggedPosition) {
				adapter.swapItems(draggedPage, draggedPosition, target);
			}
		}
		stopDragging();
	}

	private void stopDragging() {
		// The drag state is cleared before the rebuild, so the new views are laid out normally at
		// full opacity. A cancel keeps any page moves already made.
		draggedView = null;
		draggedPage = -1;
		draggedPosition = -1;
		deleteZone.setVisibility(GONE);
		addChildViews();
	}

	/**
	 * 被拖动项所在页中，页内坐标 (x, y) 处已有项的位置，没有则为 -1
	 */
	private int positionAt(int x, int y) {
		// With 360 px cells and 2 columns, (400, 370) is column 1, row 1, giving position 3. On a
		// page holding only 3 items that becomes -1.
		if (x < 0 || y < 0 || cellWidth == 0 || cellHeight == 0) {
			return -1;
		}
		int column = x / cellWidth;
		if (column >= columns()) {
			return -1;
		}
		int position = (y / cellHeight) * columns() + column;
		return position < adapter.itemCountInPage(draggedPage) ? position : -1;
	}

	private void setCurrentPage(int page) {
		// Notifies only on a real change.
		if (page != currentPage) {
			currentPage = page;
			if (pageChangedListener != null) {
				pageChangedListener.onPageChanged(this, page);
			}
		}
	}

	private void scrollToPage(int page) {
		// Animates from the current scroll to the page offset over 300 ms; computeScroll advances
		// the animation on each draw.
		int dx = page * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, 300);
		invalidate();
		setCurrentPage(page);
	}

	private void onDragEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragTo((int) ev.getX(), (int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			// Takes the final point from the up event, which can differ from the last move.
			touchX = (int) ev.getX();
			touchY = (int) ev.getY();
			drop();
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDragging();
			break;
		}
	}

	private void startTouch(MotionEvent ev) {
		// Stops a running page animation, so the finger takes over at the current scroll.
		scroller.forceFinished(true);
		downX = ev.getX();
		downY = ev.getY();
		downScrollX = getScrollX();
		touchX = (int) downX;
		touchY = (int) downY;
		scrolling = false;
		moved = false;
	}

	/**
	 * 横向移动超过阈值且有多页时开始翻页滑动
	 */
	private boolean startScrollIfSideways(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// Any direction sets moved. Swiping needs more than one page and a mostly horizontal move,
		// and once it starts, returning true takes the events away from the children.
		if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
			moved = true;
		}
		if (adapter != null && adapter.pageCount() > 1
				&& Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			scrolling = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return scrolling;
	}

	private void endScroll() {
		scrolling = false;
		int width = getWidth();
		// Rounds to the nearest page. With width 720, scrollX 1100 gives (1100 + 360) / 720 = 2,
		// which is then clamped to 0 through pageCount - 1.
		int page = width == 0 ? 0 : (getScrollX() + width / 2) / width;
		page = Math.max(0, Math.min(page, adapter.pageCount() - 1));
		scrollToPage(page);
	}

	/**
	 * 轻点某一项时交给 clickListener
	 */
	private void tap(MotionEvent ev) {
		if (clickListener == null) {
			return;
		}
		// Hit-tests in content coordinates. The first matching item gets the click; the delete
		// zone is not among the views.
		int x = (int) ev.getX() + getScrollX();
		int y = (int) ev.getY();
		for (View view : views) {
			if (x >= view.getLeft() && x < view.getRight() && y >= view.getTop()
					&& y < view.getBottom()) {
				clickListener.onClick(view);
				return;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// During a drag the grid consumes every event, and the children receive none.
		if (draggedView != null) {
			onDragEvent(ev);
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The down is not intercepted, so the children still get it; their long clicks start
			// drags.
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			return startScrollIfSideways(ev);
		case MotionEvent.ACTION_UP:
			// When a child handles the gesture, the up arrives here rather than in onTouchEvent,
			// so taps are detected here as well.
			if (!moved) {
				tap(ev);
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (draggedView != null) {
			onDragEvent(ev);
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (scrolling || startScrollIfSideways(ev)) {
				// Clamps the scroll between the first and last page. Three pages of 720 allow 0
				// through 1440.
				int max = Math.max(0, adapter.pageCount() - 1) * getWidth();
				int x = downScrollX + (int) (downX - ev.getX());
				scrollTo(Math.max(0, Math.min(x, max)), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (scrolling) {
				endScroll();
			} else if (!moved) {
				tap(ev);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				// A cancelled swipe also snaps to the nearest page.
				endScroll();
			}
			break;
		}
		// Returns true to keep receiving the rest of the gesture.
		return true;
	}
}
