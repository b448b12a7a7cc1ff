// Stand-in for ExoPlayer r2.4's ExoPlayerFactory: makes the MediaPlayer-backed SimpleExoPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
	private ExoPlayerFactory() { }

	/**
	 * Both overloads ignore the track selector and load control, which the library's player is
	 * built around.
	 */
	public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
		return new SimpleExoPlayer(context);
	}

	public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, DefaultLoadControl loadControl) {
		return new SimpleExoPlayer(context);
	}
}
