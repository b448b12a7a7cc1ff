package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.PodcastEpisodesFragment;
import com.miravo.clip.library.view.PodcastEpisodeCell;

import org.json.JSONObject;

/**
 * Backs the podcast episodes list: one PodcastEpisodeCell per episode JSON object, coloured and
 * tagged with the show's id and url.
 */
public class PodcastEpisodesViewAdapter extends ArrayAdapter<JSONObject> {
	private final PodcastEpisodesFragment mFragment;
	private String mBackgroundColor = null;
	private String mTextColor = null;
	private String mShowId = null;
	private String mShowUrl = null;
	private boolean mDownloadsView = false;

	public PodcastEpisodesViewAdapter(MainActivity activity, int resource, PodcastEpisodesFragment fragment) {
		super(activity, resource);
		mFragment = fragment;
	}

	public void setBackgroundColor(String backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	public void setTextColor(String textColor) {
		mTextColor = textColor;
	}

	public void setShowId(String showId) {
		mShowId = showId;
	}

	public void setShowUrl(String showUrl) {
		mShowUrl = showUrl;
	}

	public void setDownloadsView(boolean downloadsView) {
		mDownloadsView = downloadsView;
	}

	public void registerBroadcastRecievers() {
		throw new UnsupportedOperationException("pending");
	}

	public void unregisterBroadcastRecievers() {
		throw new UnsupportedOperationException("pending");
	}

	public void toggleExtras(PodcastEpisodeCell cell) {
		throw new UnsupportedOperationException("pending");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		throw new UnsupportedOperationException("pending");
	}
}
