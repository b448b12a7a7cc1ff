package com.miravo.clip.library.utility;

/**
 * Where a station feed was opened from; passed in fragment bundles with putSerializable("source").
 */
public enum StationFeedStartSource {
	START_SOURCE_FAVORITE,
	START_SOURCE_FEED,
	START_SOURCE_MORE_STATIONS,
	START_SOURCE_URL,
	START_SOURCE_URL_LOOK,
	START_SOURCE_URL_LISTEN_NOW_PLAYING,
	START_SOURCE_URL_LISTEN_LOCAL,
	START_SOURCE_URL_LISTEN_TOP_STATIONS,
	START_SOURCE_URL_SIMILAR_ARTISTS
}
