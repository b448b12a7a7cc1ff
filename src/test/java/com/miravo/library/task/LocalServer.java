package com.miravo.library.task;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * An HTTP server on 127.0.0.1 for the task tests. It records every request and answers each path
 * with the replies queued for it, in order; once they run out it answers 200 with no body.
 */
public final class LocalServer {
	public static final class Request {
		public final String method, uri, body;
		final Headers headers;

		Request(String method, String uri, Headers headers, String body) {
			this.method = method;
			this.uri = uri;
			this.headers = headers;
			this.body = body;
		}
	}

	public final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Map<String, Queue<String[]>> mReplies = new ConcurrentHashMap<>();
	private final HttpServer mServer;

	public LocalServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders(), body));
			Queue<String[]> queue = mReplies.get(exchange.getRequestURI().getPath());
			String[] reply = (queue == null || queue.isEmpty()) ? new String[] {"200", ""} : queue.poll();
			for (int i = 2; i + 1 < reply.length; i += 2) { exchange.getResponseHeaders().add(reply[i], reply[i + 1]); }
			byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		mServer.start();
	}

	public String url(String pathAndQuery) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + pathAndQuery;
	}

	/** Queues one answer for the path; headers are given as name, value pairs. */
	public void reply(String path, int status, String body, String... headers) {
		String[] reply = new String[2 + headers.length];
		reply[0] = String.valueOf(status);
		reply[1] = body;
		System.arraycopy(headers, 0, reply, 2, headers.length);
		mReplies.computeIfAbsent(path, key -> new ConcurrentLinkedQueue<>()).add(reply);
	}

	int hits(String path) {
		int hits = 0;
		for (Request request : requests) { if (request.uri.split("\\?")[0].equals(path)) hits++; }
		return hits;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Runs the paused main looper, where tasks deliver their results, until done holds (15 s at most). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(done, 15);
	}

	/** The same for work that takes its time in real seconds, such as recording a stream. */
	public static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
