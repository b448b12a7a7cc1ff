package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.ShadowServiceIntentCopy;
import com.miravo.clip.library.activity.StreamSwitchingStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceIntentCopy.class)
public class StreamSwitchingDetailPagingFragmentTest {
	/** A played song in the main screen's history opens the pager on that song, with the playing song as the next page. */
	@Test
	public void theHistoryOpensThePagerOfThePlayedSongs() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.start("Pop")) {
			app.poll();
			app.view(R.id.skip).performClick();
			app.serve();

			((ViewGroup) app.view(R.id.gallery)).getChildAt(0).performClick();
			ViewPager pager = app.pager();
			assertEquals(2, pager.getAdapter().getCount());
			assertEquals("MORNING LIGHT", song(pager));
			// The store button of a song with a store address.
			assertEquals(View.VISIBLE, StreamSwitchingStart.page(pager).getView().findViewById(R.id.option_buy).getVisibility());
			pager.setCurrentItem(1);
			StreamSwitchingStart.idle(1000);
			assertEquals("NIGHT DRIVE", song(pager));
		}
	}

	private static String song(ViewPager pager) {
		return ((TextView) StreamSwitchingStart.page(pager).getView().findViewById(R.id.song)).getText().toString();
	}
}
