package com.miravo.library.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.miravo.library.LocalModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from a file cache, one file per URL (named by the URL's MD5) in LocalModel's shared
 * or private image cache directory; a missing file is fetched over HTTP first. Downloads run one
 * at a time on AsyncTask's serial executor, and results are applied on the main thread.
 */
public class ImageDownloader implements IImageDownloader {
	private boolean mPrivateCache;
	// The URL each view was last asked to show, so a list cell reused for another URL is not
	// overwritten by the download it started earlier. Touched on the main thread only.
	private final Map<ImageView, String> mViewURLs = new WeakHashMap<>();

	@Override
	public void usePrivateCache(boolean privateCache) {
		mPrivateCache = privateCache;
	}

	/**
	 * Shows defaultBitmap on imageView right away, then the image at url once it is cached. A -1
	 * width or height keeps the natural size; a null imageView only fills the cache.
	 */
	@Override
	public void download(String url, int width, int height, ImageView imageView, Bitmap defaultBitmap, IImageDownloaderCallback callback) {
		try{General.Log.v(url);}catch(Exception e){}
		if (imageView != null) {
			mViewURLs.put(imageView, url);
			imageView.setImageBitmap(defaultBitmap);
		}
		if (!TextUtils.isEmpty(url)) {
			File cacheDir = mPrivateCache ? LocalModel.getPrivateImageCacheDirectory(LocalModel.getContext()) : LocalModel.getSharedImageCacheDirectory(LocalModel.getContext());
			new DownloadTask(url, new File(cacheDir, General.md5(url)), width, height, imageView, callback).execute();
		}
	}

	private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mURL;
		private final File mCacheFile;
		private final int mWidth, mHeight;
		private final ImageView mImageView;
		private final IImageDownloaderCallback mCallback;

		DownloadTask(String url, File cacheFile, int width, int height, ImageView imageView, IImageDownloaderCallback callback) {
			mURL = url;
			mCacheFile = cacheFile;
			mWidth = width;
			mHeight = height;
			mImageView = imageView;
			mCallback = callback;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				if (!mCacheFile.exists()) {
					fetch(mURL, mCacheFile);
				}
				// A prefetch with nobody to hand the bitmap to only fills the cache
				return mImageView != null || mCallback != null ? decodeSampledBitmapFromFile(mCacheFile, mWidth, mHeight) : null;
			} catch (Exception e) {
				try{General.Log.e(e.getMessage());}catch(Exception ce){}
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			if (mImageView != null && mURL.equals(mViewURLs.get(mImageView)) && (mCallback == null || mCallback.onShouldImageBeShown(mImageView, bitmap))) {
				mImageView.setImageBitmap(bitmap);
			}
			if (mCallback != null) {
				mCallback.onImageCached(Uri.fromFile(mCacheFile), bitmap);
			}
		}
	}

	/** Writes the body of url to file, following 301, 302 and 303. Other codes than 200 throw. */
	private static void fetch(String url, File file) throws IOException {
		HttpURLConnection connection = Network.getURLConnection(url);
		int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
				|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			fetch(new URL(new URL(url), location).toString(), file);
			return;
		}
		if (responseCode != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException(String.format("%d %s", responseCode, url));
		}
		// A partly written file would be taken as cached, so it is removed on failure
		try (InputStream inputStream = connection.getInputStream(); OutputStream outputStream = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = inputStream.read(buffer)) != -1; ) { outputStream.write(buffer, 0, read); }
		} catch (IOException e) {
			file.delete();
			throw e;
		}
	}

	/** The largest power of two that keeps the image at least width x height; 1 for -1 sizes. */
	private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
		int inSampleSize = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private interface StreamOpener {
		InputStream open() throws IOException;
	}

	private static Bitmap decodeSampledBitmapFromFile(File file, int width, int height) throws IOException {
		return decodeSampledBitmap(() -> new FileInputStream(file), width, height);
	}

	/** Reads the image twice, once for its size and once to decode it at the sample size. */
	public static Bitmap decodeSampledBitmapFromStream(URL url, int width, int height) throws IOException {
		return decodeSampledBitmap(url::openStream, width, height);
	}

	private static Bitmap decodeSampledBitmap(StreamOpener opener, int width, int height) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (InputStream inputStream = opener.open()) {
			BitmapFactory.decodeStream(inputStream, null, options);
		}
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		try (InputStream inputStream = opener.open()) {
			return BitmapFactory.decodeStream(inputStream, null, options);
		}
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	public static void trimPrivateCache(Context context, long maxAge) {
		trimCache(LocalModel.getPrivateImageCacheDirectory(context), maxAge);
	}

	public static void trimSharedCache(Context context, long maxAge) {
		trimCache(LocalModel.getSharedImageCacheDirectory(context), maxAge);
	}

	/** Deletes the files last written maxAge or more milliseconds ago, so 0 deletes them all. */
	private static void trimCache(File cacheDir, long maxAge) {
		try{General.Log.v(String.valueOf(cacheDir));}catch(Exception e){}
		File[] files = cacheDir != null ? cacheDir.listFiles() : null;
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && System.currentTimeMillis() - file.lastModified() >= maxAge) {
					file.delete();
				}
			}
		}
	}
}
