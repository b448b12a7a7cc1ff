package com.miravo.clip.library.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.StreamSwitchingSongHistory;
import com.miravo.library.Iadapter.IAudioIDModelCallback;
import com.miravo.library.Iadapter.IGenresModelCallback;
import com.miravo.library.Iadapter.IPowerLevelModelCallback;
import com.miravo.library.Iadapter.IPurchasesModelCallback;
import com.miravo.library.Iadapter.IRegistrationStatusModelCallback;
import com.miravo.library.Iadapter.IStartupModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.AudioIDModelAdapter;
import com.miravo.library.adapter.GenresModelAdapter;
import com.miravo.library.adapter.PowerLevelModelAdapter;
import com.miravo.library.adapter.PurchasesModelAdapter;
import com.miravo.library.adapter.RegistrationStatusModelAdapter;
import com.miravo.library.adapter.StartupModelAdapter;
import com.miravo.library.utility.Audio;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.NetworkStatus;
import com.miravo.library.utility.NetworkStatusMonitor;
import com.miravo.library.utility.StreamTopicDownloader;
import com.miravo.library.utility.Topic;
import com.miravo.library.utility.TopicReset;
import com.miravo.library.utility.TopicUpdate;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the results of every model adapter it creates, since each adapter is constructed with
 * this fragment as its callback, plus download, fade, image and banner events; nearly all handlers
 * catch exceptions and at most log them through General.Log, so a failure usually leaves state as
 * it was instead of ending the screen.
 */
public class StreamSwitchingFragment extends BaseWebPollingFragment implements IAudioIDModelCallback, StreamTopicDownloader.IDownloaderCallback, General.IFadeViewCallback, IGenresModelCallback, IStartupModelCallback, IImageDownloaderCallback, IPowerLevelModelCallback, IPurchasesModelCallback, IRegistrationStatusModelCallback, MoPubView.BannerAdListener {
    /**
     * Meaning of true as a stageAudio value: keep the current now-playing display while the next
     * song loads. preparedToStopStream resets the UI to standby only when given the negation, and
     * onAudioIDResult saves the outgoing song into mLastConfirmedSong while mStageAudio is true.
     */
    private static final boolean STAGE_AUDIO = true;
    private static final boolean THEME_COLOR = false;
    /**
     * Milliseconds of lead time for staging the next song: the end-of-topic timer switches early
     * once this much or less remains and a candidate is cached, and getBestConfirmedTopic judges
     * start times as of now plus this delay.
     */
    private static final int STAGE_AUDIO_DELAY = 3500;
    /**
     * Appended to the package name to form the SharedPreferences key; a missing key reads as true,
     * so a fresh install counts as a first launch until firstLaunchComplete writes false.
     */
    final private static String FIRST_LAUNCH_1 = ".StreamSwitchingFragment.FIRST_LAUNCH_1";
    /**
     * Stored as the menu view's tag to switch off the first-launch nudge animation;
     * showFirstLaunchMenuEnabled treats a null tag as still enabled.
     */
    final private static int DISABLE_SHOW_FIRST_LAUNCH_MENU = 1;
    /**
     * Standby background used by initializeNowPlaying while the next song is fetched, set apart
     * from the BLACK default that initializeState() paints.
     */
    final private static String VERY_DARK_GRAY = "#1e1e1e";
    final private static String BLACK = "#000000";
    /**
     * Seconds the player gets to report PLAYER_MODE_STARTED before the watchdog retries; doubled
     * to 30 seconds it is also the minimum time a startup topic must still have left to be played.
     */
    final private static long PLAYBACK_STARTING_SECONDS = 15;
    /**
     * Compared with a post-increment in the watchdog, so failure counts 0, 1 and 2 each trigger a
     * retry and the fourth timeout in a row stops the stream and shows the poor-connectivity
     * dialog.
     */
    final private static long PLAYBACK_STARTING_FAILURE_LIMIT = 3;
    /**
     * Length of a free-tier session: StreamLimitPlaybackManager schedules its one-shot task this
     * many minutes, times 60000 ms, after Play is pressed.
     */
    final private static long STREAM_LIMIT_PLAYBACK_INTERVAL_MINUTES = 30;
    /**
     * Counted skips allowed per session in AD_USAGE mode; canSkip admits counts 0, 1 and 2, so the
     * fourth skip attempt shows the limit dialog instead.
     */
    final private static int STREAM_LIMIT_SKIPS_PER_SESSION = 3;
    /**
     * Number of newest history-gallery entries hasSongPlayedRecently scans for a matching audio id
     * before giving up.
     */
    final private static int RECENTLY_PLAYED_DEPTH = 20;
    /**
     * Capacity of the confirmed-topic ring buffer; cacheConfirmedTopic wraps
     * mConfirmedTopicsListIndex back to 0 when it reaches this value.
     */
    final private static int CONFIRMED_TOPICS_LIST_SIZE = 1000;
    final private static long VIEW_FADE_IN_MILLIS = 1000;
    final private static long VIEW_FADE_OUT_MILLIS = 500;
    /**
     * Tag values on the skip view; setSkipEnabled and setSkipDisabled compare and switch them so
     * each fade runs once per state change.
     */
    private static final int SKIP_DISABLED = 0;
    private static final int SKIP_ENABLED = 1;
    /**
     * Tag values on the stream button; isStreamButtonStarted and isStreamButtonStopped unbox the
     * tag, so it has to be set, as initializeControls does, before either is called.
     */
    private static final int STREAM_STOPPED = 0;
    private static final int STREAM_STARTED = 1;

    /**
     * Last background colour painted by initializeState; new history entries take this tint when
     * they are added to the gallery.
     */
    String mLastHexColor = null;
    private View mView;
    private View mBackground;
    private View mSongHistoryGalleryView;
    private HorizontalScrollView mScrollGallery;
    private ViewGroup mSongHistoryGallery;
    private MoPubView mMoPubView;
    private View mDebug;
    private TextView mDebugNetwork;
    private TextView mDebugStation;
    private TextView mDebugCountDown;
    private TextView mDebugDownloadState;
    private TextView mMenu;
    private View mThumbnailLogo;
    private ImageView mThumbnailLogoOuterHexagon;
    private ImageView mThumbnailLogoInnerHexagon;
    private RotateAnimation mRotateAnumationLeft;
    private RotateAnimation mRotateAnumationRight;
    private ImageView mThumbnail;
    private ImageView mThumbnailMask;
    private ImageView mThumbnailHexagon;
    private TextView mSearching;
    private TextView mSong;
    private TextView mArtist;
    private View mDurationProgress;
    private ProgressBar mDurationProgressBar;
    private TextView mDurationProgressBarElapsed;
    private TextView mDurationProgressBarRemaining;
    private TextView mReportError;
    private ProgressBar mStreamProgressBar;
    private TextView mStream;
    private TextView mSkip;
    /**
     * Debug overlay state: a long press on the menu arms mDebugMenuLongClicked, after which seven
     * taps on the root view toggle mShowDebugInformation and the overlay; the Default strings hold
     * the layout's initial texts so they can be restored when a progress countdown is cancelled.
     */
    private boolean mShowDebugInformation = false;
    private String mDebugNetworkDefault = null;
    private String mDebugStationDefault = null;
    private String mDebugCountDownDefault = null;
    private String mDebugDownloadStateDefault = null;
    private boolean mDebugMenuLongClicked = false;
    private int mDebugViewTappedCount = 0;
    /**
     * Current staging choice handed to the player and to preparedToStopStream; set from
     * STAGE_AUDIO in skipPlayback, processConfirmedTopic, playConfirmedTopic and processAudio.
     */
    private boolean mStageAudio = false;
    private boolean mAlreadyEnabled = false;
    /**
     * Set once a registration status code has been handled, so a later identical status code skips
     * refetching song timing and genres; the account, obsolete and issue paths clear it.
     */
    private boolean mRegistrationAlreadyConfirmed = false;
    /**
     * Once set by the obsolete status, onEnable does nothing further for this fragment instance.
     */
    private boolean mRegistrationObsolete = false;
    /**
     * True between a soft reset of the playing station and either a replacement topic or the
     * 5-second fallback skip; while set, processConfirmedTopic won't trim the current topic and
     * onAudioIDResult keeps the outgoing song for the history.
     */
    private boolean mTopicSoftReset = false;
    /**
     * Whether the downloader may time-shift topics; read in initializeStreamTopicDownloader and
     * checked before each download.
     */
    private boolean mTimeShiftingSupported = false;
    /**
     * Raised by the FAVORITE_GENRES preference change and consumed by onMenuDrawerClosed, or by
     * onEnable, which then reprocesses genres instead of refetching the registration.
     */
    private boolean mFavoriteGenresChanged = false;
    /**
     * Comma-joined topics of the selected genres; empty or null means no genre is selected, which
     * blocks startStream and sends enable and first-launch flows to the genre picker.
     */
    private String mCommaDelimitedGenres = null;
    /**
     * Watchdog timer started before each handoff to the player and cancelled when the player
     * reports STARTED.
     */
    private CountDownTimer mPlaybackStartingCountDownTimer = null;
    private int mPlaybackStartingFailures = 0;
    private boolean mProgressBarShown = false;
    /**
     * Timer that drives the duration bar and debug texts until the current topic's end time;
     * mProgressBarShown makes the bar fade in only once per topic.
     */
    private CountDownTimer mPlaybackProgressBarCountDownTimer = null;
    /**
     * True while a song is being started: onTopicUpdated ignores confirmations then,
     * onStartupResult acts only while it is set, and preparedToStartStream or onStartupException
     * clear it so polled topics drive playback.
     */
    private boolean mStreamStarting = true;
    /**
     * Set when the network drops while streaming; onNetworkAvailable restarts because of it,
     * stopStream reports a failure reason from it, and startStream clears it.
     */
    private boolean mNetworkInterrupt = false;
    /**
     * End-of-topic timer armed by startPlaybackCountdown; its finish leads to skipPlayback unless
     * a next topic is already pending.
     */
    private CountDownTimer mPlaybackCountDownTimer = null;
    /**
     * Ring-buffer write position into mConfirmedTopicsList; removals decrement it so the next
     * insert lands just after the remaining entries.
     */
    private int mConfirmedTopicsListIndex = 0;
    /**
     * Cache of candidate topics, holding at most one per station when filled through
     * cacheConfirmedTopic; created lazily, so null means nothing has been cached yet.
     */
    private List<TopicUpdate> mConfirmedTopicsList = null;
    /**
     * Topic and song now playing, the next topic being prepared and the previous song waiting to
     * move into the history gallery; a null mNextConfirmedTopic means no switch is under way.
     */
    private TopicUpdate mCurrentConfirmedTopic = null;
    private JSONObject mCurrentConfirmedSong = null;
    private TopicUpdate mNextConfirmedTopic = null;
    private JSONObject mLastConfirmedSong = null;
    /**
     * Timing settings in steps of 15 seconds where 1 means no offset: the start offset skips into
     * a song and the end offset cuts its end, so a value of 3 gives 30 seconds.
     */
    private int mSongStartOffset = 1;
    private int mSongEndOffset = 1;
    private StreamLimitPlaybackManager mStreamLimitPlaybackManager = null;
    /**
     * Skips used in the current session; startStreamButton resets it to 0 and canSkip counts up
     * while in AD_USAGE mode.
     */
    private int mSkipCount = -1;
    private boolean mAutoScrollGallery = true;
    /**
     * Latest and previous registration JSON; comparing their status_code values detects a switch
     * into or out of AD_USAGE.
     */
    private JSONObject mRegistration = null;
    private JSONObject mLastRegistration = null;
    /**
     * Shared dialog slot: each new message dismisses whatever dialog is held here before replacing
     * it, while the poor-connectivity dialog has its own slot so both can be open at once.
     */
    AlertDialog mAlertDialog = null;
    AlertDialog mAlertDialogPlaybackLimited = null;


