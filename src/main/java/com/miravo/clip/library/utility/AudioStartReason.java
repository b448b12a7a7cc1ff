package com.miravo.clip.library.utility;

/**
 * Why audio started, as reported with the start events.
 */
public enum AudioStartReason {
	START_REASON_USER,
	START_REASON_ALARM
}
