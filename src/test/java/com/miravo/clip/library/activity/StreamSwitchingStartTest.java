package com.miravo.clip.library.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The stream switching app's start, as the README's command for it runs it (built with
 * -Dapp.key=STANDALONE_APP_KEY_8): the backend replacement, SplashActivity, then the MainActivity
 * it starts, whose first screen for a new subscriber is the intro page. It prints the page's address
 * and the texts of the screen and draws it to target/stream-switching-start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamSwitchingStartTest {
	@Test
	public void aNewUserSeesTheIntroPageFirst() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.intro()) {
			WebView intro = ((WebViewFragment) app.main.getCurrentFragment()).getView().findViewById(R.id.web_view);
			assertEquals(app.backend.url() + "/index.html", shadowOf(intro).getLastLoadedUrl());
			System.out.println("First screen: " + shadowOf(intro).getLastLoadedUrl() + StartTest.draw(app.main, "target/stream-switching-start-screen.png"));
		}
	}
}
