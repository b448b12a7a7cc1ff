// Stand-in for ExoPlayer r2.4's SimpleExoPlayer: plays through android.media.MediaPlayer and reports its state changes to the listeners on the creating thread's looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.TextRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
	private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	private final List<ExoPlayer.EventListener> mListeners = new CopyOnWriteArrayList<>();
	private AudioRendererEventListener mAudioDebugListener;
	private MediaPlayer mMediaPlayer;
	private boolean mPlayWhenReady;
	private boolean mAudioEnabled;
	private int mState = ExoPlayer.STATE_IDLE;
	private long mSeekTo;
	private float mVolume = 1;

	SimpleExoPlayer(Context context) { }

	public void addListener(ExoPlayer.EventListener listener) { mListeners.add(listener); }

	public void removeListener(ExoPlayer.EventListener listener) { mListeners.remove(listener); }

	/** MediaPlayer hands on no text cues or timed metadata, so these outputs hear nothing. */
	public void setTextOutput(TextRenderer.Output output) { }

	public void setMetadataOutput(MetadataRenderer.Output output) { }

	/** The listener is read when each audio event is delivered, so a cleared one hears no later events. */
	public void setAudioDebugListener(AudioRendererEventListener listener) { mAudioDebugListener = listener; }

	public void seekTo(long positionMs) {
		mSeekTo = positionMs;
		if (mState == ExoPlayer.STATE_READY || mState == ExoPlayer.STATE_ENDED) { mMediaPlayer.seekTo((int) positionMs); }
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		if (mPlayWhenReady == playWhenReady) { return; }
		mPlayWhenReady = playWhenReady;
		if (mState == ExoPlayer.STATE_READY) {
			if (playWhenReady) { mMediaPlayer.start(); } else { mMediaPlayer.pause(); }
		}
		setState(mState);
	}

	public float getVolume() { return mVolume; }

	public void setVolume(float volume) {
		mVolume = volume;
		if (mMediaPlayer != null) { mMediaPlayer.setVolume(volume, volume); }
	}

	/** A prepared stream keeps loading until it ends or stops. */
	public boolean isLoading() { return mState == ExoPlayer.STATE_BUFFERING || mState == ExoPlayer.STATE_READY; }

	public void prepare(MediaSource mediaSource) {
		releaseMediaPlayer();
		final MediaPlayer mediaPlayer = mMediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setVolume(mVolume, mVolume);
		mediaPlayer.setOnPreparedListener(mp -> {
			if (mp != mMediaPlayer) { return; }
			// mSeekTo is never cleared, so a later prepare resumes at the last seek, whereas the
			// library's prepare(MediaSource) starts from the beginning.
			if (mSeekTo > 0) { mp.seekTo((int) mSeekTo); }
			mAudioEnabled = true;
			final int audioSessionId = mp.getAudioSessionId();
			// Only the enabled, session id and disabled events are ever reported, each with a
			// fresh empty DecoderCounters, unlike the library, whose counters hold decoder counts.
			postAudioEvent(listener -> {
				listener.onAudioEnabled(new DecoderCounters());
				listener.onAudioSessionId(audioSessionId);
			});
			if (mPlayWhenReady) { mp.start(); }
			setState(ExoPlayer.STATE_READY);
		});
		mediaPlayer.setOnCompletionListener(mp -> { if (mp == mMediaPlayer) { setState(ExoPlayer.STATE_ENDED); } });
		mediaPlayer.setOnErrorListener((mp, what, extra) -> {
			// The error reaches listeners as an ExoPlaybackException carrying only MediaPlayer's
			// what and extra codes, with no source or renderer type as in the library.
			if (mp == mMediaPlayer) { fail("MediaPlayer error " + what + " (" + extra + ")"); }
			return true;
		});
		setState(ExoPlayer.STATE_BUFFERING);
		try {
			mediaSource.prepareSource(mediaPlayer);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			fail(String.valueOf(e.getMessage()));
		}
	}

	public void stop() {
		releaseMediaPlayer();
		setState(ExoPlayer.STATE_IDLE);
	}

	/** Player events end here; the audio listener still hears the audio being disabled. */
	public void release() {
		releaseMediaPlayer();
		mListeners.clear();
		mState = ExoPlayer.STATE_IDLE;
	}

	private void fail(String message) {
		releaseMediaPlayer();
		final ExoPlaybackException error = new ExoPlaybackException(message);
		mHandler.post(() -> { for (ExoPlayer.EventListener listener : mListeners) { listener.onPlayerError(error); } });
		setState(ExoPlayer.STATE_IDLE);
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mAudioEnabled) {
			mAudioEnabled = false;
			postAudioEvent(listener -> listener.onAudioDisabled(new DecoderCounters()));
		}
	}

	private void setState(final int state) {
		final boolean wasLoading = isLoading();
		mState = state;
		final boolean playWhenReady = mPlayWhenReady, loading = isLoading();
		mHandler.post(() -> {
			for (ExoPlayer.EventListener listener : mListeners) {
				if (loading != wasLoading) { listener.onLoadingChanged(loading); }
				listener.onPlayerStateChanged(playWhenReady, state);
			}
		});
	}

	private interface AudioEvent {
		void deliver(AudioRendererEventListener listener);
	}

	private void postAudioEvent(final AudioEvent event) {
		mHandler.post(() -> {
			AudioRendererEventListener listener = mAudioDebugListener;
			if (listener != null) { event.deliver(listener); }
		});
	}
}
