/*
 * Declares how podcast data is loaded: categories are fetched as text and podcasts as a stream,
 * and each is then parsed into JSON objects.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

public interface IPodcastAdapter {
	String fetchCategories(Context context, String categoryURL);

	Vector<JSONObject> parseCategories(String rawCategories);

	InputStream fetchPodcasts(Context context, String podcastURL);

	Vector<JSONObject> parsePodcasts(InputStream rawPodcasts);
}
