/*
 * A /clip_list view intent should show the server's clips in a ClipListFragment that fetches
 * further pages as the list reaches its end. A search query narrows the rows, and a tapped row
 * opens its clip's share page in ClipDetailWebFragment. titles() reads each row's title by
 * building the row through the adapter.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClipListFragmentTest {
	@Test
	public void aClipListLinkShowsTheServedClipsPageByPageTheSearchNarrowsThemAndARowOpensItsPage() throws Exception {
		Backend backend = Backend.start();
		try {
			ActivityController<MainActivity> controller = AppStart.start(backend);
			MainActivity main = controller.get();
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(backend.url() + "/clip_list")));

			// The server's pages hold three clips: the end of the first page fetches the second.
			LocalServer.waitFor(() -> titles(main).size() == 5);
			assertEquals(List.of("Morning Light", "Long Road", "Blue Hour", "Harbour Lights", "Night Drive"), titles(main));

			// The query goes straight to the activity, as the search view would pass it; the
			// narrowed list is checked without waiting, so filtering must happen synchronously.
			main.onQueryTextChange("JUNE");
			assertEquals(List.of("Long Road", "Night Drive"), titles(main));

			ListView list = (ListView) ((ClipListFragment) main.getCurrentFragment()).getView();
			// Position 1 in the narrowed list is Night Drive, whose share page is WAVE/5.
			list.performItemClick(null, 1, 1);
			shadowOf(Looper.getMainLooper()).idle();
			WebView page = ((ClipDetailWebFragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
			assertEquals(backend.url() + "/clips/share/WAVE/5", shadowOf(page).getLastLoadedUrl());
		} finally {
			backend.stop();
		}
	}

	private static List<String> titles(MainActivity main) {
		List<String> titles = new ArrayList<>();
		// Returns an empty list while another fragment is current, so waitFor keeps polling
		// instead of failing on a cast.
		if (main.getCurrentFragment() instanceof ClipListFragment) {
			ListView list = (ListView) ((ClipListFragment) main.getCurrentFragment()).getView();
			// Each row is built fresh with a null convertView, and its title is read from
			// android.R.id.text1.
			for (int i = 0; i < list.getCount(); i++)
				titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
		}
		return titles;
	}
}
