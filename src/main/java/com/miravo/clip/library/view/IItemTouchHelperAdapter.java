/*
 * Receives an item's move from one position to another and its dismissal by position.
 */
package com.miravo.clip.library.view;

public interface IItemTouchHelperAdapter {

	void onItemMove(int fromPosition, int toPosition);

	void onItemDismiss(int position);
}
