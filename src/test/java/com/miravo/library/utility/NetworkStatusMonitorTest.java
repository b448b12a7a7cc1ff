/*
 * Runs NetworkStatusMonitor's polling against a local HttpServer whose /status handler counts each
 * request and then waits for a semaphore permit. The test controls how long each answer takes by
 * when it releases that permit. Robolectric's main-looper clock moves only when the test idles it,
 * so the time the looper clock advances while a request is held is what the monitor sees as the
 * response time. The test expects GOOD for no delay, AVERAGE for 2 s and POOR for 3 s or a failed
 * request, with no further requests after stopMonitoring.
 */
package com.miravo.library.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusMonitorTest {
	private HttpServer mServer;
	private String mStatusURL;
	private final AtomicInteger mHits = new AtomicInteger();
	/** The server answers a request only once the test releases a permit. */
	private final Semaphore mAnswers = new Semaphore(0);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port. mStatusURL reads back the port it chose.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/status", exchange -> {
			mHits.incrementAndGet();
			// This blocks the server's handler thread until the test allows one answer.
			mAnswers.acquireUninterruptibly();
			byte[] body = "OK".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
		mStatusURL = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/status";
	}

	@After
	public void stop() {
		NetworkStatusMonitor.getInstance().stopMonitoring();
		// Extra permits free any handler still waiting, so stopping the server does not wait on a
		// held request.
		mAnswers.release(100);
		mServer.stop(0);
	}

	@Test
	public void ratesEachPollByItsResponseTimeUntilStopped() throws Exception {
		assertEquals("UNKNOWN", LocalModel.getNetworkStatus());

		// the first poll runs at once; the looper clock stands still, so the answer is fast
		mAnswers.release();
		NetworkStatusMonitor.getInstance().startMonitoring(mStatusURL);
		awaitStatus("GOOD");

		// the next poll comes after the interval; the clock moves on while the server holds it
		shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		mAnswers.release();
		awaitStatus("AVERAGE");

		// 28 s brings the clock to 30 s after the second poll began, which starts the third. The 3
		// s held after it rates it POOR.
		shadowOf(Looper.getMainLooper()).idleFor(28, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		mAnswers.release();
		awaitStatus("POOR");
		assertEquals(3, mHits.get());

		NetworkStatusMonitor.getInstance().stopMonitoring();
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
		// The real-time sleep gives a poll started by the idling a chance to hit the server, so
		// the unchanged count shows that none started.
		sleep(300);
		assertEquals(3, mHits.get());
	}

	@Test
	public void failedPollIsPoor() throws Exception {
		// With the server stopped, the connection fails instead of answering.
		mServer.stop(0);
		NetworkStatusMonitor.getInstance().startMonitoring(mStatusURL);
		awaitStatus("POOR");
	}

	private static void awaitStatus(String expected) throws InterruptedException {
		LocalServer.waitFor(() -> expected.equals(LocalModel.getNetworkStatus()));
	}

	private static void sleep(long millis) {
		try { Thread.sleep(millis); } catch (InterruptedException e) { }
	}
}
