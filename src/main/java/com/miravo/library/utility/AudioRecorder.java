package com.miravo.library.utility;

import android.content.Context;

/**
 * The recorder's caches: "recording" and "private/recording" in the app's external files folder,
 * named like LocalModel's image, photo and audio caches.
 */
public class AudioRecorder {
	public static void trimPrivateCache(Context context) {
		General.emptyDirectory(context.getExternalFilesDir("private/recording"));
	}

	public static void trimSharedCache(Context context) {
		General.emptyDirectory(context.getExternalFilesDir("recording"));
	}
}
