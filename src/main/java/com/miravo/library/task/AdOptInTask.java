/*
 * Sends an ad opt-in payload as a JSON POST on a background thread, or loads a canned local
 * response when the URL names a .json file, and passes the resulting string to the listener.
 * doInBackground takes the retry count, URL template and payload from its arguments.
 * prepareHttpURLConnection fills the template and opens a POST connection, and the inherited
 * helpers send the payload merged with the device and version fields. Errors are published as
 * progress and reach onAdOptInException, while onPostExecute delivers the result, which is null
 * after a failure.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IAdOptInModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class AdOptInTask extends ClipTask<String> {
	
	protected IAdOptInModelCallback mListener = null;
		private String mURL = null;
		private String mPayload = null;
	
	public AdOptInTask(IAdOptInModelCallback listener) {
		mListener = listener;
	}
	
	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);
		try {
			General.Log.v();
		} catch (Exception ex) {}
		// first parameter: retry attempt (Integer)
		// second parameter: URL for adOptIn
		// third parameter: payload adOptIn
		String result = null;
		// params[0] has already been read into the retry counter by the super call, so callers
		// must pass at least three arguments.
		mURL = params[1];
		mPayload = params[2];
		
		try {
			// The http test runs first, so a remote URL that ends in .json is still fetched over
			// HTTP. A URL matching neither form leaves the result null.
			if (mURL.trim().toLowerCase().startsWith("http")) {
				result = loadHttpResponse();
			} else if (mURL.trim().toLowerCase().endsWith(".json")) {
				result = LocalModel.loadCannedResponse(mURL);
			}
		} catch (Exception ex) {
			this.publishProgress(ex);
		}
		return result;
	}

	private String loadHttpResponse() throws Exception {
		String result = null;
		try {
			if (prepareHttpURLConnection()) {
				// The payload must be JSON object text or null, because getPostRequest parses it
				// and adds app_version, clip_radio_version and device to it. A false return skips
				// reading the body.
				if (this.getPostRequest(mPayload)) {
					result = this.getResponse();
				}
			}
			try {
				General.Log.v(mPayload);
			} catch (Exception ex) {}
		} finally {
			// The connection is closed in finally, so it is released even when sending or reading
			// throws.
			this.closeConnection();
		}
		return result;
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex){}
		// mURL is a format template whose first two %s receive the URL-encoded app key and then
		// the device id.
		final String adOptInURL = String.format(mURL,							// 0 - adOptInURL
												URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),						// 1 - app_key
												URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")	// 2 - app_id
												);
		// includeLocation is false, so the missing-location check can never skip this call.
		return super.prepareHttpURLConnection(adOptInURL, "POST", false);
	}

	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex){}
		
		// Once the retry budget is spent, isRetryable throws. That exception climbs back to
		// doInBackground and is reported through onProgressUpdate instead of starting a new task.
		if (isRetryable())
			new AdOptInTask(mListener).execute(new String[] {	Integer.toString(super.getRetryCount()),	//	0	retry count
																this.mURL,								//	1	adOptInURL
																this.mPayload								//	2	payload
															}
											);
	}

    @Override
    protected void onProgressUpdate(Object... progress) {
    	try {
			General.Log.e();
		} catch (Exception ex) {}
        if(null != mListener){
        	if(progress[0] instanceof Exception){
        		// The wrapper's message holds the request URL after two newlines, or is empty when
        		// no URL was set. The original error is kept as the cause.
        		mListener.onAdOptInException(new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)progress[0]));
        	}
        }
    }
    
    @Override
    protected void onPostExecute(String result) {
    	try {
			General.Log.v();
		} catch (Exception ex) {}
    	if(null != mListener) {
    		mListener.onAdOptIn(result);
    	}
    }
    
}
