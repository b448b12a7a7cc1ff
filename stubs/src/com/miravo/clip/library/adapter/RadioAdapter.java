package com.miravo.clip.library.adapter;

import android.content.Context;

import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;

/**
 * Plain stand-in tuner: no device FM tuner exists here, so starting only records the frequency and
 * reports it to the callback as a tuner would; no sound is played.
 */
public class RadioAdapter implements IFmRadioAdapter {
	private IFMRadioEventListener mCallback = null;
	private boolean mStarted = false;
	private boolean mSpeakerOn = false;

	@Override
	public void initialize(Context context) {
		// Nothing to open: there is no tuner device.
		try{General.Log.d();}catch(Exception e){}
	}

	@Override
	public void setRadioCallback(IFMRadioEventListener callback) {
		mCallback = callback;
	}

	@Override
	public boolean getIsStarted() {
		return mStarted;
	}

	@Override
	public boolean getIsSpeakerOn() {
		return mSpeakerOn;
	}

	@Override
	public void startRadio(int frequency) {
		try{General.Log.d();}catch(Exception e){}
		mStarted = true;
		if (mCallback != null) {
			mCallback.onRadioStarted();
			mCallback.onRadioUpdated(frequency);
		}
	}

	@Override
	public void stopRadio() {
		try{General.Log.d();}catch(Exception e){}
		mStarted = false;
		if (mCallback != null) {
			mCallback.onRadioStopped();
		}
	}

	@Override
	public void toggleSpeaker(boolean speakerOn) {
		mSpeakerOn = speakerOn;
	}
}
