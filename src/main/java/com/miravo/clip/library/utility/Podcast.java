/*
 * Each fetch call builds a new AsyncTask on the thread pool, so several fetches can run at once,
 * and each one reports to the single callback given to the constructor. The adapter is created by
 * reflection for each fetch and is not shared. Any failure, including an unknown class name,
 * reaches the callback as null rather than as an exception.
 */
package com.miravo.clip.library.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.miravo.clip.library.adapter.IPodcastAdapter;
import com.miravo.library.utility.General;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Fetches and parses a podcast feed (or a category's list of shows) off the UI thread with the
 * IPodcastAdapter named by class, then hands the episodes or shows (null on failure) to the
 * callback on the UI thread.
 */
public class Podcast {
	private final IPodcastCallback mCallback;

	public Podcast(IPodcastCallback callback) {
		mCallback = callback;
	}

	public void fetchPodcasts(final Context context, final String adapterClassName, final String url) {
		try{General.Log.v();}catch(Exception e){}
		new AsyncTask<Void, Void, Vector<JSONObject>>() {
			@Override
			protected Vector<JSONObject> doInBackground(Void... voids) {
				try {
					// The class must have a no-argument constructor and implement IPodcastAdapter;
					// otherwise the catch below turns the error into a null result.
					IPodcastAdapter adapter = (IPodcastAdapter)Class.forName(adapterClassName).newInstance();
					InputStream rawPodcasts = adapter.fetchPodcasts(context, url);
					// A null stream means nothing was fetched, so the callback gets null without
					// any parsing.
					if (rawPodcasts == null) {
						return null;
					}
					try {
						return adapter.parsePodcasts(rawPodcasts);
					} finally {
						// Closes the stream whether parsePodcasts returns or throws.
						rawPodcasts.close();
					}
				} catch (Exception e) {
					try{General.Log.w(e.getMessage());}catch(Exception ce){}
					return null;
				}
			}

			@Override
			protected void onPostExecute(Vector<JSONObject> podcasts) {
				// Runs on the UI thread; podcasts is null after any failure.
				mCallback.onPodcasts(podcasts);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void fetchCategories(final Context context, final String adapterClassName, final String url) {
		try{General.Log.v();}catch(Exception e){}
		new AsyncTask<Void, Void, Vector<JSONObject>>() {
			@Override
			protected Vector<JSONObject> doInBackground(Void... voids) {
				try {
					IPodcastAdapter adapter = (IPodcastAdapter)Class.forName(adapterClassName).newInstance();
					// The fetched stream goes straight to parseCategories, and anything either
					// call throws ends as a null result.
					return adapter.parseCategories(adapter.fetchCategories(context, url));
				} catch (Exception e) {
					try{General.Log.w(e.getMessage());}catch(Exception ce){}
					return null;
				}
			}

			@Override
			protected void onPostExecute(Vector<JSONObject> categories) {
				// Runs on the UI thread; categories is null after any failure.
				mCallback.onCategories(categories);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
