/*
 * Checks that the lyrics screen shows the text the backend serves for the song the stream is
 * playing. The test fetches song 1001's JSON from the backend itself and stores it under an
 * "audio" key as the stream's current topic in LocalModel. It then opens the lyrics fragment and
 * waits for the lyrics view to fill before checking the title, the artist and that the progress
 * bar is gone.
 */
package com.miravo.clip.library.fragment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricsFragmentTest {
	@Test
	public void theLyricsOfThePlayingSongAreShownFromTheServedText() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			// The stream plays the served song 1001: the current topic holds its audio id answer.
			String song = new String(new URL(backend.url() + "/mobile/stations/WAVE/audio/1001.json").openStream().readAllBytes(), UTF_8);
			// Set before the fragment is displayed; the lyrics, title and artist asserted below
			// are those of this song.
			LocalModel.setStreamCurrentTopicUpdate(new JSONObject().put("audio", new JSONObject(song)).toString());
			main.displayLyricsFragment(new Bundle());
			shadowOf(Looper.getMainLooper()).idle();

			View screen = ((LyricsFragment) main.getCurrentFragment()).getView();
			TextView lyrics = screen.findViewById(R.id.lyrics);
			// The lyrics arrive after the looper idle, so the test polls with LocalServer.waitFor
			// until the view is non-empty instead of asserting at once.
			LocalServer.waitFor(() -> lyrics.getText().length() > 0);
			assertTrue(lyrics.getText().toString().startsWith("Morning light on the water\nThe harbour wakes with me"));
			assertEquals("Morning Light", ((TextView) screen.findViewById(R.id.song)).getText().toString());
			assertEquals("The Harbour Band", ((TextView) screen.findViewById(R.id.artist)).getText().toString());
			// GONE, not INVISIBLE: once the lyrics have loaded, the progress bar must take no
			// space in the layout.
			assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
		} finally {
			backend.stop();
		}
	}
}
