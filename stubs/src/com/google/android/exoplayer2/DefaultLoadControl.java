// Stand-in for ExoPlayer r2.4's DefaultLoadControl: MediaPlayer does its own buffering.
package com.google.android.exoplayer2;

public final class DefaultLoadControl { }
