/*
 * Reads its params in doInBackground, fills the URL template and makes a GET through the base
 * task's connection helpers, closing the connection in a finally. An exception is passed through
 * publishProgress to onProgressUpdate, which hands it to the listener wrapped with the URL;
 * onPostExecute then delivers the result, which is null on any failure. retry starts a new task
 * with the same URL and feed code and the base task's retry count.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/**
 * GETs the on-air schedule of a feed. Params are the retry count, the URL template and the feed
 * code, which may be null: the request is still made, with an empty code.
 */
public class OnAirScheduleTask extends ClipTask<String> {

	/**
	 * When the listener is null, results and exceptions are dropped.
	 */
	protected IOnAirScheduleModelCallback mOnAirScheduleListener = null;
	private String mOnAirScheduleURL = null;
	private String mFeedCode = null;

	public OnAirScheduleTask(IOnAirScheduleModelCallback onAirScheduleListener) {
		mOnAirScheduleListener = onAirScheduleListener;
	}

	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);
		try {
			General.Log.v();
		} catch (Exception ex) {}

		String result = null;
		mOnAirScheduleURL = params[1];
		mFeedCode = params[2];

		try {
			// Only the URL is checked here; a null feed code is replaced with "" when the URL is
			// built.
			if (null != mOnAirScheduleURL) {
				result = loadHttpResponse();
			}
		} catch (Exception ex) {
			// result stays null, so after the exception has been reported, onPostExecute still
			// passes null to the listener.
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
			// Runs even when preparing or requesting throws, before the exception reaches
			// doInBackground.
			this.closeConnection();
		}
		return result;
	}

	private boolean prepareHttpURLConnection() throws Exception {
		try {
			General.Log.v();
		} catch (Exception ex){}

		// The template needs three %s slots: feed code, app key, device id, all URL-encoded.
		final String url = String.format(mOnAirScheduleURL,
											URLEncoder.encode(mFeedCode == null ? "" : mFeedCode, "UTF-8"),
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
			new OnAirScheduleTask(mOnAirScheduleListener).execute(Integer.toString(super.getRetryCount()), mOnAirScheduleURL, mFeedCode);
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		try {
			General.Log.e();
		} catch (Exception ex) {}
		if (null != mOnAirScheduleListener) {
			if (progress[0] instanceof Exception) {
				// The message is "\n\nURL: " followed by the URL, or empty when there is none; the
				// cause is the original exception.
				mOnAirScheduleListener.onOnAirScheduleException(new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)progress[0]));
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			General.Log.v();
		} catch (Exception ex) {}
		if (null != this.mOnAirScheduleListener)
			this.mOnAirScheduleListener.onOnAirScheduleResult(result);
	}
}
