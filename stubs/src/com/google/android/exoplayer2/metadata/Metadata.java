// Stand-in for ExoPlayer r2.4's Metadata: a listener parameter type only.
package com.google.android.exoplayer2.metadata;

public final class Metadata { }
