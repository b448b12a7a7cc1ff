/*
 * Tests three ways of choosing a station, each against its own Backend. The first goes from the
 * home's stations tab to the station search and on to a station's feed. The second opens the
 * station search directly, filters it and adds a favourite. The third opens the station list, adds
 * a favourite, removes it and has an unknown one refused. Favourites are checked on both sides:
 * MainActivity.getIsFavoriteStation for the app, and backend.favorites for what the backend stored
 * under the device id from LocalModel.getDeviceId_2.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.DrawerPage;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Station search and the station list as MainActivity opens them, choosing a favourite the backend keeps. */
@RunWith(RobolectricTestRunner.class)
public class StationFragmentTest {
	@Test
	public void theHomesStationsTabOpensTheStationSearchWhichOpensAStation() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			DrawerPage.tapTab(main, StationSearchFragment.TAB_STATIONS);
			assertTrue(main.getCurrentFragment() instanceof StationSearchFragment);
			ListView list = (ListView) main.findViewById(R.id.stationlist);
			// Stations are listed in this order: Jazz Night, Wave Radio, Zone FM.
			assertEquals("Jazz Night|Wave Radio|Zone FM", names(list));

			// Position 2 is Zone FM, so the feed that opens must be ZONE's.
			list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof ProminentContentPagingFeedFragment);
			assertEquals("ZONE", LocalModel.getFeedStationCode());
		} finally {
			backend.stop();
		}
	}

	@Test
	public void stationSearchListsFiltersAndAddsAFavourite() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			main.displayStationSearchFragment(true);
			// Idling commits the fragment so its view and station list exist.
			ShadowLooper.idleMainLooper();
			// Opened above the home, which keeps its own station list under it.
			ListView list = ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.stationlist);
			assertEquals("Jazz Night|Wave Radio|Zone FM", names(list));

			// Searching filters once a blank query has armed it (StationSearchFragment.searchStations).
			main.onQueryTextChange("");
			// With the filter armed, "101" keeps only Wave Radio.
			main.onQueryTextChange("101");
			assertEquals("Wave Radio", names(list));

			// Position 0 of the filtered list is Wave Radio, so the favourite added is WAVE.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			ShadowLooper.idleMainLooper();
			// Waits until LocalModel holds a favourites list; the backend must then hold exactly
			// {WAVE} for this device.
			LocalServer.waitFor(() -> LocalModel.getFavoriteStations() != null);
			assertEquals(Set.of("WAVE"), backend.favorites.get(LocalModel.getDeviceId_2()));
			assertTrue(main.getIsFavoriteStation("WAVE"));
		} finally {
			backend.stop();
		}
	}

	@Test
	public void stationListAddsAFavouriteTheDrawerRemovesItAndAnUnknownOneIsRefused() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			main.displayStationFragment(true);
			ShadowLooper.idleMainLooper();
			ListView list = ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.stationlist);
			assertEquals("Jazz Night|Wave Radio|Zone FM", names(list));

			// Position 0 is Jazz Night; the wait is on the app's own favourite state.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			LocalServer.waitFor(() -> main.getIsFavoriteStation("JAZZ"));
			assertEquals(Set.of("JAZZ"), backend.favorites.get(LocalModel.getDeviceId_2()));

			// Before each drawer open below, the test sets the station code that the open is meant
			// to act on.
			LocalModel.setFeedMenuStationCode("JAZZ");
			// FAVORITE_ON with JAZZ already a favourite removes it, so the backend's set becomes
			// empty.
			DrawerPage.open(main, "Favourite", MenuDrawerItem.RESOURCE_PAGE_FAVORITE_ON);
			LocalServer.waitFor(() -> !main.getIsFavoriteStation("JAZZ"));
			assertEquals(Set.of(), backend.favorites.get(LocalModel.getDeviceId_2()));

			// A station the host does not know is not added: no station comes back, and the error shows.
			LocalModel.setFeedMenuStationCode("NONE");
			// FAVORITE_OFF adds the station; for the unknown code NONE the add fails and an alert
			// with general_oops_message appears, leaving the backend's set empty.
			DrawerPage.open(main, "Favourite", MenuDrawerItem.RESOURCE_PAGE_FAVORITE_OFF);
			LocalServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(main.getString(R.string.general_oops_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(Set.of(), backend.favorites.get(LocalModel.getDeviceId_2()));

			// With the host unreachable, the add's failure shows once: only the add's own callback hears it.
			backend.stop();
			// Clears the dialogs shown so far, so that the count below covers only this failed
			// add.
			ShadowDialog.reset();
			LocalModel.setFeedMenuStationCode("WAVE");
			DrawerPage.open(main, "Favourite", MenuDrawerItem.RESOURCE_PAGE_FAVORITE_OFF);
			// Waits for the first dialog, then idles the looper so that any second dialog would
			// also be shown before the count.
			LocalServer.waitFor(() -> !ShadowDialog.getShownDialogs().isEmpty());
			ShadowLooper.idleMainLooper();
			assertEquals(1, ShadowDialog.getShownDialogs().size());
		} finally {
			backend.stop();
		}
	}

	/**
	 * Joins each row's title text with '|', with no separator before the first, building every row
	 * afresh with getView.
	 */
	private static String names(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			names.append(i == 0 ? "" : "|").append(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText());
		return names.toString();
	}
}
