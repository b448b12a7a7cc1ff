// Stand-in for aacdecoder's MultiPlayer: plays the stream through android.media.MediaPlayer and reports its start, stop and failure to the callback.
package com.spoledge.aacdecoder;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class MultiPlayer {
	private final PlayerCallback mCallback;
	private MediaPlayer mMediaPlayer;

	/** MediaPlayer sizes its own buffers, so the buffer capacities are not used. */
	public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		mCallback = callback;
	}

	public void playAsync(String url) {
		stop();
		final MediaPlayer mediaPlayer = mMediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(mp -> {
			mp.start();
			mCallback.playerStarted();
		});
		mediaPlayer.setOnCompletionListener(mp -> stop());
		mediaPlayer.setOnErrorListener((mp, what, extra) -> {
			if (mp == mMediaPlayer) { failed(new Exception("MediaPlayer error " + what + " (" + extra + ")")); }
			return true;
		});
		try {
			mediaPlayer.setDataSource(url.replaceFirst("^icy:", "http:"));
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			failed(e);
		}
	}

	/** MediaPlayer gives no decoding performance, so the stop reports 0. */
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCallback.playerStopped(0);
		}
	}

	private void failed(Exception e) {
		mMediaPlayer.release();
		mMediaPlayer = null;
		mCallback.playerException(e);
	}
}
