/*
 * Starts an audio ID lookup by handing the URL, station code and audio ID to a new AudioIDTask
 * bound to the stored listener.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IAudioIDModel;
import com.miravo.library.Iadapter.IAudioIDModelCallback;
import com.miravo.library.task.AudioIDTask;
import com.miravo.library.utility.General;

public class AudioIDModelAdapter implements IAudioIDModel {
	private IAudioIDModelCallback mAudioIDListener = null;

	public AudioIDModelAdapter(IAudioIDModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {}

		mAudioIDListener =  listener;
	}

	/* IAudioIDModel Methods */

	@Override
	public void get(String url, String stationCode, String audioID) {
		// Log
		try {
			// Only the URL is logged, and no URL check follows, so a null or empty one still
			// starts a task.
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new AudioIDTask(mAudioIDListener).execute(String.valueOf(0), url, stationCode, audioID);
	}
}
