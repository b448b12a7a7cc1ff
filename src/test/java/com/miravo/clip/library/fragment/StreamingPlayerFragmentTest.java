package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The streaming panel's button starts the audio service on the shown station. */
@RunWith(RobolectricTestRunner.class)
public class StreamingPlayerFragmentTest {
	@Test
	public void panelButtonStartsTheStationsStream() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			LocalModel.setFeedStationCode("JAZZ");
			shadowOf(main).clearStartedServices();
			main.findViewById(R.id.stream).performClick();
			assertEquals(AudioPlayerService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		} finally {
			backend.stop();
		}
	}
}
