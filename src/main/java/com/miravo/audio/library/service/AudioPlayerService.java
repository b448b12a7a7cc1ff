/*
 * Plays audio for client apps as an Android service that is controlled entirely by start intents:
 * onStartCommand reads the command extras and either controls the active player or starts playback
 * of an asset, a file or a URL. URL playback goes from playAudioUrl through a delayed post on
 * playHandler into PlayAudioURLTask, which resolves downloaded copies, playlists, redirects and
 * non-HTTP replies before startAudioPlayer picks MediaPlayer, ExoPlayer or TritonPlayer by content
 * type. Player state is stored in a shared preference and broadcast by setPlayerMode, while track
 * text goes through setArtistSongMetadata to a broadcast, a foreground notification and the
 * RemoteControlClient. Failures reach retry, whose RetryTask replays the saved request after
 * growing delays, or setError, which forces a stop and broadcasts the message. Many fields are
 * read and written from the main thread, AsyncTask threads and Timer threads alike.
 */
package com.miravo.audio.library.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.miravo.audio.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.General.Log;
import com.miravo.library.utility.ImageDownloader;
import com.miravo.library.utility.Network;
import com.miravo.library.utility.PodcastDownloader;
import com.miravo.utility.IcyStreamMetadata;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.nielsen.app.sdk.AppSdk;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;
import com.tritondigital.player.TritonPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ExoPlayer listener interfaces so that every ExoPlayer built in startExoPlayer
 * reports its state, errors and audio events straight to this service.
 */
public class AudioPlayerService extends Service implements ExoPlayer.EventListener, TextRenderer.Output, AudioRendererEventListener, MetadataRenderer.Output {

    /**
     * Wait in milliseconds between stream-title polls made by IcyStreamMetadataManager; only the
     * first round of a new manager may run at once.
     */
    private static final long ICY_STREAM_METADATA_DELAY = 5000;
    /**
     * Number of replays RetryTask allows before it gives up; combined with RETRY_DELAY_FACTOR the
     * waits are 5, 10 and 15 seconds, 30 seconds in all.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * The only AAC metadata key acted on, and only when it also equals the key read from the
     * radioStreamMetaDataKey resource.
     */
    private static final String AACP_METADATA_TITLE = "StreamTitle";
    private static final String ICY_STREAM_METADATA_TITLE = "StreamTitle";

    /**
     * Milliseconds of wait per attempt number: attempt n sleeps n times this value before the
     * request is replayed.
     */
    private static final int RETRY_DELAY_FACTOR = 5000;

    public static final int AUDIO_BUFFER_CAPACITY_OVERRIDE_MS = 3500;

    /**
     * Scheme served by the URL stream handler installed in onCreate; URLs are rewritten from http
     * to this scheme for non-HTTP replies, and back to http before MediaPlayer gets them.
     */
    public static final String SHOUTCAST_ICY_PROTOCOL = "icy";
    /**
     * Content type assumed for a reply that was not valid HTTP; its x-mpegurl ending sends it down
     * the streaming branch of startAudioPlayer.
     */
    private static final String MPEG_AUDIO_URL_TYPE = "audio/x-mpegurl";
    /**
     * Content type assumed when a 200 reply names none, and the ending that sends non-pausable
     * mpeg audio to the streaming engines.
     */
    private static final String MPEG_AUDIO_TYPE = "mpeg";

    /**
     * Broadcast action and extra key for error messages sent by setError; the stream switching app
     * never receives them.
     */
    public static final String ACTION_ERROR = "com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR";
    public static final String ERROR_MESSAGE = "com.miravo.audio.library.service.AudioPlayerService.ERROR_MESSAGE";

    /**
     * Broadcast action and extra for the current track text, sent on every metadata update,
     * including empty text when playback stops or ends.
     */
    public static final String ACTION_ARTIST_SONG = "com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG";
    public static final String ARTIST_SONG = "com.miravo.audio.library.service.AudioPlayerService.ARTIST_SONG";

    /**
     * Progress broadcast for MediaPlayer playback; all four values travel as strings, position and
     * duration in MediaPlayer milliseconds and both percentages as whole numbers.
     */
    public static final String ACTION_PROGRESS = "com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS";
    public static final String PROGRESS_POSITION = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_POSITION";
    public static final String PROGRESS_DURATION = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_DURATION";
    public static final String PROGRESS_PERCENT = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_PERCENT";
    public static final String PROGRESS_BUFFER_PERCENT = "com.miravo.audio.library.service.AudioPlayerService.PROGRESS_BUFFER_PERCENT";

    /**
     * Broadcast that forwards each Triton cue point Bundle as received.
     */
    public static final String ACTION_TRITON_CUE_POINT = "com.miravo.audio.library.service.AudioPlayerService.ACTION_TRITON_CUE_POINT";
    public static final String TRITON_CUE_POINT = "com.miravo.audio.library.service.AudioPlayerService.TRITON_CUE_POINT";

    /**
     * Extra keys for start intents. Commands such as PAUSE, RESUME, STOP, SKIP, STAGE and NO_PAUSE
     * are recognised by the extra being present, whatever its value; SEEK carries a percentage,
     * FILE_SEEK a start position in milliseconds, AVERAGE_POWER a level in dB and SHOW_TOAST a
     * boolean string. PACKAGE is also attached to every broadcast this service sends.
     */
    public static final String AUDIO_PLAYER_PACKAGE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PACKAGE";
    public static final String AUDIO_PLAYER_BACKGROUND = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BACKGROUND";
    public static final String AUDIO_PLAYER_ASSET = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ASSET";
    public static final String AUDIO_PLAYER_FILE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FILE";
    public static final String AUDIO_PLAYER_URL = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL";
    public static final String AUDIO_PLAYER_PLAYLIST = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PLAYLIST";
    public static final String AUDIO_PLAYER_BAND_CODE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_BAND_CODE";
    public static final String AUDIO_PLAYER_STATION_CODE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STATION_CODE";
    public static final String AUDIO_PLAYER_TITLE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE";
    public static final String AUDIO_PLAYER_OWNER = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_OWNER";
    public static final String AUDIO_PLAYER_FREQUENCY_BAND = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FREQUENCY_BAND";
    public static final String AUDIO_PLAYER_TRITON_SITE_ID = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_SITE_ID";
    public static final String AUDIO_PLAYER_TRITON_MOUNT = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TRITON_MOUNT";
    public static final String AUDIO_PLAYER_ACTIVITY = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_ACTIVITY";
    public static final String AUDIO_PLAYER_APP_NAME = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME";
    public static final String AUDIO_PLAYER_IMAGE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_IMAGE";
    public static final String AUDIO_PLAYER_REFRESH = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_REFRESH";
    public static final String AUDIO_PLAYER_SHOW_TOAST = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SHOW_TOAST";
    public static final String AUDIO_PLAYER_SEEK = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SEEK";
    public static final String AUDIO_PLAYER_FILE_SEEK = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_FILE_SEEK";
    public static final String AUDIO_PLAYER_PAUSE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_PAUSE";
    public static final String AUDIO_PLAYER_RESUME = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_RESUME";
    public static final String AUDIO_PLAYER_SKIP = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_SKIP";
    public static final String AUDIO_PLAYER_STOP = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STOP";
    public static final String AUDIO_PLAYER_NO_PAUSE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_NO_PAUSE";
    public static final String AUDIO_PLAYER_STAGE = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_STAGE";
    public static final String AUDIO_PLAYER_AVERAGE_POWER = "com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_AVERAGE_POWER";

    /**
     * Set afresh from the BACKGROUND extra of each start intent; when true, that intent only
     * records the background mode.
     */
    private boolean audioPlayerBackground = false;
    /**
     * Set only by stopAudioPlayers and cleared only just before a new PlayAudioURLTask starts;
     * while true, URL tasks, retries and the playback watchdog skip their work.
     */
    private boolean audioPlayerStopping = false;
    /**
     * False for live streams: such mpeg content goes to the streaming engines, and notifications
     * offer Stop in place of Pause.
     */
    private boolean audioPlayerCanPause = false;
    /**
     * True while a new ExoPlayer is meant to crossfade in over the current one; cleared when the
     * swap completes or when the request goes to another engine.
     */
    private boolean audioPlayerStaged = false;

    private String audioPlayerBandCode = null;
    private String audioPlayerStationCode = null;
    private String audioPlayerTitle = null;
    private String audioPlayerOwner = null;
    private String audioPlayerFrequencyBand = null;
    private String audioPlayerPackage = null;
    private String audioPlayerTritonMount = null;
    private String audioPlayerActivity = null;
    private String audioPlayerAppName = null;
    private String audioPlayerImage = null;
    /**
     * Start position in milliseconds for ExoPlayer, kept as the string from the intent until
     * startExoPlayer parses it.
     */
    private String audioPlayerFileSeek = null;
    /**
     * Average level in dB used by maxVolume, which rewrites it rounded to two decimals.
     */
    private String audioPlayerAveragePower = null;
    /**
     * URL being played after playlist, redirect and icy rewrites; retries replay it, and local
     * asset or file playback sets it to null so nothing is retried.
     */
    private String audioPlayerURL = null;
    /**
     * Entries of the last parsed playlist, used to move on to the next entry when one answers with
     * an error.
     */
    private String[] audioPlayerURLs = null;

    /**
     * Last track text and image passed on; used to skip unchanged notifications and to redraw the
     * notification after pause, resume or refresh.
     */
    private String currentMetadata = null;
    private String currentImage = null;

    /**
     * Key name read from resources in initializeMetadata and compared with keys from the AAC
     * player; while null, AAC metadata is ignored.
     */
    private String metadataKey = null;

    /**
     * isPlayerStarted treats any non-null engine field as active playback, and during a switch
     * more than one of them can be set.
     */
    private MediaPlayer mMediaPlayer;
    private MultiPlayer mAACPlayer;
    private SimpleExoPlayer mSimpleExoPlayer;
    /**
     * Second ExoPlayer prepared muted while mSimpleExoPlayer keeps playing; stagedAudioComplete
     * promotes it once its fade-in ends.
     */
    private SimpleExoPlayer mSimpleExoPlayerStaged;
    private TritonPlayer mTritonPlayer;

    private AudioManager mAudioManager = null;
    private RemoteControlClient mRemoteControlClient = null;

    private int currentRetryCount = 0;

    /**
     * Main-looper handlers created on first use; keeping them lets initializePlayURLTask and
     * initializeRetryURLTask drop runnables that are still queued.
     */
    private Handler playHandler = null;
    private Handler retryHandler = null;

    /**
     * Last playing flag reported by the AAC player's PCM feed, read by the 30-second watchdog in
     * AudioPlayingCheckpointManager.
     */
    private boolean audioPlayingCheckpointed = false;

    private AsyncTask<?, ?, ?> playAudioURLTask = null;
    private AsyncTask<?, ?, ?> retryTask = null;

