package com.miravo.library.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.net.URL;

public class ImageDownloader implements IImageDownloader {
	@Override
	public void usePrivateCache(boolean privateCache) { throw new UnsupportedOperationException("pending"); }

	@Override
	public void download(String url, int width, int height, ImageView imageView, Bitmap defaultBitmap, IImageDownloaderCallback callback) { throw new UnsupportedOperationException("pending"); }

	public static Bitmap decodeSampledBitmapFromStream(URL url, int width, int height) { throw new UnsupportedOperationException("pending"); }

	public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resId, int width, int height) { throw new UnsupportedOperationException("pending"); }

	public static void trimPrivateCache(Context context, long maxAge) { throw new UnsupportedOperationException("pending"); }

	public static void trimSharedCache(Context context, long maxAge) { throw new UnsupportedOperationException("pending"); }
}
