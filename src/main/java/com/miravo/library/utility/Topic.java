/*
 * Holds one station topic record and converts it to and from JSON using the same eight keys, so
 * what toJSON writes can be read back by the JSON constructor; subclasses extend both steps.
 */
package com.miravo.library.utility;

import org.json.JSONObject;

public class Topic {

	// Properties
	public String mStationCode, mStartTime, mEndTime, mKey, mValue, mAudioId, mPlaylistId;
	public boolean mEndTimeWasTrimmed;

	// Constructor
	Topic(String stationCode,
				String startTime,
				String endTime,
				boolean endTimeWasTrimmed,
				String key,
				String value,
				String audioId,
				String playlistId) {
		mStationCode = stationCode;
		mStartTime = startTime;
		mEndTime = endTime;
		mEndTimeWasTrimmed = endTimeWasTrimmed;
		mKey = key;
		mValue = value;
		mAudioId = audioId;
		mPlaylistId = playlistId;
	}
	/**
	 * Keys are read in order, so the first missing or mistyped key throws, the catch ends reading,
	 * and that field and every later one stay null (false for the flag).
	 */
	Topic(JSONObject topicJSON) {
		try {
			mStationCode = topicJSON.getString("station_code");
			mStartTime = topicJSON.getString("start_time");
			mEndTime = topicJSON.getString("end_time");
			mEndTimeWasTrimmed = topicJSON.getBoolean("end_time_was_trimmed");
			mKey = topicJSON.getString("key");
			mValue = topicJSON.getString("value");
			mAudioId = topicJSON.getString("audio_id");
			mPlaylistId = topicJSON.getString("playlist_id");

		} catch (Exception e) {
		}
	}

	// Serialize
	JSONObject toJSON() {
		JSONObject topicJSON = null;
		try {
			topicJSON = new JSONObject();
			// org.json removes a key whose value is null, so null fields are left out of the
			// output rather than written as JSON null.
			topicJSON.put("station_code", mStationCode);
			topicJSON.put("start_time", mStartTime);
			topicJSON.put("end_time", mEndTime);
			topicJSON.put("end_time_was_trimmed", mEndTimeWasTrimmed);
			topicJSON.put("key", mKey);
			topicJSON.put("value", mValue);
			topicJSON.put("audio_id", mAudioId);
			topicJSON.put("playlist_id", mPlaylistId);

		} catch (Exception e) {
		}
		return topicJSON;
	}
}
