/*
 * Drives the FM radio through MainActivity against the backend replacement: a first press of the
 * radio button powers the tuner and speaker and sets the station code, the radioactive screen then
 * shows that station, and a second press undoes all three and posts a radio_stop event naming the
 * station.
 */
package com.miravo.clip.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * The FM radio on a device the code has a tuner adapter for: the radio button starts the tuner on
 * 101.1, whose station the radioactive screen shows; pressed again it stops.
 */
@RunWith(RobolectricTestRunner.class)
public class FmRadioTest {
	@Test
	public void radioButtonStartsAndStopsTheTuner() throws Exception {
		// The device name is set first, before AppStart builds any activity.
		ShadowBuild.setDevice("htc_m8");
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			assertTrue(main.onRadioButtonPressed(101100));
			ShadowLooper.idleMainLooper();
			assertTrue(main.isRadioPoweredOn());
			assertTrue(main.isRadioSpeakerOn());
			assertEquals("WAVE", LocalModel.getRadioStationCode());

			main.displayRadioactiveFragment(new Bundle());
			ShadowLooper.idleMainLooper();
			assertEquals("Wave Radio\n101.1 FM", ((TextView) main.findViewById(R.id.message)).getText().toString());

			// Pressing the button again with the same frequency turns the radio off; it does not
			// tune it again.
			assertTrue(main.onRadioButtonPressed(101100));
			ShadowLooper.idleMainLooper();
			assertFalse(main.isRadioPoweredOn());
			assertFalse(main.isRadioSpeakerOn());
			assertNull(LocalModel.getRadioStationCode());
			// This event is waited for, not checked at once: its path must end with radio_stop and
			// its body must name WAVE.
			LocalServer.waitFor(() -> backend.events.stream().anyMatch(event -> event[0].endsWith("radio_stop") && event[1].contains("WAVE")));
		} finally {
			backend.stop();
		}
	}
}
