package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.DrawerPage;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The talkback drawer page records the microphone and uploads the recording to the configuration's talkback URL. */
@RunWith(RobolectricTestRunner.class)
public class TalkBackFragmentTest {
	@Test
	public void recordingIsUploadedWithTheStationCode() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
			// The station whose feed is shown: the drawer page talks back to it.
			LocalModel.setFeedStationCode("WAVE");
			DrawerPage.open(main, "Talkback", MenuDrawerItem.RESOURCE_PAGE_TALK_BACK);

			TalkBackFragment talkBack = (TalkBackFragment) main.getCurrentFragment();
			TextView status = talkBack.getView().findViewById(R.id.status);
			assertEquals("Record a message of up to 60 seconds.", status.getText().toString());
			// The recording ends by itself at the longest duration.
			talkBack.getView().findViewById(R.id.record).performClick();
			LocalServer.waitFor(() -> status.getText().toString().equals("Your message was sent."));

			assertEquals(1, backend.talkbacks.size());
			String[] upload = backend.talkbacks.get(0);
			assertEquals("WAVE", upload[0]);
			assertTrue(upload[1].contains("filename=\"sound.caf\""));
			assertTrue(upload[1].contains("RIFF"));
			// 60 s of 8 kHz 16-bit samples.
			assertTrue(upload[1].length() > 60 * 8000 * 2);
		} finally {
			backend.stop();
		}
	}
}
