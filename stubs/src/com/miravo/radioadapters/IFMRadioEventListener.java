package com.miravo.radioadapters;

/**
 * Stands in for the FM tuner library's listener: the tuner events an IFmRadioAdapter reports to its
 * callback.
 */
public interface IFMRadioEventListener {
	void onRadioUpdated(int channel);

	void onRadioStopped();

	void onRadioStarted();

	void onRadioStrengthChanged(int channel, int strength);
}
