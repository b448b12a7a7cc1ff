package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import com.google.android.exoplayer2.ExoPlayer;
import com.mopub.mobileads.MoPubInterstitial;
import com.tritondigital.ads.SyncBannerView;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen activity. It drives the audio player service through one reusable intent
 * (mAudioPlayerServiceIntent), and it receives the model, ad, billing and radio callbacks it
 * implements.
 */
public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener, MoPubInterstitial.InterstitialAdListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback, SkuDetailsResponseListener  {
    private SyncBannerView mTritonSyncBannerView = null;
    private StreamingPlayerFragment mStreamingFragment = null;
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;
    private Intent mAudioPlayerServiceIntent = null;
    private boolean mBasicFeed = false;
    private boolean mBasicFeaturedFeed = false;
    private AudioStopReason mAudioStopReason = null;
    private String mStreamingStationCode = null;
    private Bundle mPINBundle = null;
    private ArrayList<BaseCell> mPINCells = null;
    private String mPodcastSeconds = null;
    private String mPodcastPlayedSeconds = null;
    private boolean mAlarmIntent = false;
    /**
     * Returns true only when the visible feed shows the station that is streaming. The visible
     * fragment must be a FeedFragment, or a paging fragment whose current page is one. The
     * streaming station code must also equal the resolved current station code.
     */
    private boolean isCurrentStationVisible() {
        boolean currentStationVisible = false;
        // Logging is wrapped so that a logging failure can never interrupt the caller.
        try { General.Log.v(); } catch (Exception exception) { }
        IBaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            // Classes are compared by exact name, so subclasses of these fragments do not count as
            // a feed.
            if (currentFragment.getClass().getName().equals(ProminentContentPagingFeedFragment.class.getName()) || currentFragment.getClass().getName().equals(FeedFragment.class.getName())) {
                if (currentFragment.getClass().getName().equals(ProminentContentPagingFeedFragment.class.getName())) {
                    ProminentContentPagingFeedFragment prominentContentPagingFeedFragment = ((ProminentContentPagingFeedFragment)currentFragment);
                    IBaseFragment currentPage = prominentContentPagingFeedFragment.getCurrentItem();
                    // Inside the paging fragment, only a FeedFragment page shows the station, so
                    // any other page means not visible.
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
    /**
     * Loads a cue point into the banner only while the streaming station is on screen. A banner is
     * shown only if the cue point carries an ad_vast or ad_vast_url. Any exception is swallowed so
     * a bad cue point never reaches the caller.
     */
    private void tritonCuePoint(Intent intent) {
        try { General.Log.v(); } catch (Exception exception) { }
        try {
            if (isCurrentStationVisible()) {
                Bundle bundle = intent.getExtras().getBundle("com.miravo.audio.library.service.AudioPlayerService.TRITON_CUE_POINT");
                mTritonSyncBannerView.loadCuePoint(bundle);
                String adVast = bundle.getString("ad_vast");
                String adVastURL = bundle.getString("ad_vast_url");
                if ((adVast != null) || (adVastURL != null)) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mTritonSyncBannerView.getLayoutParams();
                    // A negative top margin equal to the banner's height parks it just above its
                    // slot. The slide by height + 1 then brings it fully into view.
                    marginLayoutParams.setMargins(0, -mTritonSyncBannerView.getHeight(), 0, 0);
                    mTritonSyncBannerView.requestLayout();
                    mTritonSyncBannerView.setVisibility(View.VISIBLE);
                    // Slide-in waits 0 ms for inline VAST and 1000 ms when only a URL is given.
                    // Slide-out follows 15 seconds later. Each step first checks visibility, so a
                    // banner hidden in the meantime is left alone.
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
    /**
     * Pushes new artist and song text to the player views and the service. This only happens while
     * streaming or while the radio adapter is started.
     */
    private void setArtistSong(String artist, String song, String NowPlayingImage) {
        try { General.Log.v(); } catch (Exception exception) { }
        IFmRadioAdapter radioServiceAdapter = getRadioServiceAdapter();
        try {
            if (isFragmentStreaming() || ((radioServiceAdapter != null) && radioServiceAdapter.getIsStarted())) {
                String previousStreamingTitle = mStreamingFragment.getStreamingTitle();
                // For example, song "Song" and artist "Artist" give "Song | Artist". An empty song
                // gives just "Artist".
                String artistSong = String.format("%s%s", song, song.isEmpty() ? artist : String.format(" | %s", artist));
                String title = LibraryFragment.resolveCurrentStationName();
                String streamingTitle;
                // The station name and the track text go on two lines separated by \r\n. "Now
                // Playing" stands in when no station name resolves.
                if ((title == null) || title.isEmpty()) streamingTitle = String.format("Now Playing\r\n%s", artistSong); else streamingTitle = String.format("%s\r\n%s", title, artistSong);
                // The fragments and the service are touched only when the title actually changed,
                // so repeated metadata with the same text causes no refresh.
                if ((previousStreamingTitle == null) || !previousStreamingTitle.equals(streamingTitle)) {
                    mStreamingFragment.setStreamingTitle(streamingTitle);
                    mAudioPlayerBarFragment.setArtistSong(artist, song);
                    refreshAudioService(artistSong, NowPlayingImage);
                    updateStreamingStatus(mStreamingFragment.isStreaming(), mStreamingFragment.isProgress(), false);
                }
            }
        } catch (Exception exception) { }
    }
    /**
     * Fills the shared service intent for a station and returns true only when a stream URL was
     * stored. It does not start the service; the caller must follow with startAudioService, which
     * clears these extras again.
     */
    private boolean prepareToStartAudioService(JSONObject streamingStationJSON) {
        boolean started = false;
        try { General.Log.v(); } catch (Exception exception) { }
        // Status is shown as in progress before the checks. Every failure path below resets it to
        // not streaming.
        updateStreamingStatus(true, true, true);
        if (! isNetworkConnected()) {
            // When launched from an alarm, a missing network still plays the default alarm sound.
            if (mAlarmIntent) playDefaultAlarm();
            updateStreamingStatus(false, false, false);
            onGeneralConnectionErrorDialog();
        } else {
            // A null argument means the currently streaming station.
            if (streamingStationJSON == null) streamingStationJSON = LibraryFragment.resolveCurrentStreamingStationJSON();
            if (streamingStationJSON != null) {
                String bandCode = General.getText(streamingStationJSON, "band_code", null);
                // parent_feed takes precedence over feed_code as the station code sent to the
                // service.
                String stationCode = General.getText(streamingStationJSON, "parent_feed", null);
                if (stationCode == null) stationCode = General.getText(streamingStationJSON, "feed_code", null);
                String stationTitle = General.getText(streamingStationJSON, "name");
                String stationOwner = null;
                try {
                    // feed_owner holds JSON text. If it fails to parse, the owner stays null.
                    JSONObject stationOwnerJSON = new JSONObject(General.getText(streamingStationJSON, "feed_owner"));
                    if (stationOwnerJSON != null) stationOwner = General.getText(stationOwnerJSON, "name");
                } catch (JSONException exception) { }
                // The frequency band stays "" when no current station JSON resolves.
                String stationFrequencyBand = "";
                JSONObject stationJSON = LibraryFragment.resolveCurrentStationJSON();
                if (stationJSON != null) stationFrequencyBand = General.getText(stationJSON, "frequency_band");
                String stationTritonMount = null;
                try {
                    JSONObject nativeStreamingSDk = streamingStationJSON.getJSONObject("native_streaming_sdk");
                    if (nativeStreamingSDk != null) {
                        String provider = General.getText(nativeStreamingSDk, "provider");
                        // A mount point is passed only when the provider is "triton", compared
                        // case-insensitively. Otherwise the mount stays null.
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
                if ((streamURL != null) && !streamURL.isEmpty()) {
                    // A .pls address is sent as a playlist. Anything else is sent as a direct
                    // stream URL.
                    if (streamURL.endsWith(".pls")) mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST", streamURL); else mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", streamURL);
                    // The station's own feed_code, not parent_feed, is recorded as the current
                    // streaming station.
                    String streamingStationCode = General.getText(streamingStationJSON, "feed_code", null);
                    if (streamingStationCode != null) LocalModel.setCurrentStreamingStationCode(streamingStationCode);
                    // A missing layout counts as "classic", which leaves both basic flags false.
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
        // Failure is preset as the stop reason. Unless something later sets another reason, a stop
        // after this start is reported as a failure.
        mAudioStopReason = AudioStopReason.STOP_REASON_FAILURE;
        stopVideoPlayer();
        // The service starts only once audio focus is granted. Otherwise a warning is shown and
        // the status is reset.
        if (requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE", "");
                eventStreamStartRequest();
                startService(mAudioPlayerServiceIntent);
            } finally {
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
    /**
     * Besides stopping the service, flips the audio state of every pinned cell off and forgets the
     * pinned cells and bundle.
     */
    private void stopAudioService() {
        try { General.Log.d(); } catch (Exception exception) { }
        stopService(mAudioPlayerServiceIntent);
        if ((mPINCells != null)) {
            for (BaseCell baseCell : mPINCells) if (baseCell != null) baseCell.flipAudio(false, true);
            mPINCells = null;
        }
        mPINBundle = null;
    }
    /**
     * Sends the background command, but only while the fragment reports streaming.
     */
    private void backgroundAudioService() {
        try { General.Log.v(); } catch (Exception exception) { }
        if (isFragmentStreaming()) {
            try {
                mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND", "");
                startService(mAudioPlayerServiceIntent);
            } finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND");
            }
        }
    }
    /**
     * Sends the refreshed now-playing text with toasts disabled. A null image is sent as "".
     */
    private void refreshAudioService(String NowPlaying, String NowPlayingImage) {
        try { General.Log.v(); } catch (Exception exception) { }
        if (isFragmentStreaming()) {
            try {
                // The service reads each command from which extra is present, so only one command
                // is attached per call.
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
     * The value is a position in percent of the podcast length.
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
    /**
     * Seeks relative to the played position by value seconds. Both podcast fields must hold
     * decimal strings.
     */
    public void seekAudioServiceSeconds(int value) {
        try { General.Log.d(); } catch (Exception exception) { }
        // For example, 30 s played, value 15 and length 180 give (30 + 15) / 180 * 100 = 25. The
        // result is not clamped to 0–100.
        seekAudioService((Float.valueOf(mPodcastPlayedSeconds) + value) / Float.valueOf(mPodcastSeconds) * 100);
    }
    public void pauseAudioService() {
        try { General.Log.d(); } catch (Exception exception) { }
        try {
            // Only the presence of the key matters. The value is an empty string.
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
    /**
     * Stops any podcast, then stops the live stream only if the streaming fragment is enabled and
     * streaming. The background command is always attempted at the end.
     */
    private void shutdownAudioService(AudioStopReason audioStopReason) {
        try { General.Log.v(); } catch (Exception exception) { }
        stopPodcast();
        if ((mStreamingFragment != null) && mStreamingFragment.isEnabled()) {
            if (isFragmentStreaming()) {
                onStreamingButtonPressed(true);
                mAudioStopReason = audioStopReason;
                // A stop event is sent only when the activity is finishing and a station code is
                // known.
                if ((mStreamingStationCode != null) && isFinishing()) eventStreamStop(mAudioStopReason, mStreamingStationCode, null, null);
            }
        }
        backgroundAudioService();
    }
}
