package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IOnAirScheduleModel;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.task.OnAirScheduleTask;
import com.miravo.library.utility.General;

/**
 * Every get starts an OnAirScheduleTask, even with a null feed code.
 */
public class OnAirScheduleModelAdapter implements IOnAirScheduleModel {
	private IOnAirScheduleModelCallback mOnAirScheduleListener = null;

	public OnAirScheduleModelAdapter(IOnAirScheduleModelCallback listener) {
		try {
			// Logging failures are swallowed so they never block construction.
			General.Log.v();
		} catch (Exception e) {}

		mOnAirScheduleListener =  listener;
	}

	/* IOnAirScheduleModel Methods */

	@Override
	public void get(String url, String feedCode) {
		// Log
		try {
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new OnAirScheduleTask(mOnAirScheduleListener).execute(String.valueOf(0), url, feedCode);
	}
}
