/*
 * Builds and drives one podcast episode row, inflating one of two layouts: a downloads-list layout
 * with thumbnail and category, or a show-list layout. Callers construct it once and then call
 * setLayout for each episode; setLayout resets the row, copies the episode fields out of the JSON,
 * and then wires the play and download controls, which read those copied fields. Playback requests
 * go to the hosting fragment, and playback state is read from MainActivity. The download button's
 * tag holds its state: null for not downloaded, STATUS_RUNNING for downloading and
 * STATUS_SUCCESSFUL for downloaded. While a download runs, a Timer polls its progress into the
 * duration bar.
 */
package com.miravo.clip.library.view;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.PodcastDownloader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Receives image download callbacks for the thumbnail, so it implements the image downloader
 * callback.
 */
public class PodcastEpisodeCell extends BaseCell implements IImageDownloaderCallback {
    private RelativeLayout mContent;
    private TextView mCategory;
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mDescription;
    private TextView mPlay;
    private ProgressBar mPlayedBar;
    private TextView mDownload;
    private ProgressBar mDurationBar;
    private TextView mDuration;
    private String mBackgroundColor;
    private String mTextColor;
    /**
     * The JSON of the bound episode; setAudioProgress and the download handlers read it again
     * after binding.
     */
    private JSONObject mPodcast;
    private int mPosition;
    /**
     * Picks the striped background colour when no explicit background colour is given.
     */
    private boolean mEvenPosition;
    private ImageView mThumbnail;
    private TextView mMore;
    /**
     * Holds the description's line limit from the inflated layout; Integer.MAX_VALUE means no
     * limit, and toggleExtras then leaves the line count alone.
     */
    private int mDescriptionMaxLines = Integer.MAX_VALUE;
    private View mExtras;
    private BaseFragment mFragment = null;
    /**
     * Cast to MainActivity wherever playback state or dialogs are needed, so the context passed in
     * must be a MainActivity.
     */
    Context mContext = null;
    private String mPodcastShowID;
    private String mPodcastTitle;
    private String mPodcastSubtitle;
    private String mPodcastDescription;
    private String mPodcastImage;
    private String mPodcastPubDate;
    private String mPodcastURL;
    private String mPodcastShowURL;
    private String mPodcastCategory;
    /**
     * The episode fields are copied here by setLayout so that the click listeners and getID can
     * use them after binding.
     */
    private String mPodcastFeedCode;
    /**
     * Width and height requested from the shared image manager for the downloads-list thumbnail.
     */
    public static final int PODCAST_EPISODE_IMAGE_WIDTH = 360;
    public static final int PODCAST_EPISODE_IMAGE_HEIGHT = 360;
    /**
     * Chooses the layout at construction time; mThumbnail and mCategory exist only when this is
     * true, so every use of them is guarded by it.
     */
    private boolean mDownloadsView;
    /**
     * Only one polling timer is kept per row; setCurrentlyDownloading cancels the previous one
     * before making a new one.
     */
    private Timer mDownloadTimer;

    public PodcastEpisodeCell(Context context, BaseFragment fragment, boolean downloadsView) {
        super(context);
        mContext = context;
        mFragment = fragment;
        mDownloadsView = downloadsView;
        // Views must be inflated here because every later method dereferences the fields that
        // configureView sets.
        configureView(context);
    }

