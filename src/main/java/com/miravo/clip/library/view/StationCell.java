package com.miravo.clip.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * One station row of the station search list (see StationListViewAdapter): the station's tile,
 * its name, and its call sign, frequency and format.
 */
public class StationCell extends RelativeLayout {

	private ImageView mThumbnail;
	private ProgressBar mProgressBar;
	private TextView mTitle;
	private TextView mDescription;

	public StationCell(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.station_cell, this);
		mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getTypefaceBold());
		mDescription = (TextView) findViewById(R.id.description);
		mDescription.setTypeface(LocalModel.getTypeface());
	}

	/** A reused row drops its spinner and its former station's tile. */
	public void setLayout(JSONObject station) {
		try{General.Log.v();}catch(Exception ce){}
		showProgress(false);
		mTitle.setText(General.getText(station, "name"));
		mDescription.setText(String.format("%s %s %s  %s", General.getText(station, "call_sign"), General.getText(station, "frequency"), General.getText(station, "frequency_band"), General.getText(station, "format")).trim());
		mThumbnail.setImageBitmap(null);
		LocalModel.getSharedImageManager().download(General.getText(station, "tile_url"), -1, -1, mThumbnail, null, null);
	}

	/** Shows or hides the row's spinner while the station opens. */
	public void showProgress(boolean show) {
		mProgressBar.setVisibility(show ? VISIBLE : INVISIBLE);
	}
}
