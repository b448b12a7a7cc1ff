/*
 * Starts a podcast download through PodcastDownloader under Robolectric, then sets the shadow
 * request's sizes and status by hand. After each change it checks how isDownloading, isDownloaded,
 * getDownloadProgress and removeDownload report that request. Lookups go by the exact URL and
 * return the request id, or -1 when none matches.
 */
package com.miravo.library.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.miravo.library.LocalModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** Robolectric's DownloadManager keeps requests without fetching them; the test sets their state. */
@RunWith(RobolectricTestRunner.class)
public class PodcastDownloaderTest {
	/**
	 * The same key goes into the JSON given to startDownload and into every lookup, which finds
	 * the download by its URL under that key.
	 */
	private static final String KEY = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL";

	@Test
	public void downloadsAreFoundByTheirURLAndState() throws Exception {
		String url = "http://127.0.0.1/episode.mp3";
		assertTrue(PodcastDownloader.startDownload("Episode", new JSONObject().put(KEY, url), url));
		long id = PodcastDownloader.isDownloading(url, KEY);
		assertNotEquals(-1, id);
		assertEquals(-1, PodcastDownloader.isDownloaded(url, KEY));
		// A URL that differs only by its query does not match.
		assertEquals(-1, PodcastDownloader.isDownloading(url + "?other", KEY));

		// This is the shadow of the request behind this id, which lets the test set what the real
		// DownloadManager would report.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) LocalModel.getContext().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
		request.setTotalSize(100);
		request.setBytesSoFar(40);
		// The array holds the total size first, then the bytes received so far.
		assertArrayEquals(new Integer[] {100, 40}, PodcastDownloader.getDownloadProgress(id));

		// A failed download counts as neither in progress nor finished.
		request.setStatus(DownloadManager.STATUS_FAILED);
		assertEquals(-1, PodcastDownloader.isDownloading(url, KEY));
		assertEquals(-1, PodcastDownloader.isDownloaded(url, KEY));
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(id, PodcastDownloader.isDownloaded(url, KEY));
		assertEquals(-1, PodcastDownloader.isDownloading(url, KEY));

		assertTrue(PodcastDownloader.removeDownload(url, KEY));
		assertEquals(-1, PodcastDownloader.isDownloaded(url, KEY));
		// Once the download is removed, there is nothing left for a second removal to find.
		assertFalse(PodcastDownloader.removeDownload(url, KEY));
	}
}
