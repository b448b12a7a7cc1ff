package com.miravo.clip.library.adapter;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.PodcastEpisodesFragment;
import com.miravo.clip.library.view.PodcastEpisodeCell;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Backs the podcast episodes list: one PodcastEpisodeCell per episode JSON object, coloured and
 * tagged with the show's id and url. Finished downloads redraw the rows.
 */
public class PodcastEpisodesViewAdapter extends ArrayAdapter<JSONObject> {
	private final PodcastEpisodesFragment mFragment;
	private String mBackgroundColor = null;
	private String mTextColor = null;
	private String mShowId = null;
	private String mShowUrl = null;
	private boolean mDownloadsView = false;
	private String mExpandedID = null;
	private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyDataSetChanged();
		}
	};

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

	/** Finished downloads redraw the rows, so each shows its episode's download state. */
	public void registerBroadcastRecievers() {
		try{General.Log.v();}catch(Exception ce){}
		getContext().registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public void unregisterBroadcastRecievers() {
		try{General.Log.v();}catch(Exception ce){}
		// unregisterReceiver throws when the receiver is not registered; that is ignored.
		try {getContext().unregisterReceiver(mDownloadReceiver);} catch (Exception e) {}
	}

	/** Shows or hides the cell's extras; the one open episode stays open when the rows are redrawn. */
	public void toggleExtras(PodcastEpisodeCell cell) {
		try{General.Log.v();}catch(Exception ce){}
		mExpandedID = cell.toggleExtras() ? cell.getID() : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PodcastEpisodeCell cell = convertView instanceof PodcastEpisodeCell ? (PodcastEpisodeCell)convertView : new PodcastEpisodeCell(getContext(), mFragment, mDownloadsView);
		JSONObject episode = getItem(position);
		try {
			if (mShowId != null) episode.put("show_id", mShowId);
			if (mShowUrl != null) episode.put("show_url", mShowUrl);
		} catch (Exception e) {}
		// Rows alternate their background unless a background colour is set.
		cell.setLayout(episode, position, position % 2 == 0, mBackgroundColor, mTextColor);
		if (mExpandedID != null && mExpandedID.equals(cell.getID())) {
			cell.toggleExtras();
		}
		return cell;
	}
}
