/*
 * Callbacks that a RecyclerView list uses in edit mode: checking the mode, acting on or clicking
 * positions, and starting drags.
 */
package com.miravo.clip.library.view;

import android.support.v7.widget.RecyclerView;

public interface IEditListener {

	boolean editModeOn();

	void onEditAction(int position);

	boolean upNext(int position);

	void onEditStartDrag(RecyclerView.ViewHolder viewHolder);

	void onEditClick(final int position, boolean addOrRemove);
}
