package com.miravo.clip.library.fragment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipDetailWebFragmentTest {
	@Test
	public void aSharedClipShowsItsServedPageAndTheClipListActionStopsAndLeavesIt() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			// The station feed a share link opens (MainActivity.onActionView) sets the feed station.
			LocalModel.setFeedStationCode("JAZZ");
			main.processSharedClip("3");
			shadowOf(Looper.getMainLooper()).idle();
			WebView page = ((ClipDetailWebFragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
			String url = shadowOf(page).getLastLoadedUrl();
			assertEquals(backend.url() + "/clips/share/JAZZ/3", url);
			assertTrue(new String(new URL(url).openStream().readAllBytes(), UTF_8).contains("Blue Hour"));

			shadowOf(main).clickMenuItem(R.id.action_clip_list);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
			assertTrue(main.getCurrentFragment() instanceof ClipListFragment);
			main.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(main.getCurrentFragment() instanceof PortalFragment);
		} finally {
			backend.stop();
		}
	}
}
