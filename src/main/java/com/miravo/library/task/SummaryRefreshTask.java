/*
 * Loads the clip list either over HTTP or from a bundled ".json" file and hands it to an
 * ISummaryModelCallback. For the first page, the cached list is published as progress before the
 * network request, so the listener can show it early (flagged true). The fresh network result
 * follows in onPostExecute (flagged false). Network responses are written into the shared cache
 * through the static helpers of SummaryTask. retry() re-executes a new task with the same four
 * parameters, the first being the retry count.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryRefreshTask extends SummaryTask<JSONArray> {
	private String mCliplistURL;
	private String mCliplistID;
	private boolean mCachOnly;

	public SummaryRefreshTask(ISummaryModelCallback pListener) {
		super(pListener);
	}

	@Override
	protected JSONArray doInBackground(String... pParameters) {
		super.doInBackground(pParameters);
		try{General.Log.v();}catch(Exception ce){}
		JSONArray result = null;
		String responseContent = null;
		// Parameters: [1] is the URL or file path, [2] is the clip id, where "0" means the first
		// page, and [3] is "true" for a cache-only run; Boolean.valueOf yields false for any other
		// text.
		mCliplistURL = pParameters[1];
		mCliplistID = pParameters[2];
		mCachOnly = Boolean.valueOf(pParameters[3]).booleanValue();
		try {
			// URLs starting with "http" go through the network and the cache, and other paths
			// ending in ".json" load a canned file; anything else leaves result null.
			if (mCliplistURL.trim().toLowerCase().startsWith("http")) {
				responseContent = loadHttpResponse();
			} else if(mCliplistURL.trim().toLowerCase().endsWith(".json")) {
				responseContent = LocalModel.loadCannedResponse(mCliplistURL);
			}

			if (responseContent != null) {
				result = new JSONObject(responseContent).getJSONArray(CLIP_LIST_ARRAY_NAME);
			}
		} catch (Exception e) {
			// Failures are reported as progress so onProgressUpdate can pass them to onException;
			// result stays null and still reaches onPostExecute.
			super.publishProgress(e);
		}
		return result;
	}

	@Override
	protected void retry() throws Exception {
		try{General.Log.w();}catch(Exception ce){}
		// Only an authorized session retries, and only while the base class allows it; otherwise
		// the listener is told the session expired.
		if (isAuthorized()) {
			if (super.isRetryable()) {
				(new SummaryRefreshTask(mListener)).execute(String.valueOf(super.getRetryCount()), mCliplistURL, mCliplistID, String.valueOf(mCachOnly));
			}
		} else if (mListener != null) {
			mListener.onSessionExpired();
		}
	}

	@Override
	protected void onProgressUpdate(Object... pOutcome) {
		try{General.Log.e();}catch(Exception ce){}
		if (mListener != null) {
			// A null payload is sent when page 0 has no cache, so the listener still receives an
			// empty list marked as cached.
			if (pOutcome == null) {
				mListener.onSummary(new JSONArray(), true);
			} else if (pOutcome[0] instanceof Exception) {
				mListener.onException(new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL())
						, (Exception)pOutcome[0]));
			} else if (pOutcome[0] instanceof JSONArray) {
				mListener.onSummary((JSONArray)pOutcome[0], true);
			}
		}
	}

	@Override
	protected void onPostExecute(JSONArray pResult) {
		try{General.Log.v();}catch(Exception ce){}
		// Cache-only runs end without a final callback; for page 0 the cached list was already
		// delivered as progress.
		if (!mCachOnly && (mListener != null)) { mListener.onSummary(pResult, false); }
	}

	private String loadHttpResponse() throws Exception {
		try{General.Log.v();}catch(Exception ce){}
		String responseContent = null;
		String cachedContent = null;
		try {
			// Later pages also read the cache, to append to it
			cachedContent = restoreCachedResponse();
			//Check if we're getting first page result
			if (Integer.valueOf(mCliplistID).intValue() == 0) {
				// The cache is read before the request so the early delivery does not wait for the
				// network.
				if (cachedContent == null) { super.publishProgress((Object[])null); } else { super.publishProgress(new JSONObject(cachedContent).getJSONArray(CLIP_LIST_ARRAY_NAME)); }
			}
			if (!mCachOnly && prepareHttpURLConnection()) {
				if (super.getRequest()) {
					//Later pages are appended to an existing cache, otherwise the cache is replaced
					if ((Integer.valueOf(mCliplistID).intValue() != 0) && (cachedContent != null)) {
						responseContent = super.getResponse();
						saveCachedResponse(responseContent, true);
					} else {
						responseContent = super.getResponse();
						replaceCachedResponse(responseContent);
					}
				}
			}
		} finally {
			// The connection is closed even when the request or the cache write throws.
			super.closeConnection();
		}
		return responseContent;
	}

	private boolean prepareHttpURLConnection() throws Exception {
		try{General.Log.v();}catch(Exception ce){}
		// mCliplistURL is a format template whose two %s slots take the URL-encoded app key and
		// device id; "&page=1" is appended for id 0, otherwise "&clip_id=<id>", e.g. id "42" gives
		// "...&clip_id=42".
		return super.prepareHttpURLConnection(
				String.format("%s&%s",
						String.format(mCliplistURL,
								URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
								URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")),
						(Integer.valueOf(mCliplistID).intValue() == 0 ? "page=1" : String.format("clip_id=%s", mCliplistID))),
				false);
	}
}
