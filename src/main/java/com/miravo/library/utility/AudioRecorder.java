package com.miravo.library.utility;

import android.content.Context;

import java.io.File;

/**
 * The recorder's caches: "recording" and "private/recording" in the app's external files folder,
 * named like LocalModel's image, photo and audio caches.
 */
public class AudioRecorder {
	public static void trimPrivateCache(Context context) {
		trimCache(context.getExternalFilesDir("private/recording"));
	}

	public static void trimSharedCache(Context context) {
		trimCache(context.getExternalFilesDir("recording"));
	}

	/** Deletes everything in the folder, keeping the folder. */
	private static void trimCache(File cacheDir) {
		try{General.Log.v(String.valueOf(cacheDir));}catch(Exception e){}
		String[] children = cacheDir != null ? cacheDir.list() : null;
		if (children != null) {
			for (String child : children) {
				General.deleteDirectory(new File(cacheDir, child));
			}
		}
	}
}
