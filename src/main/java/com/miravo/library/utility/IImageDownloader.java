/*
 * Contract for choosing the shared or private image cache and loading a URL's image, sized, into a
 * view.
 */
package com.miravo.library.utility;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IImageDownloader {
	public void usePrivateCache(boolean privateCache);
	public void download(String url, int width, int height, ImageView imageView, Bitmap defaultBitmap, IImageDownloaderCallback callback);
}
