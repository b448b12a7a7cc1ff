// Stands in for the app's backend (configuration, content, devices and events hosts): an HTTP server on 127.0.0.1 that serves the data files in stubs/backend/data and keeps what the app posts.
package com.miravo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Text files are served with "{host}" replaced by the server's own address, so the configuration
 * names this server as every host. A request carrying an auth_token the server did not issue is
 * answered 401. What the app posts is kept in the public lists and maps below.
 */
public final class Backend {
	private static final int PAGE = 3;
	private static final Map<String, String> TYPES = Map.of("json", "application/json", "rss", "application/rss+xml", "html", "text/html",
			"txt", "text/plain", "png", "image/png", "mp3", "audio/mpeg");

	/** Posted events: the name (path without "/" and ".json", e.g. mobile/events/cached), then the body. */
	public final List<String[]> events = new CopyOnWriteArrayList<>();
	/** Posted talkback recordings: the station code, then the body (the multipart form holding the recording). */
	public final List<String[]> talkbacks = Collections.synchronizedList(new ArrayList<>());
	/** Posted power levels: the query of each post. */
	public final List<Map<String, String>> powerLevels = new CopyOnWriteArrayList<>();
	/** Sessions: issued token to device id. */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** Favourite station codes of each device. */
	public final Map<String, Set<String>> favorites = new ConcurrentHashMap<>();
	/** Startup answers given to each device, so the next startup answers the next song. */
	private final Map<String, Integer> mStartups = new ConcurrentHashMap<>();
	/** Registration status code of each device; absent means SUBSCRIPTION_REQUIRED. */
	private final Map<String, String> mStatus = new ConcurrentHashMap<>();
	private final Path mData;
	private final HttpServer mServer;

