package com.miravo.clip.library.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.utility.General;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The alarm clock: the set time is kept as "HH:mm" and the alarm fires the intent action
 * "com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM" at MainActivity, which arms it
 * again for the next day. The preferences are those MainActivity reads the alarm station from.
 */
public class Alarm {
	public static final String ACTION_ALARM = "com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM";
	public static final String PREFERENCES = "com.miravo.radio.station.activity.AudioPlayerActivity";
	public static final String ALARM_STATION_CODE_PREFERENCE = "AlarmFragment.ALARM_STATION_CODE_PREFERENCE";
	public static final String ALARM_TIME_PREFERENCE = "AlarmFragment.ALARM_TIME_PREFERENCE";
	public static final String ALARM_ENABLED_PREFERENCE = "AlarmFragment.ALARM_ENABLED_PREFERENCE";

	/** The set time as "HH:mm", or null when none was set. */
	public static String get24HourSetTime(Context context) {
		return context.getSharedPreferences(PREFERENCES, 0).getString(ALARM_TIME_PREFERENCE, null);
	}

	/** "19:05" stays as it is in 24-hour format and becomes "7:05 PM" otherwise. */
	public static String parseTime(boolean is24HourFormat, String time24) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat("HH:mm", Locale.US).parse(time24));
			return new SimpleDateFormat(is24HourFormat ? "HH:mm" : "h:mm a", Locale.getDefault()).format(calendar.getTime());
		} catch (Exception ex) {
			return time24;
		}
	}

	/**
	 * Stores the time and arms the alarm for its next occurrence (today if still ahead, otherwise
	 * tomorrow); disabled, it is cancelled.
	 */
	public static void setAlarm(Context context, String alarmTime, String hour24, String minute, boolean enabled) {
		try{General.Log.v(alarmTime);}catch(Exception ce){}

		context.getSharedPreferences(PREFERENCES, 0).edit()
			.putString(ALARM_TIME_PREFERENCE, String.format("%s:%s", hour24, minute))
			.putBoolean(ALARM_ENABLED_PREFERENCE, enabled)
			.apply();

		Intent intent = new Intent(context, MainActivity.class).setAction(ACTION_ALARM);
		PendingIntent operation = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (!enabled) {
			alarmManager.cancel(operation);
			return;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour24));
		calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);

		alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), operation), operation);
	}
}
