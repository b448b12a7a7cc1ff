// Stand-in for ExoPlayer r2.4's DefaultDataSourceFactory: hands the media address and the user agent on to MediaPlayer.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

public final class DefaultDataSourceFactory implements DataSource.Factory {
	private final Context mContext;
	private final String mUserAgent;

	public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
		mContext = context;
		mUserAgent = userAgent;
	}

	@Override
	public void setDataSource(MediaPlayer mediaPlayer, Uri uri) throws IOException {
		// ExoPlayer reads http through java.net.URL, where the app's icy handler opens icy:// as http://.
		if ("icy".equals(uri.getScheme())) { uri = uri.buildUpon().scheme("http").build(); }
		mediaPlayer.setDataSource(mContext, uri, Collections.singletonMap("User-Agent", mUserAgent));
	}
}
