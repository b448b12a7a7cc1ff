package com.miravo.radioadapters;

import android.content.Context;

/**
 * Stands in for the FM tuner library's adapter interface: an FM tuner, started on a frequency,
 * stopped, and routed to the speaker or the headphones.
 */
public interface IFmRadioAdapter {
	void initialize(Context context);

	void setRadioCallback(IFMRadioEventListener callback);

	boolean getIsStarted();

	boolean getIsSpeakerOn();

	void startRadio(int frequency);

	void stopRadio();

	void toggleSpeaker(boolean speakerOn);
}
