/*
 * Fetches the application configuration in the background. doInBackground takes a retry count and
 * a URL template, fills the template with the encoded app key and device id, sends the request
 * through the base task's connection, and closes that connection in every case. A failure is
 * published as progress, wrapped with the URL, and handed to the listener's exception callback.
 * The result, null after a failure, goes to the result callback. retry starts a fresh task with
 * the same listener and URL, but only when the base class reports the task as authorized and
 * retryable.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/**
 * GETs the application configuration from a URL template filled with the app key and device id.
 */
public class MAMSTask extends ClipTask<String>
{
	private String mMAMSURL;

	protected IMAMSModelCallback mMAMSListener = null;

	public MAMSTask(IMAMSModelCallback fm)
	{
		super();

		mMAMSListener = fm;
	}

	@Override
	protected String doInBackground(String... strings) {
		super.doInBackground(strings);

		try{
			General.Log.v();
		} catch (Exception e){}

		// The first parameter is the retry count, as retry() passes it. A null URL skips the
		// request and yields null.
		mMAMSURL = strings[1];

		String result = null;
		try {
			if (mMAMSURL != null)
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

		// For example, a template such as "…/apps/%s/devices/%s" with the app key "a b" gets "a+b"
		// in its first slot.
		String replaceUrl = String.format(mMAMSURL,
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
				MAMSTask task = new MAMSTask(mMAMSListener);
				task.execute(String.valueOf(super.getRetryCount() ), mMAMSURL);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		try{
			General.Log.e();
		} catch (Exception e){}

		if (mMAMSListener != null)
		{
			// If exception occurs
			if (values[0] instanceof Exception)
			{
				// The URL is added to the message and the original exception is kept as the cause;
				// without a URL the message is empty.
				Exception E = new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)values[0]);
				mMAMSListener.onMAMSApplicationException(E);
			}
		}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try{
			General.Log.v();
		} catch (Exception e){}

		if (mMAMSListener != null) {
			// After a failure the listener gets a null result here as well as the exception.
			mMAMSListener.onMAMSApplicationResult(s);
		}
	}
}
