package com.miravo.clip.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.task.ClipTask;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Root of the app's fragments: it relays app preference changes and network connectivity changes
 * to its subclasses, and resolves the stations of the configuration from the codes LocalModel
 * keeps (feed station, feed menu station, streaming station).
 */
public abstract class LibraryFragment extends Fragment {

	private BroadcastReceiver mAppPreferencesReceiver;
	private BroadcastReceiver mNetworkConnectivityReceiver;

	protected void onAppPreferencesChanged(String key, String value) {
	}

	protected void onNetworkAvailable() {
	}

	protected void onNetworkUnvailable() {
	}

	// ********************************************************************************************
	// Monitoring
	// ********************************************************************************************

	/**
	 * Every LocalModel.setSharedPreference is broadcast locally under the action "Preferences",
	 * with the key (without the package prefix) and the value (null when removed) as extras.
	 */
	protected void startMonitoringAppPreferences() {
		try{General.Log.v();}catch(Exception ce){}
		if (mAppPreferencesReceiver == null) {
			mAppPreferencesReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onAppPreferencesChanged(intent.getStringExtra("key"), intent.getStringExtra("value"));
				}
			};
			LocalBroadcastManager.getInstance(LocalModel.getContext()).registerReceiver(mAppPreferencesReceiver, new IntentFilter(LocalModel.PREFS_NAME));
		}
	}

	protected void stopMonitoringAppPreferences() {
		try{General.Log.v();}catch(Exception ce){}
		if (mAppPreferencesReceiver != null) {
			LocalBroadcastManager.getInstance(LocalModel.getContext()).unregisterReceiver(mAppPreferencesReceiver);
			mAppPreferencesReceiver = null;
		}
	}

	protected void startMonitoringNetworkConnectivity() {
		try{General.Log.v();}catch(Exception ce){}
		if (mNetworkConnectivityReceiver == null) {
			mNetworkConnectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (LocalModel.isNetworkAvailable()) onNetworkAvailable(); else onNetworkUnvailable();
				}
			};
			LocalModel.getContext().registerReceiver(mNetworkConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	protected void stopMonitoringNetworkConnectivity() {
		try{General.Log.v();}catch(Exception ce){}
		if (mNetworkConnectivityReceiver != null) {
			LocalModel.getContext().unregisterReceiver(mNetworkConnectivityReceiver);
			mNetworkConnectivityReceiver = null;
		}
	}

	// ********************************************************************************************
	// Stations
	// ********************************************************************************************

	/**
	 * The station with this feed_code among the configuration's supported feeds, then its findable
	 * feeds, then the favourite stations; null when no list holds it or the code is null.
	 */
	public static JSONObject resolveCurrentStationJSON(String stationCode) {
		try{General.Log.v(stationCode);}catch(Exception ce){}
		if (stationCode == null) return null;
		for (String stations : new String[] { LocalModel.getMAMSSupportedFeeds(null), LocalModel.getMAMSFindableFeeds(null), LocalModel.getFavoriteStations() }) {
			try {
				JSONArray stationsArray = new JSONArray(stations);
				for (int i = 0; i < stationsArray.length(); i++) {
					JSONObject station = stationsArray.optJSONObject(i);
					if (station != null && stationCode.equals(General.getText(station, "feed_code", null))) return station;
				}
			} catch (Exception ce) {}
		}
		return null;
	}

	/** The station whose feed is shown (LocalModel's feed station code). */
	public static JSONObject resolveCurrentStationJSON() {
		return resolveCurrentStationJSON(LocalModel.getFeedStationCode());
	}

	/** The station the drawer's menu items belong to; the feed station when no menu station is set. */
	public static JSONObject resolveStationMenuJSON() {
		String stationCode = LocalModel.getFeedMenuStationCode();
		return resolveCurrentStationJSON(stationCode != null ? stationCode : LocalModel.getFeedStationCode());
	}

	public static String resolveCurrentStationName() {
		return General.getText(resolveCurrentStationJSON(), "name", null);
	}

	/**
	 * The station the shown feed streams: an ad hoc stream, else the primary stream, else the feed
	 * station itself.
	 */
	public static String resolveCurrentStreamingStationCode() {
		String stationCode = LocalModel.getAdHocStreamingStationCode();
		if (stationCode == null) stationCode = LocalModel.getPrimaryStreamingStationCode();
		return stationCode != null ? stationCode : LocalModel.getFeedStationCode();
	}

	public static JSONObject resolveCurrentStreamingStationJSON() {
		return resolveCurrentStationJSON(resolveCurrentStreamingStationCode());
	}

	/** Pre-rolls play only for a streaming station whose preroll_enabled reads "true". */
	public static boolean resolveCurrentStreamingStationPrerollEnabled() {
		return Boolean.parseBoolean(General.getText(resolveCurrentStreamingStationJSON(), "preroll_enabled", "false"));
	}

	/** The station now streaming; the configuration's preferred feed when none is. */
	public static String getCurrentStreamingStationCode() {
		String stationCode = LocalModel.getCurrentStreamingStationCode();
		return stationCode != null ? stationCode : LocalModel.getMAMSPreferredFeedCode(null);
	}

	/**
	 * A tuner channel is a frequency in kHz: 101100 is the station whose frequency is "101.1"
	 * (MHz). Null when no station has it.
	 */
	public static String resolveStationCodeForFrequency(int channel) {
		try{General.Log.v(String.valueOf(channel));}catch(Exception ce){}
		for (String stations : new String[] { LocalModel.getMAMSSupportedFeeds(null), LocalModel.getMAMSFindableFeeds(null) }) {
			try {
				JSONArray stationsArray = new JSONArray(stations);
				for (int i = 0; i < stationsArray.length(); i++) {
					JSONObject station = stationsArray.optJSONObject(i);
					try {
						if (station != null && Math.round(Float.parseFloat(General.getText(station, "frequency")) * 1000) == channel) return General.getText(station, "feed_code", null);
					} catch (NumberFormatException ce) {}
				}
			} catch (Exception ce) {}
		}
		return null;
	}

	// ********************************************************************************************
	// Favourite stations
	// ********************************************************************************************

	/**
	 * The favourites are kept on the content host (R.string.mobileFavoritesQuery); the callbacks
	 * keep them in the FAVORITE_STATIONS preference. Without refresh, a stored list answers at once.
	 */
	public static void getFavoriteStations(Resources resources, IFavoritesModelGetCallback callback, boolean refresh) {
		try{General.Log.v(String.valueOf(refresh));}catch(Exception ce){}
		if (!refresh && LocalModel.getFavoriteStations() != null) {
			callback.onFavoritesGetResult(LocalModel.getFavoriteStations());
		} else {
			new FavoritesTask(callback).execute("0", resources.getString(R.string.mobileFavoritesQuery), "GET", "");
		}
	}

	/** The result is the added station's JSON, null when the host did not add it. */
	public static void addFavoriteStation(Resources resources, IFavoritesModelPostCallback callback, String stationCode) {
		try{General.Log.v(stationCode);}catch(Exception ce){}
		new FavoritesTask(callback).execute("0", resources.getString(R.string.mobileFavoritesQuery), "POST", stationCode);
	}

	/** The host names a favourite by its station code, so the position is not sent. */
	public static void deleteFavoriteStation(Resources resources, IFavoritesModelDeleteCallback callback, int position, String stationCode) {
		try{General.Log.v(stationCode);}catch(Exception ce){}
		new FavoritesTask(callback).execute("0", resources.getString(R.string.mobileFavoritesQuery), "DELETE", stationCode);
	}

	/**
	 * One favourites request; params are the retry count, the URL template (station code, app key,
	 * device id), the method and the station code. The host answers every request with the
	 * device's favourite stations.
	 */
	private static class FavoritesTask extends ClipTask<String> {
		private final Object mCallback;
		private String[] mParams;
		private boolean mFailed = false;

		FavoritesTask(Object callback) {
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			super.doInBackground(params);
			mParams = params;
			try {
				String url = String.format(LibraryActivity.resolveMAMSAppContentHost(params[1]), URLEncoder.encode(params[3], "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
				if (prepareHttpURLConnection(url, params[2], false) && (params[2].equals("POST") ? getPostRequest() : getRequest())) return getResponse();
			} catch (Exception ce) {
				publishProgress(ce);
			} finally {
				closeConnection();
			}
			return null;
		}

		@Override
		protected void retry() throws Exception {
			try{General.Log.w();}catch(Exception ce){}
			if (isAuthorized() && isRetryable()) {
				mParams[0] = String.valueOf(getRetryCount());
				new FavoritesTask(mCallback).execute(mParams);
				mFailed = true;
			}
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			mFailed = true;
			Exception ce = new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception) progress[0]);
			// MainActivity is all three callbacks: only the request's own one hears of its failure.
			if (mCallback == null) return;
			if (mParams[2].equals("GET")) ((IFavoritesModelGetCallback) mCallback).onFavoritesGetException(ce);
			if (mParams[2].equals("POST")) ((IFavoritesModelPostCallback) mCallback).onFavoritesPostException(ce);
			if (mParams[2].equals("DELETE")) ((IFavoritesModelDeleteCallback) mCallback).onFavoritesDeleteException(ce);
		}

		/** A failed or retried request reports only through its exception or its retry. */
		@Override
		protected void onPostExecute(String result) {
			if (mFailed || mCallback == null) return;
			JSONObject station = null;
			try {
				JSONArray stations = new JSONArray(result);
				for (int i = 0; i < stations.length(); i++) {
					if (mParams[3].equals(General.getText(stations.optJSONObject(i), "feed_code", null))) station = stations.optJSONObject(i);
				}
			} catch (Exception ce) {}
			if (mParams[2].equals("GET")) ((IFavoritesModelGetCallback) mCallback).onFavoritesGetResult(result);
			if (mParams[2].equals("POST")) ((IFavoritesModelPostCallback) mCallback).onFavoritesPostResult(station != null ? station.toString() : null);
			if (mParams[2].equals("DELETE")) ((IFavoritesModelDeleteCallback) mCallback).onFavoritesDeleteResult(result != null && station == null);
		}
	}

	// ********************************************************************************************
	// Podcast caches
	// ********************************************************************************************

	/**
	 * Playback positions live in LocalModel's podcast state, a JSON object keyed by episode title
	 * and date; a null progress forgets the episode.
	 */
	public static String getCachedPodcastProgress(String title, String pubDate) {
		return General.getText(getCache(LocalModel.getPodcastState()), String.format("%s|%s", title, pubDate), null);
	}

	public static void setCachedPodcastProgress(String title, String pubDate, String progress) {
		JSONObject cache = getCache(LocalModel.getPodcastState());
		try {
			cache.put(String.format("%s|%s", title, pubDate), progress);
		} catch (Exception ce) {}
		LocalModel.setPodcastState(cache.toString());
	}

	/** Show subscriptions live in LocalModel's podcast show state, keyed by call sign and show URL. */
	public boolean getCachedPodcastShowSubscribed(String url, String callSign) {
		return getCache(LocalModel.getPodcastShowState()).optBoolean(String.format("%s|%s", callSign, url), false);
	}

	public void setCachePodcastShowState(String url, String callSign, boolean subscribed) {
		JSONObject cache = getCache(LocalModel.getPodcastShowState());
		try {
			cache.put(String.format("%s|%s", callSign, url), subscribed);
		} catch (Exception ce) {}
		LocalModel.setPodcastShowState(cache.toString());
	}

	private static JSONObject getCache(String cache) {
		try {
			return new JSONObject(cache);
		} catch (Exception ce) {
			return new JSONObject();
		}
	}
}
