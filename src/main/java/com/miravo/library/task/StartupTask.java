/*
 * Runs the startup request, a GET built from a URL template, an interval and a genres string, and
 * passes the response text to the startup listener. The request is made only when all three inputs
 * are non-null; otherwise, or on failure, the listener receives null.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IStartupModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class StartupTask extends ClipTask<String>
{
	private String mStartupURL, mInterval, mGenres;

	protected IStartupModelCallback mStartupListener = null;

	public StartupTask(IStartupModelCallback fm)
	{
		super();

		mStartupListener = fm;
	}

	@Override
	protected String doInBackground(String... strings) {
		super.doInBackground(strings);

		try{
			General.Log.v();
		} catch (Exception e){}

		mStartupURL = strings[1];
		mInterval = strings[2];
		mGenres = strings[3];

		String result = null;
		try {
			if (mStartupURL != null && mInterval != null && mGenres != null)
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
			super.closeConnection();
		}
		return result;
	}

	private boolean prepareHttpURLConnection() throws Exception{
		try{
			General.Log.v();
		} catch (Exception e){}

		// Slots are filled with the interval as given, then the genres, app key and device id,
		// these last three URL-encoded.
		String replaceUrl = String.format(mStartupURL, mInterval,
				URLEncoder.encode(mGenres, "UTF-8"),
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
				StartupTask task = new StartupTask(mStartupListener);
				// The retry repeats all three inputs after the retry count, and happens only while
				// isAuthorized and isRetryable hold.
				task.execute(String.valueOf(super.getRetryCount() ), mStartupURL, mInterval, mGenres);
			}
		}
	}

	/**
	 * Exceptions are only logged here, so the startup listener learns of a failure only through a
	 * null result in onPostExecute.
	 */
	@Override
	protected void onProgressUpdate(Object... values)
	{
		try{
			General.Log.e();
		} catch (Exception e){}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try{
			General.Log.v();
		} catch (Exception e){}


		if (mStartupListener != null) {
			mStartupListener.onStartupResult(s);
		}
	}
}
