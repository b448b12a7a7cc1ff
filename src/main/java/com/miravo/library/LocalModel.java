/*
 * Holds process-wide state for the app in static fields of the Application subclass, reached from
 * anywhere through static methods. Most persistent values go through setSharedPreference and
 * getSharedPreference, which prefix each key with the package name and write to one private
 * preferences file. Each write also sends a local broadcast carrying the bare key and the new
 * value. A stored MAMS application JSON string is parsed lazily into mMAMSApplication, and values
 * read from it are memoized in mMAMSCache; setMAMSApplication resets both when the string changes.
 * Every accessor reaches Android through getContext(), which is non-null only after the
 * constructor has run.
 */
package com.miravo.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.miravo.library.utility.General;
import com.miravo.library.utility.General.Log;
import com.miravo.library.utility.IImageDownloader;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.library.utility.NetworkStatus;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.nielsen.app.sdk.AppSdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static members depend on mInstance, which the constructor sets. Calling getContext-based helpers
 * before the application object exists fails with a NullPointerException.
 */
public class LocalModel extends MultiDexApplication {
	
	/**
	 * A compile-time constant, so code guarded by it or by LOGGING_ENABLED is removed at build
	 * time while it is false.
	 */
	public static final boolean DEBUG_ENABLED = false;
	public static final boolean LOGGING_ENABLED = DEBUG_ENABLED;
	/**
	 * Used twice: as the name of the SharedPreferences file, and as the action string of the
	 * broadcast that applicationConfigurationChanged sends after every write.
	 */
	public static final String PREFS_NAME = "Preferences";
	public static final String APP_KEY_PREFERENCE = "app_key";
	public static final String AUTHENTICATION_TOKEN_PREFERENCE = "authentication_token";
	/**
	 * The preference key under which getDeviceId_2 persists the generated device id through
	 * setDeviceId.
	 */
	public static final String DEVICE_ID_PREFERENCE = "device_id";
	public static final String USERNAME_PREFERENCE = "username";
	public static final String FACEBOOK_USER_PREFERENCE = "facebook_user";
	
	public static final boolean PIN_ENABLED = true;
	/**
	 * These three flags all follow PIN_ENABLED, so changing that one constant switches all of them
	 * together.
	 */
	public static final boolean ARTIST_LIST_ENABLED = PIN_ENABLED;
	
	public static final boolean RESIZE_IMAGES_ENABLED = PIN_ENABLED;
	public static final boolean WEB_CONTAINER_ENABLED = PIN_ENABLED;
	
	/**
	 * These keys are compared with the R.string.mobileAppKey resource in getIsPortalApp,
	 * getIsStreamSwitchingApp and getIsPulseTVApp to classify the build.
	 */
	private static final String STAND_ALONE_CLIP_APP_KEY = "STANDALONE_APP_KEY_1";
	private static final String STAND_ALONE_BBC_APP_KEY = "STANDALONE_APP_KEY_2";
	private static final String STAND_ALONE_RADIO_CONNECT_KEY = "STANDALONE_APP_KEY_3";
	private static final String STAND_ALONE_RADIO_CONNECT_CANADA_KEY = "STANDALONE_APP_KEY_4";
	private static final String STAND_ALONE_SONIDITO_KEY = "STANDALONE_APP_KEY_5";
	private static final String STAND_ALONE_CRC_KEY = "STANDALONE_APP_KEY_6";
	private static final String STAND_ALONE_FAITH_TALK_ATLANTA_KEY = "STANDALONE_APP_KEY_7";
	private static final String STAND_ALONE_STREAM_SWITCHING_APP_KEY = "STANDALONE_APP_KEY_8";
	private static final String STAND_ALONE_PULSE_TV_APP_KEY = "STANDALONE_APP_KEY_9";
	
	public static final String LOCATION_AUTOMATIC = "Automatic";

	/**
	 * These are bare keys. setSharedPreference stores each one as packageName + "." + key, so in
	 * package com.miravo.clip the PODCASTS value lives under
	 * "com.miravo.clip.LibraryActivity.PODCASTS".
	 */
	public static final String SERVER_URL_KEY = "SettingsActivity.SERVER_URL";
	public static final String AUTOMATIC_LOCATION_KEY = "SettingsActivity.AUTOMATIC_LOCATION_KEY";
	public static final String SELECTED_LOCATION_KEY = "SettingsActivity.SELECTED_LOCATION";
	public static final String SUPPORTED_LOCATIONS_KEY = "SettingsActivity.SUPPORTED_LOCATIONS";
	public static final String PODCASTS = "LibraryActivity.PODCASTS";
	public static final String AVAILABLE_GENRES = "LibraryActivity.AVAILABLE_GENRES";
	public static final String LAST_GENRE_PLAYED = "LibraryActivity.LAST_GENRE_PLAYED";
	public static final String FAVORITE_GENRES = "LibraryActivity.FAVORITE_GENRES";
	public static final String USER_PLAYLIST = "LibraryActivity.USER_PLAYLIST";
	public static final String FAVORITE_SONGS = "LibraryActivity.FAVORITE_SONGS";
	public static final String PURCHASES = "LibraryActivity.PURCHASES";
	public static final String AVAILABLE_STATIONS = "LibraryActivity.AVAILABLE_STATIONS";
	public static final String FAVORITE_STATIONS = "LibraryActivity.FAVORITE_STATIONS";
	public static final String FAVORITE_STATIONS_FEED_FAMILY = "LibraryActivity.FAVORITE_STATIONS_FEED_FAMILY";
	public static final String RECENT_STATIONS = "LibraryActivity.RECENT_STATIONS";
	public static final String PRIMARY_FEED_STATION_CODE = "LibraryActivity.PRIMARY_FEED_STATION_CODE";
	public static final String PRIMARY_FEED_MENU_STATION_CODE = "LibraryActivity.PRIMARY_FEED_MENU_STATION_CODE";
	public static final String CURRENT_STREAMING_STATION_CODE = "LibraryActivity.CURRENT_STREAMING_STATION_CODE";
	public static final String CURRENT_STREAMING_V_STATION_CODE = "LibraryActivity.CURRENT_STREAMING_V_STATION_CODE";
	public static final String PRIMARY_STREAMING_STATION_CODE = "LibraryActivity.PRIMARY_STREAMING_STATION_CODE";
	public static final String SECONDARY_STREAMING_STATION_CODE = "LibraryActivity.SECONDARY_STREAMING_STATION_CODE";
	/**
	 * The trailing underscore is there because a feed station code is appended to it. Each feed
	 * therefore gets its own last-station entry (see getLastStreamingStationCode).
	 */
	public static final String LAST_STREAMING_STATION_CODE_ = "LibraryActivity.LAST_STREAMING_STATION_CODE_";
	public static final String AD_HOC_STREAMING_STATION_CODE = "LibraryActivity.AD_HOC_STREAMING_STATION_CODE";
	public static final String RADIO_STATION_CODE = "LibraryActivity.RADIO_STATION_CODE";
	public static final String STATION_CODE = "LibraryActivity.STATION_CODE";
	public static final String LAST_TIP = "LibraryActivity.LAST_TIP";
	public static final String CLIP_STREAM = "LibraryActivity.CLIP_STREAM";
	public static final String LYRICS = "LibraryActivity.LYRICS";
	public static final String MATERIALIZED_CLIPS = "LibraryActivity.MATERIALIZED_CLIPS";
	public static final String PODCAST_STATE = "LibraryActivity.PODCAST_STATE";
	public static final String MATERIALIZED_CLIPS_LIST = "LibraryActivity.MATERIALIZED_CLIPS_LIST";
	public static final String PODCAST_SHOW_STATE = "LibraryActivity.PODCAST_SHOW_STATE";
	public static final String PODCAST_SHOW_IMPRESSIONS = "LibraryActivity.PODCAST_SHOW_IMPRESSIONS";
	public static final String PODCAST_EPISODE_IMPRESSIONS = "LibraryActivity.PODCAST_EPISODE_IMPRESSIONS";
	public static final String DYNAMIC_CLIPS = "LibraryActivity.DYNAMIC_CLIPS";
	public static final String STREAM_CURRENT_TOPIC_UPDATE = "LibraryActivity.STREAM_CURRENT_TOPIC_UPDATE";
	public static final String STREAM_NEXT_TOPIC_UPDATE = "LibraryActivity.STREAM_NEXT_TOPIC_UPDATE";
	public static final String STREAM_TOPIC_UPDATES = "LibraryActivity.STREAM_TOPIC_UPDATES";
	public static final String NETWORK_STATUS = "LibraryActivity.NETWORK_STATUS";
	public static final String ARCHIVED_STREAM_TOPIC_UPDATES = "LibraryActivity.ARCHIVED_STREAM_TOPIC_UPDATES";
	public static final String FEED_IMPRESSIONS = "LibraryActivity.FEED_IMPRESSIONS";
	public static final String CACHED_EVENTS = "LibraryActivity.CACHED_EVENTS";
	public static final String MANUAL_LATITUDE = "manual.latitude";
	public static final String MANUAL_LONGITUDE = "manual.longitude";
	public static final String AUTOMATIC_LATITUDE = "automatic.latitude";
	public static final String AUTOMATIC_LONGITUDE = "automatic.longitude";

