/*
 * Fetches lyrics by starting a new LyricsTask, bound to the listener given at construction, for
 * each get call.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ILyricsModel;
import com.miravo.library.Iadapter.ILyricsModelCallback;
import com.miravo.library.task.LyricsTask;
import com.miravo.library.utility.General;

public class LyricsModelAdapter implements ILyricsModel {
	private ILyricsModelCallback mLyricsListener = null;

	public LyricsModelAdapter(ILyricsModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {}

		mLyricsListener =  listener;
	}

	/* ILyricsModel Methods */

	@Override
	public void get(String url) {
		// Log
		try {
			// The URL is passed on unchecked, so a null or empty value still starts a task.
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new LyricsTask(mLyricsListener).execute(String.valueOf(0), url);
	}
}
