/*
 * Walks the stream switching genre picker from the intro page. Done without a genre shows a
 * refusal dialog and leaves the picker up. After Jazz is tapped, Done stores the choice and the
 * main screen plays Jazz's served song.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.miravo.clip.library.activity.ShadowServiceIntentCopy;
import com.miravo.clip.library.activity.StreamSwitchingStart;
import com.miravo.library.LocalModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceIntentCopy.class)
public class StreamSwitchingGenresFragmentTest {
	/** Back from the intro page opens the picker; Done with no genre is refused, and the chosen genre's song plays. */
	@Test
	public void doneWithoutAGenreIsRefusedAndTheChosenGenrePlays() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.intro()) {
			app.genres();
			app.done();
			// Finds the shown dialog by this message; its title must be Choose Genre.
			AlertDialog refused = StreamSwitchingStart.dialog("A genre is required for music playback.");
			assertEquals("Choose Genre", shadowOf(refused).getTitle().toString());
			// The refusal keeps the picker as the current fragment.
			assertTrue(app.main.getCurrentFragment() instanceof StreamSwitchingGenresFragment);
			refused.dismiss();

			app.tap("Jazz");
			app.done();
			// Favourite genres are stored as a JSON array of lower-case ids, so Jazz becomes
			// ["jazz"].
			assertEquals("[\"jazz\"]", LocalModel.getFavoriteGenres());
			assertTrue(app.main.getCurrentFragment() instanceof StreamSwitchingFragment);
			// The player is sent JAZZ's stream, and the song shown is Long Road.
			assertEquals(app.backend.url() + "/stations/JAZZ/stream.mp3", app.serve().getStringExtra(StreamSwitchingStart.PLAYER + "AUDIO_PLAYER_URL"));
			assertEquals("Long Road", app.song());
		}
	}
}
