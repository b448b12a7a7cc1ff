// Stand-in for ExoPlayer r2.4's DefaultBandwidthMeter: MediaPlayer measures its own bandwidth.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter { }
