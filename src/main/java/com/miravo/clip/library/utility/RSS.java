package com.miravo.clip.library.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.miravo.clip.library.adapter.IRSSAdapter;
import com.miravo.clip.library.adapter.IRSSCallback;
import com.miravo.library.utility.General;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Fetches and parses an RSS feed, at most maxItems items, off the UI thread with the IRSSAdapter
 * named by class, then hands the items (null on failure) to the callback on the UI thread.
 */
public class RSS {
	private final IRSSCallback mCallback;

	public RSS(IRSSCallback callback) {
		mCallback = callback;
	}

	public void fetchRSS(final Context context, final String adapterClassName, final String url, final String maxItems) {
		try{General.Log.v();}catch(Exception e){}
		new AsyncTask<Void, Void, Vector<JSONObject>>() {
			@Override
			protected Vector<JSONObject> doInBackground(Void... voids) {
				try {
					IRSSAdapter adapter = (IRSSAdapter)Class.forName(adapterClassName).newInstance();
					InputStream rawRSS = adapter.fetchRSS(context, url);
					if (rawRSS == null) {
						return null;
					}
					try {
						return adapter.parseRSS(rawRSS, Integer.parseInt(maxItems));
					} finally {
						rawRSS.close();
					}
				} catch (Exception e) {
					try{General.Log.w(e.getMessage());}catch(Exception ce){}
					return null;
				}
			}

			@Override
			protected void onPostExecute(Vector<JSONObject> rssFeedItems) {
				mCallback.onRSS(rssFeedItems);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
