package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.DrawerPage;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The alarm clock drawer page sets the alarm and its station; the alarm's intent reaches MainActivity's
 * alarm branch, which opens the alarm's station, posts the alarm sound event, arms the next one and plays
 * the station, or its default alarm sound when the stream fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmFragmentTest {
	private static final String SERVICE = "com.miravo.audio.library.service.AudioPlayerService.";

	@Test
	public void alarmSetOnThePageFiresMainActivityWithItsStation() throws Exception {
		Backend backend = Backend.start();
		try {
			ActivityController<MainActivity> controller = AppStart.start(backend);
			MainActivity main = controller.get();
			DrawerPage.open(main, "Alarm", MenuDrawerItem.RESOURCE_PAGE_ALARM_CLOCK);

			AlarmFragment alarm = (AlarmFragment) main.getCurrentFragment();
			TimePicker time = alarm.getView().findViewById(R.id.time);
			time.setHour(6);
			time.setMinute(30);
			// The supported feeds: JAZZ, then WAVE.
			((Spinner) alarm.getView().findViewById(R.id.station)).setSelection(1);
			alarm.getView().findViewById(R.id.enabled).performClick();
			alarm.getView().findViewById(R.id.set).performClick();
			assertEquals("Alarm set for 6:30 AM", ((TextView) alarm.getView().findViewById(R.id.status)).getText().toString());

			ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(scheduled.getTriggerAtMs());
			assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, at.get(Calendar.MINUTE));
			assertTrue(scheduled.getTriggerAtMs() > System.currentTimeMillis());
			assertEquals("WAVE", main.getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", 0).getString("AlarmFragment.ALARM_STATION_CODE_PREFERENCE", null));

			Intent fired = shadowOf(scheduled.operation).getSavedIntent();
			controller.newIntent(fired);
			shadowOf(Looper.getMainLooper()).idle();
			LocalServer.waitFor(() -> backend.events.stream().anyMatch(event -> event[0].equals("mobile/events/alarm_sound") && event[1].contains("06:30")));
			assertEquals("WAVE", LocalModel.getFeedStationCode());
			// Fired, it is armed again for the same time.
			assertEquals(scheduled.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

			// Five seconds on it plays the station; when the stream fails, the station's default alarm sound plays.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			LocalServer.waitFor(() -> backend.events.stream().anyMatch(event -> event[0].equals("mobile/events/stream_start_request")));
			while (shadowOf(main).getNextStartedService() != null) {
			}
			main.sendBroadcast(new Intent(SERVICE + "ACTION_ERROR").putExtra(SERVICE + "AUDIO_PLAYER_PACKAGE", main.getPackageName()));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(backend.url() + "/audio/silence.mp3", shadowOf(main).getNextStartedService().getStringExtra(SERVICE + "AUDIO_PLAYER_URL"));
		} finally {
			backend.stop();
		}
	}
}
