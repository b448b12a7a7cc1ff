package com.miravo.clip.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.VideoView;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Plays the video pre-roll given in extra "preroll" and answers MainActivity with result 0 (closed,
 * "completed"), 1 (played), 2 (click-through) or 3 (exception), with "ad_id", "stream_provider" and
 * "click_through_url".
 */
public class PrerollActivity extends Activity {
	private String mAdID = null;
	private String mStreamProvider = null;
	private String mClickThroughURL = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{General.Log.v();}catch(Exception ce){}

		setContentView(R.layout.preroll_activity);
		VideoView video = (VideoView) findViewById(R.id.preroll_video);

		// The pre_roll object MainActivity picked: the first MP4 entry of the pre_rolls served.
		String url = null;
		try {
			JSONObject preroll = new JSONObject(getIntent().getStringExtra("preroll")).getJSONObject("pre_roll");
			mAdID = General.getText(preroll, "ad_id", null);
			mStreamProvider = General.getText(preroll, "stream_provider", null);
			mClickThroughURL = General.getText(preroll, "click_through_url", null);
			url = General.getText(preroll, "url", null);
		} catch (Exception ce) {}
		if (TextUtils.isEmpty(url)) {
			answer(3, null);
			return;
		}

		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				answer(1, null);
			}
		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				answer(3, null);
				return true;
			}
		});
		// Only a pre-roll with a click-through address takes a tap.
		if (!TextUtils.isEmpty(mClickThroughURL)) {
			video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(2, null);
				}
			});
		}
		findViewById(R.id.preroll_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		video.setVideoURI(Uri.parse(url));
		video.start();
	}

	/** Closed before its end: MainActivity stops the stream it was about to start. */
	@Override
	public void onBackPressed() {
		answer(0, String.valueOf(false));
	}

	private void answer(int resultCode, String completed) {
		try{General.Log.v(String.valueOf(resultCode));}catch(Exception ce){}
		if (isFinishing()) return;

		Intent data = new Intent();
		data.putExtra("ad_id", mAdID);
		data.putExtra("stream_provider", mStreamProvider);
		data.putExtra("click_through_url", mClickThroughURL);
		if (completed != null) data.putExtra("completed", completed);
		setResult(resultCode, data);
		finish();
	}
}
