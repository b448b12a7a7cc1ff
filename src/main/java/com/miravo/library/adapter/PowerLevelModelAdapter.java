/*
 * Sends power level readings by starting a new PowerLevelTask with the URL, station code, average
 * and peak, bound to the stored listener.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IPowerLevelModel;
import com.miravo.library.Iadapter.IPowerLevelModelCallback;
import com.miravo.library.task.PowerLevelTask;
import com.miravo.library.utility.General;

public class PowerLevelModelAdapter implements IPowerLevelModel {
	private IPowerLevelModelCallback mPowerLevelListener = null;

	public PowerLevelModelAdapter(IPowerLevelModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {}

		mPowerLevelListener =  listener;
	}

	/* IPowerLevelModel Methods */

	@Override
	public void get(String url, String stationCode, String average, String peak) {
		// Log
		try {
			// Only the URL is logged; the three value strings go to the task as given, with no URL
			// check first.
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new PowerLevelTask(mPowerLevelListener).execute(String.valueOf(0), url, stationCode, average, peak);
	}
}
