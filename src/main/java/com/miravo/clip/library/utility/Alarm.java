package com.miravo.clip.library.utility;

import android.content.Context;

/**
 * The alarm clock: the set time is kept as "HH:mm" and the alarm fires the intent action
 * "com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM" at MainActivity.
 */
public class Alarm {
	public static String get24HourSetTime(Context context) {
		throw new UnsupportedOperationException("pending");
	}

	public static String parseTime(boolean is24HourFormat, String time24) {
		throw new UnsupportedOperationException("pending");
	}

	public static void setAlarm(Context context, String alarmTime, String hour24, String minute, boolean enabled) {
		throw new UnsupportedOperationException("pending");
	}
}
