package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.DrawerPage;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An artist's music: the catalog a custom URL opens, and the artist list of the drawer leading to it. */
@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {
	@Test
	public void artistMusicCommandListsTheStationsSongsAndPlaysOne() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			// assertTrue requires openCustomURL to report the URL as handled before the songs list
			// is awaited.
			assertTrue(main.openCustomURL(StationFeedStartSource.START_SOURCE_FEED, "clip://open-artist-music-screen/WAVE", true));
			ListView songs = list(main, R.id.songs);
			assertEquals("Morning Light - The Harbour Band|Long Road - June Avenue", items(songs));

			// Clearing first means the next started service read below is the one the tap caused,
			// not one started during app start.
			shadowOf(main).clearStartedServices();
			// Position 1 is the second song, "Long Road".
			songs.performItemClick(null, 1, 1);
			assertEquals(AudioPlayerService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		} finally {
			backend.stop();
		}
	}

	@Test
	public void drawerArtistListOpensOneArtistsSongs() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			// Stored before the drawer page opens, so the artist list comes from WAVE's songs.
			LocalModel.setFeedStationCode("WAVE");
			DrawerPage.open(main, "Artists", MenuDrawerItem.RESOURCE_PAGE_ARTIST_FEED);
			ListView artists = list(main, R.id.artists);
			assertEquals("The Harbour Band|June Avenue", items(artists));

			// Position 1 is June Avenue, so the songs list holds only that artist's one song.
			artists.performItemClick(null, 1, 1);
			ListView songs = list(main, R.id.songs);
			assertEquals("Long Road - June Avenue", items(songs));
		} finally {
			backend.stop();
		}
	}

	/** The list once the fragment showing it has its songs or artists. */
	private static ListView list(MainActivity main, int id) throws Exception {
		// Both conditions are needed: the view can exist before its data arrives, and items()
		// would fail on a null adapter.
		LocalServer.waitFor(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getAdapter() != null);
		return (ListView) main.findViewById(id);
	}

	private static String items(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder items = new StringBuilder();
		// Items are joined with "|" and no leading separator; for example, "A" and "B" give "A|B".
		// Each item contributes its toString().
		for (int i = 0; i < adapter.getCount(); i++)
			items.append(i == 0 ? "" : "|").append(adapter.getItem(i));
		return items.toString();
	}
}
