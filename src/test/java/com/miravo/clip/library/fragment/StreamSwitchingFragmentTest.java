/*
 * Runs the stream switching main screen through StreamSwitchingStart, started with Pop. Each test
 * reads the intent the player service received (app.playing or app.serve()) to see which stream
 * plays, and app.song() to see the song shown. app.poll() supplies the confirmed topic the screen
 * switches to; before it, skip has nothing to play. try-with-resources closes the app.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.ShadowServiceIntentCopy;
import com.miravo.clip.library.activity.StreamSwitchingStart;
import com.miravo.library.task.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The stream switching app's main screen after the start with Pop chosen: the served startup song
 * of that genre plays, and the polling page's confirmations of the genre's songs on other stations
 * are what it switches to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceIntentCopy.class)
public class StreamSwitchingFragmentTest {
	/**
	 * Key of the intent extra that holds the stream URL sent to the player, built from the
	 * StreamSwitchingStart.PLAYER prefix.
	 */
	private static final String URL = StreamSwitchingStart.PLAYER + "AUDIO_PLAYER_URL";

	@Test
	public void theStartupSongPlaysAndAConfirmedTopicFollowsItAtItsEnd() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.start("Pop")) {
			assertEquals(app.backend.url() + "/stations/WAVE/stream.mp3", app.playing.getStringExtra(URL));
			assertEquals("Morning Light", app.song());
			app.poll();

			// Advances 180000 ms (three minutes), which here is long enough for the startup song
			// to end so the follow-up plays without user action.
			StreamSwitchingStart.idle(180000);
			// The new player intent points at ZONE's stream, the station of the confirmed Night
			// Drive.
			assertEquals(app.backend.url() + "/stations/ZONE/stream.mp3", app.serve().getStringExtra(URL));
			assertEquals("Night Drive", app.song());
			// A switch the song's end made, not a new start.
			LocalServer.waitFor(() -> app.backend.events.stream().anyMatch(event -> event[0].endsWith("stream_switching_switch_audio") && event[1].contains("\"audio_id\":\"1003\"") && event[1].contains("\"user\":false")));
		}
	}

	@Test
	public void skipPlaysTheNextConfirmedTopicAndKeepsThePlayedSongInTheHistory() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.start("Pop")) {
			// Nothing to skip to until a topic is confirmed.
			app.view(R.id.skip).performClick();
			StreamSwitchingStart.idle(1000);
			// Skip with no confirmed topic starts no service at all.
			assertNull(shadowOf(app.main).getNextStartedService());
			app.poll();

			app.view(R.id.skip).performClick();
			assertEquals(app.backend.url() + "/stations/ZONE/stream.mp3", app.serve().getStringExtra(URL));
			assertEquals("Night Drive", app.song());
			// The skipped Morning Light is the only entry in the history gallery.
			assertEquals(1, ((ViewGroup) app.view(R.id.gallery)).getChildCount());
		}
	}

	@Test
	public void aScreenOpenedAboveKeepsTheStoppedSongAndPlayThenPlaysAnotherSongOfTheGenre() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.start("Pop")) {
			assertEquals("Morning Light", app.song());
			// The stream button is tapped and the resulting player intents delivered, so the
			// stopped state is in place before another screen opens.
			app.view(R.id.stream).performClick();
			StreamSwitchingStart.idle(1000);
			app.deliver();
			StreamSwitchingStart.idle(1000);

			// Opens the Timing screen above the main one and returns with back.
			app.menu("Timing");
			app.main.onBackPressed();
			StreamSwitchingStart.idle(1000);
			// After the return the button shows the big play icon, and the song and the single
			// history entry are kept.
			assertEquals(app.main.getString(R.string.icon_play_big), ((TextView) app.view(R.id.stream)).getText().toString());
			assertEquals("Morning Light", app.song());
			assertEquals(1, ((ViewGroup) app.view(R.id.gallery)).getChildCount());

			// Play then starts another Pop song, Night Drive on ZONE, instead of Morning Light.
			app.view(R.id.stream).performClick();
			assertEquals(app.backend.url() + "/stations/ZONE/stream.mp3", app.serve().getStringExtra(URL));
			assertEquals("Night Drive", app.song());
		}
	}
}
