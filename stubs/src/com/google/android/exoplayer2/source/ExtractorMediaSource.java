// Stand-in for ExoPlayer r2.4's ExtractorMediaSource: a progressive stream or file, which MediaPlayer reads and extracts itself.
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
	private final Uri mUri;
	private final DataSource.Factory mDataSourceFactory;

	/**
	 * Drops the extractors factory, handler and listener; load errors arrive only through
	 * SimpleExoPlayer's onPlayerError.
	 */
	public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
		mUri = uri;
		mDataSourceFactory = dataSourceFactory;
	}

	@Override
	public void prepareSource(MediaPlayer mediaPlayer) throws IOException {
		mDataSourceFactory.setDataSource(mediaPlayer, mUri);
	}
}
