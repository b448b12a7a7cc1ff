/*
 * A view intent carrying a share link, handed to the running MainActivity through newIntent,
 * should end on ClipDetailWebFragment loading that same link. The test also fetches the link
 * itself to check that the backend serves the clip's page. The clip list menu action then blanks
 * the web view and shows ClipListFragment, and back returns to the feed pager.
 */
package com.miravo.clip.library.fragment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.task.LocalServer;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClipDetailWebFragmentTest {
	@Test
	public void aSharedClipShowsItsServedPageAndTheClipListActionStopsAndLeavesIt() throws Exception {
		Backend backend = Backend.start();
		try {
			ActivityController<MainActivity> controller = AppStart.start(backend);
			MainActivity main = controller.get();
			// A share link opens its station's feed, which opens the shared clip.
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(backend.url() + "/clips/share/JAZZ/3")));
			// The detail page arrives only after the station's feed opens, so the test polls
			// instead of checking at once.
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof ClipDetailWebFragment);
			WebView page = ((ClipDetailWebFragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
			String url = shadowOf(page).getLastLoadedUrl();
			assertEquals(backend.url() + "/clips/share/JAZZ/3", url);
			// The page is read over HTTP outside the WebView, because Robolectric's WebView
			// records the loaded URL but does not fetch content.
			assertTrue(new String(new URL(url).openStream().readAllBytes(), UTF_8).contains("Blue Hour"));

			shadowOf(main).clickMenuItem(R.id.action_clip_list);
			// Idling runs the fragment change and URL load that the menu action posted to the main
			// looper.
			shadowOf(Looper.getMainLooper()).idle();
			// about:blank shows the detail page was stopped when it was left.
			assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
			assertEquals(ClipListFragment.class, main.getCurrentFragment().getClass());
			// Back pops the clip list and returns to the feed pager that opened the clip.
			main.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(main.getCurrentFragment() instanceof ProminentContentPagingFeedFragment);
		} finally {
			backend.stop();
		}
	}
}
