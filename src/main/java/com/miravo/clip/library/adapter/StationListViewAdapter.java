package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs the station search list: one StationCell per station JSON object.
 */
public class StationListViewAdapter extends ArrayAdapter<JSONObject> {

	public StationListViewAdapter(MainActivity activity, int resource) {
		super(activity, resource);
	}

	/** Fills the list from the stations of a JSON array text. */
	public void setStations(String stations, boolean flag) {
		throw new UnsupportedOperationException("pending");
	}

	public JSONArray getAllItems() {
		throw new UnsupportedOperationException("pending");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		throw new UnsupportedOperationException("pending");
	}
}
