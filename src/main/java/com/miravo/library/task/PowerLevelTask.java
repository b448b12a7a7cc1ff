/*
 * Sends a power-level report as a POST whose values all travel in the URL, and passes the response
 * text to a power-level listener. doInBackground takes a URL template plus a station code, an
 * average and a peak, and contacts the server only when all four are non-null; otherwise the
 * listener receives null. loadHttpResponse prepares the connection, posts with no body, reads the
 * response and then closes the connection. Exceptions reach the listener wrapped with the URL.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IPowerLevelModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class PowerLevelTask extends ClipTask<String>
{
	private String mAudioIDURL, mStationCode, mAverage, mPeak;

	protected IPowerLevelModelCallback mPowerLevelListener = null;

	public PowerLevelTask(IPowerLevelModelCallback fm)
	{
		super();

		mPowerLevelListener = fm;
	}

	@Override
	protected String doInBackground(String... strings) {
		super.doInBackground(strings);

		try{
			General.Log.v();
		} catch (Exception e){}

		mAudioIDURL = strings[1];
		mStationCode = strings[2];
		mAverage = strings[3]; 
		mPeak = strings[4];

		String result = null;
		try {
			if (mAudioIDURL != null && mStationCode != null && mAverage != null && mPeak != null)
			{
				result = loadHttpResponse();
			}
		} catch(Exception E) {
			publishProgress(E);
			result = null;
		}
		return result;
	}

	private String loadHttpResponse() throws Exception {
		try{
			General.Log.v();
		} catch (Exception e){}

		String result = null;
		try
		{
			if (prepareHttpURLConnection())
				result = (super.getPostRequest()) ? super.getResponse() : null;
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

		// Template slots are filled in this order: station code, average, peak, then the
		// URL-encoded app key and device id. The first three are inserted as given, without
		// encoding.
		String replaceUrl = String.format(mAudioIDURL, mStationCode, mAverage, mPeak,
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		return super.prepareHttpURLConnection(replaceUrl, "POST", false);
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
				PowerLevelTask task = new PowerLevelTask(mPowerLevelListener);
				// The retry repeats the same five-element argument layout, with the current retry
				// count at index 0 and the same listener.
				task.execute(String.valueOf(super.getRetryCount() ), mAudioIDURL, mStationCode, mAverage, mPeak);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		try{
			General.Log.e();
		} catch (Exception e){}

		if (mPowerLevelListener != null)
		{
			// If exception occurs
			if (values[0] instanceof Exception)
			{
				Exception E = new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception)values[0]);
				mPowerLevelListener.onPowerLevelException(E);
			}
		}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try{
			General.Log.v();
		} catch (Exception e){}

		if (mPowerLevelListener != null) {
			mPowerLevelListener.onPowerLevelResult(s);
		}
	}
}
