package com.miravo.clip.library.activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseWebViewFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.SignInWebFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.StationFeedStartSource;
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
import com.miravo.library.adapter.SummaryModelAdapter;
import com.miravo.library.utility.AudioRecorder;
import com.miravo.library.utility.BillingManager;
import com.miravo.library.utility.General;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.mopub.mobileads.MoPubInterstitial;
import com.quantcast.measurement.service.QuantcastClient;
import com.tritondigital.ads.SyncBannerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener,
        ExoPlayer.EventListener,
        MoPubInterstitial.InterstitialAdListener,
        IClipStreamModelCallback,
        IClipStreamModelPostCallback,
        IFavoritesModelDeleteCallback,
        IFavoritesModelGetCallback,
        IFavoritesModelPostCallback,
        IFMRadioEventListener,
        LibraryActivity.IGeneralEditTextDialogCallback,
        IOnAirScheduleModelCallback,
        IPrerollModelCallback,
        ISummaryModelCallback,
        General.IFadeViewCallback,
        General.ISlideViewCallback, SkuDetailsResponseListener {

    // Fires a single feed impressions flush ten minutes after creation.
    private class FlushFeedImpressionsManager {
        private Timer timer = null;

        public FlushFeedImpressionsManager() {
            super();
            try { General.Log.v(); } catch (Exception ignore) { }
            timer = new Timer();
            // One-shot delay of 600000 ms, which is 10 minutes. The task runs on the Timer's own
            // background thread, not the UI thread.
            timer.schedule(new FlushFeedImpressionsTask(), 600000L);
        }

        class FlushFeedImpressionsTask extends TimerTask {

            @Override
            public void run() {
                try { General.Log.v(); } catch (Exception ignore) { }
                // The manager is cleared before flushing. startFlushFeedImpressionsManager only
                // builds a new timer while the field is null, so a restart after the flush gets a
                // fresh ten-minute timer. Cancelling a Timer from inside its own task is allowed
                // and only stops later runs.
                stopFlushFeedImpressionsManager();
                // The flush is skipped once the activity is finishing.
                if (!isFinishing()) {
                    flushFeedImpressions();
                }
            }
        }
    }

    private boolean mCanAutoDismissDialog = false;

    private boolean mFullStateInitialized = false;
    private WebPollingFragment mWebPollingFragment = null;
    private StreamingPlayerFragment mStreamingFragment = null;
    private PodcastPlayerFragment mPodcastFragment = null;
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;
    private SyncBannerView mTritonSyncBannerView = null;
    private ArrayList<JSONObject> mClipList = null;

    private boolean mPodcast = false;
    private String mPodcastCategory = null;
    private boolean mDefaultAlarm = false;

    private View mMainFragmentView = null;
    private View mStreamingFragmentView = null;
    private View mPodcastFragmentView = null;
    private View mAudioPlayerBarFragmentView = null;
    private View mProminentContentView = null;
    private TabsView mProminentContentTabsView = null;

    private FlushFeedImpressionsManager flushFeedImpressionsManager = null;

    private View mClipDetailCachedWebView = null;

    private BillingManager mBillingManager = null;
    private List<SkuDetails> mSKUDetailsList = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try { General.Log.v(); } catch (Exception ignore) { }
        unregisterBroadcastRecievers();
        // The billing connection is torn down on every destroy, including recreation, but only for
        // stream switching apps.
        if (LocalModel.getIsStreamSwitchingApp()) {
            stopBillingManager();
        }
        resetState();
        // isFinishing() separates a real exit from a recreation such as a rotation. Services,
        // audio focus and the global station codes are torn down only on a real exit.
        if (isFinishing()) {
            stopRadioService();
            stopAudioService();
            stopVideoPlayer();
            abandonAudioFocus();
            eventAppStopFocus();
            eventAppStop();
            // The feed station is saved as the last streaming station before the codes are
            // cleared. Moving this after setFeedStationCode(null) would lose it.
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
            // Stream switching apps skip the final poll and expiry monitoring stop.
            if (mWebPollingFragment != null && !LocalModel.getIsStreamSwitchingApp()) {
                mWebPollingFragment.poll(null);
                mWebPollingFragment.stopMonitoringExpiringSoon();
            }
            if (mTritonSyncBannerView != null) {
                mTritonSyncBannerView.release();
            }
            // The audio service is reported stopped only when this is not the default alarm, not a
            // podcast, and a podcast category is set.
            if (!mDefaultAlarm && !mPodcast && mPodcastCategory != null) {
                audioServiceStopped(false);
            }
            clearPrivateCache();
            clearSharedCache();
        }
    }

    private void clearPrivateCache() {
        try { General.Log.v(); } catch (Exception ignore) { }
        // As milliseconds, 86400000 is 24 hours. The shared cache below uses 604800000, which is 7
        // days.
        ImageDownloader.trimPrivateCache(LocalModel.getContext(), 86400000L);
        BaseWebViewFragment.trimPrivatePhotoCache(LocalModel.getContext());
        BaseWebViewFragment.trimPrivateVideoCache(LocalModel.getContext());
        // The audio and recorder caches are kept for stream switching apps. The same rule applies
        // to the shared cache below.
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
        ImageDownloader.trimSharedCache(LocalModel.getContext(), 604800000L);
        trimSharedPhotoCache(LocalModel.getContext());
        trimSharedVideoCache(LocalModel.getContext());
        if (!LocalModel.getIsStreamSwitchingApp()) {
            trimSharedAudioCache(LocalModel.getContext());
        }
        trimSharedCache(LocalModel.getContext());
        // A throwaway WebView is enough because the WebView cache is shared by the whole app.
        // Passing true also removes the disk files.
        new WebView(this).clearCache(true);
        if (!LocalModel.getIsStreamSwitchingApp()) {
            AudioRecorder.trimSharedCache(LocalModel.getContext());
        }
    }

    public boolean subscriptionsSupported() {
        try { General.Log.v(); } catch (Exception ignore) { }
        boolean supported = false;
        // Before startBillingManager, or after stopBillingManager, mBillingManager is null. The
        // exception is swallowed and subscriptions are reported as unsupported.
        try { supported = mBillingManager.areSubscriptionsSupported(); } catch (Exception ignore) { }
        return supported;
    }

    public void purchaseSubscription(SkuDetails details) {
        try { General.Log.v(); } catch (Exception ignore) { }
        // A null details object is ignored, and billing failures are swallowed.
        if (details != null) {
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

    @Override
    public void onSkuDetailsResponse(int resultCode, List<SkuDetails> list) {
        try { General.Log.v(); } catch (Exception ignore) { }
        // Any result other than OK drops the list, so getSkuDetailsList returns null rather than
        // stale details. Purchases are refreshed in both cases.
        if (resultCode == BillingClient.BillingResponse.OK) {
            mSKUDetailsList = list;
        }
        else {
            mSKUDetailsList = null;
        }
        refreshSubscriptionPurchases();
    }

    private void startBillingManager() {
        try { General.Log.v(); } catch (Exception ignore) { }
        // Only one manager is kept. A repeat start just requeries subscription purchases. The
        // first start's runnable asks for SKU details of the configured product ids only when
        // subscriptions are supported.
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
            // Clearing the field lets a later startBillingManager create a new connection.
            mBillingManager = null;
        }
    }

    private void startQuantcast() {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (LocalModel.quantcastEnabled()) {
            String hashedUserID = null;
            String[] userLabels = null;
            // Passes no hashed user id and no user labels.
            QuantcastClient.activityStart(this, LocalModel.getMAMSQuantcastKey(), hashedUserID, userLabels);
            String mamsQuantcastLabels = LocalModel.getMAMSQuantcastLabels();
            if (!TextUtils.isEmpty(mamsQuantcastLabels)) {
                try {
                    JSONArray array = new JSONArray(mamsQuantcastLabels);
                    if (array != null) {
                        String[] labels = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            // optString yields an empty string for a missing entry. Malformed
                            // label JSON is swallowed and no labels are set.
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
     * The public overload fetches from cache only. The initial display passes false and fetches
     * page "0".
     */
    private void refreshClipCache(boolean cacheOnly) {
        try { General.Log.v(); } catch (Exception ignore) { }
        SummaryModelAdapter summaryModelAdapter = new SummaryModelAdapter(this);
        summaryModelAdapter.fetchClips(resolveMAMSAppContentHost(getBaseContext().getResources().getString(R.string.mobileClipsNextPageQuery)), String.valueOf(0), cacheOnly);
    }

    @Override
    public void onSummary(JSONArray cliplist, boolean cache) {
        try { General.Log.v(); } catch (Exception ignore) { }
        // A null or empty summary leaves mClipList null, not empty. On a JSONException, the
        // objects read before the bad entry are kept.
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
        configureActionBar(null);

        mProminentContentView = (RelativeLayout) findViewById(R.id.tabs_frame_container);
        mProminentContentTabsView = (TabsView) findViewById(R.id.tabs);
        mProminentContentTabsView.setTextSize(17.0f);
        mProminentContentTabsView.setTextTypeface(LocalModel.getClipAppTypeface());
        mProminentContentTabsView.setBorderColor(getResources().getString(R.color.color_black));

        mTritonSyncBannerView = (SyncBannerView) findViewById(R.id.triton_sync_banner_view);
        // The banner is fixed at 300 by 250 and stays invisible until shown elsewhere.
        mTritonSyncBannerView.setBannerSize(300, 250);
        mTritonSyncBannerView.setVisibility(View.INVISIBLE);

        mMainFragmentView = findViewById(R.id.frame_container);
        View webPollingFragmentView = findViewById(R.id.web_polling_fragment);
        webPollingFragmentView.setVisibility(View.INVISIBLE);
        mStreamingFragmentView = findViewById(R.id.streaming_fragment);
        ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, -350, 0, 0);
        mStreamingFragmentView.setVisibility(View.INVISIBLE);
        mPodcastFragmentView = findViewById(R.id.podcast_fragment);
        mPodcastFragmentView.setVisibility(View.INVISIBLE);
        mAudioPlayerBarFragmentView = findViewById(R.id.audio_player_bar_fragment);
        ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, -90, 0, 0);
        mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);

        // Existing fragment references are kept. A lookup by id happens only while a field is
        // still null.
        mWebPollingFragment = mWebPollingFragment == null ? (WebPollingFragment) getFragmentById(R.id.web_polling_fragment) : mWebPollingFragment;
        mStreamingFragment = mStreamingFragment == null ? (StreamingPlayerFragment) getFragmentById(R.id.streaming_fragment) : mStreamingFragment;
        mPodcastFragment = mPodcastFragment == null ? (PodcastPlayerFragment) getFragmentById(R.id.podcast_fragment) : mPodcastFragment;
        mAudioPlayerBarFragment = mAudioPlayerBarFragment == null ? (AudioPlayerBarFragment) getFragmentById(R.id.audio_player_bar_fragment) : mAudioPlayerBarFragment;

        // The cached clip detail WebView exists only for web container apps that are not stream
        // switching. initializeState creates it if this step was skipped.
        if (LocalModel.webContainerEnabled() && !LocalModel.getIsStreamSwitchingApp()) {
            mClipDetailCachedWebView = new WebView(this);
        }
    }

    private void initializeState(boolean full) {
        try { General.Log.v(String.valueOf(full)); } catch (Exception ignore) { }
        // A full pass resets every global station code and preloads the web container page. A
        // partial pass only runs the guest check and shows the initial fragment.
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

        // Without an authentication token, the guest sign-in state is saved and the guest event is
        // tagged again on every call.
        if (LocalModel.getSharedPreference("authentication_token", null) == null) {
            SignInWebFragment.saveSigninState(this, null, "guest");
            tagLocalyticsEvent(getResources().getString(R.string.localyticsEventRegisterGuest));
        }
        displayInitialFragment(true);
    }

    public void displayInitialFragment(boolean state) {
        try { General.Log.v(); } catch (Exception ignore) { }
        if (!LocalModel.getIsStreamSwitchingApp()) {
            refreshClipCache(false);
        }
        if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp()) {
            if (state) {
                IBaseFragment currentFragment = getCurrentFragment();
                // A fresh launch replaces only an empty container or the loading screen, so an
                // existing screen survives a repeat call with state true.
                if (currentFragment == null || currentFragment.getClass().getName().equals(LoadingFragment.class.getName())) {
                    Bundle bundle = new Bundle();
                    displayPortalFragment(bundle);
                    if (LocalModel.getIsInitialStation()) {
                        LocalModel.setFeedStationCode(LocalModel.getInitialStationCode());
                        String action = getIntent().getAction();
                        // When launched by the alarm action, the feed station code is still set,
                        // but the initial station feed is not opened automatically.
                        if (!"com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM".equals(action)) {
                            // The initial station feed opens 250 ms after the portal fragment is
                            // shown, not in the same pass.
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
                // With state false, the portal is always shown again and the feed station code is
                // left unchanged.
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
                // A null or empty launch URL leaves "url" out of the bundle.
                if (url != null && url.length() > 0) {
                    // The device id is URL-encoded and appended as a query string. UTF-8 is always
                    // supported, so the catch only keeps the unmodified url.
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
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                displayAnnouncements();
            }
        }, LocalModel.getIsInitialStation() ? 500 : 0);
    }

    @Override
    protected void onFlushedFeedImpressions() {
        try { General.Log.v(); } catch (Exception ignore) { }
        // Stopping first is required to restart the countdown. startFlushFeedImpressionsManager
        // does nothing while a manager exists, so each flush restarts the full ten minutes.
        stopFlushFeedImpressionsManager();
        if (!isFinishing()) {
            startFlushFeedImpressionsManager();
        }
    }

    private void startFlushFeedImpressionsManager() {
        try { General.Log.v(); } catch (Exception ignore) { }
        // At most one pending flush timer exists at a time.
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
        // While the flag is false, dismiss requests are ignored and the dialog stays open.
        if (mCanAutoDismissDialog) {
            super.onDismissDialog();
        }
    }

}
