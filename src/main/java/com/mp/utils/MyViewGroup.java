/*
 * Lays children out like wrapped text: left to right with a fixed gap, starting a new row when the
 * next child would pass the right edge. onMeasure runs the wrapping once to find the size, and
 * onLayout repeats it against the real bounds, so the two loops must keep the same break rule or
 * children land outside the measured area. Children marked GONE take no space in either pass.
 */
package com.mp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的ViewGroup:子view从左到右排列,一行放不下时放到下一行(搜索的热门词、历史)
 */
public class MyViewGroup extends ViewGroup {

	// 子view之间的间距
	private int spacing;

	public MyViewGroup(Context context) {
		super(context);
		init();
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 8dp in pixels, rounded to the nearest whole pixel: at density 1.5 this is (int) 12.5 =
		// 12, and at 2.0 it is (int) 16.5 = 16.
		spacing = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit, every child fits on one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int usedWidth = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// A child that is first on its row is never wrapped, so one wider than maxWidth gets a
			// row of its own instead of an empty row above it. Example with maxWidth 100 and
			// spacing 8: children of 40 put x at 48, then 96, and the third wraps because 96 + 40
			// > 100.
			if (x > 0 && x + w > maxWidth) {
				// 换行
				height += rowHeight + spacing;
				x = 0;
				rowHeight = 0;
			}
			x += w;
			// Taken before the gap is added, so the trailing spacing of a row does not count; in
			// the example above usedWidth is 88.
			usedWidth = Math.max(usedWidth, x);
			x += spacing;
			rowHeight = Math.max(rowHeight, h);
		}
		height += rowHeight;

		// EXACTLY keeps the parent's width; otherwise the width hugs the widest row plus padding,
		// clamped below to the limit under AT_MOST.
		int width = widthMode == MeasureSpec.EXACTLY ? widthSize
				: usedWidth + getPaddingLeft() + getPaddingRight();
		if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, widthSize);
		}
		height += getPaddingTop() + getPaddingBottom();
		// resolveSize applies the height spec's mode in the same way the width is handled above.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// The same break rule as onMeasure, with the left padding as the row start and the
			// width minus the right padding as the edge.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			// The gap follows every child, including the last on a row, matching how onMeasure
			// advances x.
			x += w + spacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
