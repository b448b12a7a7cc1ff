/*
 * Drives LocalModel's shared image manager against a LocalServer and checks three things: what
 * reaches each ImageView, what reaches its callback, and which files land in the shared cache
 * directory. The server holds a one-pixel BMP under three paths, a 302 to one of them, and a 404.
 * Callback records every bitmap it is asked to show and the URI of the cached file. hits counts
 * the requests made to a path. After the downloads, the test ages one cached file and calls
 * trimSharedCache with different age limits.
 */
package com.miravo.library.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderTest {
	private LocalServer mServer;
	/**
	 * This placeholder is compared by identity, to prove a view still shows exactly this bitmap.
	 */
	private final Bitmap mDefault = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

	/** Serves an image under /art*, a redirect to it at /moved and 404 at /missing. */
	@Before
	public void startServer() throws Exception {
		mServer = new LocalServer();
		for (String path : new String[] {"/art", "/art-moved", "/art-prefetched"}) {
			mServer.reply(path, 200, image(), "Content-Type", "image/bmp");
		}
		mServer.reply("/moved", 302, "", "Location", "/art-moved");
		mServer.reply("/missing", 404, "");
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	@Test
	public void failedAndReusedViewsKeepTheirImageAndCacheIsTrimmed() throws Exception {
		File cacheDir = LocalModel.getSharedImageCacheDirectory(LocalModel.getContext());
		ImageView missingView = new ImageView(LocalModel.getContext());
		Callback missing = new Callback(true);
		LocalModel.getSharedImageManager().download(mServer.url("/missing"), -1, -1, missingView, mDefault, missing);
		// A download with no view, no placeholder and no callback only fills the cache.
		LocalModel.getSharedImageManager().download(mServer.url("/art-prefetched"), -1, -1, null, null, null);
		// A cell reused for another URL before its first download ends shows only the second
		ImageView reused = new ImageView(LocalModel.getContext());
		Callback first = new Callback(true), second = new Callback(true);
		LocalModel.getSharedImageManager().download(mServer.url("/moved"), -1, -1, reused, mDefault, first);
		LocalModel.getSharedImageManager().download(mServer.url("/art"), -1, -1, reused, null, second);
		LocalServer.waitFor(() -> second.mCachedUri != null);
		// The first download through the redirect still finishes and caches its file, but it is
		// never offered to the reused view.
		assertTrue(first.mCachedUri != null && first.mOffered.isEmpty());
		assertSame(second.mOffered.get(0), bitmapOf(reused));
		assertEquals(1, hits("/art-moved"));
		assertEquals(1, hits("/missing"));
		assertNull(missing.mCachedUri);
		assertTrue(missing.mOffered.isEmpty());
		// When the download fails, the view keeps the placeholder it was given.
		assertSame(mDefault, bitmapOf(missingView));
		// The cache holds three files: /art, /art-moved and /art-prefetched. The 404 leaves
		// nothing behind.
		assertEquals(3, cacheDir.listFiles().length);

		// 604800000 ms is 7 days. Every file was just written, so none is removed.
		ImageDownloader.trimSharedCache(LocalModel.getContext(), 604800000L);
		assertEquals(3, cacheDir.listFiles().length);
		File old = new File(first.mCachedUri.getPath());
		// 8 days is older than the 7-day limit, so the next trim deletes this file and keeps the
		// other two.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 8 * 86400000L));
		ImageDownloader.trimSharedCache(LocalModel.getContext(), 604800000L);
		assertFalse(old.exists());
		assertEquals(2, cacheDir.listFiles().length);
		// With a limit of 0, every file counts as too old.
		ImageDownloader.trimSharedCache(LocalModel.getContext(), 0);
		assertEquals(0, cacheDir.listFiles().length);
	}

	/** A 1x1 BMP whose bytes are all below 128, so LocalServer's text reply carries it unchanged. */
	private static String image() {
		// The layout is a 14-byte file header ("BM", total size 58, reserved 0, pixel data at
		// offset 54), then a 40-byte info header, then one 4-byte pixel row.
		ByteBuffer bmp = ByteBuffer.allocate(58).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(58).putInt(0).putInt(54);
		// The info header gives a width and height of 1, 1 plane, 24 bits per pixel, no
		// compression and 4 bytes of image data. The remaining fields are 0.
		bmp.putInt(40).putInt(1).putInt(1).putShort((short) 1).putShort((short) 24).putInt(0).putInt(4).putInt(0).putInt(0).putInt(0).putInt(0);
		// The pixel is stored blue, green, red, so it is red at 0x7F, plus one padding byte that
		// pads the row to 4 bytes.
		bmp.put(new byte[] {0, 0, 0x7F, 0});
		return new String(bmp.array(), StandardCharsets.US_ASCII);
	}

	private long hits(String path) {
		// Only exact matches count, so a request with a query string would not count.
		return mServer.requests.stream().filter(request -> request.uri.equals(path)).count();
	}

	private static Bitmap bitmapOf(ImageView view) {
		// This fails with ClassCastException if the view's drawable is not a BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static class Callback implements IImageDownloaderCallback {
		private final boolean mShow;
		private final List<Bitmap> mOffered = new ArrayList<>();
		private Uri mCachedUri;

		Callback(boolean show) {
			mShow = show;
		}

		@Override
		public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap) {
			mOffered.add(bitmap);
			// The return value tells the downloader whether to put the offered bitmap in the view.
			// Every instance here returns true.
			return mShow;
		}

		@Override
		public void onImageCached(Uri uri, Bitmap bitmap) {
			mCachedUri = uri;
		}
	}
}
