/*
 * Keeps one JSON document of the form {"chits":[...]} in a shared preference under CLIP_LIST_KEY
 * and gives clip-list tasks static helpers to read, merge, filter and replace it.
 * saveCachedResponse merges a new page into the stored list, and updateCachedResponse removes
 * entries by id. Every write ends in replaceCachedResponse, which deletes the key instead of
 * storing an empty list. Instances only hold the listener that subclasses report to.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SummaryTask<Result> extends ClipTask<Result> {
	public static final String CLIP_LIST_KEY = "SummaryTask.CLIP_LIST";
	public static final String CLIP_LIST_ARRAY_NAME = "chits";
	public static final String ID = "clip-id";
	public static final String STATION_LIST_ARRAY_NAME = "stations";

	/**
	 * May be null; subclasses check before each callback.
	 */
	protected ISummaryModelCallback				mListener = null;

	protected SummaryTask(ISummaryModelCallback pListener) {
		mListener = pListener;
	}

	protected static String restoreCachedResponse() {
		try{General.Log.v();}catch(Exception ce){}
		return LocalModel.getSharedPreference(CLIP_LIST_KEY, null);
	}

	protected static JSONArray restoreCachedResponseJSON() {
		try{General.Log.v();}catch(Exception ce){}
		JSONArray cachedResponseJSON = null;
		// Any exception here, including when nothing is cached, yields null.
		try { cachedResponseJSON = new JSONObject(restoreCachedResponse()).getJSONArray(CLIP_LIST_ARRAY_NAME); } catch (Exception ce) {}
		return cachedResponseJSON;
	}

	/**
	 * Null contents or an empty "chits" array leave the cache unchanged. Parsing of pContents and
	 * the stored cache happens before the try, so malformed text there propagates to the caller.
	 * With pAppend the new items go after the cached ones; without it they are reversed and go in
	 * front.
	 */
	protected static void saveCachedResponse(String pContents, boolean pAppend) throws Exception {
		try{General.Log.v();}catch(Exception ce){}
		String cachedResponse = restoreCachedResponse();
		JSONObject responseJSON = (pContents == null ? null : new JSONObject(pContents));
		JSONObject cachedResponseJSON = (cachedResponse == null ? null : new JSONObject(cachedResponse));
		JSONObject reversedJSON = null;
		try {
			if ((responseJSON == null) || (responseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).length() == 0)) { return; }
			if (!pAppend) {
				//Reverse the contents of "chits/responseJSON"
				List<String> reversedResponseList = new ArrayList<String>();
				JSONArray responseJSONArray = responseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME);
				// Elements are read back as JSON text and joined by List.toString, which re-parses
				// as an array; e.g. [A,B,C] becomes [C,B,A].
				for (int iTmp = responseJSONArray.length() - 1; iTmp >= 0; iTmp--) { reversedResponseList.add(responseJSONArray.getString(iTmp)); }
				reversedJSON = (new JSONObject()).put(CLIP_LIST_ARRAY_NAME, new JSONArray(reversedResponseList.toString()));
				pContents = reversedJSON.toString();
			}
			// With no usable cache, the possibly reversed contents become the whole cache.
			if ((cachedResponseJSON == null) || (cachedResponseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).length() == 0)) { replaceCachedResponse(pContents); return; }
			// The arrays are spliced as text: the first one's closing "}]" becomes "}" and the
			// second one's "[" becomes ",", e.g. [{a}] and [{b}] give [{a},{b}]; this assumes the
			// first array ends with an object.
			JSONObject updatedResponseJSON = (pAppend ?
												(new JSONObject()).put(CLIP_LIST_ARRAY_NAME,
													new JSONArray(String.format("%s%s"	, cachedResponseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME)
														.toString().replaceFirst("\\}]$"			, "\\}")
														, responseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).toString().replaceFirst("\\[", ",")))) :
													(new JSONObject()).put(CLIP_LIST_ARRAY_NAME,
													new JSONArray(String.format("%s%s"	, reversedJSON.getJSONArray(CLIP_LIST_ARRAY_NAME)
														.toString().replaceFirst("\\}]$"			, "\\}")
														, cachedResponseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).toString().replaceFirst("\\[", ","))))
												);
			replaceCachedResponse(updatedResponseJSON.toString());
		} catch (JSONException ce) {
			// JSON errors inside the try are logged and the stored cache keeps its previous value.
			try{General.Log.w(ce.getMessage());}catch(Exception ce2){}
		}
	}

	/**
	 * pIDs is a comma-separated list of clip ids, e.g. "3,7". Entries whose "clip-id" text matches
	 * one of them are dropped. If none remain, the cache is cleared. Any exception, such as a null
	 * pIDs or nothing cached, is logged, and the cache is left untouched.
	 */
	protected static void updateCachedResponse(String pIDs) {
		try{General.Log.v();}catch(Exception ce){}
		try {
			HashSet<String> IDs = new HashSet<String>(Arrays.asList(pIDs.split(",")));
			if (IDs.size() == 0) { return; }
			JSONArray jsonArrayContents = new JSONArray();
			JSONArray responseJSONArray = restoreCachedResponseJSON();
			for (int iTmp = 0; iTmp < responseJSONArray.length(); iTmp++) {
				JSONObject jsonObject = responseJSONArray.getJSONObject(iTmp);
				if (!IDs.contains(General.getText(jsonObject, ID))) { jsonArrayContents.put(jsonObject); }
			}
			replaceCachedResponse((jsonArrayContents.length() > 0 ? (new JSONObject()).put(CLIP_LIST_ARRAY_NAME, jsonArrayContents).toString() : null));
		} catch (Exception ce) {
			try{General.Log.w(ce.getMessage());}catch(Exception ce2){}
		}
	}

	/**
	 * Null contents or an empty "chits" array clear the key; otherwise the string is stored as
	 * given. Unparsable text or a missing "chits" array throws inside the try, is logged, and
	 * leaves the cache as it was.
	 */
	protected static void replaceCachedResponse(String pContents) {
		try{General.Log.v();}catch(Exception ce){}
		try {
			JSONObject responseJSON = (pContents == null ? null : new JSONObject(pContents));
			if ((responseJSON == null) || (responseJSON.getJSONArray(CLIP_LIST_ARRAY_NAME).length() == 0)) {
				clearCachedResponse(CLIP_LIST_KEY);
			} else {
				cacheResponse(CLIP_LIST_KEY, pContents);
			}
		} catch (Exception ce) {
			try{General.Log.w(ce.getMessage());}catch(Exception ce2){}
		}
	}
}
