/*
 * Topic subtype with no added fields; its public constructor lets code outside this package build
 * one through Topic's package-private constructor.
 */
package com.miravo.library.utility;

public class TopicReset extends Topic {
	public TopicReset(String stationCode,
						String startTime,
						String endTime,
						boolean endTimeWasTrimmed,
						String key,
						String value,
						String audioId,
						String playlistId) {
		super(stationCode, startTime, endTime, endTimeWasTrimmed, key, value, audioId, playlistId);
	}
}