    /**
     * Factory that attaches the given arguments bundle before the fragment is shown.
     */
    public static StreamSwitchingFragment create(Bundle data) {
        StreamSwitchingFragment fragment = new StreamSwitchingFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.stream_switching_fragment, container, false);
        mView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Taps count only after the menu has been long-pressed; the seventh tap toggles
                // debug mode and the counter restarts from zero.
                if (mDebugMenuLongClicked && ++mDebugViewTappedCount >= 7) {
                    enableDebugMode(view, true);
                    mDebugViewTappedCount = 0;
                }
            }
        });

        mView.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(android.view.View view) {
                // Passing false makes enableDebugMode return false, so the long press is not
                // consumed; child views forward their long presses here.
                return enableDebugMode(view, false);
            }
        });

        initializeControls();
        initializeAnimations();

        // A first launch leaves streaming stopped until the intro and genre setup finish;
        // otherwise initializeState paints the default background right away.
        if (isFirstLaunch()) {
            // disable streaming
            stopStream();
        }
        else {
            initializeState();
        }


        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initializing the downloader first sets mTimeShiftingSupported before onEnable can start
        // any request whose results lead to downloads.
        initializeStreamTopicDownloader();
        onEnable();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initializeControls() {
        mBackground = mView.findViewById(R.id.background);
        mSongHistoryGalleryView = mView.findViewById(R.id.song_history_gallery);
        mScrollGallery = mView.findViewById(R.id.gallery_scroll);
        mSongHistoryGallery = mView.findViewById(R.id.gallery);
        mMoPubView = mView.findViewById(R.id.adview);

        mDebug = mView.findViewById(R.id.debug);
        mDebug.setVisibility(android.view.View.INVISIBLE);
        mDebug.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(android.view.View view) {
                return mView.performLongClick();
            }
        });
        mDebugNetwork = mView.findViewById(R.id.debug_network);
        // Debug texts get 14 sp when LocalModel reports a height under 2000 and 18 sp otherwise;
        // each view's initial text is kept as its default for later restoring.
        mDebugNetwork.setTextSize(LocalModel.getHeight() < 2000 ? 14.0f : 18.0f);
        mDebugNetwork.setTextColor(getMainActivity().getColor(R.color.color_white));
        mDebugNetworkDefault = mDebugNetwork.getText().toString();
        mDebugStation = mView.findViewById(R.id.debug_station);
        mDebugStation.setTextSize(LocalModel.getHeight() < 2000 ? 14.0f : 18.0f);
        mDebugStation.setTextColor(getMainActivity().getColor(R.color.color_white));
        mDebugStationDefault = mDebugStation.getText().toString();
        mDebugCountDown = mView.findViewById(R.id.debug_count_down);
        mDebugCountDown.setTextSize(LocalModel.getHeight() < 2000 ? 14.0f : 18.0f);
        mDebugCountDown.setTextColor(getMainActivity().getColor(R.color.color_white));
        mDebugCountDownDefault = mDebugCountDown.getText().toString();
        mDebugDownloadState = mView.findViewById(R.id.debug_download_state);
        mDebugDownloadState.setTextSize(LocalModel.getHeight() < 2000 ? 14.0f : 18.0f);
        mDebugDownloadState.setTextColor(getMainActivity().getColor(R.color.color_white));
        mDebugDownloadStateDefault = mDebugDownloadState.getText().toString();

        mMenu = mView.findViewById(R.id.menu);
        mMenu.setTypeface(LocalModel.getClipAppTypeface());
        mMenu.setTextSize(18);
        mMenu.setTextColor(Color.WHITE);
        mMenu.setText(getMainActivity().getResources().getString(R.string.icon_down_arrow));
        mMenu.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                getMainActivity().openDrawer();
            }
        });

        // A long press gives haptic feedback where enabled, ignoring any failure, and arms the
        // seven-tap debug gesture on the root view.
        mMenu.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(android.view.View view) {
                try {
                    if (view.isHapticFeedbackEnabled()) {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                } catch (Exception ex) {
                    // do nothing
                }

                mDebugMenuLongClicked = true;
                return true;
            }
        });

        // The menu target forwards both click and long click to the menu text, so the two views
        // share one behaviour.
        final TextView menu = mMenu;
        FrameLayout menuTarget = mView.findViewById(R.id.menu_target);
        menuTarget.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                menu.performClick();
            }
        });

        menuTarget.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(android.view.View view) {
                return menu.performLongClick();
            }
        });

        mThumbnail = mView.findViewById(R.id.thumbnail);
        mThumbnail.setVisibility(android.view.View.INVISIBLE);
        mThumbnail.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(android.view.View view) {
                return mView.performLongClick();
            }
        });
        // Opens the detail pager with the history songs in gallery order followed by the current
        // song; audio_position is the history count, which is the index of the current song, so
        // four history entries give a five-item array and position 4.
        mThumbnail.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (mCurrentConfirmedSong != null) {
                    Bundle data = new Bundle();
                    JSONArray data2 = new JSONArray();

                    for (int index = 0; index < mSongHistoryGallery.getChildCount(); index++) {
                        StreamSwitchingSongHistory songHistory = (StreamSwitchingSongHistory)mSongHistoryGallery.getChildAt(index);

                        data2.put(songHistory.getSong());
                    }
                    data2.put(mCurrentConfirmedSong);

                    data.putString("confirmed_songs", data2.toString());
                    data.putInt("audio_position", mSongHistoryGallery.getChildCount());
                    // ad_usage is true only outside the alternate app variant and when the
                    // registration status code is AD_USAGE; the same test recurs wherever the
                    // free-tier limits apply.
                    data.putBoolean("ad_usage", !LocalModel.getIsPulseTVApp() && (mRegistration != null ? General.getText(mRegistration, "status_code").equals("AD_USAGE") : false));

                    getMainActivity().displayStreamSwitchingDetailPagingFragment(data);
                }
            }
        });
        mThumbnailLogo = mView.findViewById(R.id.thumbnail_logo);
        mThumbnailLogo.setVisibility(android.view.View.INVISIBLE);
        mThumbnailLogo.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(android.view.View view) {
                return mView.performLongClick();
            }
        });
        // Tapping the spinning logo acts as Play only while streaming is stopped.
        mThumbnailLogo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (isStreamButtonStopped()) {
                    mStream.performClick();
                }
            }
        });
        mThumbnailHexagon = mView.findViewById(R.id.thumbnail_hexagon);

        // The hexagon is tinted by multiplying with deep blue in the alternate app variant and
        // with black otherwise.
        if (LocalModel.getIsPulseTVApp()) {
            mThumbnailHexagon.setColorFilter(Color.parseColor(getMainActivity().getResources().getString(R.color.color_pulse_tv_deep_blue)), PorterDuff.Mode.MULTIPLY);
        }
        else {
            mThumbnailHexagon.setColorFilter(Color.parseColor(BLACK), PorterDuff.Mode.MULTIPLY);
        }
        mThumbnailHexagon.setVisibility(android.view.View.VISIBLE);

        mThumbnailLogoInnerHexagon = mView.findViewById(R.id.thumbnail_hexigon_white_inner);
        // The two white hexagons that spin during standby are hidden in the alternate variant,
        // which also never starts their animations.
        mThumbnailLogoInnerHexagon.setVisibility(LocalModel.getIsPulseTVApp() ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
        mThumbnailLogoOuterHexagon = mView.findViewById(R.id.thumbnail_hexigon_white_outer);
        mThumbnailLogoOuterHexagon.setVisibility(LocalModel.getIsPulseTVApp() ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
        mThumbnailMask = mView.findViewById(R.id.thumbnail_mask);
        mSearching = mView.findViewById(R.id.searching);
        mSearching.setTypeface(LocalModel.getArtistTypeface());
        mSearching.setTextSize(30);
        if (LocalModel.getIsPulseTVApp()) {
            mSearching.setTextColor(getMainActivity().getColor(R.color.color_pulse_tv_deep_blue));
            mSearching.setVisibility(android.view.View.INVISIBLE);
        }
        else {
            mSearching.setTextColor(getMainActivity().getColor(R.color.color_white));
        }
        mSong = mView.findViewById(R.id.song);
        mSong.setTypeface(LocalModel.getTypefaceBold());
        mSong.setTextSize(18);
        mSong.setTextColor(getMainActivity().getColor(R.color.color_white));
        mSong.setVisibility(android.view.View.INVISIBLE);
        mSong.setSelected(true);
        mArtist = mView.findViewById(R.id.artist);
        mArtist.setTypeface(LocalModel.getTypeface());
        mArtist.setTextSize(15);
        mArtist.setTextColor(getMainActivity().getColor(R.color.color_white));
        mArtist.setVisibility(android.view.View.INVISIBLE);
        mArtist.setSelected(true);
        mDurationProgress = mView.findViewById(R.id.duration_seek);
        mDurationProgress.setVisibility(android.view.View.INVISIBLE);
        mDurationProgressBar = mView.findViewById(R.id.duration_progress_bar);
        mDurationProgressBarElapsed = mView.findViewById(R.id.duration_progress_elapsed_text);
        mDurationProgressBarRemaining = mView.findViewById(R.id.duration_progress_remaining_text);
        mReportError = mView.findViewById(R.id.report);
        mReportError.setTypeface(LocalModel.getClipAppTypeface());
        mReportError.setTextSize(45);
        mReportError.setTextColor(getMainActivity().getColor(R.color.color_white));
        mReportError.setText(getMainActivity().getResources().getString(R.string.icon_feedback));
        // Feedback always opens; topic fields are attached only while a topic is current and the
        // activity reports the fragment as streaming, so an empty bundle means no song context.
        mReportError.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                Bundle data = new Bundle();

                if (mCurrentConfirmedTopic != null && getMainActivity().isFragmentStreaming()) {
                    data.putString("feed_code", mCurrentConfirmedTopic.mStationCode);
                    data.putString("audio_id", mCurrentConfirmedTopic.mAudioId);
                    data.putString("start_time", mCurrentConfirmedTopic.mStartTime);
                    data.putBoolean("downloaded", mCurrentConfirmedTopic.mDownloaded);
                }
                getMainActivity().displayStreamSwitchingReportErrorFragment(data, false);
            }
        });
        mStreamProgressBar = mView.findViewById(R.id.stream_progress_bar);
        mStreamProgressBar.setVisibility(android.view.View.INVISIBLE);
        mStream = mView.findViewById(R.id.stream);
        mStream.setTypeface(LocalModel.getClipAppTypeface());
        mStream.setTextSize(75);
        mStream.setTextColor(getMainActivity().getColor(R.color.color_white));
        // One button toggles: a stopped tag starts a session and a started tag ends it.
        mStream.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (isStreamButtonStopped()) {
                    startStreamButton();
                }
                else if (isStreamButtonStarted()) {
                    stopStreamButton();
                }
            }
        });
        // Start tag and stop icon are set before any song plays, so callbacks that check
        // isStreamButtonStarted treat the screen as streaming until stopStream runs.
        setStreamButtonStarted();
        mSkip = mView.findViewById(R.id.skip);
        mSkip.setVisibility(android.view.View.INVISIBLE);
        mSkip.setTypeface(LocalModel.getClipAppTypeface());
        mSkip.setTextSize(45);
        mSkip.setTextColor(getMainActivity().getColor(R.color.color_white));
        mSkip.setText(getMainActivity().getResources().getString(R.string.icon_skip));
        // Skip starts invisible and disabled; setSkipEnabled fades it in once a candidate topic
        // exists.
        mSkip.setTag(SKIP_DISABLED);
        mSkip.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // canSkip may spend a skip or show the limit dialog, so it is checked once per
                // tap; a granted skip counts as a user skip.
                if (canSkip()) {
                    skipPlayback(true);
                }
            }
        });
    }

    /**
     * Two endless linear 12-second turns around the view centre, one counter-clockwise and one
     * clockwise, spun on the two standby hexagons.
     */
    private void initializeAnimations() {
        mRotateAnumationLeft = new RotateAnimation(360.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnumationLeft.setDuration(12000);
        mRotateAnumationLeft.setInterpolator(new LinearInterpolator());
        mRotateAnumationLeft.setRepeatMode(-1);
        mRotateAnumationLeft.setRepeatCount(Animation.INFINITE);
        mRotateAnumationRight = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnumationRight.setDuration(12000);
        mRotateAnumationRight.setInterpolator(new LinearInterpolator());
        mRotateAnumationRight.setRepeatMode(-1);
        mRotateAnumationRight.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Puts the screen in standby between songs: darker background, spinning logo, hidden artwork,
     * titles and duration bar; clearing the duration bar's animation stops a running fade-in from
     * showing it again.
     */
    private void initializeNowPlaying() {
        initializeState(LocalModel.getIsPulseTVApp() ? "#" + Integer.toHexString(getMainActivity().getColor(R.color.color_pulse_tv_light_gray)) : VERY_DARK_GRAY);

        mSearching.setVisibility(android.view.View.INVISIBLE);
        if (!LocalModel.getIsPulseTVApp()) {
            mThumbnailLogoInnerHexagon.startAnimation(mRotateAnumationLeft);
            mThumbnailLogoOuterHexagon.startAnimation(mRotateAnumationRight);
        }
        mThumbnailLogo.setVisibility(android.view.View.VISIBLE);
        mThumbnail.setVisibility(android.view.View.INVISIBLE);
        mSong.setVisibility(android.view.View.INVISIBLE);
        mArtist.setVisibility(android.view.View.INVISIBLE);
        mDurationProgress.clearAnimation();
        mDurationProgress.setVisibility(android.view.View.INVISIBLE);
    }

    /**
     * Initialization is told whether the activity is finishing; when the feature flag denies time
     * shifting, the assignment inside the test records that and all stored downloads are deleted.
     */
    private void initializeStreamTopicDownloader() {
        StreamTopicDownloader.Initialize(true, getMainActivity().isFinishing());
        if (!(mTimeShiftingSupported = LocalModel.getMAMSIsTimeShiftingSupportedFeature())) {
            StreamTopicDownloader.DeleteAll();
        }
    }

    private void initializeState() {
        initializeState(LocalModel.getIsPulseTVApp() ? "#" + Integer.toHexString(getMainActivity().getColor(R.color.color_pulse_tv_light_gray)) : BLACK);
    }

    /**
     * Applies one background colour to the action bar, root view and history tints, then picks
     * text and progress-bar colours for contrast; hexColor has to parse with Color.parseColor or
     * this throws.
     */
    private void initializeState(String hexColor) {
        mLastHexColor = hexColor;

        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(hexColor)));
        mView.setBackgroundColor(Color.parseColor(hexColor));

        for (int index = 0; index < mSongHistoryGallery.getChildCount(); index++) {
            StreamSwitchingSongHistory songHistory = (StreamSwitchingSongHistory)mSongHistoryGallery.getChildAt(index);

            songHistory.setColorFilter(hexColor);
        }

        // While the searching label shows, the decorative background fades in and the thumbnail
        // mask is hidden; otherwise the plain colour fills the background, the gallery and the
        // mask.
        if (mSearching.getVisibility() == android.view.View.VISIBLE) {
            if (LocalModel.getIsPulseTVApp()) {
                mBackground.setBackgroundColor(getMainActivity().getColor(R.color.color_pulse_tv_light_gray));
            }
            else {
                mBackground.setBackgroundResource(R.drawable.plaze_background);
            }
            General.fadeViewIn(null, mBackground, VIEW_FADE_IN_MILLIS, true);
            mSongHistoryGalleryView.setBackgroundColor(getMainActivity().getColor(android.R.color.transparent));
            mThumbnailMask.setVisibility(android.view.View.INVISIBLE);
        }
        else {
            mBackground.setBackgroundColor(Color.parseColor(hexColor));
            mSongHistoryGalleryView.setBackgroundColor(Color.parseColor(hexColor));
            mThumbnailMask.getDrawable().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.MULTIPLY);
            mThumbnailMask.setVisibility(android.view.View.VISIBLE);
        }

        // Dark backgrounds get white text and the light progress drawable, light ones black text
        // and the dark drawable.
        if (General.IsHexColorDark(hexColor)) {
            mDebug.setBackgroundResource(android.R.drawable.editbox_dropdown_dark_frame);
            mDebugNetwork.setTextColor(Color.WHITE);
            mDebugStation.setTextColor(Color.WHITE);
            mDebugCountDown.setTextColor(Color.WHITE);
            mDebugDownloadState.setTextColor(Color.WHITE);
            mMenu.setTextColor(Color.WHITE);
            mSong.setTextColor(Color.WHITE);
            mArtist.setTextColor(Color.WHITE);
            mDurationProgressBar.setProgressDrawable(getMainActivity().getDrawable(LocalModel.getIsPulseTVApp() ? R.drawable.audio_player_bar_stream_switching_light_neon_progress : R.drawable.audio_player_bar_stream_switching_light_progress));
            mDurationProgressBarElapsed.setTextColor(Color.WHITE);
            mDurationProgressBarRemaining.setTextColor(Color.WHITE);
            mReportError.setTextColor(Color.WHITE);
            mStream.setTextColor(Color.WHITE);
            mSkip.setTextColor(Color.WHITE);
        }
        else {
            mDebug.setBackgroundResource(android.R.drawable.editbox_dropdown_light_frame);
            mDebugNetwork.setTextColor(Color.BLACK);
            mDebugStation.setTextColor(Color.BLACK);
            mDebugCountDown.setTextColor(Color.BLACK);
            mDebugDownloadState.setTextColor(Color.BLACK);
            mMenu.setTextColor(Color.BLACK);
            mSong.setTextColor(Color.BLACK);
            mArtist.setTextColor(Color.BLACK);
            mDurationProgressBar.setProgressDrawable(getMainActivity().getDrawable(LocalModel.getIsPulseTVApp() ? R.drawable.audio_player_bar_stream_switching_dark_neon_progress: R.drawable.audio_player_bar_stream_switching_dark_progress));
            mDurationProgressBarElapsed.setTextColor(Color.BLACK);
            mDurationProgressBarRemaining.setTextColor(Color.BLACK);
            mReportError.setTextColor(Color.BLACK);
            mStream.setTextColor(Color.BLACK);
            mSkip.setTextColor(Color.BLACK);
        }
    }

    /**
     * Runs on each enable: unless the app was found obsolete, it either reapplies changed genres
     * or refetches the registration; the first call starts preference, connectivity and
     * network-status monitoring, and later calls make sure genres exist and finish the first
     * launch.
     */
    @Override
    public void onEnable() {
        if (!mRegistrationObsolete) {
            if (mFavoriteGenresChanged) {
                onMenuDrawerClosed();
            }
            else {
                getRegistrationStatus();
            }

            if (mAlreadyEnabled) {
                if (genresSelected()) {
                    firstLaunchComplete();
                }
                else {
                    // No genres yet on a later enable, so the picker opens together with an
                    // explanatory dialog.
                    displayGenres(false,"Select one or more genres to customize your audio expierience!");
                }
            }
            else {
                mAlreadyEnabled = true;
                startMonitoringAppPreferences();
                startMonitoringNetworkConnectivity();
                // The status host is resolved through MainActivity like every other query URL
                // here.
                NetworkStatusMonitor.getInstance().startMonitoring(MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileStatusQuery)));
            }
        }
    }

    /**
     * Menu items are removed on every disable, but monitoring, genre polling, the player and the
     * stored lyrics and topic are released only when the activity is finishing.
     */
    @Override
    public void onDisable() {
        unconfigureNavigationMenu();

        if (getMainActivity().isFinishing()) {
            NetworkStatusMonitor.getInstance().stopMonitoring();
            // A null query is handed to the base class's genre polling in place of a semicolon
            // genre string.
            pollGenres(null);
            stopMonitoringAppPreferences();
            getMainActivity().onStreamingButtonPressed(null);
            LocalModel.setLyrics(null);
            LocalModel.setStreamCurrentTopicUpdate(null);
            stopMonitoringNetworkConnectivity();
        }
    }

    /**
     * Tears down the banner and all downloads, then reinitializes the downloader with the
     * finishing flag and clears the player's song.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unloadMoPubBanner();
        StreamTopicDownloader.StopAll();
        StreamTopicDownloader.Initialize(true, getMainActivity().isFinishing());
        getMainActivity().onStreamingButtonPressed(null);
    }

    private boolean isStreamButtonStopped() {
        return ((Integer)mStream.getTag() == STREAM_STOPPED);
    }

    /**
     * Resetting the failure count means a later recovery from poor connectivity won't press Play
     * on the user's behalf, since playbackLimited does so only after failures.
     */
    private void stopStreamButton() {
        mPlaybackStartingFailures = 0;
        stopStreamLimitPlaybackManager();
        stopStream();
    }

    private void setStreamButtonStopped() {
        mStream.setText(getMainActivity().getResources().getString(R.string.icon_play_big));
        mStream.setTag(STREAM_STOPPED);
    }

    private boolean isStreamButtonStarted() {
        return ((Integer) mStream.getTag() == STREAM_STARTED);
    }

    /**
     * Each Play starts a new session: skip count and failures reset, an interstitial is requested
     * for AD_USAGE, and the 30-minute limit timer restarts before the stream.
     */
    private void startStreamButton() {
        mSkipCount = 0;
        mPlaybackStartingFailures = 0;

        loadMoPubInterstitial();
        startStreamLimitPlaybackManager();
        startStream();
    }

    private void setStreamButtonStarted() {
        mStream.setText(getMainActivity().getResources().getString(R.string.icon_stop_big));
        mStream.setTag(STREAM_STARTED);
    }

    /**
     * Returns whether a skip may happen now; outside AD_USAGE it mirrors the skip view's state,
     * inside it also spends one of the per-session skips or shows the limit dialog.
     */
    private boolean canSkip() {
        boolean canSkip = isSkipEnabled();

        // With STREAM_LIMIT_SKIPS_PER_SESSION at 3, counts 0, 1 and 2 pass and become 1, 2 and 3;
        // at 3 the skip is refused.
        if (canSkip && !LocalModel.getIsPulseTVApp() && (mRegistration != null ? General.getText(mRegistration, "status_code").equals("AD_USAGE") : false)) {
            canSkip = mSkipCount < STREAM_LIMIT_SKIPS_PER_SESSION;

            if (canSkip) {
                mSkipCount++;
            }
            else {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                mAlertDialog = new AlertDialog.Builder(getMainActivity()).create();
                mAlertDialog.setMessage(String.format(Locale.US, "The free version of %s supports %d skips for each streaming music session.", getMainActivity().getResources().getString(R.string.app_name), STREAM_LIMIT_SKIPS_PER_SESSION));
                mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getMainActivity().getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialog.dismiss();
                    }
                });
                mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mAlertDialog.dismiss();
                    }
                });
                // Message gravity is set only after show, because the dialog's message view exists
                // once the dialog is shown.
                mAlertDialog.show();

                ((TextView)mAlertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
        }

        return canSkip;
    }

    private boolean isSkipDisabled() {
        return ((Integer)mSkip.getTag() == SKIP_DISABLED);
    }

    /**
     * Only an enabled skip gets disabled, so the fade-out runs once per change.
     */
    private void setSkipDisabled() {
        if (isSkipEnabled()) {
            mSkip.setTag(SKIP_DISABLED);
            General.fadeViewOut(mSkip, VIEW_FADE_OUT_MILLIS, true);
        }
    }

    private boolean isSkipEnabled() {
        return ((Integer)mSkip.getTag() == SKIP_ENABLED);
    }

    /**
     * Skip appears only when a cached topic exists or the downloader can peek at a downloaded one.
     */
    private void setSkipEnabled() {
        if (isSkipDisabled() && ((mConfirmedTopicsList != null && mConfirmedTopicsList.size() > 0) || getNextDownloadedConfirmedTopic(true) != null)) {
            mSkip.setTag(SKIP_ENABLED);
            General.fadeViewIn(null, mSkip, VIEW_FADE_IN_MILLIS, true);
        }
    }

    /**
     * Reads the activity-private preferences; true until firstLaunchComplete records otherwise.
     */
    private boolean isFirstLaunch() {
        return getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(getMainActivity().getPackageName() + FIRST_LAUNCH_1, true);
    }

    /**
     * The finally block records completion even if the menu nudge throws; commit writes
     * synchronously, so the first-launch flow is not shown again after this returns.
     */
    private void firstLaunchComplete() {
        if (isFirstLaunch()) {
            try {
                showFirstLaunchMenu(0);
            }
            finally {
                SharedPreferences.Editor firstLaunch = getMainActivity().getPreferences(Context.MODE_PRIVATE).edit();

                firstLaunch.putBoolean(getMainActivity().getPackageName() + FIRST_LAUNCH_1, false);
                firstLaunch.commit();
            }
        }
    }

    /**
     * On first launch shows the intro web page full-screen without an action bar, using intro_url,
     * else help_url, else a built-in default; after the first launch it re-runs onEnable instead.
     */
    private void processFirstLaunch() {
        if (isFirstLaunch()) {
            //
            // set show web app mode
            //
            Bundle data = new Bundle();

            data.putString("show_action_bar", String.valueOf(false));
            data.putString("open_external", String.valueOf(false));
            if (mRegistration != null) {
                data.putString("url", General.getText(mRegistration, "intro_url", General.getText(mRegistration, "help_url", "https://account.example/intro")));
            }
            else {
                data.putString("url", "https://account.example/intro");
            }
            getMainActivity().displayWebViewFragment(data);
        }
        else {
            onEnable();
        }
    }




    /**
     * Asks the activity for an interstitial only in AD_USAGE with a non-empty interstitial_ad_id;
     * any failure is swallowed so Play still goes ahead.
     */
    public void loadMoPubInterstitial() {
        if (mRegistration != null ? General.getText(mRegistration, "status_code").equals("AD_USAGE") : false) {
            try {
                String adUnitId = General.getText(mRegistration, "interstitial_ad_id");

                if (!TextUtils.isEmpty(adUnitId)) {
                    String keywords = General.getText(mRegistration, "interstitial_keywords");

                    getMainActivity().loadMoPubInterstitial(adUnitId, keywords);
                }
            } catch (Exception ex) {
                //
            }
        }
    }

    /**
     * Configures the banner from the registration's banner_ad_id and optional keywords, listens
     * for its events, and loads it once the MoPub SDK is initialized; without an ad unit id
     * nothing happens.
     */
    private void loadMoPubBanner() {
        try {
            String adUnitId = General.getText(mRegistration, "banner_ad_id");

            if (!TextUtils.isEmpty(adUnitId)) {
                mMoPubView.setAdUnitId(adUnitId);

                String keywords = General.getText(mRegistration, "banner_keywords");

                if (!TextUtils.isEmpty(keywords)) {
                    mMoPubView.setKeywords(keywords);
                }
                mMoPubView.setBannerAdListener(this);

                final SdkInitializationListener initSdkListener = new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {
                        mMoPubView.loadAd();
                    }
                };

                // load right away if the MoPub SDK is already initialized, otherwise once it is
                if (MoPub.isSdkInitialized()) {
                    // Already initialized, so the ad loads directly through the same listener that
                    // the initialization path uses.
                    initSdkListener.onInitializationFinished();
                }
                else {
                    // SDK initialization is configured with the banner ad unit id and loads the ad
                    // from its completion callback.
                    SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).build();
                    MoPub.initializeSdk(getMainActivity(), sdkConfiguration, initSdkListener);
                }
            }
        }
        catch (Exception ex) {
            //
        }
    }

    /**
     * Called from onDestroy and when the registration leaves AD_USAGE; does nothing before the
     * view exists.
     */
    private void unloadMoPubBanner() {
        if (mMoPubView != null) {
            mMoPubView.destroy();
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        //
    }

    /**
     * Banner failures surface only as a toast in debug mode.
     */
    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        if (showDebugInformation()) {
            getMainActivity().showToast(String.format("MoPub Banner:\r\n\r\n%s\r\n\r\n%s", banner.getAdUnitId(), errorCode.toString()), true);
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        //
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        //
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        //
    }




    /**
     * Posts the stored purchases to the purchase query URL; the answer comes back through
     * onPurchasesVerified or onPurchasesException.
     */
    private void verifyPurchases(String purchases) {
        PurchasesModelAdapter modelAdapter = new PurchasesModelAdapter(this);
        String url = MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobilePurchaseQuery));

        modelAdapter.post(url, purchases);
    }

    /**
     * Verified purchases come back as a registration document and are processed with
     * purchasesVerified true, so a -1 status there cannot start a second verification.
     */
    @Override
    public void onPurchasesVerified(String result) {
        if (result != null) {
            processRegistrationStatusResult(result, true);
        }
    }

    /**
     * On failure the current registration is reprocessed as already verified, which for the -1
     * status that led here opens the account page; with no registration it falls to
     * registrationStatusIssues.
     */
    @Override
    public void onPurchasesException(Exception ex) {
        processRegistrationStatusResult(mRegistration != null ? mRegistration.toString() : null, true);
    }




    /**
     * Rebuilds the menu at once from the previous registration when one exists, then requests a
     * fresh status whose answer arrives in onRegistrationStatusResult or
     * onRegistrationStatusException.
     */
    private void getRegistrationStatus() {
        if (mLastRegistration != null) {
            configureNavigationMenu();
        }
        RegistrationStatusModelAdapter modelAdapter = new RegistrationStatusModelAdapter(this);
        String url = MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileRegistrationStatusQuery));

        modelAdapter.get(url);
    }

    /**
     * Menu subtitle: status_code with underscores turned into spaces and title-cased, replaced by
     * description when present; a failure in either step keeps the earlier value, which may be
     * null.
     */
    private String registrationStatusCodeTitle() {
        String statusCodeTitle = null;

        try {
            statusCodeTitle = General.getTitleCaseText(General.getText(mRegistration, "status_code", statusCodeTitle).replaceAll("_", " "));
        }
        catch (Exception ex) {
            // do nothing
        }
        try {
            statusCodeTitle = General.getText(mRegistration, "description", statusCodeTitle);
        }
        catch (Exception ex) {
            // do nothing
        }

        return statusCodeTitle;
    }

    /**
     * Account page URL with a subscriptions-supported flag appended after '?' or '&' depending on
     * whether the URL already has a query; null without a registration or url.
     */
    private String registrationAccountURL() {
        String registrationURL = null;

        JSONObject registration = mRegistration;

        try {
            if (registration != null) {
                registrationURL = General.getText(mRegistration, "url");

                if (!TextUtils.isEmpty(registrationURL)) {
                    registrationURL = String.format("%s%sgoogle_play_subscriptions=%b", registrationURL, registrationURL.contains("?") ? "&" : "?", getMainActivity().subscriptionsSupported());
                }
            }
        }
        catch (Exception ex) {
            // do nothing
        }

        return registrationURL;
    }

    /**
     * Treats an unchanged status code as already handled; otherwise, including the first pass,
     * loads song timing and genres, which drive the rest of startup.
     */
    private void registrationStatusConfirmed() {
        configureNavigationMenu();

        if (mRegistration != null && mLastRegistration != null) {
            mRegistrationAlreadyConfirmed = General.getText(mRegistration, "status_code").equals(General.getText(mLastRegistration, "status_code"));
        }

        if (!mRegistrationAlreadyConfirmed) {
            mRegistrationAlreadyConfirmed = true;

            getSongTiming();
            getGenres();
        }
    }

    /**
     * Account required: pick up cached genres if none are set, stop playback, open the account web
     * page with branding and ad-support info, and hide the busy indicator half a second later.
     */
    private void registrationStatusAccount() {
        mRegistrationAlreadyConfirmed = false;

        if (!genresSelected()) {
            onGenresResult(LocalModel.getAvailableGenres(), true, false);
        }
        stopStream();

        Bundle data = new Bundle();

        data.putString("url", registrationAccountURL());
        if (mRegistration != null) {
            data.putString("branding_url", General.getText(mRegistration, "in_app_branding_url"));
            data.putBoolean("supports_ads", Boolean.valueOf(General.getText(mRegistration, "supports_ads", String.valueOf(false))));
        }

        getMainActivity().displayRegistrationStatusWebFragment(data);

        // delay hiding progress bar
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BusyView.Hide();
            }
        }, 500);
    }


    /**
     * Obsolete app: blocks later enables, stops playback, and shows a dialog whose OK and cancel
     * both leave through back navigation.
     */
    private void registrationStatusObsolete() {
        mRegistrationAlreadyConfirmed = false;
        mRegistrationObsolete = true;

        stopStream();

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        mAlertDialog = new AlertDialog.Builder(getMainActivity()).create();
        mAlertDialog.setMessage(getMainActivity().getResources().getString(R.string.app_replace));
        mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getMainActivity().getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
                getMainActivity().onBackPressed();
            }
        });
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mAlertDialog.dismiss();
                getMainActivity().onBackPressed();
            }
        });
        mAlertDialog.show();

        ((TextView)mAlertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);

        // delay hiding progress bar
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BusyView.Hide();
            }
        }, 500);
    }

    /**
     * Without network shows the general connection error; with network carries on as confirmed,
     * using whatever registration is held.
     */
    private void registrationStatusIssues() {
        mRegistrationAlreadyConfirmed = false;
        configureNavigationMenu();


        if (!LocalModel.isNetworkConnected()) {
            getMainActivity().onGeneralConnectionErrorDialog();

            // delay hiding progress bar
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BusyView.Hide();
                }
            }, 500);
        }
        else {
            registrationStatusConfirmed();
        }
    }

    /**
     * Stores the raw result as the cached status, shifts mRegistration into mLastRegistration, and
     * dispatches on the integer status: 0 confirmed, -1 account after an optional purchase check,
     * -99 obsolete. A missing status counts as 0, while unparsable JSON, a non-numeric status or
     * any other value falls through to registrationStatusIssues.
     */
    private void processRegistrationStatusResult(String result, boolean purchasesVerified) {
        if (result != null) {
            try {
                LocalModel.setRegistrationStatus(result);
                mLastRegistration = mRegistration;
                mRegistration = new JSONObject(result);

                String status = General.getText(mRegistration, "status", String.valueOf(0));

                if (Integer.valueOf(status) == 0) {
                    registrationStatusConfirmed();
                    return;
                }
                else if (Integer.valueOf(status) == -1) {
                    // For -1, unless already verified or the status code is SUBSCRIBED, stored
                    // purchases that aren't an empty array are sent for verification first, and
                    // that answer re-enters this method.
                    if (!purchasesVerified && !General.getText(mRegistration, "status_code").equals("SUBSCRIBED")) {
                        String purchases = LocalModel.getPurchases();

                        if (purchases != null && !purchases.contains("[]")) {
                            verifyPurchases(purchases);
                            return;
                        }
                    }
                    registrationStatusAccount();
                    return;
                }
                else if (Integer.valueOf(status) == -99) {
                    registrationStatusObsolete();
                    return;
                }
            }
            catch (Exception ex) {
                // do nothing; - cascade to issues
            }
        }

        registrationStatusIssues();
    }

    /**
     * A null body is ignored rather than treated as an error.
     */
    @Override
    public void onRegistrationStatusResult(String result) {
        if (result != null) {
            processRegistrationStatusResult(result, false);
        }
    }

    /**
     * A network failure falls back to the last cached registration; with no cache the value is
     * null and leads to registrationStatusIssues.
     */
    @Override
    public void onRegistrationStatusException(Exception ex) {
        // check for cached value
        processRegistrationStatusResult(LocalModel.getRegistrationStatus(), false);
    }




    /**
     * Reads both offsets from LocalModel with "1", meaning no offset, as the default; a
     * non-numeric stored value throws out of this method.
     */
    private void getSongTiming() {
        mSongStartOffset = Integer.valueOf(LocalModel.getSongStartOffset(String.valueOf(1)));
        mSongEndOffset = Integer.valueOf(LocalModel.getSongEndOffset(String.valueOf(1)));
    }




    /**
     * Posts the genre picker to the next main-loop turn and shows the message dialog now;
     * genreLimit tells the picker whether the one-genre limit applies.
     */
    private void displayGenres(boolean genreLimit, String message) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();

                data.putBoolean("genre_limit", genreLimit);
                getMainActivity().displayStreamSwitchingGenresFragment(data, false);
            }
        });

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new AlertDialog.Builder(getMainActivity()).create();
        mAlertDialog.setMessage(message);
        mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getMainActivity().getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK cancels instead of dismissing, so the cancel listener below runs for both
                // ways of closing.
                mAlertDialog.cancel();
            }
        });
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mAlertDialog.dismiss();

                // On first launch, 2.5 seconds after the dialog closes a scroll hint appears if
                // still no genre is selected.
                if (isFirstLaunch()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!genresSelected()) {
                                getMainActivity().showToast("Scroll down for more genres..", true);
                            }
                        }
                    }, 2500);
                }
            }
        });
        mAlertDialog.show();

        ((TextView)mAlertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }

    /**
     * Persists the favourites at once but defers the optional onEnable and the clearing of
     * mFavoriteGenresChanged to a posted runnable, so a FAVORITE_GENRES change seen before that
     * runnable runs is discarded; silently skips onEnable.
     */
    private void setFavoriteGenres(JSONArray data, boolean silently) {
        LocalModel.setFavoriteGenres(data.toString());

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!silently) {
                    onEnable();
                }
                mFavoriteGenresChanged = false;
            }
        });

    }

    /**
     * If the stored available-genre list already holds objects, the favourites are returned
     * unchanged; if reading its first object fails, the favourites are taken as labels, each is
     * mapped to the topic of the available genre with that label, and the result is saved
     * non-silently, which re-runs onEnable.
     */
    private JSONArray convertFavoriteGenres(JSONArray availableGenres, JSONArray favoriteGenres) {
        try {
            //
            // attempt to parse availableGenres as an array of JSON objects
            //
            new JSONArray(LocalModel.getAvailableGenres()).getJSONObject(0);

            return favoriteGenres;
        }
        catch (JSONException ex) {
            //
            // transform genre labels to genre topics
            //
            JSONArray favoriteGenres2 = new JSONArray();

            try {
                // The result follows the available-genre order and a matched favourite is removed
                // so each label is used once; favourites Jazz, Rock against available Rock then
                // Jazz give their topics in Rock, Jazz order.
                for (int availableGenreIndex = 0; availableGenreIndex < availableGenres.length(); availableGenreIndex++) {
                    JSONObject availableGenre = availableGenres.getJSONObject(availableGenreIndex);

                    for (int favoriteGenreIndex = 0; favoriteGenreIndex < favoriteGenres.length(); favoriteGenreIndex++) {
                        if (favoriteGenres.getString(favoriteGenreIndex).equals(General.getText(availableGenre, "label"))) {
                            // treat favorites as string here
                            favoriteGenres2.put(General.getText(availableGenre, "topic"));

                            favoriteGenres.remove(favoriteGenreIndex);
                            break;
                        }
                    }
                }
                favoriteGenres = favoriteGenres2;

                setFavoriteGenres(favoriteGenres2, false);
            }
            catch (Exception ex2) {
                // do nothing
            }
        }
        catch (Exception ex) {
            // do nothing
        }

        return favoriteGenres;
    }

    /**
     * Genres count as selected when the comma string is non-empty.
     */
    private boolean genresSelected() {
        return !TextUtils.isEmpty(mCommaDelimitedGenres);
    }

    /**
     * Shows the cached list first so the screen can proceed without waiting, then requests the
     * current list, which arrives with cachedValue false.
     */
    private void getGenres() {
        // display cached genre list if available
        onGenresResult(LocalModel.getAvailableGenres(), true, false);

        GenresModelAdapter modelAdapter = new GenresModelAdapter(this);
        String url = MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileGenresQuery));

        modelAdapter.get(url);
    }

    /**
     * Matches favourites against the available genres to build a semicolon query of genre:topic
     * terms for polling and a comma list of topics, trims stale favourites, and for fresh or
     * user-updated results applies the AD_USAGE rules and starts or stops streaming; a cached call
     * with updated false only computes and starts polling.
     */
    @Override
    public void onGenresResult(String result, boolean cachedValue, boolean updated) {
        //
        // MAMS found, process genres
        //
        try {
            StringBuilder commaDelimitedGenres = new StringBuilder();

            // A null result skips all genre matching but still reaches the save and event steps at
            // the end.
            if (result != null) {
                JSONArray availableGenres = new JSONArray(result);
                String favoriteGenresString = LocalModel.getFavoriteGenres();
                JSONArray favoriteGenres = null;

                // No stored favourites yet, so an empty array is saved silently as the starting
                // selection.
                if (favoriteGenresString == null) {
                    favoriteGenres = new JSONArray();
                    setFavoriteGenres(favoriteGenres, true);
                }
                else {
                    favoriteGenres = new JSONArray(favoriteGenresString);

                    if (!cachedValue) {
                        favoriteGenres = convertFavoriteGenres(availableGenres, favoriteGenres);
                    }
                }
                StringBuilder semicolinDelimitedGenres = new StringBuilder();

                // Example: available rock, jazz, pop with favourites pop, rock build
                // genre:rock;genre:pop and rock,pop, and leave no unmatched favourites.
                if (favoriteGenres.length() > 0) {
                    for (int availableGenreIndex = 0; availableGenreIndex < availableGenres.length(); availableGenreIndex++) {
                        String genre = null;

                        // Each available entry may be an object with a topic field or a plain
                        // string; both forms are accepted.
                        try {
                            //
                            // attempt to parse the genre as a JSONObject
                            //
                            JSONObject availableGenreObject = availableGenres.getJSONObject(availableGenreIndex);

                            genre = General.getText(availableGenreObject, "topic");
                        }
                        catch (JSONException ex) {
                            //
                            // parse genre as a string
                            //
                            genre = availableGenres.getString(availableGenreIndex);
                        }
                        for (int favoriteGenreIndex = 0; favoriteGenreIndex < favoriteGenres.length(); favoriteGenreIndex++) {
                            String genre2 = favoriteGenres.getString(favoriteGenreIndex);

                            if (genre.equals(genre2)) {
                                //
                                // add genre to URL query (semicolin delimited)
                                //
                                if (semicolinDelimitedGenres.length() == 0) {
                                    semicolinDelimitedGenres.append(String.format("genre:%s", genre));
                                }
                                else {
                                    semicolinDelimitedGenres.append(String.format(";genre:%s", genre));
                                }

                                //
                                // add genre to comma delimited string
                                //
                                if (commaDelimitedGenres.length() == 0) {
                                    commaDelimitedGenres.append(String.format("%s", genre));
                                }
                                else {
                                    commaDelimitedGenres.append(String.format(",%s", genre));
                                }

                                // Removing a matched favourite makes duplicates count once and
                                // leaves only favourites with no available genre.
                                favoriteGenres.remove(favoriteGenreIndex);
                                break;
                            }
                        }
                    }

                    //
                    // clear orphanned genres
                    //
                    try {
                        // Unmatched favourites are removed from the stored list, which is saved
                        // silently; favoriteGenres then holds the full stored list, whose size the
                        // AD_USAGE check below reads.
                        JSONArray cachedFavoriteGenres = new JSONArray(LocalModel.getFavoriteGenres());

                        if (favoriteGenres.length() > 0) {
                            for (int invalidFavoriteGenreIndex = 0; invalidFavoriteGenreIndex < favoriteGenres.length(); invalidFavoriteGenreIndex++) {
                                for (int cachedFavoriteGenreIndex = 0; cachedFavoriteGenreIndex < cachedFavoriteGenres.length(); cachedFavoriteGenreIndex++) {
                                    if (favoriteGenres.getString(invalidFavoriteGenreIndex).equals(cachedFavoriteGenres.getString(cachedFavoriteGenreIndex))) {
                                        //
                                        // orphan remaining genres
                                        //
                                        cachedFavoriteGenres.remove(cachedFavoriteGenreIndex);
                                        break;
                                    }
                                }
                            }
                            setFavoriteGenres(cachedFavoriteGenres, true);
                        }
                        favoriteGenres = cachedFavoriteGenres;
                    }
                    catch (Exception ex) {
                        // do nothing
                    }
                }

                // Only a fresh network result or a user change alters mCommaDelimitedGenres, the
                // downloader's genres and the ad state.
                if (!cachedValue || updated) {
                    mCommaDelimitedGenres = commaDelimitedGenres.toString();

                    // track current genre configuration
                    StreamTopicDownloader.SetGenres(mCommaDelimitedGenres);

                    if (mRegistration != null ? General.getText(mRegistration, "status_code").equals("AD_USAGE") : false) {
                        //
                        // first or reset to ad usage licensed state
                        //
                        if (!(mLastRegistration != null ? General.getText(mLastRegistration, "status_code").equals("AD_USAGE") : false)) {
                            // Entering AD_USAGE from any other status stops playback once;
                            // updating mLastRegistration keeps this from repeating.
                            mLastRegistration = mRegistration;

                            // stop streaming for first entry or reset to ad usage licensed state
                            stopStream();
                        }

                        // load ads
                        loadMoPubBanner();

                        //
                        // ads enabled
                        //
                        if (LocalModel.getIsPulseTVApp()) {
                            // In the alternate variant the genre limit is not enforced; only a
                            // missing selection starts the first-launch flow.
                            if (!genresSelected()) {
                                processFirstLaunch();
                            }
                        }
                        else {
                            // More than one favourite in the free tier clears all of them and the
                            // query, so with two favourites the count drops to 0 and the one-genre
                            // picker appears.
                            if (favoriteGenres.length() > 1) {
                                commaDelimitedGenres.setLength(0);
                                mCommaDelimitedGenres = commaDelimitedGenres.toString();

                                // track current genre configuration
                                StreamTopicDownloader.SetGenres(mCommaDelimitedGenres);

                                semicolinDelimitedGenres.setLength(0);
                                favoriteGenres = new JSONArray();
                                setFavoriteGenres(favoriteGenres, true);
                            }

                            if (favoriteGenres.length() != 1) {
                                displayGenres(true, String.format("The free version of %s is limited to the selection of only one genre.", getMainActivity().getResources().getString(R.string.app_name)));
                            }
                        }
                    }
                    else {
                        //
                        // ads disabled
                        //
                        if (genresSelected() && mStreamStarting) {
                            // Without ads, streaming starts automatically when genres exist and
                            // mStreamStarting is still set.
                            startStream();
                        }

                        // Leaving AD_USAGE unloads the banner and invites picking more genres;
                        // updating mLastRegistration makes this happen once.
                        if (mLastRegistration != null ? General.getText(mLastRegistration, "status_code").equals("AD_USAGE") : false) {
                            mLastRegistration = mRegistration;

                            // unload ads
                            unloadMoPubBanner();

                            displayGenres(false, "You may select more than one genre to further customize your audio experience!");
                        }
                        else {
                            if (!genresSelected()) {
                                processFirstLaunch();
                            }
                        }
                    }

                    // delay hiding progress bar
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BusyView.Hide();
                        }
                    }, 500);
                }

                // Polling by genre starts only when at least one genre matched.
                if (!TextUtils.isEmpty(semicolinDelimitedGenres)) {
                    // track current genre polling query
                    pollGenres(semicolinDelimitedGenres.toString());
                }
            }

            // Fresh lists are cached for the next startup and for later calls to
            // convertFavoriteGenres.
            if (!cachedValue) {
                LocalModel.setAvailableGenres(result);
            }

            // User-driven changes report the comma list to the activity's event tracking.
            if (updated) {
                // inform data tracker of genre change
                getMainActivity().eventStreamSwitchingSelectGenres(commaDelimitedGenres.toString());
            }
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            }
            catch (Exception ex2) {
                // do nothing
            }
        }
    }

    @Override
    public void onGenresException(Exception ex) {
        //
    }




    /**
     * A downloaded topic is taken from the downloader, not peeked, and played on the next loop
     * turn; otherwise the startup query asks for a live topic with the start offset in seconds, so
     * offset 1 sends 0.0 and offset 3 sends 30.0.
     */
    private void getStartup() {
        TopicUpdate nextConfirmedTopic = getNextDownloadedConfirmedTopic(false);

        if (nextConfirmedTopic != null) {
            final TopicUpdate confirmedTopic = nextConfirmedTopic;

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    playConfirmedTopic(confirmedTopic);
                }
            });
        }
        else {
            StartupModelAdapter modelAdapter = new StartupModelAdapter(this);
            String url = MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileStartupQuery));

            modelAdapter.get(url, mSongStartOffset == 1 ? String.valueOf(0.0) : String.valueOf((double)((mSongStartOffset - 1) * 15)), mCommaDelimitedGenres);
        }
    }

    /**
     * Plays the returned topic only while still starting, and only if after the end offset it has
     * at least 30 seconds left and isn't in the recent history; anything else, a parse error
     * included, routes to onStartupException, which hands playback to polled confirmations.
     */
    @Override
    public void onStartupResult(String result) {
        //
        // current topic found, process topic
        //
        if (mStreamStarting) {
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject confirmedTopic = new JSONObject(result);
                    // Arguments follow cloneTopic's order; native times, audio JSON and the
                    // downloaded flag stay empty because the startup answer carries none.
                    TopicUpdate nextConfirmedTopic = new TopicUpdate(confirmedTopic.getString("domain"), confirmedTopic.getString("level"), confirmedTopic.getString("code"), confirmedTopic.getBoolean("commercial_free"), null, confirmedTopic.getString("start_time"), null, confirmedTopic.getString("end_time"), false, confirmedTopic.getString("key"), confirmedTopic.getString("value"), confirmedTopic.getString("audio_id"), null, false, confirmedTopic.getString("playlist_id"));

                    // secondsLeft is the offset-adjusted end minus
                    // now, both as epoch seconds.
                    long secondsLeft = (Long.valueOf(applyAbsoluteEndOffset(nextConfirmedTopic).mEndTime) - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

                    // Example: end 1000 with end offset 2 becomes 985; at now 960 only 25 seconds
                    // remain, under the 30-second minimum, so the topic is rejected.
                    if (secondsLeft >= PLAYBACK_STARTING_SECONDS * 2 && !hasSongPlayedRecently(nextConfirmedTopic.mAudioId)) {
                        playConfirmedTopic(nextConfirmedTopic);
                        return;
                    }
                    else if (showDebugInformation()) {
                        if (secondsLeft < PLAYBACK_STARTING_SECONDS * 2) {
                            getMainActivity().showToast("Selected audio has less than 30 seconds remaining - polling for next..", true);
                        }
                        else {
                            getMainActivity().showToast("Selected audio has played recently - polling for next..", true);
                        }
                    }
                } catch (Exception ex) {
                    //
                }
            }
            //
            // trigger auto retry
            //
            onStartupException(new Exception());
        }
    }

    /**
     * Leaving starting mode lets onTopicUpdated play the next polled confirmation directly.
     */
    @Override
    public void onStartupException(Exception ex) {
        //
        // current topic unavailable, try polling for next updated topic
        //
        mStreamStarting = false;
    }




    /**
     * Resets coming from the polling base class take the hard-reset path.
     */
    @Override
    protected void onTopicReset(TopicReset topicReset) {
        onTopicReset(topicReset, true);
    }

    /**
     * A reset may trim the live current song or, failing that, drops the station's cached topic
     * and stops any download for the reset's audio id.
     */
    protected void onTopicReset(TopicReset topicReset, boolean hardReset) {
        try {
            //
            // Process Genre, Station and partial topic updates
            //
            if (!mStreamStarting && getMainActivity().isFragmentStreaming()) {
                TopicUpdate nextConfirmedTopic = applyAbsoluteEndOffset(topicReset);

                // Trimming needs a live current topic on the same station and a reset start that
                // lies strictly between the current start and end and has already passed.
                if (mCurrentConfirmedTopic != null && !mCurrentConfirmedTopic.mDownloaded && nextConfirmedTopic.mStationCode.equals(mCurrentConfirmedTopic.mStationCode) && Long.valueOf(nextConfirmedTopic.mStartTime) < Long.valueOf(mCurrentConfirmedTopic.mEndTime) && Long.valueOf(nextConfirmedTopic.mStartTime) > Long.valueOf(mCurrentConfirmedTopic.mStartTime) && Long.valueOf(nextConfirmedTopic.mStartTime) < TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) {
                    // A reset within the same playlist ends any pending soft-reset fallback, whose
                    // delayed skip checks mTopicSoftReset.
                    if (nextConfirmedTopic.mPlaylistId.equals(mCurrentConfirmedTopic.mPlaylistId)) {
                        mTopicSoftReset = false;
                    }

                    // Trimming happens only when no switch is pending; startPlaybackCountdown then
                    // promotes the trimmed clone to current and clears mNextConfirmedTopic again.
                    if (mNextConfirmedTopic == null) {
                        mNextConfirmedTopic = cloneTopic(mCurrentConfirmedTopic);
                        mNextConfirmedTopic.mEndTime = nextConfirmedTopic.mStartTime;
                        mNextConfirmedTopic.mEndTimeWasTrimmed = true;
                        startPlaybackCountdown();

                        if (showDebugInformation()) {
                            getMainActivity().showToast("Current Topic RESET: Duration (trimmed)", true);
                        }

                        return;
                    }
                }
            }

            removeExistingStationTopic(topicReset);

            // abort active audio download task for audio id
            StreamTopicDownloader.Stop(topicReset.mAudioId);
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }

    /**
     * Soft reset of the playing live station and playlist: prefer a cached topic from the same
     * station with a higher playlist id, else show standby and skip after 5 seconds unless a
     * replacement arrived; other stations take the hard-reset path, and when not streaming the
     * cached entry is just dropped.
     */
    @Override
    protected void onTopicSoftReset(TopicReset topicReset) {
        try {
            //
            // Process Genre, Station and partial topic updates
            //
            if (!mStreamStarting && getMainActivity().isFragmentStreaming()) {
                if (mCurrentConfirmedTopic != null && !mCurrentConfirmedTopic.mDownloaded && topicReset.mStationCode.equals(mCurrentConfirmedTopic.mStationCode) && topicReset.mPlaylistId.equals(mCurrentConfirmedTopic.mPlaylistId)) {
                    mTopicSoftReset = true;

                    TopicUpdate nextConfirmedTopicForStation = getNextConfirmedTopicForStation(mCurrentConfirmedTopic);

                    if (nextConfirmedTopicForStation != null) {
                        processConfirmedTopic(nextConfirmedTopicForStation);
                    }
                    else {
                        initializeNowPlaying();

                        // skipPlayback will be attempted after 5 seconds, if no replacement is found
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The assignment in the call clears the flag and passes false, so
                                // this counts as an automatic skip.
                                if(mTopicSoftReset) {
                                    // attempt to replace stream with another suitable audio
                                    skipPlayback(mTopicSoftReset = false);
                                }
                            }
                        }, 5000);
                    }
                }
                else {
                    //
                    // Delegate Station Reset
                    //
                    onTopicReset(topicReset, false);
                }
            }
            else {
                removeExistingStationTopic(topicReset);
            }
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }



    /**
     * Decides what a confirmation means for the current song: the same audio updates its times; a
     * different audio starting nearer the current end than its start may trim the current end;
     * otherwise the new audio replaces it at once. Cases not handled above fall through to caching
     * and possibly downloading.
     */
    private void processConfirmedTopic(TopicUpdate confirmedTopic) {
        try {
            TopicUpdate nextConfirmedTopic = applyAbsoluteEndOffset(confirmedTopic);

            if (mCurrentConfirmedTopic != null && !mCurrentConfirmedTopic.mDownloaded && nextConfirmedTopic.mStationCode.equals(mCurrentConfirmedTopic.mStationCode)) {
                // Same audio id: the clone keeps the current song but adopts the new start and
                // end, restarting the timers.
                if (nextConfirmedTopic.mAudioId.equals(mCurrentConfirmedTopic.mAudioId)) {
                    if (mNextConfirmedTopic == null){
                        mNextConfirmedTopic = cloneTopic(mCurrentConfirmedTopic);
                        mNextConfirmedTopic.mStartTime = nextConfirmedTopic.mStartTime;
                        mNextConfirmedTopic.mEndTime = nextConfirmedTopic.mEndTime;
                        startPlaybackCountdown();

                        if (showDebugInformation()) {
                            getMainActivity().showToast("Current Topic UPDATE: Duration", true);
                        }

                        return;
                    }
                }
                else {
                    // Distances in milliseconds from the new start to the current start and end;
                    // current 100 to 400 seconds with a new start at 350 give 250000 and 50000, so
                    // the trimming branch is taken.
                    long topicStartToStartTimeDuration = Math.abs(TimeUnit.SECONDS.toMillis(Long.valueOf(nextConfirmedTopic.mStartTime)) - TimeUnit.SECONDS.toMillis(Long.valueOf(mCurrentConfirmedTopic.mStartTime)));
                    long topicStartToEndTimeDuration = Math.abs(TimeUnit.SECONDS.toMillis(Long.valueOf(nextConfirmedTopic.mStartTime)) - TimeUnit.SECONDS.toMillis(Long.valueOf(mCurrentConfirmedTopic.mEndTime)));

                    if (topicStartToStartTimeDuration >= topicStartToEndTimeDuration && !mTopicSoftReset) {
                        // Trims only when the new start lies strictly inside the current topic,
                        // has already passed and no switch is pending; otherwise nothing happens
                        // here and the topic is cached below.
                        if (Long.valueOf(nextConfirmedTopic.mStartTime) < Long.valueOf(mCurrentConfirmedTopic.mEndTime) && Long.valueOf(nextConfirmedTopic.mStartTime) > Long.valueOf(mCurrentConfirmedTopic.mStartTime) && Long.valueOf(nextConfirmedTopic.mStartTime) < TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) && mNextConfirmedTopic == null) {
                            mNextConfirmedTopic = cloneTopic(mCurrentConfirmedTopic);
                            mNextConfirmedTopic.mEndTime = nextConfirmedTopic.mStartTime;
                            mNextConfirmedTopic.mEndTimeWasTrimmed = true;
                            startPlaybackCountdown();

                            if (showDebugInformation()) {
                                getMainActivity().showToast("Current Topic UPDATE: Duration (trimmed)", true);
                            }
                        }
                    }
                    else {
                        if (mNextConfirmedTopic == null) {
                            // During a soft reset a waiting downloaded topic takes priority, so
                            // this confirmation is dropped without caching.
                            if (mTopicSoftReset && getNextDownloadedConfirmedTopic(true) != null) {
                                return;
                            }
                            mNextConfirmedTopic = nextConfirmedTopic;
                            // Switching audio directly uses the unstaged mode; onAudioIDResult
                            // still saves the outgoing song if a soft reset is active.
                            mStageAudio = !STAGE_AUDIO;
                            getAudio(mNextConfirmedTopic, this);

                            if (showDebugInformation()) {
                                if (mTopicSoftReset) {
                                    getMainActivity().showToast("Current Topic UPDATE: Audio ID (stay on station)", true);
                                }
                                else {
                                    getMainActivity().showToast("Current Topic UPDATE: Audio ID", true);
                                }
                            }

                            return;
                        }
                    }
                }
            }
            // Separate clones go to the cache and the downloader so neither holds the same mutable
            // topic as the other.
            cacheConfirmedTopic(cloneTopic(confirmedTopic));
            downloadConfirmedTopic(cloneTopic(confirmedTopic));
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }

    /**
     * Starts a topic from scratch: enter starting mode, trim the end by the offset, fetch its
     * audio unstaged and report the switch with a duration of end minus start in seconds.
     */
    private void playConfirmedTopic(TopicUpdate confirmedTopic) {
        try {
            mStreamStarting = true;
            mNextConfirmedTopic = applyAbsoluteEndOffset(confirmedTopic);
            mStageAudio = !STAGE_AUDIO;
            getAudio(mNextConfirmedTopic, this);
            getMainActivity().eventStreamSwitchingSwitchAudio(mNextConfirmedTopic.mStationCode, mNextConfirmedTopic.mAudioId, mNextConfirmedTopic.mStartTime, String.valueOf(Long.valueOf(mNextConfirmedTopic.mEndTime) - Long.valueOf(mNextConfirmedTopic.mStartTime)), true, confirmedTopic.mDownloaded);
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }

    /**
     * Only confirmation-level updates matter, and only after startup has ended; while a song plays
     * they are analysed, otherwise the first one is played directly.
     */
    @Override
    protected void onTopicUpdated(TopicUpdate topicUpdate) {
        try {
            //
            // Process Confirmed Topic Updates
            //
            if (topicUpdate.mLevel.equals("confirmation") && !mStreamStarting) {
                if (getMainActivity().isFragmentStreaming()) {
                    processConfirmedTopic(topicUpdate);
                } else {
                    playConfirmedTopic(topicUpdate);
                }
            }
        } catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }

    /**
     * Downloaded topics replay their stored audio JSON to this fragment's onAudioIDResult on the
     * next loop turn, so the result still arrives asynchronously like a network answer; live
     * topics query the audio-id URL by station code and audio id and answer the given callback.
     */
    private void getAudio(final TopicUpdate confirmedTopic, IAudioIDModelCallback callback) {
        if (confirmedTopic.mDownloaded) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onAudioIDResult(confirmedTopic.mAudio.toString());
                }
            });
        }
        else {
            AudioIDModelAdapter modelAdapter = new AudioIDModelAdapter(callback);
            String url = MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileAudioIDQuery));

            modelAdapter.get(url, confirmedTopic.mStationCode, confirmedTopic.mAudioId);
        }
    }

    /**
     * Runs when the player reports it started: the staged previous song moves into the history,
     * artwork loads into the thumbnail and is vetted by onShouldImageBeShown, and the titles
     * appear.
     */
    private void updateAudio() {
        //
        // Upate UI
        //
        mSearching.setVisibility(android.view.View.INVISIBLE);

        if (mLastConfirmedSong != null) {
            addConfirmedSongToScrollGallery(mLastConfirmedSong);
        }
        mThumbnail.setImageResource(android.R.color.transparent);
        mThumbnail.setVisibility(android.view.View.VISIBLE);
        LocalModel.getSharedImageManager().download(General.getText(mCurrentConfirmedSong, "album_art_url"), -1, -1, mThumbnail, null, this);
        mSong.setText(General.getText(mCurrentConfirmedSong, "song_detail_track_name"));
        mSong.setVisibility(android.view.View.VISIBLE);
        mArtist.setText(General.getText(mCurrentConfirmedSong, "song_detail_artist_name"));
        mArtist.setVisibility(android.view.View.VISIBLE);
    }

    /**
     * Hands the current song to the player with a start position; a live-to-live switch on the
     * same station plays staged from 0, otherwise a downloaded topic with a start offset begins
     * partway, offset 3 giving 30000 ms. Both paths first arm the startup watchdog.
     */
    private void processAudio() {
        long position = 0;

        if (mCurrentConfirmedTopic != null && mNextConfirmedTopic != null && mCurrentConfirmedTopic.mStationCode.equals(mNextConfirmedTopic.mStationCode) && !mCurrentConfirmedTopic.mDownloaded && !mNextConfirmedTopic.mDownloaded) {
            mTopicSoftReset = false;
            startPlaybackStartingCountdown();
            getMainActivity().onStreamingButtonPressed(mCurrentConfirmedSong, 0, mStageAudio = STAGE_AUDIO);
        }
        else {
            startPlaybackStartingCountdown();
            if (mNextConfirmedTopic.mDownloaded && mSongStartOffset > 1)
            {
                position = (mSongStartOffset - 1) * 15 * 1000;
            }
            getMainActivity().onStreamingButtonPressed(mCurrentConfirmedSong, position, mStageAudio);
        }
    }

    /**
     * Ignored once the stream button is stopped or the activity is finishing; the new song JSON
     * replaces the current one after the old one is copied aside when staging or soft-resetting,
     * and playback begins only if its feed has a stream_url.
     */
    @Override
    public void onAudioIDResult(String result) {
        //
        // Current AudioId found, get current audio
        //
        try {
            if (isStreamButtonStarted() && !getMainActivity().isFinishing()) {
                if (result != null) {
                    if ((mStageAudio || mTopicSoftReset) && mCurrentConfirmedSong != null) {
                        // Copying through toString detaches the saved song from later edits to the
                        // current object.
                        mLastConfirmedSong = new JSONObject(mCurrentConfirmedSong.toString());
                    }
                    mCurrentConfirmedSong = new JSONObject(result);
                    try
                    {
                        // A default background colour is stored in the song; onShouldImageBeShown
                        // overwrites it with the artwork's dominant colour.
                        mCurrentConfirmedSong.put("background_hex_color", LocalModel.getIsPulseTVApp() ? "#" + Integer.toHexString(getMainActivity().getColor(R.color.color_pulse_tv_light_gray)) : BLACK);
                    }
                    catch (Exception ex2) {
                        //
                    }
                    JSONObject feed = mCurrentConfirmedSong.getJSONObject("feed");
                    String audioURL = General.getText(feed, "stream_url", null);

                    if (audioURL != null) {
                        processAudio();
                    }
                }
            }
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }

    /**
     * Audio lookup failed: forget all song state and skip as a user skip, which takes the next
     * cached topic or restarts playback.
     */
    @Override
    public void onAudioIDException(Exception ex) {
        //
        // try polling for next updated topic
        //
        mCurrentConfirmedTopic = null;
        mCurrentConfirmedSong = null;
        mNextConfirmedTopic = null;
        mLastConfirmedSong = null;

        skipPlayback(true);
    }






    /**
     * Reacts to values written to app preferences, including the audio player service's mode
     * changes; exceptions such as an unknown NetworkStatus name are swallowed.
     */
    @Override
    protected void onAppPreferencesChanged(String key, String value) {
        try {
            switch (key) {
                case "LibraryActivity.NETWORK_STATUS": {
                    NetworkStatus networkStatus = NetworkStatus.valueOf(value);

                    // POOR shows the limited-playback dialog; any other status dismisses it,
                    // possibly restarting a stream the watchdog stopped.
                    playbackLimited(networkStatus == NetworkStatus.POOR);
                    // The downloader is told whether a live topic is currently playing.
                    StreamTopicDownloader.NetworkStatusUpdated(networkStatus, mCurrentConfirmedTopic != null && !mCurrentConfirmedTopic.mDownloaded);
                    break;
                }
                case "LibraryActivity.SONG_START_OFFSET": {
                    mSongStartOffset = Integer.valueOf(value);
                    break;
                }
                case "LibraryActivity.SONG_END_OFFSET": {
                    mSongEndOffset = Integer.valueOf(value);
                    break;
                }
                case "LibraryActivity.FAVORITE_GENRES": {
                    mFavoriteGenresChanged = true;
                    break;
                }
                case "LibraryActivity.STREAM_NEXT_TOPIC_UPDATE": {
                    // A non-null next-topic value forces the started state and skips
                    // automatically.
                    if (value != null) {
                        // handles external MediaSession next
                        setStreamButtonStarted();
                        skipPlayback(false);
                    }
                    break;
                }
                case "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE": {
                    // Player modes map to 0 started, 1 skipped, 2 done, 3 stop request and 4
                    // stopped; an unknown mode stays -1 and matches no case.
                    int state = -1;

                    switch (value) {
                        case "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED": {
                            state = 0;
                            break;
                        }
                        case "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_SKIPPED": {
                            state = 1;
                            break;
                        }
                        case "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE": {
                            state = 2;
                            break;
                        }
                        case "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST": {
                            state = 3;
                            break;
                        }
                        case "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED": {
                            state = 4;
                            break;
                        }
                    }

                    switch (state) {
                        case 0: {
                            // Player started: the watchdog is cancelled and failures reset.
                            // Archiving reads mNextConfirmedTopic before startPlaybackCountdown
                            // promotes and clears it, and the stream-start event reads the current
                            // topic that call sets; if the user stopped meanwhile, the player is
                            // cleared instead.
                            if (!getMainActivity().isFinishing()) {
                                cancelPlaybackStartingCountdown();
                                mPlaybackStartingFailures = 0;

                                if (isStreamButtonStarted()) {
                                    updateAudio();
                                    StreamTopicDownloader.Archive(cloneTopic(mNextConfirmedTopic));
                                    startPlaybackCountdown();
                                    getMainActivity().eventStreamSwitchingStreamStart(mCurrentConfirmedTopic.mStationCode);
                                }
                                else {
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            getMainActivity().onStreamingButtonPressed(null);
                                            LocalModel.setStreamCurrentTopicUpdate(null);
                                        }
                                    });
                                }
                            }
                            break;
                        }
                        // A skip from an external control goes through the button so the AD_USAGE
                        // skip limit applies.
                        case 1: {
                            // handles external MediaSession next
                            mSkip.performClick();
                            break;
                        }
                        // Finished or stop-requested playback moves on after 500 ms as a user
                        // skip.
                        case 2:
                        case 3: {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    skipPlayback(true);
                                }
                            }, 500);
                            break;
                        }
                        // The player stopped on its own, so the session stops too.
                        case 4: {
                            stopStream();
                            break;
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }

    private void cancelPlaybackStartingCountdown() {
        if (mPlaybackStartingCountDownTimer != null) {
            mPlaybackStartingCountDownTimer.cancel();
            mPlaybackStartingCountDownTimer = null;
        }
    }

    /**
     * Watchdog: if the player doesn't report started within 15 seconds, the current song is
     * dropped and playback retried up to three times, then stopped; preference monitoring is
     * paused during the recovery and resumed in finally even if recovery throws.
     */
    private void startPlaybackStartingCountdown() {
        cancelPlaybackStartingCountdown();

        mPlaybackStartingCountDownTimer = new CountDownTimer(PLAYBACK_STARTING_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long milliseconds) {
                //
            }

            @Override
            public void onFinish() {
                try {
                    stopMonitoringAppPreferences();
                    //
                    // retry on external player failure
                    // - limit retries to three total
                    //
                    mCurrentConfirmedSong = null;
                    // Failure counts 0, 1 and 2 retry through a skip flagged as user; at 3 the
                    // stream stops and the poor-connectivity dialog appears, whose later dismissal
                    // can restart playback.
                    if (mPlaybackStartingFailures++ < PLAYBACK_STARTING_FAILURE_LIMIT) {
                        // trigger auto retry
                        skipPlayback(true);
                    }
                    else {
                        stopStream();
                        playbackLimited(true);
                    }
                }
                finally {
                    startMonitoringAppPreferences();
                }
            }
        }.start();
    }
    /**
     * Only an existing timer is cancelled, and only then do the debug texts return to their
     * defaults.
     */
    private void cancelPlaybackProgressBarCountdown() {
        if (mPlaybackProgressBarCountDownTimer != null) {
            mPlaybackProgressBarCountDownTimer.cancel();
            mPlaybackProgressBarCountDownTimer = null;
            mDebugNetwork.setText(mDebugNetworkDefault);
            mDebugStation.setText(mDebugStationDefault);
            mDebugCountDown.setText(mDebugCountDownDefault);
            mDebugDownloadState.setText(mDebugDownloadStateDefault);
        }
    }

    /**
     * Shows progress on a clone of the current topic: an untrimmed topic counts from now to its
     * end, a trimmed one from its original start, so now 1000 and end 1180 give a bar maximum of
     * 180000 ms; debug texts use the unmodified topic times.
     */
    private void startPlaybackProgressBarCountdown() {
        cancelPlaybackProgressBarCountdown();

        final TopicUpdate topicUpdate = cloneTopic(mCurrentConfirmedTopic);
        if (!topicUpdate.mEndTimeWasTrimmed) {
            topicUpdate.mStartTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        }
        int durationTime = (int)(TimeUnit.SECONDS.toMillis(Long.valueOf(topicUpdate.mEndTime)) - TimeUnit.SECONDS.toMillis(Long.valueOf(topicUpdate.mStartTime)));

        mDurationProgressBar.setMax(durationTime);

        final String genreLabel = LocalModel.GetGenreLabel(mCurrentConfirmedTopic.mValue);
        final SimpleDateFormat debugFormatter = new SimpleDateFormat("h:mm:ss", Locale.getDefault());
        final String endTime = debugFormatter.format(new Date(TimeUnit.SECONDS.toMillis(Long.valueOf(mCurrentConfirmedTopic.mEndTime)))).toLowerCase();
        final String startTime = debugFormatter.format(new Date(TimeUnit.SECONDS.toMillis(Long.valueOf(mCurrentConfirmedTopic.mStartTime)))).toLowerCase();
        long millis = TimeUnit.SECONDS.toMillis(Long.valueOf(mCurrentConfirmedTopic.mEndTime)) - TimeUnit.SECONDS.toMillis(Long.valueOf(mCurrentConfirmedTopic.mStartTime));
        final long totalMinutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        // Remainder seconds after whole minutes, so 200000 ms gives 3 minutes and 20 seconds.
        final long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

        mProgressBarShown = false;

        long millisInFuture = TimeUnit.SECONDS.toMillis(Long.valueOf(topicUpdate.mEndTime)) - System.currentTimeMillis();
        // Ticks every 100 ms until the topic's end time.
        mPlaybackProgressBarCountDownTimer = new CountDownTimer(millisInFuture, 100) {
            @Override
            public void onTick(long milliseconds) {
                //
                // update elapsed time
                //
                long t1 = System.currentTimeMillis();
                // Elapsed is negative while the start lies ahead, which keeps the bar hidden until
                // that start is reached.
                long elapsed = t1 - TimeUnit.SECONDS.toMillis(Long.valueOf(topicUpdate.mStartTime));
                long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsed));

                mDurationProgressBarElapsed.setText(String.format(Locale.US, "%d:%02d", minutes, seconds));
                mDurationProgressBar.setProgress((int)elapsed);

                //
                // update remaining time
                //
                long remaining = TimeUnit.SECONDS.toMillis(Long.valueOf(topicUpdate.mEndTime)) - t1;
                minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
                seconds = TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining));

                mDurationProgressBarRemaining.setText(String.format(Locale.US, "-%d:%02d", minutes, seconds));

                // show the progress bar once playback has started
                if (elapsed >= 0 && !mProgressBarShown) {
                    General.fadeViewIn(StreamSwitchingFragment.this, mDurationProgress, VIEW_FADE_IN_MILLIS, false);
                    mProgressBarShown = true;
                }

                // update debug info
                if (showDebugInformation()) {
                    mDebugNetwork.setText(General.getTitleCaseText(LocalModel.getNetworkStatus()));
                    String station = String.format("%s (%s)%s", mCurrentConfirmedTopic.mStationCode, genreLabel, mCurrentConfirmedTopic.mDownloaded ? "#" : (mCurrentConfirmedTopic.mCommercialFree ? "*" : ""));
                    mDebugStation.setText(String.format(Locale.US, "%s", station));
                    String currentTime = debugFormatter.format(new Date(System.currentTimeMillis())).toLowerCase();
                    mDebugCountDown.setText(String.format(Locale.US, "%s  (%02d:%02d | %s)  %s", startTime, totalMinutes, totalSeconds, currentTime, endTime));
                    mDebugDownloadState.setText(StreamTopicDownloader.GetState());
                }
            }

            @Override
            public void onFinish() {
                // The end of the topic resets the debug texts; switching songs is left to the
                // playback countdown.
                cancelPlaybackProgressBarCountdown();
            }
        }.start();
    }
    private void cancelPlaybackCountdown() {
        if (mPlaybackCountDownTimer != null) {
            mPlaybackCountDownTimer.cancel();
            mPlaybackCountDownTimer = null;
        }
    }

    /**
     * Promotes mNextConfirmedTopic, which must be non-null, to current, publishes it to
     * LocalModel, leaves starting mode, starts the progress display and arms a 250 ms timer ending
     * at the topic's end time.
     */
    private void startPlaybackCountdown() {
        cancelPlaybackCountdown();

        mCurrentConfirmedTopic = cloneTopic(mNextConfirmedTopic);
        LocalModel.setLastGenrePlayed(mCurrentConfirmedTopic.mValue);
        LocalModel.setStreamCurrentTopicUpdate(mCurrentConfirmedTopic.toJSON().toString());
        preparedToStartStream();
        startPlaybackProgressBarCountdown();

        long tickCount = TimeUnit.SECONDS.toMillis(Long.valueOf(mCurrentConfirmedTopic.mEndTime)) - System.currentTimeMillis();

        // close out current topic cleanly
        mPlaybackCountDownTimer = new CountDownTimer(tickCount, 250) {
            @Override
            public void onTick(long milliseconds) {
                // Within 3.5 seconds of the end, a cached candidate, peeked and not removed,
                // triggers onFinish early; skipPlayback then cancels this timer, so later ticks
                // stop.
                if (STAGE_AUDIO_DELAY >= milliseconds) {
                    //
                    // auto replace current topic with next topic if available
                    //
                    if (getNextConfirmedTopic(false) != null) {
                        try {
                            mPlaybackCountDownTimer.onFinish();
                        }
                        catch (Exception ex) {
                            //
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                // A pending mNextConfirmedTopic means a switch is already being prepared, so no
                // skip is started.
                if (mNextConfirmedTopic == null) {
                    // skip to next topic
                    skipPlayback(false);
                }
            }
        }.start();
    }

    /**
     * Full restart: stop, then after one second run startStream again, which begins with a fresh
     * startup request.
     */
    private void restartPlayback() {
        stopStream();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startStream();
            }
        }, 1000);

    }
    /**
     * Moves to the next cached or downloaded topic, removing it from the cache, and fetches its
     * audio; user skips and same-station live switches reset the UI to standby, other automatic
     * switches keep the current display staged, and with no candidate the stream restarts.
     */
    private void skipPlayback(boolean user) {
        mStreamStarting = true;
        cancelPlaybackCountdown();
        setSkipDisabled();

        if ((mNextConfirmedTopic = getNextConfirmedTopic(true)) != null) {
            if (user) {
                preparedToStopStream(mStageAudio = !STAGE_AUDIO);
            }
            else if (mCurrentConfirmedTopic != null && mCurrentConfirmedTopic.mStationCode.equals(mNextConfirmedTopic.mStationCode) && !mCurrentConfirmedTopic.mDownloaded && !mNextConfirmedTopic.mDownloaded) {
                preparedToStopStream(mStageAudio = !STAGE_AUDIO);
            }
            else {
                preparedToStopStream(mStageAudio = STAGE_AUDIO);
            }

            // The stop event needs the outgoing topic, which still holds the old song at this
            // point.
            if (getMainActivity().isFragmentStreaming() && mCurrentConfirmedTopic != null) {
                // inform data tracker of stop
                getMainActivity().eventStreamSwitchingStreamStop(user ? AudioStopReason.STOP_REASON_USER : AudioStopReason.STOP_REASON_ENDED, mCurrentConfirmedTopic.mStationCode, null, null);
            }

            // inform data tracker of new station
            getMainActivity().eventStreamSwitchingSwitchAudio(mNextConfirmedTopic.mStationCode, mNextConfirmedTopic.mAudioId, mNextConfirmedTopic.mStartTime, String.valueOf(Long.valueOf(mNextConfirmedTopic.mEndTime) - Long.valueOf(mNextConfirmedTopic.mStartTime)), user, mNextConfirmedTopic.mDownloaded);
        }
        else {
            restartPlayback();
        }
    }

    /**
     * A song is now active: enable skip if candidates exist, clear the pending state and let
     * polled confirmations be processed again.
     */
    private void preparedToStartStream() {
        setSkipEnabled();
        mNextConfirmedTopic = null;
        mLastConfirmedSong = null;
        mStreamStarting = false;
    }

    /**
     * The session timer exists only for AD_USAGE outside the alternate variant; any earlier timer
     * is cancelled first.
     */
    private void startStreamLimitPlaybackManager() {
        stopStreamLimitPlaybackManager();

        if (!LocalModel.getIsPulseTVApp() && (mRegistration != null ? General.getText(mRegistration, "status_code").equals("AD_USAGE") : false)) {
            mStreamLimitPlaybackManager = new StreamLimitPlaybackManager();
        }
    }

    private void stopStreamLimitPlaybackManager() {
        if (mStreamLimitPlaybackManager != null) {
            mStreamLimitPlaybackManager.timer.cancel();
            mStreamLimitPlaybackManager = null;
        }
    }

    /**
     * Starts a session only when genres are selected and the network is connected; after a network
     * interruption the background is left as it is, and the flag is cleared in finally even if the
     * startup request throws.
     */
    public void startStream() {
        if (genresSelected() && getMainActivity().isNetworkConnected()) {
            try {
                if (!mNetworkInterrupt) {
                    if (LocalModel.getIsPulseTVApp()) {
                        mBackground.setBackgroundColor(getMainActivity().getColor(R.color.color_pulse_tv_light_gray));
                    }
                    else {
                        mBackground.setBackgroundResource(R.drawable.plaze_background);
                    }
                    General.fadeViewIn(null, mBackground, VIEW_FADE_IN_MILLIS, true);
                    mSongHistoryGalleryView.setBackgroundColor(getMainActivity().getColor(android.R.color.transparent));
                    if (!LocalModel.getIsPulseTVApp()) {
                        mThumbnailMask.setVisibility(android.view.View.INVISIBLE);
                    }
                }

                //
                // Start streaming
                //
                setStreamButtonStarted();
                // getStartup either plays a downloaded topic or asks the server for a live one.
                getStartup();
            }
            finally {
                mNetworkInterrupt = false;
            }
        }
    }


    /**
     * Unstaged mode moves the current song into the history and shows standby before fetching the
     * next audio, staged mode keeps the display; if the fetch throws, for example with no next
     * topic, playback restarts.
     */
    private void preparedToStopStream(boolean stageAudio) {
        cancelPlaybackStartingCountdown();
        if (!stageAudio) {
            // standby
            addConfirmedSongToScrollGallery(mCurrentConfirmedSong);
            cancelPlaybackProgressBarCountdown();
            initializeNowPlaying();
        }
        try {
            // fetch next topic
            getAudio(mNextConfirmedTopic, this);
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
            // stop stream and automatically restart topic
            restartPlayback();
        }
    }

    /**
     * Ends the session in a set order: cancel every timer, move the current song to the history,
     * show standby, clear the cache and skip, mark the button stopped, stop the player, report the
     * stop reason as exit, network failure or user, and clear all topic and song fields.
     */
    public void stopStream() {
        try {
            mStreamStarting = true;
            cancelPlaybackStartingCountdown();
            cancelPlaybackCountdown();
            cancelPlaybackProgressBarCountdown();
            if (mCurrentConfirmedSong != null) {
                addConfirmedSongToScrollGallery(mCurrentConfirmedSong);
            }
            initializeNowPlaying();
            clearConfirmedTopicCache(true);
            setStreamButtonStopped();

            if (getMainActivity().isFragmentStreaming()) {
                getMainActivity().onStreamingButtonPressed(null);
                LocalModel.setStreamCurrentTopicUpdate(null);
            }

            if (mCurrentConfirmedTopic != null) {
                getMainActivity().eventStreamSwitchingStreamStop(getMainActivity().isFinishing() ? AudioStopReason.STOP_REASON_EXIT : (mNetworkInterrupt ? AudioStopReason.STOP_REASON_FAILURE : AudioStopReason.STOP_REASON_USER), mCurrentConfirmedTopic.mStationCode, null, null);
            }
            mCurrentConfirmedTopic = null;
            mCurrentConfirmedSong = null;
            mNextConfirmedTopic = null;
            mLastConfirmedSong = null;
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }




    /**
     * Enabled while the menu has no tag or a tag other than the disable value.
     */
    public boolean showFirstLaunchMenuEnabled() {
        return mMenu.getTag() == null || (Integer)mMenu.getTag() != DISABLE_SHOW_FIRST_LAUNCH_MENU;
    }

    public void disableShowFirstLaunchMenu() {
        mMenu.setTag(DISABLE_SHOW_FIRST_LAUNCH_MENU);
    }

    /**
     * Nudges the menu 30 px right and back every 2 seconds for iterations 0 to 2, then opens the
     * drawer at iteration 3; each step rechecks the flag, so opening the drawer stops it.
     */
    public void showFirstLaunchMenu(final int iteration) {
        if (showFirstLaunchMenuEnabled()) {
            if (iteration < 3) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(showFirstLaunchMenuEnabled())
                        {
                            mMenu.animate().xBy(30).setDuration(150).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mMenu.animate().xBy(-30).setDuration(150).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            if (showFirstLaunchMenuEnabled()) {
                                                showFirstLaunchMenu(iteration + 1);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }, 2000);
            }
            else {
                getMainActivity().openDrawer();
            }
        }
    }

    /**
     * Opening the drawer by any means ends the first-launch nudging.
     */
    @Override
    public void onMenuDrawerOpened() {
        disableShowFirstLaunchMenu();
    }

    /**
     * After genres change in the drawer: rebuild the menu, reprocess the cached list as an update
     * so the new selection takes effect, and clear the cache without disabling skip.
     */
    @Override
    public void onMenuDrawerClosed() {
        if (mFavoriteGenresChanged) {
            mFavoriteGenresChanged = false;
            configureNavigationMenu();
            onGenresResult(LocalModel.getAvailableGenres(), true, true);
            clearConfirmedTopicCache(false);
        }
    }


    /**
     * Copies the base Topic fields; fields only TopicUpdate has default to an empty string, false
     * or null when given another Topic subtype.
     */
    private TopicUpdate cloneTopic(Topic topic) {
        return new TopicUpdate(topic instanceof TopicUpdate ? ((TopicUpdate)topic).mDomain : "", topic instanceof TopicUpdate ? ((TopicUpdate)topic).mLevel : "", topic.mStationCode, topic instanceof TopicUpdate && ((TopicUpdate)topic).mCommercialFree, (topic instanceof TopicUpdate ? ((TopicUpdate)topic).mNativeStartTime : null), topic.mStartTime, (topic instanceof TopicUpdate ? ((TopicUpdate)topic).mNativeEndTime : null), topic.mEndTime, topic.mEndTimeWasTrimmed, topic.mKey, topic.mValue, topic.mAudioId, (topic instanceof TopicUpdate ? ((TopicUpdate)topic).mAudio : null), topic instanceof TopicUpdate && ((TopicUpdate)topic).mDownloaded, topic.mPlaylistId);
    }

    /**
     * Removes the first cached topic with the same station code; breaking right after the removal
     * keeps the for-each iterator from moving over a changed list, and the decrement keeps the
     * ring position aligned.
     */
    private void removeExistingStationTopic(Topic topic) {
        if (mConfirmedTopicsList != null) {
            //
            // Search for station id
            //
            for (TopicUpdate existingTopic : mConfirmedTopicsList) {
                if (existingTopic.mStationCode.equals(topic.mStationCode)) {
                    mConfirmedTopicsList.remove(existingTopic);
                    mConfirmedTopicsListIndex--;
                    break;
                }
            }
        }
    }

    /**
     * Downloads only commercial-free topics starting at least 10 seconds ahead, when time shifting
     * is supported and the downloader agrees; the downloader itself receives the audio lookup
     * result as callback.
     */
    private void downloadConfirmedTopic(TopicUpdate confirmedTopic) {
        if (mTimeShiftingSupported && confirmedTopic.mCommercialFree && (Long.valueOf(confirmedTopic.mStartTime) - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) >= 10 && StreamTopicDownloader.CanDownload(confirmedTopic, mCurrentConfirmedTopic != null ? !mCurrentConfirmedTopic.mDownloaded : false)) {
            getAudio(confirmedTopic, new StreamTopicDownloader(getMainActivity(), confirmedTopic, this));
        }
    }

    /**
     * Reports the downloaded audio's average and peak power for the topic's station; results and
     * errors are ignored.
     */
    private void setPowerLevel(TopicUpdate playlist, Audio.PowerLevel powerLevel) {
        if (powerLevel != null) {
            //
            // Report Power Levels
            //
            PowerLevelModelAdapter modelAdapter = new PowerLevelModelAdapter(this);
            String url = MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobilePowerLevelQuery));

            modelAdapter.get(url, playlist.mStationCode, powerLevel.mAverage, powerLevel.mPeak);
        }
    }

    @Override
    public void onPowerLevelResult(String result) {
        //
    }

    @Override
    public void onPowerLevelException(Exception ex) {
        //
    }


    /**
     * Each finished download reports its power levels and, in debug mode, its station, genre and
     * song.
     */
    @Override
    public void onConfirmedTopicDownloaded(TopicUpdate playlist, Audio.PowerLevel powerLevel) {
        setPowerLevel(playlist, powerLevel);

        if (showDebugInformation()) {
            getMainActivity().showToast(String.format("Downloaded (%s):\r\n\r\n%s\r\n%s%s\r\n\r\n\"%s\"\r\n\"%s\"", playlist.mAudioId, playlist.mStationCode, LocalModel.GetGenreLabel(playlist.mValue), playlist.mCommercialFree ? "*" : "", General.getText(playlist.mAudio, "song_detail_track_name"), General.getText(playlist.mAudio, "song_detail_artist_name")), true);
        }
    }

    @Override
    public void onConfirmedTopicDownloadCancelled(TopicUpdate playlist) {
        if (showDebugInformation()) {
            getMainActivity().showToast(String.format("Download Cancelled (%s)", playlist.mAudioId), true);
        }
    }

    /**
     * Ring-buffer insert: drop this station's older entry, append when the index equals the size,
     * else overwrite at the index; size 3 with index 3 appends and moves the index to 4. The index
     * wraps at 1000, then skip may be enabled.
     */
    private void cacheConfirmedTopic(TopicUpdate confirmedTopic) {
        try {
            if (mConfirmedTopicsList == null) {
                mConfirmedTopicsList = new ArrayList<TopicUpdate>(CONFIRMED_TOPICS_LIST_SIZE);
                mConfirmedTopicsListIndex = 0;
            }
            removeExistingStationTopic(confirmedTopic);

            try {
                if (mConfirmedTopicsList.size() == mConfirmedTopicsListIndex) {
                    mConfirmedTopicsList.add(mConfirmedTopicsListIndex++, confirmedTopic);
                }
                else {
                    mConfirmedTopicsList.set(mConfirmedTopicsListIndex++, confirmedTopic);
                }
            }
            finally {
                if (mConfirmedTopicsListIndex == CONFIRMED_TOPICS_LIST_SIZE) {
                    mConfirmedTopicsListIndex = 0;
                }
            }
            setSkipEnabled();
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }

    /**
     * Empties the cache and resets the ring index; permanent also hides skip, as when the session
     * stops.
     */
    private void clearConfirmedTopicCache(boolean permanent) {
        try {
            if (mConfirmedTopicsList != null) {
                mConfirmedTopicsList.clear();
                mConfirmedTopicsListIndex = 0;
            }

            if (permanent) {
                setSkipDisabled();
            }
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }

    /**
     * Walks the history from newest to oldest, at most 20 entries, and returns true on the first
     * matching audio id.
     */
    private boolean hasSongPlayedRecently(String audioID) {
        boolean hasSongPlayedRecently = false;

        if (mSongHistoryGallery.getChildCount() > 0) {
            int depth = 0;

            for (int index = mSongHistoryGallery.getChildCount() - 1; index >= 0; index--) {
                StreamSwitchingSongHistory songHistory = (StreamSwitchingSongHistory)mSongHistoryGallery.getChildAt(index);

                if (songHistory.getAudioID().equals(audioID)) {
                    return true;
                }

                if (++depth >= RECENTLY_PLAYED_DEPTH) {
                    break;
                }
            }
        }

        return hasSongPlayedRecently;
    }

    /**
     * Picks the cached topic whose start is nearest to the start-offset time ago; with offset 3,
     * meaning 30 seconds, a topic started 30 seconds ago matches exactly and one started 20
     * seconds ago differs by 10. Scanning stops at the first past topic that started longer ago
     * than that. Without a start offset or with fewer than two topics, the first topic not played
     * recently is taken; null if none qualifies.
     */
    private TopicUpdate applyBestStartOffset(long currentTime) {
        TopicUpdate bestTopicUpdate = null;

        try {
            if (mSongStartOffset > 1 && mConfirmedTopicsList.size() > 1) {
                long secondsDifferenceBest = -1;

                for (TopicUpdate topicUpdate : mConfirmedTopicsList) {
                    long seconds = Long.valueOf(topicUpdate.mStartTime) - TimeUnit.MILLISECONDS.toSeconds(currentTime);

                    if (seconds <= 0) {
                        // The offset in seconds minus how long ago the topic started; negative
                        // means it started too long ago.
                        long secondsDifference = ((mSongStartOffset - 1) * 15) + seconds;

                        if (secondsDifference < 0) {
                            break;
                        }
                        if (secondsDifference == 0) {
                            if (!hasSongPlayedRecently(topicUpdate.mAudioId)) {
                                bestTopicUpdate = topicUpdate;
                                break;
                            }
                        }
                        else {
                            if ((secondsDifferenceBest == -1 || secondsDifference < secondsDifferenceBest) && !hasSongPlayedRecently(topicUpdate.mAudioId)) {
                                bestTopicUpdate = topicUpdate;
                                secondsDifferenceBest = secondsDifference;
                            }
                        }
                    }
                }
            }
            if (bestTopicUpdate == null) {
                for (TopicUpdate topicUpdate : mConfirmedTopicsList) {
                    if (!hasSongPlayedRecently(topicUpdate.mAudioId)) {
                        bestTopicUpdate = topicUpdate;
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            }
            catch (Exception ex2) {
                // do nothing
            }
        }

        return bestTopicUpdate;
    }


    /**
     * Returns a clone whose end is brought forward by (offset - 1) × 15 seconds, so offset 1
     * leaves it and offset 4 cuts 45 seconds; the argument itself is not changed.
     */
    private TopicUpdate applyAbsoluteEndOffset(Topic topic) {
        TopicUpdate topicUpdate = cloneTopic(topic);

        if (mSongEndOffset > 1) {
            topicUpdate.mEndTime = String.valueOf(Long.valueOf(topicUpdate.mEndTime) - ((mSongEndOffset - 1) * 15));
        }

        return topicUpdate;
    }

    private void dumpConfirmedTopics(long currentTime) {
    }

    /**
     * Orders start offsets relative to now. With favorPast true, as getBestConfirmedTopic uses it,
     * past starts sort before future ones, the most recent past first, and future starts ascend,
     * so -5 s, -60 s, +10 s and +30 s stay in that order.
     */
    private int compareConfirmedTopicStartTime(long topicAStartTime, long topicBStartTime, boolean favorPast) {
        int result = 0;

        if (topicAStartTime == topicBStartTime) {
            result = 0;
        }
        else if (topicAStartTime > 0 ? topicBStartTime > 0 ? topicAStartTime <= topicBStartTime : topicBStartTime >= 0 || (!favorPast && topicAStartTime <= Math.abs(topicBStartTime)) : topicAStartTime >= 0 || (topicBStartTime < 0 ? topicAStartTime >= topicBStartTime : (favorPast || topicBStartTime <= 0 || Math.abs(topicAStartTime) <= topicBStartTime))) {
            result = -1;
        }
        else {
            result = 1;
        }

        return result;
    }


    /**
     * Commercial-free topics sort first; Collections.sort is stable, so the start-time order from
     * the earlier sort is kept within each group.
     */
    private int compareConfirmedTopicCommercialFree(boolean topicAcommercialFree, boolean topicBcommercialFree) {
        int result = 0;

        if (topicAcommercialFree) {
            if (!topicBcommercialFree) {
                result = -1;
            }
        }
        else if (topicBcommercialFree) {
            result = 1;
        }

        return result;
    }

    /**
     * Drops topics ending within 60 seconds, starting 60 seconds or more ahead, or with under 100
     * seconds left; for start 1000 and end 1150, at 1020 it keeps 130 seconds and stays, at 1060
     * only 90 remain and it expires. Expired topics are collected first and removed afterwards so
     * the list isn't changed during iteration.
     */
    private void expireConfirmedTopics() {
        try {
            if (mConfirmedTopicsList != null) {
                //
                // Get current time
                //
                long currentTime = System.currentTimeMillis();
                List<TopicUpdate> expiredTopicList = new ArrayList<TopicUpdate>();

                for (TopicUpdate topic : mConfirmedTopicsList) {
                    //
                    // Expire topics ending within a minute
                    //
                    if (Long.valueOf(topic.mEndTime) - TimeUnit.MILLISECONDS.toSeconds(currentTime) < 60) {
                        expiredTopicList.add(topic);
                    }
                    else if (Long.valueOf(topic.mStartTime) - TimeUnit.MILLISECONDS.toSeconds(currentTime) >= 60) {
                        //
                        // Expire topics starting a minute or more from now
                        //
                        expiredTopicList.add(topic);
                    }
                    else {
                        long topicDuration = Long.valueOf(topic.mEndTime) - Long.valueOf(topic.mStartTime);

                        if (TimeUnit.MILLISECONDS.toSeconds(currentTime) > Long.valueOf(topic.mStartTime)) {
                            topicDuration -= (TimeUnit.MILLISECONDS.toSeconds(currentTime) - Long.valueOf(topic.mStartTime));
                        }
                        if (topicDuration < 100) {
                            //
                            // Expire items with duration less than 100 seconds
                            //
                            expiredTopicList.add(topic);
                        }
                    }
                }

                if (expiredTopicList.size() > 0) {
                    for (TopicUpdate expiredTopic : expiredTopicList) {
                        mConfirmedTopicsList.remove(expiredTopic);
                        mConfirmedTopicsListIndex--;
                    }
                }
            }
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }
    }

    /**
     * Asks the downloader for its next topic, peeking or taking it; if that topic matches the
     * stored next-topic update's audio_id, the stored update is cleared. Errors give null.
     */
    private TopicUpdate getNextDownloadedConfirmedTopic(boolean peek) {
        TopicUpdate nextDownloadedConfirmedTopic = null;

        try {
            nextDownloadedConfirmedTopic = StreamTopicDownloader.GetNext(peek);

            if (nextDownloadedConfirmedTopic != null) {
                String streamNextTopicUpdate = LocalModel.getStreamNextTopicUpdate();

                if (streamNextTopicUpdate != null) {
                    JSONObject nextTopicUpdateJSON = new JSONObject(streamNextTopicUpdate);

                    if (nextDownloadedConfirmedTopic.mAudioId.equals(nextTopicUpdateJSON.getString("audio_id"))) {
                        LocalModel.setStreamNextTopicUpdate(null);
                    }
                }
            }
        }
        catch (Exception ex2) {
            // do nothing
        }

        return nextDownloadedConfirmedTopic;
    }
    /**
     * Expires old entries, prefers any downloaded topic, otherwise sorts by start time then
     * commercial-free status and chooses by start offset; null when nothing qualifies.
     */
    private TopicUpdate getBestConfirmedTopic(boolean peek) {
        try {
            //
            // Expire outdated confirmed items
            //
            expireConfirmedTopics();
            //
            // Return the next downloaded confirmed topic if present
            //
            TopicUpdate nextDownloadedConfirmedTopic = getNextDownloadedConfirmedTopic(peek);

            if (nextDownloadedConfirmedTopic != null) {
                return nextDownloadedConfirmedTopic;
            }
            if (mConfirmedTopicsList != null && mConfirmedTopicsList.size() > 0) {
                //
                // Get current time, offset by the audio staging delay
                //
                final long currentTime = System.currentTimeMillis() + STAGE_AUDIO_DELAY;
                //
                // Favor future events
                //
                Collections.sort(mConfirmedTopicsList, new Comparator<TopicUpdate>() {
                    @Override
                    public int compare(TopicUpdate topicA, TopicUpdate topicB) {
                        // Offsets in milliseconds from the staged now; negative means the topic
                        // has already started.
                        long startOffsetA = TimeUnit.SECONDS.toMillis(Long.valueOf(topicA.mStartTime)) - currentTime;
                        long startOffsetB = TimeUnit.SECONDS.toMillis(Long.valueOf(topicB.mStartTime)) - currentTime;

                        return compareConfirmedTopicStartTime(startOffsetA, startOffsetB, true);
                    }
                });
                //
                // Favor commercial free content
                //
                Collections.sort(mConfirmedTopicsList, new Comparator<TopicUpdate>() {
                    @Override
                    public int compare(TopicUpdate topicA, TopicUpdate topicB) {
                        return compareConfirmedTopicCommercialFree(topicA.mCommercialFree, topicB.mCommercialFree);
                    }
                });

                // The time passed here already includes the staging delay.
                return applyBestStartOffset(currentTime);
            }
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }

        return null;
    }
    /**
     * removeTopic takes the chosen topic out of the cache, while downloaded ones are consumed by
     * the downloader instead, and false only peeks; a found topic has the end offset applied, and
     * any error yields null.
     */
    private TopicUpdate getNextConfirmedTopic(boolean removeTopic) {
        boolean peek = !removeTopic;
        TopicUpdate nextConfirmedTopic = null;

        try {
            nextConfirmedTopic = getBestConfirmedTopic(peek);
            if (nextConfirmedTopic != null) {
                //
                // Remove previous confirmation
                //
                if (!nextConfirmedTopic.mDownloaded && removeTopic) {
                    mConfirmedTopicsList.remove(nextConfirmedTopic);
                    mConfirmedTopicsListIndex--;
                }

                nextConfirmedTopic = applyAbsoluteEndOffset(nextConfirmedTopic);
            }
        } catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }

            nextConfirmedTopic = null;
        }

        return nextConfirmedTopic;
    }

    /**
     * First cached topic on the same station with a numerically higher playlist id, removed from
     * the cache; null otherwise, including when an id isn't numeric.
     */
    private TopicUpdate getNextConfirmedTopicForStation(TopicUpdate currentConfirmedTopic) {
        TopicUpdate topic = null;

        try {
            if (mConfirmedTopicsList != null) {
                for (TopicUpdate nextConfirmedTopic : mConfirmedTopicsList) {
                    if (nextConfirmedTopic.mStationCode.equals(currentConfirmedTopic.mStationCode) && Integer.valueOf(nextConfirmedTopic.mPlaylistId) > Integer.valueOf(currentConfirmedTopic.mPlaylistId)) {
                        topic = nextConfirmedTopic;

                        //
                        // Remove previous confirmation
                        //
                        removeExistingStationTopic(nextConfirmedTopic);
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            try {
                //
                // Trap for debugging
                //
                General.Log.v(ex.toString());
            } catch (Exception ex2) {
                // do nothing
            }
        }

        return topic;
    }


    /**
     * Posting lets the gallery lay out the just-added entry before scrolling to its right edge.
     */
    private void autoScrollGallery() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mScrollGallery.fullScroll(android.widget.ScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Adds a history entry tinted with the current background; its click opens the detail pager at
     * this entry's index, with the current song appended if one is playing.
     */
    private void addConfirmedSongToScrollGallery(JSONObject confirmedSong) {
        if (confirmedSong != null) {
            final String hexColor = mLastHexColor;
            final int audioPosition = mSongHistoryGallery.getChildCount();
            StreamSwitchingSongHistory songHistory = new StreamSwitchingSongHistory(getMainActivity());

            songHistory.initialize(getMainActivity(), hexColor, confirmedSong);
            songHistory.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    Bundle data = new Bundle();
                    JSONArray data2 = new JSONArray();

                    for (int index = 0; index < mSongHistoryGallery.getChildCount(); index++) {
                        StreamSwitchingSongHistory songHistory = (StreamSwitchingSongHistory)mSongHistoryGallery.getChildAt(index);

                        data2.put(songHistory.getSong());
                    }

                    if (mCurrentConfirmedSong != null) {
                        data2.put(mCurrentConfirmedSong);
                    }

                    data.putString("confirmed_songs", data2.toString());
                    data.putInt("audio_position", audioPosition);
                    data.putBoolean("ad_usage", !LocalModel.getIsPulseTVApp() && (mRegistration != null ? General.getText(mRegistration, "status_code").equals("AD_USAGE") : false));

                    getMainActivity().displayStreamSwitchingDetailPagingFragment(data);
                }
            });
            mSongHistoryGallery.addView(songHistory);

            if (mAutoScrollGallery) {
                autoScrollGallery();
            }
        }
    }




    public boolean showDebugInformation() {
        return mShowDebugInformation;
    }

    /**
     * false is the plain long-press path and returns false without change; true toggles debug mode
     * and the overlay.
     */
    private boolean enableDebugMode(android.view.View view, boolean enable) {
        if (enable) {
            mShowDebugInformation = !mShowDebugInformation;
            if (showDebugInformation()) {
                mDebug.setVisibility(android.view.View.VISIBLE);
            }
            else {
                mDebug.setVisibility(android.view.View.INVISIBLE);
            }
        }
        else {
            return false;
        }

        return true;
    }


    /**
     * A finished fade-in of the duration bar leaves it visible without animation.
     */
    @Override
    public void onFadeViewInEnd(android.view.View view) {
        if (view.equals(mDurationProgress)) {
            mDurationProgress.clearAnimation();
            mDurationProgress.setVisibility(android.view.View.VISIBLE);
        }
    }

    @Override
    public void onFadeViewOutEnd(android.view.View view) {
        //
    }

    /**
     * For the thumbnail, refuses the image after a stop, stores the artwork's dominant colour in
     * the song JSON, repaints with the default colour and ends the standby logo; other image views
     * are always shown.
     */
    @Override
    public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap) {
        if (imageView.equals(mThumbnail)) {
            if (!isStreamButtonStarted()) {
                // checked in case audio id download finishes after stop requested
                return false;
            }

            String defaultHexColor = LocalModel.getIsPulseTVApp() ? "#" + Integer.toHexString(getMainActivity().getColor(R.color.color_pulse_tv_light_gray)) : BLACK;
            String hexColor = General.GetDominantHexColor(bitmap, defaultHexColor);

            try
            {
                mCurrentConfirmedSong.put("background_hex_color", hexColor);
            }
            catch (Exception ex2) {
                //
            }
            initializeState(defaultHexColor);
            mThumbnailLogo.setVisibility(android.view.View.INVISIBLE);
            if (!LocalModel.getIsPulseTVApp()) {
                mThumbnailLogoInnerHexagon.clearAnimation();
                mThumbnailLogoOuterHexagon.clearAnimation();
            }
        }

        return true;
    }

    @Override
    public void onImageCached(Uri uri, Bitmap bitmap) {
        //
    }



    @Override
    protected void onFeedExpiringSoon(int playlistId, Long milliseconds) {
        //
    }

    @Override
    protected void onFeedExpired(String[] stationCodes) {
        //
        // Playlist expired
        //
    }

    /**
     * Keeps at most one poor-connectivity dialog; when it is hidden again after playback-start
     * failures while stopped, it presses Play to resume.
     */
    private void playbackLimited(boolean show) {
        if (show) {
            if (mAlertDialogPlaybackLimited == null) {
                mAlertDialogPlaybackLimited = new AlertDialog.Builder(getMainActivity()).create();
                mAlertDialogPlaybackLimited.setMessage("Poor internet connectivity detected. Playback might be limited until connection speeds improve.");
                mAlertDialogPlaybackLimited.setButton(AlertDialog.BUTTON_NEUTRAL, getMainActivity().getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialogPlaybackLimited.dismiss();
                        mAlertDialogPlaybackLimited = null;
                    }
                });
                mAlertDialogPlaybackLimited.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mAlertDialogPlaybackLimited.dismiss();
                        mAlertDialogPlaybackLimited = null;
                    }
                });
                mAlertDialogPlaybackLimited.show();

                ((TextView) mAlertDialogPlaybackLimited.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
        }
        else if (mAlertDialogPlaybackLimited != null) {
            mAlertDialogPlaybackLimited.dismiss();
            mAlertDialogPlaybackLimited = null;

            if (mPlaybackStartingFailures > 0 && isStreamButtonStopped()) {
                mStream.performClick();
            }
        }
    }

    /**
     * After an interruption, dismisses the activity's dialog, re-runs enable and restarts the
     * stream unless a downloaded topic is playing.
     */
    @Override
    protected void onNetworkAvailable() {
        if (mNetworkInterrupt) {
            getMainActivity().onDismissDialog();

            onEnable();

            if (mCurrentConfirmedTopic == null || !mCurrentConfirmedTopic.mDownloaded) {
                startStream();
            }
        }
    }

    /**
     * Only an interruption while the button was started is remembered.
     */
    @Override
    protected void onNetworkUnvailable() {
        mNetworkInterrupt = isStreamButtonStarted();
    }







    /**
     * Custom action bar view on the variant's background, with every other activity action
     * switched off.
     */
    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_pulse_tv_light_gray : R.color.color_black))));
        getActionbar().setCustomView(R.layout.stream_switching_action_bar);
        getMainActivity().setSearchActionEnabled(false);
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        getMainActivity().setArtistListActionEnabled(false);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
    }

    /**
     * Returns the list unchanged; both menu builders pass their list through it.
     */
    private ArrayList<MenuDrawerItem> configureDebugNavigationMenu(ArrayList<MenuDrawerItem> navigationMenu) {
        return navigationMenu;
    }

    /**
     * Free-tier session limit: a one-shot java.util.Timer fires on its own thread after 30 minutes
     * and moves to the UI thread, where it stops a still-running AD_USAGE stream, explains the
     * limit and drops itself; an exception, such as when the fragment has no activity, is
     * swallowed.
     */
    private class StreamLimitPlaybackManager {
        private Timer timer = new Timer();

        public StreamLimitPlaybackManager() {
            timer.schedule(new StreamPlaybackTask(), STREAM_LIMIT_PLAYBACK_INTERVAL_MINUTES * 60000);
        }

        class StreamPlaybackTask extends TimerTask {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isStreamButtonStarted() && !LocalModel.getIsPulseTVApp() && (mRegistration != null ? General.getText(mRegistration, "status_code").equals("AD_USAGE") : false)) {
                                stopStream();
                                if (mAlertDialog != null) {
                                    mAlertDialog.dismiss();
                                }
                                mAlertDialog = new AlertDialog.Builder(getMainActivity()).create();
                                mAlertDialog.setMessage(String.format(Locale.US, "Music sessions are limited to %d minutes in the free version of %s.\r\n\r\nPress Play again to listen to more music!", STREAM_LIMIT_PLAYBACK_INTERVAL_MINUTES, getMainActivity().getResources().getString(R.string.app_name)));
                                mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getMainActivity().getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mAlertDialog.dismiss();
                                    }
                                });
                                mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mAlertDialog.dismiss();
                                    }
                                });
                                mAlertDialog.show();

                                ((TextView) mAlertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                            }
                            stopStreamLimitPlaybackManager();
                        }
                    });
                }
                catch (Exception ex) {
                    //
                }
            }
        }
    }


    /**
     * Builds the drawer: header, Genres, Songs and Timing, then with a registration an account
     * entry and optional status line, only outside the variant and with an account URL, followed
     * by Help.
     */
    @Override
    protected void configureNavigationMenu() {
        ArrayList<MenuDrawerItem> navigationMenu = new ArrayList<MenuDrawerItem>();
        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(null, 0, "Menu", -1);
        menuDrawerItem.setBackgroundColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_pulse_tv_light_gray : R.color.color_black));
        menuDrawerItem.setTextColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        menuDrawerItem.setIconColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_pulse_tv_light_gray : R.color.color_black));
        navigationMenu.add(menuDrawerItem);

        //
        // Genres
        //
        menuDrawerItem = new MenuDrawerItem(getMainActivity().getResources().getString(R.string.icon_music), 18, "Genres", 100, true);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:favorite_genre_toggle");
        // genre_limit tells the genres page to enforce one genre under AD_USAGE outside the
        // variant.
        menuDrawerItem.setResourceValue(mRegistration == null ? "" : (!LocalModel.getIsPulseTVApp() && General.getText(mRegistration, "status_code").equals("AD_USAGE") ? "genre_limit" : ""));
        menuDrawerItem.setBackgroundColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_pulse_tv_light_gray : R.color.color_black));
        menuDrawerItem.setTextColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        menuDrawerItem.setIconColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        navigationMenu.add(menuDrawerItem);
        //
        // Songs
        //
        menuDrawerItem = new MenuDrawerItem(getMainActivity().getResources().getString(R.string.icon_favorite_on), 18, "Songs", 200, true);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:favorite_songs");
        menuDrawerItem.setResourceValue("");
        menuDrawerItem.setBackgroundColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_pulse_tv_light_gray : R.color.color_black));
        menuDrawerItem.setTextColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        menuDrawerItem.setIconColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        navigationMenu.add(menuDrawerItem);

        //
        // Settings
        //
        menuDrawerItem = new MenuDrawerItem(getMainActivity().getResources().getString(R.string.icon_settings), 22, "Timing", 300, true);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:song_timing");
        menuDrawerItem.setResourceValue("");
        menuDrawerItem.setBackgroundColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_pulse_tv_light_gray : R.color.color_black));
        menuDrawerItem.setTextColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        menuDrawerItem.setIconColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        navigationMenu.add(menuDrawerItem);

        if (mRegistration != null) {
            String registrationURL = registrationAccountURL();

            if (!TextUtils.isEmpty(registrationURL) && !LocalModel.getIsPulseTVApp()) {
                String statusCodeTitle = registrationStatusCodeTitle();
                //
                // spacer
                //
                navigationMenu.add(getMainActivity().menuDrawerSpaceItem());

                //
                // Account
                //
                menuDrawerItem = new MenuDrawerItem(getMainActivity().getResources().getString(R.string.icon_profile), 20, String.format("My Account%s", statusCodeTitle != null ? ":" : ""), 400, true);
                menuDrawerItem.setType("registration_status");
                JSONObject resourceValue = new JSONObject();

                try {
                    resourceValue.put("url", registrationURL);
                    resourceValue.put("branding_url", General.getText(mRegistration, "in_app_branding_url"));
                    resourceValue.put("supports_ads", Boolean.valueOf(General.getText(mRegistration, "supports_ads", String.valueOf(false))));
                }
                catch (Exception ex) {
                    // do nothing
                }

                menuDrawerItem.setResourceValue(resourceValue.toString());
                menuDrawerItem.setBackgroundColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_pulse_tv_light_gray : R.color.color_black));
                menuDrawerItem.setTextColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
                menuDrawerItem.setIconColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
                navigationMenu.add(menuDrawerItem);

                if (statusCodeTitle != null) {
                    // Titles under 25 characters go through General.padLeft with 2 and a space;
                    // the status line reuses the account item's type and value, so tapping it
                    // opens the same page.
                    if (statusCodeTitle.length() < 25) {
                        statusCodeTitle = General.padLeft(statusCodeTitle, 2, ' ');
                    }
                    MenuDrawerItem menuDrawerItem2 = new MenuDrawerItem(null, 0, statusCodeTitle, 500);

                    menuDrawerItem2.setType(menuDrawerItem.getType());
                    menuDrawerItem2.setResourceValue(menuDrawerItem.getResourceValue());
                    menuDrawerItem2.setBackgroundColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_pulse_tv_light_gray : R.color.color_black));
                    menuDrawerItem2.setTextColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
                    menuDrawerItem2.setIconColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_pulse_tv_light_gray : R.color.color_black));
                    navigationMenu.add(menuDrawerItem2);
                }
            }
            //
            // spacer
            //
            navigationMenu.add(getMainActivity().menuDrawerSpaceItem());

            menuDrawerItem = new MenuDrawerItem(getMainActivity().getResources().getString(R.string.icon_help), 20, "Help", 600, true);
            menuDrawerItem.setType("internal_site");
            // Help opens help_url, or the built-in default page when there is none.
            menuDrawerItem.setResourceValue(General.getText(mRegistration, "help_url", "https://account.example/intro"));
            menuDrawerItem.setBackgroundColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_pulse_tv_light_gray : R.color.color_black));
            menuDrawerItem.setTextColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
            menuDrawerItem.setIconColor(getMainActivity().getResources().getString(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
            navigationMenu.add(menuDrawerItem);
        }
        navigationMenu = configureDebugNavigationMenu(navigationMenu);

        getMainActivity().configureNavigationMenu(navigationMenu, true);
    }

    /**
     * Removes this screen's drawer items; if genres are already set, the first-launch nudge is
     * also switched off.
     */
    protected void unconfigureNavigationMenu() {
        if (genresSelected()) {
            disableShowFirstLaunchMenu();
        }
        //
        // Tear down items previously configured in configureNavigationMenu()
        //
        ArrayList<MenuDrawerItem> navigationMenu = new ArrayList<MenuDrawerItem>();

        navigationMenu = configureDebugNavigationMenu(navigationMenu);

        getMainActivity().configureNavigationMenu(navigationMenu, true);
    }
}
