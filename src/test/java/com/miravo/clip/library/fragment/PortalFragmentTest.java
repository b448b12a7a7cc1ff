package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A portal app starts on the stations its configuration supports. */
@RunWith(RobolectricTestRunner.class)
public class PortalFragmentTest {
	@Test
	public void portalListsTheConfiguredStations() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			ListAdapter stations = ((ListView) main.findViewById(R.id.stationlist)).getAdapter();
			assertEquals(2, stations.getCount());
			assertEquals("Jazz Night", stations.getItem(0));
			assertEquals("Wave Radio", stations.getItem(1));
		} finally {
			backend.stop();
		}
	}
}
