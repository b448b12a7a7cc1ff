// Stand-in for ExoPlayer r2.4's HlsMediaSource: an HLS playlist, which MediaPlayer loads and follows itself.
package com.google.android.exoplayer2.source.hls;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class HlsMediaSource implements MediaSource {
	private final Uri mUri;
	private final DataSource.Factory mDataSourceFactory;

	/**
	 * Drops the handler and listener, to which the library reports HLS load events.
	 */
	public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler, Object eventListener) {
		mUri = uri;
		mDataSourceFactory = dataSourceFactory;
	}

	@Override
	public void prepareSource(MediaPlayer mediaPlayer) throws IOException {
		mDataSourceFactory.setDataSource(mediaPlayer, mUri);
	}
}
