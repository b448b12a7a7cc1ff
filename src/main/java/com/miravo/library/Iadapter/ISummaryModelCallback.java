/*
 * Adds to the session callbacks the results of clip fetches, with a cache flag, identifies,
 * station lookups, deletes and committed deletes.
 */
package com.miravo.library.Iadapter;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ISummaryModelCallback extends ISessionModelCallback {
	public void onSummary(JSONArray clips, boolean cache);
	public void onIdentify(JSONArray clips);
	public void onIdentifyStations(JSONObject stations);
	public void onDelete(Boolean success, String clipId);
	public void onCommitDelete(Boolean success);
}
