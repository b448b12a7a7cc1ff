package com.miravo.library.task;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Signs the device in or out at the devices host. Params are the retry count, the URL template
 * (app key, device id), the method and, for "DELETE", the token whose session ends. A "POST" signs
 * in: the device JSON is posted and the answer's authentication_token is stored.
 */
public class SessionTask extends ClipTask<String>
{
	private String mSessionURL, mMethod, mToken;

	protected ISessionModelCallback mListener = null;

	public SessionTask(ISessionModelCallback listener){
		super();

		mListener = listener;
	}

	@Override
	protected String doInBackground(String... strings) {
		super.doInBackground(strings);

		try{
			General.Log.v();
		} catch (Exception e){}

		mSessionURL = strings[1];
		mMethod = strings[2];
		mToken = strings[3];

		String result = null;
		try {
			result = loadHttpResponse();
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
				if ("DELETE".equals(mMethod))
					result = (super.getRequest()) ? super.getResponse() : null;
				else
					result = (super.getPostRequest()) ? super.getResponse() : null;
			}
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

		// The template takes two %s slots, app key then device id, and both are URL-encoded.
		String replaceUrl = String.format(mSessionURL,
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		// The stored token is already cleared when signing out, so the ended one is named here.
		if (mToken != null)
			replaceUrl = String.format("%s%sauth_token=%s", replaceUrl, replaceUrl.contains("?") ? "&" : "?", URLEncoder.encode(mToken, "UTF-8"));
		return super.prepareHttpURLConnection(replaceUrl, mMethod, false);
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
				SessionTask task = new SessionTask(mListener);
				task.execute(String.valueOf(super.getRetryCount() ), mSessionURL, mMethod, mToken);
			}
		}
		else if (mListener != null)
		{
			mListener.onSessionExpired();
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

		// A sign-in answer without a token, or one that does not parse, leaves the stored token as
		// it was.
		if (s != null && "POST".equals(mMethod)) {
			try {
				String token = General.getText(new JSONObject(s), LocalModel.AUTHENTICATION_TOKEN_PREFERENCE, null);
				if (token != null)
					LocalModel.setSharedPreference(LocalModel.AUTHENTICATION_TOKEN_PREFERENCE, token);
			} catch (Exception ex) {
				if (mListener != null)
					mListener.onException(ex);
			}
		}
	}
}
