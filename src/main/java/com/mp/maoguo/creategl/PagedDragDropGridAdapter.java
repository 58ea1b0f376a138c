package com.mp.maoguo.creategl;

import android.view.View;

/**
 * 配合PagedDragDropGrid用于提供数据的接口
 */
public interface PagedDragDropGridAdapter {
		
    /**
     *  Drop zone location values
     */
    int AUTOMATIC = -1;
	
    int TOP = 1;
	
    int BOTTOM = 2;
	
    /**
     *  @return The total number of pages.
     */
    int pageCount();
	
    /**
     *  @param page The page we want the number of items.
     *  @return The total number of items in the page passed.
     */
    int itemCountInPage(int page);
	
    /**
     *  @return The total number of columns for every page.
     */
    int columnCount();
	
    /**
     *  @return The total number of rows for every page.
     */
    int rowCount();
	
    /**
     * Return the single view to render in the specified position of the specified page.
     *  @param page The page of the grid
     *  @param position The position inside the page of the single View object
     *  @return The single View object to be rendered
     */
    View view(int page, int position);
	
    /**
     * Swaps two items inside the same page.
     * @param page The page of the two swapping items
     * @param position1 The position inside the page of the first item
     * @param position2 The position inside the page of the second item
     */
    void swapItems(int page, int position1, int position2);
	
    /**
     * Removes an item from a page.
     * @param page The page where the item is removed
     * @param position The position inside the page of the removed item
     */
    void deleteItem(int page, int position);

    /**
     * Moves an item to the next page.
     *  @param page The page of the item
     *  @param position The position inside the page of the item
     */
    void moveItemToNextPage(int page, int position);

    /**
     *  Moves an item to the previous page.
     *  @param page The page of the item
     *  @param position The position inside the page of the item
     */
    void moveItemToPreviousPage(int page, int position);
	
    /**
     *  @return The position of the removal drop zone in a page: TOP, BOTTOM or AUTOMATIC.
     */
    int deleteDropZoneLocation();
	
    /**
     *  @return Whether the removal drop zone is shown.
     */
    boolean showRemoveDropZone();
	
    void printLayout();
}
