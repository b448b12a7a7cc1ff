package com.miravo.library.utility;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miravo.library.Iadapter.IStatusModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.StatusModelAdapter;

/**
 * Rates the connection while monitoring: every POLL_INTERVAL it GETs the status URL and times the
 * answer. An answer within GOOD_RESPONSE_TIME is GOOD, within AVERAGE_RESPONSE_TIME AVERAGE, any
 * slower one POOR, and a failed request (null result) POOR too. Readers stop downloads and warn of
 * limited playback on POOR, and allow more downloads on AVERAGE and more still on GOOD.
 */
public class NetworkStatusMonitor {
	private static final long POLL_INTERVAL = 30000;
	private static final long GOOD_RESPONSE_TIME = 1000;
	private static final long AVERAGE_RESPONSE_TIME = 3000;

	private static NetworkStatusMonitor Instance = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mStatusURL = null;

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			final long requestTime = SystemClock.elapsedRealtime();
			new StatusModelAdapter(new IStatusModelCallback() {
				@Override
				public void onStatusResult(String response) {
					rateResponse(response, requestTime);
				}

				@Override
				public void onStatusException(Exception e) {
					try{ General.Log.w(e.toString()); }catch(Exception ce){}
				}
			}).get(mStatusURL);
			mHandler.postDelayed(this, POLL_INTERVAL);
		}
	};

	public static synchronized NetworkStatusMonitor getInstance() {
		if (Instance == null) { Instance = new NetworkStatusMonitor(); }
		return Instance;
	}

	/** Polls at once, then every POLL_INTERVAL; a second start restarts the polling. */
	public void startMonitoring(String statusURL) {
		try{ General.Log.v(statusURL); }catch(Exception ce){}
		mStatusURL = statusURL;
		mHandler.removeCallbacks(mPoll);
		mHandler.post(mPoll);
	}

	/** Stops polling; a request already under way still stores its rating. */
	public void stopMonitoring() {
		try{ General.Log.v(); }catch(Exception ce){}
		mHandler.removeCallbacks(mPoll);
	}

	private void rateResponse(String response, long requestTime) {
		long elapsed = SystemClock.elapsedRealtime() - requestTime;
		NetworkStatus status = NetworkStatus.POOR;
		if (response != null && elapsed < GOOD_RESPONSE_TIME)
			status = NetworkStatus.GOOD;
		else if (response != null && elapsed < AVERAGE_RESPONSE_TIME)
			status = NetworkStatus.AVERAGE;
		try{ General.Log.v(String.format("%s (%d ms)", status, elapsed)); }catch(Exception ce){}
		LocalModel.setNetworkStatus(status.toString());
	}
}
