/*
 * Exercises the podcast screens against a fresh Backend for each test. The tests cover the home
 * list grouped by category and its search filter, the tabs that move between station search,
 * podcast home and portal, a category opened from a clip URL down to its episodes, and an
 * episode's play button through to the detail page and the player service. start() runs before
 * each test and stop() shuts the backend after it. rows() flattens list rows into one string, so a
 * whole list can be compared in one assertion.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.DrawerPage;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.activity.ShadowServiceIntentCopy;
import com.miravo.clip.library.activity.StreamSwitchingStart;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.task.LocalServer;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The podcast screens as the program opens them, on the shows and feeds the backend replacement serves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceIntentCopy.class)
public class PodcastFragmentTest {
	private Backend backend;
	/**
	 * The controller is kept as well as the activity so that a test can drive the lifecycle
	 * through pause, stop, start and resume.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		backend = Backend.start();
		controller = AppStart.start(backend);
		main = controller.get();
	}

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void homeListsTheServedShowsByCategoryAndTheSearchNarrowsThem() throws Exception {
		// The station search's podcasts tab opens the home this way.
		main.displayPodcastFragment(new Bundle(), false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof PodcastFragment);
		ListView list = list();
		// Two rows in served order, each as category|title, for example "Music - Wave Radio|Night
		// Songs".
		assertEquals("Music - Wave Radio|Night Songs,News - Wave Radio|Harbour Talk", rows(list, R.id.category, R.id.title));

		// The filter ignores case: "HARBOUR" keeps only Harbour Talk.
		main.onQueryTextChange("HARBOUR");
		assertEquals("Harbour Talk", rows(list, R.id.title));
		main.onQueryTextChange("");
		// An empty query brings back both rows.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void theTabsJoinTheHomeTheStationSearchAndThePodcastHome() throws Exception {
		// Tabs are tapped from different starting screens, so moving back and forth must land on
		// the same fragment type each time.
		DrawerPage.tapTab(main, StationSearchFragment.TAB_STATIONS);
		assertTrue(main.getCurrentFragment() instanceof StationSearchFragment);
		DrawerPage.tapTab(main, StationSearchFragment.TAB_PODCASTS);
		assertTrue(main.getCurrentFragment() instanceof PodcastFragment);
		DrawerPage.tapTab(main, StationSearchFragment.TAB_STATIONS);
		assertTrue(main.getCurrentFragment() instanceof StationSearchFragment);
		DrawerPage.tapTab(main, StationSearchFragment.TAB_MY_STATIONS);
		// TAB_MY_STATIONS lands on the PortalFragment.
		assertTrue(main.getCurrentFragment() instanceof PortalFragment);
		DrawerPage.tapTab(main, StationSearchFragment.TAB_PODCASTS);
		assertTrue(main.getCurrentFragment() instanceof PodcastFragment);
	}

	@Test
	public void aCategoryRowOpensTheShowsEpisodesFromItsFeed() throws Exception {
		// A clip's custom URL opens a category; the url argument names its list of shows.
		String category = backend.url() + "/podcasts/news.json?category=news";
		// The category URL is encoded with URLEncoder so that its own ? and = stay inside the url
		// parameter's value.
		main.openCustomURL(StationFeedStartSource.START_SOURCE_FEED, "clip://open-podcasts?title=News&url=" + URLEncoder.encode(category, "UTF-8"), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof PodcastCategoryFragment);
		final ListView shows = list();
		// The category's shows load asynchronously, so the row count is polled.
		LocalServer.waitFor(() -> shows.getAdapter().getCount() == 1);
		assertEquals("Harbour Talk", rows(shows, R.id.title));

		// performItemClick needs a row view; getView(0, null, shows) builds one for the first
		// show.
		shows.performItemClick(shows.getAdapter().getView(0, null, shows), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof PodcastEpisodesFragment);
		final ListView episodes = list();
		// The list's footer counts as a row too.
		LocalServer.waitFor(() -> episodes.getAdapter().getCount() == 3);
		// Two episodes, newest first; rows() skips the footer because it has no title view.
		assertEquals("Episode 2,Episode 1", rows(episodes, R.id.title));
	}

	@Test
	public void anEpisodesPlayButtonOpensItsDetailUnderTheShowsTitleAndComingBackLeavesItPlaying() throws Exception {
		main.displayPodcastFragment(new Bundle(), false);
		shadowOf(Looper.getMainLooper()).idle();
		ListView shows = list();
		shows.performItemClick(shows.getAdapter().getView(0, null, shows), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView episodes = list();
		// More than one row means at least one episode has loaded besides the footer.
		LocalServer.waitFor(() -> episodes.getAdapter().getCount() > 1);

		// Clicks the play button inside a newly built row for the first episode, not the row
		// itself.
		episodes.getAdapter().getView(0, null, episodes).findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof PodcastDetailFragment);
		// The bar is white; its title is the show's, drawn dark.
		TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.title);
		assertEquals("Night Songs", title.getText().toString());
		// A luminance below 0.5 is the test's measure of a dark colour: black gives 0 and white
		// gives 1.
		assertTrue(Color.luminance(title.getCurrentTextColor()) < 0.5f);

		// The host's part: the service gets the episode and plays it. Leaving the app and coming
		// back to the detail leaves it playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ServiceController<AudioPlayerService> service = null;
		// Hands each service intent the activity started to AudioPlayerService: the first intent
		// builds and creates the service, and later ones go to the same controller through
		// withIntent before startCommand.
		for (Intent next; (next = shadowOf(main).getNextStartedService()) != null; )
			(service = service == null ? Robolectric.buildService(AudioPlayerService.class, next).create() : service.withIntent(next)).startCommand(0, 0);
		// Waits until the activity reports the podcast as started.
		StreamSwitchingStart.until(main::isPodcastStarted);
		// Sends the activity to the background and back, as when the user leaves the app and
		// returns.
		controller.pause().stop().start().resume();
		StreamSwitchingStart.idle(1000);
		// Drains the queue so that every service intent sent after the return is checked for the
		// pause extra.
		for (Intent next; (next = shadowOf(main).getNextStartedService()) != null; )
			assertFalse(next.hasExtra(StreamSwitchingStart.PLAYER + "AUDIO_PLAYER_PAUSE"));
	}

	private ListView list() {
		// Looks up R.id.podcastlist in the current fragment's view; that fragment must be a
		// support Fragment whose view has been created.
		return (ListView) ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.podcastlist);
	}

	/** The given texts of each row, '|' between texts and ',' between rows (a footer adds none). */
	private static String rows(ListView list, int... ids) {
		// Each row is built with getView(i, null, list), so no recycled view is reused.
		ListAdapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// A row without the first id, such as the footer, is skipped and adds no separator.
			if (row.findViewById(ids[0]) == null)
				continue;
			// A comma goes before every kept row except the first; with ids {category, title}, two
			// rows give "a|b,c|d".
			rows.append(rows.length() > 0 ? "," : "");
			for (int j = 0; j < ids.length; j++)
				rows.append(j > 0 ? "|" : "").append(((TextView) row.findViewById(ids[j])).getText());
		}
		return rows.toString();
	}
}
