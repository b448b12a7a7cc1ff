package com.miravo.clip.library.activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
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
import com.google.android.exoplayer2.ExoPlayer;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Runs stream, PIN and podcast playback and receives the model, ad, billing and radio callbacks.
 * One service intent is shared by all playback kinds, so extras that belong to a single playback
 * are removed after each start.
 */
public class MainActivity extends BaseActivity
implements AudioManager.OnAudioFocusChangeListener
, ExoPlayer.EventListener
, MoPubInterstitial.InterstitialAdListener
, IClipStreamModelCallback
, IClipStreamModelPostCallback
, General.IFadeViewCallback
, IFavoritesModelDeleteCallback
, IFavoritesModelGetCallback
, IFavoritesModelPostCallback
, IFMRadioEventListener
, LibraryActivity.IGeneralEditTextDialogCallback
, IOnAirScheduleModelCallback
, IPrerollModelCallback
, General.ISlideViewCallback
, ISummaryModelCallback
, SkuDetailsResponseListener
{
    // *********************************************************************************************
    // Private attributes.
    // *********************************************************************************************
    private StreamingPlayerFragment mStreamingFragment = null;
    private PodcastPlayerFragment mPodcastFragment = null;
    private AudioPlayerBarFragment mAudioPlayerBarFragment = null;

    private boolean mStreamingButtonWasPressed = false;

    private Intent mAudioPlayerServiceIntent = null;
    /**
     * A value of 0 means no duck is in effect and nothing needs restoring.
     */
    private int mVolumeBeforeDuck = 0;

    private AudioStopReason mAudioStopReason = null;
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
    /**
     * Treated as sample-only until PIN metadata says otherwise.
     */
    private boolean mPINSampleOnly = true;
    private int mPINDuration = 0;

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

    // *********************************************************************************************
    // Public methods .
    // *********************************************************************************************
    public void onStreamingButtonPressed(JSONObject streamingJSON, long seek, boolean stage) {
        try { General.Log.v(); } catch(Exception e) {}

        // Does nothing unless the streaming fragment exists and is enabled. A null streamingJSON
        // while nothing is streaming fails at getJSONObject and is swallowed by the catch, so
        // nothing starts.
        if(mStreamingFragment != null && mStreamingFragment.isEnabled()) {
            mStreamingButtonWasPressed = true;

            // Stop playing.
            if(isFragmentStreaming() && streamingJSON == null) {
                mAudioStopReason = AudioStopReason.STOP_REASON_USER;
                stopAudioService();
            }
            // Start playing new stream without changing song information if needed.
            else {
                // When switching away from a playing stream, the already-started player mode is
                // written to shared preferences before the service is started again.
                if (isFragmentStreaming()) LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED");
                try {
                    JSONObject jsonObject = streamingJSON.getJSONObject("feed");
                    // file_url takes precedence over stream_url. If neither is present, nothing is
                    // started.
                    String streamURL = General.getText(jsonObject, "file_url", null);
                    if (streamURL == null) streamURL = General.getText(jsonObject, "stream_url", null);

                    if (streamURL != null) {
                        String title = General.getText(streamingJSON, "song_detail_track_name");
                        String artist = General.getText(streamingJSON, "song_detail_artist_name");
                        String thumbnailURL = General.getText(streamingJSON, "song_detail_thumbnail_image_url");

                        // Save information in intent before starting service.
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", "Now Playing");
                        // The notification text is "track - artist", for example "Song - Band".
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", String.format("%s - %s", title, artist));
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", thumbnailURL);
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FILE_SEEK", String.valueOf(seek));
                        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_AVERAGE_POWER", General.getText(jsonObject, "average_power_level", null));
                        if (stage) mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STAGE", "");

                        // A ".pls" URL goes in the playlist extra; any other URL is passed as a
                        // direct stream URL.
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

        JSONObject jsonObject = LibraryFragment.resolveCurrentStationJSON();
        if(jsonObject != null) {
            String newStreamingStationCode = General.getText(jsonObject, "feed_code");
            // Acts only when the station code has changed or no current code was given.
            if(newStreamingStationCode != null && (currentStreamingStationCode == null || !newStreamingStationCode.equals(currentStreamingStationCode))) {
                JSONObject streamingJSONObject = LibraryFragment.resolveCurrentStreamingStationJSON();
                if (streamingJSONObject == null)
                    enableFragment(getCurrentFragment());
                else {
                    String streamURL = General.getText(streamingJSONObject, "stream_url", null);
                    // Without a non-empty stream URL, the current fragment is re-enabled instead.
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

        // A PIN start records the ended reason, whereas a podcast start records the user reason.
        mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;
        stopVideoPlayer();
        // Nothing starts when the service is already streaming or audio focus is refused, and the
        // extras then remain in the intent.
        if(!isServiceStreaming() && requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            // Title, app name, URL and image belong to one playback, so they are removed even if
            // startService throws. The package and activity extras stay for every later start.
            try { startService(mAudioPlayerServiceIntent); }
            finally {
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL");
                mAudioPlayerServiceIntent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE");
            }
        }
    }

    public boolean isPINStarted() {
        try { General.Log.d(); } catch(Exception e) {}

        // A PIN counts as started only while the service streams and a PIN URL is stored.
        return (isServiceStreaming() && mPINURL != null);
    }

    public void PINStarted(String imageURL, Bundle bundle) {
        try { General.Log.d(); } catch(Exception e) {}

        // mAudioPlayerBarFragment must already exist.
        mAudioPlayerBarFragment.initializeStationThumbnail(imageURL);
        mPINBundle = bundle;
    }

    public boolean prepareToStartPIN(BaseFragment baseFragment, BaseCell baseCell, String uniqueID, String clipID, String playlistID, String audioType) {
        try { General.Log.d(); } catch(Exception e) {}

        boolean result = false;
        // A PIN is registered only when no fragment stream is playing; otherwise false is returned
        // and nothing is stored.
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
        // A missing flag defaults to sample-only. Any value other than "true" (case-insensitive)
        // means the full track.
        mPINSampleOnly = Boolean.valueOf(General.getText(summaryItemJSON, "track_access_sample_only", "true"));
        // A non-numeric duration throws NumberFormatException here, before any intent extra is
        // set.
        mPINDuration = Integer.valueOf(General.getText(summaryItemJSON, "duration", "0"));

        // Save information in intent before starting service.
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", audioPlayerTitle);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", mPINURL);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", appName);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", image);

        // With the service already streaming, this only stops it. The extras put above stay in the
        // intent, because only startPINService removes them.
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

        if(isFragmentStreaming()) {
            hideAudioPlayerBarFragment();
            onStreamingButtonPressed(true);
        }

        // Wait for above streaming to stop.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                registerPINCell(baseFragment, baseCell, uniqueID, clipID, null, audioType);
                if(mPINCells != null) {
                    for (BaseCell pinCell : mPINCells) {
                        // The list can hold null cells, because registerPINCell adds whatever it
                        // is given.
                        if (pinCell != null) {
                            pinCell.showAudioProgress(true);
                            pinCell.flipAudio(true, true);
                        }
                    }
                }

                // Save PIN metadata.
                mPINURL = General.getText(clipJSON, "inline-play-url", null);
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

                if (mPINBaseFragment != null)
                    mPINBaseFragment.onEnable();
            }
        }, 500);
    }

    public boolean prepareToStopPIN() {
        try { General.Log.d(); } catch(Exception e) {}

        boolean result = false;

        // The stop reason is set to user even when nothing is stopped and false is returned.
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
        if(mPINCells == null) mPINCells = new ArrayList<>();
        // Cells accumulate across calls until unRegisterPINCell drops the whole list. The other
        // PIN fields just take the latest values.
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

        mAudioStopReason = AudioStopReason.STOP_REASON_USER;
        stopVideoPlayer();
        if(!isServiceStreaming()) {
            audioServiceResumed();
            // audioServiceResumed runs even when focus is then refused.
            if(requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                try {
                    // The player bar is hidden 750 ms after this is posted, by which time
                    // startService below has already been called.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            hideAudioPlayerBarFragment();
                        }
                    }, 750L);

                    startService(mAudioPlayerServiceIntent);
                }
                finally {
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

        return (isServiceStreaming() && mPodcast);
    }

    public boolean isPodcastPaused() {
        try { General.Log.d(); } catch(Exception e) {}

        // mPodcastFragment must be set before this is called.
        return mPodcastFragment.isAudioServicePaused();
    }

    public void startPodcast(String url, String showURL, String showID, String category, String feedCode, String feedTitle, String feedTitlePubDate, String feedPubDate, String feedThumbnailUrl) {
        try { General.Log.d(); } catch(Exception e) {}

        // Builds "pubdate | title". For example, "Ep 5" and "Show" give "Ep 5 | Show". An empty
        // pubdate gives "Show", and an empty title gives "Ep 5". Both arguments must be non-null.
        String title = String.format("%s%s", feedTitlePubDate, feedTitlePubDate.isEmpty() ? feedTitle : feedTitle.isEmpty() ? feedTitle : String.format(" | %s", feedTitle));

        // Save information in intent before starting service.
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE", category);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", url);
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME", title);
        // A null thumbnail is stored as an empty string.
        mAudioPlayerServiceIntent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE", feedThumbnailUrl == null ? "" : feedThumbnailUrl);

        mPodcastShowID = showID;
        mPodcastCategory = category;
        mPodcastFeedCode = feedCode;
        mPodcastFeedTitle = feedTitle;
        mPodcastFeedTitlePubDate = feedTitlePubDate;
        mPodcastFeedPubDate = feedPubDate;
        mPodcastURL = url;
        mPodcastShowURL = showURL;
        // Marked as a podcast before either stopping or starting, so isPodcastStarted reflects
        // this request once the service streams.
        mPodcast = true;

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

        if (isPodcastStarted()) {
            hidePodcastPlayerFragment();

            // Cleared before the stop, so isPodcastStarted is already false while the service
            // shuts down.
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

        if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            try { General.Log.i("Audio Focus Gained"); } catch(Exception e) {}
            // Undoes a duck if a previous volume was saved.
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

        if(duck) {
            mVolumeBeforeDuck = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A stream already at 0 is left alone, and its saved 0 means nothing is restored
            // later.
            if(mVolumeBeforeDuck > 0) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        }
        else {
            if(mVolumeBeforeDuck > 0) {
                // The saved level is restored only if the volume is still at the ducked level of
                // 1, so a change made while ducked is kept. Clearing the saved value afterwards
                // makes a second restore a no-op.
                if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 1) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeDuck, 0);
                mVolumeBeforeDuck = 0;
            }
        }
    }

    /**
     * Formats a position in milliseconds as UTC "H:mm:ss", then drops a zero hour. For example,
     * 125000 gives "0:02:05", which is returned as "02:05", while 3725000 gives "1:02:05"
     * unchanged. The hour wraps every 24 hours, so 90000000 (25 h) gives "1:00:00". On any
     * exception, whatever text was built so far is returned, possibly empty.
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
            // Seconds are always the last element and are appended after the hour and minutes
            // collected above.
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
}
