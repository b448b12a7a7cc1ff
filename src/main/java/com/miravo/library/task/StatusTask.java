/*
 * Polls a status URL with an HTTP GET and passes the response text to a status listener. The URL
 * is used as given, with no app key or device id filled in, and the request carries a no-cache
 * header. Exceptions are published as progress and reach the listener wrapped with the URL. Retry
 * starts a new task with the same URL while isAuthorized and isRetryable hold.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IStatusModelCallback;
import com.miravo.library.utility.General;

public class StatusTask extends ClipTask<String>
{
	private String mStatusURL;

	protected IStatusModelCallback mStatusListener = null;

	public StatusTask(IStatusModelCallback fm)
	{
		super();

		mStatusListener = fm;
	}

	@Override
	protected String doInBackground(String... strings) {
		super.doInBackground(strings);

		try{
			General.Log.v();
		} catch (Exception e){}

		mStatusURL = strings[1];

		String result = null;
		try {
			if (mStatusURL != null)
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

		// The no-cache header is added only when preparation succeeded, and before
		// loadHttpResponse calls getRequest, so it goes out with the request.
		boolean result = super.prepareHttpURLConnection(mStatusURL, null);
		if (result)
			setRequestProperty("Cache-Control", "no-cache"); 
		return result;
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
				StatusTask task = new StatusTask(mStatusListener);
				task.execute(String.valueOf(super.getRetryCount() ), mStatusURL);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		try{
			General.Log.e();
		} catch (Exception e){}

		if (mStatusListener != null)
		{
			// If exception occurs
			if (values[0] instanceof Exception)
			{
				Exception E = new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)values[0]);
				mStatusListener.onStatusException(E);
			}
		}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try{
			General.Log.v();
		} catch (Exception e){}

		if (mStatusListener != null) {
			mStatusListener.onStatusResult(s);
		}
	}
}
