/*
 * Checks how LibraryActivity builds its URLs. The configuration URL comes from the custom URL
 * preference, and the content and events URLs come from the hosts in the stored configuration.
 * authenticateURL appends the language and app version, and it adds the form-encoded token for "a
 * b" but not for "guest".
 */
package com.miravo.clip.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.miravo.library.LocalModel;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The configuration URL and the backend hosts the tasks are started with. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
	@Test
	public void urlsResolveFromTheCustomURLAndTheConfigurationHosts() throws Exception {
		Context context = LocalModel.getContext();
		// With no custom URL preference set, resolveMAMSURL gives null here.
		assertNull(LibraryActivity.resolveMAMSURL(context, "/mobile/application.json"));
		LocalModel.setSharedPreference(LibraryActivity.MAMS_CUSTOM_URL, "http://127.0.0.1:8");
		assertEquals("http://127.0.0.1:8/mobile/application.json", LibraryActivity.resolveMAMSURL(context, "/mobile/application.json"));

		LocalModel.setMAMSApplication("{\"content_host\":\"http://content\",\"events_host\":\"http://events\"}");
		assertEquals("http://content/q", LibraryActivity.resolveMAMSAppContentHost("/q"));
		assertEquals("http://events/q", LibraryActivity.resolveMAMSAppEventsHost("/q"));

		// The expected query uses the same encoding of the locale and the app version, so it holds
		// whatever values the test environment reports.
		String query = "?since=0&http_accept_language=" + URLEncoder.encode(LocalModel.getLocale(), "UTF-8") + "&app_version=" + URLEncoder.encode(LocalModel.getFullAppVersion(), "UTF-8");
		LocalModel.setSharedPreference(LocalModel.AUTHENTICATION_TOKEN_PREFERENCE, "guest");
		assertEquals("http://content/poll" + query, LibraryActivity.authenticateURL("http://content/poll?since=0"));
		LocalModel.setSharedPreference(LocalModel.AUTHENTICATION_TOKEN_PREFERENCE, "a b");
		// URLEncoder form-encodes the space in "a b" as "+".
		assertEquals("http://content/poll" + query + "&auth_token=a+b", LibraryActivity.authenticateURL("http://content/poll?since=0"));
	}
}
