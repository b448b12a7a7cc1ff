// Stand-in for ExoPlayer r2.4's AdaptiveTrackSelection: MediaPlayer picks the tracks itself.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
	public static final class Factory implements TrackSelection.Factory {
		public Factory(DefaultBandwidthMeter bandwidthMeter) { }
	}
}
