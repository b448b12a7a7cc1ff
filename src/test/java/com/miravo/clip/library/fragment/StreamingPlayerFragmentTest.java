package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.activity.ShadowServiceIntentCopy;
import com.miravo.clip.library.activity.StreamSwitchingStart;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.LocalModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The streaming panel's button starts the audio service on the shown station; the audio bar's button stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceIntentCopy.class)
public class StreamingPlayerFragmentTest {
	@Test
	public void panelButtonStartsTheStationsStreamAndTheBarsButtonStopsIt() throws Exception {
		Backend backend = Backend.start();
		try {
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
			MainActivity main = AppStart.start(backend).get();
			LocalModel.setFeedStationCode("JAZZ");
			shadowOf(main).clearStartedServices();
			main.findViewById(R.id.stream).performClick();
			Intent start = shadowOf(main).getNextStartedService();
			assertEquals(AudioPlayerService.class.getName(), start.getComponent().getClassName());

			// The host's part: the service gets the intent and plays, and the bar shows the station.
			Robolectric.buildService(AudioPlayerService.class, start).create().startCommand(0, 1);
			StreamSwitchingStart.until(main::isServiceStreaming);
			StreamSwitchingStart.idle(1000);

			// The bar's button stops the stream, and the busy view it shows meanwhile goes away.
			main.findViewById(R.id.audio_player_bar_fragment).findViewById(R.id.stream).performClick();
			StreamSwitchingStart.idle(1000);
			assertNotNull(shadowOf(main).getNextStoppedService());
			assertFalse(BusyView.isShowing());
		} finally {
			backend.stop();
		}
	}
}
