/*
 * Presents a List of Page to PagedDragDropGrid and applies the grid's edits (swap, delete, move
 * between pages) directly to those lists. The caller's list therefore reflects every change
 * without copying. Text items become EditTexts that write typed text back into their Item, and
 * image items become center-cropped ImageViews. The grid calls view() again for every item each
 * time it rebuilds its children.
 */
package com.mp.maoguo.creategl;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.List;

/**
 * 攻略内容网格的数据适配器：直接操作活动里的 pages 列表，
 * 文字项显示为可编辑的文本框（输入内容存入 Item 的 name），图片项显示其图片
 */
public class ExamplePagedDragDropGridAdapter implements PagedDragDropGridAdapter {

	private static final String TAG = "ExamplePagedDragDropGridAdapter";
	// 每页列数
	private static final int COLUMNS = 2;

	private Context context;
	private PagedDragDropGrid gridview;
	private List<Page> pages;

	public ExamplePagedDragDropGridAdapter(Context context,
			PagedDragDropGrid gridview, List<Page> pages) {
		this.context = context;
		this.gridview = gridview;
		this.pages = pages;
	}

	@Override
	public int pageCount() {
		return pages.size();
	}

	private List<Item> itemsInPage(int page) {
		return pages.get(page).getItems();
	}

	@Override
	public int itemCountInPage(int page) {
		return itemsInPage(page).size();
	}

	@Override
	public int columnCount() {
		return COLUMNS;
	}

	/**
	 * 行数随内容增长：能放下最满的一页，至少一行
	 */
	@Override
	public int rowCount() {
		// Ceiling division per page, with the maximum taken over all pages. With 2 columns, 5
		// items need (5 + 1) / 2 = 3 rows. No pages, or only empty pages, still give 1 row.
		int rows = 1;
		for (int i = 0; i < pages.size(); i++) {
			int count = itemCountInPage(i);
			int need = (count + COLUMNS - 1) / COLUMNS;
			if (need > rows) {
				rows = need;
			}
		}
		return rows;
	}

	@Override
	public View view(int page, int position) {
		final Item item = itemsInPage(page).get(position);
		// A null drawable marks a text item.
		if (item.getDrawable() == null) {
			// 文字项
			EditText text = new EditText(context);
			text.setText(item.getName());
			text.setHint("输入文字");
			text.setGravity(Gravity.TOP | Gravity.LEFT);
			text.setTextSize(14);
			text.setTextColor(Color.parseColor("#333333"));
			text.setBackgroundColor(Color.WHITE);
			// Writes each edit back into the Item, so the text survives when the grid discards
			// this view and creates a new one after a drag.
			text.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					item.setName(s.toString());
				}
			});
			return text;
		}
		// 图片项
		ImageView image = new ImageView(context);
		image.setScaleType(ScaleType.CENTER_CROP);
		image.setBackgroundColor(Color.WHITE);
		image.setImageDrawable(item.getDrawable());
		return image;
	}

	@Override
	public void swapItems(int page, int position1, int position2) {
		// Both positions must exist in the page. The grid only passes indices below the page's
		// item count.
		List<Item> items = itemsInPage(page);
		Item item1 = items.get(position1);
		items.set(position1, items.get(position2));
		items.set(position2, item1);
	}

	@Override
	public void deleteItem(int page, int position) {
		// remove(int) shifts the later items of the page down by one index.
		itemsInPage(page).remove(position);
	}

	/**
	 * 移到下一页的末尾
	 */
	@Override
	public void moveItemToNextPage(int page, int position) {
		// Does nothing on the last page. The item is appended, so it becomes the last index of the
		// next page; the grid relies on that when it sets draggedPosition to count - 1.
		if (page + 1 < pages.size()) {
			Item item = itemsInPage(page).remove(position);
			itemsInPage(page + 1).add(item);
		}
	}

	/**
	 * 移到上一页的末尾
	 */
	@Override
	public void moveItemToPreviousPage(int page, int position) {
		// Does nothing on the first page. Otherwise the item is appended to the end of the
		// previous page.
		if (page > 0) {
			Item item = itemsInPage(page).remove(position);
			itemsInPage(page - 1).add(item);
		}
	}

	@Override
	public int deleteDropZoneLocation() {
		// AUTOMATIC lets the grid place the delete zone at the edge away from the touch point.
		return AUTOMATIC;
	}

	@Override
	public boolean showRemoveDropZone() {
		return true;
	}

	@Override
	public void printLayout() {
		// Logs every page, position, id and name in order.
		Log.i(TAG, "current page " + gridview.currentPage());
		for (int i = 0; i < pages.size(); i++) {
			List<Item> items = itemsInPage(i);
			for (int j = 0; j < items.size(); j++) {
				Log.i(TAG, "page " + i + " position " + j + ": "
						+ items.get(j).getId() + " " + items.get(j).getName());
			}
		}
	}
}
