package com.miravo.clip.library.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.RegistrationStatusWebFragment;
import com.miravo.library.task.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The stream switching app's start, as the README's command for it runs it (built with
 * -Dapp.key=STANDALONE_APP_KEY_8): the backend replacement, SplashActivity, then the MainActivity
 * it starts. A new device needs a subscription, so its first screen is the registration status
 * page. It prints the page's address and the texts of the screen and draws it to
 * target/stream-switching-start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamSwitchingStartTest {
	@Test
	public void aNewDeviceSeesTheRegistrationStatusPageFirst() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof RegistrationStatusWebFragment);
			WebView page = ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
			assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(backend.url() + "/subscriptions.html"));
			System.out.println("First screen: " + shadowOf(page).getLastLoadedUrl() + StartTest.draw(main, "target/stream-switching-start-screen.png"));
		} finally {
			backend.stop();
		}
	}
}