	public static final String MAMS_URL_KEY = "LibraryActivity.MAMS_URL_KEY";
	public static final String REGISTRATION_STATUS = "LibraryActivity.REGISTRATION_STATUS";
	public static final String SONG_START_OFFSET = "LibraryActivity.SONG_START_OFFSET";
	public static final String SONG_END_OFFSET = "LibraryActivity.SONG_END_OFFSET";
	public static final String ANNOUNCEMENTS_LAST_TEXT_ID = "LibraryActivity.ANNOUNCEMENTS_LAST_TEXT_ID";
	public static final String ANNOUNCEMENTS_LAST_IMAGE_ID = "LibraryActivity.ANNOUNCEMENTS_LAST_IMAGE_ID";
	public static final String MAMS_APPLICATION = "LibraryActivity.MAMS_APPLICATION";
	public static final String MAMS_CUSTOM_URL = "LibraryActivity.MAMS_CUSTOM_URL";
	
	public static final String NIELSEN_OPT_OUT_URL = "LibraryActivity.NIELSEN_OPT_OUT_URL";
	
	/**
	 * Plain intent strings shared with other components. Nothing in this class sends or receives
	 * them.
	 */
	public static final String ACTION_PLAYER_MODE = "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE";

	public static final String PLAYER_MODE_STARTED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED";
	public static final String PLAYER_MODE_RESUMED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED";
	public static final String PLAYER_MODE_ALREADY_STARTED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED";
	public static final String PLAYER_MODE_STOP_REQUEST = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST";
	public static final String PLAYER_MODE_SKIPPED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_SKIPPED";
	public static final String PLAYER_MODE_BACKGROUND = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_BACKGROUND";
	public static final String PLAYER_MODE_RETRYING = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING";
	public static final String PLAYER_MODE_STOPPED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED";
	public static final String PLAYER_MODE_PAUSED = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED";
	public static final String PLAYER_MODE_DONE = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE";

	private static final String RFC822_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";
	/**
	 * Uses Locale.US so that weekday and month abbreviations are always English whatever the
	 * device language. setRequestTime sets the time zone to GMT before each format. A single
	 * static instance serves every call.
	 */
	private static final SimpleDateFormat mRFC822DateFormatter = new SimpleDateFormat(RFC822_DATE_FORMAT, Locale.US);
	
	public static final String CUSTOM_URL_COMMAND_GUEST = "guest";
	
	/**
	 * Field names looked up in the stored MAMS application JSON object by getMAMSCachedValue.
	 */
	private static final String MAMS_APP_NAME = "name";
	private static final String MAMS_APP_KEY = "app_key";
	private static final String MAMS_APP_TYPE = "app_type";
	private static final String MAMS_APP_AUTH_HOST = "authentication_host";
	private static final String MAMS_APP_CONTENT_HOST = "content_host";
	private static final String MAMS_APP_CONFIG_HOST = "config_host";
	private static final String MAMS_APP_DEVICES_HOST = "devices_host";
	private static final String MAMS_APP_EVENTS_HOST = "events_host";
	private static final String MAMS_APP_PRIVACY_POLICY_HOST = "privacy_policy_host";
	private static final String MAMS_APP_STATIC_ASSESTS_HOST = "static_assets_host";
	private static final String MAMS_APP_QUANTCAST_KEY = "qc_api_key";
	private static final String MAMS_APP_QUANTCAST_LABELS = "qc_labels";
	private static final String MAMS_APP_NIELSEN_KEY = "android_nielsen_key";
	private static final String MAMS_APP_REPLACEMENT_APP_URL = "android_replacement_app_url";
	private static final String MAMS_APP_REPLACEMENT_APP_SCHEME = "android_replacement_app_scheme";
	private static final String MAMS_APP_FAV_STATION_MAX = "favorite_stations_max";
	private static final String MAMS_ALTERNATE_APP_KEY = "alternate_key";
	private static final String MAMS_FINDABLE_FEEDS = "findable_feeds";
	private static final String MAMS_SUPPORTED_FEEDS = "supported_feeds";
	private static final String MAMS_DEFAULT_PORTAL_FEED = "default_portal_feed_code";
	private static final String MAMS_PREFERRED_FEED = "preferred_feed_code";
	private static final String MAMS_PODCASTS_ENABLED = "podcasts_enabled";
	private static final String MAMS_EPISODE_DOWNLOADS_ALLOWED = "podcast_episode_downloads_allowed";
	private static final String MAMS_SEARCH_ENABLED = "search_enabled";
	private static final String MAMS_SPONSORED_PAGES_ENABLED = "sponsored_pages_enabled";
	private static final String MAMS_STATION_DETECT_ENABLED = "station_detection_enabled";
	private static final String MAMS_TALK_BACK_URL = "talkback_url";
	/**
	 * Unlike its neighbours this key is public and is not read by any accessor in this class.
	 */
	public static final String TALK_BACK_MAX_DURATION = "talkback_max_duration";
	private static final String MAMS_WEB_LAUNCH_URL = "web_launch_url";
	private static final String MAMS_WEB_CONTAINER_URL = "mobile_container_url";
	private static final String MAMS_WEB_EXTERNAL_BEHAVIOR_URL = "external_behavior_handler_url";
	private static final String MAMS_FEED_MENU_ITEMS = "feed_menu";
	private static final String MAMS_CLIP_MENU_ITEMS = "clip_menu";
	private static final String MAMS_ADDITIONAL_MENU_ITEMS = "additional_menu_items";
	private static final String MAMS_SPLASH_PAGE_DISPLAY_TIME = "splash_page_display_time";
	private static final String MAMS_SUPPORTED_MARKETS = "supported_markets";
	private static final String MAMS_SUPPORTED_FEATURES = "supported_features";
	/**
	 * Matched by exact string equality against the entries of the supported_features JSON array.
	 */
	private static final String MAMS_SUPPORTED_FEATURE_FM_RADIO = "fm_radio";
	private static final String MAMS_SUPPORTED_FEATURE_TIME_SHF = "timeshifting";
	private static final String MAMS_APP_ANNOUNCEMENTS = "announcements";
	private static final String MAMS_ACCOUNT_SIGN_UP_URL = "account_sign_up_url";
	private static final String MAMS_ACCOUNT_SIGN_IN_FB_URL = "account_sign_in_with_facebook_url";
	private static final String MAMS_ACCOUNT_SIGN_IN_URL = "account_sign_in_url";
	private static final String MAMS_ACCOUNT_SIGN_OUT_URL = "account_sign_out_url";
	private static final String MAMS_ACCOUNT_CHANGE_PW_URL = "account_change_password_url";
	private static final String MAMS_ACCOUNT_UPDATE_PROFILE_URL = "account_update_profile_url";
	
	/**
	 * These public keys are also used as MAMS JSON field names by the getMAMSApp*URL and contact
	 * accessors further down.
	 */
	public static final String CONTACT_SMS = "contact_sms";
	public static final String CONTACT_PHONE = "contact_phone";
	public static final String CONTACT_EMAIL = "contact_email";
	public static final String SUPPORT_EMAIL = "support_email";
	public static final String FACEBOOK_URL = "facebook_url";
	public static final String TWITTER_URL = "twitter_url";
	public static final String SPLASH_PAGE_URL = "splash_page_url";
	public static final String WEBSITE_URL = "website_url";
	public static final String DEFAULT_AUDIO_ALARM_URL = "default_audio_alarm_url";
	
	/**
	 * Maps a genre topic to its display label. It is filled once from the stored available-genres
	 * JSON by GetGenreLabel and is then reused as long as it is non-empty.
	 */
	private static Map<String,String> GenreMap;
	
	/**
	 * Lazily filled copies of resource strings and ids, each computed on first request and then
	 * returned from memory.
	 */
	private static String mAppDeviceId;
	private static String mAppAdvertisingId;
	private static String mAppName;
	private static String mAppVersion;
	private static String mFullAppVersion;
	private static String mRadioVersion;

	/**
	 * One downloader shared by the shared-cache and private-cache accessors. getImageManager
	 * switches its mode on each call.
	 */
	private static IImageDownloader mImageManager;
	
	private static float mWidth;
	private static float mHeight;
	private static float mDensity;
	
	/**
	 * Timing markers held as whole epoch seconds in decimal strings, for example "1700000000". A
	 * value of null means not started; the duration helpers turn that into "0".
	 */
	private static String mRequestTime;
	private static String mStartTimeSeconds;
	private static String mFocusStartTimeSeconds;
	private static String mFocusTotalTimeSeconds;
	private static String mStationGuideStartTimeSeconds;
	private static String mPodcastGuideStartTimeSeconds;
	private static String mStationFeedStartTimeSeconds;
	private static String mArtistListStartTimeSeconds;
	private static String mStreamStartTimeSeconds;
	private static String mStreamStartRequestTimeSeconds;
	private static String mRadioStartTimeSeconds;
	private static String mPodcastStartTimeSeconds;
	private static String mInterstitialStartTimeSeconds;
	private static String mPreRollStartTimeSeconds;
	private static AppSdk mNielsenAppSdk;
	private static String mNielsenAppSdkUserOptOutURL;
	private static Typeface gothamRndBook;
	private static Typeface gothamRndBold;
	private static Typeface gothamRndItalic;
	private static Typeface openSansCondLight;
	private static Typeface openSansCondBold;
	private static Typeface clipApp;
	/**
	 * In-memory flags only. They are not persisted and reset to false when the process restarts.
	 */
	public static boolean mAuthorized;
	public static boolean mConfigured;
	public static boolean mClippingRequested;
	private static boolean mExit;
	
	// application instance and various local model accessors
	private static LocalModel mInstance;
	/**
	 * Memo of values read from mMAMSApplication, keyed by MAMS field name. setMAMSApplication
	 * replaces it with an empty map so that stale values are not served after a new application is
	 * stored.
	 */
	private static Map<String,String> mMAMSCache;
	/**
	 * Parsed form of the stored MAMS string. null means it has not been parsed yet, or it was
	 * cleared by setMAMSApplication.
	 */
	private static JSONObject mMAMSApplication;
	
