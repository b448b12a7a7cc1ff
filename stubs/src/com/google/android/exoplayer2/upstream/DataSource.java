// Stand-in for ExoPlayer r2.4's DataSource: its Factory points a MediaPlayer at the media, which MediaPlayer then reads itself.
package com.google.android.exoplayer2.upstream;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public interface DataSource {
	interface Factory {
		void setDataSource(MediaPlayer mediaPlayer, Uri uri) throws IOException;
	}
}
