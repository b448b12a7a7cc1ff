/*
 * Opens the RSS feed screen with a Bundle naming its title and the backend's news.rss, and waits
 * until the list has items. It then checks the item titles in order and that the action bar shows
 * the Bundle's title.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.task.LocalServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An RSS feed drawer item's screen, as MainActivity displays it: the items of the served RSS file. */
@RunWith(RobolectricTestRunner.class)
public class RSSFeedFragmentTest {
	@Test
	public void theServedFeedIsListed() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			Bundle bundle = new Bundle();
			bundle.putString("title", "Harbour News");
			// The url points at the local backend, so the feed is read from the served file.
			bundle.putString("url", backend.url() + "/rss/news.rss");
			main.displayRSSFeedFragment(bundle);
			// The wait checks the fragment type, then its view, then a non-empty adapter, so no
			// cast or call runs before its object exists.
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof RSSFeedFragment && ((RSSFeedFragment) main.getCurrentFragment()).getView() != null
					&& ((ListView) ((RSSFeedFragment) main.getCurrentFragment()).getView()).getAdapter().getCount() > 0);
			// The fragment's root view is itself the ListView.
			ListView list = (ListView) ((RSSFeedFragment) main.getCurrentFragment()).getView();
			ListAdapter adapter = list.getAdapter();
			List<String> titles = new ArrayList<>();
			// Builds a new view for each position and collects its title text in adapter order.
			for (int i = 0; i < adapter.getCount(); i++) titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
			assertEquals(List.of("Ferry Timetable Changes", "Lighthouse Reopens", "Winter Market Opens"), titles);
			assertEquals("Harbour News", ((TextView) main.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
		} finally {
			backend.stop();
		}
	}
}
