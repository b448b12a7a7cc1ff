/*
 * Checks the on-air schedule pager for station WAVE. The feed is opened as a favourite first and
 * only then is the schedule displayed, so the schedule is that of the feed's station. The test
 * waits until the pager has pages and the second day's fragment has a view, then reads the day
 * titles and the show text from the pages.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.task.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The on-air schedule of the station whose feed is shown, as the drawer's on_air_schedule page opens it: one page per served day. */
@RunWith(RobolectricTestRunner.class)
public class OnAirPagingFragmentTest {
	@Test
	public void theServedDaysArePaged() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			main.onActionView(StationFeedStartSource.START_SOURCE_FAVORITE, null, "WAVE");
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof ProminentContentPagingFeedFragment);
			main.displayOnAirSchedule();
			// Waiting for the fragment type alone is not enough: getItem(1) and its view must
			// exist before text() can read the second page.
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof OnAirPagingFragment && ((OnAirPagingFragment) main.getCurrentFragment()).getItemCount() > 0
					&& ((OnAirPagingFragment) main.getCurrentFragment()).getItem(1) != null && ((OnAirPagingFragment.DayFragment) ((OnAirPagingFragment) main.getCurrentFragment()).getItem(1)).getView() != null);
			OnAirPagingFragment schedule = (OnAirPagingFragment) main.getCurrentFragment();
			assertEquals(2, schedule.getItemCount());
			assertEquals("Monday", text(schedule, 0, R.id.title));
			// Each show is rendered as time range, two spaces, name, newline, host, with a blank
			// line between shows.
			assertEquals("06:00 - 10:00  Wave Breakfast\nAna\n\n10:00 - 14:00  Midday Mix\nBen", text(schedule, 0, R.id.text));
			assertEquals("Tuesday", text(schedule, 1, R.id.title));
			// The busy indicator must be hidden once the schedule has loaded.
			assertFalse(BusyView.isShowing());
		} finally {
			backend.stop();
		}
	}

	/**
	 * Reads a text view by id from a day page; the page's view must already exist, as the wait
	 * above ensures for page 1.
	 */
	private static String text(OnAirPagingFragment schedule, int page, int id) {
		return ((TextView) ((OnAirPagingFragment.DayFragment) schedule.getItem(page)).getView().findViewById(id)).getText().toString();
	}
}
