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

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener, General.IFadeViewCallback, ISummaryModelCallback, IClipStreamModelCallback, IClipStreamModelPostCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFavoritesModelDeleteCallback, General.ISlideViewCallback, IPrerollModelCallback, com.miravo.radioadapters.IFMRadioEventListener, IOnAirScheduleModelCallback, LibraryActivity.IGeneralEditTextDialogCallback, SkuDetailsResponseListener, MoPubInterstitial.InterstitialAdListener
{
    private static final int DUCK_VOLUME = 1;

    public static final String ERROR_CODE_AUDIO = "ERROR_CODE_AUDIO";
    public static final String ERROR_CODE_NETWORK = "ERROR_CODE_NETWORK";
    public static final String ERROR_REASON_UNAVAILABLE = "ERROR_REASON_UNAVAILABLE";

    /**
     * This value is in minutes and is converted to milliseconds where the timer is scheduled.
     */
    private static final long FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES = (10); // 10 minutes
    private TabsView mProminentContentTabsView;
    private View mProminentContentView;
    private SyncBannerView mTritonSyncBannerView;
    private boolean mClipListArtistActionEnabled = false;
    private boolean mArtistListActionEnabled = false;
    private boolean mSearchActionEnabled = false;
    private boolean mOpenExternalActionEnabled = false;
    private View mClipDetailCachedWebView;
    private String mOpenExternalURL = null;

    // Fragments

    private View mMainFragmentView;
    private View mStreamingFragmentView;
    private WebPollingFragment mWebPollingFragment = null;
    private StreamingPlayerFragment mStreamingFragment = null;
    private View mPodcastFragmentView;

    private PodcastPlayerFragment mPodcastFragment = null;
    private View mAudioPlayerBarFragmentView;
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;

    // State

    private boolean mClipListActionEnabled = false;
    private boolean mClipListActionOverflow = false;

    private boolean mUpActionEnabled = false;
    private boolean mOutputRadioToHeadphonesActionEnabled = false;
    private boolean mOutputRadioToSpeakerActionEnabled = false;
    private boolean mCanAutoDismissDialog = false;
    private boolean mAnnouncementsShown = false;
    private boolean mFullStateInitialized = false;

    // Streaming fragment

    private boolean mStreamingPlayerVisible = false;

    private boolean mStreamingButtonWasPressed = false;
        private Handler mStreamingPanelAutoCloseHandler = null;

    private Intent mAudioPlayerServiceIntent = null;
    private String mCurrentStationThumbnail = null;

    private String mCurentMAMSURL = null;

    // Interstitial

    private boolean mInterstitialPlaying = false; // true if the interstitial is currently playing (to prevent app stop and pause calls)

    // Audio

    private boolean mBasicFeed = false;
    private boolean mBasicFeaturedFeed = false;

    private int mVolumeBeforeDuck = 0; // the device volume before an audio duck occured

    private AudioStopReason mAudioStopReason = null;

    private String mStreamingStationCode = null;

    private com.miravo.radioadapters.IFmRadioAdapter mRadioServiceAdapter = null;

    // The talkback bundle is used to cache the bundle of a talkback fragment until user permission
    // is granted in onRequestPermissionsResult.
    private Bundle mTalkbackBundle = null;

    private BaseFragment mPINBaseFragment = null;
    private Bundle mPINBundle = null;
    private ArrayList<BaseCell> mPINCells = null;
    private String mPINUniqueID = null;
    private String mPINClipID = null;
    private String mPINPlaylistID = null;
    private String mPINAudioType = null;
    private String mPINAudio = null;
    private String mPINArtist = null;
    private String mPINURL = null;
    private boolean mPINSampleOnly = true;
    private int mPINDuration = 0;
    private ArrayList<JSONObject> mClipList = null;
    private com.google.android.exoplayer2.SimpleExoPlayer mVideoPlayer = null;
    private boolean mPodcast = false;
    private BaseCell mPodcastCell = null;
    private String mPodcastURL = null;
    private String mPodcastShowURL = null;

    private String mPodcastShowID = null;
    private String mPodcastCategory = null;
    private String mPodcastFeedCode = null;
    private String mPodcastFeedTitle = null;
    private String mPodcastFeedTitlePubDate = null;
    private String mPodcastFeedPubDate = null;
    private String mPodcastSeconds = null;
    private String mPodcastPlayedSeconds = null;
    private String mPodcastProgress = null;
    private boolean mAlarmIntent = false;
    private boolean mDefaultAlarm = false;
    private boolean mNetworkConnectivity = true;
    private boolean mStopped = false; // was the app stopped?
    private com.miravo.clip.library.activity.MainActivity.FlushFeedImpressionsManager flushFeedImpressionsManager = null;
    private MoPubInterstitial mMoPubInterstitial = null;
    private com.google.android.gms.ads.doubleclick.PublisherInterstitialAd mPublisherInterstitialAd = null;
    private int mInterstitialProviderIndex = -1;
    private JSONObject mInterstitialProviders = null;
    private JSONObject mInterstitial = null;
    private String mInterstitialProvider = null;
    private String mInterstitialFeedCode = null;
    private String mInterstitialAdUnitId = null;
    private String mInterstitialKeywords = null;
    private BillingManager mBillingManager = null;
    private List<com.android.billingclient.api.SkuDetails> mSKUDetailsList = null;
    /**
     * Handles audio player service broadcasts for this package, headset plug changes and
     * connectivity changes.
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

            // Only broadcasts whose package extra matches this app's package are handled, so
            // another app running the same audio service with the same action names is ignored.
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
                    // Streaming status is cleared before audioServiceError runs, so the error
                    // handling already sees the stream as stopped.
                    updateStreamingStatus(false, false, false);

                    audioServiceError();
                }
            }

            if (action.equals(AudioManager.ACTION_HEADSET_PLUG))
            {
                if (intent.hasExtra("state"))
                {
                    int state = intent.getIntExtra("state", 0);

                    // A state of 0 means the headset was unplugged; plug-in events do nothing. A
                    // podcast is paused so it can resume, while a live stream is stopped.
                    if ((state == 0) && (isPodcastStarted()))
                        pauseAudioService();
                    else if ((state == 0) && (isServiceStreaming()))
                    {
                        // The stop reason is recorded before stopping so that whatever handles the
                        // stop sees it as user-initiated.
                        mAudioStopReason = AudioStopReason.STOP_REASON_USER;

                        stopAudioService();
                    }
                }
            }

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                networkConnectivityChanged();
        }
    };

    /**
     * Runs a single delayed flush of feed impressions FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES
     * after it is created.
     */
    private class FlushFeedImpressionsManager
    {
        private Timer timer;

        public FlushFeedImpressionsManager()
        {
            try {General.Log.v();} catch (Exception e) {}

            timer = new Timer();
            // This schedule fires once and does not repeat: 10 minutes * 60 * 1000 = 600000 ms.
            // The task runs on the Timer's own background thread, not the main thread.
            timer.schedule(new FlushFeedImpressionsTask(), FLUSH_FEED_IMPRESSIONS_INTERVAL_MINUTES * 60 * 1000);
        }

        class FlushFeedImpressionsTask extends TimerTask
        {
            public void run()
            {
                try {General.Log.v();} catch (Exception e) {}

                // The manager is stopped before flushing, so this task never flushes twice.
                stopFlushFeedImpressionsManager();

                // Skip the flush while the activity is finishing.
                if (isFinishing() == false)
                    flushFeedImpressions();
            }
        }
    }

    /**
     * Request codes: 1 refreshes the current clip detail web page, 2 shows the cached talkback
     * fragment, and 3 only dismisses the dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        try {General.Log.v();} catch (Exception e) {}

        switch (requestCode)
        {
            // Permission request codes are separate from the activity result codes in
            // onActivityResult, even though both use 1.
            case 1:

                // grantResults is empty when the permission request is interrupted, so both an
                // empty result and a denial leave everything as it was.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    onDismissDialog();

                    // ---- refresh the URL in the current web fragment

                    android.os.Handler handler = new android.os.Handler(getBaseContext().getMainLooper());

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            IBaseFragment currentFragment = getCurrentFragment();

                            // Class names are compared exactly, so a subclass of
                            // ClipDetailWebFragment is not refreshed.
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
                            // Uses the bundle cached before the permission request; it is read
                            // when the post runs, not when it is queued.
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

        // Full initialization is requested only while mFullStateInitialized is false.
        initializeState(mFullStateInitialized == false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, true);

        try {General.Log.d();} catch (Exception e) {}

        if (savedInstanceState != null)
        {
            // Any recreation from saved state goes through restart() before the layout is
            // inflated.
            com.miravo.clip.library.activity.MainActivity.restart();
        }

        setContentView(saveContentView(getLayoutInflater().inflate(R.layout.main_activity, null)));

        initializeControls();

        displayLoadingFragment(new Bundle(), false);

        eventAppStart();

        if (LocalModel.hasMAMSApplication() && LocalModel.getIsPortalApp())
            initializeState(true);

        registerBroadcastRecievers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try {General.Log.v();} catch (Exception e) {}

        // Code 1 is a preroll result and 100 an image interstitial result; every other code goes
        // to the base class.
        if (requestCode == 1)
            onPrerollActivityResult(resultCode, intent);
        else if (requestCode == 100)
            onImageInterstitialActivityResult(resultCode, intent);
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        try {General.Log.v();} catch (Exception e) {}

        if ("com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(intent.getAction()))
        {
            // ---- re-arm the alarm for its next occurrence

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                try
                {
                    String time24 = Alarm.get24HourSetTime(this);
                    // A set time like "19:05" or "19:05 xyz" gives hour24 "19" and minute "05";
                    // text after the first space is dropped.
                    String hour24 = time24.split(":")[0];
                    String minute = time24.split(":")[1].split(" ")[0];
                    String alarmTime = Alarm.parseTime(DateFormat.is24HourFormat(this), String.format("%s:%s", hour24, minute));

                    Alarm.setAlarm(this, alarmTime, hour24, minute, true);
                }
                catch (Exception e) {}
            }

            // In car UI mode the alarm only plays its sound event and the task goes to the
            // background. Otherwise the saved alarm station is opened, and that code may be null.
            if (isCarUIMode(getBaseContext()))
            {
                super.eventAlarmSound(Alarm.get24HourSetTime(this));
                moveTaskToBack(true);
            }
            else
            {
                eventAppStartFocus();

                onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, "STATION", getSharedPreferences("com.miravo.radio.station.activity.AudioPlayerActivity", 0).getString("AlarmFragment.ALARM_STATION_CODE_PREFERENCE", null));
                onActionAlarm(intent);
            }
        }
        else if ("android.intent.action.SEARCH".equals(intent.getAction()))
            onActionSearch(intent.getStringExtra("query"));
        else if ("android.intent.action.VIEW".equals(intent.getAction()))
        {
            String data = intent.getDataString();

            if (data != null)
            {
                String parsedURL = Network.parseURLCommand(data);

                if ((parsedURL != null) && parsedURL.contains("/clip_list"))
                    displayClipFragment(new Bundle(), false);
                else if ((parsedURL != null) && parsedURL.contains("/share/"))
                {
                    if (LocalModel.webContainerEnabled())
                    {
                        // The share URL path supplies the station at index 3 and the clip share id
                        // at index 4 of the parsed arguments.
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
                    String type = null;
                    String station = null;

                    // ---- the first "station" or "artist" argument selects what to view

                    if (LocalModel.getIsPortalApp())
                    {
                        // The first "station" or "artist" key met while iterating ends the loop.
                        // If neither is found, type and station stay null.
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

                    // Non-portal apps always reach this call with a null type and station.
                    onActionView(StationFeedStartSource.START_SOURCE_URL, type, station);
                }
            }
            else
            {
                // A VIEW intent without data acts like tapping the current station thumbnail, or
                // else reopens the current station.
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

                if (isFragmentStreaming())
                    mStreamingFragment.setStreamingTitle(null);
            }
        }
        else if ("android.intent.action.MAIN".equals(intent.getAction()))
        {
            String share = intent.getStringExtra("share");

            if (!TextUtils.isEmpty(share))
            {
                try
                {
                    JSONObject shareJSON = new JSONObject(share);

                    if (shareJSON.has("feed"))
                    {
                        String station = shareJSON.getString("feed");

                        // org.json's getString turns a JSON null into the text "null", so that
                        // literal is rejected along with empty values.
                        if (!TextUtils.isEmpty(station) && !station.equals("null") && shareJSON.has("id"))
                        {
                            String clipShareId = shareJSON.getString("id");

                            if (!TextUtils.isEmpty(clipShareId) && !clipShareId.equals("null"))
                            {
                                if (LocalModel.webContainerEnabled())
                                    onActionView(StationFeedStartSource.START_SOURCE_URL, "STATION", station, clipShareId);

                                // A share with a valid feed and id never falls through to the
                                // "url" branch, even when the web container is disabled.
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

        startQuantcast();
        startFlushFeedImpressionsManager();
        eventAppStartFocus();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try {General.Log.v();} catch (Exception e) {}

        // While an interstitial is playing, resume work is skipped so the ad is not disturbed.
        // mStopped is still cleared below.
        if (mInterstitialPlaying == false)
        {
            restoreAudioPlayerServiceState();

            if (LocalModel.getIsStreamSwitchingApp())
                startBillingManager();
            else
                expireMaterializedClipCache();

            enableFragment(getCurrentFragment());

            // The launching intent is handled again on every resume outside an interstitial, so
            // each intent branch must tolerate being repeated.
            onNewIntent(getIntent());

            // State is rebuilt only when coming back from onStop with no current fragment.
            if (mStopped && (getCurrentFragment() == null))
            {
                resetState();
                getMAMSApplication(this);
            }
        }

        mStopped = false;
    }

    public void onFeedFragmentEnabled()
    {
        try {General.Log.v();} catch (Exception e) {}

        if (mAlarmIntent)
        {
            // Five seconds after an alarm launch, streaming starts only if nothing is streaming in
            // the fragment or the service, a current station exists and that station has no video
            // stream URL.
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

        // The busy view is hidden 750 ms after the feed fragment is enabled, whether or not an
        // alarm started it.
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

        // The audio service is moved to the background only when no interstitial is playing.
        if (mInterstitialPlaying == false)
            backgroundAudioService();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        try {General.Log.v();} catch (Exception e) {}

        // Marks the stop so onResume can detect a return with no fragment and reset state.
        mStopped = true;

        // Audio focus is requested here only when the service is not streaming.
        if (isServiceStreaming() == false)
            requestAudioFocus(1);

        if (mInterstitialPlaying == false)
        {
            // The app stop event is sent only when the activity is stopping without finishing.
            if (isFinishing() == false)
                eventAppStopFocus();

            // The timer is stopped before the immediate flush so a pending timer task cannot flush
            // again.
            stopFlushFeedImpressionsManager();
            flushFeedImpressions();

            disableFragment(getCurrentFragment());

            if (isDrawerOpen())
                closeDrawer(true);

            stopQuantcast();
        }
    }
}
