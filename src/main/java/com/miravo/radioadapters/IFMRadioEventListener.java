package com.miravo.radioadapters;

/**
 * Tuner events an IFmRadioAdapter reports to its callback.
 */
public interface IFMRadioEventListener {
	void onRadioUpdated(int channel);

	void onRadioStopped();

	void onRadioStarted();

	void onRadioStrengthChanged(int channel, int strength);
}
