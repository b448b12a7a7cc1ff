// Stand-in for the Triton Digital TritonPlayer: Triton's stream servers can't be reached here, so play() ends in the error state, stop() in the stopped state.
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TritonPlayer extends MediaPlayer {
	private static final int STATE_ERROR = 202;
	private static final int STATE_STOPPED = 205;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnStateChangedListener mStateChangedListener;

	public TritonPlayer(Context context, Bundle settings) { }

	/** No cue points or info arrive without a stream. */
	public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) { }

	public void setOnInfoListener(OnInfoListener listener) { }

	public void setOnStateChangedListener(OnStateChangedListener listener) { mStateChangedListener = listener; }

	public void play() { changeState(STATE_ERROR); }

	public void stop() { changeState(STATE_STOPPED); }

	public void release() { mStateChangedListener = null; }

	private void changeState(final int state) {
		mHandler.post(() -> {
			if (mStateChangedListener != null) { mStateChangedListener.onStateChanged(this, state); }
		});
	}
}
