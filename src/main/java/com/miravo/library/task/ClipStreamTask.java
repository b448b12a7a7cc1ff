package com.miravo.library.task;

import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/**
 * GETs the clip stream of a feed. Params are the retry count, the URL template, the feed code, the
 * clip id ("" for the feed's current clips), showFeedback and includeLocation ("true"/"false").
 */
public class ClipStreamTask extends ClipTask<String> {

	protected IClipStreamModelCallback mClipStreamListener = null;
	private String mClipStreamURL = null;
	private String mFeedCode = null;
	private String mClipId = null;
	private boolean mShowFeedback = false;
	private boolean mIncludeLocation = false;

	public ClipStreamTask(IClipStreamModelCallback clipStreamListener) {
		mClipStreamListener = clipStreamListener;
	}

	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);
		try {
			General.Log.v();
		} catch (Exception ex) {}

		String result = null;
		mClipStreamURL = params[1];
		mFeedCode = params[2];
		mClipId = params[3];
		// Any text other than "true" (case ignored) gives false.
		mShowFeedback = Boolean.valueOf(params[4]);
		mIncludeLocation = Boolean.valueOf(params[5]);

		try {
			// Without a URL or a feed code no request is made and the listener receives null.
			if (null != mClipStreamURL && null != mFeedCode) {
				result = loadHttpResponse();
			}
		} catch (Exception ex) {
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
			if (prepareHttpURLConnection() && this.getRequest()) {
				result = this.getResponse();
			}
		} finally {
			this.closeConnection();
		}
		return result;
	}

	private boolean prepareHttpURLConnection() throws Exception {
		try {
			General.Log.v();
		} catch (Exception ex){}

		// The template needs four %s slots in this order: feed code, clip id, app key, device id,
		// all URL-encoded. A null clip id counts as "".
		final String url = String.format(mClipStreamURL,
											URLEncoder.encode(mFeedCode, "UTF-8"),
											URLEncoder.encode(mClipId == null ? "" : mClipId, "UTF-8"),
											URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
											URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")
										);
		// With includeLocation the call is skipped while no position is known.
		return super.prepareHttpURLConnection(url, mIncludeLocation);
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex){}

		if (super.isAuthorized() && this.isRetryable())
			new ClipStreamTask(mClipStreamListener).execute(Integer.toString(super.getRetryCount()), mClipStreamURL, mFeedCode, mClipId,
					String.valueOf(mShowFeedback), String.valueOf(mIncludeLocation));
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		try {
			General.Log.e();
		} catch (Exception ex) {}
		if (null != mClipStreamListener) {
			if (progress[0] instanceof Exception) {
				mClipStreamListener.onClipStreamException(new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)progress[0]));
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			General.Log.v();
		} catch (Exception ex) {}
		// The feed code and showFeedback of the request go back with the result, which is null on
		// any failure.
		if (null != this.mClipStreamListener)
			this.mClipStreamListener.onClipStreamResult(mFeedCode, result, mShowFeedback);
	}
}
