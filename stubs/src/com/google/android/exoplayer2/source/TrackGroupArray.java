// Stand-in for ExoPlayer r2.4's TrackGroupArray: a listener parameter type only.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray { }
