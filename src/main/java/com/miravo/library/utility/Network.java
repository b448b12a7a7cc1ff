package com.miravo.library.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens connections and takes URLs apart. A URL's command is what stands between its scheme and
 * its query: "clip-api:open-feed/ABC?title=x" gives "open-feed/ABC", and
 * "http://host/share/ABC/12" gives "host/share/ABC/12".
 */
public class Network {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/** Opens, without reading, a connection that leaves redirects to its caller. */
	public static HttpURLConnection getURLConnection(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		return connection;
	}

	public static HttpURLConnection getURLConnection(String url, String method) throws IOException {
		HttpURLConnection connection = getURLConnection(url);
		connection.setRequestMethod(method);
		return connection;
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String fetch(InputStream stream) throws IOException {
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = stream.read(buffer)) != -1; ) { content.write(buffer, 0, read); }
			return content.toString("UTF-8");
		} finally {
			stream.close();
		}
	}

	public static String parseURLCommand(String url) {
		return url.split("[?#]", 2)[0].replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*:/*", "");
	}

	/** The segments of a URL command, so "host/share/ABC/12" gives host, share, ABC and 12. */
	public static String[] parseURLPath(String parsedURL) {
		return parsedURL.split("/");
	}

	/** The query's arguments, each name and value decoded, in their order. */
	public static Map<String, String> parseAndDecodeURLArguments(String url) {
		Map<String, String> arguments = new LinkedHashMap<>();
		String[] parts = url.split("\\?", 2);
		if (parts.length == 2) { putArguments(arguments, parts[1].split("#", 2)[0].split("&"), true); }
		return arguments;
	}

	/**
	 * Decodes the whole URL first, then separates its arguments at every '?' and '&', so the
	 * arguments of a URL carried encoded inside another count too.
	 */
	public static Map<String, String> parseDecodeAndSeperateURLArguments(String url) {
		Map<String, String> arguments = new LinkedHashMap<>();
		String[] parts = decode(url).split("\\?", 2);
		if (parts.length == 2) { putArguments(arguments, parts[1].split("[?&]"), false); }
		return arguments;
	}

	private static void putArguments(Map<String, String> arguments, String[] pairs, boolean decode) {
		for (String pair : pairs) {
			if (pair.isEmpty()) { continue; }
			String[] nameValue = pair.split("=", 2);
			String value = nameValue.length == 2 ? nameValue[1] : "";
			arguments.put(decode ? decode(nameValue[0]) : nameValue[0], decode ? decode(value) : value);
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}
}
