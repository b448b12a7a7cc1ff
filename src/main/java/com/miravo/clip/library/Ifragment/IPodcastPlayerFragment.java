package com.miravo.clip.library.Ifragment;

/**
 * How MainActivity tells the podcast player bar about the audio service.
 */
public interface IPodcastPlayerFragment {
	public boolean isAudioServicePaused();
	public void audioServicePaused();
	public void audioServiceResumed(String title);
	public void audioServiceInitialized();
	public void audioServiceProgress(String position, String progress, String secondaryProgress, String duration);
}
