/*
 * Runs one screen that swaps content fragments in answer to lifecycle calls, intents and drawer or
 * menu picks, and steers a background audio service, an ExoPlayer video player and an optional FM
 * radio adapter. Requests reach the service as extras on one reusable intent. Replies come back as
 * broadcasts that mBroadcastReceiver routes into the audioService handlers, which update the
 * overlay fragments and send analytics events. The playback mode sits in shared fields (the mPIN
 * group, the mPodcast group, mStreamingStationCode, mAudioStopReason), so callers must set them
 * before the service reports a start or stop. Pre-roll, interstitial, billing and model lookups
 * finish in callbacks that mostly end in startAudioService or in a stored field.
 */
package com.miravo.clip.library.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.BillingManager;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;
import com.google.android.exoplayer2.ExoPlayer;
import com.mopub.mobileads.MoPubInterstitial;
import com.tritondigital.ads.SyncBannerView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.miravo.clip.library.fragment.BaseWebViewFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.SignInWebFragment;
import com.miravo.library.adapter.SummaryModelAdapter;
import com.miravo.library.utility.AudioRecorder;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.quantcast.measurement.service.QuantcastClient;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import org.json.JSONArray;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.MenuItem;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.library.adapter.SessionModelAdapter;
import java.net.URLDecoder;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;
import com.miravo.clip.library.fragment.OnAirPagingFragment;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.view.MenuDrawerItem;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;
import com.miravo.clip.library.fragment.AccountWebFragment;
import com.miravo.clip.library.fragment.AlarmFragment;
import com.miravo.clip.library.fragment.RegistrationStatusWebFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import java.net.HttpURLConnection;
import android.Manifest;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import com.miravo.clip.library.fragment.AnnouncementFragment;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.fragment.CatalogFragment;
import com.miravo.clip.library.fragment.LocationFragment;
import com.miravo.clip.library.fragment.LyricsFragment;
import com.miravo.clip.library.fragment.NotDetectedFragment;
import com.miravo.clip.library.fragment.PodcastCategoryFragment;
import com.miravo.clip.library.fragment.PodcastDetailFragment;
import com.miravo.clip.library.fragment.PodcastEpisodesFragment;
import com.miravo.clip.library.fragment.PodcastFeedFragment;
import com.miravo.clip.library.fragment.RSSFeedFragment;
import com.miravo.clip.library.fragment.RadioactiveFragment;
import com.miravo.clip.library.fragment.ScrollableTextFragment;
import com.miravo.clip.library.fragment.StationFragment;
import com.miravo.clip.library.fragment.StreamSwitchingDetailPagingFragment;
import com.miravo.clip.library.fragment.StreamSwitchingFragment;
import com.miravo.clip.library.fragment.StreamSwitchingGenresFragment;
import com.miravo.clip.library.fragment.StreamSwitchingLyricsFragment;
import com.miravo.clip.library.fragment.StreamSwitchingPlaylistFragment;
import com.miravo.clip.library.fragment.StreamSwitchingReportErrorFragment;
import com.miravo.clip.library.fragment.StreamSwitchingSongTimingFragment;
import com.miravo.clip.library.fragment.SubscriptionsFragment;
import com.miravo.clip.library.fragment.TalkBackFragment;
import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import java.util.Collections;
import java.util.Iterator;
import com.miravo.clip.library.adapter.RadioAdapter;
import com.miravo.clip.library.adapter.RadioHTCAdapter;
import com.miravo.clip.library.adapter.RadioMotorolaAdapter;
import com.miravo.radioadapters.IFmRadioAdapter;
import java.util.Collection;
import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.utility.AudioStartReason;
import android.content.res.Configuration;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.PrerollModelAdapter;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.res.Resources;
import com.miravo.library.adapter.OnAirScheduleModelAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;

/**
 * Hosts the screen fragments in R.id.frame_container and several overlay views: the podcast
 * player, the audio player bar, the streaming player, the Triton banner and the prominent content.
 * Overlays are shown and hidden through General fade and slide animations. Their final visibility
 * and margins are set in the end callbacks below, not when the animation starts.
 *
 * Main screen activity that builds the navigation drawer, runs audio streaming and, on supported
 * devices, the FM radio. It takes the callbacks for audio focus, the player, interstitials, the
 * models and in-app SKU lookups.
 *
 * Runs stream, PIN and podcast playback and receives the model, ad, billing and radio callbacks.
 * One service intent is shared by all playback kinds, so extras that belong to a single playback
 * are removed after each start.
 *
 * Hosts the players and forwards audio-service broadcasts to them. Only one of three modes drives
 * playback state: podcast (mPodcast), single clip (mPINURL set) or live stream (neither set).
 *
 * Main screen activity. It drives the audio player service through one reusable intent
 * (mAudioPlayerServiceIntent), and it receives the model, ad, billing and radio callbacks it
 * implements.
 */
@SuppressWarnings("Convert2Diamond")
public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener, General.IFadeViewCallback, ISummaryModelCallback, IClipStreamModelCallback, IClipStreamModelPostCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFavoritesModelDeleteCallback, General.ISlideViewCallback, IPrerollModelCallback, com.miravo.radioadapters.IFMRadioEventListener, IOnAirScheduleModelCallback, LibraryActivity.IGeneralEditTextDialogCallback, SkuDetailsResponseListener, MoPubInterstitial.InterstitialAdListener
{
    private static final int DUCK_VOLUME = 1;

    /**
     * Error code and reason text sent with analytics events. networkConnectivityChanged and
     * audioServiceError pass strings with these same values as literals rather than through the
     * constants, so changing a value here does not change what those handlers report.
     */
    public static final String ERROR_CODE_AUDIO = "ERROR_CODE_AUDIO";
    public static final String ERROR_CODE_NETWORK = "ERROR_CODE_NETWORK";
    public static final String ERROR_REASON_UNAVAILABLE = "ERROR_REASON_UNAVAILABLE";

    /**
     * Delay in minutes before a flush. FlushFeedImpressionsManager multiplies it by 60 * 1000, so
     * 10 becomes one 600000 ms timer. A later timer is created only when onFlushedFeedImpressions
     * reports that the flush finished, or when onStart finds no manager.
     */
    private static final long FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES = (10); // 10 minutes
    /**
     * Prominent content tabs view reference.
     */
    private TabsView mProminentContentTabsView;
    /**
     * Prominent content view reference.
     */
    private View mProminentContentView;
    /**
     * Triton sync banner view reference.
     */
    private SyncBannerView mTritonSyncBannerView;
    /**
     * Action bar flags. Each setter stores its flag and calls invalidateOptionsMenu, which makes
     * the platform run onPrepareOptionsMenu again. That method combines each flag with the drawer
     * state, so every item stays hidden while the drawer is open, whatever its flag says.
     */
    private boolean mClipListArtistActionEnabled = false;
    private boolean mArtistListActionEnabled = false;
    private boolean mSearchActionEnabled = false;
    // open external action enabled flag
    private boolean mOpenExternalActionEnabled = false;
    /**
     * WebView created early when the web container is enabled and the app is not a
     * stream-switching app. initializeState turns on JavaScript and loads the web container URL
     * into it ahead of use, and getClipDetailCachedWebView hands it out. It is typed as View, so
     * callers cast it back to WebView.
     */
    private View mClipDetailCachedWebView;
    // external url
    private String mOpenExternalURL = null;

    // Fragments

    private View mMainFragmentView;
    /**
     * Streaming fragment view reference.
     */
    private View mStreamingFragmentView;
    /**
     * Looked up by id in initializeControls. It is polled with the streaming station code when a
     * live stream starts or the radio tunes, and polled with null (plus
     * stopMonitoringExpiringSoon) when playback stops. Stream-switching apps skip those calls in
     * audioServiceStarted, audioServiceStopped and onDestroy.
     */
    private WebPollingFragment mWebPollingFragment = null;
    // streaming fragment
    private StreamingPlayerFragment mStreamingFragment = null;
    /**
     * Podcast player fragment view reference.
     */
    private View mPodcastFragmentView;

    /**
     * Podcast player fragment reference.
     */
    private PodcastPlayerFragment mPodcastFragment = null;
    /**
     * Audio player bar fragment view reference.
     */
    private View mAudioPlayerBarFragmentView;
    /**
     * Audio player bar fragment reference.
     */
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;

    // State

    private boolean mClipListActionEnabled = false;
    /**
     * Picks which of two clip-list menu items shows while the clip-list action is on: true shows
     * action_clip_list_overflow, false shows action_clip_list. The one-argument
     * setClipListActionEnabled sets this to true.
     */
    private boolean mClipListActionOverflow = false;

    // up action enabled flag
    private boolean mUpActionEnabled = false;
    // output radio to headphones action enabled flag
    private boolean mOutputRadioToHeadphonesActionEnabled = false;
    // output radio to speaker action enabled flag
    private boolean mOutputRadioToSpeakerActionEnabled = false;
    /**
     * Gate for onDismissDialog. It starts false, so permission results cannot close a dialog
     * before announcements run. displayAnnouncements sets it true, drops it to false while a text
     * announcement dialog is open, and the dialog's OK button sets it true again.
     */
    private boolean mCanAutoDismissDialog = false;
    /**
     * Makes displayAnnouncements do its work once. It is flipped to true at the end of the first
     * call, so later calls from displayInitialFragment return without reading the announcements
     * again.
     */
    private boolean mAnnouncementsShown = false;
    /**
     * onInitializeState passes the negation of this flag to initializeState, so the full reset of
     * station codes and the cached web view load happen on the first call. initializeState sets
     * the flag, and later calls only repeat the guest sign-in check and the initial fragment.
     */
    private boolean mFullStateInitialized = false;

    // Streaming fragment

    /**
     * Flag indicating if the streaming player is visible or not.
     */
    private boolean mStreamingPlayerVisible = false;

    /**
     * Records whether the last streaming toggle came from a user press (the haptic argument).
     * updateStreamingStatus schedules the panel auto-close only while this is true. Opening or
     * closing the drawer, and refreshStreamingStation, clear it so a pending close is not
     * rescheduled.
     */
    private boolean mStreamingButtonWasPressed = false;
        /**
         * Handler holding the pending auto-close of the streaming panel. updateStreamingStatus
         * replaces it on each scheduling call. The drawer callbacks remove its pending messages
         * and drop the reference, so the panel is not pulled away while the user uses the drawer.
         */
        private Handler mStreamingPanelAutoCloseHandler = null;

    // audio player service intent
    private Intent mAudioPlayerServiceIntent = null;
    /**
     * Last station thumbnail URL set through setCurrentStationThumbnail. The setter also pushes it
     * into the streaming fragment, so this field only mirrors what that fragment was given.
     */
    private String mCurrentStationThumbnail = null;

    // MAMS URL is set by the user on a debug screen
    private String mCurentMAMSURL = null;

    // Interstitial

    private boolean mInterstitialPlaying = false; // true if the interstitial is currently playing (to prevent app stop and pause calls)

    // Audio

    private boolean mBasicFeed = false;
    /**
     * Set together with mBasicFeed from the station "layout" value in prepareToStartAudioService
     * ("basic" or "basic_featured"; a missing value defaults to "classic", which clears both).
     * When either is true, audioServiceStarted skips the clip stream fetch and web polling for a
     * live stream.
     */
    private boolean mBasicFeaturedFeed = false;

    /**
     * duckVolume(true) stores the current music volume here and lowers the stream to 1.
     * duckVolume(false) restores it only when the stream is still at 1, then resets this to 0.
     * Zero therefore means there is nothing to restore.
     */
    private int mVolumeBeforeDuck = 0; // the device volume before an audio duck occured

    /**
     * Reason passed to the stream, song and podcast stop events. Each start or stop path sets it
     * before calling the service. startAudioService presets STOP_REASON_FAILURE, so a stop that no
     * path labels is reported as a failure, while startPINService presets STOP_REASON_ENDED.
     */
    private AudioStopReason mAudioStopReason = null;

    /**
     * Station code recorded when a stream start event is sent in audioServiceStarted. The stream
     * stop events fire only while it is non-null, and the PIN and podcast stop paths clear it,
     * which keeps one start paired with at most one stop.
     */
    private String mStreamingStationCode = null;

    /**
     * Created lazily by getRadioServiceAdapter. It stays null on devices whose code is not in that
     * method's list, and then the radio calls end in caught exceptions or in null checks.
     */
    private com.miravo.radioadapters.IFmRadioAdapter mRadioServiceAdapter = null;

    // The talkback bundle is used to cache the bundle of a talkback fragment until user permission
    // is granted in onRequestPermissionsResult.
    private Bundle mTalkbackBundle = null;

    /**
     * Fragment that started single clip (PIN) playback. audioServiceProgress sends it progress
     * keyed by mPINUniqueID, and audioServiceStopped uses it to auto-play the next song.
     * onBackPressed clears it when the user leaves feed or clip detail screens.
     */
    private BaseFragment mPINBaseFragment = null;
    // PIN Bundle which has a destination
    private Bundle mPINBundle = null;
    /**
     * Cells showing a PIN play state. registerPINCell appends to the list, so several cells can
     * animate together. stopAudioService flips each cell back and drops the list.
     */
    private ArrayList<BaseCell> mPINCells = null;
    private String mPINUniqueID = null;
    private String mPINClipID = null;
    private String mPINPlaylistID = null;
    private String mPINAudioType = null;
    private String mPINAudio = null;
    private String mPINArtist = null;
    /**
     * Non-null marks single clip (PIN) mode. audioServiceProgress, audioServiceStarted and
     * audioServiceStopped branch on it, and isPINStarted tests it. audioServiceStopped and a
     * failed clip stream post reset it to null.
     */
    private String mPINURL = null;
    /**
     * When true, playback is cut at mPINDuration seconds. audioServiceProgress caps the reported
     * duration and stops the service once the played seconds pass the limit. It turns itself off
     * when the track is no longer than the sample.
     */
    private boolean mPINSampleOnly = true;
    /**
     * Sample length in seconds, taken from the summary item's "duration" value (default "0").
     * audioServiceProgress multiplies it by 1000 to compare against the service's millisecond
     * duration.
     */
    private int mPINDuration = 0;
    /**
     * Clip list from the last summary fetch. onSummary replaces it, and signedOut clears it.
     * doesClipExist searches it by the "clip-id" value, so it answers false until a fetch has
     * returned.
     */
    private ArrayList<JSONObject> mClipList = null;
    /**
     * ExoPlayer instance while a video stream plays. setVideoPlayer registers this activity as its
     * listener, and stopVideoPlayer removes the listener, stops, releases and clears it. Each
     * audio start path calls stopVideoPlayer first.
     */
    private com.google.android.exoplayer2.SimpleExoPlayer mVideoPlayer = null;
    // podcast flag; when set, the station feed is not opened
    private boolean mPodcast = false;
    /**
     * Cell receiving podcast progress. registerPodcastCell sets it, and the podcast stop and error
     * paths clear it along with the other podcast fields.
     */
    private BaseCell mPodcastCell = null;
    private String mPodcastURL = null;
    private String mPodcastShowURL = null;

    private String mPodcastShowID = null;
    private String mPodcastCategory = null;
    private String mPodcastFeedCode = null;
    private String mPodcastFeedTitle = null;
    private String mPodcastFeedTitlePubDate = null;
    private String mPodcastFeedPubDate = null;
    /**
     * Total podcast length in whole seconds, as text. It also serves as the start-event flag:
     * while it is null, the first progress broadcast with a positive duration sends
     * eventPodcastStart. The stop paths reset it to null for the next episode.
     */
    private String mPodcastSeconds = null;
    private String mPodcastPlayedSeconds = null;
    private String mPodcastProgress = null;
    // alarm original activity intent flag
    private boolean mAlarmIntent = false;
    // default alarm original flag
    private boolean mDefaultAlarm = false;
    /**
     * Last connectivity state seen by networkConnectivityChanged. It starts true, and is flipped
     * only when LocalModel reports a different value, so repeated broadcasts for the same state do
     * not re-run the reconnect or error handling.
     */
    private boolean mNetworkConnectivity = true;
    private boolean mStopped = false; // was the app stopped?
    /**
     * Non-null while a flush timer is pending. startFlushFeedImpressionsManager creates one only
     * if this is null, and stopFlushFeedImpressionsManager cancels the timer and clears it, so at
     * most one timer is pending.
     */
    private com.miravo.clip.library.activity.MainActivity.FlushFeedImpressionsManager flushFeedImpressionsManager = null;
    private MoPubInterstitial mMoPubInterstitial = null;
    private com.google.android.gms.ads.doubleclick.PublisherInterstitialAd mPublisherInterstitialAd = null;
    /**
     * Position in the "fallback_providers" array while walking interstitial providers. -1 means
     * the primary provider is in use. showInterstitialAd increments it before reading, so the
     * first fallback read is index 0.
     */
    private int mInterstitialProviderIndex = -1;
    /**
     * Root pre-roll JSON kept while walking the provider chain. null means no chain is in
     * progress, so the next showInterstitialAd call starts with the primary provider.
     * initializeInterstitial resets it together with the other interstitial fields.
     */
    private JSONObject mInterstitialProviders = null;
    /**
     * Provider entry being tried now: a copy of the root without "fallback_providers", or one
     * fallback entry. A fallback without "feed_code" inherits it from the root.
     */
    private JSONObject mInterstitial = null;
    private String mInterstitialProvider = null;
    private String mInterstitialFeedCode = null;
    private String mInterstitialAdUnitId = null;
    private String mInterstitialKeywords = null;
    /**
     * Created on the first startBillingManager call in stream-switching apps, and destroyed and
     * cleared in onDestroy. The subscription methods wrap each call in a catch, so they quietly do
     * nothing while it is null.
     */
    private BillingManager mBillingManager = null;
    /**
     * SKU details from the last query. It is replaced on an OK response and set to null on any
     * other result code; getSkuDetailsList returns it as is, so callers must handle null.
     */
    private List<com.android.billingclient.api.SkuDetails> mSKUDetailsList = null;
    /**
     * Receives the actions added in registerBroadcastRecievers. It is registered in onCreate and
     * unregistered in onDestroy, so service broadcasts are handled even while the activity is
     * stopped.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            try {General.Log.v(action);} catch (Exception e) {}

            // Respond to audio player service actions

            String audioPlayerPackage = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE");

            // Service broadcasts carry the package that started the service. Only those naming
            // this app's package are handled, so another app using the same action names is
            // ignored. The headset and connectivity checks below run whatever the package value
            // is.
            if ((audioPlayerPackage != null) && audioPlayerPackage.equals(getBaseContext().getPackageName()))
            {
                if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS"))
                    audioServiceProgress(intent);
                else if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE"))
                    audioServiceModeChanged(intent);
                else if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG"))
                    artistSongChanged((intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.ARTIST_SONG") != null) ? intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.ARTIST_SONG") : "");
                else if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_TRITON_CUE_POINT"))
                    tritonCuePoint(intent);
                else if (action.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR"))
                {
                    // The streaming panel is set to not streaming and not in progress before the
                    // error handler runs, so the panel does not keep a spinner while the error
                    // dialog shows.
                    updateStreamingStatus(false, false, false);

                    audioServiceError();
                }
            }

            // A headset state of 0 means unplugged. A podcast is paused so it can resume, while a
            // live stream or clip is stopped with a user stop reason. Plugging in (any other
            // state) changes nothing.
            if (action.equals(AudioManager.ACTION_HEADSET_PLUG))
            {
                if (intent.hasExtra("state"))
                {
                    int state = intent.getIntExtra("state", 0);

                    if ((state == 0) && (isPodcastStarted()))
                        pauseAudioService();
                    else if ((state == 0) && (isServiceStreaming()))
                    {
                        mAudioStopReason = AudioStopReason.STOP_REASON_USER;

                        stopAudioService();
                    }
                }
            }

            // Connectivity broadcasts can arrive for changes that keep the same state.
            // networkConnectivityChanged compares against mNetworkConnectivity and acts only on a
            // real change.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                networkConnectivityChanged();
        }
    };

    /**
     * One-shot flush timer. The task first stops its own manager and then flushes impressions.
     * When the flush completes, onFlushedFeedImpressions starts a new manager, so flushes repeat
     * every interval while the activity is not finishing.
     */
    private class FlushFeedImpressionsManager
    {
        private Timer timer;

        public FlushFeedImpressionsManager()
        {
            try {General.Log.v();} catch (Exception e) {}

            timer = new Timer();
            // java.util.Timer runs the task on the timer's own background thread, not the main
            // thread, so flushFeedImpressions runs off the main thread when the timer fires.
            timer.schedule(new FlushFeedImpressionsTask(), FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES * 60 * 1000);
        }

        class FlushFeedImpressionsTask extends TimerTask
        {
            public void run()
            {
                try {General.Log.v();} catch (Exception e) {}

                // The manager is stopped before flushing, so the finished flush can create a fresh
                // manager through onFlushedFeedImpressions instead of finding this one still set.
                stopFlushFeedImpressionsManager();

                if (isFinishing() == false)
                    flushFeedImpressions();
            }
        }
    }

    /**
     * Request code 1 refreshes the open clip detail page after the permission is granted, code 2
     * reopens the talkback screen that displayTalkBackFragment deferred, and code 3 only dismisses
     * the warning dialog. A denial, or an empty result array, leaves the dialog up. Other codes go
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        try {General.Log.v();} catch (Exception e) {}

        switch (requestCode)
        {
            case 1:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // onDismissDialog closes the warning shown before the request, but only while
                    // mCanAutoDismissDialog is true.
                    onDismissDialog();

                    // ---- refresh the URL in the current web fragment

                    android.os.Handler handler = new android.os.Handler(getBaseContext().getMainLooper());

                    // Posted to the main looper so the fragment check runs after the permission
                    // result has been handled. The refresh happens only if the current screen is a
                    // ClipDetailWebFragment.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            IBaseFragment currentFragment = getCurrentFragment();

                            if ((currentFragment != null) && (currentFragment.getClass().getName().equals(ClipDetailWebFragment.class.getName())))
                                ((ClipDetailWebFragment)currentFragment).refreshURL();
                        }
                    });

                    // ----
                }

                break;

            case 2:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    onDismissDialog();

                    android.os.Handler handler = new android.os.Handler(getBaseContext().getMainLooper());

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Reuses the bundle cached when the permission was requested. With the
                            // permission now granted, displayTalkBackFragment goes straight to
                            // showing the fragment.
                            displayTalkBackFragment(mTalkbackBundle);
                        }
                    });
                }

                break;

            case 3:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    onDismissDialog();

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onInitializeState()
    {
        try {General.Log.v();} catch (Exception e) {}

        // The full reset runs only on the first call, because initializeState sets
        // mFullStateInitialized when it runs fully.
        initializeState(mFullStateInitialized == false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, true);

        try {General.Log.d();} catch (Exception e) {}

        if (savedInstanceState != null)
        {
            // A saved instance state means the process is being recreated. restart schedules the
            // splash screen one second ahead and ends the process, so the lines below do not get
            // to run in that case.
            com.miravo.clip.library.activity.MainActivity.restart();
        }

        setContentView(saveContentView(getLayoutInflater().inflate(R.layout.main_activity, null)));

        // Views and overlay fragments are bound before the loading screen is shown, because
        // displayFragment touches the action bar, the tab view and the banner view that
        // initializeControls sets up.
        initializeControls();

        displayLoadingFragment(new Bundle(), false);

        eventAppStart();

        // Only portal apps whose application data is already present start the initial screen
        // here. Other setups reach initializeState through onInitializeState.
        if (LocalModel.hasMAMSApplication() && LocalModel.getIsPortalApp())
            initializeState(true);

        // Receivers are registered once per activity instance and removed in onDestroy, so they
        // outlive onStop.
        registerBroadcastRecievers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try {General.Log.v();} catch (Exception e) {}

        // Request code 1 is the pre-roll video activity and 100 is the image interstitial
        // activity. Both handlers clear mInterstitialPlaying and start or restart audio.
        if (requestCode == 1)
            onPrerollActivityResult(resultCode, intent);
        else if (requestCode == 100)
            onImageInterstitialActivityResult(resultCode, intent);
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Runs for delivered intents and also from onResume with getIntent(), so the launch intent is
     * handled again on each resume that is not interrupted by an interstitial. A branch that
     * changes the intent in place (onActionAlarm sets ACTION_MAIN) stops that re-handling.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        try {General.Log.v();} catch (Exception e) {}

        // Alarm launch. The alarm is re-armed for its next day on Lollipop and later, then the
        // station saved with the alarm is opened and playback is scheduled. In car UI mode the
        // sound event is only logged and the task moves to the back.
        if ("com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(intent.getAction()))
        {
            // ---- re-arm the alarm for its next occurrence

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                try
                {
                    // For a set time such as 07:30 the splits give hour 07 and minute 30, and any
                    // text after a space in the minute part is dropped. Parse or format failures
                    // are caught, so the alarm is not re-armed and no error shows.
                    String time24 = Alarm.get24HourSetTime(this);
                    String hour24 = time24.split(":")[0];
                    String minute = time24.split(":")[1].split(" ")[0];
                    String alarmTime = Alarm.parseTime(DateFormat.is24HourFormat(this), String.format("%s:%s", hour24, minute));

                    Alarm.setAlarm(this, alarmTime, hour24, minute, true);
                }
                catch (Exception e) {}
            }

            if (isCarUIMode(getBaseContext()))
            {
                super.eventAlarmSound(Alarm.get24HourSetTime(this));
                moveTaskToBack(true);
            }
            else
            {
                eventAppStartFocus();

                // The station code saved with the alarm comes from a preferences file shared with
                // AlarmFragment. A missing value passes null, and onActionView then falls back to
                // the current streaming station.
                onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, "STATION", getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", 0).getString("AlarmFragment.ALARM_STATION_CODE_PREFERENCE", null));
                onActionAlarm(intent);
            }
        }
        else if ("android.intent.action.SEARCH".equals(intent.getAction()))
            onActionSearch(intent.getStringExtra("query"));
        else if ("android.intent.action.VIEW".equals(intent.getAction()))
        {
            // A VIEW intent with data is a deep link. Without data it comes from the now-playing
            // notification, which reopens the playing station or the audio bar's station.
            String data = intent.getDataString();

            if (data != null)
            {
                String parsedURL = Network.parseURLCommand(data);

                // parseURLCommand extracts the command part of the link. "/clip_list" opens the
                // clip list, and "/share/" opens a shared clip when the web container is enabled.
                if ((parsedURL != null) && parsedURL.contains("/clip_list"))
                    displayClipFragment(new Bundle(), false);
                else if ((parsedURL != null) && parsedURL.contains("/share/"))
                {
                    if (LocalModel.webContainerEnabled())
                    {
                        // The path split is read by position: index 3 is the station code and
                        // index 4 is the clip share id. A null split result is ignored.
                        String[] arguments = Network.parseURLPath(parsedURL);

                        if (arguments != null)
                        {
                            String type = "STATION";
                            String station = arguments[3];
                            String clipShareId = arguments[4];

                            onActionView(StationFeedStartSource.START_SOURCE_URL, type, station, clipShareId);
                        }
                    }
                }
                else
                {
                    // In portal apps the first "station" or "artist" argument picks the screen
                    // type. Without either, both stay null, and onActionView falls back to the
                    // current streaming station.
                    String type = null;
                    String station = null;

                    // ---- the first "station" or "artist" argument selects what to view

                    if (LocalModel.getIsPortalApp())
                    {
                        for (Map.Entry<String, String> mapEntry : Network.parseDecodeAndSeperateURLArguments(data).entrySet())
                        {
                            if (mapEntry.getKey().equals("station"))
                            {
                                type = "STATION";
                                station = mapEntry.getValue();
                                break;
                            }

                            if (mapEntry.getKey().equals("artist"))
                            {
                                type = "ARTIST";
                                station = mapEntry.getValue();
                                break;
                            }
                        }
                    }

                    onActionView(StationFeedStartSource.START_SOURCE_URL, type, station);
                }
            }
            else
            {
                // An active audio bar handles the tap through its thumbnail. Otherwise the current
                // station's type, code and theme colors are read and its feed is opened, or the
                // default view when no station is known.
                if (isAudioPlayBarActive())
                    mAudioPlayerBarFragment.pressStationThumbnail();
                else
                {
                    JSONObject currentStreamingStationJSON = LibraryFragment.resolveCurrentStationJSON();

                    if (currentStreamingStationJSON != null)
                    {
                        String stationType = General.getText(currentStreamingStationJSON, "feed_type", null);
                        String stationCode = General.getText(currentStreamingStationJSON, "feed_code", null);
                        String stationTheme = General.getText(currentStreamingStationJSON, "layout", null);
                        String stationThemeColor = General.getText(currentStreamingStationJSON, "theme_color", null);
                        String stationThemeBackgroundColor = General.getText(currentStreamingStationJSON, "theme_background_color", null);

                        onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, stationType, stationCode, stationTheme, stationThemeColor, stationThemeBackgroundColor);
                    }
                    else
                        onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, null, null);
                }

                // The streaming title is cleared so the next metadata update writes a fresh one
                // instead of matching the old text.
                if (isFragmentStreaming())
                    mStreamingFragment.setStreamingTitle(null);
            }
        }
        else if ("android.intent.action.MAIN".equals(intent.getAction()))
        {
            // MAIN intents may carry a "share" JSON. With "feed" and "id" it opens that shared
            // clip, and with "url" it opens a web view. The literal text "null" counts as missing,
            // and a JSON parse failure is ignored.
            String share = intent.getStringExtra("share");

            if (!TextUtils.isEmpty(share))
            {
                try
                {
                    JSONObject shareJSON = new JSONObject(share);

                    if (shareJSON.has("feed"))
                    {
                        String station = shareJSON.getString("feed");

                        if (!TextUtils.isEmpty(station) && !station.equals("null") && shareJSON.has("id"))
                        {
                            String clipShareId = shareJSON.getString("id");

                            if (!TextUtils.isEmpty(clipShareId) && !clipShareId.equals("null"))
                            {
                                if (LocalModel.webContainerEnabled())
                                    onActionView(StationFeedStartSource.START_SOURCE_URL, "STATION", station, clipShareId);

                                // Returns once a feed and id are present, even when the web
                                // container is disabled, so the "url" value is not checked in that
                                // case.
                                return;
                            }
                        }
                    }

                    if (shareJSON.has("url"))
                    {
                        String url = shareJSON.getString("url");

                        if (!TextUtils.isEmpty(url) && !url.equals("null"))
                        {
                            Bundle bundle = new Bundle();

                            bundle.putString("url", url);

                            displayWebViewFragment(bundle);
                        }
                    }
                }
                catch (JSONException e) {}
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        try {General.Log.v();} catch (Exception e) {}

        // Order matters: analytics starts, then the flush timer, then the focus event. onStop
        // reverses these when no interstitial is playing.
        startQuantcast();
        startFlushFeedImpressionsManager();
        eventAppStartFocus();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try {General.Log.v();} catch (Exception e) {}

        // An interstitial runs in another activity or overlay, so this activity pauses and resumes
        // around it. Skipping this block keeps the service intent, billing and current screen
        // unchanged until the ad callbacks restart playback.
        if (mInterstitialPlaying == false)
        {
            // Must come first: it creates mAudioPlayerServiceIntent when missing, and every later
            // service call uses that intent.
            restoreAudioPlayerServiceState();

            if (LocalModel.getIsStreamSwitchingApp())
                startBillingManager();
            else
                expireMaterializedClipCache();

            enableFragment(getCurrentFragment());

            // Re-handles the launch intent, which is how notification and deep links reopen the
            // right station after a resume.
            onNewIntent(getIntent());

            // If the app was stopped and came back with no screen, the state is reset and the
            // application data fetched again, which rebuilds the first screen through
            // onInitializeState.
            if (mStopped && (getCurrentFragment() == null))
            {
                resetState();
                getMAMSApplication(this);
            }
        }

        // Cleared on every resume, including interstitial returns, so only a stop followed by the
        // next resume sees true.
        mStopped = false;
    }

    /**
     * Called when a feed screen becomes active. After an alarm launch it waits 5 s, then starts
     * the current station's audio if nothing is streaming and the station has no video stream URL.
     * The splash or busy view is hidden 750 ms after the call.
     */
    public void onFeedFragmentEnabled()
    {
        try {General.Log.v();} catch (Exception e) {}

        if (mAlarmIntent)
        {
            new android.os.Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // ---- if no station is currently streaming

                    if ((isFragmentStreaming() == false) && (isServiceStreaming() == false))
                    {
                        JSONObject jsonStationObject = LibraryFragment.resolveCurrentStationJSON();

                        if (jsonStationObject != null)
                        {
                            String streamURL = General.getText(jsonStationObject, "video_stream_url");

                            if (TextUtils.isEmpty(streamURL) == true)
                                onStreamingButtonPressed(false);
                        }
                    }

                    // ----
                }
            }, 5000);
        }

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                BusyView.Hide();
            }
        }, 750);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        try {General.Log.v();} catch (Exception e) {}

        // Tells the service the app went to the background while a stream plays, unless an
        // interstitial caused the pause.
        if (mInterstitialPlaying == false)
            backgroundAudioService();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        try {General.Log.v();} catch (Exception e) {}

        // Read by onResume to tell a real stop from a plain pause.
        mStopped = true;

        // Audio focus is released here only when the service is not streaming.
        if (isServiceStreaming() == false)
            abandonAudioFocus();

        // During an interstitial the impression flush, fragment disable and analytics stop are all
        // skipped, because the ad's activity is expected to return here.
        if (mInterstitialPlaying == false)
        {
            if (isFinishing() == false)
                eventAppStopFocus();

            stopFlushFeedImpressionsManager();
            // The timer is stopped and a flush forced, so impressions are written before the app
            // may be killed while in the background.
            flushFeedImpressions();

            disableFragment(getCurrentFragment());

            if (isDrawerOpen())
                closeDrawer(true);

            stopQuantcast();
        }
    }

    /**
     * Broadcast receivers and billing are released for every destruction, including rotation. The
     * rest runs only when finishing: radio, audio and video are stopped, analytics are closed, and
     * the same LocalModel station codes that initializeState clears are reset, keeping the feed
     * station as the last streaming station.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try { General.Log.v(); } catch (Exception ignore) { }
        unregisterBroadcastRecievers();
        if (LocalModel.getIsStreamSwitchingApp()) {
            stopBillingManager();
        }
        resetState();
        if (isFinishing()) {
            stopRadioService();
            stopAudioService();
            stopVideoPlayer();
            abandonAudioFocus();
            eventAppStopFocus();
            eventAppStop();
            if (LocalModel.getFeedStationCode() != null) {
                LocalModel.setLastStreamingStationCode(LocalModel.getFeedStationCode(), null);
            }
            LocalModel.setFeedStationCode(null);
            LocalModel.setFeedMenuStationCode(null);
            LocalModel.setCurrentStreamingStationCode(null);
            LocalModel.setCurrentStreamingVideoStationCode(null);
            LocalModel.setPrimaryStreamingStationCode(null);
            LocalModel.setSecondaryStreamingStationCode(null);
            LocalModel.setAdHocStreamingStationCode(null);
            LocalModel.clearAdvertisingId();
            // In non-stream-switching apps polling stops, as on any normal stop.
            if (mWebPollingFragment != null && !LocalModel.getIsStreamSwitchingApp()) {
                mWebPollingFragment.poll(null);
                mWebPollingFragment.stopMonitoringExpiringSoon();
            }
            if (mTritonSyncBannerView != null) {
                mTritonSyncBannerView.release();
            }
            // A podcast category without mPodcast means a podcast ended without its stop event
            // being sent. audioServiceStopped sends it and clears the podcast fields.
            if (!mDefaultAlarm && !mPodcast && mPodcastCategory != null) {
                audioServiceStopped(false);
            }
            // Private caches are trimmed by age first, then shared caches, at each real exit.
            clearPrivateCache();
            clearSharedCache();
        }
    }

    private void clearPrivateCache() {
        try { General.Log.v(); } catch (Exception ignore) { }
        // 86400000 ms is 24 hours: private images older than one day are trimmed. Audio caches are
        // skipped in stream-switching apps.
        ImageDownloader.trimPrivateCache(LocalModel.getContext(), 86400000L);
        BaseWebViewFragment.trimPrivatePhotoCache(LocalModel.getContext());
        BaseWebViewFragment.trimPrivateVideoCache(LocalModel.getContext());
        if (!LocalModel.getIsStreamSwitchingApp()) {
            BaseWebViewFragment.trimPrivateAudioCache(LocalModel.getContext());
        }
        BaseWebViewFragment.trimPrivateCache(LocalModel.getContext());
        if (!LocalModel.getIsStreamSwitchingApp()) {
            AudioRecorder.trimPrivateCache(LocalModel.getContext());
        }
    }

    private void clearSharedCache() {
        try { General.Log.v(); } catch (Exception ignore) { }
        // 604800000 ms is 7 days for shared images.
        ImageDownloader.trimSharedCache(LocalModel.getContext(), 604800000L);
        trimSharedPhotoCache(LocalModel.getContext());
        trimSharedVideoCache(LocalModel.getContext());
        if (!LocalModel.getIsStreamSwitchingApp()) {
            trimSharedAudioCache(LocalModel.getContext());
        }
        trimSharedCache(LocalModel.getContext());
        // A throwaway WebView is used only to call clearCache(true), which clears the WebView
        // cache, including files on disk.
        new WebView(this).clearCache(true);
        if (!LocalModel.getIsStreamSwitchingApp()) {
            AudioRecorder.trimSharedCache(LocalModel.getContext());
        }
    }

    public boolean subscriptionsSupported() {
        try { General.Log.v(); } catch (Exception ignore) { }
        boolean supported = false;
        // A null manager (outside stream-switching apps, or before the first start) throws inside
        // the try, so the method returns false.
        try { supported = mBillingManager.areSubscriptionsSupported(); } catch (Exception ignore) { }
        return supported;
    }

    public void purchaseSubscription(SkuDetails details) {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (details != null) {
            // Starts a subscription purchase for the SKU. A null manager or a failure is
            // swallowed, so the caller gets no signal that nothing started.
            try { mBillingManager.initiatePurchaseFlow(details.getSku(), BillingClient.SkuType.SUBS); } catch (Exception ignore) { }
        }
    }

    public void refreshSubscriptionPurchases() {
        try { General.Log.v(); } catch (Exception ignore) { }
        try { mBillingManager.queryPurchases(BillingClient.SkuType.SUBS); } catch (Exception ignore) { }
    }

    public List<SkuDetails> getSkuDetailsList() {
        try { General.Log.v(); } catch (Exception ignore) { }
        return mSKUDetailsList;
    }

    /**
     * Called by the billing client with the SKU lookup result. Any code other than OK clears the
     * stored list, so getSkuDetailsList returns null. Purchases are queried again in both cases.
     */
    @Override
    public void onSkuDetailsResponse(int resultCode, List<SkuDetails> list) {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (resultCode == BillingClient.BillingResponse.OK) {
            mSKUDetailsList = list;
        }
        else {
            mSKUDetailsList = null;
        }
        refreshSubscriptionPurchases();
    }

    /**
     * The first call creates the manager and connects. Once connected, it queries subscription
     * SKUs from the stream_switching_subscriptions_product_id_array resource, if subscriptions are
     * supported. Later calls (each onResume) only refresh purchases.
     */
    private void startBillingManager() {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (mBillingManager == null) {
            mBillingManager = new BillingManager();
            mBillingManager.createBillingClientConnection(this, new Runnable() {

                @Override
                public void run() {
                    try { General.Log.v(); } catch (Exception ignore) { }
                    if (subscriptionsSupported()) {
                        List<String> skuList = Arrays.asList(getResources().getStringArray(R.array.stream_switching_subscriptions_product_id_array));
                        try { mBillingManager.querySkuDetails(BillingClient.SkuType.SUBS, skuList, MainActivity.this); } catch (Exception ignore) { }
                    }
                }
            });
        }
        else {
            refreshSubscriptionPurchases();
        }
    }

    private void stopBillingManager() {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (mBillingManager != null) {
            mBillingManager.destroy();
            mBillingManager = null;
        }
    }

    /**
     * Starts Quantcast measurement with no user id or labels, then applies app labels if the
     * application data holds a JSON array of them. For a stored value ["a","b"] the labels become
     * the array {"a","b"}. A malformed value is ignored.
     */
    private void startQuantcast() {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (LocalModel.quantcastEnabled()) {
            String hashedUserID = null;
            String[] userLabels = null;
            QuantcastClient.activityStart(this, LocalModel.getMAMSQuantcastKey(), hashedUserID, userLabels);
            String mamsQuantcastLabels = LocalModel.getMAMSQuantcastLabels();
            if (!TextUtils.isEmpty(mamsQuantcastLabels)) {
                try {
                    JSONArray array = new JSONArray(mamsQuantcastLabels);
                    if (array != null) {
                        String[] labels = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            labels[i] = array.optString(i);
                        }
                        QuantcastClient.setAppLabels(labels);
                    }
                }
                catch (Exception ignore) { }
            }
        }
    }

    private void stopQuantcast() {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (LocalModel.quantcastEnabled()) {
            QuantcastClient.activityStop();
        }
    }

    public void refreshClipCache() {
        refreshClipCache(true);
    }

    /**
     * Requests page 0 of the clip summary. cacheOnly true asks the adapter for cached data only,
     * and onSummary receives the result.
     */
    private void refreshClipCache(boolean cacheOnly) {
        try { General.Log.v(); } catch (Exception ignore) { }
        SummaryModelAdapter summaryModelAdapter = new SummaryModelAdapter(this);
        summaryModelAdapter.fetchClips(resolveMAMSAppContentHost(getBaseContext().getResources().getString(R.string.mobileClipsNextPageQuery)), String.valueOf(0), cacheOnly);
    }

    /**
     * A null or empty list clears mClipList. If a JSON item fails to read, the items copied so far
     * stay in the new list.
     */
    @Override
    public void onSummary(JSONArray cliplist, boolean cache) {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (cliplist != null && cliplist.length() != 0) {
            mClipList = new ArrayList<JSONObject>();
            try {
                for (int i = 0; i < cliplist.length(); i++) {
                    mClipList.add(cliplist.getJSONObject(i));
                }
            }
            catch (JSONException je) {
                try { General.Log.w(je.getMessage()); } catch (Exception ignore) { }
            }
        }
        else {
            mClipList = null;
        }
    }

    @Override
    protected void initializeControls() {
        super.initializeControls();
        try { General.Log.v(); } catch (Exception ignore) { }
        // A null fragment makes configureActionBar install the custom bar layout and fonts and
        // turn off the clip-list, search, open-external and up actions.
        configureActionBar(null);

        mProminentContentView = (RelativeLayout) findViewById(R.id.tabs_frame_container);
        mProminentContentTabsView = (TabsView) findViewById(R.id.tabs);
        mProminentContentTabsView.setTextSize(17.0f);
        mProminentContentTabsView.setTextTypeface(LocalModel.getClipAppTypeface());
        mProminentContentTabsView.setBorderColor(getResources().getString(R.color.color_black));

        mTritonSyncBannerView = (SyncBannerView) findViewById(R.id.triton_sync_banner_view);
        // The banner is fixed at 300 by 250 and starts invisible. tritonCuePoint shows and slides
        // it when a cue point carries an ad.
        mTritonSyncBannerView.setBannerSize(300, 250);
        mTritonSyncBannerView.setVisibility(View.INVISIBLE);

        mMainFragmentView = findViewById(R.id.frame_container);
        View webPollingFragmentView = findViewById(R.id.web_polling_fragment);
        webPollingFragmentView.setVisibility(View.INVISIBLE);
        // The streaming panel starts parked with a -350 top margin, matching the 350 used as slide
        // distance by displayStreamingPlayerFragment and hideStreamingPlayerFragment. The slide
        // end callbacks set the margin to 0 when shown and back to -350 when hidden.
        mStreamingFragmentView = findViewById(R.id.streaming_fragment);
        ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, -350, 0, 0);
        mStreamingFragmentView.setVisibility(View.INVISIBLE);
        mPodcastFragmentView = findViewById(R.id.podcast_fragment);
        mPodcastFragmentView.setVisibility(View.INVISIBLE);
        // The audio bar starts with a -90 margin, matching the 90 slide distance in the display
        // and hide methods. onSlideViewUpEnd zeroes it when shown, and onSlideViewDownEnd puts -90
        // back.
        mAudioPlayerBarFragmentView = findViewById(R.id.audio_player_bar_fragment);
        ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, -90, 0, 0);
        mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);

        // Existing references are kept if the method runs again, so the overlay fragments are
        // looked up only once per activity instance.
        mWebPollingFragment = mWebPollingFragment == null ? (WebPollingFragment) getFragmentById(R.id.web_polling_fragment) : mWebPollingFragment;
        mStreamingFragment = mStreamingFragment == null ? (StreamingPlayerFragment) getFragmentById(R.id.streaming_fragment) : mStreamingFragment;
        mPodcastFragment = mPodcastFragment == null ? (PodcastPlayerFragment) getFragmentById(R.id.podcast_fragment) : mPodcastFragment;
        mAudioPlayerBarFragment = mAudioPlayerBarFragment == null ? (AudioPlayerBarFragment) getFragmentById(R.id.audio_player_bar_fragment) : mAudioPlayerBarFragment;

        // The WebView is created here so initializeState can load the container URL into it before
        // it is needed.
        if (LocalModel.webContainerEnabled() && !LocalModel.getIsStreamSwitchingApp()) {
            mClipDetailCachedWebView = new WebView(this);
        }
    }

    private void initializeState(boolean full) {
        try { General.Log.v(String.valueOf(full)); } catch (Exception ignore) { }
        // A full reset saves the feed station as the last streaming station, clears all current
        // and streaming station codes, preloads the web container page and sets up external link
        // handling. It then marks the state as fully initialized.
        if (full) {
            if (LocalModel.getFeedStationCode() != null) {
                LocalModel.setLastStreamingStationCode(LocalModel.getFeedStationCode(), null);
            }
            LocalModel.setFeedStationCode(null);
            LocalModel.setFeedMenuStationCode(null);
            LocalModel.setCurrentStreamingStationCode(null);
            LocalModel.setCurrentStreamingVideoStationCode(null);
            LocalModel.setPrimaryStreamingStationCode(null);
            LocalModel.setSecondaryStreamingStationCode(null);
            LocalModel.setAdHocStreamingStationCode(null);
            if (LocalModel.webContainerEnabled() && !LocalModel.getIsStreamSwitchingApp()) {
                if (mClipDetailCachedWebView == null) {
                    mClipDetailCachedWebView = new WebView(this);
                }
                ((WebView)mClipDetailCachedWebView).getSettings().setJavaScriptEnabled(true);
                ((WebView)mClipDetailCachedWebView).loadUrl(LocalModel.getMAMSWebContainerURL());
            }
            initializeWebExternalBehavior(this);
            mFullStateInitialized = true;
        }

        // A missing authentication token means nobody is signed in. A guest sign-in state is saved
        // and tagged, so later code always finds some sign-in state.
        if (LocalModel.getSharedPreference("authentication_token", null) == null) {
            SignInWebFragment.saveSigninState(this, null, "guest");
            tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
        }
        displayInitialFragment(true);
    }

    /**
     * Four cases: portal apps show the portal, then an initial station's feed 250 ms later;
     * web-launch apps show the launch URL; stream-switching apps show their main fragment; all
     * others show the feed paging fragment. The clip cache is also refreshed outside
     * stream-switching apps.
     */
    public void displayInitialFragment(boolean state) {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (!LocalModel.getIsStreamSwitchingApp()) {
            refreshClipCache(false);
        }
        if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp()) {
            if (state) {
                IBaseFragment currentFragment = getCurrentFragment();
                // Only replaces nothing or the loading screen, so a screen the user already opened
                // is kept when state is restored.
                if (currentFragment == null || currentFragment.getClass().getName().equals(LoadingFragment.class.getName())) {
                    Bundle bundle = new Bundle();
                    displayPortalFragment(bundle);
                    if (LocalModel.getIsInitialStation()) {
                        LocalModel.setFeedStationCode(LocalModel.getInitialStationCode());
                        String action = getIntent().getAction();
                        // An alarm launch already opens its own station through onNewIntent, so
                        // the initial station is not opened on top of it.
                        if (!"com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(action)) {
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
                                    bundle.putString("station", LocalModel.getInitialStationCode());
                                    displayProminentContentPagingFeedFragment(bundle, false);
                                }
                            }, 250);
                        }
                    }
                }
            }
            else {
                Bundle bundle = new Bundle();
                displayPortalFragment(bundle);
                if (LocalModel.getIsInitialStation()) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
                            bundle.putString("station", LocalModel.getInitialStationCode());
                            displayProminentContentPagingFeedFragment(bundle, false);
                        }
                    }, 250);
                }
            }
        }
        else if (LocalModel.getMAMSIsWebLaunchApp() && !LocalModel.getIsStreamSwitchingApp()) {
            if (getCurrentFragment() == null) {
                LocalModel.setFeedStationCode(LibraryFragment.getCurrentStreamingStationCode());
                Bundle bundle = new Bundle();
                bundle.putString("show_action_bar", String.valueOf(false));
                bundle.putString("open_external", String.valueOf(false));
                bundle.putString("show_location_dialog", String.valueOf(false));
                String url = LocalModel.getMAMSWebLaunchURL(null);
                if (url != null && url.length() > 0) {
                    // The device id is URL-encoded and added as a query string, so the launch URL
                    // is expected to have none of its own. For a URL ending in /start the result
                    // is /start?device_id= followed by the encoded id.
                    try { url = String.format("%s?device_id=%s", url, URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")); } catch (UnsupportedEncodingException ignore) { }
                    bundle.putString("url", url);
                }
                displayWebViewFragment(bundle, false, false);
            }
        }
        else if (LocalModel.getIsStreamSwitchingApp()) {
            Bundle bundle = new Bundle();
            displayStreamSwitchingFragment(bundle, false);
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FAVORITE);
            displayProminentContentPagingFeedFragment(bundle, true);
        }
        // Announcements wait 500 ms when an initial station opens (its feed is posted after 250
        // ms) so they appear over it. Otherwise they are posted with no delay.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                displayAnnouncements();
            }
        }, LocalModel.getIsInitialStation() ? 500 : 0);
    }

    /**
     * Called after a flush finishes. The old timer is dropped and a new one started unless the
     * activity is finishing, which is how flushes repeat.
     */
    @Override
    protected void onFlushedFeedImpressions() {
        try { General.Log.v(); } catch (Exception ignore) { }
        stopFlushFeedImpressionsManager();
        if (!isFinishing()) {
            startFlushFeedImpressionsManager();
        }
    }

    private void startFlushFeedImpressionsManager() {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (flushFeedImpressionsManager == null) {
            flushFeedImpressionsManager = new FlushFeedImpressionsManager();
        }
    }

    private void stopFlushFeedImpressionsManager() {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (flushFeedImpressionsManager != null) {
            flushFeedImpressionsManager.timer.cancel();
            flushFeedImpressionsManager = null;
        }
    }

    @Override
    public void onDismissDialog() {
        try { General.Log.v(); } catch (Exception ignore) { }
        // The base dismissal runs only while mCanAutoDismissDialog is true, which keeps a text
        // announcement open until the user taps OK.
        if (mCanAutoDismissDialog) {
            super.onDismissDialog();
        }
    }

	//
	//  CLASS METHODS
	//

	private void displayAnnouncements()
	{
		try { General.Log.v (); } catch (Exception e) {}

		// The body runs once per activity instance; mAnnouncementsShown is flipped at the end.
		if (!mAnnouncementsShown)
		{
			mCanAutoDismissDialog = true;

			String	messages	= LocalModel.getMAMSAnnouncements (null);
			if (messages != null && !messages.isEmpty ())
			{
				try
				{
					// The announcements value is a JSON array of messages. Each message with a
					// "message_type" hides the busy view. "TEXT" messages open a dialog and
					// "IMAGE" messages open the announcement fragment with the message's "url".
					// Other types are skipped, and a parse error stops the loop.
					JSONArray	messageArray			= new JSONArray (messages);
					for (int i = 0; i < messageArray.length (); i++)
					{
						JSONObject	message				= messageArray.getJSONObject (i);
						String		messageType			= General.getText (message, "message_type", null);
						if (messageType != null)
						{
							// HIDE THE SPLASH SCREEN IF THIS MESSAGE NEEDS TO DISPLAY
							BusyView.Hide ();

							String	messageId	= General.getText (message, "id", null);
							if (messageType.equals ("TEXT"))
							{
								// TEXT
								final String	text	= General.getText (message, "text", null);
								if (text != null && !text.isEmpty ())
								{
									// While the announcement dialog is open, onDismissDialog does
									// nothing. The OK listener below allows it again.
									mCanAutoDismissDialog = false;
									onGeneralDialog (false, null, "Announcement", text, null, null, false, false, null, getResources ().getString (R.string.action_ok), new View.OnClickListener ()
									{
										@Override
										public void onClick (View v)
										{
											try { General.Log.v (); } catch (Exception e) {}
											mCanAutoDismissDialog = true;
										}
									}
									);
									// The id of each shown message is stored, so a later text or
									// image replaces the earlier stored id.
									LocalModel.setAnnouncementsLastTextId (messageId);
								}
							}
							else if (messageType.equals ("IMAGE"))
							{
								// IMAGE
								String	imageUrl	= General.getText (message, "url", null);
								if (imageUrl != null && !imageUrl.isEmpty ())
								{
									Bundle	bundle	= new Bundle ();
									bundle.putString ("url", imageUrl);
									displayAnnouncementFragment (bundle);
									LocalModel.setAnnouncementsLastImageId (messageId);
								}
							}
						}
					}
				}
				catch (JSONException e) {try {General.Log.w (e.getMessage ());} catch (Exception f){}}
			}
			mAnnouncementsShown = !mAnnouncementsShown;
		}
	}


	//
	// Events
	//

	@Override
	public void onBackPressed ()
	{
		// Back closes the drawer first, then the streaming panel, and only then the current
		// fragment.
		try { General.Log.v (); } catch (Exception e) {}

		// CLOSE DRAWER IF OPEN
		if (isDrawerOpen ())
			closeDrawer (true);
		// HIDE STREAMING PLAYER IF VISIBLE
		else if (mStreamingPlayerVisible)
			hideStreamingPlayerFragment ();
		// GO BACK
		else
		{
			IBaseFragment	fragment	= getCurrentFragment ();
			if (fragment != null)
			{
				// A fragment returning false has handled back itself, so nothing else happens.
				if (!fragment.onBackPressed (false))
					return;

				disableFragment (fragment);

				String	className	= fragment.getClass ().getName ();
				if	(className.equals (ProminentContentPagingFeedFragment.class.getName ()) ||
					 className.equals (FeedFragment.class.getName ()) ||
					 className.equals (ClipDetailWebFragment.class.getName ()))
				{
					// Leaving a feed or clip detail screen unregisters the PIN fragment, so
					// progress updates stop going to a screen that is being removed.
					unRegisterPINFragment ();
				}
			}

			// DO DEFAULT BEHAVIOR
			try { super.onBackPressed (); } catch (Exception e) {}

			// The last screen was popped and the activity is finishing, so audio is shut down with
			// the exit reason and the radio is stopped.
			if (isFinishing ())
			{
				// STOP AUDIO
				shutdownAudioService (AudioStopReason.STOP_REASON_EXIT);
				// STOP RADIO
				stopRadioService ();
			}
			else
			{
				// Returning to a feed or portal screen shows the busy view while it reloads. It is
				// hidden 500 ms after the re-enable below.
				boolean				showBusyView					= false;

				IBaseFragment		currentFragment					= getCurrentFragment ();

				if (	currentFragment != null	&&
						(currentFragment.getClass ().getName ().equals (ProminentContentPagingFeedFragment.class.getName ()) ||
						 currentFragment.getClass ().getName ().equals (FeedFragment.class.getName ()) ||
						 currentFragment.getClass ().getName ().equals (PortalFragment.class.getName ()))
					)
				{
					showBusyView = true;
				}

				if (showBusyView)
				{
					BusyView.Show (this, true, null);
				}


				final boolean	C_showBusyView	= showBusyView;
				// The 100 ms delay lets the back stack pop finish, so getCurrentFragment returns
				// the screen now on top before it is enabled.
				new Handler ().postDelayed (new Runnable ()
				{
					@Override
					public void run ()
					{
						// NOT AUTHENTICATED: SAVE GUEST SIGN-IN STATE
						if (LocalModel.getSharedPreference ("authentication_token", null) == null)
						{
							SignInWebFragment.saveSigninState (MainActivity.this, null, "guest");

							// LOCALYTICS TAG REGISTER GUEST
							tagLocalyticsEvent (getResources ().getString (R.string.localyticsEventRegisterGuest));
						}
						enableFragment (getCurrentFragment ());

						if (C_showBusyView)
						{
							new Handler ().postDelayed (new Runnable ()
							{
								@Override
								public void run ()
								{
									BusyView.Hide ();
								}
							}, 500);
						}
					}
				}
				, 100);
			}
		}
	}

	private void registerBroadcastRecievers ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		// Every action routed in mBroadcastReceiver must be listed here, or the receiver never
		// sees it.
		IntentFilter filter = new IntentFilter ();
		filter.addAction ("com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS");
		filter.addAction ("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE");
		filter.addAction ("com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG");
		filter.addAction ("com.miravo.audio.library.service.AudioPlayerService.ACTION_TRITON_CUE_POINT");
		filter.addAction ("com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR");
		filter.addAction (AudioManager.ACTION_HEADSET_PLUG);
		filter.addAction (ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver (mBroadcastReceiver, filter);
	}

	private void unregisterBroadcastRecievers ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		// Unregistering a receiver that is not registered throws, so the error is swallowed.
		try {unregisterReceiver (mBroadcastReceiver);} catch (Exception e) {}
	}

	private void networkConnectivityChanged ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		// Acts only when the connected state really changed, then flips the stored value to match.
		if (mNetworkConnectivity != LocalModel.isNetworkConnected ())
		{
			mNetworkConnectivity = !mNetworkConnectivity;
			if (mNetworkConnectivity)
			{
				// On reconnect the application data is fetched again and the player re-enabled.
				getMAMSApplication (this);

				// RE-ENABLE PLAYER
				if (mStreamingFragment != null)
					mStreamingFragment.setEnabled (true);
			}
			else
			{
				// On loss the player is disabled unless a podcast plays. In airplane mode playback
				// stops too, except for the default alarm sound. A network error event is sent in
				// both cases.
				if (!isPodcastStarted ())
				{
					// DISABLE THE PLAYER IF NOT PLAYING LOCAL CONTENT
					if (mStreamingFragment != null)
						mStreamingFragment.setEnabled (false);

					// STOP THE PLAYER IF IN AIRPLANE MODE UNLESS PLAYING THE DEFAULT ALARM
					if (LocalModel.isAirplaneModeOn () && !mDefaultAlarm)
					{
						// STOP PLAYING
						stopAudioService ();
					}
				}

				// REPORT NETWORK ERROR
				eventAppError ("ERROR_CODE_NETWORK", "ERROR_REASON_UNAVAILABLE");
			}
		}
	}

	/**
	 * A side-effecting check: when offline it also resets the streaming panel and shows the
	 * connection error dialog before returning false.
	 */
	public boolean isNetworkConnected ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		boolean	isNetworkConnected	= false;

		if (LocalModel.isNetworkConnected ())
		{
			isNetworkConnected = true;
		}
		else
		{
			updateStreamingStatus (false, false, false);
			onGeneralConnectionErrorDialog ();
		}

		return isNetworkConnected;
	}

	/**
	 * Radio and audio stop first, then the session is closed, a fresh device sign-in is requested
	 * through signedOut, and the sign-in page opens without a back stack entry, with a session
	 * expired warning.
	 */
	public void signOut ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		stopRadioService ();

		stopAudioService ();

		new SessionModelAdapter (null).signOut (false);

		signedOut ();

		displaySignInWebFragment (new Bundle (), false, true);

		generalWarning (getResources ().getString (R.string.general_warning_session_expired_title), getResources ().getString (R.string.general_warning_session_expired_message));
	}

	/**
	 * Clears the cached clip list and asks the session adapter to sign in again using the devices
	 * configuration query.
	 */
	public void signedOut ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		mClipList = null;

		new SessionModelAdapter (null).signIn (resolveMAMSAppDevicesHost (getBaseContext ().getResources ().getString (R.string.mobileDevicesConfigureQuery)));
	}

	/**
	 * Linear search of the cached clip list by the "clip-id" value. It returns false while no list
	 * is cached.
	 */
	public boolean doesClipExist (String clipIdToFind)
	{
		try { General.Log.v (); } catch (Exception e) {}

		boolean	doesClipExist	= false;

		if (mClipList != null)
		{
			for (int i = 0; i < mClipList.size (); i++)
			{
				String	clipId	= General.getText (mClipList.get (i), "clip-id");
				if (clipId.equals (clipIdToFind))
				{
					doesClipExist = true;
					break;
				}
			}
		}

		return doesClipExist;
	}

	public void webviewScrolledVerticle (boolean scrolled)
	{
		try { General.Log.v (); } catch (Exception e) {}

		IBaseFragment	fragment	= getCurrentFragment ();
		if (fragment != null && fragment.getClass ().getName ().equals (ClipListFragment.class.getName ()))
		{
			ClipListFragment	clipListFragment	= (ClipListFragment) fragment;
			clipListFragment.webviewScrolledVerticle (scrolled);
		}
	}

	/**
	 * The last element of the array is taken as the primary clip. For an empty array, index -1
	 * throws JSONException, which is caught, and null is returned.
	 */
	private JSONObject getPrimaryMaterializedClip (JSONArray materializedClips)
	{
		try { General.Log.v (); } catch (Exception e) {}

		JSONObject   primaryMaterializedClip    = null;
		try { primaryMaterializedClip = materializedClips.getJSONObject (materializedClips.length () - 1); } catch (JSONException e) {}

		return primaryMaterializedClip;
	}

	/**
	 * Returns true when the primary clip's "on-click-custom-url" is a command openCustomURL
	 * handles. The caller then skips the clip detail page.
	 */
	private boolean processCustomClip (JSONObject primaryMaterializedClip)
	{
		try { General.Log.v (); } catch (Exception e) {}

		boolean	didProcess	= false;

		if (primaryMaterializedClip != null)
		{
			// CHECK FOR A CUSTOM COMMAND
			String	customURL	= General.getText (primaryMaterializedClip, "on-click-custom-url");
			didProcess = openCustomURL (StationFeedStartSource.START_SOURCE_FEED, customURL, true);
		}

		return didProcess;
	}

	/**
	 * Decodes the URL, extracts its command and runs the first handler whose name the command
	 * contains: "open-feed", then "open-artist-music-screen", then "open-podcasts". True means a
	 * handler ran. Empty, null or unrecognized URLs return false.
	 */
	public boolean openCustomURL (StationFeedStartSource source, String customURL, boolean animate)
	{
		try { General.Log.v (); } catch (Exception e) {}

		if (customURL != null && customURL.length () > 0)
		{
			customURL = URLDecoder.decode (customURL);

			String	customURLCommand	= Network.parseURLCommand (customURL);
			if (customURLCommand != null)
			{
				// CUSTOM FEED COMMAND?
				if (customURLCommand.contains ("open-feed"))
				{
					openCustomURLCommandCustomFeed (source, customURLCommand, customURL, animate);
					return true;
				}

				// CUSTOM ARTIST MUSIC COMMAND
				if (customURLCommand.contains ("open-artist-music-screen"))
				{
					openCustomURLCommandArtistMusic (source, customURLCommand, customURL, animate);
					return true;
				}

				// CUSTOM OPEN PODCASTS COMMAND
				if (customURLCommand.contains ("open-podcasts"))
				{
					openCustomURLCommandPodcasts (customURL);
					return true;
				}

			}
		}
		return false;
	}

	public void openCustomURLCommandCustomFeed (StationFeedStartSource source, String customURLCommand, String customURL, boolean animate)
	{
		try { General.Log.v (); } catch (Exception e) {}

		// The station is the second "/" part of the command, so a command of open-feed/XYZ gives
		// XYZ. A command without a "/" throws, and the empty catch leaves the screen as it was.
		try
		{
			// STATION
			String	station		= customURLCommand.split ("/")[1];
			// ARGUMENTS
			Map<String, String>	arguments	= Network.parseAndDecodeURLArguments (customURL);
			String				launchSourceString		= arguments.get ("launch_source");
			String				feedType	= arguments.get ("feed_type");
			String				title		= arguments.get ("title");
			String				autoStart	= arguments.get ("autoplay");
			String				onlyNowPlaying		= arguments.get ("only_now_playing");
			String				streaming		= arguments.get ("streaming");
			String				playlistFeedCode	= arguments.get ("playlist_feed_code");
			String				layout		= arguments.get ("layout");
			String				themeColor	= arguments.get ("theme_color");
			String				themebackgroundColor	= arguments.get ("theme_background_color");


			// A "launch_source" value overrides the given source only when it is one of the five
			// known names. Any other value keeps the caller's source.
			if (launchSourceString != null && !launchSourceString.isEmpty ())
			{
				if (launchSourceString.equals ("LOOK"))
					source = StationFeedStartSource.START_SOURCE_URL_LOOK;
				else if (launchSourceString.equals ("LISTEN_NOW_PLAYING"))
					source = StationFeedStartSource.START_SOURCE_URL_LISTEN_NOW_PLAYING;
				else if (launchSourceString.equals ("LISTEN_LOCAL"))
					source = StationFeedStartSource.START_SOURCE_URL_LISTEN_LOCAL;
				else if (launchSourceString.equals ("LISTEN_TOP_STATIONS"))
					source = StationFeedStartSource.START_SOURCE_URL_LISTEN_TOP_STATIONS;
				else if (launchSourceString.equals ("SIMILAR_ARTISTS"))
					source = StationFeedStartSource.START_SOURCE_URL_SIMILAR_ARTISTS;

			}

			// Only arguments present in the URL go into the bundle. The URL's theme_color and
			// theme_background_color are stored under the keys themeColor and
			// themeBackgroundColor.
			Bundle	bundle	= new Bundle ();
			bundle.putSerializable ("source", source);
			bundle.putString ("station", station);

			if (feedType != null)
				bundle.putString ("type", feedType);
			if (title != null)
				bundle.putString ("title", title);
			if (autoStart != null)
				bundle.putString ("auto_start", autoStart);
			if (onlyNowPlaying != null)
				bundle.putString ("only_now_playing", onlyNowPlaying);
			if (streaming != null)
				bundle.putString ("streaming", streaming);
			if (playlistFeedCode != null)
				bundle.putString ("playlist_feed_code", playlistFeedCode);
			if (layout != null)
				bundle.putString ("layout", layout);
			if (themeColor != null)
				bundle.putString ("themeColor", themeColor);
			if (themebackgroundColor != null)
				bundle.putString ("themeBackgroundColor", themebackgroundColor);

			displayProminentContentPagingFeedFragment (bundle, true, animate);
		}
		catch (Exception e)
		{
		}
	}

	public void openCustomURLCommandArtistMusic (StationFeedStartSource source, String customURLCommand, String customURL, boolean animate)
	{
		try { General.Log.v (); } catch (Exception e) {}

		// Uses the same second-part rule as the custom feed command, and opens the catalog for
		// that station.
		try
		{
			// STATION
			String	station		= customURLCommand.split ("/")[1];

			Bundle	bundle	= new Bundle ();
			bundle.putString ("station", station);

			displayCatalogFragment (bundle);
		}
		catch (Exception e)
		{
		}
	}

	public void openCustomURLCommandOpenSite (String URL, String title, boolean openExternal, boolean allowOpenExternal)
	{
		try { General.Log.v (); } catch (Exception e) {}

		// openExternal hands the URL to another app without closing a web view. Otherwise an
		// in-app web view opens, and allowOpenExternal becomes its "open_external" option.
		if (openExternal)
		{
			openExternalURL (URL, false);
		}
		else
		{
			Bundle	bundle	= new Bundle ();
			bundle.putString ("open_external", String.valueOf (allowOpenExternal));
			bundle.putString ("url", URL);
			if (title != null)
				bundle.putString ("title", title);
			displayWebViewFragment (bundle);
		}
	}

	public void openCustomURLCommandPodcasts (String customURL)
	{
		try { General.Log.v (); } catch (Exception e) {}

		// ARGUMENTS
		Map<String, String>	arguments	= Network.parseAndDecodeURLArguments (customURL);
		String				title		= arguments.get ("title");
		String				categoryURL	= arguments.get ("url");
		String				backgroundColor	= arguments.get ("background_color");
		String				textColor	= arguments.get ("text_color");

		// The category URL is decoded a second time here, after parseAndDecodeURLArguments has
		// already decoded the arguments.
		if (categoryURL != null)
			categoryURL = URLDecoder.decode (categoryURL);
		Bundle	bundle	= new Bundle ();
		if (title != null)
			bundle.putString ("title", title);
		if (categoryURL != null)
			bundle.putString ("url", categoryURL);
		if (backgroundColor != null)
			bundle.putString ("background_color", backgroundColor);
		if (textColor != null)
			bundle.putString ("text_color", textColor);

		displayPodcastCategoryFragment (bundle);
	}

	public void processClips (String clipId, JSONArray materializedClips, String showFeedCode, String feedTitle)
	{
		try { General.Log.v (); } catch (Exception e) {}

		// CHECK FOR CUSTOM CLIP
		JSONObject	primaryMaterializedClip	= getPrimaryMaterializedClip (materializedClips);
		// True means a custom command ran, so the built-in clip page is not shown.
		boolean	useBuiltInPlayer	= processCustomClip (primaryMaterializedClip);

		if (!useBuiltInPlayer)
		{
			// DISPLAY THE CLIP WEB FRAGMENT
			Bundle	bundle	= new Bundle ();
			displayClipDetailWebFragment (bundle);
			// Runs the pending transaction at once, so getCurrentFragment returns the new clip
			// page and the clips can be handed to it right away.
			executePendingTransactions ();

			// CLIP WEB FRAGMENT
			IBaseFragment	fragment	= getCurrentFragment ();
			if (fragment != null && fragment.getClass ().getName ().equals (ClipDetailWebFragment.class.getName ()))
			{
				ClipDetailWebFragment	clipWebFragment	= (ClipDetailWebFragment) fragment;
				clipWebFragment.viewMaterializedClips (materializedClips, clipId, showFeedCode, feedTitle);
			}
		}
	}

	public void processSharedClip (String shareClipId)
	{
		try { General.Log.v (); } catch (Exception e) {}

		// DISPLAY THE CLIP WEB FRAGMENT
		Bundle	bundle	= new Bundle ();
		displayClipDetailWebFragment (bundle);
		// The same immediate-transaction step lets the shared clip id go straight to the new page.
		executePendingTransactions ();

		// CLIP WEB FRAGMENT
		IBaseFragment	fragment	= getCurrentFragment ();
		if (fragment != null && fragment.getClass ().getName ().equals (ClipDetailWebFragment.class.getName ()))
		{
			ClipDetailWebFragment	clipWebFragment	= (ClipDetailWebFragment) fragment;
			clipWebFragment.viewSharedClip (shareClipId);
		}
	}

	//
	//  ACTIONS
	//

	//
	// Menu
	//

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		try { General.Log.v (); } catch (Exception e) {}

		// Each item is shown only when its flag is on and the drawer is closed. The two clip-list
		// items split on mClipListActionOverflow, and the two up items on
		// mArtistListActionEnabled, so at most one of each pair shows.
		boolean	isDrawerOpen	= isDrawerOpen ();

		MenuItem	actionClipListArtist	= menu.findItem (R.id.action_clip_list_artist);
		actionClipListArtist.setVisible (isClipListArtistActionEnabled () && !isDrawerOpen);
		MenuItem	actionClipList	= menu.findItem (R.id.action_clip_list);
		actionClipList.setVisible (isClipListActionEnabled () && !mClipListActionOverflow && !isDrawerOpen);
		actionClipList = menu.findItem (R.id.action_clip_list_overflow);
		actionClipList.setVisible (isClipListActionEnabled () && mClipListActionOverflow && !isDrawerOpen);
		MenuItem	actionSearch	= menu.findItem (R.id.action_search);
		actionSearch.setVisible (isSearchActionEnabled () && !isDrawerOpen);
		MenuItem	actionOpenExternal	= menu.findItem (R.id.action_open_external);
		actionOpenExternal.setVisible (isOpenExternalActionEnabled () && !isDrawerOpen);
		MenuItem	actionUpArtist	= menu.findItem (R.id.action_up_artist);
		actionUpArtist.setVisible (isUpActionEnabled () && isArtistListActionEnabled () && !isDrawerOpen);
		MenuItem	actionUp		= menu.findItem (R.id.action_up);
		actionUp.setVisible (isUpActionEnabled () && !isArtistListActionEnabled () && !isDrawerOpen);
		MenuItem	outputHeadphone		= menu.findItem (R.id.action_output_radio_to_headphones);
		outputHeadphone.setVisible (isOutputRadioToHeadphonesActionEnabled () && !isDrawerOpen);
		MenuItem	outputSpeaker		= menu.findItem (R.id.action_output_radio_to_speaker);
		outputSpeaker.setVisible (isOutputRadioToSpeakerActionEnabled () && !isDrawerOpen);
		return super.onPrepareOptionsMenu (menu);
	}

	public boolean isClipListArtistActionEnabled ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		return mClipListArtistActionEnabled;
	}

	public boolean isClipListActionEnabled ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		return mClipListActionEnabled;
	}

	public void setClipListArtistActionEnabled (boolean enabled)
	{
		try { General.Log.v (); } catch (Exception e) {}

		mClipListArtistActionEnabled = enabled;

		invalidateOptionsMenu ();
	}

	/**
	 * Turns the artist clip-list item on or off together with the clip list, and always selects
	 * the overflow variant.
	 */
	public void setClipListActionEnabled (boolean enabled)
	{
		try { General.Log.v (); } catch (Exception e) {}

		setClipListArtistActionEnabled (enabled);
		setClipListActionEnabled (enabled, true);
	}

	public void setClipListActionEnabled (boolean enabled, boolean overflow)
	{
		try { General.Log.v (); } catch (Exception e) {}

		mClipListActionEnabled = enabled;
		mClipListActionOverflow = overflow;

		invalidateOptionsMenu ();
	}

	public boolean isArtistListActionEnabled ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		return mArtistListActionEnabled;
	}

	public void setArtistListActionEnabled (boolean enabled)
	{
		try { General.Log.v (); } catch (Exception e) {}

		mArtistListActionEnabled = enabled;

		invalidateOptionsMenu ();
	}

	public boolean isSearchActionEnabled ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		return mSearchActionEnabled;
	}

	public void setSearchActionEnabled (boolean enabled)
	{
		try { General.Log.v (); } catch (Exception e) {}

		mSearchActionEnabled = enabled;

		// Also tells the base class whether search is supported, so the search view matches the
		// menu item.
		setSearchSupported (enabled);

		invalidateOptionsMenu ();
	}

    private void onActionSearch(String query) {
        try { General.Log.v(query); } catch(Exception ex) {}
        // current fragment

        IBaseFragment fragment = getCurrentFragment();
        // Runs the query on the clip list, station search or podcast screen. Other screens ignore
        // it.
        if (fragment != null) {
            // CLIP LIST?

            if (fragment.getClass().getName().equals(ClipListFragment.class.getName())) {
                // search clip list

                ((ClipListFragment) fragment).searchClips(query);
            }

            // STATION SEARCH LIST?

            else if (fragment.getClass().getName().equals(StationSearchFragment.class.getName())) {
                // search station list

                ((StationSearchFragment) fragment).searchStations(query);
            }

            // PODCAST LIST?

            else if (fragment.getClass().getName().equals(PodcastFragment.class.getName())) {
                // search podcast list

                ((PodcastFragment) fragment).search(query);
            }
        }
    }

    @Override
    public void setSearchHint(String hint) {
        try { General.Log.v(hint); } catch(Exception ex) {}

        // call super

        super.setSearchHint(hint);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Searches on every text change, so results follow typing. Returning false leaves the
        // search view's default handling in place.
        try { General.Log.v(query); } catch(Exception ex) {}

        // on action search

        onActionSearch(query);

        // handled FALSE

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submission needs no work, since the last change already ran the search.
        try { General.Log.v(query); } catch(Exception ex) {}

        // handled FALSE

        return false;
    }

    public boolean isOpenExternalActionEnabled() {
        try { General.Log.v(); } catch(Exception ex) {}

        // return

        return mOpenExternalActionEnabled;
    }

    public void setOpenExternalActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch(Exception ex) {}

        // show open external action

        mOpenExternalActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public void setOpenExternalURL(String url) {
        try { General.Log.v(); } catch(Exception ex) {}

        // set open external url

        mOpenExternalURL = url;
    }

    public boolean isUpActionEnabled() {
        try { General.Log.v(); } catch(Exception ex) {}

        // return

        return mUpActionEnabled;
    }

    public void setUpActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch(Exception ex) {}

        // show up action

        mUpActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public boolean isOutputRadioToHeadphonesActionEnabled() {
        try { General.Log.v(); } catch(Exception ex) {}

        // return

        return mOutputRadioToHeadphonesActionEnabled;
    }

    public void setOutputRadioToHeadphonesActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch(Exception ex) {}

        // show output radio to headphones action

        mOutputRadioToHeadphonesActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public boolean isOutputRadioToSpeakerActionEnabled() {
        try { General.Log.v(); } catch(Exception ex) {}

        // return

        return mOutputRadioToSpeakerActionEnabled;
    }

    public void setOutputRadioToSpeakerActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch(Exception ex) {}

        // show output radio to speaker action

        mOutputRadioToSpeakerActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public void onActionView(StationFeedStartSource source, String stationType, String stationCode) {
        try { General.Log.v(); } catch(Exception ex) {}

        // normal

        onActionView(source, stationType, stationCode, null, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String stationType, String stationCode, String clipID) {
        try { General.Log.v(); } catch(Exception ex) {}

        // normal

        onActionView(source, stationType, stationCode, clipID, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String stationType, String stationCode, String layout, String theme, String themeBackground) {
        try { General.Log.v(); } catch(Exception ex) {}

        // normal

        onActionView(source, stationType, stationCode, null, layout, theme, themeBackground);
    }

    public void onActionView(StationFeedStartSource source, String stationType, String stationCode, String clipID, String layout, String theme, String themeBackground) {
        try { General.Log.v(); } catch(Exception ex) {}

        // haptic feedback

        try {
            // Haptic feedback failures are logged and do not stop the view action.
            if (mMainFragmentView.isHapticFeedbackEnabled()) {
                mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        } catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception exe) {} }

        // podcast?

        if (!mPodcast){
            // The whole action is skipped while a podcast plays, and outside portal apps it runs
            // only for URL sources.
            try {
                // if portal app then open station feed or else if direct URL

               if (LocalModel.getIsPortalApp() || source == StationFeedStartSource.START_SOURCE_URL) {
                   // bundle

                   Bundle bundle;

                   // clear back stack

                   clearFragmentBackStack();

                   // pin bundle to get to destination

                   if (mPINBundle != null) {
                       // A pending PIN bundle takes priority and opens the catalog screen it
                       // points to. The station feed logic below is skipped.
                       displayCatalogFragment(mPINBundle);
                   }

                   // station feed

                   else {
                       // new bundle

                       bundle = new Bundle();
                       // A null station code falls back to the current streaming station before
                       // the station JSON is resolved.
                       bundle.putSerializable("source", source);

                       // defaults

                       String playlistFeedCode = null, title = null;

                       // set feed and display

                       if (stationCode != null) {
                           // set station code

                           LocalModel.setFeedStationCode(stationCode);
                       } else {
                           // set station code

                           LocalModel.setFeedStationCode(LocalModel.getCurrentStreamingStationCode());
                       }

                       // get station

                       JSONObject station = LibraryFragment.resolveCurrentStationJSON();
                       if (station != null) {
                           // is streaming?

                           if (LocalModel.getMAMSAppType("STATION").equals("DJ")) {
                               // set params

                               stationType = "DJ";
                               // In DJ apps the feed becomes the default portal feed, the
                               // station's own code becomes the playlist feed, and the menu name
                               // becomes the title. The bundle is flagged as streaming.
                               stationCode = LocalModel.getMAMSDefaultPortalFeedCode(null);
                               playlistFeedCode = General.getText(station, "feed_code", null);
                               title = General.getText(LibraryFragment.resolveStationMenuJSON(), "name");

                               // flag feed as streaming

                               bundle.putString("streaming", String.valueOf(true));
                           }

                           // station type

                           if (stationType == null) {
                               // Type and code that the caller did not pass are taken from the
                               // resolved station.
                               stationType = General.getText(station, "feed_type", null);
                           }

                           // feed code

                           if (stationCode == null) {
                               stationCode = General.getText(station, "feed_code", null);
                           }
                       }

                       // is streaming?

                       if (playlistFeedCode != null) {
                           bundle.putString("playlist_feed_code", playlistFeedCode);
                       }

                       // is streaming?

                       if (title != null) {
                           bundle.putString("title", title);
                       }

                       // station type

                       if (stationType != null) {
                           bundle.putString("type", stationType);
                       }

                       // clip?

                       if (clipID != null) {
                           bundle.putString("clip_share_id", clipID);
                       }

                       // layout?

                       if (layout != null) {
                           bundle.putString("layout", layout);
                       }

                       // theme?

                       if (theme != null) {
                           bundle.putString("themeColor", theme);
                       }

                       // theme?

                       if (themeBackground != null) {
                           bundle.putString("themeBackgroundColor", themeBackground);
                       }

                       // feed code

                       if (stationCode != null) {
                           // The feed screen opens only once a station code is known, but the main
                           // view still fades in either way.
                           bundle.putString("station", stationCode);

                           // display feed fragment

                           displayProminentContentPagingFeedFragment(bundle, false);
                       }
                   }

                   // main fragment

                   mMainFragmentView.setVisibility(View.INVISIBLE);

                   // fade in

                   General.fadeViewIn(this, mMainFragmentView, 2000, false);
               }
            } catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception exe) {} }
        }
    }

    private void onActionAlarm(Intent intent) {
        try { General.Log.d(); } catch (Exception ex) {}

        // if streaming

        if (mStreamingFragment != null && mStreamingFragment.isEnabled()) {
            // set alarm intent flag

            mAlarmIntent = true;

            // turn the screen on over the lock screen and hold a wake lock for one minute

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            super.aquireWakeLock(60000 * 1);

            // alarm sound event

            super.eventAlarmSound(Alarm.get24HourSetTime(this));

            // set intent action main

            intent.setAction(Intent.ACTION_MAIN);

            // post message

            Handler handler = new Handler();
            // After 5 s a toast announces the alarm. If a feed, paging feed or loading screen is
            // showing and nothing plays, the station's video starts, or its audio stream when it
            // has no video. A null current fragment throws and is logged.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // show a toast that says its time for the alarm

                    showToast(getResources().getString(R.string.alarm_triggered), true);

                    // if on catalog and is not already streaming and service is not streaming

                    try {
                        // fragment

                        IBaseFragment fragment = getCurrentFragment();
                        String fragmentClassName = fragment.getClass().getName();
                        boolean onCatalog = fragmentClassName.equals(ProminentContentPagingFeedFragment.class.getName()) ||
                                fragmentClassName.equals(FeedFragment.class.getName()) ||
                                fragmentClassName.equals(LoadingFragment.class.getName());

                        if (onCatalog && !isFragmentStreaming() && !isServiceStreaming()) {
                            // show busy

                            BusyView.Show(MainActivity.this, true, null);

                            // resolve station menu

                            LibraryFragment.resolveStationMenuJSON();

                            // station json

                            JSONObject station = LibraryFragment.resolveCurrentStationJSON();

                            // start video player

                            if (!startVideoPlayer(station)) {
                                // play media

                                onStreamingButtonPressed(false);
                            }
                        }
                    } catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception exe) {} }
                }
            }, 1000 * 5);
        }
    }

    /**
     * Falls back to the station's default alarm sound. A copy of the service intent is used, so
     * the shared intent keeps its extras. Title and app name are removed from the copy.
     * mDefaultAlarm makes audioServiceStopped skip the stream and podcast stop handling once.
     */
    private void playDefaultAlarm() {
        try { General.Log.d(); } catch (Exception ex) {}

        // clear flag

        mAlarmIntent = false;

        // set flag

        mDefaultAlarm = true;

        // intent

        Intent intent = new Intent(mAudioPlayerServiceIntent);

        // clear title

        intent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
        intent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");

        // station

        JSONObject station = LibraryFragment.resolveCurrentStreamingStationJSON();
        if (station != null){
            // get alarm file

            String url = General.getText(station, "default_audio_alarm_url", null);
            // Nothing plays when the streaming station has no "default_audio_alarm_url".
            if (url != null && !url.isEmpty()) {
                // set url

                intent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", url);

                // start service

                startService(intent);
            }
        }
    }

    // ** MENU ****************************************************************************** //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try { General.Log.v(); } catch(Exception ex) {}

        // handled

        boolean handled = true;

        // call super first

        if (!super.onOptionsItemSelected(item)) {
            // haptic feedback

            try {
                if (mMainFragmentView.isHapticFeedbackEnabled()) {
                    mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            } catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception exe) {} }

            int id = item.getItemId();

            // clip artist list

            if (id == R.id.action_clip_list_artist || id == R.id.action_clip_list || id == R.id.action_clip_list_overflow) {
                // stop if playing on exit

                IBaseFragment fragment = getCurrentFragment();
                // Leaving a clip detail page through the clip-list items first lets that page exit
                // by itself.
                if (fragment != null && fragment instanceof ClipDetailWebFragment) {
                    ((ClipDetailWebFragment)fragment).automaticallyExit();
                }

                // display clip

                displayClipFragment();
            }

            // open external action bar button

            else if (id == R.id.action_open_external) {
                // open external url

                openExternalURL(mOpenExternalURL);
            }

            // up

            else if (id == android.R.id.home || id == R.id.action_up_artist || id == R.id.action_up) {
                // up action

                upAction();
            }

            // output radio to headphones action

            else if (id == R.id.action_output_radio_to_headphones) {
                // toggle radio output to speaker

                getRadioServiceAdapter().toggleSpeaker(true);

                // set station code to refresh service station code and menu

                LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());

                // show toast

                showToast(getResources().getString(R.string.action_output_radio_to_speaker), false);
            }

            // output radio to speaker action

            else if (id == R.id.action_output_radio_to_speaker) {
                // toggle radio output to headphones

                getRadioServiceAdapter().toggleSpeaker(false);

                // set station code to refresh service station code and menu

                LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());

                // show toast

                showToast(getResources().getString(R.string.action_output_radio_to_headphones), false);
            }

            // handled false

            else {
                // handled

                handled = super.onOptionsItemSelected(item);
            }
        }

        // return

        return handled;
    }

    public void openExternalURL(String url) {
        // default: close menu drawer or dismiss web view

        openExternalURL(url, true);
    }

    /**
     * Opens the URL in another app only if one resolves it. With dismissWebViewOnly and a back
     * stack, a web fragment agreeing to go back is popped. Otherwise an open drawer is closed.
     */
    public void openExternalURL(String url, boolean dismissWebViewOnly) {
        try { General.Log.i(); } catch (Exception ex) {}

        // exists?

        if (url != null && !url.isEmpty()) {
            // create an implicit intent

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // verify app

            if (intent.resolveActivity(getPackageManager()) != null) {
                // start activity

                startActivity(intent);

                // close web view?

                if (dismissWebViewOnly && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // close webview

                    IBaseFragment fragment = getCurrentFragment();
                    // onBackPressed(true) asks the web fragment whether it may be left. A true
                    // result pops it through the activity's back handling.
                    if (fragment != null && fragment instanceof BaseWebViewFragment) {
                        // back pressed?

                        if (fragment.onBackPressed(true)) {
                            onBackPressed();
                        }
                    }
                }

                // close menu drawer

                else if (isDrawerOpen()) {
                    closeDrawer(true);
                }
            }
        }
    }

    /**
     * Up acts like back, but a web fragment is asked first, so it can go back inside its own
     * history.
     */
    public void upAction() {
        try { General.Log.i(); } catch (Exception ex) {}

        // get fragment

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            // webview?

            if (fragment instanceof BaseWebViewFragment) {
                // back pressed?

                if (fragment.onBackPressed(true)) {
                    onBackPressed();
                }
            }

            // any other fragment

            else {
                onBackPressed();
            }
        }
    }

    // ** MAIN MENU **************************************************************************** //

    public void testMessage() {
        try { General.Log.i(); } catch (Exception ex) {}

        // After 10 s this sends a test notification to NotificationActivity with the push
        // registration id and a fixed sample share JSON.
        showToast("Test Message in 10 seconds", true);

        // post message

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // params

                String message;

                // data

                String registrationId = getRegistrationId();

                if (registrationId == null || registrationId.length() == 0) {
                    // set message

                    message = "Registration ID: NOT REGISTERED";
                } else {
                    // set message

                    message = String.format("Registration ID:\r\n\r\n%s", registrationId);
                }

                // id and feed

                JSONObject data = new JSONObject();
                try {
                    data.put("feed", "TEST-FM");
                    data.put("id", "sr9y1PxL");
                } catch (JSONException e) {}

                // intent

                Intent intent = getIntent();
                // getIntent() returns this activity's own launch intent, so its class, action and
                // flags are changed in place before the start, and the changes stay on that
                // intent.
                intent.setClass(LocalModel.getContext(), NotificationActivity.class)
                        .setAction("com.miravo.receiver.GoogleCloudMessageReceiver.ACTION_GOOGLE_CLOUD_RECEIVE_MESSAGE")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

                intent.putExtra("message", message);
                intent.putExtra("share", data.toString());

                // start activity

                startActivity(intent);
            }
        }, 1000 * 10);
    }

    private void onApplicationPageMenuItemSelected(MenuDrawerItem item) {
        try { General.Log.v(); } catch(Exception ex) { }

        // bundle

        Bundle bundle = new Bundle();
        // Every application page gets the item's title. Page checks run in order, and the first
        // match wins.
        bundle.putString("title", getTitle(item));

        // resource

        if (getIsResourceDebugPage(item)) {
            // The current application data URL is kept, so onEditText can tell whether the
            // developer changed it.
            mCurentMAMSURL = resolveMAMSURL(MainActivity.this);
            onGeneralEditTextDialog(this, "MAMS URL", "", resolveMAMSURL(MainActivity.this));

            // close menu drawer

            if (isDrawerOpen()) {
                closeDrawer(true);
            }
        }

        // setting: account settings

        else if (getIsResourceAccountSettingsPage(item)) {
            displayAccountFragment(bundle);
        }

        // setting: alarm clock

        else if (getIsResourceAlarmClockPage(item)) {
            displayAlarmFragment(bundle);
        }

        // setting: artist feed

        else if (getIsResourceArtistFeedPage(item)) {
            displayArtistListFragment(bundle);
        }

        // setting: clip list

        else if (getIsResourceClipListPage(item)) {
            displayClipFragment();
        }

        // setting: location

        else if (getIsResourceLocationPage(item)) {
            displayLocationFragment(bundle, true);
        }

        // setting: On Air Schedule

        else if (getIsResourceOnAirSchedule(item)) {
            // display on air schedule unless already shown

            IBaseFragment fragment = getCurrentFragment();
            // The schedule is fetched only when it is not already on screen, and the drawer is
            // closed either way.
            if (fragment == null || !fragment.getClass().getName().equals(OnAirPagingFragment.class.getName())) {
                displayOnAirSchedule();
            }

            // close menu drawer

            closeDrawer(true);
        }

        // setting: Favorite On Page

        else if (getIsResourceFavoriteOnPage(item)) {
            // delete favorite station

            String feedCode = LocalModel.getFeedMenuStationCode();
            // getFavoriteStationPosition returns 0 when the code is missing, so the delete is
            // given position 0 in that case.
            LibraryFragment.deleteFavoriteStation(getResources(), this, getFavoriteStationPosition(feedCode), feedCode);

            // close menu drawer

            closeDrawer(true);
        }

        // setting: Favorite Off Page

        else if (getIsResourceFavoriteOffPage(item)) {
            // add favorite station

            LibraryFragment.addFavoriteStation(getResources(), this, LocalModel.getFeedMenuStationCode());

            // close menu drawer

            closeDrawer(true);
        }

        // setting: favorite genre toggle

        else if (getIsResourceFavoriteGenreTogglePage(item)) {
            // genre

            if (item.getResourceValue().equals("genre_limit")) {
                // flag as favorite genre

                bundle.putBoolean("genre_limit", true);
            }

            // open stream genre switching fragment

            displayStreamSwitchingGenresFragment(bundle, false);
        }

        // setting: favorite songs

        else if (getIsResourceFavoriteSongsPage(item)) {
            // open stream playlist fragment

            displayStreamSwitchingPlaylistFragment(new Bundle(), false);
        }

        // setting: song timing page

        else if (getIsResourceSongTimingPage(item)) {
            // open stream song timing fragment

            displayStreamSwitchingSongTimingFragment(new Bundle(), false);
        }

        // setting: podcasts

        else if (getIsResourcePodcastsPage(item)) {
            // display podcast fragment

            displayPodcastCategoryFragment(bundle);
        }

        // setting: portal

        else if (getIsResourcePortalPage(item)) {
            // close menu drawer

            if (isDrawerOpen()) {
                closeDrawer(true);
            }

            // display portal fragment

            Handler handler = new Handler();
            // The portal opens 500 ms later, after the drawer closes. AlreadyInitiallyHidden is
            // set in its bundle.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // flag previously hidden

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("AlreadyInitiallyHidden", true);

                    // display portal

                    displayPortalFragment(bundle);
                }
            }, 500);
        }

        // setting: Talkback
        else if (getIsResourceTalkBackPage(item)) {
            // set url

            bundle.putString("url", LocalModel.getMAMSSTalkBackURL(""));

            // set station code

            bundle.putString("station_code", LocalModel.getFeedStationCode());

            // set max time

            JSONObject station = LibraryFragment.resolveStationMenuJSON();
            // The talkback page gets the recording URL, the feed station code and the station's
            // "talkback_max_duration", and does not start recording by itself.
            bundle.putString("max_duration", General.getText(station, "talkback_max_duration"));

            // auto start?

            bundle.putString("auto_start", String.valueOf(false));

            // display talkback fragment

            displayTalkBackFragment(bundle);
        }

        // setting: Privacy Page

        else if (getIsResourcePrivacyPage(item)) {
            // set url

            bundle.putString("url", String.format("%s/privacy_policy.html", LocalModel.getMAMSAppPrivacyPolicyHost("")));

            // display webview fragment

            displayWebViewFragment(bundle);
        }

        // Nielsen Page

        else if (getIsResourceNielsenMeasurementPage(item)) {
            // opt-out url

            String url = LocalModel.getNielsenAppSdkUserOptOutURL();
            // The opt-out page opens only when a URL is configured, inside the app.
            if (url != null && url.length() > 0) {
                // set open external to false

                bundle.putString("open_external", String.valueOf(false));

                // set url

                bundle.putString("url", url);

                // display webview fragment

                displayWebViewFragment(bundle);
            }
        }

        // Quantcast Page

        else if (getIsResourceQuantcastPage(item)) {
            // show about quantcast screen

            QuantcastClient.showAboutQuantcastScreen(this);
        }
    }


    //******************************************************************************************************************
    //**
    //** PRIVATE CLASS METHODS
    //**
    //******************************************************************************************************************

    // Methods - Menu Drawer
    private void onInAppSiteMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        Bundle bundle;

        bundle = new Bundle();
        bundle.putString("title", getTitle(menuDrawerItem));

        // An explicit resource value URL wins. Otherwise the app-level or feed-level social URL is
        // used, with app-level pages falling back to about:blank.
        String resourceURLValue = getResourceValue(menuDrawerItem);
        if (resourceURLValue != null && resourceURLValue.length() != 0) {
            bundle.putString("url", resourceURLValue);
            displayWebViewFragment(bundle);
        } else if (getIsResourceApplicationFacebook(menuDrawerItem)) {
            bundle.putString("url", LocalModel.getMAMSAppFacebookURL("about:blank"));
            displayWebViewFragment(bundle);
        } else if (getIsResourceFeedFacebook(menuDrawerItem)) {
            bundle.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "facebook_url"));
            displayWebViewFragment(bundle);
        } else if (getIsResourceApplicationTwitter(menuDrawerItem)) {
            bundle.putString("url", LocalModel.getMAMSAppTwitterURL("about:blank"));
            displayWebViewFragment(bundle);
        } else if (getIsResourceFeedTwitter(menuDrawerItem)) {
            bundle.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "twitter_url"));
            displayWebViewFragment(bundle);
        }
    }

    private void onEmailMenuItemSelected (final MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        // The drawer closes without animation, and the email action runs 500 ms later.
        if (isDrawerOpen()) {
            closeDrawer(false);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String emailAddress;
                String subject;

                // The item's value is the address. Empty values fall back to the app's configured
                // contact or support address, or to the feed's "contact_email" or "support_email".
                emailAddress = getResourceValue(menuDrawerItem);
                if (getIsResourceApplicationContactEmail(menuDrawerItem)) {
                    if (emailAddress == null || emailAddress.length() == 0) {
                        emailAddress = LocalModel.getMAMSAppContactEmail("contact@radio-vendor.example");
                    }

                    // The subject is the app name plus version, for example "Radio (Android v1.2)"
                    // when the app name is Radio and the version resource reads 1.2.
                    subject = String.format("%s (Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version));
                    onEmail(emailAddress, subject);
                } else if (getIsResourceFeedContactEmail(menuDrawerItem)) {
                    if (emailAddress == null || emailAddress.length() == 0) {
                        emailAddress = General.getText(LibraryFragment.resolveStationMenuJSON(),  "contact_email");
                    }

                    subject = getBaseContext().getResources().getString(R.string.feed_contact_email_subject);
                    if (subject == null || subject.isEmpty()) {
                        subject = String.format("%s (Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version));
                    }
                    onEmail(emailAddress, subject);
                } else if (getIsResourceApplicationSupportEmail(menuDrawerItem)) {
                    if (emailAddress == null || emailAddress.length() == 0) {
                        emailAddress = LocalModel.getMAMSAppSupportEmail("support@radio-vendor.example");
                    }

                    subject = String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version));
                    onEmail(emailAddress, subject);
                } else if (getIsResourceFeedSupportEmail(menuDrawerItem)) {
                    if (emailAddress == null || emailAddress.length() == 0) {
                        emailAddress = General.getText(LibraryFragment.resolveStationMenuJSON(), "support_email");
                    }

                    subject = String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version));
                    onEmail(emailAddress, subject);
                }
            }
        }, 500);
    }

    // Methods - Station
    private String getExternalSiteURL() {
        try { General.Log.v(); } catch (Exception ignore) { }

        return General.getText(LibraryFragment.resolveStationMenuJSON(), "website_url");
    }

    // Methods - Favorites
    private int getFavoriteStationCount() {
        try { General.Log.v(); } catch (Exception ignore) { }

        // Number of stored favorite stations. Stored data that is missing or not a JSON array
        // counts as 0.
        int result = 0;

        JSONArray favoriteStations = null;
        try {
            favoriteStations = new JSONArray(LocalModel.getFavoriteStations());
        } catch (Exception ignore) { }

        if (favoriteStations != null) {
            result = favoriteStations.length();
        }

        return result;
    }

    private boolean getIsFavoriteStation() {
        try { General.Log.v(); } catch (Exception ignore) { }

        // Checks the station currently shown in the menu.
        return getIsFavoriteStation(LocalModel.getFeedMenuStationCode());
    }

    public boolean getIsFavoriteStation(String stationCode) {
        try { General.Log.v(); } catch (Exception ignore) { }

        boolean result = false;

        // Scans the stored favorites for the code. A null code throws and is logged, and the
        // method answers false.
        try {
            JSONArray favoriteStationsArray = new JSONArray(LocalModel.getFavoriteStations());
            for (int i = 0; i < favoriteStationsArray.length(); i++) {
                JSONObject favoriteStation = new JSONObject(favoriteStationsArray.getJSONObject(i).toString());
                String favoriteStationFeedCode = General.getText(favoriteStation, "feed_code");
                if (stationCode.equals(favoriteStationFeedCode)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception ignore) { }
        }

        return result;
    }

    private boolean getIsFavoriteStationLocked() {
        try { General.Log.v(); } catch (Exception ignore) { }

        return getIsFavoriteStationLocked(LocalModel.getFeedMenuStationCode());
    }

    public boolean getIsFavoriteStationLocked(String stationCode) {
        try { General.Log.v(); } catch (Exception ignore) { }

        boolean result = false;

        // Returns the matching favorite's "locked" value (default "false"). Unknown stations and
        // parse errors give false.
        try {
            JSONArray favoriteStationsArray = new JSONArray(LocalModel.getFavoriteStations());
            for (int i = 0; i < favoriteStationsArray.length(); i++) {
                JSONObject favoriteStation = new JSONObject(favoriteStationsArray.getJSONObject(i).toString());
                String favoriteStationFeedCode = General.getText(favoriteStation, "feed_code");
                if (stationCode.equals(favoriteStationFeedCode)) {
                    result = Boolean.valueOf(General.getText(favoriteStation, "locked", "false"));
                    return result;
                }
            }
        } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception ignore) { }
        }

        return result;
    }

    // Position of the station in the favorites list (0 when not found)
    private int getFavoriteStationPosition(String feedMenuStationCode) {
        try { General.Log.v(); } catch (Exception ignore) { }

        int result = 0;

        // Returns the index of the first favorite whose "feed_code" equals the code. 0 is returned
        // both for the first entry and when nothing matches.
        try {
            JSONArray favoriteStationsArray = new JSONArray(LocalModel.getFavoriteStations());
            for (int i = 0; i < favoriteStationsArray.length(); i++) {
                JSONObject favoriteStation = new JSONObject(favoriteStationsArray.getJSONObject(i).toString());
                String favoriteStationFeedCode = General.getText(favoriteStation, "feed_code");
                if (feedMenuStationCode.equals(favoriteStationFeedCode)) {
                    result = i;
                    return result;
                }
            }
        } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception ignore) { }
        }

        return result;
    }

    private void onExternalSiteMenuItemSelected (final MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        // Close drawer (if necessary)
        if (isDrawerOpen()) {
            closeDrawer(false);
        }

        // Open the external site after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String externalURL = getResourceValue(menuDrawerItem);

                if (externalURL != null && externalURL.length() != 0) {
                    openExternalURL(externalURL);
                } else if (getIsResourceFeedWebsite(menuDrawerItem)) {
                    openExternalURL(General.getText(LibraryFragment.resolveStationMenuJSON(),  "website_url"));
                }
            }
        }, 500);
    }

    private void onInternalSiteMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        Bundle bundle;

        bundle = new Bundle();
        bundle.putString("title", getTitle(menuDrawerItem));
        // Internal pages hide the action bar in stream-switching apps and never offer to open
        // externally.
        bundle.putString("show_action_bar", String.valueOf(LocalModel.getIsStreamSwitchingApp() == false));
        bundle.putString("open_external", String.valueOf(false));
        bundle.putString("url", getResourceValue(menuDrawerItem));
        displayWebViewFragment(bundle);
    }

    private void onRegistrationStatusSiteMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        Bundle bundle;

        bundle = new Bundle();
        try {
            // The item's value is a JSON object with "url", "branding_url" and "supports_ads". If
            // parsing fails partway, the keys read so far stay in the bundle and the page still
            // opens.
            JSONObject resourceValue = new JSONObject(getResourceValue(menuDrawerItem));
            bundle.putString("url", resourceValue.getString("url"));
            bundle.putString("branding_url", resourceValue.getString("branding_url"));
            bundle.putBoolean("supports_ads", resourceValue.getBoolean("supports_ads"));
        } catch (Exception ignore) { }
        displayRegistrationStatusWebFragment(bundle);
    }

    private void onResetRegistrationStatusMenuItemSelected(final MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        // Posted to the main thread's queue. The maintenance requests below run inside that posted
        // Runnable, and their results are collected in order: device first, then user.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                StringBuilder alertDialogMessage = new StringBuilder(menuDrawerItem.getTitle());
                alertDialogMessage.append("\r\n");

                try {
                    // Device
                    alertDialogMessage.append("\r\n");

                    String resetDeviceURL = String.format("https://cms.radio-vendor.example/maintenance/subscriptions/reset_device?device_id=%s&app_key=%s", LocalModel.getDeviceId_2(), LocalModel.getAppKey());
                    HttpURLConnection connection = Network.getURLConnection(resetDeviceURL);
                    if (connection != null) {
                        try {
                            int responseCode = connection.getResponseCode();
                            // HTTP 200 reports success; any other status is listed with its code.
                            // A null connection adds no line.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                alertDialogMessage.append("• Device: Successful");
                            } else {
                                alertDialogMessage.append(String.format("• Device: Error %d", responseCode));
                            }
                        } finally {
                            connection.disconnect();
                        }
                    }

                    // User
                    alertDialogMessage.append("\r\n");

                    String authenticationToken = LocalModel.getSharedPreference("authentication_token", null);
                    // The token "guest" is the saved guest state from initializeState, so it
                    // counts as not signed in.
                    if (authenticationToken != null && !authenticationToken.equals("guest")) {
                        String resetUserURL = String.format("https://cms.radio-vendor.example/maintenance/subscriptions/reset_user?auth_token=%s&app_key=%s", authenticationToken, LocalModel.getAppKey());
                        connection = Network.getURLConnection(resetUserURL);
                        if (connection != null) {
                            try {
                                int responseCode = connection.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    alertDialogMessage.append("• User: Successful");
                                } else {
                                    alertDialogMessage.append(String.format("• User: Error %d", responseCode));
                                }
                            } finally {
                                connection.disconnect();
                            }
                        }
                    } else {
                        alertDialogMessage.append("• User: Not Signed In");
                    }
                } catch (Exception ignore) { }


                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setMessage(alertDialogMessage.toString());


                // After the toast, application data is cleared 2500 ms later through
                // ActivityManager.clearApplicationUserData, which ends the app. The user must
                // start it again by hand.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Reset Application", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.showToast("You must manually restart the application", true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((ActivityManager)MainActivity.this.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
                            }
                        }, 2500);
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                    }
                });

                // Cancelling re-enables the current screen and refreshes subscription purchases,
                // so a reset that ran still shows up in the subscription state.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Re-enable the current fragment
                        enableFragment(getCurrentFragment());

                        // Refresh Subscription Purchases
                        refreshSubscriptionPurchases();

                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();

                // Center the message, now that the AlertDialog has been displayed
                TextView messageTextView = (TextView)alertDialog.findViewById(android.R.id.message);
                // The message view exists only after show(), so centering has to follow it.
                messageTextView.setGravity(Gravity.CENTER);
            }
        });



        if (isDrawerOpen()) {
            closeDrawer(true);
        }
    }

    private void onPhoneMenuItemSelected (final MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        if (isDrawerOpen()) {
            closeDrawer(false);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty item value falls back to the feed's "contact_phone" before the dial
                // intent is built with the tel: scheme.
                String phoneNumber = getResourceValue(menuDrawerItem);
                if (phoneNumber == null || phoneNumber.length() == 0) {
                    phoneNumber = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_phone");
                }

                String schemedPhoneNumber = String.format("tel:%s", phoneNumber);

                startActivity(General.getDialIntent(schemedPhoneNumber));
            }
        }, 500);
    }

    private void onRSSMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        Bundle bundle;

        bundle = new Bundle();
        bundle.putString("title", getTitle(menuDrawerItem));
        bundle.putString("url", getResourceValue(menuDrawerItem));
        displayRSSFeedFragment(bundle);
    }

    private void onSMSMenuItemSelected (final MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        if (isDrawerOpen()) {
            closeDrawer(false);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String phoneNumber = getResourceValue(menuDrawerItem);
                    if (phoneNumber == null || phoneNumber.length() == 0) {
                        // Falls back to the feed's "contact_sms". When no app can handle the SMS
                        // intent, the thrown message becomes the error dialog text.
                        phoneNumber = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_sms");
                    }

                    Intent smsIntent = General.getSMSIntent(phoneNumber, "");
                    if (smsIntent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) {
                        startActivity(smsIntent);
                    } else {
                        throw new Exception(getResources().getString(R.string.error_app_not_available));
                    }
                } catch (Exception ex) {
                    onGeneralErrorDialog(getResources().getString(R.string.error_sms), ex.getMessage());
                }
            }
        }, 500);
    }

    //******************************************************************************************************************
    //**
    //** PUBLIC CLASS METHODS
    //**
    //******************************************************************************************************************


    // Public Callback Methods
    @Override
    public void onMenuItemSelected(int position) {
        try { General.Log.v(); } catch (Exception ignore) { }

        // Converts the drawer position to its item and runs the item handler.
        onMenuItemSelected(getMenuDrawerItem(position));
    }

    @Override
    public void onMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        try {
            // Trigger selected Menu Item
            if (getIsTypeApplicationPage(menuDrawerItem)) {
                onApplicationPageMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeInAppSite(menuDrawerItem)) {
                onInAppSiteMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeEmail(menuDrawerItem)) {
                onEmailMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeExternalSite(menuDrawerItem)) {
                onExternalSiteMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeInternalSite(menuDrawerItem)) {
                onInternalSiteMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeRegistrationStatusSite(menuDrawerItem)) {
                onRegistrationStatusSiteMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeResetRegistrationStatus(menuDrawerItem)) {
                onResetRegistrationStatusMenuItemSelected(menuDrawerItem);
            } else if (getIsTypePhone(menuDrawerItem)) {
                onPhoneMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeRSS(menuDrawerItem)) {
                onRSSMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeSMS(menuDrawerItem)) {
                onSMSMenuItemSelected(menuDrawerItem);
            }

            // Localytics event
            tagLocalyticsEvent(getLocalyticsEvent(menuDrawerItem));

            // Menu item selected event
            IBaseFragment baseFragment = getCurrentFragment();
            if (baseFragment != null) {
                String stationCode = null;
                // Portal, podcast, station search and web view screens are not tied to a station,
                // so their menu events carry a null station code.
                if (!(baseFragment instanceof PodcastFragment) &&
                    !(baseFragment instanceof PortalFragment) &&
                    !(baseFragment instanceof StationSearchFragment) &&
                    !(baseFragment instanceof WebViewFragment)) {
                    stationCode = LocalModel.getFeedStationCode();
                }
                eventMenuItemSelected(stationCode, false, menuDrawerItem.getTitle(), menuDrawerItem.getSection(), menuDrawerItem.getPosition());
            }
        } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception ignore) { }
        }
    }

    // Public Display Fragment Methods
    public void displayClipFragment() {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayClipFragment(new Bundle(), true);
    }

    public void displayClipFragment(Bundle bundle, boolean animate) {
        try { General.Log.v(); } catch (Exception ignore) { }
        // Clip lists are always added to the back stack.
        displayFragment(ClipListFragment.create(bundle), true, animate);
        super.eventButtonClick("Clip List Show");
    }

    public void displayClipDetailWebFragment() {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayClipDetailWebFragment(new Bundle());
    }

    public void displayClipDetailWebFragment(Bundle bundle) {
        try { General.Log.v(); } catch (Exception ignore) { }
        // Clip detail pages are added to the back stack, so back returns to the screen that opened
        // them.
        displayFragment(ClipDetailWebFragment.create(bundle), true);
    }

    public void displayAccountFragment(Bundle bundle) {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayFragment(AccountWebFragment.create(bundle), true);
    }

    public void displayRegistrationStatusWebFragment(Bundle bundle) {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayFragment(RegistrationStatusWebFragment.create(bundle), true);
    }

    public void displayAlarmFragment(Bundle bundle) {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayFragment(AlarmFragment.create(bundle), true);
    }

    /**
     * Displays the announcement fragment to the user.
     *
     * @param bundle Bundle to pass to the announcement fragment.
     */
    public void displayAnnouncementFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(AnnouncementFragment.create(bundle), true);
    }

    /**
     * Displays the artist list fragment to the user.
     *
     * @param bundle Bundle to pass to the artist list fragment.
     */
    public void displayArtistListFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(ArtistListFragment.create(bundle), true);
    }

    /**
     * Displays the catalog fragment to the user.
     *
     * @param bundle Bundle to pass to the catalog fragment.
     */
    public void displayCatalogFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(CatalogFragment.create(bundle), true);
    }

    /**
     * RSS feeds open on the back stack, with the title and feed URL from the drawer item.
     */
    public void displayRSSFeedFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(RSSFeedFragment.create(bundle), true);
    }

    /**
     * Displays the feed fragment to the user.
     *
     * @param bundle Bundle to pass to the feed fragment.
     * @param animate Animation flag.
     */
    public void displayFeedFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Feed screens join the back stack only in portal apps; elsewhere a feed replaces the
        // whole stack.
        this.displayFeedFragment(bundle, LocalModel.getIsPortalApp(), animate);
    }

    /**
     * Displays the feed fragment to the user.
     *
     * @param bundle Bundle to pass to the feed fragment.
     * @param addToBackStack Flag indicating if this fragment should be added to the back stack or not.
     * @param animate Animation flag.
     */
    public void displayFeedFragment(Bundle bundle, boolean addToBackStack, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // The busy view shows until the feed hides it. The animate argument is not passed on, so
        // the feed is always shown without animation.
        BusyView.Show(this, true, null);

        this.displayFragment(FeedFragment.create(bundle), addToBackStack, false);
    }

    /**
     * Displays the scrollable text fragment to the user.
     *
     * @param bundle Bundle to pass to the scrollable text fragment.
     * @param animate Animation flag.
     */
    public void displayScrollableTextFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(ScrollableTextFragment.create(bundle), true, animate);
    }

    /**
     * Displays the stream switching fragment to the user.
     *
     * @param bundle Bundle to pass to the stream switching fragment.
     * @param animate Animation flag.
     */
    public void displayStreamSwitchingFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        BusyView.Show(this, true, null);

        // Replaces the whole back stack, since this is the root screen of stream-switching apps.
        this.displayFragment(StreamSwitchingFragment.create(bundle), false, animate);
    }

    /**
     * Detail pages are added to the back stack, with the default animation.
     */
    public void displayStreamSwitchingDetailPagingFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingDetailPagingFragment.create(bundle), true);
    }

    /**
     * Displays the stream switching genres fragment to the user.
     *
     * @param bundle Bundle to pass to the stream switching genres fragment.
     * @param animate Animation flag.
     */
    public void displayStreamSwitchingGenresFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingGenresFragment.create(bundle), true, animate);
    }

    /**
     * Displays the stream switching lyrics fragment to the user.
     *
     * @param bundle Bundle to pass to the stream switching lyrics fragment.
     * @param animate Animation flag.
     */
    public void displayStreamSwitchingLyricsFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingLyricsFragment.create(bundle), true, animate);
    }

    /**
     * Displays the stream switching playlist fragment to the user.
     *
     * @param bundle Bundle to pass to the stream switching playlist fragment.
     * @param animate Animation flag.
     */
    public void displayStreamSwitchingPlaylistFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingPlaylistFragment.create(bundle), true, animate);
    }

    /**
     * The report form joins the back stack, so back returns to the screen that opened it.
     */
    public void displayStreamSwitchingReportErrorFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingReportErrorFragment.create(bundle), true, animate);
    }

    /**
     * Displays the stream switching song timing fragment to the user.
     *
     * @param bundle Bundle to pass to the stream switching song timing fragment.
     * @param animate Animation flag.
     */
    public void displayStreamSwitchingSongTimingFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingSongTimingFragment.create(bundle), true, animate);
    }

    /**
     * Displays the subscriptions fragment to the user.
     *
     * @param bundle Bundle to pass to the subscriptions fragment.
     * @param animate Animation flag.
     */
    public void displaySubscriptionsFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(SubscriptionsFragment.create(bundle), true, animate);
    }

    /**
     * Displays the loading fragment to the user.
     *
     * @param bundle Bundle to pass to the loading fragment.
     * @param animate Animation flag.
     */
    public void displayLoadingFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Not added to the stack: the loading screen clears any existing back stack and replaces
        // the content.
        this.displayFragment(LoadingFragment.create(bundle), false, animate);
    }

    /**
     * Displays the location fragment to the user.
     *
     * @param bundle Bundle to pass to the location fragment.
     * @param animate Animation flag.
     */
    public void displayLocationFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(LocationFragment.create(bundle), true, animate);
    }

    /**
     * Displays the lyrics fragment to the user.
     *
     * @param bundle Bundle to pass to the lyrics fragment.
     */
    public void displayLyricsFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(LyricsFragment.create(bundle), true);
    }

    /**
     * Displays the not detected fragment to the user.
     *
     * @param bundle Bundle to pass to the not detected fragment.
     */
    public void displayNotDetectedFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(NotDetectedFragment.create(bundle), true);
    }

    /**
     * Opened by onOnAirScheduleResult with the fetched calendar text in its bundle.
     */
    public void displayOnAirPagingFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(OnAirPagingFragment.create(bundle), true);
    }

    /**
     * Displays the portal fragment to the user.
     *
     * @param bundle Bundle to pass to the portal fragment.
     */
    public void displayPortalFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayPortalFragment(bundle, true);
    }

    /**
     * Displays the portal fragment to the user.
     *
     * @param bundle Bundle to pass to the portal fragment.
     * @param showBusy Flag indicating if the busy view should be displayed before displaying the portal
     *                 fragment or not.
     */
    public void displayPortalFragment(Bundle bundle, boolean showBusy) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }


        if(showBusy == true) {
            BusyView.Show(this, true, null);
        }

        // The portal replaces the whole back stack.
        displayFragment(PortalFragment.create(bundle), false);
    }

    /**
     * Displays the main podcast fragment to the user.
     *
     * @param bundle Bundle to pass to the podcast fragment.
     * @param addToBackStack Flag indicating if this fragment should be added to the back stack or not.
     */
    public void displayPodcastFragment(Bundle bundle, boolean addToBackStack) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(PodcastFragment.create(bundle), addToBackStack);
    }

    /**
     * Displays the podcast category fragment to the user.
     *
     * @param bundle Bundle to pass to the podcast category fragment.
     */
    public void displayPodcastCategoryFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Records the podcast view event before the screen opens.
        eventPodcastView();

        this.displayFragment(PodcastCategoryFragment.create(bundle), true);
    }

    /**
     * Displays the podcast episodes fragment to the user.
     *
     * @param bundle Bundle to pass to the podcast episodes fragment.
     */
    public void displayPodcastEpisodesFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(PodcastEpisodesFragment.create(bundle), true);
    }

    /**
     * Podcast feed pages are added to the back stack.
     */
    public void displayPodcastFeedFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(PodcastFeedFragment.create(bundle), true);
    }

    /**
     * Displays the podcast detail fragment to the user.
     *
     * @param bundle Bundle to pass to the podcast detail fragment.
     */
    public void displayPodcastDetailFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(PodcastDetailFragment.create(bundle), true);
    }

    /**
     * Hides the podcast player fragment from the user.
     */
    private void hidePodcastPlayerFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // The fragment is reset before it fades out over 500 ms. onFadeViewOutEnd makes it
        // invisible at the end.
        if(mPodcastFragmentView.getVisibility() == View.VISIBLE) {
            mPodcastFragment.audioServiceInitialized();

            General.fadeViewOut(this, mPodcastFragmentView, 0f, 500, false);
        }
    }

    /**
     * Displays the podcast player fragment to the user.
     */
    public void displayPodcastPlayerFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Only fades in when hidden, so repeated start callbacks do not restart the animation.
        if(mPodcastFragmentView.getVisibility() != View.VISIBLE) {
            General.fadeViewIn(this, mPodcastFragmentView, 500, false);
        }
    }

    /**
     * Like displayFeedFragment, this joins the back stack only in portal apps.
     */
    public void displayProminentContentPagingFeedFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayProminentContentPagingFeedFragment(bundle, LocalModel.getIsPortalApp(), animate);
    }

    public void displayProminentContentPagingFeedFragment(Bundle bundle, boolean addToBackStack, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Shows the busy view; animate is not passed on, so the paging feed appears without
        // animation.
        BusyView.Show(this, true, null);

        this.displayFragment(ProminentContentPagingFeedFragment.create(bundle), addToBackStack, false);
    }

    /**
     * Hides the audio player bar fragment from the user.
     */
    public void hideAudioPlayerBarFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Slides down by 90 over 250 ms. onSlideViewDownEnd hides the view and restores its -90
        // margin.
        if(mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE) {
            General.slideViewDown(this, mAudioPlayerBarFragmentView, 250, 90f, false);
        }

    }

    /**
     * Displays the audio player bar fragment to the user.
     */
    public void displayAudioPlayerBarFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(mAudioPlayerBarFragmentView.getVisibility() != View.VISIBLE) {
            IBaseFragment fragment = this.getCurrentFragment();

            // The current fragment can refuse the bar. With no fragment the bar is shown.
            if(fragment == null || fragment.canShowAudioPlayerBar() == true) {
                General.slideViewUp(this, mAudioPlayerBarFragmentView, 500, 90f, 0f, false);
            }
        }
    }

    /**
     * Method to test if the audio play bar is active or not.
     *
     * @return Returns true if the audio play bar is active, false otherwise.
     */
    public boolean isAudioPlayBarActive() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Asks the bar fragment whether it has content to control, which differs from visibility.
        return mAudioPlayerBarFragment.isCurrentlyActive();
    }

    /**
     * Method to test if the audio play bar is visible or not.
     *
     * @return Returns true if the audio play bar is visible, false otherwise.
     */
    public boolean isAudioPlayBarVisible() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        return (mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE);
    }

    /**
     * Method to test if the audio play bar duration seek is visible or not.
     *
     * @return Returns true if the audio play bar duration seek is visible, false otherwise.
     */
    public boolean isAudioPlayerBarDurationSeekVisible() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        return mAudioPlayerBarFragment.isDurationSeekVisible();
    }

    /**
     * Hides the podcast player bar fragment from the user.
     */
    public void hidePodcastPlayerBarFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Slides the podcast player down by 400. onSlideViewDownEnd hides it and sets a -400 top
        // margin.
        if(mPodcastFragmentView.getVisibility() == View.VISIBLE) {
            General.slideViewDown(this, mPodcastFragmentView, 250, 400f, false);
        }
    }

    /**
     * Displays the podcast player bar fragment to the user.
     */
    public void displayPodcastPlayerBarFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(mPodcastFragmentView.getVisibility() != View.VISIBLE) {
            IBaseFragment fragment = this.getCurrentFragment();

            // The current fragment may refuse the podcast bar, as with the audio bar.
            if(fragment == null || fragment.canShowPodcastPlayerBar() == true) {
                General.slideViewUp(this, mPodcastFragmentView, 250, 400f, 0f, false);
            }
        }
    }

    /**
     * Displays the radioactive fragment to the user.
     *
     * @param bundle Bundle to pass to the radioactive fragment.
     */
    public void displayRadioactiveFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Added to the back stack with the default animation.
        this.displayFragment(RadioactiveFragment.create(bundle), true);
    }

    public void displaySignInWebFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Sign-in pages replace the back stack by default, so back cannot return to a signed-out
        // screen.
        this.displaySignInWebFragment(bundle, false, true);
    }

    public void displaySignInWebFragment(Bundle bundle, boolean addToBackStack, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(SignInWebFragment.create(bundle), addToBackStack, animate);
    }

    /**
     * Displays the station fragment to the user.
     *
     * @param add Value passed to the fragment under the "add" key.
     */
    public void displayStationFragment(boolean add) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        Bundle bundle = new Bundle();

        // The "add" flag is passed to the station fragment.
        bundle.putBoolean("add", add);

        this.displayFragment(StationFragment.create(bundle), true);
    }

    /**
     * Displays the station search fragment to the user.
     *
     * @param add Value passed to the fragment under the "add" key.
     */
    public void displayStationSearchFragment(boolean add) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayStationSearchFragment(add, true);
    }

    /**
     * Displays the station search fragment to the user.
     *
     * @param add Value passed to the fragment under the "add" key.
     * @param addToBackStack Flag indicating if this fragment should be added to the back stack or not.
     */
    public void displayStationSearchFragment(boolean add, boolean addToBackStack) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        Bundle bundle = new Bundle();

        bundle.putBoolean("add", add);

        this.displayFragment(StationSearchFragment.create(bundle), addToBackStack);
    }

    /**
     * Hides the streaming player fragment from the user.
     */
    private void hideStreamingPlayerFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Clears the flag on every call, before and regardless of the visibility check below.
        mStreamingPlayerVisible = false;

        if(mStreamingFragmentView.getVisibility() == View.VISIBLE) {
            // Slides the panel up by 350 over 250 ms. onSlideViewUpEnd makes it invisible and
            // parks it at -350.
            General.slideViewUp(this, mStreamingFragmentView, 250, 350f, false);
        }
    }

    /**
     * Displays the streaming player fragment to the user.
     */
    public void displayStreamingPlayerFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(mStreamingFragmentView.getVisibility() != View.VISIBLE) {
            // The visible flag is set only in onSlideViewDownEnd, once the slide has finished.
            General.slideViewDown(this, mStreamingFragmentView, 250, 350f, false);
        }
    }

    /**
     * Displays the talkback fragment to the user.
     *
     * @param bundle Bundle to pass to the talkback fragment.
     */
    public void displayTalkBackFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Without the microphone permission the bundle is kept, a warning shows and the permission
        // is requested. onRequestPermissionsResult reopens the screen from the cached bundle once
        // it is granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mTalkbackBundle = bundle;

            this.generalWarning(this.getResources().getString(R.string.general_warning_microphone_access_required_title),
                    this.getResources().getString(R.string.general_warning_microphone_access_required_message));

            // Request code 2: record audio permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
        } else {
            this.displayFragment(TalkBackFragment.create(bundle), true);
        }
    }

    /**
     * Displays the web view fragment to the user.
     *
     * @param bundle Bundle to pass to the web view fragment.
     */
    public void displayWebViewFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayWebViewFragment(bundle, true);
    }

    /**
     * Displays the web view fragment to the user.
     *
     * @param bundle Bundle to pass to the web view fragment.
     * @param addToBackStack Flag indicating if this fragment should be added to the back stack or not.
     */
    public void displayWebViewFragment(Bundle bundle, boolean addToBackStack) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // The two-argument form always animates.
        this.displayFragment(WebViewFragment.create(bundle), addToBackStack, true);
    }

    /**
     * Displays the web view fragment to the user.
     *
     * @param bundle Bundle to pass to the web view fragment.
     * @param addToBackStack Flag indicating if this fragment should be added to the back stack or not.
     * @param animate Animation flag.
     */
    public void displayWebViewFragment(Bundle bundle, boolean addToBackStack, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(WebViewFragment.create(bundle), addToBackStack, animate);
    }

    /**
     * Displays the specified fragment to the user.
     *
     * @param fragment Fragment to display to the user.
     * @param addToBackStack Flag indicating if the fragment should be added to the back stack or not.
     */
    public void displayFragment(Fragment fragment, boolean addToBackStack) {
        this.displayFragment(fragment, addToBackStack, true);
    }

    /**
     * Displays the specified fragment to the user.
     *
     * @param fragment Fragment to display to the user.
     * @param addToBackStack Flag indicating if the fragment should be added to the back stack or not.
     * @param animate Animation flag.
     */
    public void displayFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // The current screen is disabled first, so it stops work before the swap, then the action
        // bar and tabs are reset for the new screen.
        IBaseFragment currentFragment = this.getCurrentFragment();

        this.disableFragment(currentFragment);

        this.configureActionBar(fragment);

        this.hideProminentContentTabs(false);

        if(fragment != null) {
            // A fragment not added to the back stack clears the stack and replaces the content, so
            // back cannot return past it.
            if(addToBackStack == false) {
                this.clearFragmentBackStack();
            }

            if(addToBackStack == true) {
                this.addToFragmentBackStack(fragment, false);
            } else {
                this.replaceFragmentInBackStack(R.id.frame_container, fragment);
            }
        }

        // Close the menu drawer shortly after the fragment change
        Handler handler = new Handler();

        // Closing the drawer 100 ms later lets the fragment transaction start first.
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                if(isDrawerOpen()) {
                    closeDrawer(true);
                }
            }
        };

        // With a null fragment only the disable, action bar and tab steps run.
        handler.postDelayed(runnableCode, 100);
    }

    /**
     * Enables the specified fragment.
     *
     * @param fragment Fragment to enable.
     */
    private void enableFragment(IBaseFragment fragment) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(fragment != null) {
            fragment.onEnable();
        }
    }

    /**
     * Disables the specified fragment.
     *
     * @param fragment Fragment to disable.
     */
    private void disableFragment(IBaseFragment fragment) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(fragment != null) {
            fragment.onDisable();

            // Disabling any screen also hides the banner, so a cue point ad is not left over the
            // next screen.
            if(mTritonSyncBannerView != null) {
                mTritonSyncBannerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Notifies the specified fragment that the menu drawer has been opened.
     *
     * @param fragment Fragment to notify of the menu drawer state change.
     */
    private void fragmentOnMenuDrawerOpened(IBaseFragment fragment) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(fragment != null) {
            fragment.onMenuDrawerOpened();
        }
    }

    /**
     * Notifies the specified fragment that the menu drawer has been closed.
     *
     * @param fragment Fragment to notify of the menu drawer state change.
     */
    private void fragmentOnMenuDrawerClosed(IBaseFragment fragment) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(fragment != null) {
            fragment.onMenuDrawerClosed();
        }
    }

    /**
     * General.IFadeViewCallback
     */

    // Animation events

    /**
     * Callback method that is executed when the fade view in method call finishes.
     *
     * @param view Reference to the view that has faded in.
     */
    @Override
    public void onFadeViewInEnd(View view) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // The animation is cleared before the final visibility is set, so the view does not snap
        // back to its start state.
        view.clearAnimation();

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Callback method that is executed when the fade view out method call finishes.
     *
     * @param view Reference to the view that has faded out.
     */
    @Override
    public void onFadeViewOutEnd(View view) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        view.clearAnimation();

        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Audio player bar fragment has triggered a visibility change.
     */
    public void audioPlayerBarVisibilityChanged() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        IBaseFragment currentFragment = this.getCurrentFragment();

        if(currentFragment != null) {
            // Lets the current screen adjust its layout to the bar.
            currentFragment.audioPlayerBarVisibilityChanged();
        }
    }

    /**
     * General.ISlideViewCallback
     */

    /**
     * Executed when the slide view up method call finishes.
     *
     * @param view Reference to the view for which the slide view up method call affected.
     */
    @Override
    public void onSlideViewUpEnd(View view) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Slide up hides the streaming panel, which moves upward out of view, but shows the bars
        // rising from the bottom. Each branch sets the final margin and visibility to match.
        view.clearAnimation();

        if(view == mStreamingFragmentView) {
            mStreamingFragmentView.setVisibility(View.INVISIBLE);

            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, -350, 0, 0);

            mStreamingFragmentView.requestLayout();
        } else if(view == mAudioPlayerBarFragmentView) {
            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, 0, 0, 0);

            mAudioPlayerBarFragmentView.requestLayout();

            mAudioPlayerBarFragmentView.setVisibility(View.VISIBLE);

            IBaseFragment currentFragment = this.getCurrentFragment();

            if(currentFragment != null) {
                currentFragment.audioPlayerBarVisibilityChanged();
            }
        } else if(view == mPodcastFragmentView) {
            ((ViewGroup.MarginLayoutParams) mPodcastFragmentView.getLayoutParams()).setMargins(0, 0, 0, 0);

            mPodcastFragmentView.requestLayout();

            mPodcastFragmentView.setVisibility(View.VISIBLE);

            IBaseFragment currentFragment = this.getCurrentFragment();

            if(currentFragment != null) {
                currentFragment.podcastPlayerBarVisibilityChanged();
            }
        } else if(view == mTritonSyncBannerView) {
            ((ViewGroup.MarginLayoutParams) mTritonSyncBannerView.getLayoutParams()).setMargins(0, -mTritonSyncBannerView.getHeight(), 0, 0);

            mTritonSyncBannerView.requestLayout();
        } else if(view == mProminentContentView) {
            mProminentContentTabsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSlideViewDownEnd(View view) {
        try { General.Log.v(); } catch (Exception ignored) {}

        view.clearAnimation();

        // The panel counts as visible only after its slide-down finishes. This is what
        // onBackPressed and the auto-close check read.
        if (view == mStreamingFragmentView) {
            mStreamingPlayerVisible = true;
            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, 0, 0, 0);
            mStreamingFragmentView.requestLayout();
            mStreamingFragmentView.setVisibility(View.VISIBLE);
        } else if (view == mAudioPlayerBarFragmentView) {
            mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);
            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, (-90), 0, 0);
            mAudioPlayerBarFragmentView.requestLayout();

            IBaseFragment fragment = getCurrentFragment();
            if (fragment != null) fragment.audioPlayerBarVisibilityChanged();
        } else if (view == mPodcastFragmentView) {
            mPodcastFragmentView.setVisibility(View.INVISIBLE);
            ((ViewGroup.MarginLayoutParams) mPodcastFragmentView.getLayoutParams()).setMargins(0, (-400), 0, 0);
            mPodcastFragmentView.requestLayout();

            IBaseFragment fragment = getCurrentFragment();
            if (fragment != null) fragment.podcastPlayerBarVisibilityChanged();
        } else if (view == mTritonSyncBannerView) {
            ((ViewGroup.MarginLayoutParams) mTritonSyncBannerView.getLayoutParams()).setMargins(0, 1, 0, 0);
            mTritonSyncBannerView.requestLayout();
        } else if (view == mProminentContentTabsView) {
            ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams()).setMargins(0, 0, 0, 0);
            mProminentContentTabsView.requestLayout();
        }
    }

    public void hideProminentContentTabs(boolean animated) {
        try { General.Log.v(); } catch (Exception ignored) {}

        // Acts only while the tabs are visible. Animated hides slide the container up by 140 on
        // the next loop turn, and onSlideViewUpEnd removes the tabs; unanimated hides remove them
        // at once.
        if (this.mProminentContentTabsView != null && this.mProminentContentTabsView.getVisibility() == View.VISIBLE) {
            if (animated) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        General.slideViewUp(MainActivity.this, MainActivity.this.mProminentContentView, 250L, 0.0F, 140.0F, false);
                    }
                });
            } else {
                mProminentContentTabsView.setVisibility(View.GONE);
            }
        }
    }

    public void displayProminentContentTabs(boolean animated) {
        try { General.Log.v(); } catch (Exception ignored) {}

        // Shown only when hidden and holding at least one tab.
        if (this.mProminentContentTabsView != null && this.mProminentContentTabsView.getVisibility() != View.VISIBLE && this.mProminentContentTabsView.getTabCount() > 0) {
            if (animated) {
                ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams()).setMargins(0, (-140), 0, 0);
                mProminentContentTabsView.requestLayout();
                mProminentContentTabsView.setVisibility(View.VISIBLE);

                General.slideViewDown(MainActivity.this, mProminentContentTabsView, 500L, 140.0F, false);
            } else {
                ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams()).setMargins(0, 0, 0, 0);
                mProminentContentTabsView.requestLayout();
                mProminentContentTabsView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setProminentContentTabSelectedColors(String backgroundColor, String textColor) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null) {
            mProminentContentTabsView.setTabSelectedColors(backgroundColor, textColor);
        }
    }

    public void setProminentContentTabUnselectedColors(String backgroundColor, String textColor) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null) {
            mProminentContentTabsView.setTabUnselectedColors(backgroundColor, textColor);
        }
    }

    public void prominentContentTabSelected(int index) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null) {
            mProminentContentTabsView.tabSelected(index);
        }
    }

    public int getProminentContentTabCount() {
        try { General.Log.v(); } catch (Exception ignored) {}

        // 0 when the tab view is missing.
        return (this.mProminentContentTabsView == null ? 0 : mProminentContentTabsView.getTabCount());
    }

    public void clearProminentContentTabs() {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null) {
            mProminentContentTabsView.clearTabs();
        }
    }

    public void addProminentContentTab(boolean selected, String title, TabsView.ITabsCallbackInterface callbackInterface) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null) {
            mProminentContentTabsView.addTab(selected, title, callbackInterface);
        }
    }

    private void configureActionBar(Fragment fragment) {
        try { General.Log.v(); } catch (Exception ignored) {}

        // Only a null fragment changes the bar, so showing a fragment leaves the bar as its own
        // screen sets it. Stream-switching apps hide the bar.
        if (fragment == null) {
            ActionBar actionBar = this.getActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.getResources().getString(R.color.color_white))));

            actionBar.setCustomView(R.layout.main_action_bar);

            TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.title);
            titleTextView.setTypeface(LocalModel.getTypeface());

            TextView subTitleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.sub_title);
            subTitleTextView.setTypeface(LocalModel.getTypeface());

            this.setClipListActionEnabled(false);
            this.setSearchActionEnabled(false);
            this.setOpenExternalActionEnabled(false);
            this.setUpActionEnabled(false);

            if (LocalModel.getIsStreamSwitchingApp()) {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onMenuDrawerClosed() {
        try { General.Log.v(); } catch (Exception ignored) {}

        fragmentOnMenuDrawerClosed(getCurrentFragment());

        // Cancels any pending auto-close of the streaming panel and forgets the press, so a drawer
        // action is not followed by the panel closing.
        this.mStreamingButtonWasPressed = false;

        if (this.mStreamingPanelAutoCloseHandler != null) {
            // Posted Runnables are queued as messages with code 0, so removing code 0 drops the
            // pending auto-close.
            this.mStreamingPanelAutoCloseHandler.removeMessages(0);
            this.mStreamingPanelAutoCloseHandler = null;
        }
    }

    @Override
    protected void onMenuDrawerOpened() {
        try { General.Log.v(); } catch (Exception ignored) {}

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragmentOnMenuDrawerOpened(fragment);

            String stationCode = null;
            // Menu open events carry the feed station code, except on screens not tied to a
            // station.
            if (!(fragment instanceof PodcastFragment) && !(fragment instanceof PortalFragment) && !(fragment instanceof StationSearchFragment) && !(fragment instanceof WebViewFragment)) {
                stationCode = LocalModel.getFeedStationCode();
            }

            eventMenuOpen(stationCode, false);
        }

        this.mStreamingButtonWasPressed = false;

        if (this.mStreamingPanelAutoCloseHandler != null) {
            this.mStreamingPanelAutoCloseHandler.removeMessages(0);
            this.mStreamingPanelAutoCloseHandler = null;
        }
    }

    private String getMenuIcon(String icon) {
        try { General.Log.v(); } catch (Exception ignored) {}

        // Maps a glyph code from the menu JSON to the matching icon string resource. Unknown or
        // missing codes return an empty string, and MenuDrawerItem receives that as its icon.
        return icon.equals("U+e600") ? this.getResources().getString(R.string.icon_opened) : icon.equals("U+e601") ? this.getResources().getString(R.string.icon_twitter) : icon.equals("U+e602") ? this.getResources().getString(R.string.icon_text) : icon.equals("U+e603") ? this.getResources().getString(R.string.icon_share) : icon.equals("U+e604") ? this.getResources().getString(R.string.icon_settings) : icon.equals("U+e605") ? this.getResources().getString(R.string.icon_search) : icon.equals("U+e606") ? this.getResources().getString(R.string.icon_privacy) : icon.equals("U+e607") ? this.getResources().getString(R.string.icon_phone) : icon.equals("U+e608") ? this.getResources().getString(R.string.icon_options) : icon.equals("U+e609") ? this.getResources().getString(R.string.icon_location) : icon.equals("U+e60a") ? this.getResources().getString(R.string.icon_like) : icon.equals("U+e60b") ? this.getResources().getString(R.string.icon_help) : icon.equals("U+e60c") ? this.getResources().getString(R.string.icon_hamburger) : icon.equals("U+e60d") ? this.getResources().getString(R.string.icon_facebook) : icon.equals("U+e60e") ? this.getResources().getString(R.string.icon_email) : icon.equals("U+e60f") ? this.getResources().getString(R.string.icon_dropbox) : icon.equals("U+e610") ? this.getResources().getString(R.string.icon_dislike) : icon.equals("U+e611") ? this.getResources().getString(R.string.icon_consumed) : icon.equals("U+e612") ? this.getResources().getString(R.string.icon_cliplogo) : icon.equals("U+e613") ? this.getResources().getString(R.string.icon_cliplist) : icon.equals("U+e614") ? this.getResources().getString(R.string.icon_chevron_right) : icon.equals("U+e615") ? this.getResources().getString(R.string.icon_alarm) : icon.equals("U+e616") ? this.getResources().getString(R.string.icon_account) : icon.equals("U+e617") ? this.getResources().getString(R.string.icon_plus_sign) : icon.equals("U+e618") ? this.getResources().getString(R.string.icon_down_arrow) : icon.equals("U+e619") ? this.getResources().getString(R.string.icon_browse_stations) : icon.equals("U+e61a") ? this.getResources().getString(R.string.icon_browse_pointer) : icon.equals("U+e61b") ? this.getResources().getString(R.string.icon_right_arrow) : icon.equals("U+e61c") ? this.getResources().getString(R.string.icon_stop) : icon.equals("U+e61d") ? this.getResources().getString(R.string.icon_play) : icon.equals("U+e61e") ? this.getResources().getString(R.string.icon_pause) : icon.equals("U+e61f") ? this.getResources().getString(R.string.icon_microphone) : icon.equals("U+e620") ? this.getResources().getString(R.string.icon_world) : icon.equals("U+e621") ? this.getResources().getString(R.string.icon_text_duplicate) : icon.equals("U+e622") ? this.getResources().getString(R.string.icon_calendar) : icon.equals("U+e623") ? this.getResources().getString(R.string.icon_videos) : icon.equals("U+e624") ? this.getResources().getString(R.string.icon_perks) : icon.equals("U+e625") ? this.getResources().getString(R.string.icon_rss) : icon.equals("U+e626") ? this.getResources().getString(R.string.icon_dislike_new) : icon.equals("U+e627") ? this.getResources().getString(R.string.icon_like_new) : icon.equals("U+e628") ? this.getResources().getString(R.string.icon_play_big) : icon.equals("U+e629") ? this.getResources().getString(R.string.icon_play_small) : icon.equals("U+e62a") ? this.getResources().getString(R.string.icon_stop_big) : icon.equals("U+e62b") ? this.getResources().getString(R.string.icon_stop_small) : icon.equals("U+e62c") ? this.getResources().getString(R.string.icon_chevron_left) : icon.equals("U+e62d") ? this.getResources().getString(R.string.icon_artist_feed) : icon.equals("U+e62e") ? this.getResources().getString(R.string.icon_alert) : icon.equals("U+e62f") ? this.getResources().getString(R.string.icon_favorite_off) : icon.equals("U+e630") ? this.getResources().getString(R.string.icon_favorite_on) : icon.equals("U+e631") ? this.getResources().getString(R.string.icon_play_broadcast) : icon.equals("U+e632") ? this.getResources().getString(R.string.icon_play_stream) : icon.equals("U+e633") ? this.getResources().getString(R.string.icon_stop_broadcast) : icon.equals("U+e634") ? this.getResources().getString(R.string.icon_stop_stream) : icon.equals("U+e635") ? this.getResources().getString(R.string.icon_contest) : icon.equals("U+e636") ? this.getResources().getString(R.string.icon_close) : icon.equals("U+e637") ? this.getResources().getString(R.string.icon_dj_feed) : icon.equals("U+e63d") ? this.getResources().getString(R.string.icon_podcast_resume) : icon.equals("U+e63e") ? this.getResources().getString(R.string.icon_checkbox_checked) : icon.equals("U+e63f") ? this.getResources().getString(R.string.icon_checkbox_unchecked) : icon.equals("U+e640") ? this.getResources().getString(R.string.icon_buy_now) : icon.equals("U+e641") ? this.getResources().getString(R.string.icon_speaker_on) : icon.equals("U+e642") ? this.getResources().getString(R.string.icon_speaker_off) : icon.equals("U+e643") ? this.getResources().getString(R.string.icon_list) : icon.equals("U+e644") ? this.getResources().getString(R.string.icon_star_full) : icon.equals("U+e645") ? this.getResources().getString(R.string.icon_filter) : icon.equals("U+e646") ? this.getResources().getString(R.string.icon_cliplist_2) : icon.equals("U+e647") ? this.getResources().getString(R.string.icon_hamburger_2) : icon.equals("U+e648") ? this.getResources().getString(R.string.icon_carrot_up) : icon.equals("U+e649") ? this.getResources().getString(R.string.icon_carrot_down) : icon.equals("U+e64a") ? this.getResources().getString(R.string.icon_music) : icon.equals("U+e64b") ? this.getResources().getString(R.string.icon_camera) : icon.equals("U+e64c") ? this.getResources().getString(R.string.icon_profile) : icon.equals("U+e64d") ? this.getResources().getString(R.string.icon_file_text) : icon.equals("U+e64e") ? this.getResources().getString(R.string.icon_folder_download) : icon.equals("U+e64f") ? this.getResources().getString(R.string.icon_cart) : icon.equals("U+e650") ? this.getResources().getString(R.string.icon_cancel_circle) : icon.equals("U+e651") ? this.getResources().getString(R.string.icon_play_2) : icon.equals("U+e652") ? this.getResources().getString(R.string.icon_stop_2) : icon.equals("U+e653") ? this.getResources().getString(R.string.icon_info) : icon.equals("U+e654") ? this.getResources().getString(R.string.icon_share_2) : icon.equals("U+e655") ? this.getResources().getString(R.string.icon_artist_feed_2) : icon.equals("U+e656") ? this.getResources().getString(R.string.icon_bookmark) : icon.equals("U+e657") ? this.getResources().getString(R.string.icon_close_2) : icon.equals("U+e658") ? this.getResources().getString(R.string.icon_dj_feed_2) : icon.equals("U+e659") ? this.getResources().getString(R.string.icon_heart) : icon.equals("U+e65a") ? this.getResources().getString(R.string.icon_more) : icon.equals("U+e65b") ? this.getResources().getString(R.string.icon_play_3) : icon.equals("U+e65c") ? this.getResources().getString(R.string.icon_stop_3) : icon.equals("U+e65d") ? this.getResources().getString(R.string.icon_calendar_2) : icon.equals("U+e65e") ? this.getResources().getString(R.string.icon_lyrics_2) : icon.equals("U+e65f") ? this.getResources().getString(R.string.icon_shows) : icon.equals("U+e660") ? this.getResources().getString(R.string.icon_lyrics) : icon.equals("U+e661") ? this.getResources().getString(R.string.icon_stop_4) : icon.equals("U+e662") ? this.getResources().getString(R.string.icon_bookmark_2) : icon.equals("U+e663") ? this.getResources().getString(R.string.icon_dj_feed_3) : "";

    }

    /**
     * Builds sortable keys of a ten-digit zero-padded order, a colon and the item id. For order 7
     * and id abc the key is 0000000007:abc, which sorts before 0000000012:xyz as text. Items whose
     * order has ten or more digits are left out.
     */
    private List<String> getMenuItemKeysSorted(JSONObject menuItemsJSON) { // keys sorted by zero-padded order value
        try { General.Log.v(); } catch (Exception ignored) {}

        List<String> menuItemKeysSortedList = new ArrayList<>();

        if ((menuItemsJSON != null) && (menuItemsJSON.length() > 0)) {
            try {
                for (Iterator<?> i = menuItemsJSON.keys(); i.hasNext(); ) {
                    String marketId = (String) i.next();

                    JSONObject menuItemJSON = menuItemsJSON.getJSONObject(marketId);
                    if ((menuItemJSON != null) && (menuItemJSON.length() > 0)) {
                        String marketOrder = General.getText(menuItemJSON, "order");
                        if (marketOrder.length() < 10) {
                            char[] orderPrefix = new char[10 - marketOrder.length()];
                            Arrays.fill(orderPrefix, '0');
                            menuItemKeysSortedList.add(String.format("%s%s:%s", String.valueOf(orderPrefix), marketOrder, marketId));
                        }
                    }
                }

                Collections.sort(menuItemKeysSortedList);
            } catch (JSONException e) {
                try { General.Log.w(e.getMessage()); } catch (Exception ignored) {}
            }
        }

        return menuItemKeysSortedList;
    }

    private boolean getApplicationResourceAvailable(String menuItemName) {
        try { General.Log.v(); } catch (Exception ignored) {}

        String value = General.getText(LibraryFragment.resolveStationMenuJSON(), menuItemName, null);
        // A feed value is available when present and not an empty JSON object.
        return ((value != null) && !value.equals("{}"));
    }

    private boolean getApplicationResourceAlarmClockSupported() {
        try { General.Log.v(); } catch (Exception ignored) {}

        IBaseFragment fragment = getCurrentFragment();
        // The alarm clock is offered only on non-portal screens whose current station has feed
        // type STATION, in any letter case.
        if ((fragment != null) && !(fragment instanceof PortalFragment)) {
            JSONObject stationJSON = LibraryFragment.resolveCurrentStationJSON();
            if (stationJSON != null) {
                String feedType = General.getText(stationJSON, "feed_type", null);
                return ((feedType != null) && !feedType.isEmpty() && feedType.toUpperCase().equals("STATION"));
            }
        }

        return false;
    }

    private boolean getApplicationTypeResourceAvailable(String order, String type, String resourcePath, String resourceValue) {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        // Items default to available. Application pages default to unavailable, and only the
        // listed page paths turn them on. Unknown item types are unavailable.
        boolean resourceAvailable = true;

        if (type.equals("application_page")) {
            resourceAvailable = false;

            if (resourcePath.equals("page:debug")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:account_settings")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:alarm_clock")) {
                resourceAvailable = getApplicationResourceAlarmClockSupported();
            } else if (resourcePath.equals("page:artist_feed")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:clip_list")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:favorite_on") && !LocalModel.getMAMSIsWebLaunchApp()) {
                if (getIsFavoriteStationLocked()) {
                    resourceAvailable = false;
                } else {
                    resourceAvailable = getIsFavoriteStation();
                }
            } else if (resourcePath.equals("page:favorite_off") && !LocalModel.getMAMSIsWebLaunchApp()) {
                if (getIsFavoriteStationLocked()) {
                    resourceAvailable = false;
                } else {
                    resourceAvailable = !getIsFavoriteStation();

                    if (resourceAvailable) {
                        int count = getFavoriteStationCount();
                        // The add item is hidden once the list is full. The maximum defaults to 4,
                        // so with 4 stored favorites count equals max and the item is removed.
                        int max = Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4)));

                        resourceAvailable = (count != max);
                    }
                }
            } else if (resourcePath.equals("page:favorite_genre_toggle")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:favorite_songs")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:song_timing")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:location")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:on_air_schedule")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:podcasts")) {
                resourceAvailable = getApplicationResourceAvailable("podcasts");
            } else if (resourcePath.equals("page:portal")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:privacy_policy")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:nielsen_measurement")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:quantcast")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:talkback")) {
                resourceAvailable = true;
            }
        } else if (type.equals("in_app_site")) {
            // Items with an explicit value are always shown. Without one, the feed must provide
            // the matching URL, address or number.
            if ((resourceValue == null) || (resourceValue.length() == 0)) {
                if (resourcePath.equals("feed:facebook_url")) {
                    resourceAvailable = getApplicationResourceAvailable("facebook_url");
                } else if (resourcePath.equals("feed:twitter_url")) {
                    resourceAvailable = getApplicationResourceAvailable("twitter_url");
                }
            }
        } else if (type.equals("email")) {
            if ((resourceValue == null) || (resourceValue.length() == 0)) {
                if (resourcePath.equals("feed:contact_email")) {
                    resourceAvailable = getApplicationResourceAvailable("contact_email");
                } else if (resourcePath.equals("feed:support_email")) {
                    resourceAvailable = getApplicationResourceAvailable("support_email");
                }
            }
        } else if (type.equals("external_site") || type.equals("os_app_site")) {
            if ((resourceValue == null) || (resourceValue.length() == 0)) {
                if (resourcePath.equals("feed:facebook_url")) {
                    resourceAvailable = getApplicationResourceAvailable("feed:website_url");
                } else if (resourcePath.equals("feed:website_url")) {
                    String externalSiteURL = getExternalSiteURL();

                    resourceAvailable = ((externalSiteURL != null) && (externalSiteURL.length() > 0));
                }
            }
        } else if (type.equals("internal_site")) {
            resourceAvailable = true;
        } else if (type.equals("registration_status")) {
            resourceAvailable = true;
        } else if (type.equals("reset_registration_status")) {
            resourceAvailable = true;
        } else if (type.equals("phone")) {
            if ((resourceValue == null) || (resourceValue.length() == 0)) {
                resourceAvailable = getApplicationResourceAvailable("contact_phone");
            }
        } else if (type.equals("rss_feed")) {
            resourceAvailable = true;
        } else if (type.equals("sms")) {
            if ((resourceValue == null) || (resourceValue.length() == 0)) {
                resourceAvailable = getApplicationResourceAvailable("contact_sms");
            }
        } else {
            resourceAvailable = false;
        }

        return resourceAvailable;
    }

    /**
     * Walks the sorted keys, rebuilds each item from its JSON and keeps the items whose resource
     * is available, in order. A JSON error stops the walk, and the items gathered so far are
     * returned.
     */
    public Collection<MenuDrawerItem> menuDrawerFeedItemsAt(JSONObject json) {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        Collection<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

        if ((json == null) || (json.length() <= 0)) {
            // JSON is empty...
        } else {
            try {
                List<String> menuItemKeysSorted  = getMenuItemKeysSorted(json);

                for (String menuItemKey : menuItemKeysSorted) {
                    // The part after the colon is the original item key.
                    JSONObject menuItem = json.getJSONObject(menuItemKey.split(":")[1]);

                    if ((menuItem == null) || (menuItem.length() <= 0)) {
                        // JSON is empty...
                    } else {
                        MenuDrawerItem menuDrawerItem = null;

                        String name = General.getText(menuItem, "name");
                        String order = General.getText(menuItem, "order");
                        String glyphIcon = getMenuIcon(General.getText(menuItem, "icon"));
                        String type = General.getText(menuItem, "type");
                        String resourcePath = General.getText(menuItem, "resource_path");
                        String resourceValue = General.getText(menuItem, "resource_value");
                        String backgroundColor = General.getText(menuItem, "background_color");
                        String textColor = General.getText(menuItem, "text_color");
                        String iconColor = General.getText(menuItem, "icon_color");
                        String localyticsEvent = General.getText(menuItem, "localytics_event");

                        if (getApplicationTypeResourceAvailable(order, type, resourcePath, resourceValue)) {
                            menuDrawerItem = new MenuDrawerItem(glyphIcon, 25.0F, name, Integer.valueOf(order));
                            menuDrawerItem.setType(type);
                            menuDrawerItem.setResourcePath(resourcePath);
                            menuDrawerItem.setResourceValue(resourceValue);
                            menuDrawerItem.setBackgroundColor(backgroundColor);
                            menuDrawerItem.setTextColor(textColor);
                            menuDrawerItem.setIconColor(iconColor);
                            menuDrawerItem.setLocalyticsEvent(localyticsEvent);

                            menuDrawerItems.add(menuDrawerItem);
                        }
                    }
                }
            } catch (JSONException je) {
                try {
                    General.Log.w(je.getMessage());
                } catch (Exception ex) {
                    // Squash exception...
                }
            }
        }

        return menuDrawerItems;
    }

    public MenuDrawerItem menuDrawerDebugItem() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        // Fixed developer options entry, with order -3, opening the debug page. Its colors follow
        // the app variant.
        MenuDrawerItem menuDrawerItem  = new MenuDrawerItem(getResources().getString(R.string.icon_settings), 22.0F, "Developer Options", -3);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:debug");
        menuDrawerItem.setResourceValue("");
        menuDrawerItem.setBackgroundColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_pulse_tv_light_gray : R.color.color_black)));
        menuDrawerItem.setTextColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_black : R.color.color_white)));
        menuDrawerItem.setIconColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_black : R.color.color_white)));

        return menuDrawerItem;
    }

    public MenuDrawerItem menuDrawerLocationItem() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        // Fixed location entry with order -2.
        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_settings), 22.0F, getResources().getString(R.string.action_menu_location), -2);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:location");
        menuDrawerItem.setResourceValue("");
        menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_dark_gray));
        menuDrawerItem.setTextColor(getResources().getString(R.color.color_white));
        menuDrawerItem.setIconColor(getResources().getString(R.color.color_white));

        return menuDrawerItem;
    }

    public MenuDrawerItem menuDrawerNielsonOptOutItem() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        // Fixed opt-out entry; the opt-out and Quantcast entries both use order -1.
        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world), 22.0F, "Nielsen Measurement", -1);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:nielsen_measurement");
        menuDrawerItem.setResourceValue("");
        menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
        menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
        menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

        return menuDrawerItem;
    }

    public MenuDrawerItem menuDrawerQuantcastItem() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world), 22.0F, "Quantcast Measurement", -1);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:quantcast");
        menuDrawerItem.setResourceValue("");
        menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
        menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
        menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

        return menuDrawerItem;
    }

    public MenuDrawerItem menuDrawerSpaceItem() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        // Blank spacer whose text, icon and background share one color, so nothing shows on it.
        MenuDrawerItem menuDrawerItem  = new MenuDrawerItem(null, 0.0F, "", 0);
        menuDrawerItem.setBackgroundColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_pulse_tv_light_gray : R.color.color_black)));
        menuDrawerItem.setTextColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_pulse_tv_light_gray : R.color.color_black)));
        menuDrawerItem.setIconColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_pulse_tv_light_gray : R.color.color_black)));

        return menuDrawerItem;
    }

    public MenuDrawerItem menuDrawerItemAt(int position) {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        MenuDrawerItem menuDrawerItem = null;

        // A position equal to the menu_drawer_location resource id gets the location entry; other
        // positions get blanks.
        if (position == R.integer.menu_drawer_location) {
            menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_location), 25.0F, getResources().getString(R.string.action_menu_location), position);
        } else {
            menuDrawerItem = new MenuDrawerItem(null, 0.0F, "", position);
        }

        return menuDrawerItem;
    }

    @Override
    public ArrayList<MenuDrawerItem> configureNavigationMenu(boolean clear) {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        // The clear flag is not used; a fresh list is always filled by the base class's builder.
        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<>();

        configureNavigationMenu(menuDrawerItems);

        return menuDrawerItems;
    }

    public void onEmail(String email, String subject) {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] aEmailList = { email };
        // A one-entry CC list holding an empty string is sent. A missing mail app lands in the
        // catch and shows the error dialog.
        String[] aEmailCCList = { "" };

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        emailIntent.setType("message/rfc822");

        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            onGeneralErrorDialog("Email Error",
                    e.getMessage());
        }
    }

    public String getCurrentStationThumbnail() {
        return mCurrentStationThumbnail;
    }

    public void setCurrentStationThumbnail(String url) {
        mCurrentStationThumbnail = url;

        if (mStreamingFragment != null) {
            // Also pushes the thumbnail into the streaming panel.
            mStreamingFragment.setStationThumbnail(url);
        }
    }

    public boolean isRadioSupported() {
        try {
            General.Log.v();
        } catch (Exception e) {
            // Squash exception...
        }

        boolean radioServiceAdapterAndFeatureAvailable = false;

        try {
            // True only when the device has a radio adapter and the application data enables FM
            // radio. Adapter errors count as false.
            radioServiceAdapterAndFeatureAvailable = ((getRadioServiceAdapter() != null) &&
                    LocalModel.getMAMSIsFMRadioSupportedFeature());
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
                // Squash exception...
            }
        }

        return radioServiceAdapterAndFeatureAvailable;
    }

    public boolean isRadioPoweredOn() {
        try {
            General.Log.d();
        } catch (Exception ex) {
            // Squash exception...
        }

        boolean radioPoweredOn = false;
        IFmRadioAdapter radioAdapter = getRadioServiceAdapter();

        if (radioAdapter != null) {
            radioPoweredOn = radioAdapter.getIsStarted();
        }

        return radioPoweredOn;
    }

    public boolean isRadioSpeakerOn() {
        try {
            General.Log.d();
        } catch (Exception ex) {
            // Squash exception...
        }

        boolean radioSpeakerOn = false;
        IFmRadioAdapter radioAdapter = getRadioServiceAdapter();

        if (radioAdapter != null) {
            radioSpeakerOn = radioAdapter.getIsSpeakerOn();
        }

        return radioSpeakerOn;
    }

    private IFmRadioAdapter getRadioServiceAdapter() {
        try {
            General.Log.d();
        } catch (Exception ex) {
            // Squash exception...
        }

        try {
            if (mRadioServiceAdapter == null) {
                // The adapter is picked once by Build.DEVICE in lower case. Two device lists map
                // to RadioHTCAdapter and RadioMotorolaAdapter, and two more use RadioAdapter only
                // if the FM radio library class can be loaded. Other devices get no adapter.
                final String model = Build.DEVICE.toLowerCase();

                if (model != null) {
                    if (model.equals("htc_a3ul") ||
                            model.equals("htc_himawhl") ||
                            model.equals("htc_m8") ||
                            model.equals("htc_m8whl")) {
                        mRadioServiceAdapter = new RadioHTCAdapter();
                    } else if (model.equals("surnia_cdma") ||
                            model.equals("falcon_cdma")) {
                        mRadioServiceAdapter = new RadioMotorolaAdapter();
                    } else {
                        if (model.equals("g3") ||
                                model.equals("sg306sh")) {
                            // First, let's check to see if package that contains the FM Radio JAR file exists...
                            // If it does, instantiate it...
                            try {
                                Class.forName("org.nablabs.libFmRadioImpl.FmRadio");

                                mRadioServiceAdapter = new RadioAdapter();
                            } catch (ClassNotFoundException e) {
                                // Squash exception...
                            }
                        }
                    }
                }

                if (mRadioServiceAdapter != null) {
                    // The adapter is initialized and given this activity as its event callback, so
                    // onRadioUpdated and the other radio events reach it.
                    mRadioServiceAdapter.initialize(this);

                    mRadioServiceAdapter.setRadioCallback(this);
                }
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
                // Squash exception...
            }
        }

        return mRadioServiceAdapter;
    }

    public boolean onRadioButtonPressed(int value) {
        try {
            General.Log.v();
        } catch (Exception e) {
            // Squash exception...
        }

        boolean toggleFmRadioDone = true;

        try {
            // Toggles the radio. A missing adapter throws, and false tells the caller nothing
            // changed.
            IFmRadioAdapter adapter = getRadioServiceAdapter();

            if (adapter.getIsStarted()) {
                stopRadioService();
            } else {
                startRadioService(value);
            }
        } catch (Exception e) {
            toggleFmRadioDone = false;
        }

        return toggleFmRadioDone;
    }

    private void startRadioService(final int frequency) {
        try {
            General.Log.d();
        } catch(Exception ex) {
            // Squash exception...
        }

        try {
            // A playing clip is stopped, or a live stream toggled off, before tuning. After clip
            // playback the radio starts 2000 ms later, giving the service time to stop; otherwise
            // it starts on the next loop turn.
            final boolean isStreaming = isServiceStreaming();
            final boolean isPINStarted = isPINStarted();

            if (isStreaming) {
                if (isPINStarted()) {
                    stopPIN();
                } else {
                    onStreamingButtonPressed(false);
                }
            }

            // Start the radio later when PIN playback was running before...
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                        // Squash exception...
                    }

                    getRadioServiceAdapter().startRadio(frequency);
                }
            }, ((isPINStarted) ? 2000 : 0));
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
                // Squash exception...
            }
        }
    }

    private void stopRadioService() {
        try {
            General.Log.d();
        } catch(Exception ex) {
            // Squash exception...
        }

        try {
            getRadioServiceAdapter().stopRadio();
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
                // Squash exception...
            }
        }
    }

    public boolean isServiceStreaming() {
        try {
            General.Log.d();
        } catch (Exception ex) {
            // Squash exception...
        }

        // Reads the base class's streaming state, which follows the service broadcasts, rather
        // than the panel state.
        return Boolean.valueOf(isStreaming());
    }

    public boolean isFragmentStreaming() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        // The panel's own streaming flag; false when there is no panel.
        return (mStreamingFragment != null) ? mStreamingFragment.isStreaming() : false;
    }

    public void streamingButtonPressed() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // squash exception...
        }

        // Toggles the panel between shown and hidden by its current visibility.
        if (mStreamingFragmentView.getVisibility() == View.VISIBLE) {
            hideStreamingPlayerFragment();
        } else {
            displayStreamingPlayerFragment();
        }
    }

    public boolean onStreamingButtonPressed(boolean haptic) {
        return onStreamingButtonPressed(haptic, null);
    }

    public boolean onStreamingButtonPressed(boolean haptic, JSONObject json) {
        try {
            General.Log.v();
        } catch (Exception e) {
            // Squash exception...
        }

        boolean toggleStreamingDone = true;

        if (haptic) {
            try {
                if (mMainFragmentView.isHapticFeedbackEnabled() && !mAlarmIntent) {
                    mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            } catch (Exception e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception ex) {
                    // Squash exception...
                }
            }
        }

        // Does nothing while the panel is disabled, and then still returns true.
        if ((mStreamingFragment != null) && mStreamingFragment.isEnabled()) {
            mStreamingButtonWasPressed = haptic;

            // Stopping: the panel updates at once, the stop is marked as user-driven, the current
            // code is kept, the service stops, and all streaming station codes are cleared before
            // refreshStreamingStation compares the old code with the new station.
            if (isFragmentStreaming()) {
                updateStreamingStatus(false, false, true);

                mAudioStopReason = AudioStopReason.STOP_REASON_USER;

                String currentStreamingStationCode = LibraryFragment.getCurrentStreamingStationCode();

                stopAudioService();

                LocalModel.setCurrentStreamingStationCode(null);
                LocalModel.setCurrentStreamingVideoStationCode(null);
                LocalModel.setPrimaryStreamingStationCode(null);
                LocalModel.setSecondaryStreamingStationCode(null);
                LocalModel.setAdHocStreamingStationCode(null);

                refreshStreamingStation(currentStreamingStationCode);
            } else {
                // getPreroll true means a pre-roll request is in flight, and onPrerollResult or
                // onPrerollException starts the service later. False means no pre-roll, so the
                // service starts now. A failed preparation returns false.
                if (prepareToStartAudioService(json)) {
                    if (!getPreroll()) {
                        startAudioService();
                    }
                } else {
                    toggleStreamingDone = false;
                }
            }
        }

        return toggleStreamingDone;
    }

    public void onStreamingButtonPressed(JSONObject json) {
        try {
            General.Log.v();
        } catch (Exception e) {
            // Squash exception...
        }

        onStreamingButtonPressed(json, 0, false);
    }

    // *********************************************************************************************
    // Public methods .
    // *********************************************************************************************
    public void onStreamingButtonPressed(JSONObject streamingJSON, long seek, boolean stage) {
        try { General.Log.v(); } catch(Exception e) {}

        if(mStreamingFragment != null && mStreamingFragment.isEnabled()) {
            // With a JSON argument this plays its feed even while streaming; without one it stops
            // the stream.
            mStreamingButtonWasPressed = true;

            // Stop playing.
            if(isFragmentStreaming() && streamingJSON == null) {
                mAudioStopReason = AudioStopReason.STOP_REASON_USER;
                stopAudioService();
            }
            // Start playing new stream without changing song information if needed.
            else {
                // Marking the mode as already started lets the player keep its song information
                // when the new stream replaces the old one.
                if (isFragmentStreaming()) LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED");
                try {
                    JSONObject jsonObject = streamingJSON.getJSONObject("feed");
                    String streamURL = General.getText(jsonObject, "file_url", null);
                    // The feed's "file_url" is preferred, with "stream_url" as fallback. Missing
                    // values or JSON errors silently skip the start.
                    if (streamURL == null) streamURL = General.getText(jsonObject, "stream_url", null);

                    if (streamURL != null) {
                        String title = General.getText(streamingJSON, "song_detail_track_name");
                        String artist = General.getText(streamingJSON, "song_detail_artist_name");
                        String thumbnailURL = General.getText(streamingJSON, "song_detail_thumbnail_image_url");

                        // Save information in intent before starting service.
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", "Now Playing");
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", String.format("%s - %s", title, artist));
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", thumbnailURL);
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FILE_SEEK", String.valueOf(seek));
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_AVERAGE_POWER", General.getText(jsonObject, "average_power_level", null));
                        if (stage) mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STAGE", "");

                        // .pls links go in the playlist extra so the service resolves them; other
                        // URLs are played directly.
                        if (streamURL.endsWith(".pls"))
                            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST", streamURL);
                        else
                            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", streamURL);

                        startAudioService();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private void refreshStreamingStation(String currentStreamingStationCode) {
        try { General.Log.v(); } catch(Exception e) {}

        // Compares the station now shown with the one that was streaming. On a change, a station
        // with a stream URL gets its thumbnail set without auto-close, and a station without one
        // re-enables the current screen.
        JSONObject jsonObject = LibraryFragment.resolveCurrentStationJSON();
        if(jsonObject != null) {
            String newStreamingStationCode = General.getText(jsonObject, "feed_code");
            if(newStreamingStationCode != null && (currentStreamingStationCode == null || !newStreamingStationCode.equals(currentStreamingStationCode))) {
                JSONObject streamingJSONObject = LibraryFragment.resolveCurrentStreamingStationJSON();
                if (streamingJSONObject == null)
                    enableFragment(getCurrentFragment());
                else {
                    String streamURL = General.getText(streamingJSONObject, "stream_url", null);
                    if(streamURL != null && !streamURL.isEmpty()) {
                        mStreamingButtonWasPressed = false;
                        setCurrentStationThumbnail(General.getText(jsonObject, "small_logo_url"));
                    } else
                        enableFragment(getCurrentFragment());
                }
            }
        }
    }

    private void startPINService() {
        try { General.Log.d(); } catch(Exception e) {}

        // Clip playback presets STOP_REASON_ENDED, so a stop that no path labels counts as the
        // clip ending.
        mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;
        stopVideoPlayer();
        // Starts only if nothing is streaming and audio focus is granted. Otherwise the extras are
        // left on the shared intent for a later start.
        if(!isServiceStreaming() && requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            try { startService(mAudioPlayerServiceIntent); }
            finally {
                // Clip extras are removed after starting, so a later stream start does not reuse
                // this title or URL.
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
            }
        }
    }

    public boolean isPINStarted() {
        try { General.Log.d(); } catch(Exception e) {}

        // A clip is playing when the service streams and a clip URL is set.
        return (isServiceStreaming() && mPINURL != null);
    }

    public void PINStarted(String imageURL, Bundle bundle) {
        try { General.Log.d(); } catch(Exception e) {}

        // Sets the bar thumbnail and keeps the bundle that onActionView uses to route back to the
        // clip's screen.
        mAudioPlayerBarFragment.initializeStationThumbnail(imageURL);
        mPINBundle = bundle;
    }

    public boolean prepareToStartPIN(BaseFragment baseFragment, BaseCell baseCell, String uniqueID, String clipID, String playlistID, String audioType) {
        try { General.Log.d(); } catch(Exception e) {}

        boolean result = false;
        // A clip can be registered only while the panel is not streaming a live station.
        if(!isFragmentStreaming()) {
            registerPINCell(baseFragment, baseCell, uniqueID, clipID, playlistID, audioType);
            result = true;
        }
        return result;
    }

    public void startPIN(JSONObject summaryItemJSON, String audioPlayerTitle, String audio, String artist, String appName, String image) {
        try { General.Log.d(); } catch(Exception e) {}

        // Save PIN metadata.
        mPINURL = General.getText(summaryItemJSON, "url", null);
        // Sample-only defaults to true and duration to 0 seconds when the item lacks them.
        mPINSampleOnly = Boolean.valueOf(General.getText(summaryItemJSON, "track_access_sample_only", "true"));
        mPINDuration = Integer.valueOf(General.getText(summaryItemJSON, "duration", "0"));

        // Save information in intent before starting service.
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", audioPlayerTitle);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", appName);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", image);

        // When something is already playing it is stopped, and the clip extras stay on the shared
        // intent. Otherwise the clip starts at once.
        if (isServiceStreaming()) {
            mAudioStopReason = AudioStopReason.STOP_REASON_USER;
            stopAudioService();
        }
        else
            startPINService();

        mPINAudio = audio;
        mPINArtist = artist;
    }

    public void startAudioSegmentPIN(final JSONObject clipJSON, final BaseFragment baseFragment, final BaseCell baseCell, final String uniqueID, final String clipID, final String audio, final String artist, final String image, final String audioType) {
        try { General.Log.d(); } catch(Exception e) {}

        // A live stream is stopped first, and the clip setup runs 500 ms later to let the stop
        // settle.
        if(isFragmentStreaming()) {
            hideAudioPlayerBarFragment();
            onStreamingButtonPressed(true);
        }

        // Wait for above streaming to stop.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                registerPINCell(baseFragment, baseCell, uniqueID, clipID, null, audioType);
                // Each registered cell shows its progress and flips to the playing face.
                if(mPINCells != null) {
                    for (BaseCell pinCell : mPINCells) {
                        if (pinCell != null) {
                            pinCell.showAudioProgress(true);
                            pinCell.flipAudio(true, true);
                        }
                    }
                }

                // Save PIN metadata.
                mPINURL = General.getText(clipJSON, "inline-play-url", null);
                // Audio segments play in full with no sample cap.
                mPINSampleOnly = false;
                mPINDuration = 0;

                // Save information in intent before starting service.
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", audio);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", artist);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", image);

                startPINService();

                mPINAudio = audio;
                mPINArtist = artist;

                // Re-enabling the owning screen lets it show the playing state.
                if (mPINBaseFragment != null)
                    mPINBaseFragment.onEnable();
            }
        }, 500);
    }

    public boolean prepareToStopPIN() {
        try { General.Log.d(); } catch(Exception e) {}

        boolean result = false;

        mAudioStopReason = AudioStopReason.STOP_REASON_USER;

        // Check if current streaming is PIN.
        if (isPINStarted() || !isFragmentStreaming()) {
            stopPIN();
            result = true;
        }

        return result;
    }

    public void stopPIN() {
        try { General.Log.d(); } catch(Exception e) {}

        stopAudioService();
    }

    public void registerPINCell(BaseFragment baseFragment, BaseCell baseCell, String uniqueID, String clipID, String playlistID, String audioType) {
        try { General.Log.d(); } catch(Exception e) {}

        mPINBaseFragment = baseFragment;
        // Cells accumulate until stopAudioService or unRegisterPINCell drops the list; the id
        // fields hold the last registration.
        if(mPINCells == null) mPINCells = new ArrayList<>();
        mPINCells.add(baseCell);
        mPINUniqueID = uniqueID;
        mPINClipID = clipID;
        mPINPlaylistID = playlistID;
        mPINAudioType = audioType;
    }

    public void unRegisterPINCell() {
        try { General.Log.d(); } catch(Exception e) {}

        mPINCells = null;
    }

    public void unRegisterPINFragment() {
        try { General.Log.d(); } catch(Exception e) {}

        mPINBaseFragment = null;
    }

    public String getPINUniqueID() {
        try { General.Log.d(); } catch(Exception e) {}

        return mPINUniqueID;
    }

    private void startPodcastService() {
        try { General.Log.d(); } catch(Exception e) {}

        // Podcasts preset STOP_REASON_USER. Any video stops first.
        mAudioStopReason = AudioStopReason.STOP_REASON_USER;
        stopVideoPlayer();
        if(!isServiceStreaming()) {
            // The player fragments are put in the resumed state before focus is requested, so the
            // controls match a starting episode.
            audioServiceResumed();
            if(requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                try {
                    // The audio bar hides 750 ms later, once the podcast player has taken over.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            hideAudioPlayerBarFragment();
                        }
                    }, 750L);

                    startService(mAudioPlayerServiceIntent);
                }
                finally {
                    // Podcast extras are removed after starting, as with clips.
                    mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
                    mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
                    mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
                    mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
                }
            }
        }
    }

    public boolean isPodcastStarted() {
        try { General.Log.d(); } catch(Exception e) {}

        // A podcast is playing when the service streams and the podcast flag is set.
        return (isServiceStreaming() && mPodcast);
    }

    public boolean isPodcastPaused() {
        try { General.Log.d(); } catch(Exception e) {}

        // Reads the podcast fragment's own pause state.
        return mPodcastFragment.isAudioServicePaused();
    }

    public void startPodcast(String url, String showURL, String showID, String category, String feedCode, String feedTitle, String feedTitlePubDate, String feedPubDate, String feedThumbnailUrl) {
        try { General.Log.d(); } catch(Exception e) {}

        // The display title joins the publication text and the episode title with " | ". For pub
        // text P and title T it is "P | T"; an empty P gives "T", and an empty T gives "P".
        String title = String.format("%s%s", feedTitlePubDate, feedTitlePubDate.isEmpty() ? feedTitle : feedTitle.isEmpty() ? feedTitle : String.format(" | %s", feedTitle));

        // Save information in intent before starting service.
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", category);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", url);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", title);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", feedThumbnailUrl == null ? "" : feedThumbnailUrl);

        mPodcastShowID = showID;
        mPodcastCategory = category;
        mPodcastFeedCode = feedCode;
        mPodcastFeedTitle = feedTitle;
        mPodcastFeedTitlePubDate = feedTitlePubDate;
        mPodcastFeedPubDate = feedPubDate;
        mPodcastURL = url;
        mPodcastShowURL = showURL;
        mPodcast = true;

        // Something is already playing, so it is stopped. audioServiceStopped then sees mPodcast
        // without done and calls startPodcastService, which plays the new episode.
        if (isServiceStreaming()) {
            mAudioStopReason = AudioStopReason.STOP_REASON_USER;

            hidePodcastPlayerFragment();
            stopAudioService();
        }
        else
            startPodcastService();
    }

    public void stopPodcast() {
        try { General.Log.d(); } catch(Exception e) {}

        // Only acts while a podcast plays. The flag is cleared before stopping, so
        // audioServiceStopped takes the non-podcast branch and sends the podcast stop event.
        if (isPodcastStarted()) {
            hidePodcastPlayerFragment();

            mPodcast = false;
            stopAudioService();
        }
    }

    public void registerPodcastCell(BaseCell baseCell) {
        try { General.Log.d(); } catch(Exception e) {}

        mPodcastCell = baseCell;
    }

    public String getPodcastURL() {
        try { General.Log.d(); } catch(Exception e) {}

        return mPodcastURL;
    }

    // *********************************************************************************************
    // Overriding methods.
    // *********************************************************************************************
    @Override
    public void onAudioFocusChange(int focusChange) {
        try { General.Log.v(String.valueOf(focusChange)); } catch(Exception e) {}

        // Regaining focus restores the ducked volume. A can-duck loss is only logged, and full or
        // transient losses stop video and shut down the live stream with the preempt reason.
        if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            try { General.Log.i("Audio Focus Gained"); } catch(Exception e) {}
            duckVolume(false);
        }
        else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            try { General.Log.i("Audio Focus Lost (Can Duck)"); } catch(Exception e) {}
        }
        else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if(stopVideoPlayer()) {
                try { General.Log.i("Audio Focus Lost"); } catch(Exception e) {}
            }

            if(isFragmentStreaming()) {
                try { General.Log.i("Audio Focus Lost"); } catch(Exception e) {}
                shutdownAudioService(AudioStopReason.STOP_REASON_PREEMPT);
            }
        }
    }

    // *********************************************************************************************
    // Private methods.
    // *********************************************************************************************
    private void duckVolume(boolean duck) {
        try { General.Log.v(String.format("%b", duck)); } catch(Exception e) {}

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Ducking lowers music to volume 1 if it was above 0. For a volume of 8, restoring later
        // puts it back to 8, but only if it is still 1, so a change the user made meanwhile is
        // kept.
        if(duck) {
            mVolumeBeforeDuck = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(mVolumeBeforeDuck > 0) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        }
        else {
            if(mVolumeBeforeDuck > 0) {
                if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 1) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeDuck, 0);
                mVolumeBeforeDuck = 0;
            }
        }
    }

    /**
     * Formats milliseconds as a clock text without a zero hour. 65000 gives "0:01:05", whose parts
     * become "01:05"; 3723000 gives "1:02:03". Values of a day or more wrap, since H stops at 23.
     */
    private static java.lang.String convertSeekTime(int seek) {
        try { General.Log.v(String.valueOf(seek)); } catch(Exception e) {}
        //Prepare variables.
        java.lang.String seekTimeText = new java.lang.String();
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("H:mm:ss");
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            java.lang.String[] timeArray = sdf.format(new java.sql.Date(seek)).split(":");
            //Date format is H:mm:ss where H can go up to 23.
            if ((timeArray.length > 2) && (Integer.valueOf(timeArray[0]) > 0))
                seekTimeText = timeArray[0];
            if (timeArray.length > 1)
                seekTimeText = (!android.text.TextUtils.isEmpty(seekTimeText)) ? java.lang.String.format("%s:%s", seekTimeText, timeArray[1]) : timeArray[1]; //Hour or minute.
            seekTimeText = (!android.text.TextUtils.isEmpty(seekTimeText)) ? java.lang.String.format("%s:%s", seekTimeText, timeArray[timeArray.length - 1]) : timeArray[timeArray.length - 1]; //Minute or seconds.
        }
        catch(Exception e) { e.printStackTrace(); }

        return seekTimeText;
    }

    private void restoreAudioPlayerServiceState() {
        try { General.Log.v(); } catch(Exception e) {}

        // Create and initialize the audio player service intent.
        if(mAudioPlayerServiceIntent == null) mAudioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE", getBaseContext().getPackageName());
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ACTIVITY", MainActivity.this.getClass().getName());

        // Start audio player service.
        startService(mAudioPlayerServiceIntent);
    }

  private void updateStreamingStatus(final boolean streaming, final boolean enable, final boolean autoClose) {
    try {General.Log.v(String.format("Streaming: %s Progress: %s Close Menu: %s", String.valueOf(streaming), String.valueOf(enable), String.valueOf(autoClose)));} catch (Exception exception) {}
    // Stopping clears the streaming title so stale metadata is not shown.
    if (!streaming && mStreamingFragment != null)
      mStreamingFragment.setStreamingTitle(null);
    if (mStreamingFragment != null){
      mStreamingFragment.setStreaming(streaming);
      mStreamingFragment.setProgress(enable);
    }
    // After a user press, the panel closes 3000 ms after a start or 1000 ms after a stop, if it is
    // still visible.
    if (autoClose && mStreamingButtonWasPressed) {
      mStreamingPanelAutoCloseHandler = new Handler();
      mStreamingPanelAutoCloseHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {General.Log.v();} catch (Exception exception) {}
          if (mStreamingPlayerVisible)
            hideStreamingPlayerFragment();
        }
      }, streaming ? 3000 : 1000);
    }
  }

  private void audioServiceProgress(final Intent intent) {
    try {General.Log.v();} catch (Exception exception) {}
    // For a live stream only stopPodcast is called, and it acts only while a podcast plays.
    // Podcasts and clips get progress handling.
    if (!mPodcast && mPINURL == null) {
      if (mPINURL == null)
        stopPodcast();
    } else {
      int duration = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION")) : 0;
      // Sample clips cap the duration. With mPINDuration 30 and a service duration of 200000 ms,
      // duration becomes 31000. A track no longer than the sample turns sample mode off.
      if (mPINURL != null && mPINSampleOnly) {
        int sampleDuration = mPINDuration * 1000;
        if (sampleDuration < duration)
          duration = sampleDuration + 1000;
        else
          mPINSampleOnly = false;
      }
      if (duration > 0) {
        // The first positive duration sends the podcast start event, and the feed station code
        // stands in for an empty podcast feed code.
        boolean startEvent = mPodcastSeconds == null;
        try {mPodcastSeconds = String.valueOf(duration / 1000);} catch (Exception exception) {mPodcastSeconds = new String("0");}
        if (startEvent) {
          eventPodcastStart(
              mPodcastShowID,
              mPodcastCategory,
              mPodcastFeedTitle,
              mPodcastFeedTitlePubDate,
              mPodcastFeedPubDate,
              mPodcastSeconds,
              (TextUtils.isEmpty(mPodcastFeedCode) ? LocalModel.getFeedStationCode() : mPodcastFeedCode),
              mPodcastURL,
              mPodcastShowURL);
        }
        int position = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION")) : 0;
        mPodcastPlayedSeconds = String.valueOf(position / 1000);
        String progressString = convertSeekTime(position);
        String remainingString = String.format("-%s", convertSeekTime(duration - position));
        // Sample clips compute their own percentage against the capped length minus the added
        // second: position 15000 with duration 31000 gives 50. Other playback uses the service's
        // percentage.
        int progress = mPINURL != null && mPINSampleOnly ? (int)((float)position / (float)((duration - 1000)) * 100.0F) : (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT")) : 0);
        mPodcastProgress = String.valueOf(progress);
        int secondary = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT")) : 0;
        if (mPodcast) {
          mPodcastFragment.audioServiceProgress(progressString, String.valueOf(progress), String.valueOf(secondary), remainingString);
          if (mPodcastCell != null)
            mPodcastCell.setAudioProgress(duration, progress);
        } else if (mPINURL != null) {
          mAudioPlayerBarFragment.setAudioProgress(progressString, progress, secondary, remainingString);
          if (mPINBaseFragment != null)
            mPINBaseFragment.setAudioProgress(mPINUniqueID, progressString, duration, position, remainingString);
          if (mPINCells != null) {
            for (BaseCell cell : mPINCells) {
              if (cell != null)
                cell.setAudioProgress(duration, position);
            }
          }
          // A sample stops once the played seconds plus one pass the limit. For a 30 second
          // sample, the stop comes when 30 seconds have played.
          if (mPINSampleOnly && Integer.valueOf(mPodcastPlayedSeconds) + 1 > mPINDuration)
            stopAudioService();
        }
      }
    }
  }

  private void audioServiceModeChanged(final Intent intent) {
    try {General.Log.v();} catch (Exception exception) {}
    // The first mode extra present wins, in the order listed.
    if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED") != null)
      audioServiceStarted(true); 
    else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") != null)
      audioServiceStarted(false);
    else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED") != null)
      audioServicePaused();
    else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED") != null)
      audioServiceResumed();
    else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST") != null) {
      // The panel is marked streaming so the toggle below takes its stop branch, acting like a
      // user press on stop.
      mStreamingFragment.setStreaming(true);
      try {
        if (mMainFragmentView.isHapticFeedbackEnabled())
          mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      } catch (Exception exception) {
        try {General.Log.w(exception.getMessage());} catch (Exception exception2) {}
      }
      onStreamingButtonPressed(false);
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") != null)
      audioServiceStopped(false);
    else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE") != null) {
      mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;
      audioServiceStopped(true);
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING") != null)
      audioServiceRetrying();
  }

  private void audioServiceStarted(final boolean alreadyStarted) {
    try {General.Log.v();} catch (Exception exception) {}
    // The panel shows streaming and in progress and may auto-close.
    updateStreamingStatus(true, true, true);
    if (!mAlarmIntent && mPodcast) {
      // Podcasts resume from the cached percentage. A new start shows the player and resets the
      // interstitial state, and the episode is resumed 500 ms later.
      String cachedProgress = LibraryFragment.getCachedPodcastProgress(mPodcastFeedTitle, mPodcastFeedTitlePubDate);
      if (cachedProgress != null)
        seekAudioService(Integer.valueOf(cachedProgress));
      if (!alreadyStarted) {
        displayPodcastPlayerFragment();
        initializeInterstitialProviders();
      }
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          resumeAudioService();
        }
      }, 500);
    } else {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          displayAudioPlayerBarFragment();
        }
      }, 500);
      // Alarm starts fetch now-playing data and log an alarm-driven stream start. The wake lock
      // and screen flags are released even if that fails.
      if (mAlarmIntent) {
        try {
          mAlarmIntent = false;
          getClipStream();
          if (!alreadyStarted) {
            eventStreamStart(AudioStartReason.START_REASON_ALARM, mStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode());
            initializeInterstitialProviders();
          }
        } finally {
          super.releaseWakeLocks();
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
      } else if (mPINURL != null) {
        // Clip starts resume playback and log a song start once, then put the clip's artist and
        // title on the bar.
        resumeAudioService();
        if (!alreadyStarted) {
          eventSongStart(mPINClipID, mPINPlaylistID, AudioStartReason.START_REASON_USER, LocalModel.getFeedStationCode(), String.valueOf(mPINSampleOnly));
          initializeInterstitialProviders();
        }
        mAudioPlayerBarFragment.setArtistSong(mPINArtist, mPINAudio);
      } else {
        // Live streams fetch now-playing data and start polling, except for basic layouts and
        // stream-switching apps. A stream start event is sent once per start.
        if (!mBasicFeed && !mBasicFeaturedFeed) {
          if (!LocalModel.getIsStreamSwitchingApp()) {
            getClipStream();
            mWebPollingFragment.poll(LibraryFragment.resolveCurrentStreamingStationCode());
          }
        }
        if (!alreadyStarted)
          eventStreamStart(AudioStartReason.START_REASON_USER, mStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode());
      }
    }
  }

  private void audioServiceStopped(final boolean done) {
    try {General.Log.d(String.format("Done: %b", done));} catch (Exception exception) {}
    updateStreamingStatus(false, false, true);
    // Polling and expiry checks stop with any playback.
    if (!LocalModel.getIsStreamSwitchingApp()) {
      mWebPollingFragment.poll((String)null);
      mWebPollingFragment.stopMonitoringExpiringSoon();
    }
    if (!mDefaultAlarm) {
      // Outside podcasts, a podcast category still set means the podcast just ended. Its progress
      // is cached, its stop event sent, and its fields cleared. A plain stream sends a stream stop
      // if it logged a start.
      if (!mPodcast) {
        if (mPodcastCategory != null) {
          LibraryFragment.setCachedPodcastProgress(mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastProgress);
          eventPodcastStop(
              mPodcastShowID,
              mPodcastCategory,
              mPodcastFeedTitle,
              mPodcastFeedTitlePubDate,
              mPodcastFeedPubDate,
              mPodcastSeconds,
              mAudioStopReason == AudioStopReason.STOP_REASON_ENDED ? mPodcastSeconds : mPodcastPlayedSeconds,
              mAudioStopReason,
              null,
              null,
              (TextUtils.isEmpty(mPodcastFeedCode) ? LocalModel.getFeedStationCode() : mPodcastFeedCode),
              mPodcastURL,
              mPodcastShowURL);
          mStreamingStationCode = null;
          mPodcastCell = null;
          mPodcastURL = null;
          mPodcastShowURL = null;
          mPodcastShowID = null;
          mPodcastCategory = null;
          mPodcastFeedCode = null;
          mPodcastFeedTitle = null;
          mPodcastFeedTitlePubDate = null;
          mPodcastFeedPubDate = null;
          mPodcastSeconds = null;
          mPodcastPlayedSeconds = null;
        } else if (mPINURL == null && mStreamingStationCode != null) {
          eventStreamStop(mAudioStopReason, mStreamingStationCode, null, null);
        }
      }
    } else {
      mDefaultAlarm = false;
    }

    // Audio focus is released on each stop, whether or not playback will restart.
    abandonAudioFocus();
    // A clip stop logs a song stop. When the clip played to its end, the service is stopped and
    // cells reset, and a full song auto-plays the next item through its screen, or through the bar
    // when no screen is registered.
    if (mPINURL != null) {
      eventSongStop(
          mPINClipID,
          mPINPlaylistID,
          mAudioStopReason,
          LocalModel.getFeedStationCode(),
          null,
          null);
      if (done) {
        BaseFragment baseFragment = mPINBaseFragment;
        String uniqueID = mPINUniqueID;
        String audioType = mPINAudioType;
        stopAudioService();
        if (!mPINSampleOnly && audioType.equals("song")) {
          if (baseFragment != null && uniqueID != null) {
            final BaseFragment finalBaseFragment = baseFragment;
            final String finalUniqueID = uniqueID;
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                try {General.Log.d();} catch (Exception exception) {}
                finalBaseFragment.autoPlayPreviousFeedPIN(finalUniqueID);
              }
            }, 500);
          } else {
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                try {General.Log.d();} catch (Exception exception) {}
                if (isAudioPlayBarActive())
                  mAudioPlayerBarFragment.startPlaying();
              }
            }, 500);
          }
        }
      } else if (mPodcast) {
        startPodcastService();
      }
      // The clip fields are cleared last, after the handling above has read them.
      mStreamingStationCode = null;
      mPINBaseFragment = null;
      mPINURL = null;
      mPINUniqueID = null;
      mPINClipID = null;
      mPINPlaylistID = null;
      mPINAudioType = null;
    } else if (mPodcast) {
      // A finished podcast clears its cached progress so it restarts from the beginning, sends the
      // stop event, hides its player, and re-enables the screen or pops the podcast detail page.
      if (done) {
        stopAudioService();
        if (mPodcastCategory != null) {
          LibraryFragment.setCachedPodcastProgress(mPodcastFeedTitle, mPodcastFeedTitlePubDate, null);
          eventPodcastStop(
              mPodcastShowID,
              mPodcastCategory,
              mPodcastFeedTitle,
              mPodcastFeedTitlePubDate,
              mPodcastFeedPubDate,
              mPodcastSeconds,
              mAudioStopReason == AudioStopReason.STOP_REASON_ENDED ? mPodcastSeconds : mPodcastPlayedSeconds,
              mAudioStopReason,
              null,
              null,
              (TextUtils.isEmpty(mPodcastFeedCode) ? LocalModel.getFeedStationCode() : mPodcastFeedCode),
              mPodcastURL,
              mPodcastShowURL);
          mStreamingStationCode = null;
          mPodcastCell = null;
          mPodcastURL = null;
          mPodcastShowURL = null;
          mPodcastShowID = null;
          mPodcastCategory = null;
          mPodcastFeedCode = null;
          mPodcastFeedTitle = null;
          mPodcastFeedTitlePubDate = null;
          mPodcastFeedPubDate = null;
          mPodcastSeconds = null;
          mPodcastPlayedSeconds = null;
        }
        hidePodcastPlayerFragment();
        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null && !fragment.getClass().getName().equals(PodcastDetailFragment.class.getName()))
          fragment.onEnable();
        else
          onBackPressed();
        mPodcast = false;
      } else {
        // Not done means a stream was stopped so a podcast could start. The stream's stop is
        // logged, interstitials reset, and the podcast starts.
        if (mStreamingStationCode != null) {
          eventStreamStop(mAudioStopReason, mStreamingStationCode, null, null);
          initializeInterstitialProviders();
        }
        startPodcastService();
      }
    }
  }

  private void audioServicePaused() {
    try {General.Log.v();} catch (Exception exception) {}
    // Podcast and bar controls both show paused.
    if (mPodcast)
      mPodcastFragment.audioServicePaused();
    mAudioPlayerBarFragment.audioServicePaused();
  }

  private void audioServiceResumed() {
    try {General.Log.v();} catch (Exception exception) {}
    if (mPodcast)
      mPodcastFragment.audioServiceResumed(mPodcastFeedTitle);
    mAudioPlayerBarFragment.audioServiceResumed();
  }

  private void audioServiceRetrying() {
    try {General.Log.v();} catch (Exception exception) {}
    // A retry is logged as a new start request, and the panel returns to idle.
    eventStreamStartRequest();
    updateStreamingStatus(false, false, false);
  }

  private void audioServiceError() {
    try {General.Log.v();} catch (Exception exception) {}
    // A podcast error caches its progress, sends a stop event with an audio error, clears the
    // podcast fields, stops the service and warns. Other errors reset the bar, log an app error
    // and warn.
    if (mPodcast) {
      String msg = getResources().getString(R.string.network_warning_podcast_error_message);
      if (mPodcastCategory != null) {
        LibraryFragment.setCachedPodcastProgress(mPodcastFeedTitle, mPodcastFeedTitlePubDate, mPodcastProgress);
        eventPodcastStop(
            mPodcastShowID,
            mPodcastCategory,
            mPodcastFeedTitle,
            mPodcastFeedTitlePubDate,
            mPodcastFeedPubDate,
            mPodcastSeconds,
            mAudioStopReason == AudioStopReason.STOP_REASON_ENDED ? mPodcastSeconds : mPodcastPlayedSeconds,
            mAudioStopReason,
            "ERROR_CODE_AUDIO",
            msg,
            (TextUtils.isEmpty(mPodcastFeedCode) ? LocalModel.getFeedStationCode() : mPodcastFeedCode),
            mPodcastURL,
            mPodcastShowURL);
        mPodcastCell = null;
        mPodcastURL = null;
        mPodcastShowURL = null;
        mPodcastShowID = null;
        mPodcastCategory = null;
        mPodcastFeedCode = null;
        mPodcastFeedTitle = null;
        mPodcastFeedTitlePubDate = null;
        mPodcastFeedPubDate = null;
        mPodcastSeconds = null;
        mPodcastPlayedSeconds = null;
      }
      stopAudioService();
      networkWarning(getResources().getString(R.string.error_audio), msg, false);
      BusyView.Hide();
    } else {
      mAudioPlayerBarFragment.audioServiceError();
      String msg = getResources().getString(R.string.network_warning_audio_error_message);
      eventAppError("ERROR_CODE_AUDIO", msg);
      stopAudioService();
      networkWarning(getResources().getString(R.string.error_audio), msg, false);
    }
    // An alarm with failed audio falls back to the default alarm sound.
    if (mAlarmIntent)
      playDefaultAlarm();
  }

  private void artistSongChanged(final String artistSong) {
    try {General.Log.v();} catch (Exception exception) {}
    // The artist and song text are not used here. The panel state is re-applied with auto-close
    // allowed, so a user-opened panel closes after a metadata change.
    if (mStreamingFragment != null)
      updateStreamingStatus(mStreamingFragment.isStreaming(), mStreamingFragment.isProgress(),  true);
  }

    private boolean isCurrentStationVisible() {
        boolean currentStationVisible = false;
        try { General.Log.v(); } catch (Exception exception) { }
        IBaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            // The station counts as visible on a feed screen, or on a paging feed whose current
            // page is a feed, when the streaming station equals the resolved current station.
            if (currentFragment.getClass().getName().equals(ProminentContentPagingFeedFragment.class.getName()) || currentFragment.getClass().getName().equals(FeedFragment.class.getName())) {
                if (currentFragment.getClass().getName().equals(ProminentContentPagingFeedFragment.class.getName())) {
                    ProminentContentPagingFeedFragment prominentContentPagingFeedFragment = ((ProminentContentPagingFeedFragment)currentFragment);
                    IBaseFragment currentPage = prominentContentPagingFeedFragment.getCurrentItem();
                    if (! currentPage.getClass().getName().equals(FeedFragment.class.getName()))
                        return currentStationVisible;
                }
                String currentStreamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
                String currentStation = LibraryFragment.resolveCurrentStreamingStationCode();
                if ((currentStreamingStationCode != null) && (currentStation != null) && currentStreamingStationCode.equals(currentStation)) currentStationVisible = true;
            }
        }
        return currentStationVisible;
    }
    private void tritonCuePoint(Intent intent) {
        try { General.Log.v(); } catch (Exception exception) { }
        try {
            // Cue points are loaded only while the playing station's feed is on screen. An ad in
            // the cue point shows the banner above view, slides it down (after 1000 ms when the ad
            // comes as a URL), and slides it back up 15 s later.
            if (isCurrentStationVisible()) {
                Bundle bundle = intent.getExtras().getBundle("com.miravo.audio.library.service.AudioPlayerService.TRITON_CUE_POINT");
                mTritonSyncBannerView.loadCuePoint(bundle);
                String adVast = bundle.getString("ad_vast");
                String adVastURL = bundle.getString("ad_vast_url");
                if ((adVast != null) || (adVastURL != null)) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mTritonSyncBannerView.getLayoutParams();
                    marginLayoutParams.setMargins(0, -mTritonSyncBannerView.getHeight(), 0, 0);
                    mTritonSyncBannerView.requestLayout();
                    mTritonSyncBannerView.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mTritonSyncBannerView.getVisibility() == View.VISIBLE) {
                                General.slideViewDown(
                                        MainActivity.this,
                                        mTritonSyncBannerView,
                                        500L, mTritonSyncBannerView.getHeight() + 1, false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mTritonSyncBannerView.getVisibility() == View.VISIBLE) {
                                            General.slideViewUp(
                                                    MainActivity.this,
                                                    mTritonSyncBannerView,
                                                    500L, mTritonSyncBannerView.getHeight() + 1, false);
                                        }
                                    }
                                }, 15000);
                            }
                        }
                    }, adVastURL == null ? 0 : 1000);
                }
            }
        } catch (Exception exception) { }
    }
    private void setArtistSong(String artist, String song, String NowPlayingImage) {
        try { General.Log.v(); } catch (Exception exception) { }
        IFmRadioAdapter radioServiceAdapter = getRadioServiceAdapter();
        try {
            // Updates metadata for a live stream or a running radio. The panel title is the
            // station name, or "Now Playing", then a line break and "song | artist".
            if (isFragmentStreaming() || ((radioServiceAdapter != null) && radioServiceAdapter.getIsStarted())) {
                String previousStreamingTitle = mStreamingFragment.getStreamingTitle();
                String artistSong = String.format("%s%s", song, song.isEmpty() ? artist : String.format(" | %s", artist));
                String title = LibraryFragment.resolveCurrentStationName();
                String streamingTitle;
                if ((title == null) || title.isEmpty()) streamingTitle = String.format("Now Playing\r\n%s", artistSong); else streamingTitle = String.format("%s\r\n%s", title, artistSong);
                // Repeated metadata is ignored, so the service notification and the bar are
                // refreshed only on a real change.
                if ((previousStreamingTitle == null) || !previousStreamingTitle.equals(streamingTitle)) {
                    mStreamingFragment.setStreamingTitle(streamingTitle);
                    mAudioPlayerBarFragment.setArtistSong(artist, song);
                    refreshAudioService(artistSong, NowPlayingImage);
                    updateStreamingStatus(mStreamingFragment.isStreaming(), mStreamingFragment.isProgress(), false);
                }
            }
        } catch (Exception exception) { }
    }
    private boolean prepareToStartAudioService(JSONObject streamingStationJSON) {
        boolean started = false;
        try { General.Log.v(); } catch (Exception exception) { }
        // The panel shows progress at once. An offline device falls back to the default alarm
        // sound after an alarm launch, resets the panel and shows the connection error.
        updateStreamingStatus(true, true, true);
        if (! isNetworkConnected()) {
            if (mAlarmIntent) playDefaultAlarm();
            updateStreamingStatus(false, false, false);
            onGeneralConnectionErrorDialog();
        } else {
            if (streamingStationJSON == null) streamingStationJSON = LibraryFragment.resolveCurrentStreamingStationJSON();
            if (streamingStationJSON != null) {
                String bandCode = General.getText(streamingStationJSON, "band_code", null);
                // The parent feed code is preferred over the feed's own code.
                String stationCode = General.getText(streamingStationJSON, "parent_feed", null);
                if (stationCode == null) stationCode = General.getText(streamingStationJSON, "feed_code", null);
                String stationTitle = General.getText(streamingStationJSON, "name");
                String stationOwner = null;
                try {
                    // The owner is nested JSON text. A parse failure leaves the owner null.
                    JSONObject stationOwnerJSON = new JSONObject(General.getText(streamingStationJSON, "feed_owner"));
                    if (stationOwnerJSON != null) stationOwner = General.getText(stationOwnerJSON, "name");
                } catch (JSONException exception) { }
                String stationFrequencyBand = "";
                JSONObject stationJSON = LibraryFragment.resolveCurrentStationJSON();
                if (stationJSON != null) stationFrequencyBand = General.getText(stationJSON, "frequency_band");
                String stationTritonMount = null;
                try {
                    JSONObject nativeStreamingSDk = streamingStationJSON.getJSONObject("native_streaming_sdk");
                    if (nativeStreamingSDk != null) {
                        String provider = General.getText(nativeStreamingSDk, "provider");
                        // A Triton mount point is passed only when the native streaming provider
                        // is triton, in any letter case.
                        if (!TextUtils.isEmpty(provider) && provider.toLowerCase().equals("triton")) stationTritonMount = General.getText(nativeStreamingSDk, "mount_point");
                    }
                } catch (Exception exception) { }
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BAND_CODE", bandCode);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE", stationCode);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", stationTitle);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER", stationOwner);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND", stationFrequencyBand);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_MOUNT", stationTritonMount);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", "Now Playing");
                String streamURL = General.getText(streamingStationJSON, "stream_url", null);
                // A stream URL is required. It becomes the current streaming station, and the
                // layout sets the basic flags. A missing URL or station runs the audio error path
                // and returns false.
                if ((streamURL != null) && !streamURL.isEmpty()) {
                    if (streamURL.endsWith(".pls")) mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST", streamURL); else mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", streamURL);
                    String streamingStationCode = General.getText(streamingStationJSON, "feed_code", null);
                    if (streamingStationCode != null) LocalModel.setCurrentStreamingStationCode(streamingStationCode);
                    String layout = General.getText(streamingStationJSON, "layout", "classic");
                    mBasicFeed = layout.equals("basic");
                    mBasicFeaturedFeed = layout.equals("basic_featured");
                    started = true;
                } else {
                    updateStreamingStatus(false, false, false);
                    audioServiceError();
                }
            } else {
                updateStreamingStatus(false, false, false);
                audioServiceError();
            }
        }
        return started;
    }
    private void startAudioService() {
        try { General.Log.v(); } catch (Exception exception) { }
        // STOP_REASON_FAILURE is preset so a stop that no path labels counts as a failure.
        mAudioStopReason = AudioStopReason.STOP_REASON_FAILURE;
        stopVideoPlayer();
        // Without audio focus the panel resets and a warning shows, and the extras stay on the
        // intent.
        if (requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE", "");
                eventStreamStartRequest();
                startService(mAudioPlayerServiceIntent);
            } finally {
                // Per-start extras are removed after the start request. The package and activity
                // extras stay, and so does the band code.
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_MOUNT");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_SITE_ID");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STAGE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FILE_SEEK");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_AVERAGE_POWER");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST");
            }
        } else {
            updateStreamingStatus(false, false, false);
            generalWarning(getResources().getString(R.string.error_audio), getResources().getString(R.string.general_warning_audio_error_message));
        }
    }
    private void stopAudioService() {
        try { General.Log.d(); } catch (Exception exception) { }
        // The cells are flipped back and dropped, and the PIN route bundle is cleared, with each
        // stop.
        stopService(mAudioPlayerServiceIntent);
        if ((mPINCells != null)) {
            for (BaseCell baseCell : mPINCells) if (baseCell != null) baseCell.flipAudio(false, true);
            mPINCells = null;
        }
        mPINBundle = null;
    }
    private void backgroundAudioService() {
        try { General.Log.v(); } catch (Exception exception) { }
        // Only a live stream in the panel is sent to the background; the extra is removed right
        // after.
        if (isFragmentStreaming()) {
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND", "");
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND");
            }
        }
    }
    private void refreshAudioService(String NowPlaying, String NowPlayingImage) {
        try { General.Log.v(); } catch (Exception exception) { }
        // The notification is refreshed only during a live stream. The image extra is set to an
        // empty string when no image is given.
        if (isFragmentStreaming()) {
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH", NowPlaying);
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST", String.valueOf(false));
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", NowPlayingImage == null ? "" : NowPlayingImage);
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
            }
        }
    }
    /**
     * The seek value is a percentage of the track. seekAudioServiceSeconds and the cached podcast
     * progress both pass percentages.
     */
    public void seekAudioService(float value) {
        try { General.Log.d(); } catch (Exception exception) { }
        try {
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK", String.valueOf(value));
            startService(mAudioPlayerServiceIntent);
        } finally {
            mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK");
        }
    }
    public void seekAudioServiceSeconds(int value) {
        try { General.Log.d(); } catch (Exception exception) { }
        // Converts a relative seek in seconds into a percentage: with 100 played, 400 total and
        // +30, the target is 130 / 400 * 100 = 32.5.
        seekAudioService((Float.valueOf(mPodcastPlayedSeconds) + value) / Float.valueOf(mPodcastSeconds) * 100);
    }
    public void pauseAudioService() {
        try { General.Log.d(); } catch (Exception exception) { }
        try {
            // An empty extra value is enough to signal a pause.
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE", new String());
            startService(mAudioPlayerServiceIntent);
        } finally {
            mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE");
        }
    }
    public void resumeAudioService() {
        try { General.Log.d(); } catch (Exception exception) { }
        try {
            mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME", new String());
            startService(mAudioPlayerServiceIntent);
        } finally {
            mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME");
        }
    }
    private void shutdownAudioService(AudioStopReason audioStopReason) {
        try { General.Log.v(); } catch (Exception exception) { }
        // Podcasts stop first. A live stream is toggled off and then given the caller's reason,
        // which the stop broadcast later reports, with an immediate stop event when finishing. The
        // service is then moved to the background.
        stopPodcast();
        if ((mStreamingFragment != null) && mStreamingFragment.isEnabled()) {
            if (isFragmentStreaming()) {
                onStreamingButtonPressed(true);
                mAudioStopReason = audioStopReason;
                if ((mStreamingStationCode != null) && isFinishing()) eventStreamStop(mAudioStopReason, mStreamingStationCode, null, null);
            }
        }
        backgroundAudioService();
    }

	/*
	 * Video Player Methods, Classes & Properties
	 */

	public boolean startVideoPlayer(JSONObject stationJSON) {
		// Returns true only when the station has a video stream URL and audio focus is granted. A
		// live audio stream is stopped, and any earlier video released, before a new player
		// starts.
		boolean result = false;

		if (stationJSON != null) {
			// Acquire audio focus
			if (requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
				// Resolve video stream URL
				String videoStreamURL = General.getText(stationJSON,
						"video_stream_url");

				if (!TextUtils.isEmpty(videoStreamURL)) {
					if (isFragmentStreaming()) {
						hideAudioPlayerBarFragment();
						onStreamingButtonPressed(true);
					}

					// Stop current playing station
					stopVideoPlayer();

					// Initialize SimpleExoPlayer
					TrackSelection.Factory adaptiveTrackSelection = new AdaptiveTrackSelection.Factory(
							new DefaultBandwidthMeter());
					TrackSelector trackSelector = new DefaultTrackSelector(
							adaptiveTrackSelection);
					SimpleExoPlayer player = ExoPlayerFactory
							.newSimpleInstance(LocalModel.getContext(),
									trackSelector);
					player.setPlayWhenReady(true);

					// Produces DataSource instances
					DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
							LocalModel.getContext(), Util.getUserAgent(
									LocalModel.getContext(), getResources()
											.getString(com.miravo.audio.library.R.string.app_name)),
							new DefaultBandwidthMeter());

					// Build the media source for the stream type
					MediaSource mediaSource = null;
					// URLs ending in m3u8 play as HLS; others go through the default extractors.
					if (videoStreamURL.toLowerCase().endsWith("m3u8")) {
						// This is the MediaSource representing the media to be
						// played
						mediaSource = new HlsMediaSource(
								Uri.parse(videoStreamURL), dataSourceFactory,
								null, null);
					} else {
						ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

						mediaSource = new ExtractorMediaSource(
								Uri.parse(videoStreamURL), dataSourceFactory,
								extractorsFactory, null, null);
					}

					// Prepare SimpleExoPlayer
					setVideoPlayer(player);
					// The player is stored and listened to before prepare(), so state and error
					// callbacks reach this activity.
					player.prepare(mediaSource);

					result = true;
				}
			}
		}

		return result;
	}

	public boolean stopVideoPlayer() {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		boolean result = false;

		// Returns true when a player was released, and clears the video station code.
		if (mVideoPlayer != null) {
			mVideoPlayer.removeListener(this);
			mVideoPlayer.stop();
			mVideoPlayer.release();
			mVideoPlayer = null;

			LocalModel.setCurrentStreamingVideoStationCode(null);

			result = true;
		}

		return result;
	}

	public SimpleExoPlayer getVideoPlayer() {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		return mVideoPlayer;
	}

	public void setVideoPlayer(SimpleExoPlayer newVideoPlayer) {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		mVideoPlayer = newVideoPlayer;
		// This activity becomes the listener, so stopVideoPlayer must remove it before release.
		mVideoPlayer.addListener(this);
	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {
	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups,
			TrackSelectionArray trackSelections) {
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		// Once ready, the current station's code is recorded as the video station and the bar
		// shows in portrait. A missing station or code is treated as a playback error.
		if (playbackState == ExoPlayer.STATE_READY) {
			JSONObject currentStationJSON = LibraryFragment
					.resolveCurrentStationJSON();
			if (currentStationJSON != null) {
				String streamingStationCode = General.getText(
						currentStationJSON, "feed_code", null);
				
				if(streamingStationCode!=null)
				{
					LocalModel
						.setCurrentStreamingVideoStationCode(streamingStationCode);
				
					// Show audio player bar in portrait orientation
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// Show audio player bar
						displayAudioPlayerBarFragment();
					}
					
					return;
				}
			}
			
			onPlayerError(null);
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		// Show error message
		final AlertDialog alertDialog;

		// A simple dialog reports the failure; the player is then stopped and the busy view
		// hidden.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alertDialog = alert.create();
		alertDialog.setMessage("Unable to play video.");
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources()
				.getString(R.string.action_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();

		TextView messageText = (TextView) alertDialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

		// Stop playing video
		stopVideoPlayer();
		BusyView.Hide();
	}

	@Override
	public void onPositionDiscontinuity() {
	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
	}

	/*
	 * Warning Dialog Methods
	 */
	public void networkWarning(String title, String message,
			boolean networkRetryable) {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		// The warning icon is used; the retry flag decides whether the dialog offers a retry,
		// which leads to onRetryable.
		alertDialog(title, message, R.drawable.warning, networkRetryable, 0);
	}

	public void generalWarning(String title, String message) {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		alertDialog(title, message, R.drawable.warning, false, 0);
	}

	/*
	 * Feed Expiration Methods
	 */
	public void onFeedExpiringSoon(int tag, Long timeLeft) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Refreshes now-playing data after timeLeft milliseconds. A running radio is queried by
		// its station code, and otherwise the streaming station is used.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Optimize Radio Streaming with Feed Code
				IFmRadioAdapter service = getRadioServiceAdapter();
				if (service != null && service.getIsStarted()) {
					getClipStream(LocalModel.getRadioStationCode());
				} else {
					getClipStream();
				}
			}
		}, timeLeft);
	}

	public void onFeedExpired(String[] feedCodes) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Optimize Radio Streaming with Feed Code
		IFmRadioAdapter service = getRadioServiceAdapter();
		// Same choice as onFeedExpiringSoon, but at once.
		if (service != null && service.getIsStarted()) {
			getClipStream(LocalModel.getRadioStationCode());
		} else {
			getClipStream();
		}
	}

	/*
	 * IClipStreamModelCallback Interface Methods & Related
	 */
	protected void getClipStream() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		getClipStream(LibraryFragment.resolveCurrentStreamingStationCode());
	}

	protected void getClipStream(String feedCode) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Queries now-playing clips only when a network is available; results arrive in
		// onClipStreamResult.
		if (LocalModel.isNetworkAvailable()) {
			ClipStreamModelAdapter adapter = new ClipStreamModelAdapter(this);

			adapter.get(LibraryActivity
					.resolveMAMSAppContentHost(getResources().getString(
							R.string.mobileStreamQuery)), feedCode, "",
					String.valueOf(false), String.valueOf(false));
		}
	}

	@Override
	public void onClipStreamResult(String code, String result,
			boolean showFeedback) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Results flagged for feedback are not used. The first clip marked now playing, or default
		// now playing, is used.
		if (result != null && !showFeedback) {
			try {
				// Update Clips
				JSONArray clipsJSON = (new JSONObject(result))
						.getJSONArray("chits");
				JSONObject nowPlayingJSON = null;

				for (int i = 0; i < clipsJSON.length(); i++) {
					JSONObject clipJSON = clipsJSON.getJSONObject(i);

					if (clipJSON != null) {
						boolean nowPlaying = Boolean
								.valueOf(General.getText(clipJSON,
										"now_playing", "false"));
						boolean nowPlayingDefault = Boolean
								.valueOf(General.getText(clipJSON,
										"default_now_playing", "false"));

						if (nowPlaying || nowPlayingDefault) {
							nowPlayingJSON = clipJSON;
							break;
						}
					}
				}

				// Download Now Playing
				if (nowPlayingJSON != null && mPINURL == null) {
					String nowPlayingSong = General.getText(nowPlayingJSON,
							"clip-title");
					String nowPlayingArtist = General.getText(nowPlayingJSON,
							"clip-subtitle");
					String nowPlayingImage = General.getText(nowPlayingJSON,
							"thumbnail-image");

					// Refresh Audio Player Bar Metadata
					setArtistSong(nowPlayingArtist, nowPlayingSong,
							nowPlayingImage);

					// Start now playing refresh automatically
					mWebPollingFragment.startMonitoringExpiringSoon(
							LibraryFragment.resolveCurrentStationJSON(),
							nowPlayingJSON);
				} else {
					// Refresh Audio Player Bar Metadata
					if (mPINURL == null) {
						// Go back to station tile image
						JSONObject currentStationJSON = LibraryFragment
								.resolveCurrentStationJSON(code);
						refreshAudioService("Now Playing",
								General.getText(currentStationJSON,
										"tile_url"));
						mAudioPlayerBarFragment.initializeArtistSong(true);
					}
				}
			} catch (JSONException e) {
				try {
					General.Log.w(e.getMessage());
				} catch (Exception e2) {
				}
			}
		}
	}

	@Override
	public void onClipStreamException(Exception exception) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}
	}

	/*
	 * IClipStreamModelPostCallback Interface Methods
	 */
	@Override
	public void onClipStreamPostResult(String context, JSONObject result) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		try {
			// A result without "url" clears the PIN fields and shows a song error. Otherwise the
			// clip's title and artist start the clip, with the station name as the player title.
			if (result == null || result.length() <= 0
					|| General.getText(result, "url", null) == null) {
				mPINBaseFragment = null;
				mPINURL = null;
				mPINUniqueID = null;
				mPINClipID = null;
				mPINPlaylistID = null;
				mPINAudioType = null;

				onGeneralErrorDialog(getResources().getString(
						R.string.general_sorry_title), getResources()
						.getString(R.string.general_warning_song_error_message));
				BusyView.Hide();
			} else {
				JSONObject clibJSON = new JSONObject(context);
				String nowPlayingSong = General.getText(clibJSON, "clip-title");
				String nowPlayingArtist = General.getText(clibJSON,
						"clip-subtitle");

				// Start Play It Now
				startPIN(result, LibraryFragment.resolveCurrentStationName(),
						nowPlayingSong, nowPlayingArtist,
						FeedFragment.resolveArtistSong(nowPlayingSong,
								nowPlayingArtist),
						General.getText(clibJSON, "thumbnail-image"));
			}
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception e2) {
			}

			onGeneralErrorDialog(
					getResources().getString(R.string.general_oops_title),
					getResources().getString(R.string.general_oops_message));
			BusyView.Hide();
		}
	}

	@Override
	public void onClipStreamPostException(Exception exception) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}
	}

	/*
	 * Pre-roll Methods, Classes & Properties
	 */

	protected boolean getPreroll() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		boolean result = false;

		// A pre-roll is requested only online, when the station enables it, and not after an alarm
		// launch. True means onPrerollResult will start the service.
		if (LocalModel.isNetworkAvailable()
				&& LibraryFragment.resolveCurrentStreamingStationPrerollEnabled()
				&& !mAlarmIntent) {
			PrerollModelAdapter adapter = new PrerollModelAdapter(this);

			adapter.get(LibraryActivity
					.resolveMAMSAppContentHost(getResources().getString(
							R.string.mobilePrerollQuery)),
					LocalModel.getCurrentStreamingStationCode());

			result = true;
		}

		return result;
	}

	/*
	 * IPrerollModelCallback Interface Methods & Related
	 */
	@Override
	public void onPrerollResult(String result) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		// Nothing is started in car UI mode.
		if (!isCarUIMode(getBaseContext())) {
			if (result == null) {
				startAudioService();
			} else {
				try {
					// Fetch pre-rolls
					JSONObject prerollJSON = new JSONObject(result);
					// An MP4 pre-roll plays in PrerollActivity, with the array replaced by the
					// chosen item. Without one, the interstitial chain runs. A missing result or a
					// parse error starts audio at once.
					JSONArray prerolls = fetchPrerolls(prerollJSON);

					// Fetch pre-roll MP4 video; else fetch interstitial ad
					JSONObject mp4Preroll = fetchMP4Preroll(prerolls);
					if (mp4Preroll == null) {
						showInterstitialAd(prerollJSON);
					} else {
						// Start pre-roll activity
						Intent intent = new Intent(this, PrerollActivity.class);

						prerollJSON.remove("pre_rolls");
						prerollJSON.put("pre_roll", mp4Preroll);
						intent.putExtra("preroll", prerollJSON.toString());

						startActivityForResult(intent, 1);
						mInterstitialPlaying = true;
					}
				} catch (JSONException e) {
					startAudioService();
				}
			}
		}
	}

	private void onPrerollActivityResult(int resultCode, Intent data) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		mInterstitialPlaying = false;

		// A missing result starts audio at once. Code 1 starts audio and logs a played ad. Code 0
		// starts audio only if the ad completed, otherwise it stops. Code 3 logs a failure and
		// starts audio. Code 2 opens the click-through page after starting audio.
		if (data == null || data.getExtras() == null) {
			startAudioService();
		} else {
			String mp4PrerollAdID = data.getExtras().getString("ad_id");
			String mp4PrerollProvider = data.getExtras().getString(
					"stream_provider");
			String mp4PrerollClickThroughURL = data.getExtras().getString(
					"click_through_url");

			final String finalStationCode = LocalModel
					.getCurrentStreamingStationCode();

			// Resolve result codes
			if (resultCode == 1) // Posted directly from PrerollActivity, pre
									// click-through
			{
				// Start audio player
				startAudioService();
				// Save event play
				eventPrerollPlayed(finalStationCode, mp4PrerollProvider,
						mp4PrerollAdID, true);
			} else if (resultCode == 0) // Posted directly from PrerollActivity,
										// pre click-through
			{
				boolean completed = false;

				// Save event complete
				try {
					completed = Boolean.valueOf(data.getExtras().getString(
							"completed"));
				} catch (Exception e) {
				}

				if (completed) {
					// Start audio player
					startAudioService();
				} else {
					// Stop audio player
					audioServiceStopped(false);
					// Shouldn't show the play button
					new Handler().postDelayed(new Runnable() {
						// One second after the stop, the station code and a stopped player mode
						// are restored, so the screen still shows this station as stopped.
						@Override
						public void run() {
							LocalModel
									.setCurrentStreamingStationCode(finalStationCode);

							LocalModel
									.setSharedPreference(
											"com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE",
											"com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
						}
					}, 1000);
				}

				// Save event expired
				eventPrerollPlayed(finalStationCode, mp4PrerollProvider,
						mp4PrerollAdID, completed);
			} else if (resultCode == 3) // Posted directly from PrerollActivity,
										// exception
			{
				// Start audio player
				startAudioService();
				// Save event complete
				eventPrerollPlayed(finalStationCode, mp4PrerollProvider,
						mp4PrerollAdID, false);
			} else if (resultCode == 2) // Posted directly from PrerollActivity,
										// post click-through
			{
				BusyView.Hide();

				// Start audio player
				startAudioService();

				// Save event click-through
				eventPrerollClickThrough(finalStationCode, mp4PrerollProvider,
						mp4PrerollAdID, mp4PrerollClickThroughURL);

				// Open click-through URL in the web view fragment
				final String clickThrouURL = mp4PrerollClickThroughURL;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putString("url", clickThrouURL);
						displayWebViewFragment(bundle);
					}
				}, 0);
			}
		}
	}

	private JSONArray fetchPrerolls(JSONObject preroll) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		JSONArray result = null;

		if (preroll != null) {
			try {
				// null when the array is missing.
				result = preroll.getJSONArray("pre_rolls");
			} catch (JSONException je) {
			}
		}

		return result;
	}

	private JSONObject fetchMP4Preroll(JSONArray prerolls) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		JSONObject result = null;

		if (prerolls != null) {
			try {
				// The first entry with format MP4, compared in upper case, is returned, or null
				// when none matches.
				for (int i = 0; i < prerolls.length(); i++) {
					if (fetchPrerollFormat(prerolls.getJSONObject(i), "MP4")) {
						result = prerolls.getJSONObject(i);
						break;
					}
				}
			} catch (JSONException je) {
			}
		}

		return result;
	}

	private boolean fetchPrerollFormat(JSONObject preroll, String format) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		boolean result = false;

		if (preroll != null) {
			String currentFormat = General.getText(preroll, "format", null);

			if ((currentFormat != null)
					&& (currentFormat.toUpperCase().equals(format))) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public void onPrerollException(Exception je) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		// Any pre-roll failure still starts the stream.
		startAudioService();
	}

	/*
	 * Interstitial Methods, Classes & Properties
	 */

	private void initializeInterstitial() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Clears the whole provider walk, so the next pre-roll starts from its primary provider.
		mInterstitialPlaying = false;
		mInterstitialProviderIndex = -1;
		mInterstitialProviders = null;
		mInterstitial = null;
		mInterstitialProvider = null;
		mInterstitialFeedCode = null;
		mInterstitialAdUnitId = null;
		mInterstitialKeywords = null;
	}

	private void initializeInterstitialProviders() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Initialize interstitials
		initializePublisherInterstitial();
		initializeMoPubInterstitial();
	}

	private void showInterstitialAd(JSONObject preroll) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		if (preroll != null) {
			try {
				// Traverse interstitial ad providers
				if (mInterstitialProviders == null) {
					mInterstitialProviders = preroll;
					mInterstitial = new JSONObject(preroll.toString());
					mInterstitial.remove("fallback_providers");
				} else {
					JSONArray interstitialFallbackProviders = mInterstitialProviders
							.getJSONArray("fallback_providers");

					if (interstitialFallbackProviders.length() > ++mInterstitialProviderIndex) {
						mInterstitial = interstitialFallbackProviders
								.getJSONObject(mInterstitialProviderIndex);

						if (!mInterstitial.has("feed_code")) {
							mInterstitial.put("feed_code",
									mInterstitialProviders
											.getString("feed_code"));
						}
					} else {
						mInterstitial = null;
					}
				}

				// Show interstitial ad
				if (mInterstitial != null) {
					// Fetch interstitial properties
					mInterstitialProvider = General.getText(mInterstitial,
							"interstitial_ad_provider");

					// A provider name picks the ad library; no provider means an image
					// interstitial from "image_url". Unknown names and load errors fall through.
					if (!TextUtils.isEmpty(mInterstitialProvider)) {
						if (mInterstitialProvider.equals("GOOGLE_DFP")) {
							loadPublisherInterstitial();
							return;
						} else if (mInterstitialProvider.equals("MOPUB")) {
							loadMoPubInterstitial();
							return;
						}
					}
					// Image interstitial when no ad provider is given
					else {
						String interstitialImageURL = mInterstitial
								.getString("image_url");

						if (!TextUtils.isEmpty(interstitialImageURL)) {
							loadImageInterstitial();
							return;
						}
					}
				}
			} catch (Exception e) {
			}
		}

		// Enable interstitials
		if (mInterstitialPlaying) {
			BusyView.Hide();
		}
		initializeInterstitialProviders();

		// Start the audio service
		startAudioService();
	}

	private void restartInterstitialStream() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Shows the busy view and, on the main thread, starts audio unless the service is already
		// streaming.
		if (!BusyView.isShowing()) {
			BusyView.Show(this, true, null);
		}

		new Handler(getBaseContext().getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						if (isServiceStreaming()) {
							BusyView.Hide();
						} else if (prepareToStartAudioService(null)) {
							startAudioService();
						} else {
							BusyView.Hide();
						}
					}
				});
	}

    private void initializePublisherInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        initializeInterstitial();
        mPublisherInterstitialAd = null;
    }

    private void loadPublisherInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            // A missing ad unit id throws, which resets the state and starts audio.
            mInterstitialFeedCode = General.getText(mInterstitial, "feed_code");
            mInterstitialAdUnitId = General.getText(mInterstitial, "ad_unit_id_android");
            if (TextUtils.isEmpty(mInterstitialAdUnitId)) {
                throw new Exception("missing ad unit id");
            }
            mPublisherInterstitialAd = new PublisherInterstitialAd(this);
            mPublisherInterstitialAd.setAdUnitId(mInterstitialAdUnitId);
            mPublisherInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    try {
                        // Ads are skipped in car UI mode or when the ad did not load. Otherwise
                        // the ad shows 2000 ms later, after a toast and the busy view.
                        if (LibraryActivity.isCarUIMode(getBaseContext()) || !mPublisherInterstitialAd.isLoaded()) {
                            initializePublisherInterstitial();
                            startAudioService();
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mPublisherInterstitialAd.show();
                                    mInterstitialPlaying = true;
                                }
                            }, 2000);
                            if (!BusyView.isShowing()) {
                                BusyView.Show(MainActivity.this, true, null);
                            }
                            showToast(getResources().getString(R.string.general_warning_interstitial_ad), true);
                        }
                    } catch (Exception e) {
                        initializePublisherInterstitial();
                        startAudioService();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    // A load failure moves the walk to the next provider.
                    showInterstitialAd(mInterstitialProviders);
                }

                @Override
                public void onAdOpened() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    eventInterstitialShow(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, null);
                }

                @Override
                public void onAdLeftApplication() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    eventInterstitialFollow(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, null);
                }

                @Override
                public void onAdClosed() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                    }
                    // Closing the ad logs it, resets, and restarts the stream.
                    eventInterstitialClose(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, null);
                    initializePublisherInterstitial();
                    restartInterstitialStream();
                }
            });
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            mPublisherInterstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            initializePublisherInterstitial();
            startAudioService();
        }
    }

    private void initializeMoPubInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        initializeInterstitial();
        // The old interstitial is destroyed before resetting.
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
            mMoPubInterstitial = null;
        }
    }

    public void loadMoPubInterstitial(String adUnitId, String keywords) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Builds a standalone provider entry without a feed code, for callers outside the pre-roll
        // chain.
        initializeMoPubInterstitial();
        mInterstitialProvider = "MOPUB";
        try {
            mInterstitial = new JSONObject();
            mInterstitial.put("interstitial_ad_provider", mInterstitialProvider);
            mInterstitial.put("ad_unit_id_android", adUnitId);
            mInterstitial.put("keywords", keywords);
            loadMoPubInterstitial();
        } catch (Exception e) {
        }
    }

    private void loadMoPubInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            mInterstitialFeedCode = General.getText(mInterstitial, "feed_code");
            mInterstitialAdUnitId = General.getText(mInterstitial, "ad_unit_id_android");
            mInterstitialKeywords = General.getText(mInterstitial, "keywords");
            if (TextUtils.isEmpty(mInterstitialAdUnitId)) {
                throw new Exception("missing ad unit id");
            }
            mMoPubInterstitial = new MoPubInterstitial(this, mInterstitialAdUnitId);
            if (!TextUtils.isEmpty(mInterstitialKeywords)) {
                mMoPubInterstitial.setKeywords(mInterstitialKeywords);
            }
            // This activity receives the MoPub callbacks.
            mMoPubInterstitial.setInterstitialAdListener(this);
            mMoPubInterstitial.load();
        } catch (Exception e) {
            initializeMoPubInterstitial();
            // Stream-switching apps do not auto-start audio after an ad fails.
            if (!LocalModel.getIsStreamSwitchingApp()) {
                startAudioService();
            }
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
            // Same timing as the other ad provider: skipped in car UI mode or when not ready,
            // otherwise shown 2000 ms later.
            if (LibraryActivity.isCarUIMode(getBaseContext()) || !mMoPubInterstitial.isReady()) {
                initializeMoPubInterstitial();
                if (!LocalModel.getIsStreamSwitchingApp()) {
                    startAudioService();
                }
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMoPubInterstitial.show();
                        mInterstitialPlaying = true;
                    }
                }, 2000);
                if (!LocalModel.getIsStreamSwitchingApp()) {
                    if (!BusyView.isShowing()) {
                        BusyView.Show(this, true, null);
                    }
                    showToast(getResources().getString(R.string.general_warning_interstitial_ad), true);
                }
            }
        } catch (Exception e) {
            initializeMoPubInterstitial();
            if (!LocalModel.getIsStreamSwitchingApp()) {
                startAudioService();
            }
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Stream-switching apps show the failure only in debug mode; other apps move to the next
        // provider.
        if (LocalModel.getIsStreamSwitchingApp()) {
            IBaseFragment baseFragment = getCurrentFragment();
            if (baseFragment != null && baseFragment.getClass().getName().equals(StreamSwitchingFragment.class.getName())) {
                if (((StreamSwitchingFragment) baseFragment).showDebugInformation()) {
                    showToast(String.format("MoPub Interstitial:\r\n\r\n%s\r\n\r\n%s", mInterstitialAdUnitId, errorCode.toString()), true);
                }
            }
        } else {
            showInterstitialAd(mInterstitialProviders);
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (!LocalModel.getIsStreamSwitchingApp()) {
            eventInterstitialShow(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, mInterstitialKeywords);
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (!LocalModel.getIsStreamSwitchingApp()) {
            eventInterstitialFollow(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, mInterstitialKeywords);
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // After dismissal, stream-switching apps start their stream if it is not running, and
        // other apps restart it.
        if (!LocalModel.getIsStreamSwitchingApp()) {
            eventInterstitialClose(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, mInterstitialKeywords);
        }
        initializeMoPubInterstitial();
        if (LocalModel.getIsStreamSwitchingApp()) {
            IBaseFragment baseFragment = getCurrentFragment();
            if (baseFragment != null && baseFragment.getClass().getName().equals(StreamSwitchingFragment.class.getName())) {
                if (!isFragmentStreaming()) {
                    ((StreamSwitchingFragment) baseFragment).startStream();
                }
            }
        } else {
            restartInterstitialStream();
        }
    }

    private void loadImageInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Nothing happens in car UI mode. A feed code is needed; the image activity opens 2000 ms
        // later with request code 100.
        if (!LibraryActivity.isCarUIMode(getBaseContext())) {
            final String feedCode = General.getText(mInterstitial, "feed_code");
            if (!TextUtils.isEmpty(feedCode)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, InterstitialImageActivity.class);
                        intent.putExtra("interstitial", mInterstitial.toString());
                        startActivityForResult(intent, 100);
                        mInterstitialPlaying = true;
                        eventInterstitialShow(null, feedCode, null, null);
                    }
                }, 2000);
                if (!BusyView.isShowing()) {
                    BusyView.Show(this, true, null);
                }
                showToast(getResources().getString(R.string.general_warning_interstitial_ad), true);
            } else {
                initializeInterstitial();
                startAudioService();
            }
        }
    }

    private void onImageInterstitialActivityResult(int resultCode, Intent data) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // The stream restarts after the image ad whatever the result; a click-through opens the
        // URL and logs a follow before the close event.
        mInterstitialPlaying = false;
        if (data != null && data.getExtras() != null) {
            String feedCode = data.getExtras().getString("feed_code");
            if (!TextUtils.isEmpty(feedCode)) {
                // result code 2: the user tapped through the interstitial
                if (resultCode == 2) {
                    String url = data.getExtras().getString("click_through_url");
                    if (!TextUtils.isEmpty(url)) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (webIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(webIntent);
                            eventInterstitialFollow(null, feedCode, null, null);
                        }
                    }
                }
                eventInterstitialClose(null, feedCode, null, null);
            }
        }
        restartInterstitialStream();
    }

    public void displayOnAirSchedule() {
        try {
            General.Log.e();
        } catch (Exception e) {
        }
        JSONObject station = LibraryFragment.resolveCurrentStationJSON();
        // The schedule is fetched for the current station; the busy view shows until the result.
        if (station != null) {
            BusyView.Show(this, true, null);
            String feedCode = General.getText(station, "feed_code", null);
            Resources resources = getBaseContext().getResources();
            String mobileOnAirScheduleQuery = resources.getString(R.string.mobileOnAirScheduleQuery);
            mobileOnAirScheduleQuery = resolveMAMSAppContentHost(mobileOnAirScheduleQuery);
            OnAirScheduleModelAdapter onAirScheduleModelAdapter = new OnAirScheduleModelAdapter(this);
            onAirScheduleModelAdapter.get(mobileOnAirScheduleQuery, feedCode);
        }
    }

    @Override
    public void onOnAirScheduleResult(String calendar) {

        try {
            General.Log.e();
        } catch (Exception e) {
        }
        // A null calendar only hides the busy view.
        if (calendar == null) {
            BusyView.Hide();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("calendar", calendar);
            displayOnAirPagingFragment(bundle);
        }
    }

    @Override
    public void onOnAirScheduleException(java.lang.Exception e) {
        try {
            General.Log.e();
        } catch (Exception ee) {
        }
        BusyView.Hide();
        // all ignored
    }

    @Override
    public void onIdentify(org.json.JSONArray clipList) {
    }

    @Override
    public void onIdentifyStations(org.json.JSONObject stationList) {
    }

    @Override
    public void onDelete(java.lang.Boolean result, java.lang.String message) {
    }

    @Override
    public void onCommitDelete(Boolean result) {
    }

    @Override
    public void onSessionExpired() {
    }

    @Override
    public void onException(java.lang.Exception e) {
    }

    @Override
    public void onCancelEditText() {
        try {
            General.Log.e();
        } catch (Exception e) {
        }
    }

    @Override
    public void onEditText(final String text) {
        try {
            General.Log.e();
        } catch (Exception e) {
        }
        // Changing the debug URL clears the stack, signs out and, 2500 ms later, wipes
        // preferences, stores the new URL, empties image caches and restarts.
        if (text != null && mCurentMAMSURL != null) {
            if (!text.equals(mCurentMAMSURL)) {
                clearFragmentBackStack();
                onBackPressed();
                showToast("Restarting ...", true);
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                new SessionModelAdapter(null).signOut(true);
                                LocalModel.clearAllSharedPreferences();
                                LocalModel.setSharedPreference("LibraryActivity.MAMS_CUSTOM_URL", text);
                                ImageDownloader.trimPrivateCache(LocalModel.getContext(), 0);
                                ImageDownloader.trimSharedCache(LocalModel.getContext(), 0);
                                restart();
                            }
                        },
                        2500);
            }
        }
    }

    public static void restart() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // schedule the splash screen one second ahead, then end the process
        Intent intent = new Intent(LocalModel.getContext(), SplashActivity.class);
        // FLAG_CANCEL_CURRENT replaces any pending restart. The alarm fires one second later,
        // after System.exit ends the process.
        PendingIntent pendingIntent = PendingIntent.getActivity(LocalModel.getContext(),
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) LocalModel.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        System.exit(0);
    }

    @Override
    public void onFavoritesGetResult(java.lang.String patch) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        LocalModel.setFavoriteStations(patch);
        // The screen builds its drawer again, so the favourite items show the new state.
        enableFragment(getCurrentFragment());
    }

    @Override
    public void onFavoritesGetException(java.lang.Exception e) {
        try {
            General.Log.v();
        } catch (Exception ee) {
        }
        onExceptionDialog(e);
    }

    @Override
    public void onFavoritesDeleteResult(java.lang.Boolean success) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // A failed delete shows an error. A success reloads favorites, and the drawer closes in
        // both cases.
        if (!success) {
            onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
        } else {
            LibraryFragment.getFavoriteStations(getResources(), this, true);
        }
        if (isDrawerOpen()) {
            closeDrawer(true);
        }
    }

    @Override
    public void onFavoritesDeleteException(java.lang.Exception e) {
        try {
            General.Log.v();
        } catch (Exception ee) {
        }
        onExceptionDialog(e);
    }

    @Override
    public void onFavoritesPostResult(java.lang.String result) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // A null post result shows an error; otherwise favorites reload.
        if (result == null) {
            onGeneralErrorDialog(getResources().getString(R.string.general_oops_message));
        } else {
            LibraryFragment.getFavoriteStations(getResources(), this, true);
        }
        if (isDrawerOpen()) {
            closeDrawer(true);
        }
    }

    @Override
    public void onFavoritesPostException(java.lang.Exception e) {
        try {
            General.Log.v();
        } catch (Exception ee) {
        }
        onExceptionDialog(e);
    }

    @Override
    protected void onRetryable(int number) {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        // A retry counts as a user press, so the panel may auto-close after the restart.
        mStreamingButtonWasPressed = true;
        startAudioService();
    }

    public View getClipDetailCachedWebView() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mClipDetailCachedWebView;
    }

    @Override
    public void onRadioUpdated(int channel) {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        // A known frequency logs a radio start, fetches now-playing data, starts polling and shows
        // the bar 500 ms later. Unknown frequencies do nothing.
        String stationCode = LibraryFragment.resolveStationCodeForFrequency(channel);
        if (stationCode != null) {
            LocalModel.setRadioStationCode(stationCode);
            eventRadioStart(AudioStartReason.START_REASON_USER, stationCode);
            getClipStream(stationCode);
            mWebPollingFragment.poll(stationCode);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayAudioPlayerBarFragment();
                }
            }, 500);
        }
    }

    @Override
    public void onRadioStopped() {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        // A running station logs a stop and ends polling. Output returns to headphones.
        String stationCode = LocalModel.getRadioStationCode();
        try {
            if (stationCode != null) {
                eventRadioStop(AudioStopReason.STOP_REASON_USER, stationCode, null, null);
                LocalModel.setRadioStationCode(null);
                mWebPollingFragment.poll(null);
            }
            getRadioServiceAdapter().toggleSpeaker(false);
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {
            }
        }
    }

    @Override
    public void onRadioStarted() {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
        try {
            // Radio output starts on the speaker.
            getRadioServiceAdapter().toggleSpeaker(true);
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {
            }
        }
    }

    @Override
    public void onRadioStrengthChanged(int channel, int strength) {
        try {
            General.Log.d();
        } catch (Exception e) {
        }
    }
}
