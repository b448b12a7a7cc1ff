/*
 * Posts a purchases payload to a server, or reads a canned local response, and passes the
 * resulting text to the listener's onPurchasesVerified. The route depends on the URL. One starting
 * with http is formatted with the app key and device id and sent as a POST carrying mPayload as
 * its body. A non-http URL ending in .json is loaded through LocalModel. Retry repeats the same
 * URL and payload while isRetryable allows.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IPurchasesModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class PurchasesTask extends ClipTask<String>
{
	private String mURL, mPayload;

	protected IPurchasesModelCallback mListener = null;

	public PurchasesTask(IPurchasesModelCallback listener){
		super();

		mListener = listener;
	}

	@Override
	protected String doInBackground(String... strings) {
		super.doInBackground(strings);

		try{
			General.Log.v();
		} catch (Exception e){}

		mURL = strings[1];
		mPayload = strings[2];

		String result = null;
		// The route check ignores case and surrounding spaces. A URL that is neither http nor
		// .json gives a null result with no exception. A null URL throws inside this try and is
		// reported as an exception.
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

		String replaceUrl = String.format(mURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		return super.prepareHttpURLConnection(replaceUrl, "POST", false);
	}

	@Override
	protected void retry() throws Exception {
		try{
			General.Log.w();
		} catch (Exception e){}

		if (isRetryable())
		{
			PurchasesTask task = new PurchasesTask(mListener);
			task.execute(String.valueOf(super.getRetryCount() ), mURL, mPayload);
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
				Exception E = new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)values[0]);
				mListener.onPurchasesException(E);
			}
		}
	}

	@Override
	protected void onPostExecute(String s) {
		try{
			General.Log.v();
		} catch (Exception e){}


		// Called with null as well when the request failed, the URL matched neither route or an
		// exception was reported.
		if (mListener != null) {
			mListener.onPurchasesVerified(s);
		}
	}
}
