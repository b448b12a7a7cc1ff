/*
 * Fetches genre data with an HTTP GET and hands the response text to a genres listener.
 * doInBackground stores the template URL, and loadHttpResponse builds the connection from it,
 * reads the response only when the request succeeds and closes the connection in every case.
 * onPostExecute reports the result, which is null when the URL is missing, the request fails or an
 * exception occurred. An exception is published as progress and reaches the listener wrapped with
 * the URL. retry starts a fresh task with the same listener and URL.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IGenresModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class GenresTask extends ClipTask<String>
{
	private String mGenresURL;

	protected IGenresModelCallback mGenresListener = null;

	public GenresTask(IGenresModelCallback fm){
		super();

		mGenresListener = fm;
	}

	@Override
	protected String doInBackground(String... strings) {
		super.doInBackground(strings);

		try{
			General.Log.v();
		} catch (Exception e){}

		// Index 0 is left to super.doInBackground; retry fills it with the retry count and passes
		// the URL at index 1.
		mGenresURL = strings[1];

		String result = null;
		try {
			if (mGenresURL != null){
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

		// The URL is a format template: the URL-encoded app key fills its first format slot and
		// the device id its second.
		String replaceUrl = String.format(mGenresURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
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
				GenresTask task = new GenresTask(mGenresListener);
				task.execute(String.valueOf(super.getRetryCount() ), mGenresURL);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		try{
			General.Log.e();
		} catch (Exception e){}

		if (mGenresListener != null)
		{
			// If exception occurs
			if (values[0] instanceof Exception)
			{
				Exception E = new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)values[0]);
				mGenresListener.onGenresException(E);
			}
		}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try{
			General.Log.v();
		} catch (Exception e){}

		if (mGenresListener != null) {
			mGenresListener.onGenresResult(s, false, false);
		}
	}
}
