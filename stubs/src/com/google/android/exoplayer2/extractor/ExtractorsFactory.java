// Stand-in for ExoPlayer r2.4's ExtractorsFactory: the type of DefaultExtractorsFactory (MediaPlayer extracts the media itself).
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory { }
