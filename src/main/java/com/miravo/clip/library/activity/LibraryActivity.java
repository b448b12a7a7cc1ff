/*
 * Fetches the configuration and reports back through onMAMSApplicationResult, which runs the
 * subclass's onInitializeState hook when LocalModel.setMAMSApplication returns true or the state
 * is not yet initialized; onPostResume can also run that hook once when the launch asked for it.
 * The URL helpers prepend the stored hosts and append the locale, version and token. Each event
 * method passes its name and key/value pairs to postEvent, which builds one JSON object and posts
 * it to the events host. Only the last dialog shown is tracked, in mDialog, and the wake lock is
 * likewise held in a single field that each new acquire releases first.
 */
package com.miravo.clip.library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.adapter.MAMSModelAdapter;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base of the main activity: the configuration fetch and the initialize-state hook, the backend URL
 * resolvers, the events posted to the events host, the general dialogs, audio focus, the wake lock
 * and the shared cache trims.
 */
public abstract class LibraryActivity extends FragmentActivity implements IMAMSModelCallback {

	/** The custom configuration URL preference; the debug page writes it. */
	public static final String MAMS_CUSTOM_URL = "LibraryActivity.MAMS_CUSTOM_URL";

	/** Events host path of an event: the name fills the first slot, EventTask the app key and device id. */
	private static final String EVENT_QUERY = "/mobile/events/%s.json?app_key=%%s&device_id=%%s";

	/**
	 * The preference key for the audio service's player mode, and the prefix its stored values
	 * carry; isStreaming compares the stored value with the prefix plus a state name.
	 */
	private static final String PLAYER_MODE = "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE";
	private static final String PLAYER_MODE_PREFIX = "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_";

	/**
	 * OK reports the edited text; the Cancel button and a cancel by Back each call
	 * onCancelEditText; a dismiss through onDismissDialog or resetState calls neither.
	 */
	public interface IGeneralEditTextDialogCallback {
		void onCancelEditText();
		void onEditText(String text);
	}

	/**
	 * Set in onCreate from the launch extra and cleared by the first onPostResume, so the launch
	 * request runs the hook at most once.
	 */
	private boolean mInitializeState = false;
	/**
	 * True once the hook has run; resetState clears it, so the next configuration result runs the
	 * hook even when setMAMSApplication returns false.
	 */
	private boolean mStateInitialized = false;
	/**
	 * Only the dialog shown last is tracked; showing another replaces the reference without
	 * dismissing the earlier one.
	 */
	private Dialog mDialog = null;
	/**
	 * Non-null only between aquireWakeLock and releaseWakeLocks; the timed acquire can let the
	 * lock lapse on its own before then.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Created once and reused; later calls to initializeWebExternalBehavior only reload the page.
	 */
	private WebView mWebExternalBehaviorView = null;

	protected abstract void onInitializeState();

	/**
	 * Receives the number given to alertDialog when that dialog's Try Again button is pressed.
	 */
	protected abstract void onRetryable(int number);

	/**
	 * Called after every flushFeedImpressions, whether or not anything was posted.
	 */
	protected abstract void onFlushedFeedImpressions();

	/**
	 * With initializeState true the "initialize_state" extra SplashActivity passes is honoured: the
	 * hook then runs once, after the first resume, when the content and its fragments exist.
	 */
	protected void onCreate(Bundle savedInstanceState, boolean initializeState) {
		super.onCreate(savedInstanceState);
		try { General.Log.v(); } catch (Exception ex) {}

		// Both the caller's flag and the intent extra must be true; a missing extra counts as
		// false.
		mInitializeState = initializeState && getIntent().getBooleanExtra("initialize_state", false);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The flag is cleared before the hook runs, so a later resume does not run it again.
		if (mInitializeState) {
			mInitializeState = false;
			runInitializeState();
		}
	}