    /**
     * Last title reported by getIcyStreamMetadata, so repeated polls report only changes.
     */
    private String icyStreamMetadataTitle = null;

    @Override
    public void onCreate() {

        super.onCreate();

        try {

            Log.v();

        } catch (Exception ex) {
        }

        // Resets the persisted mode, which may still hold a value from before this instance was
        // created, and clears any notification.
        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");

        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        try {

            // URL.setURLStreamHandlerFactory can be set only once per process and throws an Error
            // on a second call, which the Throwable catch absorbs. The factory returns null for
            // every scheme but icy, so other schemes keep their default handlers.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {

                public URLStreamHandler createURLStreamHandler(String protocol) {

                    URLStreamHandler result = null;

                    if (SHOUTCAST_ICY_PROTOCOL.equals(protocol))

                        result = new IcyURLStreamHandler();

                    return result;
                }
            });

        } catch (Throwable ex) {

        }

        try {

            if (mAudioManager == null)
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (mRemoteControlClient == null) {

                // Media button presses are delivered as ACTION_MEDIA_BUTTON broadcasts; the client
                // then starts with cleared metadata and the stopped playback state.
                mRemoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), 0));

                mAudioManager.registerRemoteControlClient(mRemoteControlClient);

                clearRemoteNotification();
            }

        } catch (Exception ex) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        // Binding is not supported; all control arrives through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        // A background intent carries nothing else that is acted on: it only writes the background
        // mode to the preference, with no broadcast.
        audioPlayerBackground = intent != null && intent.getExtras() != null && intent.getExtras().getString(AUDIO_PLAYER_BACKGROUND) != null;

        if (!audioPlayerBackground) {

            // With a player running outside the stream switching app, the intent is a control
            // command, tested in this order: refresh, seek, pause, resume, stop. An intent with
            // none of them only reports ALREADY_STARTED and re-sends the metadata.
            if (isPlayerStarted() && !LocalModel.getIsStreamSwitchingApp()) {

                if (intent != null && intent.getExtras() != null && intent.getExtras().getString(AUDIO_PLAYER_REFRESH) != null) {

                    // A non-empty REFRESH value becomes new notification text with actions; an
                    // empty one re-sends the current metadata. In both cases the SHOW_TOAST
                    // string, true when absent, becomes the force flag that bypasses duplicate
                    // checks.
                    if (intent.getExtras().getString(AUDIO_PLAYER_REFRESH).length() > 0) {

                        showNotificationAsync(intent.getExtras().getString(AUDIO_PLAYER_REFRESH), intent.getExtras().getString(AUDIO_PLAYER_IMAGE), true,
                                intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST) != null ? Boolean.valueOf(intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST)) : true);

                    } else

                        broadcastMetadata(intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST) != null ? Boolean.valueOf(intent.getExtras().getString(AUDIO_PLAYER_SHOW_TOAST)) : true);

                } else if (intent != null && intent.getExtras() != null && intent.getExtras().getString(AUDIO_PLAYER_SEEK) != null)

                    seekMediaPlayer(intent.getExtras().getString(AUDIO_PLAYER_SEEK));

                else if (intent != null && intent.getExtras() != null && intent.getExtras().getString(AUDIO_PLAYER_PAUSE) != null)

                    pauseMediaPlayer();

                else if (intent != null && intent.getExtras() != null && intent.getExtras().getString(AUDIO_PLAYER_RESUME) != null)

                    resumeMediaPlayer();

                else if (intent != null && intent.getExtras() != null && intent.getExtras().getString(AUDIO_PLAYER_STOP) != null) {

                    // Stop closes system dialogs such as an expanded notification shade and only
                    // reports STOP_REQUEST; the players themselves are not stopped here.
                    getBaseContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                    setPlayerStopRequest();

                } else

                    setPlayerStarted(true);

            } else if (isPlayerStarted() && LocalModel.getIsStreamSwitchingApp() &&
                    intent != null && intent.getExtras() != null && (intent.getExtras().getString(AUDIO_PLAYER_SKIP) != null || intent.getExtras().getString(AUDIO_PLAYER_STOP) != null)) {

                // In the stream switching app Skip and Stop only change the reported mode; Stop
                // also clears the metadata, and neither releases a player here.
                if (intent.getExtras().getString(AUDIO_PLAYER_SKIP) != null)

                    setPlayerSkipped();

                else if (intent.getExtras().getString(AUDIO_PLAYER_STOP) != null)

                    setPlayerStopped();

            } else if (intent != null && intent.getExtras() != null && intent.getExtras().getString(AUDIO_PLAYER_ASSET) != null) {

                // Reached when no player is running, or in the stream switching app for any intent
                // that is not Skip or Stop; asset, file and URL are tested in that order.
                playAudioAsset(intent.getExtras().getString(AUDIO_PLAYER_ASSET));

            } else if (intent != null && intent.getExtras() != null && intent.getExtras().getString(AUDIO_PLAYER_FILE) != null) {

                playAudioFile(intent.getExtras().getString(AUDIO_PLAYER_FILE));

            } else if (intent != null && intent.getExtras() != null && (intent.getExtras().getString(AUDIO_PLAYER_URL) != null || intent.getExtras().getString(AUDIO_PLAYER_PLAYLIST) != null)) {

                // URL wins over PLAYLIST when both are present. NO_PAUSE absent means the audio
                // can pause, and STAGE present asks for a crossfade from the current ExoPlayer.
                playAudioUrl(intent.getExtras().getString(AUDIO_PLAYER_URL) != null ? intent.getExtras().getString(AUDIO_PLAYER_URL) : intent.getExtras().getString(AUDIO_PLAYER_PLAYLIST),
                        intent.getExtras().getString(AUDIO_PLAYER_BAND_CODE),
                        intent.getExtras().getString(AUDIO_PLAYER_STATION_CODE),
                        intent.getExtras().getString(AUDIO_PLAYER_TITLE),
                        intent.getExtras().getString(AUDIO_PLAYER_OWNER),
                        intent.getExtras().getString(AUDIO_PLAYER_FREQUENCY_BAND),
                        intent.getExtras().getString(AUDIO_PLAYER_TRITON_MOUNT),
                        intent.getExtras().getString(AUDIO_PLAYER_PACKAGE),
                        intent.getExtras().getString(AUDIO_PLAYER_ACTIVITY),
                        intent.getExtras().getString(AUDIO_PLAYER_APP_NAME),
                        intent.getExtras().getString(AUDIO_PLAYER_IMAGE),
                        intent.getExtras().getString(AUDIO_PLAYER_FILE_SEEK),
                        intent.getExtras().getString(AUDIO_PLAYER_AVERAGE_POWER),
                        intent.getExtras().getString(AUDIO_PLAYER_NO_PAUSE) == null,
                        intent.getExtras().getString(AUDIO_PLAYER_STAGE) != null);
            }

        } else
            LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_BACKGROUND");

        // Returns the default Service start mode for every intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        // A forced stop cancels pending play and retry work before the notification and the remote
        // control client are torn down.
        stopAudioPlayers(true);

        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");

        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        try {

            if (mAudioManager != null) {

                clearRemoteNotification();

                mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
            }

        } catch (Exception ex) {
        }

        super.onDestroy();
    }

    /**
     * Stops and releases the current ExoPlayer and promotes the staged one, reattaching the audio
     * listener the staged player was built without. When nothing is staged, as in the unstaged
     * branch of startExoPlayer, the field becomes null, the listener call throws and is swallowed,
     * and the net effect is only the release of the previous player. The finally block clears the
     * staged state even after an exception.
     */
    private void stagedAudioComplete() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        try {

            mSimpleExoPlayer.stop();

            mSimpleExoPlayer.release();

            mSimpleExoPlayer = mSimpleExoPlayerStaged;
            mSimpleExoPlayer.setAudioDebugListener(this);

        } catch (Exception ex) {
        } finally {

            mSimpleExoPlayerStaged = null;
            audioPlayerStaged = false;
        }
    }

    /**
     * Saves every stream attribute in fields so RetryTask can replay the same request, then starts
     * resolution after a 500 ms delay. The delayed runnable hops to playHandler on the main
     * looper, where it cancels any pending URL task, clears audioPlayerStopping and runs a new
     * PlayAudioURLTask. Staging is honoured only when an ExoPlayer already exists to crossfade
     * from.
     */
    private void playAudioUrl(final String audioUrl, String audioBandCode, String audioStationCode, String audioTitle, String audioOwner, String audioFrequencyBand, String audioTritonMount, String audioPackage, String audioActivity, String audioAppName, String audioImage, String audioFileSeek, String averagePower, final boolean canPause, final boolean stage) {

        try {

            Log.d(String.format("URL: %s Package: %s Activity: %s App: %s", audioUrl, audioPackage, audioActivity, audioAppName));

        } catch (Exception ex) {
        }

        // The stream switching app shows the app name at once, without actions, before the stream
        // is resolved.
        if (LocalModel.getIsStreamSwitchingApp())

            showNotificationAsync(audioAppName, audioImage, false, false);

        audioPlayerBandCode = audioBandCode;
        audioPlayerStationCode = audioStationCode;
        audioPlayerTitle = audioTitle != null && audioTitle.length() > 0 ? audioTitle : "Now Playing";
        audioPlayerOwner = audioOwner;
        audioPlayerFrequencyBand = audioFrequencyBand;
        audioPlayerTritonMount = audioTritonMount;
        audioPlayerPackage = audioPackage;
        audioPlayerActivity = audioActivity;
        audioPlayerAppName = audioAppName;
        audioPlayerImage = audioImage;
        audioPlayerFileSeek = audioFileSeek;
        audioPlayerAveragePower = averagePower;
        audioPlayerCanPause = canPause;
        audioPlayerStaged = stage && mSimpleExoPlayer != null;

        // new Handler() binds to the calling thread's looper; the callers here are onStartCommand
        // and RetryTask.onPostExecute, both on the main thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                try {

                    Log.v();

                } catch (Exception ex) {
                }

                (playHandler = playHandler == null ? new Handler(getBaseContext().getMainLooper()) : playHandler).post(new Runnable() {

                    @Override
                    public void run() {

                        initializePlayURLTask();

                        audioPlayerStopping = false;

                        playAudioURLTask = new PlayAudioURLTask().execute(audioUrl);
                    }
                });
            }
        }, 500);
    }

    /**
     * Returns true when the URL was handed to a local player, so PlayAudioURLTask skips the
     * network. In the stream switching app only file: URLs qualify and play through ExoPlayer;
     * elsewhere PodcastDownloader is asked for a downloaded copy and a non-null descriptor plays
     * through MediaPlayer. Any exception yields false and the network path.
     */
    private boolean playDownloadedAudio(String episodeUrl) {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        boolean result = false;

        try {

            if (LocalModel.getIsStreamSwitchingApp()) {

                if (episodeUrl.startsWith("file:")) {

                    startExoPlayer(episodeUrl);

                    result = true;
                }

            } else {

                ParcelFileDescriptor pfd = PodcastDownloader.openDownloadedFile(episodeUrl, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");

                if (pfd != null) {

                    playAudioFile(pfd);

                    result = true;
                }
            }

        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Picks the engine from the response content type. Text types end playback with an error.
     * Types ending in aac, aacp, x-aac, x-mpegurl or application/vnd.apple.mpegurl, and mpeg when
     * the audio cannot pause, go to TritonPlayer if a mount is set or else ExoPlayer; all other
     * types play through MediaPlayer. So audio/aacp without a mount streams through ExoPlayer,
     * while audio/mpeg for pausable content uses MediaPlayer.
     */
    private void startAudioPlayer(String audioUrl, String contentType) {

        try {

            Log.v(contentType);

        } catch (Exception ex) {
        }

        if (contentType.startsWith("text")) {

            setPlayerEnded();

            setError("The audio is currently unavailable");

        } else if (!audioPlayerStopping) {

            // In this branch audioPlayerStopping is false, so this is a non-forced stop: pending
            // retries survive, and when staging the current ExoPlayer keeps playing while the new
            // one is prepared.
            stopAudioPlayers(audioPlayerStopping);

            if ((contentType.endsWith("aac") || contentType.endsWith("aacp") || contentType.endsWith("application/vnd.apple.mpegurl") || contentType.endsWith("x-aac") || contentType.endsWith("x-mpegurl")) ||
                    (contentType.endsWith(MPEG_AUDIO_TYPE) && audioPlayerCanPause == false)) {

                if (!TextUtils.isEmpty(audioPlayerTritonMount)) {

                    // Other engines cannot take part in a crossfade, so a pending staged switch is
                    // dropped and the current ExoPlayer stopped before they start.
                    stopStagedExoPlayer();

                    startTritonPlayer(audioUrl);

                } else
                    // Streaming versus buffering if Triton is not configured
                    startExoPlayer(audioUrl);

            } else {

                stopStagedExoPlayer();

                startMediaPlayer(audioUrl);
            }

            // The notification shows the app name and image until track metadata arrives.
            initializeMetadata(audioPlayerAppName == null ? new String() : audioPlayerAppName, audioPlayerImage == null ? new String() : audioPlayerImage);
        }
    }

    private void playAudioAsset(String audioAsset) {

        try {

            Log.v(audioAsset);

        } catch (Exception ex) {
        }

        // Clearing the URL fields keeps RetryTask from replaying an earlier stream after local
        // playback fails.
        audioPlayerURLs = null;
        audioPlayerURL = null;

        try {

            AssetFileDescriptor afd = getAssets().openFd(audioAsset);

            startMediaPlayer(afd);

            // Closing after setDataSource is allowed, since MediaPlayer keeps its own reference to
            // the file while it prepares.
            afd.close();

        } catch (Exception ex) {

            setError(ex.getMessage());
        }
    }

    private void playAudioFile(String audioFile) {

        try {

            Log.v(audioFile);

        } catch (Exception ex) {
        }

        audioPlayerURLs = null;
        audioPlayerURL = null;

        try {

            File file = new File(audioFile);

            FileInputStream fileInputStream = new FileInputStream(file);

            startMediaPlayer(fileInputStream.getFD());

            fileInputStream.close();

        } catch (Exception ex) {

            setError(ex.getMessage());
        }
    }

    /**
     * Plays a downloaded episode. Unlike the path-based overload it keeps the URL fields, sets the
     * notification metadata and starts the one-second progress timer, so position updates are
     * broadcast from the start.
     */
    private void playAudioFile(ParcelFileDescriptor pfd) {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        try {

            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());

            startMediaPlayer(fileInputStream.getFD());

            fileInputStream.close();

            initializeMetadata(audioPlayerAppName == null ? new String() : audioPlayerAppName, audioPlayerImage == null ? new String() : audioPlayerImage);

            new MediaPlayerBufferingUpdateManager();

        } catch (Exception ex) {

            setError(ex.getMessage());
        }
    }

    /**
     * Builds and configures a fresh MediaPlayer in mMediaPlayer; every data-source overload calls
     * it first. The buffering listener stays unset until onPrepared attaches it, so buffering
     * callbacks only begin once playback is prepared.
     */
    private void startMediaPlayer() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnErrorListener(mMediaPlayerOnerrorListener);
        mMediaPlayer.setOnPreparedListener(mMediaPlayerOnPreparedListener);
        mMediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
        mMediaPlayer.setOnInfoListener(mMediaPlayerOnInfoListener);
        mMediaPlayer.setOnBufferingUpdateListener(null);
    }

    private void startMediaPlayer(String audioFile) {

        try {

            Log.v(audioFile);

        } catch (Exception ex) {
        }

        if (audioFile.startsWith(SHOUTCAST_ICY_PROTOCOL)) {

            audioFile = audioFile.replaceFirst(SHOUTCAST_ICY_PROTOCOL, "http");

            audioPlayerURL = audioFile;
        }

        // Drops any URL task still pending before the new player is built.
        initializePlayURLTask();

        try {

            startMediaPlayer();

            mMediaPlayer.setDataSource(audioFile);

            // Preparation is asynchronous: playback starts in mMediaPlayerOnPreparedListener, and
            // failures arrive in mMediaPlayerOnerrorListener.
            mMediaPlayer.prepareAsync();

        } catch (Exception ex) {

            setError(ex.getMessage());
        }
    }

    private void startMediaPlayer(AssetFileDescriptor afd) {

        try {

            Log.v("File");

        } catch (Exception ex) {
        }

        try {

            startMediaPlayer();

            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            mMediaPlayer.prepareAsync();

        } catch (Exception ex) {

            setError(ex.getMessage());
        }
    }

    private void startMediaPlayer(FileDescriptor fd) {

        try {

            Log.v("File");

        } catch (Exception ex) {
        }

        try {

            startMediaPlayer();

            mMediaPlayer.setDataSource(fd);

            mMediaPlayer.prepareAsync();

        } catch (Exception ex) {

            setError(ex.getMessage());
        }
    }

    /**
     * Takes a percentage string. The duration is divided by 100 in integer arithmetic first, so a
     * 240,000 ms track and 25 give 2,400 × 25 = 60,000 ms. A non-numeric value throws
     * NumberFormatException to the caller.
     */
    private void seekMediaPlayer(String position) {

        if (mMediaPlayer != null)

            mMediaPlayer.seekTo((int) (mMediaPlayer.getDuration() / 100 * Float.parseFloat(position)));
    }


    /**
     * Only MediaPlayer playback can pause. The notification is rebuilt 100 ms later with the same
     * text, and since showNotification chooses Pause or Resume from isPlaying, its button follows
     * the new state.
     */
    private void pauseMediaPlayer() {

        if (mMediaPlayer != null) {

            mMediaPlayer.pause();

            setPlayerPaused();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    try {

                        Log.v();

                    } catch (Exception ex) {
                    }

                    showNotificationAsync(currentMetadata, currentImage, true, false);
                }
            }, 100);
        }
    }

    /**
     * Mirror of pauseMediaPlayer: restarts MediaPlayer, reports RESUMED and rebuilds the
     * notification 100 ms later, which then offers Pause again when pausing is allowed.
     */
    private void resumeMediaPlayer() {

        if (mMediaPlayer != null) {

            mMediaPlayer.start();

            setPlayerResumed();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    try {

                        Log.v();

                    } catch (Exception ex) {
                    }

                    showNotificationAsync(currentMetadata, currentImage, true, false);
                }
            }, 100);
        }
    }

    /**
     * Starts the AAC decoder player asynchronously; its start, feed, metadata and failure events
     * arrive through mAACPlayerCallback, and a failure to create it ends playback with the error.
     */
    private void startAACPlayer(String audioFile) {

        try {

            Log.v(audioFile);

        } catch (Exception ex) {
        }

        initializePlayURLTask();

        try {

            mAACPlayer = new MultiPlayer(mAACPlayerCallback, 1500, 700);
            mAACPlayer.playAsync(audioFile);

        } catch (Exception ex) {

            setError(ex.getMessage());
        }
    }

    /**
     * Fade driven by a Handler on the calling thread's looper. Each step lowers the volume by 0.1
     * and schedules the next after fadeTime ms. The player is stopped once the volume is no longer
     * above zero, and also released after a forced stop. The check at the top ends the chain silently if anything else changed the volume
     * since the last step, so a newer fade or setVolume call wins. With fadeTime 25, a fade from
     * 0.90 takes about a quarter of a second.
     */
    private void fadeExoPlayerOut(final float currentVolume, final long fadeTime) {

        // Fade out in 10 percent steps
        try {

            // mSimpleExoPlayer is read afresh at every step; once stagedAudioComplete has promoted
            // the staged player, that player's volume normally differs from the expected value and
            // the chain ends without touching it.
            float volume = mSimpleExoPlayer.getVolume();

            if (volume == currentVolume) {

                if (volume > 0F) {

                    final float newVolume = volume - 0.1F;

                    try {

                        Log.v(String.format(Locale.US, "Fade Out: %f", newVolume));

                    } catch (Exception ex) {
                    }

                    mSimpleExoPlayer.setVolume(newVolume);

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            fadeExoPlayerOut(newVolume, fadeTime);
                        }
                    }, fadeTime);

                } else {

                    mSimpleExoPlayer.stop();

                    if (audioPlayerStopping)

                        mSimpleExoPlayer.release();
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Raises the staged player's volume by 0.01 every 50 ms until it reaches the target, then
     * calls stagedAudioComplete to swap it in. As in the fade-out, a read volume that differs from
     * the expected one ends the chain. From 0 to 0.68 this takes 68 steps, about 3.4 seconds; to
     * 0.90 about 4.5 seconds, close to the 500 ms-step fade-out of an old player from 0.90.
     */
    private void fadeStagedExoPlayerIn(final float currentVolume, final float maxVolume) {

        // Fade in by 1 percent steps up to max
        try {

            float volume = mSimpleExoPlayerStaged.getVolume();

            if (volume == currentVolume) {

                if (volume < maxVolume) {

                    final float newVolume = volume + 0.01F;

                    try {

                        Log.v(String.format(Locale.US, "Fade In: %f", newVolume));

                    } catch (Exception ex) {
                    }

                    mSimpleExoPlayerStaged.setVolume(newVolume);

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            fadeStagedExoPlayerIn(newVolume, maxVolume);
                        }
                    }, 50);

                } else {

                    try {

                        Log.v(String.format(Locale.US, "Fade In: %f", maxVolume));

                    } catch (Exception ex) {

                    }

                    // The last 0.01 step can pass the target slightly, so the exact value is set
                    // before the swap.
                    mSimpleExoPlayerStaged.setVolume(maxVolume);

                    stagedAudioComplete();
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Derives the ExoPlayer volume from the stream's average level in dB, capped at 0.90, which is
     * also the result when no level was given. The level is rounded to two decimals and turned
     * into the ratio 10^(dB/20), also rounded, and the volume is 1 minus that ratio clamped to
     * 0..0.90. For -10 dB the ratio 0.316 rounds to 0.32, giving 0.68; -20 dB gives 0.90; 0 dB or
     * above gives 0. A non-numeric level throws NumberFormatException.
     */
    private float maxVolume() {

        try {

            Log.d();

        } catch (Exception ex) {
        }

        float result = 0.90F;

        if (audioPlayerAveragePower != null) {

            audioPlayerAveragePower = String.format(Locale.US, "%.2f", Double.valueOf(audioPlayerAveragePower));

            double decibelLevelPower = Math.pow(10, (Double.valueOf(audioPlayerAveragePower) / 20));

            result = (float) Math.max(0, Math.min(0.90F, 1.0 - Double.valueOf(String.format(Locale.US, "%.2f", decibelLevelPower))));

            try {

                Log.d(String.format(Locale.US, "Power: %s dB Volume: %s", audioPlayerAveragePower, String.valueOf(result)));

            } catch (Exception ex) {
            }

        } else

            try {

                Log.d(String.format(Locale.US, "Volume: %s", String.valueOf(result)));

            } catch (Exception ex) {
            }

        return result;
    }

    /**
     * Work is posted to the main looper, so the player is built there even when called from
     * PlayAudioURLTask's background thread. The source is HLS when the path from
     * Network.parseURLCommand ends in m3u8, otherwise a progressive extractor source. Unstaged,
     * the previous player is released and the new one plays at maxVolume; staged, the new one
     * starts muted and paused while the current one fades out in 500 ms steps, and
     * onPlayerStateChanged fades it in once ready.
     */
    private void startExoPlayer(final String audioFile) {

        try {

            Log.v(audioFile);

        } catch (Exception ex) {
        }

        final AudioPlayerService audioPlayerService = this;

        new Handler(getBaseContext().getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                initializePlayURLTask();

                TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
                TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

                final SimpleExoPlayer simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(getBaseContext(), trackSelector, new DefaultLoadControl());
                simpleExoPlayer.addListener(audioPlayerService);
                simpleExoPlayer.setTextOutput(audioPlayerService);
                // Only the active player reports audio events
                simpleExoPlayer.setAudioDebugListener(audioPlayerStaged ? null : audioPlayerService);
                simpleExoPlayer.setMetadataOutput(audioPlayerService);

                if (audioPlayerFileSeek != null) {

                    // FILE_SEEK must be a whole number of milliseconds; zero or less starts at the
                    // beginning.
                    long seekTo = Long.valueOf(audioPlayerFileSeek);

                    if (seekTo > 0)

                        simpleExoPlayer.seekTo(seekTo);
                }

                // A staged player waits silently until it is ready and then fades in
                simpleExoPlayer.setPlayWhenReady(!audioPlayerStaged);

                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(audioPlayerService, Util.getUserAgent(audioPlayerService, getResources().getString(R.string.app_name)), new DefaultBandwidthMeter());

                MediaSource videoSource = null;

                String path = Network.parseURLCommand(audioFile);

                if (path.toLowerCase().endsWith("m3u8"))

                    videoSource = new HlsMediaSource(Uri.parse(audioFile), dataSourceFactory, null, null);

                else

                    videoSource = new ExtractorMediaSource(Uri.parse(audioFile), dataSourceFactory, new DefaultExtractorsFactory(), null, null);

                simpleExoPlayer.prepare(videoSource);

                // A staged player left from an earlier request is discarded, so only the newest
                // request can crossfade.
                if (mSimpleExoPlayerStaged != null) {

                    try {

                        mSimpleExoPlayerStaged.setVolume(0);
                        mSimpleExoPlayerStaged.stop();
                        mSimpleExoPlayerStaged.release();

                    } catch (Exception ex) {
                    } finally {

                        mSimpleExoPlayerStaged = null;
                    }
                }

                if (audioPlayerStaged) {

                    mSimpleExoPlayerStaged = simpleExoPlayer;
                    mSimpleExoPlayerStaged.setVolume(0);

                    try {

                        fadeExoPlayerOut(mSimpleExoPlayer.getVolume(), 500);

                    } catch (Exception ex) {
                    }

                } else {

                    // The staged field is already null here, so this stops and releases the
                    // previous ExoPlayer before the new one takes its place.
                    stagedAudioComplete();

                    mSimpleExoPlayer = simpleExoPlayer;
                    mSimpleExoPlayer.setVolume(maxVolume());
                }
            }
        });
    }

    /**
     * Builds a TritonPlayer on the main looper with the station settings in a Bundle and starts
     * it; its state callbacks drive the STARTED mode, Nielsen reporting and cleanup, and cue
     * points go out as ACTION_TRITON_CUE_POINT broadcasts.
     */
    private void startTritonPlayer(final String audioFile) {

        try {

            Log.v(audioFile);

        } catch (Exception ex) {
        }

        final AudioPlayerService audioPlayerService = this;

        new Handler(getBaseContext().getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                Bundle mediaPlayerParameters = new Bundle();
                mediaPlayerParameters.putString("station_broadcaster", "Example Broadcasting");
                mediaPlayerParameters.putString("station_name", TextUtils.isEmpty(audioPlayerTitle) ? "UNKNOWN" : audioPlayerTitle);
                mediaPlayerParameters.putString("station_mount", audioPlayerTritonMount);
                String[] tTags = { "mobile:android" };
                mediaPlayerParameters.putStringArray("ttags", tTags);
                // Location tracking is disabled
                mediaPlayerParameters.putBoolean("targeting_location_tracking_enabled", false);

                mTritonPlayer = new TritonPlayer(audioPlayerService, mediaPlayerParameters);
                mTritonPlayer.setOnCuePointReceivedListener(new com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener() {

                    @Override
                    public void onCuePointReceived(com.tritondigital.player.MediaPlayer mediaPlayer, Bundle cuePoint) {

                        try {

                            Log.v();

                        } catch (Exception ex) {
                        }

                        sendBroadcast(new Intent().setAction(ACTION_TRITON_CUE_POINT).putExtra(TRITON_CUE_POINT, cuePoint).putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
                    }
                });
                mTritonPlayer.setOnInfoListener(new com.tritondigital.player.MediaPlayer.OnInfoListener() {

                    @Override
                    public void onInfo(com.tritondigital.player.MediaPlayer mediaPlayer, int info, int extra) {

                        try {

                            Log.v();

                        } catch (Exception ex) {
                        }
                    }
                });
                mTritonPlayer.setOnStateChangedListener(new com.tritondigital.player.MediaPlayer.OnStateChangedListener() {

                    @Override
                    public void onStateChanged(com.tritondigital.player.MediaPlayer mediaPlayer, int state) {

                        try {

                            Log.v();

                        } catch (Exception ex) {
                        }

                        // Playing
                        if (state == 203) {

                            setPlayerStarted(false);
                            startPlayingNielsenSdk();

                        // Stopped
                        } else if (state == 205) {

                            stopPlayingNielsenSdk();

                            // The Triton field is cleared only in this callback; stopTritonPlayer
                            // just asks it to stop, so isPlayerStarted stays true until Triton
                            // reports this state.
                            if (mTritonPlayer != null) {

                                try {

                                    mTritonPlayer.release();

                                } catch (Exception ex) {

                                } finally {

                                    mTritonPlayer = null;
                                }
                            }

                        // Error
                        } else if (state == 202) {

                            // A non-forced stop keeps audioPlayerStopping as it was, and Triton
                            // errors schedule no retry.
                            stopAudioPlayers(audioPlayerStopping);

                            stopPlayingNielsenSdk();
                        }
                    }
                });
                mTritonPlayer.play();
            }
        });
    }

    /**
     * Stops every engine. force true marks the service as stopping, which blocks URL tasks,
     * retries and the watchdog, cancels any pending retry and ends in the STOPPED mode. force
     * false, used when switching streams or after errors, clears the stopping flag so a retry can
     * follow; callers that pass audioPlayerStopping keep the flag unchanged.
     */
    private void stopAudioPlayers(boolean force) {

        try {

            Log.v(String.format("%b", force));

        } catch (Exception ex) {
        }

        audioPlayerStopping = force;

        if (audioPlayerStopping)

            initializeRetryURLTask();

        // Pending URL work is cancelled in both modes.
        initializePlayURLTask();

        stopMediaPlayer();
        stopAACPlayer();
        stopExoPlayer(audioPlayerStopping);
        stopTritonPlayer();

        if (audioPlayerStopping)

            setPlayerStopped();
    }

    /**
     * Stops, resets and releases MediaPlayer; release and clearing the field sit in finally, so a
     * player that rejects stop in its current state is still released.
     */
    private void stopMediaPlayer() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        if (mMediaPlayer != null)
            try {

                mMediaPlayer.stop();
                mMediaPlayer.reset();

            } catch (Exception ex) {
            } finally {

                try {

                    mMediaPlayer.release();

                } catch (Exception ex) {
                }

                mMediaPlayer = null;
            }
    }

    /**
     * Requests a stop from the AAC player and clears the field even when stop throws.
     */
    private void stopAACPlayer() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        if (mAACPlayer != null)

            try {

                mAACPlayer.stop();

            } catch (Exception ex) {
            } finally {

                mAACPlayer = null;
            }
    }

    /**
     * With force false the current player first loses its audio listener, because onAudioDisabled
     * releases whatever mSimpleExoPlayer holds and an outgoing player still reporting there could
     * release its replacement.
     */
    private void stopExoPlayer(boolean force) {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        if (mSimpleExoPlayer != null) {

            // Detach audio events from the outgoing player
            if (!force)

                mSimpleExoPlayer.setAudioDebugListener(null);

            // When staging, the current player is left playing so it can fade under the new one.
            // Otherwise the staged player is stopped, and the finally block runs even when there
            // is none: the current player fades out in 25 ms steps in the stream switching app, or
            // is stopped and released at once elsewhere. mSimpleExoPlayer keeps its reference
            // afterwards.
            if (force || !audioPlayerStaged)

                try {

                    mSimpleExoPlayerStaged.stop();
                    mSimpleExoPlayerStaged.release();

                } catch (Exception ex) {
                } finally {

                    if (LocalModel.getIsStreamSwitchingApp())

                        fadeExoPlayerOut(mSimpleExoPlayer.getVolume(), 25);

                    else {

                        mSimpleExoPlayer.stop();
                        mSimpleExoPlayer.release();
                    }
                }
        }
    }

    /**
     * Drops a pending crossfade when the request is not played by ExoPlayer, so the current
     * ExoPlayer is stopped as in an unstaged switch.
     */
    private void stopStagedExoPlayer() {

        if (audioPlayerStaged) {

            // Clearing the flag first makes stopExoPlayer's staging test fail, so the current
            // player is actually stopped.
            audioPlayerStaged = false;

            stopExoPlayer(audioPlayerStopping);
        }
    }

    private void stopTritonPlayer() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        if (mTritonPlayer != null)

            mTritonPlayer.stop();
    }

    /**
     * Active means any engine field is non-null. The MediaPlayer, AAC and Triton fields are
     * cleared when those engines stop; the ExoPlayer field stays set after stopExoPlayer and is
     * cleared by onAudioDisabled outside the stream switching app.
     */
    private boolean isPlayerStarted() {

        try {

            Log.v(String.format("%b", mMediaPlayer != null || mAACPlayer != null || mSimpleExoPlayer != null || mTritonPlayer != null));

        } catch (Exception ex) {
        }

        return mMediaPlayer != null || mAACPlayer != null || mSimpleExoPlayer != null || mTritonPlayer != null;
    }

    /**
     * ignorePackage true reports ALREADY_STARTED, used when a start intent arrives while playback
     * is running; false reports STARTED from engine callbacks. Either way the current metadata is
     * re-broadcast without forcing a new notification.
     */
    private void setPlayerStarted(boolean ignorePackage) {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        if (ignorePackage)

            setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED");

        else

            setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED");

        broadcastMetadata(false);
    }

    private void setPlayerPaused() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_PAUSED");
    }

    private void setPlayerResumed() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED");
    }

    private void setPlayerSkipped() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_SKIPPED");
    }

    private void setPlayerStopRequest() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOP_REQUEST");
    }

    /**
     * Clears the track text first, which broadcasts an empty ARTIST_SONG and leaves the
     * notification as it was because showNotification ignores empty text, then reports STOPPED.
     */
    private void setPlayerStopped() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        initializeMetadata(new String(), new String());

        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
    }

    /**
     * Same as setPlayerStopped but reports DONE, used when content ends or cannot be played.
     */
    private void setPlayerEnded() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        initializeMetadata(new String(), new String());

        setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE");
    }

    /**
     * Drops queued retry runnables and cancels a running RetryTask; cancel(true) interrupts its
     * sleep, so onCancelled runs in place of onPostExecute. The retry count is reset even before
     * any retry handler exists.
     */
    private void initializeRetryURLTask() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        try {

            if (retryHandler != null) {

                retryHandler.removeCallbacksAndMessages(null);

                if (retryTask != null) {

                    boolean cancelled = retryTask.cancel(true);

                    try {

                        Log.d(String.format("Retry Cancelled: %b", cancelled));

                    } catch (Exception ex) {
                    }
                }
            }

            currentRetryCount = 0;

        } catch (Exception ex) {

            try {

                Log.w(ex.getMessage());

            } catch (Exception ex1) {
            }
        }
    }

    /**
     * Drops queued play runnables and cancels the latest PlayAudioURLTask; that task checks
     * isCancelled between its steps, so a cancelled one skips its remaining steps. Nothing happens
     * until the first playAudioUrl has created playHandler.
     */
    private void initializePlayURLTask() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        try {

            if (playHandler != null) {

                playHandler.removeCallbacksAndMessages(null);

                if (playAudioURLTask != null) {

                    boolean cancelled = playAudioURLTask.cancel(true);

                    try {

                        Log.d(String.format("Play Cancelled: %b", cancelled));

                    } catch (Exception ex) {
                    }
                }
            }

        } catch (Exception ex) {

            try {

                Log.w(ex.getMessage());

            } catch (Exception ex1) {
            }
        }
    }

    /**
     * Persists the mode and broadcasts it, but only when it differs from the stored one, so
     * repeated calls with the same mode send nothing. The preference default is the key itself,
     * which equals none of the modes. The broadcast carries the mode as the name of an extra with
     * an empty value, plus the client package, and reaches only receivers registered at runtime.
     */
    private void setPlayerMode(String mode) {

        try {

            Log.v(String.format("Action: %s Mode: %s Package: %s", "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", mode, audioPlayerPackage));

        } catch (Exception ex) {
        }

        String preference = LocalModel.getSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE");

        if (!preference.equals(mode))
            if (mode.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_SKIPPED")) {

                // Setting the mode to skipped modifies the preference mode involuntarily without a broadcast
                LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", mode);

                // The skip is resolved at once to ALREADY_STARTED or STOPPED by whether an engine
                // is still active; since the stored mode then matches, a following call with that
                // same mode is not broadcast either.
                if (isPlayerStarted())

                    LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_ALREADY_STARTED");

                else

                    LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");

            } else {

                LocalModel.setSharedPreference("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE", mode);

                sendBroadcast(new Intent().setAction("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE").putExtra(mode, new String()).putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
            }
    }

    /**
     * Loads the key the AAC metadata callback matches against, then shows the given app name and
     * image as track text, with actions except in the stream switching app.
     */
    private void initializeMetadata(String appName, String appIcon) {

        try {

            Log.v(String.format("[%s]", appName));

        } catch (Exception ex) {
        }

        metadataKey = getBaseContext().getResources().getString(R.string.radioStreamMetaDataKey);

        setArtistSongMetadata(appName, appIcon, LocalModel.getIsStreamSwitchingApp() ? false : true, false);
    }

    /**
     * Re-sends the current text and image; ignore true forces a notification even when nothing
     * changed.
     */
    private void broadcastMetadata(boolean ignore) {

        try {

            Log.v(String.format("Force Notifications: %b", ignore));

        } catch (Exception ex) {
        }

        setArtistSongMetadata(currentMetadata, currentImage, LocalModel.getIsStreamSwitchingApp() ? false : true, ignore);
    }

    /**
     * Swaps the two halves of text split on " - " when there are exactly two: "Band - Track"
     * becomes "Track - Band", which showNotification then labels Song: Track, Artist: Band. Text
     * with no separator or with three parts is returned unchanged. A null argument throws, so
     * callers check first.
     */
    private String reverseMetadata(String metadata) {

        try {

            Log.v(String.format("[%s]", metadata));

        } catch (Exception ex) {
        }

        String result = metadata;

        String[] title = result.split(" - ");

        if (title.length == 2)

            result = String.format("%s - %s", title[1], title[0]);

        return result;
    }

    /**
     * Always broadcasts the text, then shows a notification only when it changed, is empty or
     * ignoreDuplicates is set; empty text reaches showNotification but displays nothing. The
     * finally block records text and image as current even when the broadcast throws, so the next
     * call compares against them.
     */
    private void setArtistSongMetadata(String metadata, String image, boolean showActions, boolean ignoreDuplicates) {

        try {

            Log.v(String.format("[%s] Force Notifications: %b", metadata, ignoreDuplicates));

        } catch (Exception ex) {
        }

        if (metadata == null)

            metadata = new String();

        if (image == null)

            image = new String();

        try {

            sendBroadcast(new Intent().setAction(ACTION_ARTIST_SONG).putExtra(ARTIST_SONG, metadata).putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));

            if (!metadata.equals(currentMetadata) || metadata.length() == 0 || ignoreDuplicates)

                showNotificationAsync(metadata, image, showActions, ignoreDuplicates);

        } finally {

            currentMetadata = metadata;
            currentImage = image;
        }
    }

    /**
     * Runs showNotification on a new thread because it may download the large icon over the
     * network; its exceptions are dropped, and threads started in quick succession can finish in
     * any order.
     */
    private void showNotificationAsync(final String metadata, final String image, final boolean showActions, final boolean ignoreDuplicates) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    showNotification(metadata, image, showActions, ignoreDuplicates);

                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Builds and posts the foreground media notification for non-empty text and mirrors it to the
     * remote control client; empty text only updates the current fields in finally. Each call
     * cancels earlier notifications and uses a fresh random id for startForeground and as every
     * PendingIntent request code. audioPlayerPackage and audioPlayerActivity must be set:
     * ComponentName rejects a null name, and the outer catch then drops the whole notification.
     */
    private void showNotification(String metadata, String image, boolean showActions, boolean ignoreDuplicates) {

        try {

            Log.v(String.format("[%s] Force: %b", metadata, ignoreDuplicates));

        } catch (Exception ex) {
        }

        try {

            if (metadata == null)

                metadata = new String();

            if (metadata.length() > 0) {

                if (image == null)

                    image = new String();

                // Dismiss old notifications
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

                final int id = new Random().nextInt();
                Intent notificationIntent = new Intent().setClassName(audioPlayerPackage, audioPlayerActivity).setAction(Intent.ACTION_VIEW).setFlags(Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                int largeIconWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
                int largeIconHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);

                Bitmap largeIconBitmap = null;

                // The image is downloaded at the system large-icon size and then scaled to exactly
                // that size; when it is empty or fails to load, the bundled large icon is used.
                if (image.length() > 0) {

                    try {

                        URL url = new URL(image);

                        largeIconBitmap = ImageDownloader.decodeSampledBitmapFromStream(url, largeIconWidth, largeIconHeight);

                        if (largeIconBitmap != null)
                            // Forces image resize
                            largeIconBitmap = Bitmap.createScaledBitmap(largeIconBitmap, largeIconWidth, largeIconHeight, false);

                    } catch (IOException ioex) {

                        try {

                            Log.e(ioex.getMessage());

                        } catch (Exception ex) {
                        }
                    }
                }

                // Notification channel is a requirement for Android 8.0 and up
                String CHANNEL_ID = "audio_notification_channel";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    CharSequence name = "Now Playing";
                    String description = "Displays now playing details and audio controls.";

                    NotificationChannel androidNotificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
                    androidNotificationChannel.setDescription(description);
                    androidNotificationChannel.setShowBadge(false);
                    androidNotificationChannel.enableLights(false);
                    androidNotificationChannel.enableVibration(false);

                    // Register the channel with the system
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(androidNotificationChannel);
                }

                // Ticker: with actions it is the title alone when the text is just the app name,
                // else title and text on two lines; without actions it is the text.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(largeIconBitmap != null ? largeIconBitmap : ImageDownloader.decodeSampledBitmapFromResource(getResources(), R.drawable.notification_icon_large, largeIconWidth, largeIconHeight))
                        .setContentTitle(audioPlayerTitle)
                        .setTicker(showActions ? audioPlayerAppName.equals(metadata) ? audioPlayerTitle : String.format("%s\r\n%s", audioPlayerTitle, metadata) : metadata)
                        .setUsesChronometer(false)
                        .setAutoCancel(true)
                        .setChannelId(CHANNEL_ID);

                try {

                    // Splitting fails for text such as "Intro - ", where split drops the empty
                    // trailing part and index 1 is missing; the catch then shows the text
                    // unchanged. Outside the stream switching app, text containing " | " is shown
                    // as is; showRemoteNotification splits that form.
                    if (LocalModel.getIsStreamSwitchingApp()) {

                        if (metadata.contains(" - ")) {

                            builder.setContentTitle(metadata.split(" - ")[0]);
                            builder.setContentText(metadata.split(" - ")[1]);

                        } else

                            builder.setContentText(metadata);

                    } else

                        builder.setContentText((metadata.contains(" - ") && !metadata.contains(" | ") ? String.format("Song: %s\r\nArtist: %s", metadata.split(" - ")[0], metadata.split(" - ")[1]) : metadata));

                } catch (Exception ex) {

                    builder.setContentText(metadata);
                }

                PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);

                android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
                builder.setStyle(mediaStyle);

                // Action intents target this service with the same command extra onStartCommand
                // tests for. They share the request code id, but their different actions keep the
                // PendingIntents distinct.
                if (LocalModel.getIsStreamSwitchingApp()) {

                    // Stop
                    Intent stopAudioControlIntent = new Intent(getBaseContext(), AudioPlayerService.class);
                    stopAudioControlIntent.setAction(AUDIO_PLAYER_STOP);
                    stopAudioControlIntent.putExtra("id", id);
                    stopAudioControlIntent.putExtra(AUDIO_PLAYER_STOP, new String());

                    PendingIntent pendingStopIntent = PendingIntent.getService(this, id, stopAudioControlIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.quantum_ic_stop_white_24, "Stop", pendingStopIntent);

                    // Skip
                    Intent skipAudioControlIntent = new Intent(getBaseContext(), AudioPlayerService.class);
                    skipAudioControlIntent.setAction(AUDIO_PLAYER_SKIP);
                    skipAudioControlIntent.putExtra("id", id);
                    skipAudioControlIntent.putExtra(AUDIO_PLAYER_SKIP, new String());

                    PendingIntent pendingSkipIntent = PendingIntent.getService(this, id, skipAudioControlIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.quantum_ic_skip_next_white_24, "Skip", pendingSkipIntent);
                    // Shows both Stop and Skip in the collapsed view.
                    mediaStyle.setShowActionsInCompactView(0, 1);

                } else if (showActions) {

                    // Content that cannot pause offers Stop, and swiping the notification away
                    // sends the same stop intent.
                    if (!audioPlayerCanPause) {

                        // Stop (Instead of Pause)
                        Intent stopAudioControlIntent = new Intent(getBaseContext(), AudioPlayerService.class);
                        stopAudioControlIntent.setAction(AUDIO_PLAYER_STOP);
                        stopAudioControlIntent.putExtra("id", id);
                        stopAudioControlIntent.putExtra(AUDIO_PLAYER_STOP, new String());

                        PendingIntent pendingStopIntent = PendingIntent.getService(this, id, stopAudioControlIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.addAction(R.drawable.quantum_ic_stop_white_24, "Stop", pendingStopIntent);

                        // Stop on user cancel
                        builder.setDeleteIntent(pendingStopIntent);
                    }

                    // Pause
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying() && audioPlayerCanPause) {

                        // Pause and Resume depend on MediaPlayer; playback on the other engines
                        // gets neither.
                        Intent pauseAudioControlIntent = new Intent(getBaseContext(), AudioPlayerService.class);
                        pauseAudioControlIntent.setAction(AUDIO_PLAYER_PAUSE);
                        pauseAudioControlIntent.putExtra("id", id);
                        pauseAudioControlIntent.putExtra(AUDIO_PLAYER_PAUSE, new String());

                        PendingIntent pendingPauseIntent = PendingIntent.getService(this, id, pauseAudioControlIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.addAction(R.drawable.quantum_ic_pause_white_24, "Pause", pendingPauseIntent);
                    }

                    // Resume (Play)
                    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {

                        // Resume appears whenever MediaPlayer exists and is not playing, including
                        // pausable content held paused right after preparation.
                        Intent resumeAudioControlIntent = new Intent(getBaseContext(), AudioPlayerService.class);
                        resumeAudioControlIntent.setAction(AUDIO_PLAYER_RESUME);
                        resumeAudioControlIntent.putExtra("id", id);
                        resumeAudioControlIntent.putExtra(AUDIO_PLAYER_RESUME, new String());

                        PendingIntent pendingResumeIntent = PendingIntent.getService(this, id, resumeAudioControlIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.addAction(R.drawable.quantum_ic_play_arrow_white_24, "Resume", pendingResumeIntent);
                    }
                }

                Notification not = builder.build();

                // With a new id each time, startForeground replaces the service's foreground
                // notification, and the cancelAll above has already removed the earlier one.
                startForeground(id, not);

                if (!audioPlayerBackground && ignoreDuplicates) {
                }

                // The remote client gets the title as album, and the text split on " | " when
                // present.
                showRemoteNotification(audioPlayerTitle, metadata, largeIconBitmap);
            }

        } catch (Exception ex) {

            try {

                Log.e(ex.getMessage());

            } catch (Exception ex1) {
            }

        } finally {

            currentMetadata = metadata;
            currentImage = image;
        }
    }

    private void clearRemoteNotification() {

        showRemoteNotification(null, null, null);
    }

    /**
     * Writes the album, plus title and artist from "Title | Artist" text, to the
     * RemoteControlClient: "Track | Band" gives title Track and artist Band. editMetadata(true)
     * starts from empty metadata, so fields not written here are cleared. The playback state
     * follows MediaPlayer when one exists; otherwise any text means playing and null text, as sent
     * by clearRemoteNotification, means stopped.
     */
    private void showRemoteNotification(String album, String songTitleArtistName, Bitmap largeIconBitmap) {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        try {

            if (mRemoteControlClient != null) {

                RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient.editMetadata(true);

                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);

                if (songTitleArtistName != null && songTitleArtistName.contains(" | ")) {

                    String songTitle = songTitleArtistName.split(" \\| ")[0];

                    String songArtistName = songTitleArtistName.split(" \\| ")[1];

                    metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songTitle);
                    metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, songArtistName);
                }

                metadataEditor.apply();

                if (mMediaPlayer != null)

                    mRemoteControlClient.setPlaybackState(!mMediaPlayer.isPlaying() ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING);

                else

                    mRemoteControlClient.setPlaybackState(songTitleArtistName != null ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_STOPPED);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Reports STOP_REQUEST, then forces a full stop, which itself reports STOPPED and cancels
     * pending play and retry work. The error broadcast sits in finally so it goes out even if
     * stopping throws; a null message is sent as empty text, and the stream switching app gets no
     * error broadcast.
     */
    private void setError(String message) {

        try {

            Log.w(message);

        } catch (Exception ex) {
        }

        try {

            setPlayerStopRequest();

            stopAudioPlayers(true);

        } finally {

            if (!LocalModel.getIsStreamSwitchingApp())

                sendBroadcast(new Intent().setAction(ACTION_ERROR).putExtra(ERROR_MESSAGE, message == null ? new String() : message).putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
        }
    }

    private boolean isAudioPlayingCheckpointed() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        return audioPlayingCheckpointed;
    }

    private void setAudioPlayingCheckpoint(boolean playing) {

        try {

            Log.v(String.valueOf(playing));

        } catch (Exception ex) {
        }

        audioPlayingCheckpointed = playing;
    }

    /**
     * In the stream switching app failures are not retried: playback stops with an empty error.
     * Otherwise a RetryTask is started from the main looper by way of retryHandler, so
     * AsyncTask.execute runs on the main thread and initializeRetryURLTask can still drop the
     * queued runnable.
     */
    public void retry(final String errorMessage) {

        try {

            Log.w(errorMessage);

        } catch (Exception ex) {
        }

        if (LocalModel.getIsStreamSwitchingApp())

            setError(null);

        else {

            // Run the retry on the main looper
            new Handler(getBaseContext().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    (retryHandler = retryHandler == null ? new Handler(getBaseContext().getMainLooper()) : retryHandler).post(new Runnable() {

                        @Override
                        public void run() {

                            retryTask = new RetryTask().execute(errorMessage);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener. Errors stop playback with an empty message and are not retried; when mMediaPlayer
     * is already null nothing is done.
     */
    private MediaPlayer.OnErrorListener mMediaPlayerOnerrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            try {

                Log.w();

            } catch (Exception ex) {
            }

            if (mMediaPlayer != null) {

                stopMediaPlayer();

                setError(null);
            }

            return true;
        }
    };

    /**
     * Pausable content is started and paused at once, so it is loaded and waits for a RESUME
     * command; live content keeps playing and gets its notification with a Stop action here.
     * Buffering updates are attached only after preparation.
     */
    private MediaPlayer.OnPreparedListener mMediaPlayerOnPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {

            try {

                Log.v();

            } catch (Exception ex) {
            }

            mediaPlayer.setOnBufferingUpdateListener(mMediaPlayerOnBufferingUpdateListener);

            mediaPlayer.start();

            if (audioPlayerCanPause)

                mediaPlayer.pause();

            setPlayerStarted(false);

            if (!audioPlayerCanPause)

                showNotificationAsync(currentMetadata, currentImage, true, false);
        }
    };

    /**
     * mMediaPlayer is null once stopMediaPlayer has run, which gives -1 and a normal end. Any
     * non-zero duration ends playback: DONE is reported and the service stops itself.
     */
    private MediaPlayer.OnCompletionListener mMediaPlayerOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            try {

                Log.v();

            } catch (Exception ex) {
            }

            // A completion with zero duration is retried
            int duration = mMediaPlayer != null ? mMediaPlayer.getDuration() : -1;

            if (duration == 0)

                retry(new String());

            else {

                stopMediaPlayer();

                setPlayerEnded();

                stopSelf();
            }
        }
    };

    /**
     * Below 100 percent each callback is forwarded as progress. At 100 the callback is detached
     * and a one-second timer takes over, reporting position with a buffer of 100 for as long as
     * MediaPlayer exists.
     */
    private MediaPlayer.OnBufferingUpdateListener mMediaPlayerOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

            try {

                Log.v();

            } catch (Exception ex) {
            }

            if (percent >= 100) {

                mMediaPlayer.setOnBufferingUpdateListener(null);

                new MediaPlayerBufferingUpdateManager();

            } else

                onMediaPlayerBufferingUpdate(mediaPlayer, percent);
        }
    };

    private MediaPlayer.OnInfoListener mMediaPlayerOnInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {

            return false;
        }
    };

    /**
     * Receives events from the AAC decoder player. Start reports STARTED, starts Nielsen reporting
     * and arms the 30-second watchdog; each PCM feed stores whether audio is playing for that
     * watchdog; exceptions stop playback without forcing and request a retry.
     */
    private PlayerCallback mAACPlayerCallback = new PlayerCallback() {

        @Override
        public void playerStarted() {

            try {

                Log.v();

            } catch (Exception ex) {
            }

            setPlayerStarted(false);
            startPlayingNielsenSdk();
            new AudioPlayingCheckpointManager();
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {

            try {

                Log.v();

            } catch (Exception ex) {
            }
        }

        @Override
        public void playerPCMFeedBuffer(boolean playing, int bufSizeMs, int bufCapacityMs) {

            try {

                Log.v(String.format("Playing: [%b] BuffSizeMs: [%d] BuffCapacityMS: [%d]", playing, bufSizeMs, bufCapacityMs));

            } catch (Exception ex) {
            }

            setAudioPlayingCheckpoint(playing);
        }

        @Override
        public void playerStopped(int perf) {

            try {

                Log.v(String.format("Perf: %d", perf));

            } catch (Exception ex) {
            }

            stopPlayingNielsenSdk();
        }

        @Override
        public void playerException(Throwable t) {

            try {

                Log.w(t.getLocalizedMessage());

            } catch (Exception ex) {
            }

            stopAudioPlayers(audioPlayerStopping);

            stopPlayingNielsenSdk();

            retry(t.getMessage());
        }

        @Override
        public void playerMetadata(String key, String value) {

            try {

                Log.v(String.format("Key: [%s] Value: [%s]", key, value));

            } catch (Exception ex) {
            }

            // Track text is taken only when the key matches the resource key and that key is
            // StreamTitle. Values are HTML-decoded, so "Rock &amp; Roll - Song" becomes "Rock &
            // Roll - Song", and then reversed to "Song - Rock & Roll".
            if (key != null && metadataKey != null && metadataKey.length() > 0 && metadataKey.equals(key))

                if (metadataKey.equals(AACP_METADATA_TITLE)) {

                    String metadata = value;

                    if (metadata != null)

                        metadata = Html.fromHtml(value).toString();

                    if (metadata != null && metadata.length() != 0)

                        setArtistSongMetadata(reverseMetadata(metadata), new String(), true, false);

                    else

                        // An empty value keeps the current metadata
                        setArtistSongMetadata(currentMetadata == null ? new String() : currentMetadata, new String(), true, false);
                }
        }
    };

    /**
     * Reads the stream title from audioPlayerURL through IcyStreamMetadata and passes it to
     * onMetadata only when it is new and ExoPlayer is still loading; the last title is kept so
     * unchanged titles are not reported again. Any failure is ignored until the next poll.
     */
    private void getIcyStreamMetadata() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        try {

            IcyStreamMetadata icyStreamMetaData = new IcyStreamMetadata(new URL(audioPlayerURL));
            String icyStreamMetadataTitle = icyStreamMetaData.getStreamTitle();

            if (icyStreamMetadataTitle != null && (this.icyStreamMetadataTitle == null || this.icyStreamMetadataTitle.equals(icyStreamMetadataTitle) == false)) {

                if (mSimpleExoPlayer != null && mSimpleExoPlayer.isLoading()) {

                    this.icyStreamMetadataTitle = icyStreamMetadataTitle;

                    onMetadata(ICY_STREAM_METADATA_TITLE, icyStreamMetadataTitle);
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Reports playback start to the Nielsen SDK only when ratings are enabled, a band code exists
     * and the SDK is available: play with the channel name, then metadata with the band code as
     * asset id, the owner as provider and a station type chosen by whether the frequency band is
     * IR. It then starts the two-second playhead timer.
     */
    private void startPlayingNielsenSdk() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        if (LocalModel.nielsenRatingsEnabled() && audioPlayerBandCode != null && audioPlayerBandCode.isEmpty() == false) {

            AppSdk nielsenAppSdk = LocalModel.getNielsenAppSdk();

            try {

                if (nielsenAppSdk != null) {

                    JSONObject attachJSONObject = new JSONObject();

                    attachJSONObject.put("channelName", audioPlayerTitle);

                    nielsenAppSdk.play(attachJSONObject);

                    JSONObject loadMetadataJSONObject = new JSONObject();

                    loadMetadataJSONObject.put("type", "radio");
                    loadMetadataJSONObject.put("assetid", audioPlayerBandCode);
                    loadMetadataJSONObject.put("stationType", audioPlayerFrequencyBand.equals("IR") ? "3" : "1");
                    loadMetadataJSONObject.put("dataSrc", "cms");
                    loadMetadataJSONObject.put("provider", audioPlayerOwner);

                    nielsenAppSdk.loadMetadata(loadMetadataJSONObject);

                    new MonitorNielsenPlayheadManager();
                }

            } catch (JSONException jsonException) {
            }
        }
    }

    /**
     * Uses the same gates as startPlayingNielsenSdk; the playhead timer ends by itself once no
     * streaming engine is left.
     */
    private void stopPlayingNielsenSdk() {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        if (LocalModel.nielsenRatingsEnabled() && audioPlayerBandCode != null && audioPlayerBandCode.isEmpty() == false) {

            AppSdk nielsenAppSdk = LocalModel.getNielsenAppSdk();

            if (nielsenAppSdk != null)

                nielsenAppSdk.stop();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    /**
     * Every ExoPlayer built by startExoPlayer reports here, and only a staged one is created with
     * playWhenReady false, so READY without playWhenReady means the staged player is ready: it is
     * started, STARTED is reported and it fades in from its muted volume to maxVolume. ENDED on a
     * playing player stops without forcing and reports DONE.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        try {

            Log.v(String.format(Locale.US, "Play When Ready: %b Playback State: %d", playWhenReady, playbackState));

        } catch (Exception ex) {
        }

        if (!playWhenReady) {

            if (playbackState == ExoPlayer.STATE_READY) {

                mSimpleExoPlayerStaged.setPlayWhenReady(true);

                setPlayerStarted(false);

                fadeStagedExoPlayerIn(mSimpleExoPlayerStaged.getVolume(), maxVolume());
            }

        } else if (playbackState == ExoPlayer.STATE_ENDED) {

            stopAudioPlayers(audioPlayerStopping);

            stopPlayingNielsenSdk();

            setPlayerEnded();
        }
    }

    /**
     * Player errors stop without forcing, end Nielsen reporting and request a retry with the error
     * message.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        stopAudioPlayers(audioPlayerStopping);

        stopPlayingNielsenSdk();

        retry(error.getMessage());
    }

    @Override
    public void onPositionDiscontinuity() {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    @Override
    public void onCues(List<Cue> cues) {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    /**
     * Fires only for the player holding the audio listener; a staged player has none until
     * stagedAudioComplete attaches it.
     */
    @Override
    public void onAudioEnabled(DecoderCounters counters) {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        setPlayerStarted(false);
        startPlayingNielsenSdk();
    }

    @Override
    public void onAudioSessionId(int sessionId) {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    /**
     * Outside the stream switching app this releases and clears mSimpleExoPlayer, which is what
     * lets isPlayerStarted report false after ExoPlayer playback; in that app the field is kept.
     */
    @Override
    public void onAudioDisabled(DecoderCounters counters) {

        try {

            Log.v();

        } catch (Exception ex) {
        }

        stopPlayingNielsenSdk();

        if (!LocalModel.getIsStreamSwitchingApp()) {

            if (mSimpleExoPlayer != null)
                try {

                    mSimpleExoPlayer.release();

                } catch (Exception ex) {
                } finally {

                    mSimpleExoPlayer = null;
                }
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {

        try {

            Log.v();

        } catch (Exception ex) {
        }
    }

    /**
     * Receives icy titles from getIcyStreamMetadata and only logs them.
     */
    public void onMetadata(String key, String value) {

        try {

            Log.v(String.format("Key: [%s] Value: [%s]", key, value));

        } catch (Exception ex) {
        }
    }

    /**
     * Watchdog for AAC playback: clears the playing flag and checks 30 seconds later. If the last
     * PCM feed reported playing, a new round is armed; if not, and the service is not stopping and
     * the retry count is zero, it stops without forcing and requests a retry. Each round uses its
     * own Timer, cancelled when it fires so its thread ends.
     */
    private class AudioPlayingCheckpointManager {

        private Timer timer;

        public AudioPlayingCheckpointManager() {

            try {

                Log.v();

            } catch (Exception ex) {
            }

            setAudioPlayingCheckpoint(false);

            timer = new Timer();
            timer.schedule(new AudioPlayerCheckpointTask(), 30000);
        }

        class AudioPlayerCheckpointTask extends TimerTask {

            public AudioPlayerCheckpointTask() {

            }

            public void run() {

                try {

                    Log.v();

                } catch (Exception ex) {
                }

                timer.cancel();

                if (isPlayerStarted()) {

                    if (isAudioPlayingCheckpointed())

                        new AudioPlayingCheckpointManager();

                    else if (!audioPlayerStopping && currentRetryCount == 0) {

                        stopAudioPlayers(audioPlayerStopping);

                        retry(new String());
                    }
                }
            }
        }
    }

    /**
     * Waits in the background before replaying the saved request. The count is incremented on
     * every check, so attempts 1 to 3 sleep 5, 10 and 15 seconds, and a fourth failure resets the
     * count and reports Retry failed. Nothing is replayed while stopping or without a URL; the
     * original message then goes to setError when non-empty. The count returns to zero only on
     * exhaustion, cancellation or a forced stop, not after a successful replay.
     */
    public class RetryTask extends AsyncTask<String, String, Boolean> {

        protected String errorMessage;

        @Override
        protected Boolean doInBackground(String... error) {

            boolean retry = false;

            try {

                Log.w(error[0]);

            } catch (Exception ex) {
            }

            errorMessage = error[0];

            // Try three times - waiting progressively longer each time
            if (currentRetryCount++ < RETRY_COUNT && !isCancelled()) {

                if (!audioPlayerStopping && audioPlayerURL != null) {

                    try {

                        Log.w(String.format("(Retry: %d Of: %d)", currentRetryCount, RETRY_COUNT));

                    } catch (Exception ex) {
                    }

                    try {

                        // Progress goes to onProgressUpdate on the main thread, which reports
                        // RETRYING and shows text such as Retrying 1 Of 3 without actions.
                        publishProgress(String.valueOf(currentRetryCount), String.valueOf(RETRY_COUNT));

                        Thread.sleep(currentRetryCount * RETRY_DELAY_FACTOR);

                        if (!isCancelled()) {

                            // currentRetryCount is shared with the main thread; a forced stop
                            // during the sleep resets it to zero, which this test also treats as
                            // no retry.
                            retry = !audioPlayerStopping && audioPlayerURL != null && currentRetryCount > 0;
                        }

                    } catch (Exception ex) {
                    }
                }

            } else {

                currentRetryCount = 0;

                errorMessage = "Retry failed";
            }

            return retry;
        }

        @Override
        protected void onProgressUpdate(String... retryNofN) {

            String message = String.format("Retrying %s Of %s", retryNofN[0], retryNofN[1]);

            try {

                Log.w(message);

            } catch (Exception ex) {
            }

            try {

                setPlayerMode("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING");

                // Empty image input
                setArtistSongMetadata(message, new String(), false, false);

            } catch (Exception ex) {

                try {

                    Log.e(ex.getMessage());

                } catch (Exception ex1) {
                }
            }
        }

        @Override
        protected void onCancelled(Boolean retry) {

            try {

                Log.v();

            } catch (Exception ex) {
            }

            currentRetryCount = 0;

            errorMessage = "Retry cancelled";
        }

        @Override
        protected void onPostExecute(Boolean retry) {

            try {

                Log.w(String.format("Retry: %b", retry));

            } catch (Exception ex) {
            }

            // The saved fields, including the staged flag, rebuild the same request, and
            // playAudioUrl stores them again.
            if (retry) {

                try {

                    Log.d("Retrying...");

                } catch (Exception ex) {
                }

                playAudioUrl(audioPlayerURL, audioPlayerBandCode, audioPlayerStationCode, audioPlayerTitle, audioPlayerOwner, audioPlayerFrequencyBand, audioPlayerTritonMount, audioPlayerPackage, audioPlayerActivity, audioPlayerAppName, audioPlayerImage, audioPlayerFileSeek, audioPlayerAveragePower, audioPlayerCanPause, audioPlayerStaged);

            } else if (errorMessage != null && errorMessage.length() > 0) {

                try {

                    Log.w(String.format("Retry failed: %s", errorMessage));

                } catch (Exception ex) {
                }

                setError(errorMessage);
            }
        }
    }

    /**
     * Reports MediaPlayer progress once a second with a buffer of 100. Each tick uses a new
     * one-shot Timer and schedules the next only while mMediaPlayer exists, so the chain ends once
     * the player is stopped.
     */
    private class MediaPlayerBufferingUpdateManager {

        private Timer timer;

        public MediaPlayerBufferingUpdateManager() {

            try {

                Log.v();

            } catch (Exception ex) {
            }

            timer = new Timer();
            timer.schedule(new MediaPlayerBufferingUpdateTask(), 1000);
        }

        class MediaPlayerBufferingUpdateTask extends TimerTask {

            public void run() {

                try {

                    Log.v();

                } catch (Exception ex) {
                }

                timer.cancel();

                if (mMediaPlayer != null) {

                    onMediaPlayerBufferingUpdate(mMediaPlayer, 100);

                    new MediaPlayerBufferingUpdateManager();
                }
            }
        }
    }

    /**
     * Broadcasts position, duration, percent played and buffer percent as strings; 30,000 ms of
     * 120,000 ms gives 25. The percent is computed before the position is clamped to the duration.
     * Any exception from the player is swallowed.
     */
    private void onMediaPlayerBufferingUpdate(MediaPlayer mediaPlayer, int i) {

        try {

            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            int percent = (int) (((float) position / duration) * 100);

            // Clamp the reported position to the duration
            if (position > duration)

                position = duration;

            try {

                Log.v(String.format("progress: %d percent: %d", percent, i));

            } catch (Exception ex) {
            }

            sendBroadcast(new Intent()
                    .setAction(ACTION_PROGRESS)
                    .putExtra(PROGRESS_POSITION, String.valueOf(position))
                    .putExtra(PROGRESS_DURATION, String.valueOf(duration))
                    .putExtra(PROGRESS_PERCENT, String.valueOf(percent))
                    .putExtra(PROGRESS_BUFFER_PERCENT, String.valueOf(i))
                    .putExtra(AUDIO_PLAYER_PACKAGE, audioPlayerPackage)
                    .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
            );

        } catch (Exception ex) {
        }
    }

    /**
     * Polls the icy stream title while ExoPlayer is loading: the no-argument form clears the last
     * title and polls at once, and each later round waits ICY_STREAM_METADATA_DELAY on a new
     * one-shot Timer.
     */
    private class IcyStreamMetadataManager {

        private Timer timer;

        public IcyStreamMetadataManager() {

            this(true);

            icyStreamMetadataTitle = null;

            try {

                Log.v();

            } catch (Exception ex) {
            }
        }

        public IcyStreamMetadataManager(boolean immediate) {

            try {

                Log.v();

            } catch (Exception ex) {
            }

            timer = new Timer();
            timer.schedule(new IcyStreamMetadataManagerTask(), immediate ? 0 : ICY_STREAM_METADATA_DELAY);
        }

        class IcyStreamMetadataManagerTask extends TimerTask {

            public void run() {

                try {

                    Log.v();

                } catch (Exception ex) {
                }

                timer.cancel();

                if (mSimpleExoPlayer != null && mSimpleExoPlayer.isLoading()) {

                    getIcyStreamMetadata();

                    new IcyStreamMetadataManager(false);
                }
            }
        }
    }

    /**
     * Every two seconds while ratings are enabled and an AAC, ExoPlayer or Triton engine exists,
     * reports the current time in whole seconds as the Nielsen playhead: 1,234,567,890,123 ms
     * becomes 1,234,567,890. When only MediaPlayer remains, or the SDK is missing, the chain ends.
     */
    private class MonitorNielsenPlayheadManager {

        private Timer timer;

        public MonitorNielsenPlayheadManager() {

            try {

                Log.v();

            } catch (Exception ex) {
            }

            if (LocalModel.nielsenRatingsEnabled()) {

                timer = new Timer();
                timer.schedule(new MonitorNielsenPlayheadTask(), 2000);
            }
        }

        class MonitorNielsenPlayheadTask extends TimerTask {

            public MonitorNielsenPlayheadTask() {

            }

            public void run() {

                try {

                    Log.v();

                } catch (Exception ex) {
                }

                timer.cancel();

                AppSdk nielsenAppSdk = LocalModel.getNielsenAppSdk();

                if (nielsenAppSdk != null)

                    if (mAACPlayer != null || mSimpleExoPlayer != null || mTritonPlayer != null) {

                        long utcTime = 0L;

                        final Calendar calendar = Calendar.getInstance();

                        if (calendar != null)

                            utcTime = calendar.getTimeInMillis() / 1000L;

                        nielsenAppSdk.setPlayheadPosition(utcTime);

                        new MonitorNielsenPlayheadManager();
                    }
            }
        }
    }

    /**
     * Resolves one URL on a background thread and starts playback; playlists and redirects start a
     * new task for the next URL and store it in playAudioURLTask so it can be cancelled. Steps
     * test isCancelled and audioPlayerStopping so a newer request or a stop keeps this run from
     * starting a player.
     */
    public class PlayAudioURLTask extends AsyncTask<String, Void, Void> {

        protected String audioURL = null;

        @Override
        protected Void doInBackground(String... args) {

            try {

                Log.v();

            } catch (Exception ex) {
            }

            HttpURLConnection httpURLConnection = null;

            audioURL = args[0];

            if (audioURL != null && audioURL.length() > 0 && !isCancelled() && !audioPlayerStopping) {

                try {

                    // A downloaded copy takes priority and needs no connection; otherwise
                    // parameters in the URL are substituted before connecting with a 15 s connect
                    // and 30 s read timeout.
                    if (!playDownloadedAudio(audioURL)) {

                        audioURL = General.SubstituteURLParameters(audioURL);

                        httpURLConnection = (HttpURLConnection) new URL(audioURL).openConnection();
                        httpURLConnection.setConnectTimeout(15000);
                        httpURLConnection.setReadTimeout(30000);
                    }

                } catch (Exception ex) {

                    setError(ex.getMessage());

                    return null;
                }
            }

            if (httpURLConnection != null && !isCancelled() && !audioPlayerStopping) {

                try {

                    int responseCode = httpURLConnection.getResponseCode();

                    try {

                        Log.v(String.valueOf(responseCode));

                    } catch (Exception ex) {
                    }

                    if (responseCode == 200) {

                        String contentType = httpURLConnection.getContentType();

                        // A playlist reply is parsed and its first entry played by a new task; the
                        // list is kept for failover.
                        if (General.IsPlaylist(contentType)) {

                            try {

                                audioPlayerURLs = General.ParsePlaylist(httpURLConnection, contentType);

                                if (audioPlayerURLs != null && audioPlayerURLs.length > 0) {

                                    if (!isCancelled() && !audioPlayerStopping) {

                                        audioPlayerURL = audioPlayerURLs[0];

                                        playAudioURLTask = new PlayAudioURLTask().execute(audioPlayerURL);
                                    }

                                } else

                                    setError("playlist is empty");

                            } catch (Exception ex) {

                                setError(ex.getMessage());
                            }

                        } else if (!isCancelled() && !audioPlayerStopping) {

                            audioPlayerURL = audioURL;

                            // A missing content type is treated as mpeg, which MediaPlayer plays
                            // when the audio can pause and ExoPlayer or Triton otherwise.
                            startAudioPlayer(audioPlayerURL, httpURLConnection.getContentType() != null ? httpURLConnection.getContentType() : MPEG_AUDIO_TYPE);
                        }

                    } else if (responseCode == 301 || responseCode == 302 || responseCode == 303) {

                        // Follow the redirect
                        audioPlayerURL = httpURLConnection.getHeaderField("Location");

                        // HttpURLConnection follows redirects within one protocol by itself by
                        // default, so these codes arrive for ones it does not follow, such as a
                        // switch between http and https; the Location header replaces the current
                        // URL.
                        playAudioURLTask = new PlayAudioURLTask().execute(audioPlayerURL);

                    } else {

                        // getResponseCode returns -1 when the reply is not valid HTTP, such as an
                        // ICY status line; throwing sends that case to the icy fallback below.
                        if (responseCode == -1)

                            throw new ProtocolException();

                        // Try the next entry of the playlist
                        if (audioPlayerURLs != null) {

                            // Failover example: with entries A, B and C and A answering 404, B is
                            // tried in a new task; a failure on C, or on a URL not in the list,
                            // ends with the unavailable error.
                            for (int i = 0; i < audioPlayerURLs.length; i++) {

                                if (audioPlayerURLs[i].equals(audioPlayerURL) && i + 1 < audioPlayerURLs.length) {

                                    if (!isCancelled() && !audioPlayerStopping) {

                                        audioPlayerURL = audioPlayerURLs[i + 1];

                                        playAudioURLTask = new PlayAudioURLTask().execute(audioPlayerURL);
                                    }

                                    httpURLConnection.disconnect();

                                    return null;
                                }
                            }
                        }

                        if (!isCancelled() && !audioPlayerStopping)

                            setError("The audio is currently unavailable");
                    }

                } catch (ProtocolException ex) {

                    // Not a valid HTTP response: play through the icy protocol
                    if (!isCancelled() && !audioPlayerStopping) {

                        // The http scheme becomes icy so the handler installed in onCreate serves
                        // the stream, and the x-mpegurl type sends it to ExoPlayer or Triton.
                        if (audioURL.startsWith("http:"))

                            audioURL = audioURL.replaceFirst("http", SHOUTCAST_ICY_PROTOCOL);

                        audioPlayerURL = audioURL;

                        startAudioPlayer(audioPlayerURL, MPEG_AUDIO_URL_TYPE);
                    }

                } catch (Exception ex) {

                    if (!isCancelled() && !audioPlayerStopping) {

                        // Other failures end pausable content with an error and DONE, while live
                        // streams are retried.
                        if (audioPlayerCanPause) {

                            setError("The audio is currently unavailable");

                            setPlayerEnded();

                        } else

                            retry(ex.getMessage());
                    }
                }
            }

            if (httpURLConnection != null)

                httpURLConnection.disconnect();

            return null;
        }
    }
}
