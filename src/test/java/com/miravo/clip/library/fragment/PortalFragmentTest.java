package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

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
			assertEquals(3, stations.getAdapter().getCount());
			assertEquals("Wave Radio", stations.getAdapter().getItem(1));
			stations.performItemClick(null, 1, 1);
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof ProminentContentPagingFeedFragment);
			assertEquals("WAVE", LocalModel.getFeedStationCode());
		} finally {
			backend.stop();
		}
	}
}
