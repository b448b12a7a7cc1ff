/*
 * Fetches the podcast shows in the background, the same way the configuration task does. The
 * second parameter is a URL template, filled with the URL-encoded app key and device id, and the
 * request goes through the inherited connection, which the finally block closes. Exceptions travel
 * through publishProgress to onProgressUpdate, which adds the URL and hands them to the podcast
 * listener. onPostExecute passes the response, or null, to onPodcastResult. When the base class
 * allows it, retry re-runs with the next count, the same listener and the same template.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IPodcastModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/**
 * GETs the podcast shows from a URL template filled with the app key and device id.
 */
public class PodcastTask extends ClipTask<String>
{
	private String mPodcastURL;

	protected IPodcastModelCallback mPodcastListener = null;

	public PodcastTask(IPodcastModelCallback fm)
	{
		super();

		mPodcastListener = fm;
	}

	@Override
	protected String doInBackground(String... strings) {
		super.doInBackground(strings);

		try{
			General.Log.v();
		} catch (Exception e){}

		mPodcastURL = strings[1];

		String result = null;
		try {
			// With no template no request is made, and the null result still reaches the listener.
			if (mPodcastURL != null)
			{
				result = loadHttpResponse();
			}
		} catch(Exception E) {
			publishProgress(E);
			result = null;
		}
		return result;
	}

	private String loadHttpResponse() throws Exception {
		try{
			General.Log.v();
		} catch (Exception e){}

		String result = null;
		try
		{
			if (prepareHttpURLConnection())
				result = (super.getRequest()) ? super.getResponse() : null;
		}
		finally
		{
			// Runs even when preparing or sending throws, so a failed attempt leaves no open
			// connection.
			super.closeConnection();
		}
		return result;
	}

	private boolean prepareHttpURLConnection() throws Exception{
		try{
			General.Log.v();
		} catch (Exception e){}

		String replaceUrl = String.format(mPodcastURL,
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		return super.prepareHttpURLConnection(replaceUrl, false);
	}

	@Override
	protected void retry() throws Exception {
		try{
			General.Log.w();
		} catch (Exception e){}

		if (isAuthorized())
		{
			if (isRetryable())
			{
				PodcastTask task = new PodcastTask(mPodcastListener);
				// The count goes first as a string, matching the parameter order that
				// doInBackground reads.
				task.execute(String.valueOf(super.getRetryCount() ), mPodcastURL);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		try{
			General.Log.e();
		} catch (Exception e){}

		if (mPodcastListener != null)
		{
			// If exception occurs
			if (values[0] instanceof Exception)
			{
				Exception E = new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)values[0]);
				mPodcastListener.onPodcastApplicationException(E);
			}
		}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try{
			General.Log.v();
		} catch (Exception e){}

		if (mPodcastListener != null) {
			mPodcastListener.onPodcastResult(s);
		}
	}
}
