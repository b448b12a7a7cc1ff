/*
 * Tests EventTask's fallback cache through EventModelAdapter with a null listener. Events whose
 * POST fails, through an error status or a stopped server, are kept as a JSON array in
 * LocalModel's cached events, and a later post to the cached endpoint uploads them and removes
 * them from the cache. Each step waits on the main looper until the cache shows the expected
 * change.
 */
package com.miravo.library.task;

import static org.junit.Assert.assertEquals;

import com.miravo.library.LocalModel;
import com.miravo.library.adapter.EventModelAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EventTask's local event cache, posting as the podcast screens do (no listener, cacheable). */
@RunWith(RobolectricTestRunner.class)
public class EventTaskTest {
	private LocalServer server;

	@Before
	public void start() throws Exception { server = new LocalServer(); }

	@After
	public void stop() { server.stop(); }

	@Test
	public void failedEventsAreCachedUntilTheCachedUploadSucceeds() throws Exception {
		server.reply("/mobile/events/podcast_show_subscribe.json", 500, "");
		// Two different 5xx codes, so the test shows that either one leads to caching.
		server.reply("/mobile/events/podcast_episode_download.json", 503, "");
		new EventModelAdapter(null).post(server.url("/mobile/events/podcast_show_subscribe.json?app_key=%s&device_id=%s"), "{\"show\":\"News\"}");
		// Waiting for the first event before posting the second keeps the cached array in posting
		// order.
		LocalServer.waitFor(() -> LocalModel.getCachedEvents() != null);
		new EventModelAdapter(null).post(server.url("/mobile/events/podcast_episode_download.json?app_key=%s&device_id=%s"), "{\"title\":\"Ep 1\"}");
		LocalServer.waitFor(() -> LocalModel.getCachedEvents().contains("podcast_episode_download"));

		JSONArray events = new JSONArray(LocalModel.getCachedEvents());
		JSONObject event = events.getJSONObject(0);
		assertEquals("mobile/events/podcast_show_subscribe", event.getString("event_name"));
		JSONObject data = event.getJSONObject("event_data");
		assertEquals("News", data.getString("show"));
		// The cached event data gains device_id and app_version next to the posted fields.
		assertEquals(LocalModel.getDeviceId_2(), data.getString("device_id"));
		assertEquals(LocalModel.getFullAppVersion(), data.getString("app_version"));
		assertEquals("mobile/events/podcast_episode_download", events.getJSONObject(1).getString("event_name"));
		assertEquals("Ep 1", events.getJSONObject(1).getJSONObject("event_data").getString("title"));

		// An event that fails while the upload is on its way is kept for the next one.
		server.reply("/mobile/events/cached.json", 200, "{}");
		// Queued again because the earlier 500 reply for this path was used up.
		server.reply("/mobile/events/podcast_show_subscribe.json", 500, "");
		new EventModelAdapter(null).post(server.url("/mobile/events/podcast_show_subscribe.json?app_key=%s&device_id=%s"), "{\"show\":\"Later\"}");
		// The upload sends the two events read above, while the failing post just before it is
		// still under way.
		new EventModelAdapter(null).post(server.url("/mobile/events/cached.json?app_key=%s&device_id=%s"), "{\"events\":" + events + "}");
		// The wait needs all four requests and Ep 1 gone from the cache; the assertion below takes
		// the fourth request as the upload.
		LocalServer.waitFor(() -> server.requests.size() == 4 && !LocalModel.getCachedEvents().contains("Ep 1"));
		assertEquals(2, new JSONObject(server.requests.get(3).body).getJSONArray("events").length());
		JSONArray kept = new JSONArray(LocalModel.getCachedEvents());
		// Only the event that failed during the upload is left; the uploaded ones were removed.
		assertEquals(1, kept.length());
		assertEquals("Later", kept.getJSONObject(0).getJSONObject("event_data").getString("show"));
	}

	@Test
	public void anEventPostedOfflineIsCached() throws Exception {
		// Built while the server is still running, with its port.
		String url = server.url("/mobile/events/station_play.json?app_key=%s&device_id=%s");
		server.stop();
		// With the server stopped the post cannot connect, and the event is cached as it would be
		// after an error reply.
		new EventModelAdapter(null).post(url, "{\"station\":\"KABC\"}");
		LocalServer.waitFor(() -> LocalModel.getCachedEvents() != null);
		assertEquals("KABC", new JSONArray(LocalModel.getCachedEvents()).getJSONObject(0).getJSONObject("event_data").getString("station"));
	}
}
