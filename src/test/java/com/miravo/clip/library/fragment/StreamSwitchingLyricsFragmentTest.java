/*
 * Goes from the stream switching main screen, started with Pop, to the playing song's detail pager
 * and on to its lyrics screen. It then checks the lyrics served for Morning Light and the song
 * title shown in capitals.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.ShadowServiceIntentCopy;
import com.miravo.clip.library.activity.StreamSwitchingStart;
import com.miravo.library.task.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceIntentCopy.class)
public class StreamSwitchingLyricsFragmentTest {
	/** The playing song's picture opens its detail page, whose lyrics button shows the served lyrics. */
	@Test
	public void theLyricsOfThePlayingSong() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.start("Pop")) {
			app.view(R.id.thumbnail).performClick();
			ViewPager pager = app.pager();
			// The page fragment returned by StreamSwitchingStart.page holds the lyrics button in
			// its view.
			Fragment page = StreamSwitchingStart.page(pager);
			page.getView().findViewById(R.id.option_lyrics_target).performClick();
			// StreamSwitchingStart.until waits for the lyrics fragment to become current before
			// its view is read.
			StreamSwitchingStart.until(() -> app.main.getCurrentFragment() instanceof StreamSwitchingLyricsFragment);

			Fragment lyrics = (Fragment) app.main.getCurrentFragment();
			TextView text = lyrics.getView().findViewById(R.id.lyrics);
			// The lyrics arrive after the screen opens, so the text view is polled until it is
			// non-empty.
			LocalServer.waitFor(() -> text.getText().length() > 0);
			assertTrue(text.getText().toString().startsWith("Morning light on the water\nThe harbour wakes with me"));
			// The title is shown upper-cased as MORNING LIGHT, unlike the main screen's Morning
			// Light.
			assertEquals("MORNING LIGHT", ((TextView) lyrics.getView().findViewById(R.id.song)).getText().toString());
		}
	}
}
