// Stand-in for ExoPlayer r2.4's DecoderCounters: a listener parameter type only.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters { }
