package com.miravo.clip.library.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * One station row of the station search list (see StationListViewAdapter).
 */
public class StationCell extends RelativeLayout {

	public StationCell(Context context) {
		super(context);
	}

	/** Shows or hides the row's spinner while the station opens. */
	public void showProgress(boolean show) {
		throw new UnsupportedOperationException("pending");
	}
}
