package com.miravo.library.task;

import android.text.TextUtils;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one event. HTTP URLs are POSTed with the payload, and other URLs ending in .json load a
 * canned response. On failure a cacheable event is stored locally instead of being re-sent.
 */
public class EventTask extends ClipTask<String>
{
	private String mURL, mPayload, mCode;
	private Boolean mCacheable;

	protected ISessionModelCallback mListener = null;

	public EventTask(ISessionModelCallback listener){
		super();

		mListener = listener;
	}

	@Override
	protected String doInBackground(String... strings) {
		super.doInBackground(strings);

		try{
			General.Log.v();
		} catch (Exception e){}

		// Index 0 holds the retry count that retry() passes first, and the task's own arguments
		// start at index 1.
		mURL = strings[1];
		mPayload = strings[2];
        // A null flag means false, and Boolean.valueOf treats anything other than "true" (any
        // case) as false.
        mCacheable = strings[3] == null ? false : Boolean.valueOf(strings[3]);
		mCode = strings[4];

		String result = null;
		// A URL that neither starts with http nor ends in .json returns null without an error. A
		// null URL throws here, and the exception is published to the listener.
		try {
            // check if it's an Http or local request
            if (mURL.trim().toLowerCase().startsWith("http")){
                result = loadHttpResponse();
            } else {
                // assume it's a canned response
                // unless the url doesn't end with .json
                if (mURL.trim().toLowerCase().endsWith(".json")){
                    result = LocalModel.loadCannedResponse(mURL);
                }
            }
		} catch(Exception E) {
			publishProgress(E);
			result = null;
		}
		return result;
	}

	private String loadHttpResponse() throws Exception {
		String result = null;
		try
		{
			if (prepareHttpURLConnection()) {
				result = (super.getPostRequest(mPayload)) ? super.getResponse() : null;
			}

			try{
				General.Log.v(mPayload);
			} catch (Exception e){}
		}
		finally
		{
			super.closeConnection();
		}

		return result;
	}

	private boolean prepareHttpURLConnection() throws Exception{

		try{
			General.Log.w();
		} catch (Exception e){}

		String replaceUrl;
		// With a code the template needs three %s slots, filled in order with code, app key and
		// device id. Without a code it needs two, app key then device id. Too few slots in the
		// template makes String.format throw.
		if (mCode != null && mCode.length() > 0){
			replaceUrl =
					String.format(mURL,
							URLEncoder.encode(mCode, "UTF-8"),
							URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
							URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		} else {
			replaceUrl = String.format(mURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
							URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		}

		try{
			General.Log.v(replaceUrl);
		} catch (Exception e){}

		return super.prepareHttpURLConnection(replaceUrl, "POST", false);
	}

	@Override
	protected void retry() throws Exception {
		try{
			General.Log.w();
		} catch (Exception e){}

        // A cacheable event is queued locally and never re-sent. Any other event is retried only
        // while authorized, and otherwise the listener hears onSessionExpired.
        if (mCacheable){
            cacheEvent();
        } else{
            if (isAuthorized())
            {
                if (isRetryable())
                {
                    EventTask task = new EventTask(mListener);
                    task.execute(String.valueOf(super.getRetryCount() ), mURL, mPayload, String.valueOf(mCacheable), mCode);
                }
            }
            else if (mListener != null)
            {
                mListener.onSessionExpired();
            }
        }
	}

    private void cacheEvent() {
        try{
            General.Log.w();
        } catch (Exception e){}

        JSONArray eventsArray = new JSONArray();
        // Any failure here leaves the stored cache unchanged and drops this event silently,
        // because the cache is written only as the last step. Bad cached JSON, a malformed URL or
        // an unparsable payload all count as failures.
        try {
            // get existing cache object
            String existing = LocalModel.getCachedEvents();
            if (existing != null) {
                // obtain the cached array if it's there
                eventsArray = new JSONArray(existing);
            }

            // Event name & time
            JSONObject eventObject = new JSONObject();
            URL url = new URL(getURL());
            // For example, the path "/Mobile/Play.json" becomes the event name "mobile/play".
            String eventName = url.getPath().toLowerCase();
            // remove the first slash if it's there
            if (eventName.startsWith("/")) eventName = eventName.substring(1);
            // remove the ".json"
            eventName = eventName.replace(".json", "");
            eventObject.put("event_name", eventName);
            // epoch time in seconds
            eventObject.put("event_time", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

            // the body of the POST
            JSONObject eventData = TextUtils.isEmpty(mPayload) ? new JSONObject() : new JSONObject(mPayload);

            // Add URL String parameters
            for (Map.Entry<String, String> entry : Network.parseAndDecodeURLArguments(getURL()).entrySet()) {
                eventData.put(entry.getKey(), entry.getValue());
            }

            eventObject.put("event_data", eventData);
            eventsArray.put(eventObject);
            // update model
            LocalModel.setCachedEvents(eventsArray.toString());

        } catch(Exception E) {
            // ignore
        }
    }

    /**
     * The cached events after the ones this upload carried; null when none is left or anything
     * fails to parse.
     */
    private String removeSentEvents(String existing) {
        try {
            int sent = new JSONObject(mPayload).getJSONArray("events").length();
            JSONArray eventsArray = new JSONArray(existing);
            JSONArray remaining = new JSONArray();
            for (int i = sent; i < eventsArray.length(); i++) {
                remaining.put(eventsArray.get(i));
            }
            return remaining.length() == 0 ? null : remaining.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
	protected void onProgressUpdate(Object... values) {
		try{
			General.Log.e();
		} catch (Exception e){}

		if (mListener != null)
		{
			// If exception occurs
			if (values[0] instanceof Exception)
			{
				// The wrapped message adds the URL for context and is empty when there is no URL.
				Exception E = new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)values[0]);
				mListener.onException(E);
			}
		}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try{
			General.Log.v();
		} catch (Exception e){}


		// remove cached events if success
		if (s != null) {
			// only for the cached events upload
			if (mURL.contains("mobile/events/cached.json")) {
				// The sent events are removed only when the cached-events upload returned a result,
				// so a failed upload keeps the events for a later try.
				LocalModel.setCachedEvents(removeSentEvents(LocalModel.getCachedEvents()));
			}
		}
	}
}
