/*
 * Runs a WebView that loads a polling URL built from station codes or genres, and turns
 * navigations to clip-api: URLs into calls on subclass hooks or on the main activity. It also
 * keeps one timer per feed number on a Handler, which calls onFeedExpiringSoon when a now-playing
 * item's audio_end_time passes. The WebView is created in onViewCreated and starts blank. poll and
 * pollGenres reload it only when the URL they build differs from mInitialURL, and onDestroyView
 * cancels every timer before destroying the WebView. mInitialURL also serves the SSL-error path,
 * which reloads it once the failed page finishes, and mLastInAppMessageId ties a shown in-app
 * message to its single cancel event.
 */
package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;
import com.miravo.library.utility.TopicReset;
import com.miravo.library.utility.TopicUpdate;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Subclasses implement the five hooks below; the WebView client and the timers call them on the
 * thread that runs those callbacks.
 */
public abstract class BaseWebPollingFragment extends BaseFragment {

	/**
	 * Created lazily by getExpiringSoonHandler; a no-argument Handler binds to the Looper of the
	 * thread that first asks for it.
	 */
	private Handler mFeedExpiringSoonHandler;
	/**
	 * Maps each feed number to its one pending runnable, so that a later schedule or stop can find
	 * and cancel that runnable.
	 */
	private HashMap<Integer,Runnable> mFeedExpiringSoonRunnables;

	/**
	 * loadCustomURL compares the command parsed from a clip-api URL against these names with exact
	 * equals.
	 */
	public final static String CUSTOM_URL_CLIPSTREAM_EXPIRED = "clipstream-expired";
	public final static String CUSTOM_URL_DISPLAY_IN_APP_MESSAGE = "display-in-app-message";
	public final static String CUSTOM_URL_TOPIC_RESET = "topic-reset";
	public final static String CUSTOM_URL_TOPIC_SOFT_RESET = "topic-soft-reset";
	public final static String CUSTOM_URL_TOPIC_UPDATED = "topic-updated";

	/**
	 * Set when a message is shown and cleared on select or cancel, so each shown message sends at
	 * most one cancel event.
	 */
	private String mLastInAppMessageId = null;

	private WebView mWebView;
	/**
	 * The last URL given to loadURL, where null means the blank page; loadURL uses it to skip
	 * reloads, and onPageFinished reloads it after an SSL error.
	 */
	private String mInitialURL = null;
	/**
	 * Set by onReceivedSslError and consumed by the next onPageFinished.
	 */
	private boolean mSSLErrorReceived = false;

	//------------------------------------------------------------------------------------------------------
	// ABSTRACT METHODS
	//------------------------------------------------------------------------------------------------------

	abstract protected void onFeedExpiringSoon(int feedNumber, Long fallbackSeconds);

	/**
	 * Receives the comma-split values of the station_code argument, in the order they appear in
	 * the URL.
	 */
	abstract protected void onFeedExpired(String[] stationCodes);

	/**
	 * Built from the topic-updated arguments; any argument missing from the URL arrives here as
	 * null.
	 */
	abstract protected void onTopicUpdated(TopicUpdate topicUpdate);

	/**
	 * onTopicReset and onTopicSoftReset receive TopicReset objects built from the same arguments
	 * in the same way; only the hook that is called differs.
	 */
	abstract protected void onTopicReset(TopicReset topicReset);

	abstract protected void onTopicSoftReset(TopicReset topicReset);

	//------------------------------------------------------------------------------------------------------
	// LIFE CYCLE
	//------------------------------------------------------------------------------------------------------

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The base view setup runs first, then initialize creates the WebView and loads the blank
		// page.
		super.onViewCreated(view, savedInstanceState);

		try	{ General.Log.v(); } catch (Exception ex) {}

		initialize();
	}

	@Override
	public void onDestroyView() {
		// Timers are cancelled before the WebView goes away, so no posted runnable can call
		// onFeedExpiringSoon after the view is torn down.
		stopMonitoringExpiringSoon();
		if (mWebView != null) {
			// Loading is stopped before destroy; the field is then cleared so this fragment no
			// longer holds the destroyed instance.
			mWebView.stopLoading();
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroyView();
	}

	//------------------------------------------------------------------------------------------------------
	// INITIALIZATION
	//------------------------------------------------------------------------------------------------------

	private void initialize() {
		try	{ General.Log.v(); } catch (Exception ex) {}

		// The WebView is built with the main activity as its context; this class never adds it to
		// a layout.
		mWebView = new WebView(getMainActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// 1024*1024*8 = 8388608 bytes, an 8 MiB cap for the application cache stored in the shared
		// web cache directory.
		mWebView.getSettings().setAppCacheMaxSize(1024*1024*8);
		mWebView.getSettings().setAppCachePath(LocalModel.getSharedWebCacheDirectory(LocalModel.getContext()).getAbsolutePath());
		mWebView.getSettings().setAppCacheEnabled(true);
		// LOAD_DEFAULT lets the HTTP cache headers decide whether a cached copy is used.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setDomStorageEnabled(true);

		// WebView Client
		mWebView.setWebViewClient(new BaseWebViewClient());

		// Clear it for Now
		loadURL(null);
	}

	/**
	 * Inner class, so it reads and writes the outer mSSLErrorReceived and mInitialURL directly.
	 */
	private class BaseWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The error is only passed to logging; nothing is retried here.
			try	{ General.Log.e(); }		catch (Exception ex) {}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			try	{ General.Log.w(); }		catch (Exception ex) {}
			// cancel() refuses the page with the certificate error; the flag makes the next
			// onPageFinished load mInitialURL again.
			handler.cancel();
			mSSLErrorReceived = true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try	{ General.Log.v(url); }		catch (Exception ex) {}

			// Returning false lets the WebView load ordinary URLs itself; clip-api URLs are
			// consumed, because loadCustomURL returns true.
			return isCustomURL(url) ? loadCustomURL(url) : false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			super.onPageStarted(view, url, icon);

			try	{ General.Log.v(url); }		catch (Exception ex) {}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			try	{ General.Log.v(url); }		catch (Exception ex) {}

			if (mSSLErrorReceived) {
				// The flag can only be true here, so this sets it to false before the reload; each
				// SSL error leads to one reload of mInitialURL.
				mSSLErrorReceived = !mSSLErrorReceived;
				mWebView.loadUrl(mInitialURL);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private boolean isCustomURL(String url) {
		try	{ General.Log.v(url); }		catch (Exception ex) {}
		// Lower-casing and trimming let a value such as " CLIP-API:topic-reset" still match the
		// prefix.
		url = url.toLowerCase().trim();
		return url.startsWith("clip-api:");
	}

	//------------------------------------------------------------------------------------------------------
	// FEED MONITORING (EXPIRATION)
	//------------------------------------------------------------------------------------------------------

	public void startMonitoringExpiringSoon(JSONObject station, JSONObject nowPlaying) {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		// The public overload always uses feed 0, the first feed in the log messages, which print
		// feedNumber+1.
		startMonitoringExpiringSoon(0, station, nowPlaying);
	}

	protected void startMonitoringExpiringSoon(final int feedNumber, JSONObject station, JSONObject nowPlaying) {
		try	{ General.Log.v(); }		catch (Exception ex) {}

		// Initialize Variables
		final String stationName = General.getText(station,"name");
		final String stationFallbackTime = General.getText(station,"now_playing_fallback_time");
		// With no fallback time the method returns before removeExpiringSoonItem, so a timer
		// already pending for this feed stays in place.
		if (stationFallbackTime == null || stationFallbackTime.isEmpty()) return;

		// Start/Restart the Monitor
		try {
			// Determine Time Left
			final long nowPlayingTimeLeftMillis = getMillisLeftUntilExpiration(nowPlaying);

			// Start Monitoring
			removeExpiringSoonItem(feedNumber);
			// An end time 5 seconds in the past gives about -5000, so the feed is logged as
			// disabled and nothing is posted.
			if (nowPlayingTimeLeftMillis <= 0) {
				try	{ General.Log.e(String.format("[Feed %d] Monitor expiration is disabled for \"%s\"",(feedNumber+1),stationName)); } catch (Exception ex) {}
				return;
			}

			// Start Monitor
			Runnable feedExpiringSoonRunnable = new Runnable() {
				@Override
				public void run() {
					try	{ General.Log.w(String.format("[Feed %d] Monitor expired with a fallback time of %s seconds for \"%s\"]",(feedNumber+1),stationFallbackTime,stationName)); } catch (Exception ex) {}
					// The fallback string is read as seconds and passed on as milliseconds: "30"
					// becomes 30000.
					onFeedExpiringSoon(feedNumber,Long.parseLong(stationFallbackTime)*1000L); // Fallback Time (in MS)
				}
			};
			// The runnable goes into the map before it is posted, so stopMonitoringExpiringSoon
			// and the next schedule for this feed can cancel it.
			getExpiringSoonRunnables().put(feedNumber,feedExpiringSoonRunnable);
			// The delay is the remaining time itself: an end time 90 seconds ahead fires the
			// runnable after about 90000 ms.
			getExpiringSoonHandler().postDelayed(feedExpiringSoonRunnable,nowPlayingTimeLeftMillis);

			// Monitor is Started
			try	{ General.Log.i(String.format("[Feed %d] Monitor expiration in %s seconds is enabled for \"%s\"",(feedNumber+1),String.valueOf(nowPlayingTimeLeftMillis/1000L),stationName)); } catch (Exception ex) {}
		
		// There was a Problem
		} catch (Exception ex) {
			// A failure while scheduling is only logged; the earlier timer for this feed may
			// already have been removed by then.
			try	{ General.Log.w(ex.getMessage()); } catch (Exception exx) {}
		}
	}

	/**
	 * Cancels every pending feed timer and empties the map; onDestroyView calls it, and it can
	 * also be called from outside.
	 */
	public void stopMonitoringExpiringSoon() {
		try	{ General.Log.v(); }		catch (Exception ex) {}

		// Initialize Variables
		try {
			// Remove Monitors (iterate over a copy of the keys, since removal modifies the map)
			Iterator<Integer> expiringSoonRunnableIterator = new ArrayList<Integer>(getExpiringSoonRunnables().keySet()).iterator();
			while (expiringSoonRunnableIterator.hasNext()) removeExpiringSoonItem(expiringSoonRunnableIterator.next());
		} catch (Exception ex) {}
	}

	private void removeExpiringSoonItem(int feedNumber) {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		// remove() hands back the stored runnable, so the map entry and the pending post on the
		// Handler are dropped together; exceptions are only logged.
		try	{ getExpiringSoonHandler().removeCallbacks(getExpiringSoonRunnables().remove(feedNumber)); } catch (Exception ex) {try	{ General.Log.w(ex.getMessage()); } catch (Exception exx) {}}
	}

	private Handler getExpiringSoonHandler() {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		// Lazily creates the Handler and caches it in the field, so every timer is posted to the
		// same Handler.
		return mFeedExpiringSoonHandler = (mFeedExpiringSoonHandler == null) ? new Handler() : mFeedExpiringSoonHandler;
	}

	private HashMap<Integer,Runnable> getExpiringSoonRunnables() {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		// Lazily creates the map and caches it, so callers never see a null map.
		return mFeedExpiringSoonRunnables = (mFeedExpiringSoonRunnables == null) ? new HashMap<Integer,Runnable>() : mFeedExpiringSoonRunnables;
	}

	/**
	 * The result is in milliseconds. It is -1 when nowPlaying is null, when
	 * audio_end_time is missing, empty or the literal "null", or when parsing fails. An end time
	 * 90 seconds ahead gives about 90000, and a past end time gives a negative value.
	 */
	private static long getMillisLeftUntilExpiration(JSONObject nowPlaying) {
		try	{ General.Log.v(); }		catch (Exception ex) {}

		// Initialize Variables
		long timeLeftInMillis = -1;
		if (nowPlaying == null) return timeLeftInMillis;

		// Determine Time Left
		try {
			// The pattern takes T and Z as literal characters, and the UTC time zone makes the
			// trailing Z count as UTC. Locale.US keeps the parse independent of the device locale.
			final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			final String nowPlayingEndTime = General.getText(nowPlaying,"audio_end_time");
			// The literal string "null" is treated as missing, as is an empty value.
			if (nowPlayingEndTime == null || nowPlayingEndTime.equals("null") || nowPlayingEndTime.isEmpty()) return timeLeftInMillis;
			final Date validUntilDate = timeFormat.parse(nowPlayingEndTime);
			final Date currentTime = new Date(System.currentTimeMillis());
			// The end instant minus the current instant, in milliseconds; a past end time gives a
			// negative result.
			timeLeftInMillis = (validUntilDate.getTime()-currentTime.getTime());
		} catch (Exception ex) {try{General.Log.w(ex.getMessage());}catch(Exception exx){}}

		// Return Time Left
		return timeLeftInMillis;
	}

	//------------------------------------------------------------------------------------------------------
	// CUSTOM URL
	//------------------------------------------------------------------------------------------------------

	@SuppressLint("DefaultLocale")
	private boolean loadCustomURL(String customURL) {
		try	{ General.Log.v(customURL); }		catch (Exception ex) {}

		// Get Command
		String parsedAPICommand = Network.parseURLCommand(customURL);

		// Handle the Command
		if (parsedAPICommand.equals(CUSTOM_URL_CLIPSTREAM_EXPIRED)) {
			customURLClipStreamExpired(customURL);

		} else if (parsedAPICommand.equals(CUSTOM_URL_DISPLAY_IN_APP_MESSAGE)) {
			customURLDisplayInAppMessage(customURL);

		// TOPIC RESET, TOPIC SOFT RESET, TOPIC UPDATED
		} else if (parsedAPICommand.equals(CUSTOM_URL_TOPIC_RESET)) {
			customUrlTopicReset(customURL);
		} else if (parsedAPICommand.equals(CUSTOM_URL_TOPIC_SOFT_RESET)) {
			customUrlTopicSoftReset(customURL);
		} else if (parsedAPICommand.equals(CUSTOM_URL_TOPIC_UPDATED)) {
			customURLTopicUpdated(customURL);

		} else if (parsedAPICommand.contains("open-feed")) {
			getMainActivity().openCustomURLCommandCustomFeed(StationFeedStartSource.START_SOURCE_URL, parsedAPICommand, customURL, true);

		} else if (parsedAPICommand.equals("open-external-site")) {
			customURLOpenExternalSite(customURL);

		} else if (parsedAPICommand.equals("media/audio")) {
			// Starts audio capture from the url and max_duration arguments.
			captureAudio(customURL);
		}

		// Always returns true, so shouldOverrideUrlLoading keeps the WebView from navigating to the
		// clip-api commands handled here.
		return true;
	}

	/**
	 * Opens the url argument in one of two ways, chosen by the browser argument.
	 */
	private void customURLOpenExternalSite(String customURL) {
		try	{ General.Log.v(); }		catch (Exception ex) {}

		// Initialize Variables
		Map<String,String> customURLParameters = Network.parseAndDecodeURLArguments(customURL);
		String externalURL = customURLParameters.get("url");
		String openInBrowserApp = customURLParameters.get("browser");
		// The browser argument is compared case-insensitively, so "YES" or "Yes" picks the
		// browser-app path, which passes no title.
		boolean customURLParameter_BrowserApp=(openInBrowserApp != null && openInBrowserApp.toLowerCase().equals("yes"));
		if (customURLParameter_BrowserApp) {
			getMainActivity().openCustomURLCommandOpenSite(externalURL, null, true, false);
		} else {
			String externalURLTitle = customURLParameters.get("title");
			// Any other browser value, or none, passes the title argument and the opposite pair of
			// boolean flags.
			getMainActivity().openCustomURLCommandOpenSite(externalURL, externalURLTitle,false,true);
		}
	}

	private void captureAudio(String customURL) {
		try	{ General.Log.v(); }		catch (Exception ex) {}

		// Parse the Custom URL
		try {
			// Only url and max_duration are copied from the arguments, and other keys are ignored;
			// auto_start is always the string "true".
			Bundle bundle = new Bundle();
			Map<String,String> customURLParameters = Network.parseAndDecodeURLArguments(customURL);
			for (Map.Entry<String, String> customURLParameter : customURLParameters.entrySet()) {
				// String.valueOf turns a null value into the string "null" rather than leaving the
				// key out.
				if (customURLParameter.getKey().equals("url")) { bundle.putString("url",String.valueOf(customURLParameter.getValue()));
				} else if (customURLParameter.getKey().equals("max_duration")) { bundle.putString("max_duration",String.valueOf(customURLParameter.getValue())); }
			}
			bundle.putString("auto_start",String.valueOf(true));
			getMainActivity().displayTalkBackFragment(bundle);
		} catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception exx) {} }
	}

	//------------------------------------------------------------------------------------------------------
	// EXTERNAL ACTIVITY
	//------------------------------------------------------------------------------------------------------

	private void loadExternalActivity(String externalURL) {
		try	{ General.Log.v(); }		catch (Exception ex) {}

		// Open the URL in a Separate Activity
		try {
			// resolveActivity checks that some app can handle the VIEW intent before it is
			// started; any exception, such as from a malformed URL, is dropped silently.
			Intent launchActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(externalURL));
			if (launchActivity.resolveActivity(LocalModel.getContext().getPackageManager()) != null) startActivity(launchActivity);
		} catch (Exception ex) {}
	}

	//------------------------------------------------------------------------------------------------------
	// --> FEED SUPPORT <--
	//------------------------------------------------------------------------------------------------------

	private void customURLClipStreamExpired(String customURL) {
		try	{ General.Log.v(); }	catch (Exception ex) {}

		// Notify Expired Feeds
		String stationCodesParameter = Network.parseAndDecodeURLArguments(customURL).get("station_code");
		// Without a station_code argument the hook is not called and impressions are not flushed.
		if (stationCodesParameter == null) return;
		// "A,B" gives ["A","B"]; values are not trimmed, so "A, B" gives " B" as the second code.
		String[] expiredStationCodes = stationCodesParameter.split(",");
		onFeedExpired(expiredStationCodes);

		// Commit Log for Expired Feeds and Flush Impressions
		for (String expiredStationCode : expiredStationCodes) {try{General.Log.d(String.format("Feed Expired: %s",expiredStationCode));}catch(Exception ex){}}
		// Impressions are flushed after the hook has handled the expired codes.
		getMainActivity().flushFeedImpressions();
	}

	//------------------------------------------------------------------------------------------------------
	// APPLICATION
	//------------------------------------------------------------------------------------------------------

	private void customURLDisplayInAppMessage(String customURL) {
		try	{ General.Log.v(); }	catch (Exception ex) {}
		String messageId = null;
		String linkURL = null;
		// The resource labels are defaults that the link_text and cancel_text arguments can
		// override.
		String linkText = getResources().getString(R.string.action_ok);
		String cancelText = getResources().getString(R.string.action_cancel);
		String messageContent = null;

		// Parse the Parameters (message_id, link_url, link_text, cancel_text, message_content)
		Map<String,String> customURLParameters = Network.parseAndDecodeURLArguments(customURL);
		for (Map.Entry<String, String> customURLParameter : customURLParameters.entrySet()) {
			if (customURLParameter.getKey().equals("message_id")) { messageId = customURLParameter.getValue();
			} else if (customURLParameter.getKey().equals("link_url")) { linkURL = customURLParameter.getValue();
			} else if (customURLParameter.getKey().equals("link_text")) { linkText = customURLParameter.getValue();
			} else if (customURLParameter.getKey().equals("cancel_text")) { cancelText = customURLParameter.getValue();
			} else if (customURLParameter.getKey().equals("message_content")) { messageContent = customURLParameter.getValue(); }
		}

		// If the Link URL is Not Provided, a Single "OK" Button is Shown
		inAppMessage(messageId, linkURL, (TextUtils.isEmpty(linkURL)) ? getResources().getString(R.string.action_ok) : linkText, cancelText, messageContent);
	}

	private void inAppMessage(final String messageId, final String linkURL, String linkText, String cancelText, String messageContent) {
		try	{ General.Log.d(); }	        catch (Exception ex) {}
		// If any of these is empty, nothing is shown and mLastInAppMessageId stays as it was; for
		// example, an empty cancel_text argument suppresses the message.
		if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(linkText) || TextUtils.isEmpty(cancelText) || TextUtils.isEmpty(messageContent)) return;
		mLastInAppMessageId = messageId;
		// With a link there are two buttons: one labelled linkText that selects the message and
		// opens the link, and one labelled cancelText that cancels it. Without a link there is a
		// single button labelled with the OK text, and it reports a selection with a null link.
		getMainActivity().onGeneralDialog(false, null, null, messageContent, null, (TextUtils.isEmpty(linkURL)) ? null : linkText, true, true, (TextUtils.isEmpty(linkURL)) ? null : new View.OnClickListener() {
			@Override
			public void onClick(View view) { try { General.Log.v(); } catch (Exception ex) {} onInAppMessageSelected(messageId,linkURL); }}, (TextUtils.isEmpty(linkURL)) ? linkText : cancelText, (TextUtils.isEmpty(linkURL)) ? new View.OnClickListener() {
			@Override
			public void onClick(View view) { try { General.Log.v(); } catch (Exception ex) {} onInAppMessageSelected(messageId,linkURL); }} : new View.OnClickListener() {
			@Override
			public void onClick(View view) { try { General.Log.v(); } catch (Exception ex) {} onInAppMessageCancelled(messageId); }});
	}

	private void onInAppMessageSelected(String messageId, String messageLinkOut) {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		// The selection event is always sent; the link then goes back through the clip-api command
		// handling or out to an external app.
		getMainActivity().eventInAppMessageSelected(messageId);
		if (messageLinkOut != null) {
			if (isCustomURL(messageLinkOut)) { loadCustomURL(messageLinkOut);
			} else { loadExternalActivity(messageLinkOut); }
		}
		// Clearing the pending id means a later cancel for this message sends no event.
		mLastInAppMessageId = null;
	}

	private void onInAppMessageCancelled(String messageId) {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		// The event reports the messageId passed in, but only while some message is still pending.
		if (!TextUtils.isEmpty(mLastInAppMessageId)) {
			getMainActivity().eventInAppMessageCancelled(messageId);
			mLastInAppMessageId = null;
		}
	}

	//------------------------------------------------------------------------------------------------------
	// TOPIC MONITORING (TOPIC RESET)
	//------------------------------------------------------------------------------------------------------

	private void customUrlTopicReset(String customURL) {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		Map<String,String> customURLParameters = Network.parseAndDecodeURLArguments(customURL);
		// Missing arguments pass null; the fourth argument is always false here.
		TopicReset topicReset = new TopicReset(customURLParameters.get("code"),customURLParameters.get("start_time"),customURLParameters.get("end_time"),false,customURLParameters.get("key"),customURLParameters.get("value"),customURLParameters.get("audio_id"),customURLParameters.get("playlist_id"));
		onTopicReset(topicReset);
	}

	private void customUrlTopicSoftReset(String customURL) {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		Map<String,String> customURLParameters = Network.parseAndDecodeURLArguments(customURL);
		TopicReset topicSoftReset = new TopicReset(customURLParameters.get("code"),customURLParameters.get("start_time"),customURLParameters.get("end_time"),false,customURLParameters.get("key"),customURLParameters.get("value"),customURLParameters.get("audio_id"),customURLParameters.get("playlist_id"));
		onTopicSoftReset(topicSoftReset);
	}

	//------------------------------------------------------------------------------------------------------
	// TOPIC UPDATE
	//------------------------------------------------------------------------------------------------------

	private void customURLTopicUpdated(String customURL) {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		Map<String,String> customURLParameters = Network.parseAndDecodeURLArguments(customURL);
		// Boolean.valueOf gives true only for "true" in any case; a missing commercial_free
		// argument gives false.
		TopicUpdate topicUpdate = new TopicUpdate(customURLParameters.get("domain"),customURLParameters.get("level"),customURLParameters.get("code"),Boolean.valueOf(customURLParameters.get("commercial_free")),null,customURLParameters.get("start_time"),null,customURLParameters.get("end_time"),false,customURLParameters.get("key"),customURLParameters.get("value"),customURLParameters.get("audio_id"),null,false,customURLParameters.get("playlist_id"));
		onTopicUpdated(topicUpdate);
	}

	//------------------------------------------------------------------------------------------------------
	// WEB VIEW INTERFACE
	//------------------------------------------------------------------------------------------------------

	private String initializePollURL(String stationCodes) {
		try	{ General.Log.v(); }		catch (Exception ex) {}

		// Initialize Variables
		String streamPollURLString = null;
		// Null or empty codes give a null URL, which loadURL shows as the blank page.
		if (stationCodes == null || stationCodes.isEmpty()) return streamPollURLString;

		try	{
			// The resource template is formatted with four URL-encoded values in this order:
			// station codes, "0", app key and device id. For example, "A,B" is encoded as "A%2CB".
			streamPollURLString = MainActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamPollQuery));
			streamPollURLString = String.format(streamPollURLString,
					URLEncoder.encode(stationCodes, "UTF-8"),
					URLEncoder.encode("0", "UTF-8"),
					URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
					URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")
			);
			// Authentication is applied to the fully formatted URL; any failure on the way yields
			// null and so the blank page.
			streamPollURLString = LibraryActivity.authenticateURL(streamPollURLString);
		} catch (Exception ex) { streamPollURLString = null; }

		return streamPollURLString;
	}

	private String initializePollGenresURL(String genres) {
		try	{ General.Log.v(); }		catch (Exception ex) {}

		// Initialize Variables
		String streamPollURLString = null;
		if (genres == null || genres.isEmpty()) return streamPollURLString;

		try	{
			// Same steps as initializePollURL, with the genres template and the genres string in
			// the first slot.
			streamPollURLString = MainActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamPollGenresQuery));
			streamPollURLString = String.format(streamPollURLString,
					URLEncoder.encode(genres, "UTF-8"),
					URLEncoder.encode("0", "UTF-8"),
					URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
					URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")
			);
			streamPollURLString = LibraryActivity.authenticateURL(streamPollURLString);
		} catch (Exception ex) { streamPollURLString = null; }

		return streamPollURLString;
	}

	public void poll(String stationCodes) {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		// Repeating a poll that builds an identical URL leaves the current page as it is.
		loadURL(initializePollURL(stationCodes));
	}

	public void pollGenres(String genres) {
		try	{ General.Log.v(); }		catch (Exception ex) {}
		// A null or empty genres string loads the blank page, as in poll.
		loadURL(initializePollGenresURL(genres));
	}

	private void loadURL(String url) {
		try	{ General.Log.v(); }		catch (Exception ex) {}

		try	{
			// Condition: If URL is the Same, Do Nothing
			if (mInitialURL != null && url != null && mInitialURL.equals(url)) return;

			// Reset the WebView History
			mWebView.stopLoading();
			// History is cleared so that each newly loaded URL starts a fresh back stack.
			mWebView.clearHistory();

			// Update the Initial URL
			mInitialURL = url;

			// Load the Request
			if (mInitialURL != null) {
				try	{ General.Log.d(String.format("URL: %s", mInitialURL)); } catch (Exception ex) {}
				mWebView.loadUrl(mInitialURL);
			} else {
				// about:blank clears whatever the previous polling page was showing.
				mWebView.loadUrl("about:blank");
			}

		} catch (Exception ex) { try	{ General.Log.w(ex.getMessage()); } catch (Exception exx) {}}
	}

}
