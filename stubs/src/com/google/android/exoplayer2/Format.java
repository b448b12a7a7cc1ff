// Stand-in for ExoPlayer r2.4's Format: a listener parameter type only.
package com.google.android.exoplayer2;

public final class Format { }
