package com.miravo.library.utility;

import android.os.ParcelFileDescriptor;

import org.json.JSONObject;

public class PodcastDownloader {
	public static long isDownloaded(String url, String key) { throw new UnsupportedOperationException("pending"); }

	public static long isDownloading(String url, String key) { throw new UnsupportedOperationException("pending"); }

	public static boolean startDownload(String title, JSONObject podcast, String url) { throw new UnsupportedOperationException("pending"); }

	public static Integer[] getDownloadProgress(long id) { throw new UnsupportedOperationException("pending"); }

	public static boolean removeDownload(String url, String key) { throw new UnsupportedOperationException("pending"); }

	public static ParcelFileDescriptor openDownloadedFile(String url, String key) { throw new UnsupportedOperationException("pending"); }
}
