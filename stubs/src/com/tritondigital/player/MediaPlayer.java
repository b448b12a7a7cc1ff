// Stand-in for the Triton Digital player's MediaPlayer: the listeners a TritonPlayer reports to.
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {
	public interface OnCuePointReceivedListener {
		void onCuePointReceived(MediaPlayer mediaPlayer, Bundle cuePoint);
	}

	public interface OnInfoListener {
		void onInfo(MediaPlayer mediaPlayer, int info, int extra);
	}

	public interface OnStateChangedListener {
		void onStateChanged(MediaPlayer mediaPlayer, int state);
	}
}
