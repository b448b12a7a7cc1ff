package com.miravo.library.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.miravo.library.LocalModel;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderTest {
	private HttpServer mServer;
	private final Map<String, Integer> mHits = new ConcurrentHashMap<>();
	private final Bitmap mDefault = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

	/** Serves an 8x4 red PNG under /art*, a redirect to it at /moved and 404 elsewhere. */
	@Before
	public void startServer() throws Exception {
		Bitmap red = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			mHits.merge(path, 1, Integer::sum);
			if (path.equals("/moved")) {
				exchange.getResponseHeaders().add("Location", "/art-moved");
				exchange.sendResponseHeaders(302, -1);
			} else if (path.startsWith("/art")) {
				exchange.sendResponseHeaders(200, png.size());
				try (OutputStream body = exchange.getResponseBody()) { png.writeTo(body); }
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	@Test
	public void showsDefaultThenCachedImage() throws Exception {
		ImageView view = new ImageView(LocalModel.getContext());
		Callback shown = new Callback(true);
		LocalModel.getSharedImageManager().download(url("/art"), -1, -1, view, mDefault, shown);
		assertSame(mDefault, bitmapOf(view));
		waitFor(() -> shown.mCachedUri != null);
		assertEquals(Color.RED, bitmapOf(view).getPixel(0, 0));
		assertEquals(8, bitmapOf(view).getWidth());
		assertSame(bitmapOf(view), shown.mOffered.get(0));
		File cached = new File(shown.mCachedUri.getPath());
		assertEquals(LocalModel.getSharedImageCacheDirectory(LocalModel.getContext()), cached.getParentFile());
		assertTrue(cached.isFile());

		// Again from the cache, sampled down to 4x2, and refused by the callback
		ImageView other = new ImageView(LocalModel.getContext());
		Callback refused = new Callback(false);
		LocalModel.getSharedImageManager().download(url("/art"), 4, 2, other, mDefault, refused);
		waitFor(() -> refused.mCachedUri != null);
		assertEquals(1, (int) mHits.get("/art"));
		assertEquals(4, refused.mOffered.get(0).getWidth());
		assertSame(mDefault, bitmapOf(other));

		// The private manager has its own cache
		Callback privateShown = new Callback(true);
		LocalModel.getPrivateImageManager().download(url("/art"), -1, -1, other, mDefault, privateShown);
		waitFor(() -> privateShown.mCachedUri != null);
		assertEquals(2, (int) mHits.get("/art"));
		assertEquals(LocalModel.getPrivateImageCacheDirectory(LocalModel.getContext()), new File(privateShown.mCachedUri.getPath()).getParentFile());
	}

	@Test
	public void failedAndReusedViewsKeepTheirImageAndCacheIsTrimmed() throws Exception {
		File cacheDir = LocalModel.getSharedImageCacheDirectory(LocalModel.getContext());
		ImageView missingView = new ImageView(LocalModel.getContext());
		Callback missing = new Callback(true);
		LocalModel.getSharedImageManager().download(url("/missing"), -1, -1, missingView, mDefault, missing);
		LocalModel.getSharedImageManager().download(url("/art-prefetched"), -1, -1, null, null, null);
		// A cell reused for another URL before its first download ends shows only the second
		ImageView reused = new ImageView(LocalModel.getContext());
		Callback first = new Callback(true), second = new Callback(true);
		LocalModel.getSharedImageManager().download(url("/moved"), -1, -1, reused, mDefault, first);
		LocalModel.getSharedImageManager().download(url("/art"), -1, -1, reused, null, second);
		waitFor(() -> second.mCachedUri != null);
		assertTrue(first.mCachedUri != null && first.mOffered.isEmpty());
		assertSame(second.mOffered.get(0), bitmapOf(reused));
		assertEquals(1, (int) mHits.get("/art-moved"));
		assertEquals(1, (int) mHits.get("/missing"));
		assertNull(missing.mCachedUri);
		assertTrue(missing.mOffered.isEmpty());
		assertSame(mDefault, bitmapOf(missingView));
		assertEquals(3, cacheDir.listFiles().length);

		ImageDownloader.trimSharedCache(LocalModel.getContext(), 604800000L);
		assertEquals(3, cacheDir.listFiles().length);
		File old = new File(first.mCachedUri.getPath());
		assertTrue(old.setLastModified(System.currentTimeMillis() - 8 * 86400000L));
		ImageDownloader.trimSharedCache(LocalModel.getContext(), 604800000L);
		assertFalse(old.exists());
		assertEquals(2, cacheDir.listFiles().length);
		ImageDownloader.trimSharedCache(LocalModel.getContext(), 0);
		assertEquals(0, cacheDir.listFiles().length);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	private static Bitmap bitmapOf(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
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
			return mShow;
		}

		@Override
		public void onImageCached(Uri uri, Bitmap bitmap) {
			mCachedUri = uri;
		}
	}
}
