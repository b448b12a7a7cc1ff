package com.miravo.clip.library.Ifragment;

/**
 * What MainActivity asks of the screen in its frame container and of the pages of a pager.
 */
public interface IBaseFragment {
	public void onEnable();
	public void onDisable();
	public void onMenuDrawerOpened();
	public void onMenuDrawerClosed();
	public void audioPlayerBarVisibilityChanged();
	public boolean canShowAudioPlayerBar();
	public void hideAudioPlayerBar();
	public void restoreAudioPlayerBar();
	public void podcastPlayerBarVisibilityChanged();
	public boolean canShowPodcastPlayerBar();
	public void hidePodcastPlayerBar();
	public void restorePodcastPlayerBar();
	public void setAudioProgress(String uniqueID, int progress, int secondaryProgress);
	public void setAudioProgress(String uniqueID, String timerCount, int totalDuration, int currentDuration, String minSec);
	public boolean onBackPressed(boolean overridePlayer);
}
