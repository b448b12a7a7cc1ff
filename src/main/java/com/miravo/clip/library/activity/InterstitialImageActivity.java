/*
 * onCreate reads three fields from the JSON extra and starts the image download into the layout's
 * image view. A tap on the image, the close button and Back all end in answer, which puts the feed
 * code and click-through address read earlier into the result and finishes.
 */
package com.miravo.clip.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Shows the image interstitial given in extra "interstitial" and answers MainActivity with
 * "feed_code" and "click_through_url" (result 2 for a click-through, 0 when closed).
 */
public class InterstitialImageActivity extends Activity {
	/**
	 * Both stay null until onCreate parses them, and remain null when the extra is missing or is
	 * not a JSON object.
	 */
	private String mFeedCode = null;
	private String mClickThroughURL = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{General.Log.v();}catch(Exception ce){}

		setContentView(R.layout.interstitial_image_activity);
		ImageView image = (ImageView) findViewById(R.id.interstitial_image);

		String imageURL = null;
		try {
			JSONObject interstitial = new JSONObject(getIntent().getStringExtra("interstitial"));
			mFeedCode = General.getText(interstitial, "feed_code", null);
			mClickThroughURL = General.getText(interstitial, "click_through_url", null);
			imageURL = General.getText(interstitial, "image_url", null);
		} catch (Exception ce) {}
		// This runs even when parsing failed, so imageURL may be null here.
		LocalModel.getSharedImageManager().download(imageURL, -1, -1, image, null, null);

		// Only an interstitial with a click-through address takes a tap.
		if (!TextUtils.isEmpty(mClickThroughURL)) {
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(2);
				}
			});
		}
		findViewById(R.id.interstitial_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		answer(0);
	}

	private void answer(int resultCode) {
		try{General.Log.v(String.valueOf(resultCode));}catch(Exception ce){}
		Intent data = new Intent();
		data.putExtra("feed_code", mFeedCode);
		data.putExtra("click_through_url", mClickThroughURL);
		// The result is set before finish so that the caller receives it along with both extras.
		setResult(resultCode, data);
		finish();
	}
}
