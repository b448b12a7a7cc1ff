/*
 * Base class for the library's network tasks. Each task holds one HttpURLConnection, decorates the
 * request URL with locale, app version, optional location and auth token, sends a GET, JSON,
 * multipart audio or raw media body, and reads the response. Subclasses call super.doInBackground
 * first so the retry count is set. They then call one prepareHttpURLConnection overload, one
 * request method, getResponse, and finally closeConnection. Rejected response codes and
 * IOExceptions call the subclass's retry, and accepted answers set the shared authorized flag in
 * LocalModel.
 */
package com.miravo.library.task;

import android.os.AsyncTask;

import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class ClipTask<Result> extends AsyncTask<String, Object, Result> {
	
	/**
	 * Used both as a query parameter name in localizeURL and as a request header name on POSTs.
	 */
	private static final String HTTP_ACCEPT_LANGUAGE = "http_accept_language";
	
	protected static final int HTTP_NOT_FOUND = 404;
	protected static final int HTTP_CONFLICT = 409;
	protected static final int HTTP_UNPROCESSABLE_ENTITY = 422;
	/**
	 * The first task starts at 0, passes isRetryable and hands 1 to its retry. That retry then
	 * throws, so each request gets at most one retry.
	 */
	private static final int RETRY_COUNT = 1;
	/**
	 * Milliseconds that isRetryable sleeps on the background thread before a retry.
	 */
	private static final int RETRY_DELAY = 5000;
	
	private static final String MULTIPART_FORM_BOUNDARY = "0xClIpInTeRaCtIvE";
	private static final String MULTIPART_TWO_HYPHENS = "--";
	private static final String MULTIPART_END = "\r\n";
	
	/**
	 * Holds the URL while it is being decorated, then the final URL used for redirects, getURL and
	 * error messages.
	 */
	private String mRequestURL = null;
	/**
	 * Caches the body so repeated getResponse calls do not reread the stream. Each request method
	 * resets it to null.
	 */
	private String mResponse = null;
	private HttpURLConnection mHttpURLConnection = null;
	private int mCurrentRetryCount = 0;

	abstract protected void retry() throws Exception;
	
	@Override
	protected Result doInBackground(String... params) {
		// first parameter: retries attemps (Integer)
		// additional parameters contain the information required by the derived task
		mCurrentRetryCount = Integer.valueOf(params[0]);
		return null;
	}
	
	/**
	 * This overload uses the URL verbatim, adding no locale, version, location or token.
	 * getRequest relies on it for redirects to another origin.
	 */
	protected boolean prepareHttpURLConnection(String requestURL, String requestMethod) throws Exception {
		mRequestURL = requestURL;
		if (requestMethod == null)
			mHttpURLConnection = Network.getURLConnection(mRequestURL);		
		else
			mHttpURLConnection = Network.getURLConnection(mRequestURL, requestMethod);
		return (mHttpURLConnection != null);
	}
	
	protected boolean prepareHttpURLConnection(String requestURL, boolean includeLocation) throws Exception {
		return prepareHttpURLConnection(requestURL, (String)null, includeLocation);
	}
	
	protected boolean prepareHttpURLConnection(String requestURL, boolean includeLocation, boolean forceLocation) throws Exception {
		return prepareHttpURLConnection(requestURL, null, includeLocation, forceLocation);
	}
	
	/**
	 * Passing forceLocation as true means a request that includes location is skipped when no
	 * location is stored.
	 */
	protected boolean prepareHttpURLConnection(String requestURL, String requestMethod, boolean includeLocation) throws Exception {
		// when the location is included it is also required
		return prepareHttpURLConnection(requestURL, requestMethod, includeLocation, true);
	}
	
	protected boolean prepareHttpURLConnection(String requestURL, String requestMethod, boolean includeLocation, boolean forceLocation) throws Exception {
		boolean result = false;
		// skip the call when a required location is not available
		if (!(includeLocation && forceLocation && getLatitued("0").equals("0") && getLongitued("0").equals("0"))) {
			mRequestURL = requestURL;
			if (requestMethod == null)
				mHttpURLConnection = Network.getURLConnection(authenticateURL(includeLocation));		
			else
				mHttpURLConnection = Network.getURLConnection(authenticateURL(includeLocation), requestMethod);
			result = (mHttpURLConnection != null);
		}
		return result;
	}

	private final String authenticateURL(boolean includeLocation) {
		localizeURL();
		appVersionizeURL();
		if (includeLocation) {
			locationCoordinizeURL();
		}
		String authToken = LocalModel.getSharedPreference("authentication_token", null);
		// A missing token or "guest" adds nothing. The preference is read a second time for the
		// value that gets encoded.
		if (authToken != null  && ! authToken.equals("guest")) {
			try {
				mRequestURL = String.format("%s&auth_token=%s", mRequestURL, URLEncoder.encode(LocalModel.getSharedPreference("authentication_token", ""), "UTF-8"));	// authentication token
			} catch (Exception ex) {
				try {
					General.Log.w(ex.getMessage());
				} catch (Exception eex) {}
			}
		}
		return mRequestURL;
	}
	
	private final void localizeURL() {
		// This check is case-sensitive, unlike the lowercased app_version check below, and an
		// existing parameter is left as it is.
		boolean authLocale = mRequestURL.contains(HTTP_ACCEPT_LANGUAGE);
		try {
			if(!authLocale)
				mRequestURL = String.format("%s%s%s=%s", mRequestURL, mRequestURL.contains("?") ? "&" : "?", HTTP_ACCEPT_LANGUAGE, URLEncoder.encode(LocalModel.getLocale(), "UTF-8"));
		} catch (Exception ex) {
			try {
				General.Log.w(ex.getMessage());
			} catch (Exception eex) {}
		}
	}
	
	private final void appVersionizeURL() {
		boolean authVersion = mRequestURL.toLowerCase().contains("app_version");
		try {
			if(!authVersion)
				mRequestURL = String.format("%s%sapp_version=%s", mRequestURL, mRequestURL.contains("?") ? "&" : "?", URLEncoder.encode(LocalModel.getFullAppVersion(), "UTF-8"));		// app version
		} catch (Exception ex) {
			try {
				General.Log.w(ex.getMessage());
			} catch (Exception eex) {}
		}
	}
	
	private final void locationCoordinizeURL() {		
		String latitude = getLatitued("0");
		String longitude = getLongitued("0");
		
		// Both coordinates must differ from "0". Example: latitude "0" with longitude "12.5"
		// passes the skip test in prepareHttpURLConnection, yet no coordinates are added here.
		if(!(latitude.equals("0") || longitude.equals("0"))) {
			try {
				mRequestURL = String.format("%s%slatitude=%s&longitude=%s", mRequestURL, mRequestURL.contains("?") ? "&" : "?", URLEncoder.encode(latitude, "UTF-8"), URLEncoder.encode(longitude, "UTF-8"));
			} catch (Exception ex) {
				try {
					General.Log.w(ex.getMessage());
				} catch (Exception eex) {}
			}
		}
		
	}
	
	/**
	 * Any stored location mode other than "Automatic" reads the manual coordinates. A missing key
	 * returns the caller's default.
	 */
	public static String getLatitued(String p_defaultVal) {
		String location_preference;
		location_preference =  LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");
		
		if (location_preference.equals("Automatic"))
		{
    		return LocalModel.getSharedPreference("automatic.latitude", p_defaultVal);
		    
    		} 
    		else { 
    			return LocalModel.getSharedPreference("manual.latitude", p_defaultVal);
    		}	
	}
	

	public static String getLongitued(String p_defaultVal) 
	{
		String location_preference;
		location_preference =  LocalModel.getSharedPreference("SettingsActivity.SELECTED_LOCATION", "Automatic");
		
		if (location_preference.equals("Automatic"))
		{
    		return LocalModel.getSharedPreference("automatic.longitude", p_defaultVal);
		    
    		} 
    		else { 
    			return LocalModel.getSharedPreference("manual.longitude", p_defaultVal);
    		}	

	}
	
	/**
	 * Returns null when no connection was prepared or the lookup fails.
	 */
	protected String getHeaderField(String field) {
		String result = null;
		try {
			result = mHttpURLConnection.getHeaderField(field);
		} catch (Exception ex) {
			
		}
		return result;
	}

	protected void setRequestProperty(String field, String value) {
		// Only valid after a prepareHttpURLConnection call has opened a connection and before the
		// request is sent.
		mHttpURLConnection.setRequestProperty(field, value);
	}
	
	/**
	 * A 200 or 204 sets the authorized flag and returns whether the network is available. A
	 * redirect is followed recursively, and any other code or an IOException calls retry and
	 * returns false unless retry throws.
	 */
	protected boolean getRequest() throws Exception {
		boolean result = false;
		try {
			mResponse = null;
			int code = mHttpURLConnection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
				// walks the response headers
				int index = 0;
				try {
					String headerField, headerValue;
					// Reads header keys and values by index until both are null. Any exception
					// simply ends the walk.
					do {
						headerField = mHttpURLConnection.getHeaderFieldKey(index);
						headerValue = mHttpURLConnection.getHeaderField(index);
						index++;
					} while(headerField != null || headerValue != null);
				} catch (Exception ex) {}				
				LocalModel.setAuthorized(true);
				result = LocalModel.isNetworkAvailable();
			} else if (code == HttpURLConnection.HTTP_MOVED_TEMP  || code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_SEE_OTHER) {
				String redirectUrl = new URL(new URL(mRequestURL), mHttpURLConnection.getHeaderField("Location")).toString();
				// Only a same-origin target is fully decorated again, including the auth token.
				// Any other target is opened verbatim, so the token is not sent to another host.
				if (isSameOrigin(redirectUrl))
					this.prepareHttpURLConnection(redirectUrl, false);
				else
					this.prepareHttpURLConnection(redirectUrl, (String)null);
				// The redirect is re-prepared without a request method, so it uses Network's
				// default rather than the original method.
				result = this.getRequest();
			} else {
				this.retry();
			}
			
		} catch (IOException ex) {
			this.retry();
		}
		
		return result;
	}
	
	private boolean isSameOrigin(String url) {
		try {
			URL current = new URL(mRequestURL);
			// The target counts as same-origin when the host matches case-insensitively and either
			// the protocol is unchanged or it moves to https.
			URL target = new URL(current, url);
			return current.getHost().equalsIgnoreCase(target.getHost())
					&& (current.getProtocol().equalsIgnoreCase(target.getProtocol()) || "https".equalsIgnoreCase(target.getProtocol()));
		} catch (Exception ex) {
			return false;
		}
	}
	
	protected boolean getPostRequest() throws Exception {
		return this.getPostRequest(null);
	}
	
	protected boolean getPostRequest(String json) throws Exception {
		JSONObject jsonBody = this.getJSONPostBody(json);
		return this.getJSONPostRequest(jsonBody);
	}
	
	protected boolean getPostRequest(String jsonP1, String jsonP2) throws Exception {
		JSONObject JSONPostBody = this.getJSONPostBody(null);
		
		// When both are given, jsonP2 must be JSON array text, and it is stored under the key
		// jsonP1.
		if (jsonP1 != null && jsonP2 != null) {									// Assume json is an Array

			JSONPostBody.put(jsonP1, new JSONArray(jsonP2));
		}
		return this.getJSONPostRequest(JSONPostBody);
	}
	
	private JSONObject getJSONPostBody(String json) throws JSONException {
		JSONObject device		= new JSONObject()
										.put("operating_system",	"Android")
										.put("brand",				LocalModel.getHardwareBrand())
										.put("carrier",				LocalModel.getCarrier())
										.put("device_model",		LocalModel.getHardwareDevice())
										.put("model",				LocalModel.getHardwareModel())
										.put("os_version",			LocalModel.getOSVersion());
		// Caller JSON must be an object. Any app_version, clip_radio_version or device keys it
		// contains are overwritten below.
		JSONObject JSONPostBody	= (json == null) ? new JSONObject() : new JSONObject(json);
		JSONPostBody.put("app_version",			LocalModel.getAppVersion())
					 .put("clip_radio_version",	LocalModel.getRadioVersion())
					 .put("device",				device);	
						
		return JSONPostBody;
	}
	
	private boolean getJSONPostRequest(JSONObject post) throws Exception {
		
		mResponse = null;
		// Output must be enabled before getOutputStream is called, or the request cannot carry a
		// body.
		mHttpURLConnection.setDoOutput(true);
		mHttpURLConnection.setRequestProperty("Date",					LocalModel.getRequestTime());
		mHttpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE,		LocalModel.getLocale());
		mHttpURLConnection.setRequestProperty("Content-Type", 			"application/json");
					
		DataOutputStream outputStream 						= null;
		try {
			outputStream 									= new DataOutputStream(mHttpURLConnection.getOutputStream());
		} catch (IOException ex) {
			// Not connected: handled as a failed answer, so a cacheable event is kept
			this.retry();
			return false;
		}
		// Sent as UTF-8, so every character of the values reaches the server as written.
		String jsonString									= post.toString();
		// The JSON text is written as UTF-8 bytes, and the stream is closed before the response
		// code is read.
		outputStream.write(jsonString.getBytes("UTF-8"));
		outputStream.flush();
		outputStream.close();
		
		return getPostResult();
	}
	
	protected boolean getAudioPostRequest(String recFile) throws Exception {
		
		mResponse = null;
					
		mHttpURLConnection.setDoOutput(true);
		mHttpURLConnection.setRequestProperty("Date",					LocalModel.getRequestTime());
		mHttpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE,		LocalModel.getLocale());
		mHttpURLConnection.setRequestProperty("Connection", 			"Keep-Alive");
		mHttpURLConnection.setRequestProperty("Charset", 				"UTF-8");
		mHttpURLConnection.setRequestProperty("Content-Type", 			"multipart/form-data;boundary=" + MULTIPART_FORM_BOUNDARY);
					
		DataOutputStream outputStream 						= new DataOutputStream(mHttpURLConnection.getOutputStream());
		
		// With no file, the body holds only the closing boundary.
		if (recFile != null && recFile.length() > 0) {
	        outputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_FORM_BOUNDARY + MULTIPART_END);
	        // The part name "audio" and filename "sound.caf" are fixed whatever the recorded file
	        // is called.
	        outputStream.writeBytes("Content-Disposition: form-data; name=\"audio\"; filename=\"sound.caf\"" + MULTIPART_END);
	        outputStream.writeBytes("Content-Type: application/octet-stream" + MULTIPART_END);
	        outputStream.writeBytes(MULTIPART_END);
	      
	        FileInputStream fileInputStream = new FileInputStream(recFile); 
	        int bufferSize = 1024;
	        byte[] buffer = new byte[bufferSize];
	   
	        // read file and write it to form...
	        int bytesRead = -1;
	        while ((bytesRead = fileInputStream.read(buffer)) != -1) {
	        		outputStream.write(buffer, 0, bytesRead);
	        }      
	      
	        fileInputStream.close();
	        outputStream.writeBytes(MULTIPART_END);
		}
	     
	    // The closing delimiter is the boundary with two trailing hyphens.
	    outputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_FORM_BOUNDARY + MULTIPART_TWO_HYPHENS + MULTIPART_END);
	     	      
		outputStream.flush();
		outputStream.close();
		
		return getPostResult();
	}
	
	protected boolean getMediaPostRequest(String filePath, String contentType) throws Exception {

		mResponse = null;

		mHttpURLConnection.setDoOutput(true);
		// A chunk length of 0 selects the default chunk size, so the file length need not be known
		// in advance.
		mHttpURLConnection.setChunkedStreamingMode(0);
		mHttpURLConnection.setRequestProperty("Date",					LocalModel.getRequestTime());
		mHttpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE,		LocalModel.getLocale());
		mHttpURLConnection.setRequestProperty("Content-Type", 			contentType);

		DataOutputStream outputStream 						= new DataOutputStream(mHttpURLConnection.getOutputStream());

		// An empty or null path sends an empty body but still reads the response code.
		if (filePath == null || filePath.length() == 0) {
			outputStream.flush();
			outputStream.close();
		} else {
	        FileInputStream fileInputStream = new FileInputStream(filePath);

	        int bufferSize = 1024;
	        byte[] buffer = new byte[bufferSize];

	        // read file and write it to form...
	        int bytesRead = -1;
	        while ((bytesRead = fileInputStream.read(buffer)) != -1) {
	        	outputStream.write(buffer, 0, bytesRead);
	        }      

	        fileInputStream.close();
	        outputStream.flush();
			outputStream.close();
		}

		return getPostResult();
	}
	
	/**
	 * A 200, 201 or 202 sets the authorized flag and returns whether the network is available. A
	 * 404, 409 or 422 returns false without a retry, and any other code or an IOException calls
	 * retry.
	 */
	private boolean getPostResult() throws Exception {
		boolean success = false;
		try {
			final int responseCode = mHttpURLConnection.getResponseCode();
			if ( responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_ACCEPTED) {
				LocalModel.setAuthorized(true);
				success = LocalModel.isNetworkAvailable();
			} else if (mHttpURLConnection.getResponseCode() == ClipTask.HTTP_NOT_FOUND || mHttpURLConnection.getResponseCode() == ClipTask.HTTP_CONFLICT || mHttpURLConnection.getResponseCode() == ClipTask.HTTP_UNPROCESSABLE_ENTITY) {
				// walks the response headers
				int index = 0;
				try {
					String headerField, headerValue;
					do {
						headerField = mHttpURLConnection.getHeaderFieldKey(index);
						headerValue = mHttpURLConnection.getHeaderField(index);
						index++;
					} while(headerField != null || headerValue != null);
				} catch (Exception ex) {}				
			} else {
				this.retry();
			}

		} catch (IOException ex) {
			this.retry();
		}

		return success;
	}
		
	protected String getResponse() throws Exception {
		// The first call reads the input stream, and later calls reuse the cached text until a new
		// request clears it.
		String result = (mResponse == null) ? Network.fetch(mHttpURLConnection.getInputStream()) : mResponse;
		mResponse = result;
		return result;
	}
	
	/**
	 * Inspects the response code of the last HTTP transaction.
	 * A 401 response marks the user as no longer authorized.
	 * @return false if the server answered 401 UNAUTHORIZED
	 */
	protected boolean isAuthorized() throws Exception {
		boolean authorized = (mHttpURLConnection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED);
		if (!authorized) {
			LocalModel.setAuthorized(false);
		}		
		return authorized;
	}
	
	protected String getURL() {
		return mRequestURL;
	}
	
	protected final boolean isRetryable() throws Exception {
		// Airplane mode makes this throw at once. Otherwise the post-increment lets a count of 0
		// through as 1, and a count of 1 throws. The message holds the response code, message and
		// URL when the network is available, and only the URL when it is not.
		if (LocalModel.isAirplaneModeOn() || mCurrentRetryCount++ >= RETRY_COUNT)
			throw new Exception ((LocalModel.isNetworkAvailable()) ? String.format("%d - %s\n\n%s", mHttpURLConnection.getResponseCode(), mHttpURLConnection.getResponseMessage(), mRequestURL.toString()) : mRequestURL.toString());
		Thread.sleep(RETRY_DELAY);
		return true;
	}
	
	protected int getRetryCount() {
		return mCurrentRetryCount;
	}
	
	protected void closeConnection() {
		try {
			// Errors are swallowed, including the case where no connection was ever prepared.
			mHttpURLConnection.disconnect();
		} catch (Exception ex) {
			
		}
	}
	
    /**
     * Responses are cached as shared preferences under the given key. Clearing stores null under
     * that key.
     */
    protected static void cacheResponse(final String key, String value) {
    	LocalModel.setSharedPreference(key, value);
    }
    
    public static void clearCachedResponse(final String key) {
    	LocalModel.setSharedPreference(key, null);
    }
	
}
