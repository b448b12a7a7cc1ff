package com.miravo.clip.library.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the image interstitial given in extra "interstitial" and answers MainActivity with
 * "feed_code" and "click_through_url" (result 2 for a click-through).
 */
public class InterstitialImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("pending");
	}
}
