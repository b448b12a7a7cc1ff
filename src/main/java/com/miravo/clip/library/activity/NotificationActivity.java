package com.miravo.clip.library.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows a pushed message (extra "message") and hands its "share" JSON ({feed,id} or {url}) on to
 * MainActivity with ACTION_MAIN.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("pending");
	}
}
