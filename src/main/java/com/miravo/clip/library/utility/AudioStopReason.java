package com.miravo.clip.library.utility;

/**
 * Why audio stopped, as reported with the stop events.
 */
public enum AudioStopReason {
	STOP_REASON_USER,
	STOP_REASON_EXIT,
	STOP_REASON_ENDED,
	STOP_REASON_PREEMPT,
	STOP_REASON_FAILURE
}
