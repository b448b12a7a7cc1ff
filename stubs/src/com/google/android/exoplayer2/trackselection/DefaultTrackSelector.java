// Stand-in for ExoPlayer r2.4's DefaultTrackSelector: MediaPlayer picks the tracks itself.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {
	public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) { }
}