	private void runInitializeState() {
		// Marked before the hook runs, so a later configuration result for which
		// setMAMSApplication returns false does not run it again.
		mStateInitialized = true;
		onInitializeState();
	}

	/**
	 * Forgets this run's state: the next configuration result initializes the state again, and the
	 * open dialog and the wake lock are let go.
	 */
	public void resetState() {
		try { General.Log.v(); } catch (Exception ex) {}

		mStateInitialized = false;
		closeDialog();
		releaseWakeLocks();
	}

	// Configuration

	public void getMAMSApplication(IMAMSModelCallback callback) {
		try { General.Log.v(); } catch (Exception ex) {}

		// The request URL is the custom or stored configuration URL plus the settings query; when
		// no URL is stored, the adapter is handed null.
		new MAMSModelAdapter(callback).get(resolveMAMSURL(getBaseContext(), getString(R.string.applicationSettingsQuery)));
	}

	/**
	 * A changed configuration, or the first one after resetState, runs the initialize-state hook.
	 */
	@Override
	public void onMAMSApplicationResult(String mamsApplication) {
		try { General.Log.v(); } catch (Exception ex) {}

		// Null results are ignored. For a non-null result setMAMSApplication always runs first, so
		// the configuration is stored even when only the state flag triggers the hook; once the
		// flag is set, only a true return runs it.
		if (mamsApplication != null && (LocalModel.setMAMSApplication(mamsApplication) || !mStateInitialized)) {
			runInitializeState();
		}
	}

	@Override
	public void onMAMSApplicationException(Exception e) {
		// A failure is only logged, and the state hook does not run.
		try { General.Log.w(e.getMessage()); } catch (Exception ex) {}
	}

	/**
	 * The custom configuration URL when one is set, else the stored configuration URL (null when
	 * none is stored).
	 */
	public static String resolveMAMSURL(Context context) {
		// An empty custom URL counts as unset, the same as a missing one.
		String url = LocalModel.getSharedPreference(MAMS_CUSTOM_URL, null);
		return TextUtils.isEmpty(url) ? LocalModel.getMAMSURL(null) : url;
	}

	public static String resolveMAMSURL(Context context, String query) {
		String url = resolveMAMSURL(context);
		// A missing URL stays null rather than becoming the query alone; otherwise the query is
		// appended as is.
		return url == null ? null : url + query;
	}

	/**
	 * The host is prepended as stored, with no separator added between host and query; the devices
	 * and events helpers work the same way.
	 */
	public static String resolveMAMSAppContentHost(String query) {
		return LocalModel.getMAMSAppContentHost("") + query;
	}

	public static String resolveMAMSAppDevicesHost(String query) {
		return LocalModel.getMAMSAppDevicesHost("") + query;
	}

	public static String resolveMAMSAppEventsHost(String query) {
		return LocalModel.getMAMSAppEventsHost("") + query;
	}

