// Stand-in for ExoPlayer r2.4's TrackSelector: MediaPlayer picks the tracks itself.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector { }
