/*
 * Opens the not-detected screen through MainActivity with an empty Bundle and checks its fixed
 * message text.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The not-detected screen as MainActivity displays it. */
@RunWith(RobolectricTestRunner.class)
public class NotDetectedFragmentTest {
	@Test
	public void saysTheSongWasNotDetected() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			main.displayNotDetectedFragment(new Bundle());
			// Idling the main looper lets the fragment transaction commit, so the message view can
			// be found on the activity.
			ShadowLooper.idleMainLooper();
			assertEquals("The song playing could not be detected.", ((TextView) main.findViewById(R.id.message)).getText().toString());
		} finally {
			backend.stop();
		}
	}
}
