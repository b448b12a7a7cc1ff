// Stand-in for ExoPlayer r2.4's MediaSource: the media SimpleExoPlayer hands on to its MediaPlayer.
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;

import java.io.IOException;

public interface MediaSource {
	void prepareSource(MediaPlayer mediaPlayer) throws IOException;
}
