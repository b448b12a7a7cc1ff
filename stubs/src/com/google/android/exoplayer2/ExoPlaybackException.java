// Stand-in for ExoPlayer r2.4's ExoPlaybackException: a playback failure, with its message.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
	ExoPlaybackException(String message) { super(message); }
}
