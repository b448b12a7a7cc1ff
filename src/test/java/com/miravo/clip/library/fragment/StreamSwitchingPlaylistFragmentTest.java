package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.ShadowServiceIntentCopy;
import com.miravo.clip.library.activity.StreamSwitchingStart;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceIntentCopy.class)
public class StreamSwitchingPlaylistFragmentTest {
	/**
	 * With Jazz chosen, the poll page confirms a commercial-free song, which is recorded from its
	 * station's stream; the playing song is marked favourite in its detail page. The drawer's Songs
	 * lists both, and a tap in edit mode puts the recorded song up next.
	 */
	@Test
	public void songsListsTheRecordedSongUpNextAndTheFavourite() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.start("Jazz")) {
			// Songs are recorded only on a connection rated better than poor; it is rated every 30 s.
			StreamSwitchingStart.until(() -> !"POOR".equals(LocalModel.getNetworkStatus()), 60);
			app.poll();
			// Recorded from shortly before its start until its end, in real time, then measured by ffmpeg.
			StreamSwitchingStart.until(() -> String.valueOf(LocalModel.getStreamTopicUpdates()).contains("\"1004\""), 60);
			LocalServer.waitFor(() -> app.backend.powerLevels.stream().anyMatch(levels -> "LOFT".equals(levels.get("station_code"))));

			app.view(R.id.thumbnail).performClick();
			ViewPager pager = app.pager();
			Fragment page = StreamSwitchingStart.page(pager);
			page.getView().findViewById(R.id.option_favorite).performClick();
			page.getView().findViewById(R.id.dismiss).performClick();
			StreamSwitchingStart.until(() -> app.main.getCurrentFragment() instanceof StreamSwitchingFragment);
			app.menu("Songs");

			Fragment songs = (Fragment) app.main.getCurrentFragment();
			assertTrue(songs instanceof StreamSwitchingPlaylistFragment);
			RecyclerView list = songs.getView().findViewById(R.id.songs_list);
			assertEquals(Arrays.asList("Up Next", "Favorites", "Long Road", "Playlist", "Blue Hour (Interlude)"), rows(app, list));

			songs.getView().findViewById(R.id.edit).performClick();
			list.findViewHolderForAdapterPosition(rows(app, list).indexOf("Blue Hour (Interlude)")).itemView.performClick();
			assertEquals(Arrays.asList("Up Next", "Blue Hour (Interlude)"), rows(app, list).subList(0, 2));
		}
	}

	/** The texts of the list's rows: each section's title and each song's name. */
	private static List<String> rows(StreamSwitchingStart app, RecyclerView list) {
		StreamSwitchingStart.idle(500);
		View screen = app.main.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 1600);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			TextView text = row.findViewById(R.id.song);
			rows.add((text != null ? text : row.<TextView>findViewById(R.id.category)).getText().toString());
		}
		return rows;
	}
}
