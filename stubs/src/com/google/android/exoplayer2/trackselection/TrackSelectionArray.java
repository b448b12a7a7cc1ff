// Stand-in for ExoPlayer r2.4's TrackSelectionArray: a listener parameter type only.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray { }
