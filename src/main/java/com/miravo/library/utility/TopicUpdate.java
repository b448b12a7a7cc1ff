/*
 * Extends Topic with domain, level, native times, an audio object and two flags: the JSON
 * constructor lets Topic parse the shared keys first, and toJSON adds the extra keys to Topic's
 * object.
 */
package com.miravo.library.utility;

import org.json.JSONObject;

public class TopicUpdate extends Topic {

	// Properties
	public boolean mDownloaded, mCommercialFree;
	public String mDomain, mLevel, mNativeStartTime, mNativeEndTime;
	public JSONObject mAudio;

	// Constructor
	public TopicUpdate(String domain,
						String level,
						String stationCode,
						boolean commercialFree,
						String nativeStartTime,
						String startTime,
						String nativeEndTime,
						String endTime,
						boolean endTimeWasTrimmed,
						String key,
						String value,
						String audioId,
						JSONObject audio,
						boolean downloaded,
						String playlistId) {
		super(stationCode, startTime, endTime, endTimeWasTrimmed, key, value, audioId, playlistId);
		mNativeStartTime = nativeStartTime;
		mNativeEndTime = nativeEndTime;
		mDomain = domain;
		mLevel = level;
		mCommercialFree = commercialFree;
		mAudio = audio;
		mDownloaded = downloaded;
	}
	public TopicUpdate(JSONObject topicUpdateJSON) {
		super(topicUpdateJSON);
		try {
			// Native times are optional, so a missing key gives null instead of throwing; this
			// matches toJSON, where a null time leaves its key out.
			mNativeStartTime = topicUpdateJSON.has("native_start_time") ? topicUpdateJSON.getString("native_start_time") : null;
			mNativeEndTime = topicUpdateJSON.has("native_end_time") ? topicUpdateJSON.getString("native_end_time") : null;
			// From here a missing key throws and the remaining fields keep their defaults; a
			// failure inside the Topic constructor does not stop these reads.
			mDomain = topicUpdateJSON.getString("domain");
			mLevel = topicUpdateJSON.getString("level");
			mCommercialFree = topicUpdateJSON.getBoolean("commercial_free");
			mAudio = topicUpdateJSON.getJSONObject("audio");
			mDownloaded = topicUpdateJSON.getBoolean("downloaded");

		} catch (Exception e) {
		}
	}

	// Serialize
	@Override
	public JSONObject toJSON() {
		// No key added here repeats one of Topic's, so all fifteen appear, except those whose
		// value is null.
		JSONObject topicJSON = super.toJSON();
		try {
			topicJSON.put("native_start_time", mNativeStartTime);
			topicJSON.put("native_end_time", mNativeEndTime);
			topicJSON.put("domain", mDomain);
			topicJSON.put("level", mLevel);
			topicJSON.put("commercial_free", mCommercialFree);
			topicJSON.put("audio", mAudio);
			topicJSON.put("downloaded", mDownloaded);

		} catch (Exception e) {
		}
		return topicJSON;
	}
}
