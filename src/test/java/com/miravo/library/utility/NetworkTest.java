/*
 * Plain JUnit tests of Network's static helpers. They cover how a command is taken from a URL, how
 * query arguments are decoded (including arguments nested in an encoded URL), how a connection
 * from getURLConnection leaves a 302 unfollowed, and how fetch reads a UTF-8 body. The last test
 * starts its own HttpServer and stops it in the finally block, even when an assertion fails.
 */
package com.miravo.library.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class NetworkTest {
	@Test
	public void commandStandsBetweenSchemeAndQuery() {
		// clip-api commands from web pages: a feed with its station, and exact commands
		String feed = Network.parseURLCommand("clip-api:open-feed/ABC?title=x");
		assertTrue(feed.contains("open-feed"));
		// The part after the "/" carries the station code.
		assertEquals("ABC", feed.split("/")[1]);
		assertEquals("topic-reset", Network.parseURLCommand("clip-api:topic-reset?x=1"));
		assertEquals("topic-reset", Network.parseURLCommand("clip-api:topic-reset"));

		// an audio URL is HLS by its path, never by its query
		assertTrue(Network.parseURLCommand("http://127.0.0.1/live/stream.m3u8?token=a").endsWith("m3u8"));
		// Here "m3u8" appears only in the query, so the parsed command must not end with it.
		assertFalse(Network.parseURLCommand("http://127.0.0.1/song.mp3?from=list.m3u8").endsWith("m3u8"));
	}

	@Test
	public void argumentsAreDecoded() {
		Map<String, String> arguments = Network.parseAndDecodeURLArguments(
				"clip-api:open-external-site?url=http%3A%2F%2Fhost%2Fa%3Fb%3D1&title=Top+News%21&browser=yes");
		assertEquals("http://host/a?b=1", arguments.get("url"));
		assertEquals("Top News!", arguments.get("title"));
		assertEquals("yes", arguments.get("browser"));
		assertEquals(3, arguments.size());
		// A URL with no query gives an empty map, not null.
		assertTrue(Network.parseAndDecodeURLArguments("clip-api:topic-reset").isEmpty());

		// a station is found inside an encoded URL carried as an argument
		Map<String, String> nested = Network.parseDecodeAndSeperateURLArguments(
				"app://open?url=http%3A%2F%2Fhost%2Flisten%3Fstation%3DABC%26x%3D1");
		assertEquals("ABC", nested.get("station"));
		assertEquals("http://host/listen", nested.get("url"));
	}

	@Test
	public void connectionLeavesRedirectsToItsCaller() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/old", exchange -> {
			exchange.getResponseHeaders().add("Location", "/new");
			// A length of -1 sends the response with no body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/new", exchange -> {
			// é takes two bytes in UTF-8. fetch must decode it and keep the newline.
			byte[] body = "caf\u00e9\nnew".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String host = "http://127.0.0.1:" + server.getAddress().getPort();
			HttpURLConnection connection = Network.getURLConnection(host + "/old");
			// The caller sees the 302 and its Location itself, so the connection did not follow
			// the redirect.
			assertEquals(302, connection.getResponseCode());
			assertEquals("/new", connection.getHeaderField("Location"));

			assertEquals("caf\u00e9\nnew", Network.fetch(Network.getURLConnection(host + "/new").getInputStream()));
		} finally {
			server.stop(0);
		}
	}
}
