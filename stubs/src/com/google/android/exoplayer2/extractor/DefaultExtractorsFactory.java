// Stand-in for ExoPlayer r2.4's DefaultExtractorsFactory: MediaPlayer extracts the media itself.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory { }
