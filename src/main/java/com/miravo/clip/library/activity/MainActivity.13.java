package com.miravo.clip.library.activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.StreamSwitchingFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.OnAirScheduleModelAdapter;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements
        AudioManager.OnAudioFocusChangeListener,
        ExoPlayer.EventListener,
        MoPubInterstitial.InterstitialAdListener,
        IClipStreamModelCallback,
        IClipStreamModelPostCallback,
        General.IFadeViewCallback,
        IFavoritesModelDeleteCallback,
        IFavoritesModelGetCallback,
        IFavoritesModelPostCallback,
        IFMRadioEventListener,
        LibraryActivity.IGeneralEditTextDialogCallback,
        IOnAirScheduleModelCallback,
        IPrerollModelCallback,
        General.ISlideViewCallback,
        ISummaryModelCallback,
        SkuDetailsResponseListener {

    private WebPollingFragment mWebPollingFragment = null;

    private boolean mStreamingButtonWasPressed = false;

    private View mClipDetailCachedWebView = null;

    /**
     * One-shot timer. The task runs on the java.util.Timer background thread, not the main thread,
     * so anything flushFeedImpressions touches is reached from that thread.
     */
    private class FlushFeedImpressionsManager {
        private Timer timer;

        public FlushFeedImpressionsManager() {
            try {
                General.Log.v();
            } catch (Exception e) {
            }
            timer = new Timer();
            // flush once, ten minutes from now
            timer.schedule(new FlushFeedImpressionsTask(), 600000L);
        }

        class FlushFeedImpressionsTask extends TimerTask {
            public void run() {
                try {
                    General.Log.v();
                } catch (Exception e) {
                }
                // The manager is stopped before flushing, and the flush is skipped entirely once
                // the activity is finishing.
                stopFlushFeedImpressionsManager();
                if (!isFinishing()) {
                    flushFeedImpressions();
                }
            }
        }
    };

    private String mCurentMAMSURL = null;

    /**
     * This is true from the moment an ad is shown. It is cleared only by the image interstitial's
     * activity result.
     */
    private boolean mInterstitialPlaying = false;
    private MoPubInterstitial mMoPubInterstitial = null;
    private PublisherInterstitialAd mPublisherInterstitialAd = null;
    private JSONObject mInterstitialProviders = null;
    private JSONObject mInterstitial = null;
    private String mInterstitialProvider = null;
    private String mInterstitialFeedCode = null;
    private String mInterstitialAdUnitId = null;
    private String mInterstitialKeywords = null;

    private void initializePublisherInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        initializeInterstitial();
        mPublisherInterstitialAd = null;
    }

    /**
     * This reads feed_code and ad_unit_id_android from mInterstitial. An empty ad unit id, or any
     * exception while setting up, resets the interstitial and starts audio instead of showing an
     * ad.
     */
    private void loadPublisherInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        try {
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
                        // The ad is skipped in car UI mode, or if the ad reports it is not loaded,
                        // and audio starts instead. Any exception on this path takes the same
                        // fallback.
                        if (LibraryActivity.isCarUIMode(getBaseContext()) || !mPublisherInterstitialAd.isLoaded()) {
                            initializePublisherInterstitial();
                            startAudioService();
                        } else {
                            // The ad is shown 2000 ms later. Until then the busy view and a
                            // warning toast tell the user an ad is coming. mInterstitialPlaying
                            // becomes true only when show() actually runs.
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
                    // On a load failure, control goes back to showInterstitialAd with the same
                    // providers object. No audio is started here.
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
                    eventInterstitialClose(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, null);
                    // The interstitial state is reset before the stream restarts, so a later load
                    // starts from empty fields.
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

    /**
     * The previous MoPub instance is destroyed before the reference is dropped. Every new load
     * goes through here first, so at most one instance is held.
     */
    private void initializeMoPubInterstitial() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        initializeInterstitial();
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
        initializeMoPubInterstitial();
        mInterstitialProvider = "MOPUB";
        try {
            // This builds a provider description holding only provider, ad unit id and keywords,
            // with no feed_code. An exception from put is swallowed, and no load is attempted.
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
            mMoPubInterstitial.setInterstitialAdListener(this);
            mMoPubInterstitial.load();
        } catch (Exception e) {
            initializeMoPubInterstitial();
            // Stream-switching apps never start audio automatically after an interstitial failure.
            // Their fragment controls playback.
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
                // In stream-switching apps the ad still shows after 2000 ms, but without the busy
                // view or toast.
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
        // Stream-switching apps do not fall back to another provider. They show the error only
        // when the current fragment is a StreamSwitchingFragment with debug information turned on.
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
        // Show, click and close events are reported only outside stream-switching apps.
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
        if (!LocalModel.getIsStreamSwitchingApp()) {
            eventInterstitialClose(mInterstitialProvider, mInterstitialFeedCode, mInterstitialAdUnitId, mInterstitialKeywords);
        }
        initializeMoPubInterstitial();
        // After dismissal, stream-switching apps resume the fragment's stream only if it is not
        // already streaming. Other apps restart the interstitial stream.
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
        // In car UI mode, no image interstitial is scheduled.
        if (!LibraryActivity.isCarUIMode(getBaseContext())) {
            final String feedCode = General.getText(mInterstitial, "feed_code");
            if (!TextUtils.isEmpty(feedCode)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, InterstitialImageActivity.class);
                        intent.putExtra("interstitial", mInterstitial.toString());
                        // The activity result comes back with request code 100. The image ad is
                        // launched 2000 ms after the busy view and toast appear.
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

    /**
     * The playing flag is cleared first. The stream is restarted in every case, even when no data
     * or feed code came back.
     */
    private void onImageInterstitialActivityResult(int resultCode, Intent data) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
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
                // A close event is sent for every result that carries a feed code, whether or not
                // the user tapped through.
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
        if (station != null) {
            // The busy view stays up until onOnAirScheduleResult or onOnAirScheduleException. Only
            // a null calendar or an exception hides it there.
            BusyView.Show(this, true, null);
            // A station without feed_code still triggers the request, with a null feed code.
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
        // Nothing happens if either value is null or the text equals the current URL, so
        // resubmitting the same URL never restarts.
        if (text != null && mCurentMAMSURL != null) {
            if (!text.equals(mCurentMAMSURL)) {
                clearFragmentBackStack();
                onBackPressed();
                showToast("Restarting ...", true);
                // The 2500 ms delay lets the back navigation and the "Restarting" toast appear
                // before the session is signed out and the process ends. Inside the runnable the
                // order matters: sign out, clear preferences, store the URL, empty both image
                // caches (trim to 0), then restart.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                new SessionModelAdapter(null).signOut(true);
                                LocalModel.clearAllSharedPreferences();
                                // This must run after clearAllSharedPreferences, otherwise the new
                                // custom URL would be wiped before the restart reads it.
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

    /**
     * Restarts the app by setting an alarm for SplashActivity 1000 ms ahead and then ending the
     * process with System.exit(0). The alarm survives the exit. FLAG_CANCEL_CURRENT replaces any
     * pending intent still waiting from an earlier restart. RTC does not wake a sleeping device,
     * so the relaunch can wait until the device is awake.
     */
    public static void restart() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // schedule the splash screen one second ahead, then end the process
        Intent intent = new Intent(LocalModel.getContext(), SplashActivity.class);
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
        // success must not be null, because it is unboxed here. The drawer closes whether the
        // delete succeeded or failed.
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
        // A null result means the post failed. Any non-null string refreshes the favorites list.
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
        // Channels that map to no known station are ignored. mWebPollingFragment must already be
        // set, because it is used without a null check.
        String stationCode = LibraryFragment.resolveStationCodeForFrequency(channel);
        if (stationCode != null) {
            LocalModel.setRadioStationCode(stationCode);
            eventRadioStart(AudioStartReason.START_REASON_USER, stationCode);
            getClipStream(stationCode);
            mWebPollingFragment.poll(stationCode);
            // The player bar appears 500 ms after polling starts for the new station.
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
        // A stop event and clearing of polling happen only when a station was recorded. The
        // speaker is switched off either way. Failures are only logged as warnings.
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
