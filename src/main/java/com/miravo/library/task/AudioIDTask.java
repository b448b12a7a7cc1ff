/*
 * Requests an audio ID result for a station on a background thread and hands the response text to
 * its listener. Its arguments are a retry count, a URL template, a station code and an audio id.
 * prepareHttpURLConnection fills the template and opens a connection without a request method or
 * location, and the inherited getRequest and getResponse send the request and read the body.
 * Failures are published as progress and reported through onAudioIDException. onPostExecute passes
 * on the result, which is null when any argument was missing or the request failed.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IAudioIDModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class AudioIDTask extends ClipTask<String> {
	
	protected IAudioIDModelCallback mAudioIDListener = null;
		private String mAudioIDURL = null;
		private String mAudioID = null;
		private String mStationCode = null;
		
	public AudioIDTask(IAudioIDModelCallback audioIDListener) {
		mAudioIDListener  = audioIDListener;
	}
	
	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);
		try {
			General.Log.v();
		} catch (Exception ex) {}
		
		// first parameter: retries attemps (Integer)
		// second parameter: URL for Audio ID
		// third parameter: station code
		// fourth parameter: audio id 
		String result = null;
		// These reads sit outside the try, so callers must supply four arguments.
		mAudioIDURL = params[1];
		mStationCode = params[2];
		mAudioID = params[3];
		
		try {
			// If the URL, station code or audio id is null, no request is made and the listener
			// receives null.
			if (null != mAudioIDURL && null != mStationCode && null != mAudioID) {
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
			// Short-circuit order matters: the request runs only on an opened connection, and the
			// body is read only after getRequest accepted a 200 or 204 while the network was
			// available.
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
		
		// The station code and audio id go into the template as given, without URL encoding. Only
		// the app key and device id are encoded.
		final String url = String.format(mAudioIDURL,								// 0 - audioidurl
											this.mStationCode,						// 1 - %s = station_code
											this.mAudioID,								// 2 - %s = audioID
											URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),						// 3 - %s = app_key
											URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")	// 4 - %s = app_id
										);
		return super.prepareHttpURLConnection(url, false);
	}
	
	@Override
	protected void retry() throws Exception {
		try {
			General.Log.w();
		} catch (Exception ex){}
		
		// isAuthorized reads this connection's last response code, and a 401 clears the shared
		// authorized flag and ends without a retry. Otherwise isRetryable either sleeps and allows
		// one new task carrying the incremented count, or throws once the budget is spent.
		if (super.isAuthorized() && this.isRetryable())
			new AudioIDTask(mAudioIDListener).execute(new String[] {	Integer.toString(super.getRetryCount()),	//	0	retries
																		this.mAudioIDURL,								//	1	audioidURL
																		this.mStationCode,						// 	2 	station code
																		this.mAudioID,								// 	3	audio id
																}
											);
	}

    @Override
    protected void onProgressUpdate(Object... progress) {
    	try {
			General.Log.e();
		} catch (Exception ex) {}
        if(null != mAudioIDListener){
        	if(progress[0] instanceof Exception){
        		mAudioIDListener.onAudioIDException(new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)progress[0]));
        	}
        }
    }
    
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	try {
			General.Log.v();
		} catch (Exception ex) {}
    	if(null != this.mAudioIDListener) 
    		this.mAudioIDListener.onAudioIDResult(result);
    }
    
}