    private void configureView(Context context) {
        try {
            // The logging call is wrapped so that a failure inside it never interrupts the view
            // work that follows; the same pattern repeats in every method.
            General.Log.v();
        } catch (Exception exception) {
        }
        // Download list view
        if (mDownloadsView) {
            // Only the downloads layout has a thumbnail and a category label, so only this branch
            // looks them up.
            LayoutInflater.from(context).inflate(R.layout.podcast_episode_download_cell, this);

            mThumbnail = (ImageView)findViewById(R.id.thumbnail);
            mCategory = (TextView)findViewById(R.id.category);
            mCategory.setTypeface(LocalModel.getTypeface());
        }
        // Show list view
        else
            LayoutInflater.from(context).inflate(R.layout.podcast_episode_show_cell, this);
        mContent = (RelativeLayout)findViewById(R.id.content);
        mTitle = (TextView)findViewById(R.id.title);
        mSubtitle = (TextView)findViewById(R.id.sub_title);
        mDescription = (TextView)findViewById(R.id.description);
        mDescription.setTypeface(LocalModel.getTypeface());
        // Reads the limit from the XML-configured view, so toggleExtras can restore it after
        // expanding to three lines.
        mDescriptionMaxLines = mDescription.getMaxLines();
        mExtras = findViewById(R.id.extras);
        mPlay = (TextView)findViewById(R.id.play);
        mPlay.setTypeface(LocalModel.getClipAppTypeface());
        // Icon glyphs in the app typeface are scaled by text size rather than by the layout.
        mPlay.setTextSize(40.0f);
        mPlayedBar = (ProgressBar)findViewById(R.id.played_progress_bar);
        mDownload = (TextView)findViewById(R.id.download);
        mDownload.setTypeface(LocalModel.getClipAppTypeface());
        mDownload.setTextSize(30.0f);
        mDurationBar = (ProgressBar)findViewById(R.id.duration_progress_bar);
        mDuration = (TextView)findViewById(R.id.duration);
        mDuration.setTypeface(LocalModel.getTypeface());
        mMore = (TextView)findViewById(R.id.more);
        mMore.setTypeface(LocalModel.getClipAppTypeface());
        mMore.setTextSize(25.0f);
    }

