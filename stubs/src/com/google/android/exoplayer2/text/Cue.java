// Stand-in for ExoPlayer r2.4's Cue: a listener parameter type only.
package com.google.android.exoplayer2.text;

public final class Cue { }
