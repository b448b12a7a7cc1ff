/*
 * Returns lyrics for a URL. They come from a local JSON cache kept in LocalModel when an entry for
 * that exact URL exists, and otherwise are fetched over HTTP and appended to that cache.
 * doInBackground tries getCachedLyrics first and calls loadHttpResponse only on a miss. mCached
 * records a hit so onPostExecute can tell the listener where the text came from. Exceptions during
 * the fetch are published as progress and reported to the listener wrapped with the URL.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ILyricsModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

public class LyricsTask extends ClipTask<String>
{
	/**
	 * Set only by a cache hit; it stays false for network results and for each retry task, which
	 * is a new instance.
	 */
	private boolean mCached;
	
	protected ILyricsModelCallback mLyricsListener = null;
	private String mLyricsURL;

	public LyricsTask(ILyricsModelCallback fm)
	{
		super();

		mLyricsListener = fm;
	}

	@Override
	protected String doInBackground(String... strings) {
		super.doInBackground(strings);

		try{
			General.Log.v();
		} catch (Exception e){}

		mLyricsURL = strings[1];

		String result = null;
		try {
			if (mLyricsURL != null)
			{
				result = getCachedLyrics();
				if (result == null)
				{
					result = loadHttpResponse();
				}
			}
		} catch(Exception E) {
			publishProgress(E);
			result = null;
		}
		return result;
	}

	private String getCachedLyrics()
	{
		try{
			General.Log.v();
		} catch (Exception e){}

		String result = null;
		
		try {
			String responseStr = LocalModel.getLyrics();
			if (responseStr != null)
			{
				// The cache is a JSON array of objects with url and lyrics keys, and the first
				// entry whose url equals mLyricsURL wins. Unparsable cache text or an entry
				// missing a key ends the search with null, so the lyrics are fetched again.
				JSONArray responseArray = new JSONArray(responseStr);
				for (int i=0;i<responseArray.length();i++) 
				{
					JSONObject jObject = responseArray.getJSONObject(i);
					if (jObject != null)
					{
						String url = jObject.getString("url");
						if (url.equals(mLyricsURL))
						{
							mCached = true;
							result = jObject.getString("lyrics");
							break;
						}
					}
				}
			}
		} catch(Exception E) {
			result = null;
		}
		return result;
	}

	private void setCachedLyrics(String lyrics)
	{
		try{
			General.Log.v();
		} catch (Exception e){}

		try {
			// A null result from a failed request is not stored. New entries are appended, and
			// this runs only after getCachedLyrics found no entry for the URL.
			if (lyrics != null)
			{
				String responseStr = LocalModel.getLyrics();
				JSONArray array;
				
				if (responseStr == null)
					array = new JSONArray();
				else
					array = new JSONArray(responseStr);
				
				JSONObject jObject = new JSONObject();
				jObject.put("url", mLyricsURL);
				jObject.put("lyrics", lyrics);
				
				array.put(jObject);
				LocalModel.setLyrics(array.toString());
			}
		} catch(Exception E) {
		}
	}
			
	private String loadHttpResponse() throws Exception {
		try{
			General.Log.v();
		} catch (Exception e){}

		String result = null;
		try
		{
			if (prepareHttpURLConnection())
			{
				result = (super.getRequest()) ? super.getResponse() : null;
				setCachedLyrics(result);
			}
		}
		finally
		{
			super.closeConnection();
		}
		return result;
	}

	private boolean prepareHttpURLConnection() throws Exception{
		try{
			General.Log.v();
		} catch (Exception e){}

		// The URL is used as given, with no app key or device id substituted into it.
		return super.prepareHttpURLConnection(mLyricsURL,null);
	}

	@Override
	protected void retry() throws Exception {
		try{
			General.Log.w();
		} catch (Exception e){}

		if (isRetryable())
		{
			LyricsTask task = new LyricsTask(mLyricsListener);
			task.execute(String.valueOf(super.getRetryCount() ), mLyricsURL);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		try{
			General.Log.e();
		} catch (Exception e){}

		if (mLyricsListener != null)
		{
			// If exception occurs
			if (values[0] instanceof Exception)
			{
				Exception E = new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)values[0]);
				mLyricsListener.onLyricsException(E);
			}
		}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try{
			General.Log.v();
		} catch (Exception e){}

		if (mLyricsListener != null)
		{
			mLyricsListener.onLyricsResult(s,mCached);
		}
	}
}
