package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A portal app starts on the stations its configuration supports; a station opens its feed. */
@RunWith(RobolectricTestRunner.class)
public class PortalFragmentTest {
	@Test
	public void portalListsTheConfiguredStationsAndAStationOpensItsFeed() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			ListView stations = main.findViewById(R.id.stationlist);
			assertEquals(3, stations.getAdapter().getCount());
			assertEquals("Wave Radio", stations.getAdapter().getItem(1));
			stations.performItemClick(null, 1, 1);
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof ProminentContentPagingFeedFragment);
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
			assertEquals("Clip Radio", ((TextView) main.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
			assertEquals(List.of("Home", "Clip Radio Website", "Email Support", "Developer Options"), drawerTitles(main));
			tapDrawerItem(main, "Clip Radio Website");
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof WebViewFragment);
			WebView page = ((WebViewFragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
			assertEquals(backend.url() + "/index.html", shadowOf(page).getLastLoadedUrl());
		} finally {
			backend.stop();
		}
	}

	/** Opens the drawer and returns its list. */
	static ListView openDrawer(MainActivity main) {
		main.openDrawer();
		ShadowLooper.idleMainLooper();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof MenuDrawerListFragment) return (ListView) fragment.getView();
		throw new AssertionError("no drawer list");
	}

	static List<String> drawerTitles(MainActivity main) {
		ListView list = openDrawer(main);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof MenuDrawerItem) titles.add(((MenuDrawerItem) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	/** Taps a tab of the current screen's tabs (StationSearchFragment.TAB_...). */
	static void tapTab(MainActivity main, int tab) {
		ViewGroup tabs = ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.tabs);
		tabs.getChildAt(tab).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the drawer item with this title. */
	static void tapDrawerItem(MainActivity main, String title) {
		ListView list = openDrawer(main);
		int position = drawerTitles(main).indexOf(title);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}
}
