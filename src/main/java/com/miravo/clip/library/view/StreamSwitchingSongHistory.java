/*
 * Shows one song-history entry as album art under a tinted mask. The constructor inflates the
 * layout into this view and finds both image views. initialize then stores the song JSON, starts
 * the art download into the thumbnail and tints the mask. getSong and getAudioID read the stored
 * JSON, so mSong is null until initialize has run.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONObject;

public class StreamSwitchingSongHistory extends RelativeLayout {
	/*
	 * ELEMENTS
	 */

	// Other Views
	private ImageView mThumbnail;
	private ImageView mThumbnailMask;

	// Variables
	private View mView;
	private JSONObject mSong;

	/*
	 * SUPPORT METHODS
	 */

	// Constructor
	public StreamSwitchingSongHistory(Context context) {
		super(context);
		// Inflating with this as root attaches the layout to this view and returns this same view,
		// so mView is this.
		configureView(context);
	}

	// Configuration
	private void configureView(Context context) {
		// Set the layout resource
		mView = LayoutInflater.from(context).inflate(
				R.layout.stream_switching_song_history_fragment, this);

		// Get views
		mThumbnail = (ImageView) mView.findViewById(R.id.thumbnail);
		mThumbnailMask = (ImageView) mView.findViewById(R.id.thumbnail_mask);
	}

	// Initializer
	public void initialize(MainActivity main, String baseColor, JSONObject song) {
		// Assign variables
		mSong = song;

		// Set the thumbnail
		LocalModel.getSharedImageManager().download(General.getText(song, "album_art_url"), -1, -1, mThumbnail, null, null);
		setColorFilter(baseColor);
	}

	// Public Methods
	public void setColorFilter(String color) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		mThumbnailMask.setColorFilter(Color.parseColor(color));
	}

	public JSONObject getSong() {
		return mSong;
	}

	public String getAudioID() {
		return General.getText(mSong, "audio_id");
	}
}
