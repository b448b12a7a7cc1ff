package com.miravo.clip.library.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A list cell that can play audio (a Play-It-Now clip or a podcast episode). MainActivity drives
 * these hooks while the cell's audio plays; a cell without such controls ignores them.
 */
public class BaseCell extends RelativeLayout {

	public BaseCell(Context context) {
		super(context);
	}

	/** Shows or hides the cell's audio progress. */
	public void showAudioProgress(boolean show) {
	}

	/** Flips the cell's audio control between playing (true) and stopped (false). */
	public void flipAudio(boolean playing, boolean animate) {
	}

	/** Reports the audio position; both values are in the units MainActivity receives from the player. */
	public void setAudioProgress(int duration, int progress) {
	}
}
