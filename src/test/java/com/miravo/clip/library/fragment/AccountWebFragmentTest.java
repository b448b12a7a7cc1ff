package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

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

/**
 * The account drawer page and the sign-in page: their pages' clip-api links sign the device out (the
 * session ends at the backend) and in (the token it issues is stored).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWebFragmentTest {
	@Test
	public void signInStoresTheIssuedTokenAndSignOutEndsIt() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();

			// Sign out on the account page: the guest gets the sign-in page.
			WebView account = openAccountPage(main, backend);
			click(account, "clip-api:sign-out");
			assertEquals("guest", LocalModel.getSharedPreference("signin_state", null));
			WebView signIn = (WebView) ((SignInWebFragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
			assertTrue(shadowOf(signIn).getLastLoadedUrl().startsWith(backend.url() + "/account/sign_in.html?"));

			click(signIn, "clip-api:sign-in");
			LocalServer.waitFor(() -> LocalModel.getSharedPreference("authentication_token", null) != null);
			String token = LocalModel.getSharedPreference("authentication_token", null);
			assertTrue(backend.sessions.containsKey(token));
			assertEquals("signed_in", LocalModel.getSharedPreference("signin_state", null));
			assertTrue(main.getCurrentFragment() instanceof PortalFragment);

			// Signed in, the account page is asked for with the token; signing out ends the session.
			account = openAccountPage(main, backend);
			assertTrue(shadowOf(account).getLastLoadedUrl().endsWith("&auth_token=" + token));
			click(account, "clip-api:sign-out");
			assertNull(LocalModel.getSharedPreference("authentication_token", null));
			LocalServer.waitFor(() -> backend.sessions.isEmpty());
		} finally {
			backend.stop();
		}
	}

	private static WebView openAccountPage(MainActivity main, Backend backend) {
		DrawerPage.open(main, "Account", MenuDrawerItem.RESOURCE_PAGE_ACCOUNT_SETTINGS);
		WebView page = (WebView) ((AccountWebFragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(backend.url() + "/account/profile.html?"));
		return page;
	}

	/** The page's link as the WebView hands it to the screen. */
	private static void click(WebView page, String link) {
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
