// Stand-in for aacdecoder's PlayerCallback: what MultiPlayer reports while it plays.
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {
	void playerStarted();

	void playerAudioTrackCreated(AudioTrack audioTrack);

	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	void playerStopped(int perf);

	void playerException(Throwable t);

	void playerMetadata(String key, String value);
}
