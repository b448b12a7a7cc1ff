/*
 * Checks the portal start screen against a started Backend. The station list must hold the
 * configured stations, and choosing one must open that station's feed. The home action bar's title
 * and the drawer items are checked next, and one drawer item must load the backend's website page
 * in a WebViewFragment.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.DrawerPage;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A portal app starts on the stations its configuration supports; a station opens its feed. */
@RunWith(RobolectricTestRunner.class)
public class PortalFragmentTest {
	@Test
	public void portalListsTheConfiguredStationsAndAStationOpensItsFeed() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			ListView stations = main.findViewById(R.id.stationlist);
			// Three adapter entries with Wave Radio at position 1; the click below uses that same
			// position and id.
			assertEquals(3, stations.getAdapter().getCount());
			assertEquals("Wave Radio", stations.getAdapter().getItem(1));
			// No row view is passed, only position 1 and id 1.
			stations.performItemClick(null, 1, 1);
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof ProminentContentPagingFeedFragment);
			// The feed that opened belongs to station code WAVE, as read back from LocalModel.
			assertEquals("WAVE", LocalModel.getFeedStationCode());
		} finally {
			backend.stop();
		}
	}

	@Test
	public void theHomeBarNamesTheAppAndItsDrawerOpensTheClipMenuPages() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			TextView title = main.getActionBar().getCustomView().findViewById(R.id.title);
			assertEquals("Clip Radio", title.getText().toString());
			assertTrue("dark on the white bar", Color.luminance(title.getCurrentTextColor()) < 0.5f);
			// The drawer's titles in order; the website item is then tapped by its title.
			assertEquals(List.of("Home", "Clip Radio Website", "Email Support", "Developer Options"), DrawerPage.titles(main));
			DrawerPage.tap(main, "Clip Radio Website");
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof WebViewFragment);
			WebView page = ((WebViewFragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
			// The web view must have been asked to load the backend's /index.html.
			assertEquals(backend.url() + "/index.html", shadowOf(page).getLastLoadedUrl());
		} finally {
			backend.stop();
		}
	}
}
