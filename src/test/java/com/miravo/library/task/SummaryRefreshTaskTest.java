/*
 * Runs SummaryRefreshTask against a LocalServer and checks, fetch by fetch, what it reports to its
 * listener. Each callback appends one entry to a shared list. fetch remembers where that list
 * ended, starts the task, waits for it to finish, and returns only the entries added since then.
 * The tests check three things: the cached page is reported before the server's page, a cache-only
 * fetch sends no request, and a later page is added to the cached first page.
 */
package com.miravo.library.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.miravo.library.Iadapter.ISummaryModelCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SummaryRefreshTask run with the arguments SummaryModelAdapter.fetchClips(url, clipId, cacheOnly) gives it. */
@RunWith(RobolectricTestRunner.class)
public class SummaryRefreshTaskTest {
	private static final String TEMPLATE = "/clips.json?app_key=%s&device_id=%s";
	private LocalServer server;
	/**
	 * Each callback adds one line in the order it is called: onSummary adds the array's text, with
	 * " cached" added when it came from the cache. The other lines are "expired" or the
	 * exception's text.
	 */
	private final List<String> calls = new ArrayList<>();
	private final ISummaryModelCallback listener = new ISummaryModelCallback() {
		@Override
		public void onSummary(JSONArray clips, boolean cache) { calls.add(clips + (cache ? " cached" : "")); }
		@Override
		public void onIdentify(JSONArray clips) {}
		@Override
		public void onIdentifyStations(JSONObject stations) {}
		@Override
		public void onDelete(Boolean success, String clipId) {}
		@Override
		public void onCommitDelete(Boolean success) {}
		@Override
		public void onSessionExpired() { calls.add("expired"); }
		@Override
		public void onException(Exception e) { calls.add(e.toString()); }
	};

	@Before
	public void start() throws Exception { server = new LocalServer(); }

	@After
	public void stop() { server.stop(); }

	private List<String> fetch(String clipId, boolean cacheOnly) throws Exception {
		// Everything before this index belongs to earlier fetches in the same test.
		int from = calls.size();
		SummaryRefreshTask task = new SummaryRefreshTask(listener);
		task.execute("0", server.url(TEMPLATE), clipId, String.valueOf(cacheOnly));
		// AsyncTask reaches FINISHED only after its post-execute step, so the callbacks it makes
		// on finishing are already in the list.
		LocalServer.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		// The sublist is a view of the shared list, so callers compare it before the next fetch
		// adds to the list.
		return calls.subList(from, calls.size());
	}

	private static String chits(int... ids) {
		StringBuilder chits = new StringBuilder();
		// A comma goes in front of every item but the first, so chits(1, 2) gives
		// [{"clip-id":"1"},{"clip-id":"2"}] and chits() gives [].
		for (int id : ids) { chits.append(chits.length() == 0 ? "" : ",").append("{\"clip-id\":\"").append(id).append("\"}"); }
		return "[" + chits + "]";
	}

	@Test
	public void firstPageShowsTheCachedPageBeforeTheServersAnswer() throws Exception {
		server.reply("/clips.json", 200, "{\"chits\":" + chits(1, 2) + "}");
		server.reply("/clips.json", 200, "{\"chits\":" + chits(3) + "}");
		// The cache starts empty, so the first fetch reports "[] cached" and then the server's
		// page, which was requested as page 1.
		assertEquals(Arrays.asList("[] cached", chits(1, 2)), fetch("0", false));
		assertTrue(server.requests.get(0).uri.contains("&page=1&"));
		// The second fetch first shows the page cached by the first fetch, then the second reply,
		// which replaces it.
		assertEquals(Arrays.asList(chits(1, 2) + " cached", chits(3)), fetch("0", false));
		assertEquals(Arrays.asList(chits(3) + " cached"), fetch("0", true));
		// Three fetches but two requests: the cache-only fetch never reaches the server.
		assertEquals(2, server.hits("/clips.json"));
	}

	@Test
	public void laterPageIsAppendedToTheCachedFirstPage() throws Exception {
		server.reply("/clips.json", 200, "{\"chits\":" + chits(1, 2) + "}");
		server.reply("/clips.json", 200, "{\"chits\":" + chits(3) + "}");
		fetch("0", false);
		assertEquals(Arrays.asList(chits(3)), fetch("2", false));
		assertTrue(server.requests.get(1).uri.contains("&clip_id=2&"));
		// Clips 1 and 2 were cached by the first fetch and clip 3 by the fetch after clip 2, so
		// the cache now holds all three in order.
		assertEquals(Arrays.asList(chits(1, 2, 3) + " cached"), fetch("0", true));
	}
}
