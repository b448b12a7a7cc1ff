package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * The streaming panel above the content: station thumbnail, the streaming title and a play/stop
 * button with a progress spinner. MainActivity sets its state; the button toggles streaming
 * through MainActivity.
 */
public class StreamingPlayerFragment extends BaseFragment {

	private ImageView mStationThumbnail;
	private TextView mTitle;
	private TextView mStream;
	private ProgressBar mProgressBar;

	private String mStreamingTitle;
	private boolean mEnabled = true;
	private boolean mStreaming = false;
	private boolean mProgress = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try{General.Log.v();}catch(Exception ce){}

		View view = inflater.inflate(R.layout.streaming_player_fragment, container, false);

		mStationThumbnail = (ImageView) view.findViewById(R.id.station_thumbnail);
		mTitle = (TextView) view.findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getTypeface());
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		mStream = (TextView) view.findViewById(R.id.stream);
		mStream.setTypeface(LocalModel.getClipAppTypeface());
		mStream.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().onStreamingButtonPressed(true);
			}
		});

		return view;
	}

	public void setStreamingTitle(String title) {
		mStreamingTitle = title;
		mTitle.setText(title != null ? title : "");
	}

	public String getStreamingTitle() {
		return mStreamingTitle;
	}

	/** A disabled panel ignores the button: MainActivity starts nothing while it is disabled. */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		mStream.setEnabled(enabled);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setStationThumbnail(String url) {
		try{General.Log.v(url);}catch(Exception ce){}
		if (url == null || url.isEmpty()) {
			mStationThumbnail.setImageBitmap(null);
		} else {
			LocalModel.getSharedImageManager().download(url, -1, -1, mStationThumbnail, null, null);
		}
	}

	/** The button shows stop while streaming and play otherwise. */
	public void setStreaming(boolean streaming) {
		mStreaming = streaming;
		mStream.setText(getResources().getString(streaming ? R.string.icon_stop_stream : R.string.icon_play_stream));
	}

	public boolean isStreaming() {
		return mStreaming;
	}

	/** The spinner shows over the button while a start or stop is under way. */
	public void setProgress(boolean progress) {
		mProgress = progress;
		mProgressBar.setVisibility(progress ? View.VISIBLE : View.INVISIBLE);
	}

	public boolean isProgress() {
		return mProgress;
	}

	@Override
	protected void configureNavigationMenu() {
	}
}
