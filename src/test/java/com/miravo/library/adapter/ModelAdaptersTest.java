package com.miravo.library.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.miravo.backend.Backend;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPodcastModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.R;
import com.miravo.library.task.LocalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The model adapters the app's screens call, each through its task, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ModelAdaptersTest {
	private Backend backend;
	/** What the callbacks receive, in order, as text (a task calls onSessionExpired from its worker thread). */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	private final Callbacks callbacks = new Callbacks();

	private class Callbacks implements IMAMSModelCallback, IPodcastModelCallback, IClipStreamModelCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, ISummaryModelCallback {
		@Override public void onMAMSApplicationResult(String result) { calls.add(String.valueOf(result)); }
		@Override public void onMAMSApplicationException(Exception e) { calls.add("exception"); }
		@Override public void onPodcastResult(String result) { calls.add(String.valueOf(result)); }
		@Override public void onPodcastApplicationException(Exception e) { calls.add("exception " + e.getMessage().trim()); }
		@Override public void onClipStreamResult(String code, String result, boolean showFeedback) { calls.add(code + " " + showFeedback + " " + result); }
		@Override public void onClipStreamException(Exception e) { calls.add("exception"); }
		@Override public void onOnAirScheduleResult(String calendar) { calls.add(String.valueOf(calendar)); }
		@Override public void onOnAirScheduleException(Exception e) { calls.add("exception"); }
		@Override public void onPrerollResult(String result) { calls.add(String.valueOf(result)); }
		@Override public void onPrerollException(Exception e) { calls.add("exception"); }
		@Override public void onSummary(JSONArray clips, boolean cache) { calls.add(clips + (cache ? " cached" : "")); }
		@Override public void onIdentify(JSONArray clips) {}
		@Override public void onIdentifyStations(JSONObject stations) {}
		@Override public void onDelete(Boolean success, String clipId) {}
		@Override public void onCommitDelete(Boolean success) {}
		@Override public void onSessionExpired() { calls.add("expired"); }
		@Override public void onException(Exception e) { calls.add("exception"); }
	}

	@Before
	public void start() throws Exception { backend = Backend.start(); }

	@After
	public void stop() { backend.stop(); }

	/** The backend's address and the app's own template, as the screens resolve them. */
	private String url(int template) {
		return backend.url() + LocalModel.getContext().getString(template);
	}

	private void waitForCalls(int count) throws InterruptedException {
		LocalServer.waitFor(() -> calls.size() >= count);
	}

	/** A failed attempt is not retried: the retry check throws at once. */
	private static void airplaneMode() {
		Settings.Global.putInt(LocalModel.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
	}

	@Test
	public void configurationNamesTheBackendAsEveryHostAndAStaleTokenGetsNothing() throws Exception {
		new MAMSModelAdapter(callbacks).get(url(R.string.applicationSettingsQuery));
		waitForCalls(1);
		JSONObject configuration = new JSONObject(calls.get(0));
		for (String host : new String[] {"config_host", "content_host", "devices_host", "events_host"}) {
			assertEquals(backend.url(), configuration.getString(host));
		}
		assertEquals("WAVE", configuration.getJSONArray("findable_feeds").getJSONObject(1).getString("feed_code"));

		// A token the backend never issued is answered 401: no retry, no exception, a null result.
		LocalModel.setSharedPreference("authentication_token", "stale");
		new MAMSModelAdapter(callbacks).get(url(R.string.applicationSettingsQuery));
		waitForCalls(2);
		assertEquals(Arrays.asList("null"), calls.subList(1, calls.size()));
	}

	@Test
	public void podcastsListShowsWithTheirFeedsAndAnUnreachableBackendIsReported() throws Exception {
		new PodcastModelAdapter(callbacks).get(url(R.string.applicationPodcastsQuery));
		waitForCalls(1);
		JSONObject show = new JSONArray(calls.get(0)).getJSONObject(0);
		assertEquals("Harbour Talk", show.getString("title"));
		assertEquals(backend.url() + "/podcasts/harbour.rss", show.getString("episodes_url"));

		String unreachable = url(R.string.applicationPodcastsQuery);
		backend.stop();
		airplaneMode();
		new PodcastModelAdapter(callbacks).get(unreachable);
		waitForCalls(3);
		assertTrue(calls.get(1), calls.get(1).startsWith("exception URL: " + backend.url() + "/mobile/podcasts.json?app_key="));
		assertEquals("null", calls.get(2));
	}

	@Test
	public void clipStreamAnswersWithTheFeedCodeAndFlagAndAnUnknownFeedFails() throws Exception {
		new ClipStreamModelAdapter(callbacks).get(url(R.string.mobileStreamQuery), "WAVE", "", "true", "false");
		waitForCalls(1);
		assertTrue(calls.get(0).startsWith("WAVE true "));
		JSONObject nowPlaying = new JSONObject(calls.get(0).substring("WAVE true ".length())).getJSONArray("chits").getJSONObject(0);
		assertEquals("true", nowPlaying.getString("now_playing"));
		assertEquals("Morning Light", nowPlaying.getString("clip-title"));

		airplaneMode();
		new ClipStreamModelAdapter(callbacks).get(url(R.string.mobileStreamQuery), "NONE", "", "false", "false");
		waitForCalls(3);
		assertEquals(Arrays.asList("exception", "NONE false null"), calls.subList(1, 3));
	}

	@Test
	public void onAirScheduleOfAFeedAndOfAStationWithoutFeedCode() throws Exception {
		new OnAirScheduleModelAdapter(callbacks).get(url(R.string.mobileOnAirScheduleQuery), "WAVE");
		waitForCalls(1);
		assertEquals("Wave Breakfast", new JSONObject(calls.get(0)).getJSONArray("days").getJSONObject(0).getJSONArray("shows").getJSONObject(0).getString("title"));

		// Without a feed code the request is still made, and the backend knows no such schedule.
		airplaneMode();
		new OnAirScheduleModelAdapter(callbacks).get(url(R.string.mobileOnAirScheduleQuery), null);
		waitForCalls(3);
		assertEquals(Arrays.asList("exception", "null"), calls.subList(1, 3));
	}

	@Test
	public void prerollOfAStationAndNoRequestWithoutStation() throws Exception {
		new PrerollModelAdapter(callbacks).get(url(R.string.mobilePrerollQuery), "WAVE");
		waitForCalls(1);
		JSONObject preroll = new JSONObject(calls.get(0));
		assertEquals(0, preroll.getJSONArray("pre_rolls").length());
		assertEquals(backend.url() + "/images/preroll.png", preroll.getString("image_url"));

		// A request made now would fail at once and report an exception before its null result.
		backend.stop();
		airplaneMode();
		new PrerollModelAdapter(callbacks).get(url(R.string.mobilePrerollQuery), null);
		waitForCalls(2);
		assertEquals(Arrays.asList("null"), calls.subList(1, calls.size()));
	}

	@Test
	public void summaryPagesThroughTheClipsAndAStaleSessionExpires() throws Exception {
		new SummaryModelAdapter(callbacks).fetchClips(url(R.string.mobileClipsNextPageQuery), "0", false);
		waitForCalls(2);
		assertEquals("[] cached", calls.get(0));
		assertEquals(3, new JSONArray(calls.get(1)).length());
		new SummaryModelAdapter(callbacks).fetchClips(url(R.string.mobileClipsNextPageQuery), "3", false);
		waitForCalls(3);
		assertEquals("5", new JSONArray(calls.get(2)).getJSONObject(1).getString("clip-id"));

		LocalModel.setSharedPreference("authentication_token", "stale");
		new SummaryModelAdapter(callbacks).fetchClips(url(R.string.mobileClipsNextPageQuery), "0", false);
		waitForCalls(6);
		assertTrue(calls.get(3).endsWith(" cached") || calls.get(4).endsWith(" cached"));
		assertTrue(calls.subList(3, 5).contains("expired"));
		assertEquals("null", calls.get(5));
	}

	@Test
	public void signInStoresTheIssuedTokenAndSignOutClearsIt() throws Exception {
		ISessionModelCallback session = new ISessionModelCallback() {
			@Override public void onSessionExpired() { calls.add("expired"); }
			@Override public void onException(Exception e) { calls.add("exception"); }
		};
		LocalModel.setMAMSApplication("{\"devices_host\":\"" + backend.url() + "\"}");
		new SessionModelAdapter(session).signIn(url(R.string.mobileDevicesConfigureQuery));
		LocalServer.waitFor(() -> LocalModel.getSharedPreference("authentication_token", null) != null);
		String token = LocalModel.getSharedPreference("authentication_token", null);
		assertEquals(LocalModel.getDeviceId_2(), backend.sessions.get(token));

		// Signing out clears the token at once; only when asked is the session ended at the backend.
		new SessionModelAdapter(session).signOut(false);
		assertNull(LocalModel.getSharedPreference("authentication_token", null));
		assertTrue(backend.sessions.containsKey(token));
		LocalModel.setSharedPreference("authentication_token", token);
		new SessionModelAdapter(session).signOut(true);
		assertNull(LocalModel.getSharedPreference("authentication_token", null));
		LocalServer.waitFor(() -> backend.sessions.isEmpty());

		// Signing in with the ended session's token is refused: the session has expired.
		LocalModel.setSharedPreference("authentication_token", token);
		new SessionModelAdapter(session).signIn(url(R.string.mobileDevicesConfigureQuery));
		waitForCalls(1);
		assertEquals(Arrays.asList("expired"), calls);
		assertEquals(token, LocalModel.getSharedPreference("authentication_token", null));
		assertFalse(LocalModel.getAuthorized());
	}
}
