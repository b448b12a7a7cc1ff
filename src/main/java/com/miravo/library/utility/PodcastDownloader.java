package com.miravo.library.utility;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.miravo.library.LocalModel;

import org.json.JSONObject;

/**
 * Podcast episode downloads through the system DownloadManager, into the app's external podcasts
 * folder. A download is found again by its URI, the episode URL; key names the episode JSON field
 * that holds that URL. The description keeps the episode JSON.
 */
public class PodcastDownloader {
	/** The id of the successful download of url, or -1. */
	public static long isDownloaded(String url, String key) {
		return findDownload(url, true);
	}

	/** The id of a download of url that has neither succeeded nor failed yet, or -1. */
	public static long isDownloading(String url, String key) {
		return findDownload(url, false);
	}

	public static boolean startDownload(String title, JSONObject podcast, String url) {
		try{General.Log.v(url);}catch(Exception e){}
		try {
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
					.setTitle(title)
					.setDescription(podcast.toString())
					.setDestinationInExternalFilesDir(LocalModel.getContext(), Environment.DIRECTORY_PODCASTS, System.currentTimeMillis() + (TextUtils.isEmpty(extension) ? "" : "." + extension));
			getDownloadManager().enqueue(request);
			return true;
		} catch (Exception e) {
			try{General.Log.e(e.getMessage());}catch(Exception ce){}
			return false;
		}
	}

	/** {total bytes, bytes so far} of the download id; the total is -1 while unknown. */
	public static Integer[] getDownloadProgress(long id) {
		Integer[] progress = {0, 0};
		Cursor cursor = getDownloadManager().query(new DownloadManager.Query().setFilterById(id));
		try {
			if (cursor.moveToFirst()) {
				progress[0] = (int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				progress[1] = (int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			}
		} finally {
			cursor.close();
		}
		return progress;
	}

	/** Removes every download of url, its file included; false when there was none. */
	public static boolean removeDownload(String url, String key) {
		try{General.Log.v(url);}catch(Exception e){}
		int removed = 0;
		for (long id; (id = findDownload(url, null)) != -1 && getDownloadManager().remove(id) > 0; ) {
			removed++;
		}
		return removed > 0;
	}

	/** The downloaded file of url opened for reading, or null when it is not downloaded. */
	public static ParcelFileDescriptor openDownloadedFile(String url, String key) {
		long id = isDownloaded(url, key);
		try {
			return id != -1 ? getDownloadManager().openDownloadedFile(id) : null;
		} catch (Exception e) {
			try{General.Log.e(e.getMessage());}catch(Exception ce){}
			return null;
		}
	}

	private static DownloadManager getDownloadManager() {
		return (DownloadManager) LocalModel.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * The id of a download of url: a successful one, one still under way (not successful and not
	 * failed), or with a null successful any one; -1 when there is none.
	 */
	private static long findDownload(String url, Boolean successful) {
		Cursor cursor = getDownloadManager().query(new DownloadManager.Query());
		try {
			while (cursor.moveToNext()) {
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (TextUtils.equals(url, cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))
						&& (successful == null || (successful ? status == DownloadManager.STATUS_SUCCESSFUL : status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED))) {
					return cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
				}
			}
		} finally {
			cursor.close();
		}
		return -1;
	}
}
