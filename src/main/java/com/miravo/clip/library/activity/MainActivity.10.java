package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastDetailFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
import com.miravo.clip.library.utility.AudioStartReason;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.view.BaseCell;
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
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.ArrayList;

/**
 * Hosts the players and forwards audio-service broadcasts to them. Only one of three modes drives
 * playback state: podcast (mPodcast), single clip (mPINURL set) or live stream (neither set).
 */
public class MainActivity extends BaseActivity implements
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

  private View mMainFragmentView = null;
  private boolean mStreamingPlayerVisible = false;
  private WebPollingFragment mWebPollingFragment = null;
  private StreamingPlayerFragment mStreamingFragment = null;
  private PodcastPlayerFragment mPodcastFragment = null;
  private AudioPlayerBarFragment mAudioPlayerBarFragment = null;
  private boolean mStreamingButtonWasPressed = false;
  private Handler mStreamingPanelAutoCloseHandler = null;
  private boolean mBasicFeed = false;
  private boolean mBasicFeaturedFeed = false;
  private AudioStopReason mAudioStopReason = null;
  private String mStreamingStationCode = null;
  private BaseFragment mPINBaseFragment = null;
  private ArrayList<BaseCell> mPINCells = null;
  private String mPINUniqueID = null;
  private String mPINClipID = null;
  private String mPINPlaylistID = null;
  private String mPINAudioType = null;
  private String mPINAudio = null;
  private String mPINArtist = null;
  private String mPINURL = null;
  /**
   * Starts true, so a clip plays as a sample until audioServiceProgress finds that the track is no
   * shorter than the sample.
   */
  private boolean mPINSampleOnly = true;
  /**
   * Sample length in seconds. It is multiplied by 1000 before being compared with service times in
   * milliseconds.
   */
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
  /**
   * Null means the podcast start event has not been sent yet. The first progress tick with a
   * duration sends it.
   */
  private String mPodcastSeconds = null;
  private String mPodcastPlayedSeconds = null;
  private String mPodcastProgress = null;
  private boolean mAlarmIntent = false;
  private boolean mDefaultAlarm = false;

  private void updateStreamingStatus(final boolean streaming, final boolean enable, final boolean autoClose) {
    try {General.Log.v(String.format("Streaming: %s Progress: %s Close Menu: %s", String.valueOf(streaming), String.valueOf(enable), String.valueOf(autoClose)));} catch (Exception exception) {}
    if (!streaming && mStreamingFragment != null)
      mStreamingFragment.setStreamingTitle(null);
    if (mStreamingFragment != null){
      mStreamingFragment.setStreaming(streaming);
      mStreamingFragment.setProgress(enable);
    }
    // Auto-close applies only after the user pressed the streaming button. The panel closes 3 s
    // after a start, or 1 s otherwise.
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
    // A progress broadcast with no podcast and no clip playing is unexpected, so podcast playback
    // is stopped.
    if (!mPodcast && mPINURL == null) {
      if (mPINURL == null)
        stopPodcast();
    } else {
      // The service sends times as millisecond strings. A missing extra counts as 0, and no
      // progress is shown then.
      int duration = intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION") != null ? Integer.parseInt(intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION")) : 0;
      // Caps a sample at mPINDuration seconds plus one extra second. Example: mPINDuration 30 and
      // a 180000 ms track give duration 31000. If the track is no longer than the sample, it plays
      // in full.
      if (mPINURL != null && mPINSampleOnly) {
        int sampleDuration = mPINDuration * 1000;
        if (sampleDuration < duration)
          duration = sampleDuration + 1000;
        else
          mPINSampleOnly = false;
      }
      if (duration > 0) {
        // Read before mPodcastSeconds is overwritten, so the start event fires once per play.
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
        // A sample's percent is measured against the sample length, because duration minus 1000
        // undoes the padding above. Example: position 15000 against duration 31000 gives 15000 /
        // 30000 = 50. Full tracks use the service's own percent.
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
          // Ends the sample once the next second would pass the limit. With mPINDuration 30,
          // position 29000 continues, and position 30000 stops.
          if (mPINSampleOnly && Integer.valueOf(mPodcastPlayedSeconds) + 1 > mPINDuration)
            stopAudioService();
        }
      }
    }
  }

  private void audioServiceModeChanged(final Intent intent) {
    try {General.Log.v();} catch (Exception exception) {}
    // Checks run in this order and the first matching extra wins, so ALREADY_STARTED takes
    // priority over STARTED.
    if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED") != null)
      audioServiceStarted(true); 
    else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") != null)
      audioServiceStarted(false);
    else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED") != null)
      audioServicePaused();
    else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED") != null)
      audioServiceResumed();
    else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST") != null) {
      // The fragment is marked as streaming before the button handler runs with false.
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
      // Set before stopping, so the stop event reports the full length as played.
      mAudioStopReason = AudioStopReason.STOP_REASON_ENDED;
      audioServiceStopped(true);
    } else if (intent.getExtras().getString("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING") != null)
      audioServiceRetrying();
  }

  private void audioServiceStarted(final boolean alreadyStarted) {
    try {General.Log.v();} catch (Exception exception) {}
    updateStreamingStatus(true, true, true);
    // The podcast branch is skipped while an alarm is pending, so an alarm always takes the stream
    // path.
    if (!mAlarmIntent && mPodcast) {
      String cachedProgress = LibraryFragment.getCachedPodcastProgress(mPodcastFeedTitle, mPodcastFeedTitlePubDate);
      // Resumes from the position saved when the podcast last stopped or failed.
      if (cachedProgress != null)
        seekAudioService(Integer.valueOf(cachedProgress));
      if (!alreadyStarted) {
        displayPodcastPlayerFragment();
        initializeInterstitialProviders();
      }
      // Playback resumes half a second after the seek and player setup.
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
      if (mAlarmIntent) {
        try {
          // Cleared first, so later start broadcasts for this play are treated as user starts.
          mAlarmIntent = false;
          getClipStream();
          if (!alreadyStarted) {
            // The assignment records the station code so the matching stream stop event can report
            // it.
            eventStreamStart(AudioStartReason.START_REASON_ALARM, mStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode());
            initializeInterstitialProviders();
          }
        } finally {
          super.releaseWakeLocks();
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
      } else if (mPINURL != null) {
        resumeAudioService();
        if (!alreadyStarted) {
          eventSongStart(mPINClipID, mPINPlaylistID, AudioStartReason.START_REASON_USER, LocalModel.getFeedStationCode(), String.valueOf(mPINSampleOnly));
          initializeInterstitialProviders();
        }
        mAudioPlayerBarFragment.setArtistSong(mPINArtist, mPINAudio);
      } else {
        // Basic feeds, and apps that switch streams, do not fetch stream metadata or poll.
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
    // Polling is stopped by polling a null station.
    if (!LocalModel.getIsStreamSwitchingApp()) {
      mWebPollingFragment.poll((String)null);
      mWebPollingFragment.stopMonitoringExpiringSoon();
    }
    // The stop that follows a default alarm skips podcast and stream events once, then the flag is
    // reset.
    if (!mDefaultAlarm) {
      if (!mPodcast) {
        // A podcast whose state is still set while mPodcast is false was interrupted by other
        // audio. Its progress is saved so it can be resumed later.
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

    abandonAudioFocus();
    if (mPINURL != null) {
      eventSongStop(
          mPINClipID,
          mPINPlaylistID,
          mAudioStopReason,
          LocalModel.getFeedStationCode(),
          null,
          null);
      if (done) {
        // Copied because the fields are cleared below, before the delayed runnable runs.
        BaseFragment baseFragment = mPINBaseFragment;
        String uniqueID = mPINUniqueID;
        String audioType = mPINAudioType;
        stopAudioService();
        // Continuous play applies only to full songs, never to samples.
        if (!mPINSampleOnly && audioType.equals("song")) {
          // With no owning fragment, the bar's own player moves on, if the bar is still active.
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
        // A clip stopped while a podcast is active hands playback back to the podcast.
        startPINService();
      }
      mStreamingStationCode = null;
      mPINBaseFragment = null;
      mPINURL = null;
      mPINUniqueID = null;
      mPINClipID = null;
      mPINPlaylistID = null;
      mPINAudioType = null;
    } else if (mPodcast) {
      if (done) {
        stopAudioService();
        if (mPodcastCategory != null) {
          // A finished podcast clears its saved progress, so the next play starts at the
          // beginning.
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
        // If the current screen is the podcast detail screen, or there is none, the activity
        // navigates back. Any other screen is re-enabled.
        if (fragment != null && !fragment.getClass().getName().equals(PodcastDetailFragment.class.getName()))
          fragment.onEnable();
        else
          onBackPressed();
        // Cleared last, because the steps above still depend on podcast mode.
        mPodcast = false;
      } else {
        // A podcast stop that is not done means a stream was stopped to start the podcast. The
        // stream stop is reported, then the podcast service starts.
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
    eventStreamStartRequest();
    // Shows the stream as stopped without auto-closing the panel while the service retries.
    updateStreamingStatus(false, false, false);
  }

  private void audioServiceError() {
    try {General.Log.v();} catch (Exception exception) {}
    if (mPodcast) {
      String msg = getResources().getString(R.string.network_warning_podcast_error_message);
      if (mPodcastCategory != null) {
        // Progress is kept on error so the podcast can resume where it failed.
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
    // A failed alarm stream falls back to the default alarm sound.
    if (mAlarmIntent)
      playDefaultAlarm();
  }

  private void artistSongChanged(final String artistSong) {
    try {General.Log.v();} catch (Exception exception) {}
    if (mStreamingFragment != null)
      updateStreamingStatus(mStreamingFragment.isStreaming(), mStreamingFragment.isProgress(),  true);
  }
}
