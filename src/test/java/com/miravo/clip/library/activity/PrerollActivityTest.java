/*
 * Follows a stream start for a station with pre-rolls enabled. MainActivity starts PrerollActivity
 * for a result instead of the audio service, and the activity plays the served MP4. Playback
 * completion finishes the activity. Handing its result back to MainActivity starts
 * AudioPlayerService and posts a preroll_played event that names the ad and marks it completed.
 */
package com.miravo.clip.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A station with pre-rolls enabled: its MP4 pre-roll plays in PrerollActivity before the stream starts. */
@RunWith(RobolectricTestRunner.class)
public class PrerollActivityTest {
	@Test
	public void theServedPrerollPlaysThenTheStationStreams() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			ShadowActivity shadow = shadowOf(main);
			// Choosing a station makes it the feed station; the player's button then streams it.
			shadow.clearStartedServices();
			LocalModel.setFeedStationCode("ZONE");
			main.onStreamingButtonPressed(false);
			// Polls until the next activity started for a result has request code 1; the next line
			// checks that this activity is PrerollActivity.
			LocalServer.waitFor(() -> shadow.peekNextStartedActivityForResult().requestCode == 1);
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			assertEquals(PrerollActivity.class.getName(), started.intent.getComponent().getClassName());
			// The stream waits for the pre-roll.
			assertNull(shadow.getNextStartedService());

			PrerollActivity preroll = Robolectric.buildActivity(PrerollActivity.class, started.intent).setup().get();
			VideoView video = preroll.findViewById(R.id.preroll_video);
			assertEquals(backend.url() + "/video/preroll.mp4", shadowOf(video).getVideoURIString());
			// Robolectric plays no video, so the completion listener is called by hand to end
			// playback, with null in place of the MediaPlayer argument.
			shadowOf(video).getOnCompletionListener().onCompletion(null);
			assertTrue(preroll.isFinishing());

			// Hands MainActivity the pre-roll's result as the host would; only after this does the
			// audio service start.
			shadow.receiveResult(started.intent, shadowOf(preroll).getResultCode(), shadowOf(preroll).getResultIntent());
			assertEquals(AudioPlayerService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
			// The event is waited for because it reaches the backend later, and its body must
			// contain both the ad_id and completed entries.
			LocalServer.waitFor(() -> backend.events.stream().anyMatch(event -> event[0].equals("mobile/events/preroll_played")
					&& event[1].contains("\"ad_id\":\"house-2\"") && event[1].contains("\"completed\":true")));
		} finally {
			backend.stop();
		}
	}
}