	/**
	 * Adds the locale, the app version and the authentication token the way ClipTask does for its
	 * own requests; a guest sends no token.
	 */
	public static String authenticateURL(String url) {
		try {
			// Each parameter is added only when it is absent, so calling this twice does not
			// duplicate them; the language check is case-sensitive, while the version check
			// ignores case.
			if (!url.contains("http_accept_language")) url = addQuery(url, "http_accept_language", LocalModel.getLocale());
			if (!url.toLowerCase().contains("app_version")) url = addQuery(url, "app_version", LocalModel.getFullAppVersion());
			String authToken = LocalModel.getSharedPreference(LocalModel.AUTHENTICATION_TOKEN_PREFERENCE, null);
			if (authToken != null && !authToken.equals("guest")) url = addQuery(url, "auth_token", authToken);
		} catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception e) {} }
		// If a step throws, for example because URLEncoder gets a null locale, the parameters
		// added before it are kept and the rest are skipped.
		return url;
	}

	private static String addQuery(String url, String key, String value) throws Exception {
		// Joins with & when the URL already has a query and with ? otherwise, and form-encodes the
		// value: "/a?x=1" with key "q" and value "a b" gives "/a?x=1&q=a+b", while "/a" gives
		// "/a?q=a+b".
		return String.format("%s%s%s=%s", url, url.contains("?") ? "&" : "?", key, URLEncoder.encode(value, "UTF-8"));
	}

	public static boolean isCarUIMode(Context context) {
		// True only when the current UI mode type is car.
		return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
	}

	// Events

	/**
	 * Posts one event to the events host: a JSON object of the name/value pairs given. Nothing is
	 * thrown; a failed post is kept by EventTask and sent with the next app start.
	 */
	private static void postEvent(String name, Object... fields) {
		try {
			JSONObject event = new JSONObject();
			// The fields are read as name/value pairs, and a trailing name without a value is
			// dropped: with three fields only the first pair is posted.
			for (int i = 0; i + 1 < fields.length; i += 2) {
				// Enum values go in as their toString text and other values go in as given; a null
				// value removes the key rather than storing JSON null.
				event.put((String) fields[i], fields[i + 1] instanceof Enum ? fields[i + 1].toString() : fields[i + 1]);
			}
			// The adapter gets no callback, so the outcome is not reported here; any exception
			// while building or posting is only logged.
			new EventModelAdapter(null).post(resolveMAMSAppEventsHost(String.format(EVENT_QUERY, name)), event.toString());
		} catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception e) {} }
	}

	public void eventAppStart() {
		postEvent("app_start");

		// Events kept after failed posts go up once per start; EventTask clears them on success.
		String cachedEvents = LocalModel.getCachedEvents();
		// The cached events must be JSON array text; they are wrapped as an "events" member and
		// posted under the name "cached", with an extra false argument to the adapter.
		if (cachedEvents != null) {
			try {
				new EventModelAdapter(null).post(resolveMAMSAppEventsHost(String.format(EVENT_QUERY, "cached")), new JSONObject().put("events", new JSONArray(cachedEvents)).toString(), false);
			} catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception e) {} }
		}
	}

	public void eventAppStartFocus() { postEvent("app_start_focus"); }

	public void eventAppStopFocus() { postEvent("app_stop_focus"); }

	public void eventAppStop() { postEvent("app_stop"); }

	public void eventAppError(String code, String reason) { postEvent("app_error", "code", code, "reason", reason); }

	public void eventAlarmSound(String time24) { postEvent("alarm_sound", "time", time24); }

	public void eventButtonClick(String button) { postEvent("button_click", "button", button); }

	/**
	 * Boolean and int values are stored as JSON booleans and numbers, and strings as strings.
	 */
	public void eventMenuOpen(String station, boolean automatic) { postEvent("menu_open", "station_code", station, "automatic", automatic); }

	public void eventMenuItemSelected(String station, boolean automatic, String title, int section, int position) {
		postEvent("menu_item_selected", "station_code", station, "automatic", automatic, "title", title, "section", section, "position", position);
	}

	public void eventPodcastView() { postEvent("podcast_view"); }

	public void eventPodcastStart(String showId, String category, String title, String titlePubDate, String pubDate, String seconds, String feedCode, String url, String showURL) {
		postEvent("podcast_start", "show_id", showId, "category", category, "title", title, "title_pub_date", titlePubDate, "pub_date", pubDate, "seconds", seconds, "feed_code", feedCode, "url", url, "show_url", showURL);
	}

	public void eventPodcastStop(String showId, String category, String title, String titlePubDate, String pubDate, String seconds, String playedSeconds, AudioStopReason reason, String errorCode, String errorMessage, String feedCode, String url, String showURL) {
		// The stop reason enum is sent as its toString text.
		postEvent("podcast_stop", "show_id", showId, "category", category, "title", title, "title_pub_date", titlePubDate, "pub_date", pubDate, "seconds", seconds, "played_seconds", playedSeconds, "reason", reason, "error_code", errorCode, "error_message", errorMessage, "feed_code", feedCode, "url", url, "show_url", showURL);
	}

	public void eventSongStart(String clipId, String playlistId, AudioStartReason reason, String station, String sampleOnly) {
		postEvent("song_start", "clip_id", clipId, "playlist_id", playlistId, "reason", reason, "station_code", station, "sample_only", sampleOnly);
	}

	public void eventSongStop(String clipId, String playlistId, AudioStopReason reason, String station, String errorCode, String errorMessage) {
		postEvent("song_stop", "clip_id", clipId, "playlist_id", playlistId, "reason", reason, "station_code", station, "error_code", errorCode, "error_message", errorMessage);
	}

	public void eventStreamStartRequest() { postEvent("stream_start_request"); }

	public void eventStreamStart(AudioStartReason reason, String station) { postEvent("stream_start", "reason", reason, "station_code", station); }

	public void eventStreamStop(AudioStopReason reason, String station, String errorCode, String errorMessage) {
		postEvent("stream_stop", "reason", reason, "station_code", station, "error_code", errorCode, "error_message", errorMessage);
	}

	public void eventRadioStart(AudioStartReason reason, String station) { postEvent("radio_start", "reason", reason, "station_code", station); }

	public void eventRadioStop(AudioStopReason reason, String station, String errorCode, String errorMessage) {
		postEvent("radio_stop", "reason", reason, "station_code", station, "error_code", errorCode, "error_message", errorMessage);
	}

	public void eventPrerollPlayed(String station, String provider, String adId, boolean completed) {
		postEvent("preroll_played", "station_code", station, "provider", provider, "ad_id", adId, "completed", completed);
	}

	public void eventPrerollClickThrough(String station, String provider, String adId, String url) {
		postEvent("preroll_click_through", "station_code", station, "provider", provider, "ad_id", adId, "url", url);
	}

	public void eventInterstitialShow(String provider, String feedCode, String adUnitId, String keywords) {
		postEvent("interstitial_show", "provider", provider, "feed_code", feedCode, "ad_unit_id", adUnitId, "keywords", keywords);
	}

	public void eventInterstitialFollow(String provider, String feedCode, String adUnitId, String keywords) {
		postEvent("interstitial_follow", "provider", provider, "feed_code", feedCode, "ad_unit_id", adUnitId, "keywords", keywords);
	}

	public void eventInterstitialClose(String provider, String feedCode, String adUnitId, String keywords) {
		postEvent("interstitial_close", "provider", provider, "feed_code", feedCode, "ad_unit_id", adUnitId, "keywords", keywords);
	}

	public void eventStationGuideStart() { postEvent("station_guide_start"); }

	public void eventStationGuideStop() { postEvent("station_guide_stop"); }

	public void eventInAppMessageSelected(String messageId) { postEvent("in_app_message_selected", "message_id", messageId); }

	public void eventInAppMessageCancelled(String messageId) { postEvent("in_app_message_cancelled", "message_id", messageId); }

	public void eventStreamSwitchingStreamStart(String station) { postEvent("stream_switching_stream_start", "station_code", station); }

	public void eventStreamSwitchingStreamStop(AudioStopReason reason, String station, String errorCode, String errorMessage) {
		postEvent("stream_switching_stream_stop", "reason", reason, "station_code", station, "error_code", errorCode, "error_message", errorMessage);
	}

	public void eventStreamSwitchingSwitchAudio(String station, String audioId, String startTime, String duration, boolean user, boolean downloaded) {
		postEvent("stream_switching_switch_audio", "station_code", station, "audio_id", audioId, "start_time", startTime, "duration", duration, "user", user, "downloaded", downloaded);
	}

	public void eventStreamSwitchingShareAudio(String audioId, String method, String message, String error) {
		postEvent("stream_switching_share_audio", "audio_id", audioId, "method", method, "message", message, "error", error);
	}

	public void eventStreamSwitchingSelectFavorite(String audioId) { postEvent("stream_switching_select_favorite", "audio_id", audioId); }

	public void eventStreamSwitchingPurchaseSong(String audioId, String url) { postEvent("stream_switching_purchase_song", "audio_id", audioId, "url", url); }

	public void eventStreamSwitchingRequestLyrics(String audioId, String url) { postEvent("stream_switching_request_lyrics", "audio_id", audioId, "url", url); }

	public void eventStreamSwitchingSelectGenres(String genres) { postEvent("stream_switching_select_genres", "genres", genres); }

	public void eventStreamSwitchingSelectMedlyMode(String startOffset, String endOffset) {
		postEvent("stream_switching_select_medly_mode", "start_offset", startOffset, "end_offset", endOffset);
	}

	public void eventStreamSwitchingIncorrectAudio(String feedCode, String audioId, String startTime, String reasonCode, String reason, boolean downloaded) {
		postEvent("stream_switching_incorrect_audio", "feed_code", feedCode, "audio_id", audioId, "start_time", startTime, "reason_code", reasonCode, "reason", reason, "downloaded", downloaded);
	}

	/**
	 * A tag for the Localytics measurement service, not for the events host (which gets its own
	 * events, e.g. eventMenuItemSelected after a drawer item's tag). Localytics is off in this build
	 * (localyticsApplicationKey is empty, see LocalModel), so the tag is only logged.
	 */
	public void tagLocalyticsEvent(String event) {
		try { General.Log.v(event); } catch (Exception ex) {}
	}

	// Impressions

	public void flushFeedImpressions() {
		// The stored impressions are cleared whenever postImpressions returns true, which happens
		// once the post has been handed off, whatever the server's reply.
		if (postImpressions("feed_impressions", LocalModel.getFeedImpressions())) LocalModel.setFeedImpressions(null);
		onFlushedFeedImpressions();
	}

	public void flushPodcastShowImpressions() {
		if (postImpressions("podcast_show_impressions", LocalModel.getPodcastShowImpressions())) LocalModel.setPodcastShowImpressions(null);
	}

	public void flushPodcastEpisodeImpressions() {
		if (postImpressions("podcast_episode_impressions", LocalModel.getPodcastEpisodeImpressions())) LocalModel.setPodcastEpisodeImpressions(null);
	}

	/** Posts the stored impressions (JSON text) as the event's "impressions"; false when none are stored. */
	private static boolean postImpressions(String name, String impressions) {
		// Null or empty text posts nothing and returns false, so the stored value is left alone.
		if (TextUtils.isEmpty(impressions)) return false;
		try {
			// Parsed JSON goes in as a structured value, so "[1,2]" becomes an array; text that
			// makes the tokener throw is sent as a plain string instead.
			postEvent(name, "impressions", new JSONTokener(impressions).nextValue());
		} catch (Exception ex) {
			postEvent(name, "impressions", impressions);
		}
		return true;
	}

	// Dialogs

	/** The dialog shown last is the one onDismissDialog closes. */
	private void show(AlertDialog.Builder builder) {
		// builder.show() creates and displays the dialog in one step.
		mDialog = builder.show();
	}

	private void closeDialog() {
		// The dialog is dismissed only when it is still showing; the reference is cleared either
		// way.
		if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
		mDialog = null;
	}

	public void onDismissDialog() {
		try { General.Log.v(); } catch (Exception ex) {}

		closeDialog();
	}

	/**
	 * A button is shown only when its text is given; its listener (may be null) gets the button.
	 */
	public void onGeneralDialog(boolean htmlMessage, Drawable icon, String title, String message, View view, String positiveText, boolean cancelable, boolean canceledOnTouchOutside, View.OnClickListener positiveListener, String negativeText, View.OnClickListener negativeListener) {
		try { General.Log.v(title); } catch (Exception ex) {}

		// HTML is parsed only when it is requested and the message is non-null.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(icon).setTitle(title).setMessage(htmlMessage && message != null ? Html.fromHtml(message) : message).setView(view).setCancelable(cancelable);
		if (positiveText != null) builder.setPositiveButton(positiveText, buttonListener(positiveListener));
		if (negativeText != null) builder.setNegativeButton(negativeText, buttonListener(negativeListener));
		show(builder);
		// Set after show, on the dialog just created, because the builder has no such option.
		mDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
	}

	private DialogInterface.OnClickListener buttonListener(final View.OnClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getButton(which) turns the positive or negative constant into the actual button
				// view, which is handed to the View listener.
				if (listener != null) listener.onClick(((AlertDialog) dialog).getButton(which));
			}
		};
	}

	public void onGeneralEditTextDialog(final IGeneralEditTextDialogCallback callback, String title, String message, String text) {
		try { General.Log.v(title); } catch (Exception ex) {}

		// The field starts with the given text, and the callback receives whatever it holds when
		// OK is pressed.
		final EditText editText = new EditText(this);
		editText.setText(text);
		show(new AlertDialog.Builder(this).setTitle(title).setMessage(message).setView(editText)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onEditText(editText.getText().toString());
					}
				})
				.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelEditText();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.onCancelEditText();
					}
				}));
	}

	public void onGeneralErrorDialog(String title, String message) {
		// The only button is OK, placed as the negative button with no listener, so it just closes
		// the dialog; Back and an outside touch cancel it too.
		onGeneralDialog(false, null, title, message, null, null, true, true, null, getString(R.string.action_ok), null);
	}

	public void onGeneralErrorDialog(String message) {
		onGeneralErrorDialog(getString(R.string.general_oops_title), message);
	}

	public void onGeneralConnectionErrorDialog() {
		onGeneralErrorDialog(getString(R.string.general_sorry_title), "No network connection is available. Please check your connection and try again.");
	}

	public void onExceptionDialog(Exception ex) {
		// Falls back to the generic message when the exception has none.
		onGeneralErrorDialog(getString(R.string.general_oops_title), ex.getMessage() != null ? ex.getMessage() : getString(R.string.general_oops_message));
	}

	/** A retryable alert offers Try Again, which calls onRetryable(number). */
	public void alertDialog(String title, String message, int iconResource, boolean retryable, final int number) {
		try { General.Log.v(title); } catch (Exception ex) {}

		// A plain alert has a single OK button; a retryable one has Cancel and Try Again. Neither
		// OK nor Cancel has a listener, so they only close the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(iconResource).setTitle(title).setMessage(message).setNegativeButton(retryable ? R.string.action_cancel : R.string.action_ok, null);
		if (retryable) {
			builder.setPositiveButton(R.string.action_try_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onRetryable(number);
				}
			});
		}
		show(builder);
	}

	public void showToast(String text, boolean longDuration) {
		Toast.makeText(this, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	// Audio focus, wake lock, system

	private AudioManager.OnAudioFocusChangeListener audioFocusListener() {
		// Focus changes reach the activity only when a subclass implements the listener; otherwise
		// null is passed and no changes are reported.
		return this instanceof AudioManager.OnAudioFocusChangeListener ? (AudioManager.OnAudioFocusChangeListener) this : null;
	}

	public boolean requestAudioFocus(int durationHint) {
		try { General.Log.v(); } catch (Exception ex) {}

		// Requests focus for the music stream; the result is true only for
		// AUDIOFOCUS_REQUEST_GRANTED.
		return ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(audioFocusListener(), AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void abandonAudioFocus() {
		try { General.Log.v(); } catch (Exception ex) {}

		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener());
	}

	/** True while the audio service's stored player mode is a playing one. */
	public boolean isStreaming() {
		// A missing preference falls back to the default, which matches none of the prefixed
		// states, so the result is false.
		String mode = LocalModel.getSharedPreference(PLAYER_MODE, "");
		// These five states count as playing; the stored value must equal the prefix plus one of
		// them exactly, and any other suffix gives false.
		for (String playing : new String[] {"STARTED", "ALREADY_STARTED", "RESUMED", "RETRYING", "BACKGROUND"}) {
			if (mode.equals(PLAYER_MODE_PREFIX + playing)) return true;
		}
		return false;
	}

	/** Wakes the screen and keeps it on for the given milliseconds (the alarm). */
	public void aquireWakeLock(int milliseconds) {
		try { General.Log.v(); } catch (Exception ex) {}

		// An earlier lock is released first, so this field holds at most one lock.
		releaseWakeLocks();
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
		// SCREEN_BRIGHT_WAKE_LOCK keeps it at full brightness.
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "LibraryActivity:alarm");
		// The timeout lets the lock lapse on its own: 60000 keeps the screen on for one minute
		// unless releaseWakeLocks runs first.
		mWakeLock.acquire(milliseconds);
	}

	public void releaseWakeLocks() {
		// Calling release on a lock whose timeout has already expired would throw, and the isHeld
		// check avoids that; the field is cleared in every case.
		if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
		mWakeLock = null;
	}

	/**
	 * The push registration id: this install's Firebase Cloud Messaging token. Null until Firebase
	 * has issued one, or when Firebase is not set up in this process.
	 */
	public String getRegistrationId() {
		try {
			// Exceptions are logged and turned into null instead of reaching the caller.
			return FirebaseInstanceId.getInstance().getToken();
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception e) {}
			return null;
		}
	}

	/**
	 * The configuration's external behaviour handler page runs in a hidden WebView for the life of
	 * the activity; the "clip-api:" links it opens are the app's custom URL commands.
	 */
	public void initializeWebExternalBehavior(final Activity activity) {
		try { General.Log.v(); } catch (Exception ex) {}

		// Nothing happens while the configuration has the behaviour switched off.
		if (LocalModel.webExternalBehaviorEnabled()) {
			if (mWebExternalBehaviorView == null) {
				// The view is built with the activity passed in, which need not be this one.
				mWebExternalBehaviorView = new WebView(activity);
				mWebExternalBehaviorView.getSettings().setJavaScriptEnabled(true);
				mWebExternalBehaviorView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Only clip-api: links, matched without regard to case after trimming, are
						// taken over; any other link loads in the hidden view as usual.
						if (!url.toLowerCase().trim().startsWith("clip-api:")) return false;
						((MainActivity) activity).openCustomURL(StationFeedStartSource.START_SOURCE_URL, url.trim(), true);
						// Returning true stops the WebView from loading the link itself; the
						// activity passed in must be a MainActivity, or the cast above throws.
						return true;
					}
				});
			}
			// Reloads on every call, including when the view already existed.
			mWebExternalBehaviorView.loadUrl(LocalModel.getMAMSWebExternalBehaviorURL());
		}
	}

	// Caches

	public static void trimSharedPhotoCache(Context context) { General.emptyDirectory(LocalModel.getSharedPhotoCacheDirectory(context)); }

	/**
	 * Each trim empties one whole shared cache directory; trimSharedCache empties the web cache.
	 */
	public static void trimSharedVideoCache(Context context) { General.emptyDirectory(LocalModel.getSharedVideoCacheDirectory(context)); }

	public static void trimSharedAudioCache(Context context) { General.emptyDirectory(LocalModel.getSharedAudioCacheDirectory(context)); }

	public static void trimSharedCache(Context context) { General.emptyDirectory(LocalModel.getSharedWebCacheDirectory(context)); }

	/** The materialized clips kept from before are dropped, so a clip is materialized afresh. */
	public void expireMaterializedClipCache() {
		try { General.Log.v(); } catch (Exception ex) {}

		// Both stored forms of the materialized clips are cleared together.
		LocalModel.setMaterializedClips(null);
		LocalModel.setMaterializedClipsList(null);
	}
}