    /**
     * Rows are rebound to new episodes, so this puts back every state that the download, play and
     * extras code may have changed: default typefaces, the original line limit, collapsed extras
     * and visible controls.
     */
    public void resetView() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        mTitle.setTypeface(LocalModel.getTypeface());
        mSubtitle.setTypeface(LocalModel.getTypeface());
        mDescription.setMaxLines(mDescriptionMaxLines);
        mExtras.setVisibility(View.GONE);
        mPlay.setVisibility(View.VISIBLE);
        mPlayedBar.setVisibility(View.VISIBLE);
        mDownload.setVisibility(View.VISIBLE);
        mDurationBar.setVisibility(View.VISIBLE);
        // The ellipsis button starts visible only in the downloads list; in the show list it
        // appears only when toggleExtras expands the row.
        if (mDownloadsView)
            mMore.setVisibility(View.VISIBLE);
        else
            mMore.setVisibility(View.GONE);
        mPlayedBar.setMax(100);
        // A max of zero leaves the download bar empty until the polling task sets the real size.
        mDurationBar.setMax(0);
        mDurationBar.setProgress(0);
    }

    /**
     * Order matters: resetView runs first, and the episode fields are filled before configurePlay
     * and configureDownload, which read mPodcastURL and the other copies. The colours are stored
     * before the download state methods run, because those methods check whether an explicit text
     * colour was given.
     */
    public void setLayout(JSONObject podcast, int position, boolean evenPosition, String backgroundColor, String textColor) {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        resetView();

        mPosition = position;
        mPodcast = podcast;

        // Data we will need to pass to player
        mPodcastShowID = General.getText(mPodcast, "show_id", null);
        // The category and feed code are not shown in the show list; they are kept to pass to
        // onPlayPodcast.
        mPodcastCategory = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CATEGORY");
        mPodcastFeedCode = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE");

        // Podcast episode info
        mPodcastTitle = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE");
        mPodcastSubtitle = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE");
        // The description is cleaned once here, so both the row and the ellipsis dialog show the
        // cleaned text.
        mPodcastDescription = General.cleanText(General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DESCRIPTION"));
        mPodcastImage = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
        mPodcastPubDate = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_PUB_DATE");
        mPodcastURL = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
        mPodcastShowURL = General.getText(mPodcast, "show_url");

        // Thumbnail
        if (mDownloadsView) {
            // Passing this as the callback lets onShouldImageBeShown set the gray backdrop before
            // the image is displayed.
            LocalModel.getSharedImageManager().download(mPodcastImage, PODCAST_EPISODE_IMAGE_WIDTH, PODCAST_EPISODE_IMAGE_HEIGHT, mThumbnail, null, this);
            mCategory.setText(mPodcastCategory);
            mCategory.setSelected(true);
        }

        // Title
        if (mDownloadsView)
            mTitle.setText(mPodcastTitle.toUpperCase());
        else
            mTitle.setText(mPodcastTitle);
        // Title marquee starts off and is switched on by toggleExtras when the row expands;
        // subtitle, description and duration scroll right away.
        mTitle.setSelected(false);
        mSubtitle.setText(mPodcastSubtitle);
        mSubtitle.setSelected(true);

        // Description
        mDescription.setText(mPodcastDescription);
        mDescription.setSelected(true);

        // Progress
        String duration = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DURATION");
        // Saved playback progress is looked up by episode title and subtitle, not by URL.
        String progress = LibraryFragment.getCachedPodcastProgress(General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE"), General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
        // Progress is read as a percentage, since the played bar's max is 100; an empty value
        // shows the bar at zero.
        mPlayedBar.setProgress(TextUtils.isEmpty(progress) ? 0 : Integer.valueOf(progress));
        // Passing the saved progress makes the duration label show time left instead of the full
        // length when progress exists.
        mDuration.setText(formatDuration(duration, progress));
        mDuration.setSelected(true);

        mEvenPosition = evenPosition;
        mBackgroundColor = backgroundColor;
        // setBackgroundColor reads mEvenPosition and mBackgroundColor, so both are assigned before
        // the call.
        setBackgroundColor();
        mTextColor = textColor;
        setTextColor(mTextColor);

        // Play button
        configurePlay();

        // Download button
        configureDownload();

        // Options
        mMore.setText(getResources().getString(R.string.icon_horizontal_ellipsis));
        mMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arguments = new Bundle();
                arguments.putString("title", mTitle.getText().toString());
                // The dialog title is bold exactly when the episode is already downloaded, which
                // matches the bold title of a downloaded row.
                arguments.putBoolean("title_bold", (PodcastDownloader.isDownloaded(mPodcastURL, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") != -1));
                arguments.putString("text", mDescription.getText().toString());
                ((MainActivity)mContext).displayScrollableTextFragment(arguments, false);
            }
        });
    }

    /**
     * With no episode URL the play button is hidden; otherwise its icon and click action depend on
     * whether this episode is the one playing in MainActivity.
     */
    private void configurePlay() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        if (TextUtils.isEmpty(mPodcastURL))
            mPlay.setVisibility(View.GONE);
        else {
            // The row counts as playing only when a podcast has started and its URL equals this
            // episode's URL.
            final boolean playing = ((MainActivity)mContext).isPodcastStarted() && ((MainActivity) mContext).getPodcastURL().equals(mPodcastURL);
            final boolean paused = ((MainActivity) mContext).isPodcastPaused();
            // Shows the pause glyph only while this episode is playing and not paused; a paused or
            // other episode shows the play glyph.
            mPlay.setText(playing && !paused ? getResources().getString(R.string.icon_pause_2) : getResources().getString(R.string.icon_play_3));
            // Registering lets MainActivity push playback updates into setAudioProgress for the
            // row that is playing.
            if (playing)
                ((MainActivity)mContext).registerPodcastCell(PodcastEpisodeCell.this);
            mPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        General.Log.v();
                    } catch (Exception exception) {
                    }
                    // playing and paused are final copies taken when configurePlay ran, so a click
                    // acts on the state at bind time until the row is bound again.
                    if (playing) {
                        if (paused)
                            mFragment.onResumePodcast();
                        else
                            mFragment.onPausePodcast();
                    }
                    else {
                        // Any other episode that is running is stopped before this one is played.
                        if (((MainActivity)mContext).isPodcastStarted())
                            mFragment.onStopPodcast();
                        // Starting playback also marks the show as subscribed, as starting a
                        // download does.
                        mFragment.setPodcastShowSubscribed(true, false);
                        mFragment.onPlayPodcast(mPodcastShowID, mPodcastCategory, mPodcastFeedCode, mPodcastTitle, mPodcastSubtitle, mPodcastDescription, mPodcastImage, mPodcastPubDate, mPodcastURL, mPodcastShowURL);
                    }
                }
            });
        }
    }

    @Override
    public void setAudioProgress(int duration, int progress) {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        String durationText = General.getText(mPodcast, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DURATION");
        String text = formatDuration(durationText, String.valueOf(progress));
        // Setting the text only when it changes avoids resetting the marquee on every playback
        // update.
        if (!text.equals(mDuration.getText().toString()))
            mDuration.setText(text);
        mPlayedBar.setProgress(progress);
    }

    /**
     * Sets the download button's glyph, tag and click action from the downloader's current state.
     * It is called again after a start or a removal to refresh the row.
     */
    private void configureDownload() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        // Downloads need an episode URL, the app setting that allows episode downloads set to
        // true, and Android Lollipop or newer.
        if (!TextUtils.isEmpty(mPodcastURL) &&
                Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEpisodeDownloadsAllowed()) &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            // isDownloaded and isDownloading both return -1 when they find no match for the URL.
            if (PodcastDownloader.isDownloaded(mPodcastURL, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") != -1)
                setAlreadyDownloaded();
            else {
                long downloadID = PodcastDownloader.isDownloading(mPodcastURL, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
                if (downloadID != -1)
                    setCurrentlyDownloading();
                else
                    setNotDownloaded();
            }
            mDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        General.Log.v();
                    } catch (Exception exception) {
                    }
                    // A null tag means not downloaded, so a click starts a download and logs a
                    // download or download-error event.
                    if (mDownload.getTag() == null) {
                        mFragment.setPodcastShowSubscribed(true, false);
                        if (PodcastDownloader.startDownload(mPodcastTitle, mPodcast, mPodcastURL)){
                            downloadEvent(mPodcastTitle, General.getText(mPodcast, "show_url"), mPodcastURL, getResources().getString(R.string.mobileEventsPodcastEpisodeDownload));

                            // Running configureDownload again moves the row into the downloading
                            // state, which starts the progress timer.
                            configureDownload();
                        }
                        else {
                            downloadEvent(mPodcastTitle, General.getText(mPodcast, "show_url"), mPodcastURL, getResources().getString(R.string.mobileEventsPodcastEpisodeDownloadError));

                            ((MainActivity)mContext).onGeneralErrorDialog(getResources().getString(R.string.general_oops_title), getResources().getString(R.string.general_oops_message));
                        }
                    }
                    else if (PodcastDownloader.isDownloaded(mPodcastURL, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") != -1) {
                        ((MainActivity) mContext).onGeneralDialog(false, null, getResources().getString(R.string.general_warning_delete_downloaded_podcast), String.format(getResources().getString(R.string.general_warning_delete_downloaded_podcast_message), mPodcastTitle), null, getResources().getString(R.string.action_delete), true, true, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    General.Log.v();
                                } catch (Exception exception) {
                                }
                                // A delete event is logged only when the file was removed;
                                // removeDownload already handles a failure.
                                if (removeDownload())
                                    downloadEvent(mPodcastTitle, General.getText(mPodcast, "show_url"), mPodcastURL, getResources().getString(R.string.mobileEventsPodcastEpisodeDownloadDelete));
                            }
                        }, getResources().getString(R.string.action_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    General.Log.v();
                                } catch (Exception exception) {
                                }
                            }
                        });
                    }
                    else {
                        // This branch is reached when the tag is set but the file is not
                        // downloaded yet, that is, while downloading, so the click cancels it and
                        // logs a cancel event.
                        if (removeDownload())
                            downloadEvent(mPodcastTitle, General.getText(mPodcast, "show_url"), mPodcastURL, getResources().getString(R.string.mobileEventsPodcastEpisodeDownloadCancel));
                    }
                }
            });
            // The duration bar doubles as the download progress bar, so tapping it acts like
            // tapping the download button.
            mDurationBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDownload.performClick();
                }
            });
        }
        else {
            // With a URL but downloads not allowed, the controls stay INVISIBLE and keep their
            // space in the layout; with no URL they are GONE.
            mDownload.setVisibility(TextUtils.isEmpty(mPodcastURL) ? View.GONE : View.INVISIBLE);
            mDurationBar.setVisibility(TextUtils.isEmpty(mPodcastURL) ? View.GONE : View.INVISIBLE);
        }
    }

    /**
     * Puts back the download glyph and the null tag that the click handler treats as not
     * downloaded.
     */
    private void setNotDownloaded() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        mDownload.setText(getResources().getString(R.string.icon_download));
        mDownload.setTag(null);
        mDurationBar.setMax(0);
        mDurationBar.setProgress(0);
        mTitle.setTypeface(LocalModel.getTypeface());
        mSubtitle.setTypeface(LocalModel.getTypeface());
        // The default colour is applied again only when the caller gave no text colour; an
        // explicit colour is left alone.
        if (mTextColor == null)
            setTextColor(null);
    }

    private void setCurrentlyDownloading() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        mDownload.setText(getResources().getString(R.string.icon_close_2));
        // Tagging with STATUS_RUNNING sends the next click to the cancel branch.
        mDownload.setTag(DownloadManager.STATUS_RUNNING);
        // Polling starts immediately on a timer thread and repeats every 250 ms on that one
        // Timer, and stops once isDownloading returns -1 or any call throws.
        if (mDownloadTimer != null)
            mDownloadTimer.cancel();
        mDownloadTimer = new Timer();
        // The task reads mPodcastURL from the row on each run, so it always polls the episode the
        // row is bound to now.
        mDownloadTimer.schedule(new DownloadProgressTask(mDownloadTimer), 0, 250);
        mTitle.setTypeface(LocalModel.getTypeface());
        mSubtitle.setTypeface(LocalModel.getTypeface());
        if (mTextColor == null)
            setTextColor(null);
    }

    private void setAlreadyDownloaded() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        mDownload.setText(getResources().getString(R.string.icon_delete));
        // The STATUS_SUCCESSFUL tag together with isDownloaded sends the next click to the delete
        // confirmation.
        mDownload.setTag(DownloadManager.STATUS_SUCCESSFUL);
        mDurationBar.setMax(0);
        mDurationBar.setProgress(0);
        // A downloaded episode is marked by a bold title; the subtitle is bold too, but only in
        // the show list.
        mTitle.setTypeface(LocalModel.getTypefaceBold());
        mSubtitle.setTypeface(!mDownloadsView ? LocalModel.getTypefaceBold() : LocalModel.getTypeface());
        // When the caller gave no text colour, downloaded rows switch from dark gray to black.
        if (mTextColor == null)
            setTextColor(getResources().getString(R.color.color_black));
    }

    /**
     * Keeps the Timer that scheduled it and cancels that one, not whatever mDownloadTimer refers
     * to later.
     */
    private class DownloadProgressTask extends TimerTask {
        private final Timer mTimer;

        DownloadProgressTask(Timer timer) {
            mTimer = timer;
        }

        @Override
        public void run() {
            try {
                General.Log.v();
            } catch (Exception exception) {
            }
            try {
                long downloadID = PodcastDownloader.isDownloading(mPodcastURL, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
                if (downloadID != -1) {
                    // The first element is used as the bar's maximum and the second as its current
                    // progress.
                    Integer[] progress = PodcastDownloader.getDownloadProgress(downloadID);
                    mDurationBar.setMax(progress[0]);
                    mDurationBar.setProgress(progress[1]);
                }
                else
                    mTimer.cancel();
            }
            catch (Exception e){
                mTimer.cancel();
            }
        }
    }

    /**
     * Returns true only when the downloader removed the episode, and then refreshes the row. On
     * failure it logs the error event and shows the general error dialog, so callers log their own
     * delete or cancel event only on success.
     */
    private boolean removeDownload() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        boolean deleted = false;
        if (PodcastDownloader.removeDownload(mPodcastURL, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL")) {
            deleted = true;
            configureDownload();
        }
        else {
            downloadEvent(mPodcastTitle, General.getText(mPodcast, "show_url"), mPodcastURL, getResources().getString(R.string.mobileEventsPodcastEpisodeDownloadError));

            ((MainActivity)mContext).onGeneralErrorDialog(getResources().getString(R.string.general_oops_title), getResources().getString(R.string.general_oops_message));
        }
        return deleted;
    }

    /**
     * Posts an analytics event whose body is a JSON object with title, show_url and url, sent to
     * the host resolved for that event name. Every exception is swallowed, so an event failure
     * never reaches the download flow.
     */
    public static void downloadEvent(String title, String showURL, String url, String event) {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        try {
            JSONObject podcast = new JSONObject();
            podcast.put("title", title);
            podcast.put("show_url", showURL);
            podcast.put("url", url);
            new EventModelAdapter(null).post(LibraryActivity.resolveMAMSAppEventsHost(event), podcast.toString());
        }
        catch (Exception exception) {
        }
    }

    @Override
    public void onImageCached(Uri uri, Bitmap bitmap) {
    }

    @Override
    public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap) {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        // Puts a gray backdrop behind the image, and returning true lets every downloaded image be
        // shown.
        imageView.setBackgroundResource(R.color.color_gray);
        return true;
    }

    /**
     * Builds a compact length label from a duration such as 1:05:30. One to three colon-separated
     * parts choose the pattern ss, mm:ss or HH:mm:ss; leading zero units are dropped and the inner
     * units are zero-padded. With progress, the label becomes time left. A parse failure before
     * the label is built gives an empty string.
     */
    private String formatDuration(String duration, String progress) {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        String formattedDuration = new String();
        try {
            if (!TextUtils.isEmpty(duration)) {
                long millisecondsUntilFinished = 0;
                long secondsUntilFinished = 0;
                String format = "ss";
                String[] durationStrings = duration.split(":");
                if (durationStrings.length > 1)
                    format = "mm:" + format;
                if (durationStrings.length > 2)
                    format = "HH:" + format;
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
                Calendar calendar = Calendar.getInstance();
                // Both the formatter and the Calendar use the default time zone, so the parsed
                // fields come back as written.
                calendar.setTime(formatter.parse(duration));
                if (!TextUtils.isEmpty(progress)) {
                    // The total is summed from the split parts, with the last part as seconds, so
                    // "30:00" gives 1,800,000 ms.
                    long totalMilliseconds = TimeUnit.SECONDS.toMillis(Long.valueOf(durationStrings[durationStrings.length - 1]));
                    if (durationStrings.length > 2)
                        totalMilliseconds += TimeUnit.HOURS.toMillis(Long.valueOf(durationStrings[0]));
                    if (durationStrings.length > 1)
                        totalMilliseconds += TimeUnit.MINUTES.toMillis(Long.valueOf(durationStrings[durationStrings.length > 2 ? 1 : 0]));
                    // Progress is a percentage. For a total of 1,800,000 and progress 40, one
                    // hundredth is 18,000 and times 40 gives 720,000, leaving 1,080,000 ms.
                    long currentMilliseconds = ((int) (totalMilliseconds / 100) * Integer.valueOf(progress));
                    // Despite its name, this holds whole minutes left: 1,080,000 ms gives 18.
                    millisecondsUntilFinished = TimeUnit.MILLISECONDS.toMinutes(totalMilliseconds - currentMilliseconds);
                    secondsUntilFinished = TimeUnit.MILLISECONDS.toSeconds(totalMilliseconds - currentMilliseconds);
                }
                // Calendar.HOUR is the 12-hour field, and a zero hour is dropped from the label.
                String text = String.valueOf(calendar.get(Calendar.HOUR));
                if (text.equals("0"))
                    text = "";
                formattedDuration += text;
                text = String.valueOf(calendar.get(Calendar.MINUTE));
                // Minutes are dropped only when there is no hour, so "0:45" becomes just 45, while
                // 1:00:45 keeps a padded 00.
                if (text.equals("0") && TextUtils.isEmpty(formattedDuration))
                    text = "";
                if (text.length() == 1 && !TextUtils.isEmpty(formattedDuration))
                    text = String.format("0%s", text);
                if (!TextUtils.isEmpty(formattedDuration))
                    formattedDuration += String.format(":%s", text);
                else
                    formattedDuration += text;
                String minutes = text;
                text = String.valueOf(calendar.get(Calendar.SECOND));
                // Seconds are padded only after a minutes part: "1:00" gives 1:00, but "45" stays
                // 45.
                if (text.length() == 1 && !TextUtils.isEmpty(minutes))
                    text = String.format("0%s", text);
                if (!TextUtils.isEmpty(minutes))
                    formattedDuration += String.format(":%s", text);
                else
                    formattedDuration += text;
                try {
                    // A label with no colon parses as an integer, and "0" or less becomes empty;
                    // labels with colons throw here and are kept.
                    if (Integer.valueOf(formattedDuration) <= 0)
                        formattedDuration = new String();
                }
                catch (Exception e) {
                }
                // Minutes left win; under a minute shows seconds left. When both round to zero, as
                // at 100 percent or with 600 ms left, the full length stays.
                if (!TextUtils.isEmpty(formattedDuration) && !TextUtils.isEmpty(progress)) {
                    if (millisecondsUntilFinished > 0)
                        formattedDuration = String.format("%sm left", millisecondsUntilFinished);
                    else if (secondsUntilFinished > 0)
                        formattedDuration = String.format("%ss left", secondsUntilFinished);
                }
            }
        }
        catch(Exception e) {
            try {
                General.Log.v(e.toString());
            } catch (Exception exception) {
            }
        }
        return formattedDuration;
    }

    /**
     * Returns true when this call expanded the row and false when it collapsed it. Expanding shows
     * the extras and the ellipsis, starts the title marquee and, if the layout sets a line limit,
     * cuts the description to three lines.
     */
    public boolean toggleExtras() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        boolean removed = false;
        if (mExtras.getVisibility() == View.VISIBLE) {
            mExtras.setVisibility(View.GONE);
            mTitle.setSelected(false);
            if (mDescriptionMaxLines != Integer.MAX_VALUE)
                mDescription.setMaxLines(mDescriptionMaxLines);
            // Collapsing hides the ellipsis in both layouts, even though resetView leaves it
            // visible in the downloads list.
            mMore.setVisibility(View.GONE);
            removed = false;
        }
        else {
            mExtras.setVisibility(View.VISIBLE);
            mTitle.setSelected(true);
            if (mDescriptionMaxLines != Integer.MAX_VALUE)
                mDescription.setMaxLines(3);
            mMore.setVisibility(View.VISIBLE);
            removed = true;
        }
        return removed;
    }

    /**
     * An explicit background colour wins; otherwise rows alternate between very light gray for
     * even positions and white.
     */
    private void setBackgroundColor() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        if (mBackgroundColor != null)
            mContent.setBackgroundDrawable(new ColorDrawable(Color.parseColor(mBackgroundColor)));
        else if(mEvenPosition)
            mContent.setBackgroundResource(R.color.color_very_light_gray);
        else
            mContent.setBackgroundResource(R.color.color_white);
    }

    /**
     * A null colour falls back to the dark gray resource. The same colour goes to every text view
     * and icon, and to the category only where it exists.
     */
    private void setTextColor(String color) {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        if (color == null)
            color = getResources().getString(R.color.color_dark_gray);
        if (mDownloadsView)
            mCategory.setTextColor(Color.parseColor(color));
        mTitle.setTextColor(Color.parseColor(color));
        mSubtitle.setTextColor(Color.parseColor(color));
        mDescription.setTextColor(Color.parseColor(color));
        mPlay.setTextColor(Color.parseColor(color));
        mDownload.setTextColor(Color.parseColor(color));
        mDuration.setTextColor(Color.parseColor(color));
    }

    public int getPosition() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        // The list position stored by the most recent setLayout.
        return mPosition;
    }

    public JSONObject getEpisode() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        // The episode JSON given to the most recent setLayout.
        return mPodcast;
    }

    /**
     * Returns the hash code of title, subtitle and URL joined together, as a decimal string that
     * may be negative. It returns null if any of the three is null.
     */
    public String getID() {
        try {
            General.Log.v();
        } catch (Exception exception) {
        }
        String ID = null;
        if (mPodcastTitle != null && mPodcastSubtitle != null && mPodcastURL != null)
            ID = String.valueOf(String.format("%s%s%s", mPodcastTitle, mPodcastSubtitle, mPodcastURL).hashCode());
        return ID;
    }
}
