/*
 * Decides whether a loaded bitmap may replace a view's image, and receives the cached file's Uri.
 */
package com.miravo.library.utility;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

public interface IImageDownloaderCallback {
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap);
	public void onImageCached(Uri uri, Bitmap bitmap);
}