	/**
	 * Records this instance as the global context before onCreate, so static helpers can run as
	 * soon as the application object exists. It also clears the exit flag.
	 */
	public LocalModel() {
		super();
		
		mInstance = this;
		mExit = false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Lifecycle callbacks are registered only when the analytics key resource is non-empty, so
		// a build that leaves the key blank skips that tracking entirely.
		if (!TextUtils.isEmpty(getContext().getResources().getString(R.string.localyticsApplicationKey))) {
			registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));
		}
	}

	/**
	 * Returns the application instance saved by the constructor, or null if none has been
	 * constructed yet.
	 */
	public static Context getContext() {
		return mInstance;
	}
	
	/**
	 * Only records the flag. inactive() reports it back; nothing here acts on it.
	 */
	public static void exit(boolean isExiting) {
		mExit = isExiting;
	}
	
	public static boolean inactive() {
		return mExit;
	}
	
	/**
	 * Screen metrics are stored as given by their setters and read back as 0 until a setter has
	 * been called.
	 */
	public static float getWidth() {
		return mWidth;
	}

	public static void setWidth(float width) {
		mWidth = width;
	}

	public static float getHeight() {
		return mHeight;
	}

	public static void setHeight(float height) {
		mHeight = height;
	}

	public static float getDensity() {
		return mDensity;
	}

	public static void setDensity(float density) {
		mDensity = density;
	}

	/**
	 * Loads the font asset on the first call and keeps it in a static field. Later calls, and the
	 * other typeface getters below, reuse the loaded Typeface instead of reading assets again.
	 */
	public static Typeface getTypeface() {
		if (gothamRndBook == null) {
			gothamRndBook = Typeface.createFromAsset(getContext().getAssets(), "fonts/GothamRnd-Book.otf");
		}
		return gothamRndBook;
  }

	public static Typeface getTypefaceItalic() {
		if (gothamRndItalic == null) {
			gothamRndItalic = Typeface.createFromAsset(getContext().getAssets(), "fonts/GothamRnd-Italic.otf");
		}
		return gothamRndItalic;
  }

	public static Typeface getTypefaceBold() {
		if (gothamRndBold == null) {
			gothamRndBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/GothamRnd-Bold.otf");
		}
		return gothamRndBold;
  }
	
	public static Typeface getArtistTypeface() {
		if (openSansCondLight == null) {
			openSansCondLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-CondLight.ttf");
		}
		return openSansCondLight;
  }
	
	public static Typeface getArtistTypefaceBold() {
		if (openSansCondBold == null) {
			openSansCondBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-CondBold.ttf");
		}
		return openSansCondBold;
  }

	
	public static Typeface getClipAppTypeface() {
		if (clipApp == null) {
			clipApp = Typeface.createFromAsset(getContext().getAssets(), "fonts/clip-app-icons.ttf");
		}
		return clipApp;
  }

	
	// MAMS Application methods
	
	public static boolean hasMAMSApplication() {
		// True whenever any string is stored, even one that getMAMSApplication cannot parse.
		return getMAMSApplicationString() != null;
	}
	
	/**
	 * Returns false for null without touching preferences. Otherwise it returns true when nothing
	 * is stored or the stored text differs. The comparison is textual, so "{\"a\":1}" and "{
	 * \"a\":1}" count as different even though they hold the same JSON.
	 */
	public static boolean newMAMSApplication(String mamsApplication) {
		String currentMAMSApplication = mamsApplication != null ? getMAMSApplicationString() : null;
			
		return mamsApplication != null && (currentMAMSApplication == null || !mamsApplication.equals(currentMAMSApplication));
	}
	
	public static String getMAMSApplicationString() {
		return getSharedPreference(MAMS_APPLICATION, null);
	}
	
	/**
	 * Parses the stored string once and caches the result. A missing or malformed string yields an
	 * empty JSONObject, which is cached too, so lookups then fall back to their defaults until
	 * setMAMSApplication clears the field.
	 */
	public static JSONObject getMAMSApplication() {
		if (mMAMSApplication == null) {
			String mamsApplicationString = getMAMSApplicationString();
			
			if (mamsApplicationString == null) {
				mMAMSApplication = new JSONObject();
			} else {
				try {
					mMAMSApplication = new JSONObject(mamsApplicationString);
				} catch (JSONException e) {
					mMAMSApplication = new JSONObject();
				}
			}
		}
		return mMAMSApplication;
	}
	
	/**
	 * The order matters. The string is persisted first, then the parsed object and the value cache
	 * are dropped so the next lookup re-parses the new text. Returns true only when the stored
	 * text actually changed; the write also triggers the preferences broadcast.
	 */
	public static boolean setMAMSApplication(String mamsApplication) {
		if (newMAMSApplication(mamsApplication)) {
			setSharedPreference(MAMS_APPLICATION, mamsApplication);
			mMAMSApplication = null;
			initializeMAMSCache();
			return true;
		}
		return false;
	}
	
	private static void initializeMAMSCache() {
		mMAMSCache = new HashMap<String, String>();
	}
	
	/**
	 * Creates the map on first use, so lookups work even if setMAMSApplication has never been
	 * called.
	 */
	private static Map<String, String> getMAMSCache() {
		if (mMAMSCache == null) {
			initializeMAMSCache();
		}
		return mMAMSCache;
	}
	
	/**
	 * Uses an empty-string default, so callers of the one-argument form get "" rather than null
	 * when the field is absent.
	 */
	private static String getMAMSCachedValue(String mamsKey) {
		return getMAMSCachedValue(mamsKey, "");
	}
	
	/**
	 * On a miss, reads the field from the parsed object with the given default and stores whatever
	 * comes back. The first default used for a key therefore stays in the cache: a later call with
	 * another default gets the cached value. A null result is stored as null, which counts as a
	 * miss next time.
	 */
	private static String getMAMSCachedValue(String mamsKey, String defaultValue) {
		String mamsValue = getMAMSCache().get(mamsKey);
		if (mamsValue == null) {
			mamsValue = setMAMSCacheValue(mamsKey, General.getText(getMAMSApplication(), mamsKey, defaultValue));
		}
		return mamsValue;
	}
	
	private static String setMAMSCacheValue(String mamsKey, String mamsValue) {
		getMAMSCache().put(mamsKey, mamsValue);
		return mamsValue;
	}
	
	/**
	 * Read straight from preferences rather than from the MAMS JSON, so it is available before any
	 * MAMS application has been stored.
	 */
	public static String getMAMSURL(String defaultValue) {
		return getSharedPreference(MAMS_URL_KEY, defaultValue);
	}
	
	public static String getMAMSAccountSignUpURL(String defaultValue) {
		return getMAMSCachedValue(MAMS_ACCOUNT_SIGN_UP_URL, defaultValue);
	}
	
	public static String getMAMSAccountSignInFacebookURL(String defaultValue) {
		return getMAMSCachedValue(MAMS_ACCOUNT_SIGN_IN_FB_URL, defaultValue);
	}
	
	public static String getMAMSAccountSignInURL(String defaultValue) {
		return getMAMSCachedValue(MAMS_ACCOUNT_SIGN_IN_URL, defaultValue);
	}
	
	public static String getMAMSAccountSignOutURL(String defaultValue) {
		return getMAMSCachedValue(MAMS_ACCOUNT_SIGN_OUT_URL, defaultValue);
	}
	
	public static String getMAMSAccountChangePasswordURL(String defaultValue) {
		return getMAMSCachedValue(MAMS_ACCOUNT_CHANGE_PW_URL, defaultValue);
	}
	
	public static String getMAMSAccountUpdateProfileURL(String defaultValue) {
		return getMAMSCachedValue(MAMS_ACCOUNT_UPDATE_PROFILE_URL, defaultValue);
	}
	
	/**
	 * Falls back to the app_name resource when the MAMS name is absent or empty.
	 */
	public static String getMAMSAppName() {
		String MAMSAppName = getMAMSCachedValue(MAMS_APP_NAME);
		
		if (TextUtils.isEmpty(MAMSAppName)) {
			MAMSAppName = getAppName();
		}
		
		return MAMSAppName;
	}
	
	public static String getMAMSAppKey(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_KEY, defaultValue);
	}
	
	public static String getMAMSAppType(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_TYPE, defaultValue);
	}
	
	public static String getMAMSAlternateAppKey(String defaultValue) {
		return getMAMSCachedValue(MAMS_ALTERNATE_APP_KEY, defaultValue);
	}
	
	public static String getMAMSFindableFeeds(String defaultValue) {
		return getMAMSCachedValue(MAMS_FINDABLE_FEEDS, defaultValue);
	}
	
	public static String getMAMSSupportedFeeds(String defaultValue) {
		return getMAMSCachedValue(MAMS_SUPPORTED_FEEDS, defaultValue);
	}
	
	public static String getMAMSSupportedFeatures(String defaultValue) {
		return getMAMSCachedValue(MAMS_SUPPORTED_FEATURES, defaultValue);
	}
	
	public static boolean getMAMSIsFMRadioSupportedFeature() {
		try {
			// Any exception from the logging call is swallowed so that it cannot interrupt the
			// accessor. The same pattern repeats in the accessors below.
			Log.v();
		} catch (Exception ignore) {
			;
		}
		boolean isMAMSIsFMRadioSupportedFeature = false;
		// Passing null as the default means an absent field is cached as null. An earlier call
		// that cached "" makes the JSONArray constructor throw, and the catch then leaves the
		// result false.
		String supportedFeatures = getMAMSSupportedFeatures(null);
		if (supportedFeatures != null) {
			try {
				JSONArray supportedFeaturesArray = new JSONArray(supportedFeatures);
				// Stops at the first entry equal to "fm_radio". For ["timeshifting","fm_radio"],
				// index 0 gives false and index 1 returns true. A non-string entry or malformed
				// text ends in the catch with false.
				for (int i=0; i<supportedFeaturesArray.length(); i++) {
					isMAMSIsFMRadioSupportedFeature = supportedFeaturesArray.getString(i).equals(MAMS_SUPPORTED_FEATURE_FM_RADIO);
					if (isMAMSIsFMRadioSupportedFeature) {
						return isMAMSIsFMRadioSupportedFeature;
					}
				}
			} catch (Exception ignore) {
				;
			}
		}
		return isMAMSIsFMRadioSupportedFeature;
	}
	
	/**
	 * Same scan as the FM radio check but for "timeshifting". A missing field, a malformed array
	 * or no matching entry all give false.
	 */
	public static boolean getMAMSIsTimeShiftingSupportedFeature() {
		try {
			Log.v();
		} catch (Exception ignore) {
			;
		}
		boolean isMAMSIsTimeShiftingSupportedFeature = false;
		String supportedFeatures = getMAMSSupportedFeatures(null);
		if (supportedFeatures != null) {
			try {
				JSONArray supportedFeaturesArray = new JSONArray(supportedFeatures);
				for (int i=0; i<supportedFeaturesArray.length(); i++) {
					isMAMSIsTimeShiftingSupportedFeature = supportedFeaturesArray.getString(i).equals(MAMS_SUPPORTED_FEATURE_TIME_SHF);
					if (isMAMSIsTimeShiftingSupportedFeature) {
						return isMAMSIsTimeShiftingSupportedFeature;
					}
				}
			} catch (Exception ignore) {
				;
			}
		}
		return isMAMSIsTimeShiftingSupportedFeature;
	}
	
	public static String getMAMSSupportedMarkets(String defaultValue) {
		return getMAMSCachedValue(MAMS_SUPPORTED_MARKETS, defaultValue);
	}
	
	public static String getMAMSDefaultPortalFeedCode(String defaultValue) {
		return getMAMSCachedValue(MAMS_DEFAULT_PORTAL_FEED, defaultValue);
	}
	
	public static String getMAMSPreferredFeedCode(String defaultValue) {
		return getMAMSCachedValue(MAMS_PREFERRED_FEED, defaultValue);
	}
	
	/**
	 * A build counts as a web-launch app when the MAMS web_launch_url field is present and
	 * non-empty. getIsPortalApp relies on this check.
	 */
	public static boolean getMAMSIsWebLaunchApp() {
		String webLaunchURL = getMAMSWebLaunchURL(null);
		
		return webLaunchURL != null && webLaunchURL.length() > 0;
	}
	
	public static String getMAMSClipMenuItems(String defaultValue) {
		return getMAMSCachedValue(MAMS_CLIP_MENU_ITEMS, defaultValue);
	}
	
	public static String getMAMSFeedMenuItems(String defaultValue) {
		return getMAMSCachedValue(MAMS_FEED_MENU_ITEMS, defaultValue);
	}
	
	public static String getMAMSAdditionalMenuItems(String defaultValue) {
		return getMAMSCachedValue(MAMS_ADDITIONAL_MENU_ITEMS, defaultValue);
	}
	
	public static String getMAMSAppAuthHost(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_AUTH_HOST, defaultValue);
	}
	
	public static String getMAMSAppContentHost(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_CONTENT_HOST, defaultValue);
	}
	
	public static String getMAMSAppConfigHost(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_CONFIG_HOST, defaultValue);
	}
	
	public static String getMAMSAppDevicesHost(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_DEVICES_HOST, defaultValue);
	}
	
	public static String getMAMSAppEventsHost(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_EVENTS_HOST, defaultValue);
	}
	
	public static String getMAMSAppPrivacyPolicyHost(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_PRIVACY_POLICY_HOST, defaultValue);
	}
	
	public static String getMAMSAppStaticAssetsHost(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_STATIC_ASSESTS_HOST, defaultValue);
	}
	
	public static String getMAMSAppFavoriteStationsMax(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_FAV_STATION_MAX, defaultValue);
	}
	
	public static String getMAMSQuantcastKey() {
		return getMAMSCachedValue(MAMS_APP_QUANTCAST_KEY);
	}
	
	public static String getMAMSQuantcastLabels() {
		return getMAMSCachedValue(MAMS_APP_QUANTCAST_LABELS);
	}
	
	public static String getMAMSAppNielsenKey() {
		return getMAMSCachedValue(MAMS_APP_NIELSEN_KEY);
	}
	
	public static String getMAMSReplacementAppURL(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_REPLACEMENT_APP_URL, defaultValue);
	}
	
	public static String getMAMSReplacementAppScheme(String defaultValue) {
		String replacementAppScheme = getMAMSCachedValue(MAMS_APP_REPLACEMENT_APP_SCHEME, defaultValue);
		if (!TextUtils.isEmpty(replacementAppScheme)) {
			if (!replacementAppScheme.contains(".") && !replacementAppScheme.contains("://")) {
				replacementAppScheme += "://";
			}
			if (replacementAppScheme.endsWith("://")) {
				// replaceAll removes every "://" occurrence, not just the trailing one, before the
				// scheme is formatted into the template.
				replacementAppScheme = String.format("radio-app://radio-host.example/%s/", replacementAppScheme.replaceAll("://", ""));
			}
		}
		return replacementAppScheme;
	}

	public static String getMAMSAnnouncements(String defaultValue) {
		return getMAMSCachedValue(MAMS_APP_ANNOUNCEMENTS, defaultValue);
	}
	
	/**
	 * The default is the string "false", so callers must parse the result; an absent field never
	 * yields null here.
	 */
	public static String getMAMSAppPodcastsEnabled() {
		return getMAMSCachedValue(MAMS_PODCASTS_ENABLED, String.valueOf(false));
	}
	
	public static String getMAMSAppPodcastsEpisodeDownloadsAllowed() {
		return getMAMSCachedValue(MAMS_EPISODE_DOWNLOADS_ALLOWED, String.valueOf(false));
	}
	
	public static String getMAMSAppSearchEnabled(String defaultValue) {
		return getMAMSCachedValue(MAMS_SEARCH_ENABLED, defaultValue);
	}
	
	public static String getMAMSAppSponsoredPagesEnabled(String defaultValue) {
		return getMAMSCachedValue(MAMS_SPONSORED_PAGES_ENABLED, defaultValue);
	}
	
	public static String getMAMSAppStationDetectEnabled(String defaultValue) {
		return getMAMSCachedValue(MAMS_STATION_DETECT_ENABLED, defaultValue);
	}
	
	public static String getMAMSSplashPageDisplayTime(String defaultValue) {
		return getMAMSCachedValue(MAMS_SPLASH_PAGE_DISPLAY_TIME, defaultValue);
	}
	
	public static String getMAMSSTalkBackURL(String defaultValue) {
		return getMAMSCachedValue(MAMS_TALK_BACK_URL, defaultValue);
	}
	
	public static String getMAMSWebLaunchURL(String defaultValue) {
		return getMAMSCachedValue(MAMS_WEB_LAUNCH_URL, defaultValue);
	}
	
	public static String getMAMSWebContainerURL() {
		return getMAMSCachedValue(MAMS_WEB_CONTAINER_URL);
	}
	
	public static String getMAMSWebExternalBehaviorURL() {
		return getMAMSCachedValue(MAMS_WEB_EXTERNAL_BEHAVIOR_URL);
	}
	
	public static String getMAMSAppFacebookURL(String defaultValue) {
		return getMAMSCachedValue(FACEBOOK_URL, defaultValue);
	}
	
	public static String getMAMSAppTwitterURL(String defaultValue) {
		return getMAMSCachedValue(TWITTER_URL, defaultValue);
	}
	
	public static String getMAMSAppContactSMS(String defaultValue) {
		return getMAMSCachedValue(CONTACT_SMS, defaultValue);
	}
	
	public static String getMAMSAppContactEmail(String defaultValue) {
		return getMAMSCachedValue(CONTACT_EMAIL, defaultValue);
	}

	public static String getMAMSAppSupportEmail(String defaultValue) {
		return getMAMSCachedValue(SUPPORT_EMAIL, defaultValue);
	}
	
	public static String getMAMSSplashPageURL(String defaultValue) {
		return getMAMSCachedValue(SPLASH_PAGE_URL, defaultValue);
	}
	
	public static String getMAMSAppWebsiteURL(String defaultValue) {
		return getMAMSCachedValue(WEBSITE_URL, defaultValue);
	}
	
	public static String getMAMSDefaultAudioAlarmURL(String defaultValue) {
		return getMAMSCachedValue(DEFAULT_AUDIO_ALARM_URL, defaultValue);
	}

	/**
	 * Like the simple accessors that follow, this stores an opaque string, usually JSON, under one
	 * key. Getters default to null. Passing null to a setter removes the key, because
	 * setSharedPreference calls remove for null values.
	 */
	public static String getPodcasts() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(PODCASTS, null);
	}

	public static void setPodcasts(String podcasts) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		setSharedPreference(PODCASTS, podcasts);
	}

	public static String getAvailableGenres() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(AVAILABLE_GENRES, null);
	}

	public static void setAvailableGenres(String genres) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(AVAILABLE_GENRES, genres);
  }
	
	/**
	 * Returns a display label for a topic, or the topic itself when it is unknown or when the
	 * stored genres are missing or malformed. Any exception is swallowed and the input is returned
	 * unchanged.
	 */
	public static String GetGenreLabel(String genreTopic) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		String retVal = genreTopic;
		
		try {
			
			if (GenreMap == null) {
				// A synchronized wrapper, so concurrent callers can read and fill the map without
				// corrupting it.
				GenreMap = Collections.synchronizedMap(new HashMap<String,String>()); 
			}
			
			// The map is built only while it is empty. Genres stored later through
			// setAvailableGenres are not picked up once it holds entries. If parsing fails part
			// way, the entries added so far stay and the map is not rebuilt.
			if (GenreMap.size() == 0) {
				JSONArray availableGenresArray = new JSONArray(LocalModel.getAvailableGenres());
				for (int i=0; i<availableGenresArray.length(); i++) {
					JSONObject genreObject = availableGenresArray.getJSONObject(i);
					boolean testGenre = Boolean.valueOf(General.getText(genreObject, "test", String.valueOf(false)));
					// Test genres get a trailing asterisk.
					// {"topic":"rock","label":"Rock","test":"true"} maps "rock" to "Rock*"; with
					// test absent the label stays "Rock".
					GenreMap.put(General.getText(genreObject, "topic"), String.format("%s%s", General.getText(genreObject, "label"), testGenre ? "*" : ""));
				}
			}
			
			if (GenreMap.containsKey(genreTopic)) {
				retVal = GenreMap.get(genreTopic);
			}
		}
		catch(Exception exception) {}
		
		return retVal;
	}
	
	public static String getFavoriteGenres() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(FAVORITE_GENRES, null);
	}

	public static void setFavoriteGenres(String genres) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(FAVORITE_GENRES, genres);
  }
	
	public static String getLastGenrePlayed() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(LAST_GENRE_PLAYED, null);
	}

	public static void setLastGenrePlayed(String genre) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(LAST_GENRE_PLAYED, genre);
  }
	
	public static String getUserPlaylist() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(USER_PLAYLIST, null);
	}

	public static void setUserPlaylist(String userPlaylist) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(USER_PLAYLIST, userPlaylist);
  }
	
	public static String getFavoriteSongs() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(FAVORITE_SONGS, null);
	}

	public static void setFavoriteSongs(String songs) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(FAVORITE_SONGS, songs);
  }
	
	public static String getLyrics() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(LYRICS, null);
	}

	public static void setLyrics(String lyrics) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(LYRICS, lyrics);
  }
	
	public static String getPurchases() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(PURCHASES, null);
	}

	public static void setPurchases(String purchaseTokens) {		
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		setSharedPreference(PURCHASES, purchaseTokens);
  }
	
	public static String getRegistrationStatus() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(REGISTRATION_STATUS, null);
	}

	public static void setRegistrationStatus(String registrationStatus) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(REGISTRATION_STATUS, registrationStatus);
  }
	
	/**
	 * Unlike the neighbouring getters, this takes the default from the caller because an offset is
	 * expected to have a fallback value.
	 */
	public static String getSongStartOffset(String defaultValue) {
	  
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(SONG_START_OFFSET, defaultValue);
	}

	public static void setSongStartOffset(String offset) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(SONG_START_OFFSET, offset);
  }
	
	public static String getSongEndOffset(String defaultValue) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
		return getSharedPreference(SONG_END_OFFSET, defaultValue);
	}

	public static void setSongEndOffset(String offset) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(SONG_END_OFFSET, offset);
  }

	public static String getAvailableStations() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(AVAILABLE_STATIONS, null);
  }
	
	public static void setAvailableStations(String stations) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(AVAILABLE_STATIONS, stations);
  }
	
	public static String getFavoriteStations() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(FAVORITE_STATIONS, null);
  }
	
	public static void setFavoriteStations(String stations) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(FAVORITE_STATIONS, stations);
  }
	
	public static String getFavoriteStationsFeedFamily() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(FAVORITE_STATIONS_FEED_FAMILY, null);
  }
	
	public static void setFavoriteStationsFeedFamily(String stations) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(FAVORITE_STATIONS_FEED_FAMILY, stations);
  }
	
	public static String getRecentStations() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(RECENT_STATIONS, null);
  }
	
	public static void setRecentStations(String stations) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(RECENT_STATIONS, stations);
  }

	public static String getFeedStationCode() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(PRIMARY_FEED_STATION_CODE, null);
  }
	
	public static void setFeedStationCode(String stationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(PRIMARY_FEED_STATION_CODE, stationCode);
  }
	
	public static String getFeedMenuStationCode() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(PRIMARY_FEED_MENU_STATION_CODE, null);
  }
	
	public static void setFeedMenuStationCode(String stationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(PRIMARY_FEED_MENU_STATION_CODE, stationCode);
  }
	
	public static String getCurrentStreamingStationCode() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(CURRENT_STREAMING_STATION_CODE, null);
  }
	
	public static void setCurrentStreamingStationCode(String stationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(CURRENT_STREAMING_STATION_CODE, stationCode);
  }
	
	public static String getCurrentStreamingVideoStationCode() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(CURRENT_STREAMING_V_STATION_CODE, null);
  }
	
	public static void setCurrentStreamingVideoStationCode(String stationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(CURRENT_STREAMING_V_STATION_CODE, stationCode);
  }

	public static String getPrimaryStreamingStationCode() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(PRIMARY_STREAMING_STATION_CODE, null);
  }
	
	public static void setPrimaryStreamingStationCode(String stationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(PRIMARY_STREAMING_STATION_CODE, stationCode);
  }
	
	public static String getSecondaryStreamingStationCode() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(SECONDARY_STREAMING_STATION_CODE, null);
  }
	
	public static void setSecondaryStreamingStationCode(String stationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(SECONDARY_STREAMING_STATION_CODE, stationCode);
  }

	/**
	 * The key is composed per feed. Feed code "ABC" reads
	 * "LibraryActivity.LAST_STREAMING_STATION_CODE_ABC" (then package-prefixed); a null feed code
	 * yields the literal suffix "null".
	 */
	public static String getLastStreamingStationCode(String feedStationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(String.format("%s%s", LAST_STREAMING_STATION_CODE_, feedStationCode), null);
  }
	
	/**
	 * Uses the same composed key as the getter, so each feed remembers its own last station
	 * independently.
	 */
	public static void setLastStreamingStationCode(String feedStationCode, String stationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(String.format("%s%s", LAST_STREAMING_STATION_CODE_, feedStationCode), stationCode);
  }
	
	public static String getAdHocStreamingStationCode() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(AD_HOC_STREAMING_STATION_CODE, null);
  }
	
	public static void setAdHocStreamingStationCode(String stationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(AD_HOC_STREAMING_STATION_CODE, stationCode);
  }
	
	public static String getRadioStationCode() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(RADIO_STATION_CODE, null);
  }
	
	public static void setRadioStationCode(String stationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(RADIO_STATION_CODE, stationCode);
  }
	
	public static String getArtistStationCode() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(STATION_CODE, null);
  }
	
	public static void setArtistStationCode(String stationCode) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(STATION_CODE, stationCode);
  }
	
	public static String getClipStream() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(CLIP_STREAM, null);
  }
	
	public static void setClipStream(String clipStream) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(CLIP_STREAM, clipStream);
  }
	
	public static String getMaterializedClips() {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  return getSharedPreference(MATERIALIZED_CLIPS, null);
  }

	public static void setMaterializedClips(String materializedClips) {
		try {
			Log.v();
		} catch (Exception ignore) {
		;
		}
	  setSharedPreference(MATERIALIZED_CLIPS, materializedClips);
  }
	
	public static String getMaterializedClipsList() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(MATERIALIZED_CLIPS_LIST, null);
  }

	public static void setMaterializedClipsList(String materializedClipsList) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(MATERIALIZED_CLIPS_LIST, materializedClipsList);
  }
	
	public static String getPodcastState() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(PODCAST_STATE, null);
  }
	
	public static void setPodcastState(String podcastState) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(PODCAST_STATE, podcastState);
  }

	public static String getPodcastShowState() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(PODCAST_SHOW_STATE, null);
  }
	
	public static void setPodcastShowState(String podcastShowState) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(PODCAST_SHOW_STATE, podcastShowState);
  }

	public static String getAnnouncementsLastTextId() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(ANNOUNCEMENTS_LAST_TEXT_ID, null);
  }
	
	public static void setAnnouncementsLastTextId(String id) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(ANNOUNCEMENTS_LAST_TEXT_ID, id);
  }
	
	public static String getAnnouncementsLastImageId() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(ANNOUNCEMENTS_LAST_IMAGE_ID, null);
  }
	
	public static void setAnnouncementsLastImageId(String id) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(ANNOUNCEMENTS_LAST_IMAGE_ID, id);
  }
	
	public static void setDynamicClips(String clips) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
    setSharedPreference(DYNAMIC_CLIPS, clips);
  }

	public static String getStreamCurrentTopicUpdate() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(STREAM_CURRENT_TOPIC_UPDATE, null);
  }
	
	public static void setStreamCurrentTopicUpdate(String currentTopicUpdate) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(STREAM_CURRENT_TOPIC_UPDATE, currentTopicUpdate);
  }

	public static String getStreamNextTopicUpdate() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(STREAM_NEXT_TOPIC_UPDATE, null);
  }
	
	public static void setStreamNextTopicUpdate(String nextTopicUpdate) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(STREAM_NEXT_TOPIC_UPDATE, nextTopicUpdate);
  }

	public static String getArchivedStreamTopicUpdates() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(ARCHIVED_STREAM_TOPIC_UPDATES, null);
  }

	public static void setArchivedStreamTopicUpdates(String topicUpdates) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(ARCHIVED_STREAM_TOPIC_UPDATES, topicUpdates);
  }
	
	public static String getStreamTopicUpdates() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(STREAM_TOPIC_UPDATES, null);
  }

	public static void setStreamTopicUpdates(String topicUpdates) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(STREAM_TOPIC_UPDATES, topicUpdates);
  }
	
	/**
	 * Defaults to the string form of NetworkStatus.UNKNOWN instead of null, so callers always get
	 * a parseable status.
	 */
	public static String getNetworkStatus() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(NETWORK_STATUS, NetworkStatus.UNKNOWN.toString());
  }

	public static void setNetworkStatus(String networkStatus) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(NETWORK_STATUS, networkStatus);
  }
	
	public static String getFeedImpressions() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(FEED_IMPRESSIONS, null);
  }

	public static void setFeedImpressions(String feedImpressions) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(FEED_IMPRESSIONS, feedImpressions);
  }
	
	public static String getCachedEvents() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(CACHED_EVENTS, null);
  }

	public static void setCachedEvents(String cachedEvents) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(CACHED_EVENTS, cachedEvents);
  }

	public static String getPodcastShowImpressions() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(PODCAST_SHOW_IMPRESSIONS, null);
  }

	public static void setPodcastShowImpressions(String podcastShowImpressions) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(PODCAST_SHOW_IMPRESSIONS, podcastShowImpressions);
  }

	public static String getPodcastEpisodeImpressions() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  return getSharedPreference(PODCAST_EPISODE_IMPRESSIONS, null);
  }

	public static void setPodcastEpisodeImpressions(String podcastShowImpressions) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(PODCAST_EPISODE_IMPRESSIONS, podcastShowImpressions);
  }

	/**
	 * A one-shot read. It returns the time prepared by setRequestTime, or formats the current time
	 * if none was prepared, and then clears the field. Two calls with no set in between therefore
	 * each format a fresh timestamp.
	 */
	public static String getRequestTime() {
  	String requestTime = mRequestTime == null ? setRequestTime() : mRequestTime;
  	mRequestTime = null;
  	
	  return requestTime;
  }
	
	public static String setRequestTime() {
    
  	// The time zone is set before every format so that output is always in GMT, because the
  	// formatter is a shared static instance.
  	mRFC822DateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  	mRequestTime = mRFC822DateFormatter.format(new Date());

		return mRequestTime;
  }
		
  /**
   * A read-and-clear getter: the start time is handed out once, and later calls return null until
   * setStartTimeSeconds runs again.
   */
  public static String getStartTimeSeconds() {
  	String startTimeSeconds = mStartTimeSeconds;
  	mStartTimeSeconds = null;
  	
	  return startTimeSeconds;
  }
  
  /**
   * Starting a new session also resets both focus markers, so focus time totals are counted from
   * zero within each session.
   */
  public static String setStartTimeSeconds() {
  	mFocusStartTimeSeconds = null;
  	mFocusTotalTimeSeconds = null;
    return mStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

  /**
   * Elapsed whole seconds since the given start. Start "1000" with the clock at 1045 s gives "45";
   * a null start gives "0". Long.parseLong throws NumberFormatException on a non-numeric start.
   */
  public static String getOpenDurationSeconds(String startTimeSeconds) {
  	Long openDurationSeconds = 0l;
    if (startTimeSeconds != null) {
    	openDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(startTimeSeconds);
    }
    return String.valueOf(openDurationSeconds);
  }

  public static String getFocusStartTimeSeconds() {
    return mFocusStartTimeSeconds;
  }

  public static String setFocusStartTimeSeconds() {
    return mFocusStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

  /**
   * Reports the current focus span without clearing it, unlike getFocusTotalTimeSeconds, which
   * folds the span into the total.
   */
  public static String getFocusDurationSeconds() {
  	Long focusDurationSeconds = 0l;
    if (mFocusStartTimeSeconds != null) {
    	focusDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(mFocusStartTimeSeconds);
    }
    return String.valueOf(focusDurationSeconds);
  }

  /**
   * Adds the open focus span to the running total and closes the span. Start 100 at clock 130
   * gives "30"; a new start at 200 read at 210 gives "40". With no open span it returns the
   * existing total unchanged, which may be null.
   */
  public static String getFocusTotalTimeSeconds() {
  	Long focusTimeSeconds = 0l;
    if (mFocusStartTimeSeconds != null) {
			focusTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(mFocusStartTimeSeconds);
    	if (mFocusTotalTimeSeconds != null) {
				mFocusTotalTimeSeconds = String.valueOf(Long.parseLong(mFocusTotalTimeSeconds)+focusTimeSeconds);
    	} else {
				mFocusTotalTimeSeconds = String.valueOf(focusTimeSeconds);
    	}
			mFocusStartTimeSeconds = null;
    }
    return mFocusTotalTimeSeconds;
  }

  /**
   * Read-and-clear like getStartTimeSeconds, so a caller must keep the returned value to compute
   * the duration later with getStationGuideDurationSeconds.
   */
  public static String getStationGuideStartTimeSeconds() {
    String stationGuideStartTimeSeconds = mStationGuideStartTimeSeconds;
    mStationGuideStartTimeSeconds = null;
  	
	  return stationGuideStartTimeSeconds;
  }
  
  public static String setStationGuideStartTimeSeconds() {
    return mStationGuideStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

  /**
   * Takes the start as an argument because the getter has already cleared the field. Same
   * arithmetic and null handling as getOpenDurationSeconds.
   */
  public static String getStationGuideDurationSeconds(String startTimeSeconds) {
  	Long guideDurationSeconds = 0l;
    if (startTimeSeconds != null) {
    	guideDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(startTimeSeconds);
    }
	  return String.valueOf(guideDurationSeconds);
  }

  /**
   * Read-and-clear pair for the podcast guide, following the same pattern as the station guide
   * markers.
   */
  public static String getPodcastGuideStartTimeSeconds() {
    String podcastGuideStartTimeSeconds = mPodcastGuideStartTimeSeconds;
    mPodcastGuideStartTimeSeconds = null;
  	
	  return podcastGuideStartTimeSeconds;
  }
  
  public static String setPodcastGuideStartTimeSeconds() {
    return mPodcastGuideStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

  public static String getPodcastGuideDurationSeconds(String startTimeSeconds) {
  	Long guideDurationSeconds = 0l;
    if (startTimeSeconds != null) {
    	guideDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(startTimeSeconds);
    }
	  return String.valueOf(guideDurationSeconds);
  }

  /**
   * Read-and-clear pair for the station feed, following the same pattern as the station guide
   * markers.
   */
  public static String getStationFeedStartTimeSeconds() {
    String stationFeedStartTimeSeconds = mStationFeedStartTimeSeconds;
    mStationFeedStartTimeSeconds = null;
  	
	  return stationFeedStartTimeSeconds;
  }
  
  public static String setStationFeedStartTimeSeconds() {
    return mStationFeedStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

  public static String getStationFeedDurationSeconds(String startTimeSeconds) {
  	Long feedDurationSeconds = 0l;
    if (startTimeSeconds != null) {
    	feedDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(startTimeSeconds);
    }
	  return String.valueOf(feedDurationSeconds);
  }

	/**
	 * Unlike the guide markers, the artist-list, stream, radio, podcast, pre-roll and interstitial
	 * getters do not clear their field. Their duration methods read the field directly, so the
	 * start stays until it is overwritten.
	 */
	public static String getArtistListStartTimeSeconds() {
	  return mArtistListStartTimeSeconds;
  }
	
	public static String setArtistListStartTimeSeconds() {
	  return mArtistListStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

	/**
	 * Now minus the artist-list start in whole seconds, or "0" when none was set.
	 */
	public static String getArtistListDurationSeconds() {
  	Long streamDurationSeconds = 0l;
	    if (mArtistListStartTimeSeconds != null) {
	    	streamDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getArtistListStartTimeSeconds());
	    }
		  return String.valueOf(streamDurationSeconds);
  }

  public static String getStreamStartRequestTimeSeconds() {
	  return mStreamStartRequestTimeSeconds;
  }
	
	public static String setStreamStartRequestTimeSeconds() {
	  return mStreamStartRequestTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

	/**
	 * Measures time since the stream start was requested. This is separate from
	 * getStreamDurationSeconds, which measures from setStreamStartTimeSeconds.
	 */
	public static String getStreamStartRequestDurationSeconds() {
  	Long streamDurationSeconds = 0l;
    if (mStreamStartRequestTimeSeconds != null) {
    	streamDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getStreamStartRequestTimeSeconds());
    }
	  return String.valueOf(streamDurationSeconds);
  }

	public static String getStreamStartTimeSeconds() {
	  return mStreamStartTimeSeconds;
  }
	
	public static String setStreamStartTimeSeconds() {
	  return mStreamStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

	public static String getStreamDurationSeconds() {
  	Long streamDurationSeconds = 0l;
    if (mStreamStartTimeSeconds != null) {
    	streamDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getStreamStartTimeSeconds());
    }
	  return String.valueOf(streamDurationSeconds);
  }

	public static String getRadioStartTimeSeconds() {
	  return mRadioStartTimeSeconds;
  }
	
	public static String setRadioStartTimeSeconds() {
	  return mRadioStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

	public static String getRadioDurationSeconds() {
  	Long radioDurationSeconds = 0l;
    if (mRadioStartTimeSeconds != null) {
    	radioDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getRadioStartTimeSeconds());
    }
	  return String.valueOf(radioDurationSeconds);
  }

	public static String getPodcastStartTimeSeconds() {
	  return mPodcastStartTimeSeconds;
  }
	
	public static String setPodcastStartTimeSeconds() {
	  return mPodcastStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

	public static String getPreRollStartTimeSeconds() {
	  return mPreRollStartTimeSeconds;
  }
	
	public static String setPreRollStartTimeSeconds() {
	  return mPreRollStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

	/**
	 * Now minus the pre-roll start in whole seconds, or "0" when none was set.
	 */
	public static String getPreRollDurationSeconds() {
  	Long preRollDurationSeconds = 0l;
    if (mPreRollStartTimeSeconds != null) {
    	preRollDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getPreRollStartTimeSeconds());
    }
	  return String.valueOf(preRollDurationSeconds);
	}

	public static String getInterstitialStartTimeSeconds() {
	  return mInterstitialStartTimeSeconds;
  }
	
	public static String setInterstitialStartTimeSeconds() {
	  return mInterstitialStartTimeSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
  }

	/**
	 * Now minus the interstitial start in whole seconds, or "0" when none was set.
	 */
	public static String getInterstitialDurationSeconds() {
  	Long interstitialDurationSeconds = 0l;
    if (mInterstitialStartTimeSeconds != null) {
    	interstitialDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(getInterstitialStartTimeSeconds());
    }
	  return String.valueOf(interstitialDurationSeconds);
	}

	/**
	 * These flags also back the public fields of the same names, so direct field writes and
	 * setters are interchangeable.
	 */
	public static boolean getAuthorized() {
		return mAuthorized;
	}
	
	public static void setAuthorized(boolean authorized) {
		mAuthorized = authorized;
	}
	
	public static boolean getConfigured() {
		return mConfigured;
	}
	
	public static void setConfigured(boolean configured) {
		mConfigured = configured;
	}
	
	public static boolean getClippingRequested() {
		return mClippingRequested;
	}
	
	public static void setClippingRequested(boolean clippingRequested) {
		mClippingRequested = clippingRequested;
	}
	
  /**
   * Uses a literal key without the LibraryActivity prefix; it is still package-prefixed by
   * getSharedPreference.
   */
  public static String getRadioStationServerCode() {
    return getSharedPreference("radioStationServerCode", null);
  }
  
  public static void setRadioStationServerCode(String radioStationServerCode) {
    setSharedPreference("radioStationServerCode", radioStationServerCode);
  }

	/**
	 * The normal path always adds the package prefix, matching the prefix setSharedPreference
	 * writes with.
	 */
	public static String getSharedPreference(String key, String defaultValue) {
		return getSharedPreference(key, defaultValue, true);
	}
	
	/**
	 * appendPackageId=false exists for keys that already carry the prefix, such as those returned
	 * by getAll() in dumpSharedPreferences; prefixing them again would look up a key that does not
	 * exist.
	 */
	public static String getSharedPreference(String key, String defaultValue, boolean appendPackageId) {
		String sharedKey = appendPackageId ? String.format("%s.%s", getContext().getPackageName(), key) : key;
		String sharedValue = getContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(sharedKey, defaultValue);
			
		return sharedValue;
  }
	
	/**
	 * Always adds the package prefix (there is no flag here). A null value removes the key, so
	 * later getters return their defaults.
	 */
	public static void setSharedPreference(String key, String value) {
		String sharedKey = String.format("%s.%s", getContext().getPackageName(), key);
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		if (value == null) {
			sharedPreferencesEditor.remove(sharedKey);
		} else {
			sharedPreferencesEditor.putString(sharedKey, value);
		}
		// commit() writes synchronously before the broadcast goes out, so receivers that read the
		// preference in response already see the new value.
		sharedPreferencesEditor.commit();
		
		// The broadcast carries the bare key, without the package prefix, and the raw value, which
		// may be null after a removal.
		applicationConfigurationChanged(key, value);
	}
	
	/**
	 * Empties the whole file without sending any broadcast. In-memory copies such as
	 * mMAMSApplication, mMAMSCache and mAppDeviceId keep their current values.
	 */
	public static void clearAllSharedPreferences() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();		  
		sharedPreferencesEditor.clear();
		sharedPreferencesEditor.commit();
	}
	
	private static void applicationConfigurationChanged(String key, String value) {
	  // A process-local broadcast whose action is the preferences file name. Receivers filter on
	  // that action and read the "key" and "value" extras.
	  Intent locationIntent = new Intent(PREFS_NAME);
	  locationIntent.putExtra("key", key);
	  locationIntent.putExtra("value", value);
	  LocalBroadcastManager.getInstance(getContext()).sendBroadcast(locationIntent);
  }

	public static void dumpSharedPreferences() {
    try { Log.v(String.format("[DUMP PREFERENCES: %s", getContext().getPackageName())); } catch (Exception ignore) {}
		// Keys from getAll() are full stored keys, so each one is read back with
		// appendPackageId=false.
		for (String key:getContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getAll().keySet()) { 
      try { Log.v(); } catch (Exception ignore) {}
			getSharedPreference(key, null, false);
		}
    try { Log.v(); } catch (Exception ignore) {}
    try { Log.v("DUMP PREFERENCES]"); } catch (Exception ignore) {}
  }

	/**
	 * On API 18 and later, uses the app-specific external files directory. Before that, it uses a
	 * fixed shared path under external storage through getCacheDirectory. getExternalFilesDir can
	 * return null when external storage is unavailable. The helpers below follow the same rule.
	 */
	public static File getSharedImageCacheDirectory(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("image") : getCacheDirectory(context, "data/com.miravo.clip/cache/image");
  }
	
	public static File getPrivateImageCacheDirectory(Context context) {
		// Private variants differ only by a "private/" subfolder on newer APIs and by a
		// package-named path on older ones, so each app keeps its own copy.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("private/image") : getCacheDirectory(context, String.format("data/%s/cache/image", getContext().getPackageName()));
  }
	
	public static File getSharedPhotoCacheDirectory(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("photo") : getCacheDirectory(context, "data/com.miravo.clip/cache/photo");
  }
	
	public static File getPrivatePhotoCacheDirectory(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("private/photo") : getCacheDirectory(context, String.format("data/%s/cache/photo", getContext().getPackageName()));
  }
	
	
	public static File getSharedVideoCacheDirectory(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("video") : getCacheDirectory(context, "data/com.miravo.clip/cache/video");
  }
	
	public static File getPrivateVideoCacheDirectory(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("private/video") : getCacheDirectory(context, String.format("data/%s/cache/video", getContext().getPackageName()));
  }
	
	
	public static File getSharedAudioCacheDirectory(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("audio") : getCacheDirectory(context, "data/com.miravo.clip/cache/audio");
  }
	
	public static File getPrivateAudioCacheDirectory(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("private/audio") : getCacheDirectory(context, String.format("data/%s/cache/audio", getContext().getPackageName()));
  }
	
	public static File getSharedWebCacheDirectory(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("web") : getCacheDirectory(context, "data/com.miravo.clip/cache/web");
  }
	
	public static File getPrivateWebCacheDirectory(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getContext().getExternalFilesDir("private/web") : getCacheDirectory(context, String.format("data/%s/cache/web", getContext().getPackageName()));
  }
	
	/**
	 * When external storage is mounted, the path is resolved under its root; otherwise the
	 * internal cache directory is used and path is ignored. The directory is created if missing,
	 * and its location is logged.
	 */
	public static File getCacheDirectory(Context context, String path) {
		File cacheDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir, path);
		} else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}	
    try { Log.v(cacheDir.getAbsolutePath()); } catch (Exception ignore) {}

		return cacheDir;
  }

	
  /**
   * Resource strings are cached after the first lookup, so a resource change needs a process
   * restart to be seen.
   */
  public static String getAppName() {
  	if (mAppName == null) {
  		mAppName = getContext().getResources().getString(R.string.app_name);
  	}
  	return mAppName;
  }
	
  public static String getAppVersion() {
  	if (mAppVersion == null) {
  		mAppVersion = getContext().getResources().getString(R.string.app_version);
  	}
  	return mAppVersion;
  }
	
  /**
   * Falls back to the short app version when the full-version resource is empty.
   */
  public static String getFullAppVersion() {
  	if (mFullAppVersion == null) {
  		mFullAppVersion = getContext().getResources().getString(R.string.app_version_full);
  		if (TextUtils.isEmpty(mFullAppVersion)) {
  			mFullAppVersion = getAppVersion();
  		}
  	}
  	return mFullAppVersion;
  }
	
  public static String getRadioVersion() {
  	if (mRadioVersion == null) {
  		mRadioVersion = getContext().getResources().getString(R.string.clip_radio_version);
  	}
  	return mRadioVersion;
  }
	
	/**
	 * Reads the resource on every call without caching, unlike getAppName.
	 */
	public static String getAppKey() {
		return getContext().getResources().getString(R.string.mobileAppKey);
	}
	
	/**
	 * True when the key is one of the seven listed stand-alone keys, the MAMS web launch URL is
	 * set, or a default portal feed code exists. The two stream-switching keys override all of
	 * these: with the pulse key and a portal feed set, the result is still false.
	 */
	public static boolean getIsPortalApp() {
		String mobileAppKey = getContext().getResources().getString(R.string.mobileAppKey);
		String initialStationCode = getInitialStationCode();
		return (mobileAppKey.equals(STAND_ALONE_CLIP_APP_KEY) || 
				mobileAppKey.equals(STAND_ALONE_BBC_APP_KEY) ||
				mobileAppKey.equals(STAND_ALONE_RADIO_CONNECT_KEY) ||
				mobileAppKey.equals(STAND_ALONE_RADIO_CONNECT_CANADA_KEY) ||
				mobileAppKey.equals(STAND_ALONE_SONIDITO_KEY) ||
				mobileAppKey.equals(STAND_ALONE_CRC_KEY) ||
				mobileAppKey.equals(STAND_ALONE_FAITH_TALK_ATLANTA_KEY) || 
				getMAMSIsWebLaunchApp() || 
				(initialStationCode != null && initialStationCode.length() > 0)) && 
			!mobileAppKey.equals(STAND_ALONE_STREAM_SWITCHING_APP_KEY) &&
			!mobileAppKey.equals(STAND_ALONE_PULSE_TV_APP_KEY);
	}
	
	/**
	 * Both the stream-switching key and the pulse key count, so getIsPulseTVApp implies this
	 * method returns true.
	 */
	public static boolean getIsStreamSwitchingApp() {
		String mobileAppKey = getContext().getResources().getString(R.string.mobileAppKey);
		return mobileAppKey.equals(STAND_ALONE_STREAM_SWITCHING_APP_KEY) || mobileAppKey.equals(STAND_ALONE_PULSE_TV_APP_KEY);
	}
	
	public static boolean getIsPulseTVApp() {
		String mobileAppKey = getContext().getResources().getString(R.string.mobileAppKey);
		return mobileAppKey.equals(STAND_ALONE_PULSE_TV_APP_KEY);
	}
	
	/**
	 * Enabled whenever the MAMS key is non-empty; the one-argument cache lookup returns "" when
	 * the field is absent.
	 */
	public static boolean quantcastEnabled() {
		String quantactAppKey = getMAMSQuantcastKey();
		return quantactAppKey != null && quantactAppKey.length() > 0;
	}
	
	public static boolean nielsenRatingsEnabled() {
		// Stream-switching builds never enable ratings, even when a key is configured.
		String nielsenAppKey = getIsStreamSwitchingApp() ? null : getMAMSAppNielsenKey();
		return nielsenAppKey != null && nielsenAppKey.length() > 0;
	}
	
	public static AppSdk getNielsenAppSdk() {
		return mNielsenAppSdk;
	}
	
	/**
	 * Does nothing without a key. Otherwise it builds the AppSdk on a background thread, and the
	 * validity check runs later on the main thread. Between the two, getNielsenAppSdk may return
	 * an instance that has not yet been checked.
	 */
	public static void initializeNielsenAppSdk() {
		final String nielsenAppKey = getMAMSAppNielsenKey();
		if (nielsenAppKey != null && nielsenAppKey.length() > 0) {
			new AsyncTask<Void, Void, AppSdk>() {
	
				@Override
				protected AppSdk doInBackground(Void... arg) {
		 			try {
			    	JSONObject config = new JSONObject();
			    	config.put("appName", getAppName());
			    	config.put("appVersion", getAppVersion());
			    	// The sfcode depends only on the key's first character: a key starting with
			    	// "P" gets "drm", and anything else gets "cert".
			    	config.put("sfcode", nielsenAppKey.startsWith("P") ? "drm" : "cert");
			    	config.put("appId", nielsenAppKey);
			    	mNielsenAppSdk = new AppSdk(getContext(), config, null);
		    	} catch (JSONException e) {
		    	}
					return mNielsenAppSdk;
				}
				
				@Override
				protected void onPostExecute(AppSdk nielsenAppSdk) {
					// An invalid or missing instance is cleared here, so callers see null rather
					// than an unusable SDK.
					if (nielsenAppSdk == null || !nielsenAppSdk.isValid()) {
	    			try { Log.v("Failed creating Nielsen App SDK instance"); } catch (Exception ignore) {}
	    			mNielsenAppSdk = null;
					}
				}
			}.execute((Void) null);
		}
	}
	
	/**
	 * When ratings are enabled, prefers the live SDK URL and persists it on every call; otherwise
	 * it falls back to the stored value. When disabled, it returns whatever the field last held,
	 * which may be null.
	 */
	public static String getNielsenAppSdkUserOptOutURL() {
		if (nielsenRatingsEnabled()) {
			if (mNielsenAppSdk != null) {
				mNielsenAppSdkUserOptOutURL = mNielsenAppSdk.userOptOutURLString();
				if (mNielsenAppSdkUserOptOutURL != null) {
					setNielsenAppSdkUserOptOutURL(mNielsenAppSdkUserOptOutURL);
				}
			}
			if (mNielsenAppSdkUserOptOutURL == null) {
				mNielsenAppSdkUserOptOutURL = getSharedPreference(NIELSEN_OPT_OUT_URL, null);
			}
		}
		return mNielsenAppSdkUserOptOutURL;
	}

	public static void setNielsenAppSdkUserOptOutURL(String url) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(NIELSEN_OPT_OUT_URL, url);
	}

	public static boolean webContainerEnabled() {
		String webContainerURL = getMAMSWebContainerURL();
		return webContainerURL != null && webContainerURL.length() > 0;
	}
	
	public static boolean webExternalBehaviorEnabled() {
		String webExternalBehaviorURL = getMAMSWebExternalBehaviorURL();
		return webExternalBehaviorURL != null && webExternalBehaviorURL.length() > 0;
	}
	
	/**
	 * The initial station is just the MAMS default portal feed code, with null when the field is
	 * absent.
	 */
	public static String getInitialStationCode() {
		return getMAMSDefaultPortalFeedCode(null);
	}
	
	public static boolean getIsInitialStation() {
		String initialStationCode = getInitialStationCode();
		return (initialStationCode != null && initialStationCode.length() > 0);
	}
	
	public static void clearAdvertisingId() {
		mAppAdvertisingId = null;
	}
	
	/**
	 * Returns the cached id if there is one. Otherwise it starts a background fetch and returns
	 * null for this call. The fetch stores "" when ad tracking is limited or the lookup fails, and
	 * every call made before it finishes starts another fetch.
	 */
	public static String getAdvertisingId() {
		String advertisingId =  null;
		if (mAppAdvertisingId != null) {
			advertisingId = mAppAdvertisingId;
		} else {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... arg0) {
					try {
						AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
						if (!info.isLimitAdTrackingEnabled()) {
			  				return info.getId();
						}
			  	} catch (Exception e) {
			  	}
					return "";
				}	
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					mAppAdvertisingId = result;
				}
			}.execute((Void) null);
		}
		return advertisingId;
	}
	
	/**
	 * Looks in memory, then in preferences, and only generates a random UUID when both are empty.
	 * The new id is persisted, so it survives restarts until the preferences are cleared.
	 */
	public static String getDeviceId_2() {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  String deviceId = null;
		if (mAppDeviceId != null) {
			deviceId = mAppDeviceId;
		} else {
			mAppDeviceId = getSharedPreference(DEVICE_ID_PREFERENCE, null);
			// An empty stored string is treated like a missing one, so a blank value is replaced
			// with a fresh UUID.
			if (TextUtils.isEmpty(mAppDeviceId)) {
				mAppDeviceId = UUID.randomUUID().toString();
				setDeviceId(mAppDeviceId);
			}
			deviceId = mAppDeviceId;
		}
		return deviceId;
	}
	
	private static void setDeviceId(String deviceId) {
		try {
			Log.v();
		} catch (Exception ignore) {
		}
	  setSharedPreference(DEVICE_ID_PREFERENCE, deviceId);
	}	
	
  public static String getOSVersion() {
  	return Build.VERSION.RELEASE;
  }

  public static String getHardwareBrand() {
  	return Build.MANUFACTURER; 
  }

  public static String getHardwareDevice() { 
  	return Build.DEVICE; 
  }

  public static String getHardwareModel() { 
  	return Build.MODEL; 
  }
  
  /**
   * Joins language and country and lowercases them: en_US becomes "en-us". Locale getters return
   * "" rather than null, so a locale with no country yields "en-".
   */
  public static String getLocale() {
  	String locale = "";
	  String language = Locale.getDefault().getLanguage();
	  String country = Locale.getDefault().getCountry();
	  if (language != null && country != null) {
	    locale = String.format("%s-%s", language, country).toLowerCase();		    	
	  }
	  return locale;
	}
	  
  /**
   * Returns the network operator name reported by the telephony service, which is empty when there
   * is no network operator.
   */
  public static String getCarrier() {
	  String carrier = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	  return carrier;
	}

	public static IImageDownloader getSharedImageManager() {
		return getImageManager(false);
	}
	
	public static IImageDownloader getPrivateImageManager() {
		return getImageManager(true);
	}
	
	/**
	 * Creates the downloader once. usePrivateCache is then set on that single shared instance, so
	 * the most recent call decides the mode for every holder of the reference.
	 */
	private static IImageDownloader getImageManager(boolean privateCache) {
		if (mImageManager == null) {
			mImageManager = new ImageDownloader();
		}
		mImageManager.usePrivateCache(privateCache);
		return mImageManager;
	}

  /**
   * Connected when either the active network or the mobile network reports CONNECTED.
   */
  public static boolean isNetworkConnected() {
	  ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(CONNECTIVITY_SERVICE);
	  NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	  NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	  return ((activeNetInfo != null && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) || (mobNetInfo != null && mobNetInfo.getState() == NetworkInfo.State.CONNECTED));
	}
  
  /**
   * Reads Settings.Global on API 17 and later and Settings.System before, where the airplane-mode
   * setting lived; an absent value counts as off.
   */
  public static boolean isAirplaneModeOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
      return Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    } else {
      return Settings.System.getInt(getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
  }
  
  public static boolean isNetworkAvailable() {
  	return isNetworkConnected();
  }
	
	/**
	 * Reads an asset file with one read into a buffer sized by available(), decodes it with the
	 * platform default charset, and removes every backslash. The regex "\\\\" matches a single
	 * backslash, so {\"a\":1} becomes {"a":1}. IOException from opening or reading propagates to
	 * the caller.
	 */
	public static String loadCannedResponse(String assetFileName) throws IOException {
		InputStream inputStream = getContext().getAssets().open(assetFileName);

		byte[] byteArray = new byte[inputStream.available()];
		
		inputStream.read(byteArray);
		
		inputStream.close();
		
		String jsonResponseString = new String(byteArray);
		
		return jsonResponseString != null ? jsonResponseString.replaceAll("\\\\", "") : jsonResponseString;
	}

}
