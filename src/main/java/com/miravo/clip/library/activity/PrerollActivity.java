package com.miravo.clip.library.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plays the video pre-roll given in extra "preroll" and answers MainActivity with result 0 (closed,
 * "completed"), 1 (played), 2 (click-through) or 3 (exception), with "ad_id", "stream_provider" and
 * "click_through_url".
 */
public class PrerollActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("pending");
	}
}
