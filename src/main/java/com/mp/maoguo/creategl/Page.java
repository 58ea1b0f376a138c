/*
 * Keeps one page's items in display order; setItems swaps in the given list itself rather than
 * copying it.
 */
package com.mp.maoguo.creategl;

import java.util.ArrayList;
import java.util.List;

/**
 * 网格的一页，按顺序保存该页的项
 */
public class Page {

	private List<Item> items = new ArrayList<Item>();

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public void addItem(Item item) {
		items.add(item);
	}
}
