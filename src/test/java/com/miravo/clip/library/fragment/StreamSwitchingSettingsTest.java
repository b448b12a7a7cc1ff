package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.DrawerPage;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The stream switching app's account, song timing and report screens, from its start: the status
 * page with its Subscribe link and the ad-supported choice, the drawer's account item, the timing
 * presets and the report of a problem.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamSwitchingSettingsTest {
	private Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Test
	public void subscriptionRequiredShowsTheStatusPageWhoseSubscribeLinkOffersAdUsage() throws Exception {
		MainActivity main = AppStart.start(backend).get();
		// A new device needs a subscription: the main screen opens the status page itself.
		LocalServer.waitFor(() -> main.getCurrentFragment() instanceof RegistrationStatusWebFragment);
		WebView page = (WebView) ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
		Matcher subscribe = Pattern.compile("href=\"(clip-api:[^\"]*)\">Subscribe<").matcher(get(shadowOf(page).getLastLoadedUrl()));
		assertTrue(subscribe.find());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, subscribe.group(1));
		shadowOf(Looper.getMainLooper()).idle();

		View subscriptions = ((SubscriptionsFragment) main.getCurrentFragment()).getView();
		View ads = subscriptions.findViewById(R.id.ad_supported);
		LocalServer.waitFor(() -> ads.getVisibility() == View.VISIBLE);
		ads.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View adUsage = subscriptions.findViewById(R.id.subscribed_ad_supported);
		LocalServer.waitFor(() -> adUsage.getVisibility() == View.VISIBLE);
		assertEquals("AD_USAGE", new JSONObject(get(backend.url() + "/mobile/registration_status.json?device_id=" + LocalModel.getDeviceId_2())).getString("status_code"));
		// The store still knows of no purchase.
		assertEquals("{\"purchases\":[]}", LocalModel.getPurchases());
		// Back on the status page, the account with ads may leave it.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		View dismiss = ((RegistrationStatusWebFragment) main.getCurrentFragment()).getView().findViewById(R.id.dismiss);
		LocalServer.waitFor(() -> dismiss.getVisibility() == View.VISIBLE);
	}

	@Test
	public void drawerAccountItemOpensTheStatusPage() throws Exception {
		MainActivity main = mainScreen();
		DrawerPage.tap(main, "My Account:");
		View status = ((RegistrationStatusWebFragment) main.getCurrentFragment()).getView();
		assertTrue(shadowOf((WebView) status.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith(backend.url() + "/subscriptions.html?google_play_subscriptions="));
		// A subscriber may leave the page: its dismiss indicator leads back to the main screen.
		View dismiss = status.findViewById(R.id.dismiss);
		LocalServer.waitFor(() -> dismiss.getVisibility() == View.VISIBLE);
		dismiss.performClick();
		LocalServer.waitFor(() -> main.getCurrentFragment() instanceof StreamSwitchingFragment);
	}

	@Test
	public void songTimingPresetChangesTheOffsets() throws Exception {
		MainActivity main = mainScreen();
		DrawerPage.tap(main, "Timing");
		((StreamSwitchingSongTimingFragment) main.getCurrentFragment()).getView().findViewById(R.id.button_medley).performClick();
		assertEquals("4", LocalModel.getSongStartOffset(null));
		assertEquals("4", LocalModel.getSongEndOffset(null));
		LocalServer.waitFor(() -> backend.events.stream().anyMatch(event -> event[0].equals("mobile/events/stream_switching_select_medly_mode") && event[1].contains("\"start_offset\":\"37.5\"")));
	}

	@Test
	public void reportAProblemPostsItsEvent() throws Exception {
		MainActivity main = mainScreen();
		((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.report).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((StreamSwitchingReportErrorFragment) main.getCurrentFragment()).getView().findViewById(R.id.button_1).performClick();
		LocalServer.waitFor(() -> backend.events.stream().anyMatch(event -> event[0].equals("mobile/events/stream_switching_incorrect_audio") && event[1].contains("\"reason_code\":\"600\"")));
		assertTrue(main.getCurrentFragment() instanceof StreamSwitchingFragment);
	}

	/** The main screen for a subscriber (the test's own call): past the intro page and the genres picker. */
	private MainActivity mainScreen() throws Exception {
		backend.setRegistrationStatus(LocalModel.getDeviceId_2(), "SUBSCRIBED");
		MainActivity main = AppStart.start(backend).get();
		LocalServer.waitFor(() -> main.getCurrentFragment() instanceof WebViewFragment);
		main.onBackPressed();
		LocalServer.waitFor(() -> main.getCurrentFragment() instanceof StreamSwitchingGenresFragment);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ListView genres = ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.genres_list);
		genres.performItemClick(genres.getAdapter().getView(0, null, genres), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.done).performClick();
		LocalServer.waitFor(() -> main.getCurrentFragment() instanceof StreamSwitchingFragment);
		// The back press re-enables the main screen 100 ms later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return main;
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
