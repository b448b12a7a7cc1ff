/*
 * Tests ClipTask's JSON POST through PurchasesModelAdapter against a LocalServer. The receipt JSON
 * is sent with a JSON content type and a locale header, and app versions and a device block are
 * added to the body. Client error replies end in a null result with no retry. The post helper
 * waits for one more result than the list already holds, so posts can follow one another.
 */
package com.miravo.library.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.miravo.library.Iadapter.IPurchasesModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.PurchasesModelAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ClipTask's JSON POST, run through PurchasesModelAdapter as SubscriptionsFragment calls it. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTaskTest {
	private static final String TEMPLATE = "/purchases.json?app_key=%s&device_id=%s";
	private LocalServer server;
	private final List<String> results = new ArrayList<>();
	private final List<Exception> exceptions = new ArrayList<>();
	private final IPurchasesModelCallback callback = new IPurchasesModelCallback() {
		@Override
		public void onPurchasesVerified(String response) { results.add(response); }
		@Override
		public void onPurchasesException(Exception e) { exceptions.add(e); }
	};

	@Before
	public void start() throws Exception { server = new LocalServer(); }

	@After
	public void stop() { server.stop(); }

	private void post(String receipt) throws Exception {
		// Counting from the current size lets post be called in a loop, as the client error test
		// does.
		int expected = results.size() + 1;
		new PurchasesModelAdapter(callback).post(server.url(TEMPLATE), receipt);
		LocalServer.waitFor(() -> results.size() >= expected);
	}

	@Test
	public void postSendsTheReceiptWithTheDeviceBlock() throws Exception {
		// A 201 counts as success, and its body is passed on to the callback.
		server.reply("/purchases.json", 201, "{\"status\":\"SUBSCRIBED\"}");
		post("{\"purchases\":[{\"orderId\":\"GPA.1\"}],\"note\":\"a  \u00e9  b\"}");
		assertEquals("{\"status\":\"SUBSCRIBED\"}", results.get(0));

		LocalServer.Request request = server.requests.get(0);
		assertEquals("POST", request.method);
		assertEquals("application/json", request.headers.getFirst("Content-Type"));
		assertEquals(LocalModel.getLocale(), request.headers.getFirst("http_accept_language"));
		JSONObject body = new JSONObject(request.body);
		assertEquals("GPA.1", body.getJSONArray("purchases").getJSONObject(0).getString("orderId"));
		// Accents and spacing reach the server as written.
		assertEquals("a  \u00e9  b", body.getString("note"));
		assertEquals(LocalModel.getAppVersion(), body.getString("app_version"));
		assertEquals(LocalModel.getRadioVersion(), body.getString("clip_radio_version"));
		// The device block is filled from Build fields, whose values Robolectric supplies.
		JSONObject device = body.getJSONObject("device");
		assertEquals("Android", device.getString("operating_system"));
		assertEquals(Build.MANUFACTURER, device.getString("brand"));
		assertEquals(Build.DEVICE, device.getString("device_model"));
		assertEquals(Build.MODEL, device.getString("model"));
		assertEquals(Build.VERSION.RELEASE, device.getString("os_version"));
	}

	@Test
	public void postGivesUpWithoutRetryOnClientErrors() throws Exception {
		// Each code gets one queued reply and one post, and each must produce a null result.
		for (int code : new int[] {404, 409, 422}) {
			server.reply("/purchases.json", code, "{}");
			post("{}");
		}
		assertEquals(Arrays.asList(null, null, null), results);
		// Three hits for three posts means none of them was retried.
		assertEquals(3, server.hits("/purchases.json"));
		assertTrue(exceptions.isEmpty());
	}
}
