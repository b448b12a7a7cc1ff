package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.StationCell;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs the station search list: one StationCell per station JSON object.
 */
public class StationListViewAdapter extends ArrayAdapter<JSONObject> {

	public StationListViewAdapter(MainActivity activity, int resource) {
		super(activity, resource);
	}

	/**
	 * Fills the list from the stations of a JSON array text; with append the stations already
	 * listed stay. Text that is no JSON array leaves the list empty.
	 */
	public void setStations(String stations, boolean append) {
		try{General.Log.v();}catch(Exception ce){}
		if (!append) clear();
		try {
			JSONArray stationsArray = new JSONArray(stations);
			for (int i = 0; i < stationsArray.length(); i++) {
				if (stationsArray.optJSONObject(i) != null) add(stationsArray.optJSONObject(i));
			}
		} catch (Exception ce) {}
	}

	public JSONArray getAllItems() {
		JSONArray stations = new JSONArray();
		for (int i = 0; i < getCount(); i++) stations.put(getItem(i));
		return stations;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StationCell cell = convertView instanceof StationCell ? (StationCell) convertView : new StationCell(getContext());
		cell.setLayout(getItem(position));
		return cell;
	}
}
