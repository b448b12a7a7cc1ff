/*
 * Shows genre entries in StreamSwitchingGenresCell rows, where each entry is a string holding
 * either a JSON object's text or a plain genre name. setGenres fills the list from a JSON array.
 * getView parses each entry back and reads its "topic". A row is marked as a favorite when that
 * topic appears in the JSON array returned by LocalModel.getFavoriteGenres.
 */
package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.StreamSwitchingGenresFragment;
import com.miravo.clip.library.view.StreamSwitchingGenresCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenresListViewAdapter extends ArrayAdapter<String> {
	private MainActivity mMainActivity = null;
	private StreamSwitchingGenresFragment	mFragment;
	public GenresListViewAdapter(MainActivity activity, int resource, StreamSwitchingGenresFragment fragment) {
		super(activity, resource);
		mMainActivity = activity;
		mFragment = fragment;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are cast straight to StreamSwitchingGenresCell, so this adapter only
		// works while every row it creates is that cell type.
		if(convertView == null) {
			convertView = new StreamSwitchingGenresCell(mMainActivity, mFragment);
		}
		String genre = super.getItem(position);
		try {
			// Plain-name entries are not JSON objects and throw here. The catch then uses the raw
			// string as both the favorite key and the label.
			JSONObject objGenre = new JSONObject(genre);
			String genreTopic = General.getText(objGenre, "topic");
			((StreamSwitchingGenresCell) convertView).setLayout(isFavoriteGenre(genreTopic), LocalModel.GetGenreLabel(genreTopic));
		} catch (JSONException ex) {
			((StreamSwitchingGenresCell) convertView).setLayout(isFavoriteGenre(genre), genre);
		}
		return convertView;
	}

	public void setGenres(String genres) {
		// Clearing first means a null or unparsable input leaves an empty list rather than the
		// previous genres.
		clear();
		if(genres != null) {
			try {
				JSONArray arrayGenres = new JSONArray(genres);
				for(int i = 0; i < arrayGenres.length(); i++) {
					try {
						JSONObject objGenre = arrayGenres.getJSONObject(i);
						add(objGenre.toString());
					}
					catch (JSONException ex) {
						// Non-object elements are kept as strings; for example ["rock","jazz"]
						// adds "rock" and "jazz".
						add(arrayGenres.getString(i));
					}
				}
			} catch(Exception ex) {
				
			}
		}
	}
	
	private boolean isFavoriteGenre(String genre) {
		boolean result = false;
		try {
			String favoriteGenres = LocalModel.getFavoriteGenres();
			if(favoriteGenres != null) {
				JSONArray arrayFavoriteGenres = new JSONArray(favoriteGenres);
				for(int i = 0; i < arrayFavoriteGenres.length(); i++) {
					String g = arrayFavoriteGenres.getString(i);
					// The match is exact and case-sensitive, and any parse failure leaves the
					// result false.
					if(genre.equals(g)) {
						result = true;
						break;
					}
				}
			}
		}
		catch(Exception ex) {
		}
		return result;
	}
}
