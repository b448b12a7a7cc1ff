/*
 * Tests ClipTask's GET handling through GenresModelAdapter against a LocalServer. Each test queues
 * replies, issues a request from a URL template and waits on the main looper until the callback
 * has collected enough results. The server's recorded request URIs show how the template's %s
 * slots are filled and which query parameters are appended. The results and exceptions lists hold
 * what the callback receives, in order, and start empty in each test because JUnit makes a new
 * instance for every test.
 */
package com.miravo.library.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miravo.library.Iadapter.IGenresModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.GenresModelAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ClipTask's GET rules, run through GenresModelAdapter as StreamSwitchingFragment calls it. */
@RunWith(RobolectricTestRunner.class)
public class ClipTaskTest {
	private LocalServer server;
	private final List<String> results = new ArrayList<>();
	private final List<Exception> exceptions = new ArrayList<>();
	private final IGenresModelCallback callback = new IGenresModelCallback() {
		@Override
		public void onGenresResult(String response, boolean fromInternet, boolean fromServer) { results.add(response); }
		@Override
		public void onGenresException(Exception e) { exceptions.add(e); }
	};

	@Before
	public void start() throws Exception { server = new LocalServer(); }

	@After
	public void stop() { server.stop(); }

	/**
	 * The count is a running total and not the number of new results, so each call passes the
	 * total expected so far.
	 */
	private void get(String template, int results) throws Exception {
		new GenresModelAdapter(callback).get(server.url(template));
		LocalServer.waitFor(() -> this.results.size() >= results);
	}

	/**
	 * The locale and full app version pair that follows the filled template on every decorated
	 * request, in this order.
	 */
	private static String decoration() {
		return "http_accept_language=" + LocalModel.getLocale() + "&app_version=" + LocalModel.getFullAppVersion();
	}

	@Test
	public void getFillsKeyAndDeviceAndAddsLocaleVersionAndTokenUnlessGuest() throws Exception {
		// The key and device id are compared URL-encoded, as they appear once filled into the
		// template.
		String key = URLEncoder.encode(LocalModel.getAppKey(), "UTF-8");
		String device = URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8");
		server.reply("/genres.json", 200, "[{\"topic\":\"rock\"}]");
		// A space and a slash in the token show that it is encoded: the space becomes + and the
		// slash becomes %2F.
		LocalModel.setSharedPreference("authentication_token", "a b/c");
		get("/genres.json?app_key=%s&device_id=%s", 1);
		assertEquals("/genres.json?app_key=" + key + "&device_id=" + device + "&" + decoration() + "&auth_token=a+b%2Fc", server.requests.get(0).uri);
		assertEquals("[{\"topic\":\"rock\"}]", results.get(0));

		LocalModel.setSharedPreference("authentication_token", "guest");
		get("/genres/%s/%s.json", 2);
		// With the guest token no auth_token is added, and a template without a query gets the
		// decoration after a new ?.
		assertEquals("/genres/" + key + "/" + device + ".json?" + decoration(), server.requests.get(1).uri);
	}

	@Test
	public void getRetriesOnceAfterServerErrorButNotAfter401() throws Exception {
		server.reply("/expired.json", 401, "");
		get("/expired.json?app_key=%s&device_id=%s", 1);
		// A 401 answers null to the callback and clears the authorized flag.
		assertNull(results.get(0));
		assertFalse(LocalModel.getAuthorized());

		// The failed attempt answers null, the retry 5 s later the server's second answer.
		server.reply("/genres.json", 500, "");
		// Queued second, so only the retry after the 500 gets this body.
		server.reply("/genres.json", 200, "[]");
		get("/genres.json?app_key=%s&device_id=%s", 3);
		// The first null is the 401 from above, the second is the failed 500 attempt, and "[]"
		// comes from the retry.
		assertEquals(Arrays.asList(null, null, "[]"), results);
		// hits compares paths without their query, so these counts show one attempt at the 401
		// path and two at the 500 path.
		assertEquals(1, server.hits("/expired.json"));
		assertEquals(2, server.hits("/genres.json"));
		// Neither failure reaches onGenresException; both arrive as null results.
		assertTrue(exceptions.isEmpty());
	}

	@Test
	public void redirectIsDecoratedOnTheSameHostOnlyAndMayBeRelative() throws Exception {
		LocalModel.setSharedPreference("authentication_token", "t1");
		// A relative Location is resolved against the same host.
		server.reply("/genres.json", 302, "", "Location", "/moved.json");
		server.reply("/moved.json", 200, "moved");
		get("/genres.json?app_key=%s&device_id=%s", 1);
		assertEquals("moved", results.get(0));
		// The redirect target is decorated again, with the token, but it has no app_key or
		// device_id because its Location had none.
		assertEquals("/moved.json?" + decoration() + "&auth_token=t1", server.requests.get(1).uri);

		// "localhost" is this server under another host name: the token must not go there.
		server.reply("/away.json", 301, "", "Location", server.url("/other.json?x=1").replace("127.0.0.1", "localhost"));
		server.reply("/other.json", 200, "other");
		get("/away.json?app_key=%s&device_id=%s", 2);
		assertEquals("other", results.get(1));
		// Request 3 is the cross-host one: it keeps only its own query, with no decoration and no
		// token.
		assertEquals("/other.json?x=1", server.requests.get(3).uri);
		assertTrue(exceptions.isEmpty());
	}
}
