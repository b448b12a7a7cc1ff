/*
 * Reads its params in doInBackground, fills the URL template with the station code, app key and
 * device id, and makes a GET through the base task's helpers, closing the connection in a finally.
 * Exceptions go through publishProgress to onProgressUpdate and reach the listener wrapped with
 * the URL; onPostExecute always passes the result on, null on failure. retry starts a new task
 * with the same URL and station code when the base task allows it.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/**
 * GETs the pre-rolls of a station. Params are the retry count, the URL template and the station
 * code. Without a station code no request is made and the listener receives null.
 */
public class PrerollTask extends ClipTask<String> {

	/**
	 * When the listener is null, results and exceptions are dropped.
	 */
	protected IPrerollModelCallback mPrerollListener = null;
	private String mPrerollURL = null;
	private String mStationCode = null;

	public PrerollTask(IPrerollModelCallback prerollListener) {
		mPrerollListener = prerollListener;
	}

	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);
		try {
			General.Log.v();
		} catch (Exception ex) {}

		String result = null;
		mPrerollURL = params[1];
		mStationCode = params[2];

		try {
			// This guard also keeps a null station code from reaching URLEncoder.encode, which is
			// given no fallback value.
			if (null != mPrerollURL && null != mStationCode) {
				result = loadHttpResponse();
			}
		} catch (Exception ex) {
			// result stays null, so onPostExecute still reports null after the exception has been
			// reported.
			this.publishProgress(ex);
		}
		return result;
	}

	private String loadHttpResponse() throws Exception {
		try {
			General.Log.v();
		} catch (Exception ex){}

		String result = null;
		try {
			// getRequest runs only when the connection was prepared; a false from either call
			// leaves the result null.
			if (prepareHttpURLConnection() && this.getRequest()) {
				result = this.getResponse();
			}
		} finally {
			// Runs even when preparing or requesting throws.
			this.closeConnection();
		}
		return result;
	}

	private boolean prepareHttpURLConnection() throws Exception {
		try {
			General.Log.v();
		} catch (Exception ex){}

		// The template needs three %s slots: station code, app key, device id, all URL-encoded.
		final String url = String.format(mPrerollURL,
											URLEncoder.encode(mStationCode, "UTF-8"),
											URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
											URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")
										);
		return super.prepareHttpURLConnection(url, false);
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex){}

		// Both conditions must hold; otherwise no new task is started.
		if (super.isAuthorized() && this.isRetryable())
			new PrerollTask(mPrerollListener).execute(Integer.toString(super.getRetryCount()), mPrerollURL, mStationCode);
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		try {
			General.Log.e();
		} catch (Exception ex) {}
		if (null != mPrerollListener) {
			if (progress[0] instanceof Exception) {
				// The message is "\n\nURL: " followed by the URL, or empty when there is none; the
				// cause is the original exception.
				mPrerollListener.onPrerollException(new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)progress[0]));
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			General.Log.v();
		} catch (Exception ex) {}
		// Called even when the result is null.
		if (null != this.mPrerollListener)
			this.mPrerollListener.onPrerollResult(result);
	}
}
