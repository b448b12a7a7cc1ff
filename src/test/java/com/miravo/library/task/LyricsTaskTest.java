/*
 * Checks that LyricsTask keeps each fetched lyrics response in LocalModel under its URL and
 * answers a repeat request for the same URL from there. The callback marks cached answers, and the
 * server's hit count shows that the second fetch never reached the server.
 */
package com.miravo.library.task;

import static org.junit.Assert.assertEquals;

import com.miravo.library.Iadapter.ILyricsModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.LyricsModelAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LyricsTask's local cache, fetched through LyricsModelAdapter as StreamSwitchingLyricsFragment does. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTaskTest {
	private LocalServer server;
	private final List<String> results = new ArrayList<>();
	private final ILyricsModelCallback callback = new ILyricsModelCallback() {
		@Override
		public void onLyricsResult(String response, boolean cached) { results.add(response + (cached ? " (cached)" : "")); }
		@Override
		public void onLyricsException(Exception e) { results.add(e.toString()); }
	};

	@Before
	public void start() throws Exception { server = new LocalServer(); }

	@After
	public void stop() { server.stop(); }

	@Test
	public void secondGetOfTheSameURLAnswersFromTheCache() throws Exception {
		String url = server.url("/lyrics/42.txt");
		server.reply("/lyrics/42.txt", 200, "la la la");
		new LyricsModelAdapter(callback).get(url);
		LocalServer.waitFor(() -> results.size() == 1);
		// The URL goes out as given, with nothing added.
		assertEquals("/lyrics/42.txt", server.requests.get(0).uri);
		// The cache is a JSON array whose entry holds the full URL, host and port included.
		assertEquals(url, new JSONArray(LocalModel.getLyrics()).getJSONObject(0).getString("url"));

		new LyricsModelAdapter(callback).get(url);
		LocalServer.waitFor(() -> results.size() == 2);
		assertEquals(Arrays.asList("la la la", "la la la (cached)"), results);
		// One hit for two fetches means the second answer came only from the cache.
		assertEquals(1, server.hits("/lyrics/42.txt"));
	}
}
