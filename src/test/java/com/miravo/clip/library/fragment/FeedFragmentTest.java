/*
 * Drives the feed pager and the station drawer against the stub Backend. The first test opens the
 * PICKS feed through a clip-api URL and collects every card view and the texts inside them. It
 * compares those texts in order, then taps the Wave FM chit and waits for a pager whose station
 * argument is WAVE. The second test opens the first station in the station list and toggles it as
 * a favourite through the drawer, checking both the app's state and the backend's favourite set
 * for this device. collectTexts, find and clickable walk view trees.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.DrawerPage;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A feed opened the way a clip-api open-feed link opens it: its cards from the served stream (a
 * categorized group, RSS grid and carousel cards from the served RSS file), and a tapped chit
 * opening the feed its custom URL names.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {
	@Test
	public void theFeedListsTheServedCardsAndATappedChitOpensItsTarget() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			assertTrue(main.openCustomURL(StationFeedStartSource.START_SOURCE_URL, "clip-api://open-feed/PICKS", false));
			List<View> cells = new ArrayList<>();
			List<String> texts = new ArrayList<>();
			// The lambda clears and rebuilds both lists on every poll, so a partial result from an
			// earlier attempt never lingers; it stops once "Winter Market Opens", the last
			// expected text, is present.
			LocalServer.waitFor(() -> {
				cells.clear();
				texts.clear();
				if (!(main.getCurrentFragment() instanceof ProminentContentPagingFeedFragment)) return false;
				FeedFragment feed = (FeedFragment) ((PagingFragment) main.getCurrentFragment()).getCurrentItem();
				// The pager can have no current page yet; a null list skips the loop and the poll
				// returns false.
				ListView list = feed == null ? null : (ListView) feed.getView();
				// Each card is built through the adapter with a null convertView, so it is a fresh
				// view whose children can be searched.
				for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) cells.add(list.getAdapter().getView(i, null, list));
				for (View cell : cells) collectTexts(cell, texts);
				return texts.contains("Winter Market Opens");
			});
			// Cards: New Music (3 chits), News (2 of 3 items), Stations, Headlines (all 3 items).
			assertEquals(4, cells.size());
			assertEquals(List.of("NEW MUSIC", "Blue Hour", "The Late Trio", "Long Road", "June Avenue", "Morning Light", "The Harbour Band", "NEWS", "Ferry Timetable Changes",
					"Lighthouse Reopens", "STATIONS", "Wave FM", "Listen live", "HEADLINES", "Ferry Timetable Changes", "Lighthouse Reopens", "Winter Market Opens"), texts);

			// cells.get(2) is the Stations card; find returns the title TextView, and clickable
			// climbs to the nearest ancestor with a click listener.
			clickable(find(cells.get(2), "Wave FM")).performClick();
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof ProminentContentPagingFeedFragment
					&& "WAVE".equals(((ProminentContentPagingFeedFragment) main.getCurrentFragment()).getArguments().getString("station")));
		} finally {
			backend.stop();
		}
	}

	@Test
	public void aStationsFeedDrawerAddsTheStationAsAFavouriteAndRemovesIt() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			((ListView) main.findViewById(R.id.stationlist)).performItemClick(null, 0, 0);
			LocalServer.waitFor(() -> DrawerPage.titles(main).contains("Add Favorite"));
			assertFalse(DrawerPage.titles(main).contains("Remove Favorite"));

			DrawerPage.tap(main, "Add Favorite");
			// The test waits on the app's favourite state first, then reads the backend's set
			// keyed by this device's id.
			LocalServer.waitFor(() -> main.getIsFavoriteStation("JAZZ"));
			assertEquals(Set.of("JAZZ"), backend.favorites.get(LocalModel.getDeviceId_2()));
			List<String> titles = DrawerPage.titles(main);
			assertTrue(titles.contains("Remove Favorite") && !titles.contains("Add Favorite"));

			DrawerPage.tap(main, "Remove Favorite");
			LocalServer.waitFor(() -> !main.getIsFavoriteStation("JAZZ"));
			// Removing leaves an empty set for the device rather than no entry.
			assertEquals(Set.of(), backend.favorites.get(LocalModel.getDeviceId_2()));
			assertTrue(DrawerPage.titles(main).contains("Add Favorite"));
		} finally {
			backend.stop();
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		// Skips empty texts and walks depth first with the parent before its children, so texts
		// come in layout order, which the expected list relies on.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	private static View find(View view, String text) {
		// Returns the first TextView with exactly this text in the same depth-first order, or null
		// when none matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static View clickable(View view) {
		// Climbs parents until it reaches a view that has a click listener.
		return view.hasOnClickListeners() ? view : clickable((View) view.getParent());
	}
}
