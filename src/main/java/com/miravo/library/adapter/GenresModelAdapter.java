/*
 * Fetches genres by starting a new GenresTask, bound to the listener given at construction, for
 * each get call.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IGenresModel;
import com.miravo.library.Iadapter.IGenresModelCallback;
import com.miravo.library.task.GenresTask;
import com.miravo.library.utility.General;

public class GenresModelAdapter implements IGenresModel {
	private IGenresModelCallback mGenresListener = null;

	public GenresModelAdapter(IGenresModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {}

		mGenresListener =  listener;
	}

	/* IGenresModel Methods */

	@Override
	public void get(String url) {
		// Log
		try {
			// No URL check follows, unlike the post adapters, so any URL value, even null, reaches
			// the task.
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new GenresTask(mGenresListener).execute(String.valueOf(0), url);
	}
}
