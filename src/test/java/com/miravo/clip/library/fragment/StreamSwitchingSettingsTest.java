/*
 * Drives the stream switching app end to end under Robolectric against a local Backend. Each test
 * starts the app, moves through screens by clicking views or drawer items, and runs the main
 * looper until a fragment, a view's visibility or a backend record shows the expected outcome.
 * Screens are reached through MainActivity's getCurrentFragment, and backend state is checked over
 * HTTP with the get helper or through the events the backend records. The first test starts its
 * own Backend and stops it in finally, while the others use StreamSwitchingStart, closed by
 * try-with-resources.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.activity.ShadowServiceIntentCopy;
import com.miravo.clip.library.activity.StreamSwitchingStart;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The stream switching app's account, song timing and report screens, from its start: the status
 * page with its Subscribe link and the ad-supported choice, the drawer's account item, the timing
 * presets and the report of a problem.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceIntentCopy.class)
public class StreamSwitchingSettingsTest {
	@Test
	public void subscriptionRequiredShowsTheStatusPageWhoseSubscribeLinkOffersAdUsage() throws Exception {
		// Started before the try so that finally stops it even when a wait or an assertion fails.
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			// A new device needs a subscription: the main screen opens the status page itself.
			LocalServer.waitFor(() -> main.getCurrentFragment() instanceof RegistrationStatusWebFragment);
			WebView page = (WebView) ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
			// Fetches the page's HTML from the URL the WebView last loaded and takes the clip-api:
			// target of the Subscribe link, so group 1 is the href value without its quotes.
			Matcher subscribe = Pattern.compile("href=\"(clip-api:[^\"]*)\">Subscribe<").matcher(get(shadowOf(page).getLastLoadedUrl()));
			assertTrue(subscribe.find());
			// Hands the link to the page's WebViewClient as a tap would, then idles the main
			// looper so the resulting screen change has run before the cast to
			// SubscriptionsFragment.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, subscribe.group(1));
			shadowOf(Looper.getMainLooper()).idle();

			View subscriptions = ((SubscriptionsFragment) main.getCurrentFragment()).getView();
			View ads = subscriptions.findViewById(R.id.ad_supported);
			// The option may not be visible at first, so the test waits on the looper before
			// clicking it.
			LocalServer.waitFor(() -> ads.getVisibility() == View.VISIBLE);
			ads.performClick();
			// The click opens a confirmation dialog, and only its positive button goes ahead.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			View adUsage = subscriptions.findViewById(R.id.subscribed_ad_supported);
			LocalServer.waitFor(() -> adUsage.getVisibility() == View.VISIBLE);
			// Reads the backend's own record for this device over HTTP, so the status is checked
			// where it is stored and not through the app's screens.
			assertEquals("AD_USAGE", new JSONObject(get(backend.url() + "/mobile/registration_status.json?device_id=" + LocalModel.getDeviceId_2())).getString("status_code"));
			// The store still knows of no purchase.
			assertEquals("{\"purchases\":[]}", LocalModel.getPurchases());
			// Back on the status page, the account with ads may leave it.
			main.onBackPressed();
			// Idling lets the back navigation restore the status page before it is cast.
			shadowOf(Looper.getMainLooper()).idle();
			View dismiss = ((RegistrationStatusWebFragment) main.getCurrentFragment()).getView().findViewById(R.id.dismiss);
			// The page, shown again, is enabled again a moment later.
			StreamSwitchingStart.until(() -> dismiss.getVisibility() == View.VISIBLE);
		} finally {
			// Runs even after a failure, so the next test can start its own backend.
			backend.stop();
		}
	}

	@Test
	public void drawerAccountItemOpensTheStatusPage() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.start("Pop")) {
			app.menu("My Account:");
			View status = ((RegistrationStatusWebFragment) app.main.getCurrentFragment()).getView();
			// Only the prefix is checked: the page URL is built on the backend's address, and the
			// google_play_subscriptions value follows it.
			assertTrue(shadowOf((WebView) status.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith(app.backend.url() + "/subscriptions.html?google_play_subscriptions="));
			// A subscriber may leave the page: its dismiss indicator leads back to the main screen.
			View dismiss = status.findViewById(R.id.dismiss);
			// The indicator appears some time after the page opens, so the test waits before
			// clicking it.
			StreamSwitchingStart.until(() -> dismiss.getVisibility() == View.VISIBLE);
			dismiss.performClick();
			StreamSwitchingStart.until(() -> app.main.getCurrentFragment() instanceof StreamSwitchingFragment);
		}
	}

	@Test
	public void songTimingPresetChangesTheOffsets() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.start("Pop")) {
			app.menu("Timing");
			((StreamSwitchingSongTimingFragment) app.main.getCurrentFragment()).getView().findViewById(R.id.button_medley).performClick();
			// The medley preset stores 4 for both offsets.
			assertEquals("4", LocalModel.getSongStartOffset(null));
			assertEquals("4", LocalModel.getSongEndOffset(null));
			// The posted event carries start_offset 37.5, not the stored 4, so both the local
			// values and the reported one are checked.
			LocalServer.waitFor(() -> app.backend.events.stream().anyMatch(event -> event[0].equals("mobile/events/stream_switching_select_medly_mode") && event[1].contains("\"start_offset\":\"37.5\"")));
		}
	}

	/** While a song plays, "Incorrect Song" reports that song. */
	@Test
	public void reportAProblemPostsItsEvent() throws Exception {
		try (StreamSwitchingStart app = StreamSwitchingStart.start("Pop")) {
			app.view(R.id.report).performClick();
			// A short idle lets the report screen become current before it is cast.
			StreamSwitchingStart.idle(100);
			((StreamSwitchingReportErrorFragment) app.main.getCurrentFragment()).getView().findViewById(R.id.button_1).performClick();
			// The report of the button_1 choice must carry reason code 100 and the audio id of the
			// playing song, 1001.
			LocalServer.waitFor(() -> app.backend.events.stream().anyMatch(event -> event[0].equals("mobile/events/stream_switching_incorrect_audio") && event[1].contains("\"reason_code\":\"100\"") && event[1].contains("\"audio_id\":\"1001\"")));
			// After the report the app is back on the main stream switching screen.
			assertTrue(app.main.getCurrentFragment() instanceof StreamSwitchingFragment);
		}
	}

	/**
	 * Reads a URL's whole body as UTF-8 text, for both the status page HTML and the registration
	 * status JSON; try-with-resources closes the stream even when reading fails.
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