	public Backend(Path data) throws IOException {
		mData = data;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception ex) {
				send(exchange, 500, ex.toString(), "text/plain");
			} finally {
				exchange.close();
			}
		});
		// A station stream keeps sending, so each one runs on its own thread.
		mServer.createContext("/stations/", exchange -> {
			Thread stream = new Thread(() -> stream(exchange));
			stream.setDaemon(true);
			stream.start();
		});
		mServer.start();
	}

	/** Starts on the data files beside the sources (run from the project's folder). */
	public static Backend start() throws IOException {
		return new Backend(Paths.get("stubs", "backend", "data"));
	}

	public static void main(String[] args) throws IOException {
		Backend backend = args.length > 0 ? new Backend(Paths.get(args[0])) : start();
		System.out.println(backend.url());
	}

	/** The configuration URL, e.g. http://127.0.0.1:40123: what every host in it names. */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Only a test changes a device's status this way; the app's own posts cannot subscribe it. */
	public void setRegistrationStatus(String deviceId, String statusCode) {
		mStatus.put(deviceId, statusCode);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String device = query.getOrDefault("device_id", "");
		String token = query.get("auth_token");
		if (token != null && !sessions.containsKey(token)) {
			send(exchange, 401, "", null);
			return;
		}
		switch (path) {
			case "/mobile/application.json":
				send(exchange, 200, text("application.json").replace("\"{stations}\"", stations()), "application/json");
				return;
			case "/mobile/startup.json": {
				// A song of the requested genres on the air now with half a minute or more left; each request the next one.
				List<Map<String, String>> onAir = topics(query.get("genres"), null).stream()
						.filter(topic -> Long.parseLong(topic.get("start_time")) <= now() && Long.parseLong(topic.get("end_time")) >= now() + 30).collect(Collectors.toList());
				if (onAir.isEmpty()) {
					send(exchange, 404, "", null);
					return;
				}
				Map<String, String> topic = onAir.get((mStartups.merge(device, 1, Integer::sum) - 1) % onAir.size());
				String startup = text("startup.json");
				for (Map.Entry<String, String> field : topic.entrySet()) startup = startup.replace("{" + field.getKey() + "}", field.getValue());
				send(exchange, 200, startup, "application/json");
				return;
			}
			case "/mobile/stream_poll.html":
				// The confirmations of the songs of the requested genres (genre:pop;genre:jazz) or stations (WAVE,ZONE).
				send(exchange, 200, text("files/mobile/stream_poll.html").replace("{topics}", topics(query.get("genres"), query.get("stations")).stream().map(topic ->
						"<a href=\"clip-api://topic-updated?domain=" + topic.get("genre") + "&amp;level=confirmation&amp;key=genre&amp;value=" + topic.get("genre")
						+ Stream.of("code", "commercial_free", "start_time", "end_time", "audio_id", "playlist_id").map(name -> "&amp;" + name + "=" + topic.get(name)).collect(Collectors.joining())
						+ "\">" + topic.get("audio_id") + "</a>").collect(Collectors.joining("\n"))), "text/html");
				return;
			case "/mobile/stream.json":
				file(exchange, "streams/" + query.get("feed_code") + ".json");
				return;
			case "/mobile/preroll.json":
				file(exchange, "prerolls/" + query.get("station_code") + ".json");
				return;
			case "/mobile/on_air_schedule.json":
				file(exchange, "schedules/" + query.get("feed_code") + ".json");
				return;
			case "/mobile/clips.json":
				send(exchange, 200, clips(query.get("clip_id")), "application/json");
				return;
			case "/mobile/ad_opt_in.json":
				mStatus.put(device, "AD_USAGE");
				file(exchange, "registration_status/AD_USAGE.json");
				return;
			case "/mobile/purchases.json":
				// No store here to verify a receipt with: the status stays as it is.
			case "/mobile/registration_status.json":
				file(exchange, "registration_status/" + mStatus.getOrDefault(device, "SUBSCRIPTION_REQUIRED") + ".json");
				return;
			case "/mobile/power_levels.json":
				powerLevels.add(query);
				send(exchange, 200, "{\"status\":\"OK\"}", "application/json");
				return;
			case "/mobile/talkback.json":
				talkbacks.add(new String[] {query.get("station_code"), body});
				send(exchange, 200, "{}", "application/json");
				return;
			case "/mobile/devices/configure.json":
				if (method.equals("DELETE")) {
					sessions.remove(token);
					send(exchange, 200, "{}", "application/json");
				} else {
					String issued = UUID.randomUUID().toString();
					sessions.put(issued, device);
					send(exchange, 200, "{\"authentication_token\":\"" + issued + "\"}", "application/json");
				}
				return;
			case "/mobile/favorites.json":
				Set<String> codes = favorites.computeIfAbsent(device, key -> Collections.synchronizedSet(new LinkedHashSet<>()));
				String code = query.getOrDefault("station_code", "");
				// Only a known station can be a favourite.
				if (method.equals("POST") && code.matches("\\w+") && Files.exists(mData.resolve("stations/" + code + ".json"))) codes.add(code);
				if (method.equals("DELETE")) codes.remove(code);
				send(exchange, 200, "[" + codes.stream().map(favorite -> text("stations/" + favorite + ".json")).collect(Collectors.joining(",")) + "]", "application/json");
				return;
		}
		if (path.startsWith("/mobile/events/")) {
			events.add(new String[] {path.substring(1).replace(".json", ""), body});
			send(exchange, 200, "{}", "application/json");
		} else if (path.startsWith("/mobile/stations/")) {
			// /mobile/stations/<station>/audio/<audio id>.json
			String[] parts = path.split("/");
			file(exchange, "audio/" + (parts.length == 6 ? parts[5] : ""));
		} else if (path.startsWith("/clips/share/")) {
			// /clips/share/<station>/<clip id>: the shared clip's page
			String[] parts = path.split("/");
			String clip = parts.length == 5 ? text("clips/" + parts[4] + ".json") : null;
			send(exchange, clip == null ? 404 : 200, clip == null ? "" : "<html><body><pre>" + clip + "</pre></body></html>", "text/html");
		} else {
			file(exchange, "files" + path);
		}
	}

	/** The station files as one JSON array, for the configuration's feed lists. */
	private String stations() throws IOException {
		try (Stream<Path> files = Files.list(mData.resolve("stations"))) {
			return "[" + files.sorted().map(file -> text(mData.relativize(file).toString())).collect(Collectors.joining(",")) + "]";
		}
	}

	/**
	 * The topics of the songs in data/audio whose genre or station is listed (either list may be null): each song's
	 * "topic" with its audio id and its start and end as epoch seconds ("start" and "duration" there count from now).
	 */
	private List<Map<String, String>> topics(String genres, String stations) throws IOException {
		List<String> listed = new ArrayList<>();
		for (String names : new String[] {genres, stations}) {
			if (names != null) for (String name : names.split("[,;]")) listed.add(name.replaceFirst("^genre:", ""));
		}
		List<Map<String, String>> topics = new ArrayList<>();
		try (Stream<Path> files = Files.list(mData.resolve("audio"))) {
			for (Path file : files.sorted().collect(Collectors.toList())) {
				Matcher topic = Pattern.compile("\"topic\"\\s*:\\s*\\{([^}]*)\\}").matcher(text(mData.relativize(file).toString()));
				if (!topic.find()) continue;
				Map<String, String> fields = new LinkedHashMap<>();
				for (Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([^\",]*)").matcher(topic.group(1)); field.find(); ) fields.put(field.group(1), field.group(2).trim());
				fields.put("audio_id", file.getFileName().toString().replace(".json", ""));
				fields.put("start_time", String.valueOf(now() + Long.parseLong(fields.get("start"))));
				fields.put("end_time", String.valueOf(Long.parseLong(fields.get("start_time")) + Long.parseLong(fields.get("duration"))));
				if (listed.contains(fields.get("genre")) || listed.contains(fields.get("code"))) topics.add(fields);
			}
		}
		return topics;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** A station's live stream at /stations/<code>/stream.mp3: the short audio file again and again, about a second each, until the listener leaves. */
	private void stream(HttpExchange exchange) {
		try {
			if (!exchange.getRequestURI().getPath().matches("/stations/\\w+/stream\\.mp3")) {
				send(exchange, 404, "", null);
				return;
			}
			byte[] audio = Files.readAllBytes(mData.resolve("files/audio/silence.mp3"));
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			while (true) {
				exchange.getResponseBody().write(audio);
				exchange.getResponseBody().flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException ex) {
			// The listener left, or the server stopped.
		} finally {
			exchange.close();
		}
	}

	/** A page of clips: the first page, or the page after the given clip id. */
	private String clips(String after) throws IOException {
		List<Integer> ids;
		try (Stream<Path> files = Files.list(mData.resolve("clips"))) {
			ids = files.map(file -> Integer.valueOf(file.getFileName().toString().replace(".json", ""))).sorted().collect(Collectors.toList());
		}
		// An unknown clip id has no page after it.
		int from = after == null ? 0 : ids.contains(Integer.valueOf(after)) ? ids.indexOf(Integer.valueOf(after)) + 1 : ids.size();
		return "{\"chits\":[" + ids.subList(from, Math.min(ids.size(), from + PAGE)).stream().map(id -> text("clips/" + id + ".json")).collect(Collectors.joining(",")) + "]}";
	}

	private void file(HttpExchange exchange, String name) throws IOException {
		Path file = mData.resolve(name);
		// A code or path with ".." in it names nothing here.
		if (name.contains("..") || !Files.isRegularFile(file)) {
			send(exchange, 404, "", null);
			return;
		}
		String extension = name.substring(name.lastIndexOf('.') + 1);
		String type = TYPES.getOrDefault(extension, "application/octet-stream");
		if (type.startsWith("image/") || type.startsWith("audio/") || type.endsWith("octet-stream"))
			send(exchange, 200, Files.readAllBytes(file), type);
		else
			send(exchange, 200, text(name), type);
	}

	/** A data file's text with the server's address in place of "{host}", or null if it is missing. */
	private String text(String name) {
		try {
			return new String(Files.readAllBytes(mData.resolve(name)), StandardCharsets.UTF_8).trim().replace("{host}", url());
		} catch (IOException ex) {
			return null;
		}
	}

	private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8), type == null ? null : type + "; charset=utf-8");
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
