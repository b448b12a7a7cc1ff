/*
 * Shows a detail card for one song, parsed from the fragment arguments as JSON, with share,
 * lyrics, favorite, buy and stream buttons. Creating the view inflates the layout, wires every
 * control, then fades the card in; onViewCreated calls onEnable, which runs loadPayload before
 * processSong so fields and icons exist before the text and images are filled. The stream button
 * keeps its state in its view tag, and app-preference changes refresh it through
 * setStreamingButton. Share, lyrics and buy set mAutomaticallyExit so the next onEnable backs out
 * of this card. A downward fling or the dismiss arrow fades the card out and then goes back.
 */
package com.miravo.clip.library.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.StreamTopicDownloader;
import com.miravo.library.utility.TopicUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public class StreamSwitchingDetailFragment extends BaseFragment
        implements General.IFadeViewCallback
                    , IImageDownloaderCallback
{
    /**
     * Parsed song payload; stays null if the arguments lack both keys or fail to parse, and the
     * later lookups then take whatever General.getText gives for a null object.
     */
    private JSONObject          mConfirmedSong      =   null                ;
    /**
     * Background color string, first taken from the payload and later replaced by the dominant
     * color of the album art.
     */
    private String              mBackgroundHexColor =   null                ;
    /**
     * When true, the lyrics button only shows a subscription notice instead of opening lyrics.
     */
    private boolean             mAdUsage            =   false               ;
    /**
     * Read from the payload's "current" flag; a current song refreshes the stream button with no
     * delay.
     */
    private boolean             mCurrent            =   false               ;
    private String              mLyricsURL          =   null                ;
    private String              mAppStoreURL        =   null                ;
    /**
     * Guards onEnable so the payload is loaded and preference monitoring is started at most once
     * per instance.
     */
    private boolean             mAlreadyEnabled     =   false               ;
    /**
     * Set just before leaving for share, lyrics or buy, so that coming back through onEnable calls
     * onBackPressed and onDisable hides the card.
     */
    private boolean             mAutomaticallyExit  =   false               ;

    /**
     * Factory that stores the bundle as the fragment arguments; loadPayload later reads
     * "confirmed_song" or, failing that, "item" from it.
     */
    public static StreamSwitchingDetailFragment create(Bundle bundle)
    {
        StreamSwitchingDetailFragment fragment = new StreamSwitchingDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private View                mView               ;
    private ImageView           mThumbnail          ;
    private ImageView           mThumbnailAnimate   ;
    private TextView            mDismiss            ;
    private TextView            mSong               ;
    private TextView            mArtist             ;
    private TextView            mAlbum              ;
    private TextView            mShare              ;
    private TextView            mLyrics             ;
    private TextView            mFavorite           ;
    private TextView            mBuy                ;
    private FrameLayout         mLyricsTarget       ;
    private GestureDetector     mGestureDetector    ;

    /**
     * Outer instance kept as a field so the fade calls inside the posted lambda and the anonymous
     * listeners pass this fragment as the fade callback.
     */
    StreamSwitchingDetailFragment streamSwitchingDetailFragment = this;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mView                   = inflater.inflate(R.layout.stream_switching_detail_fragment, container, false);

        initializeControls();

        // Hidden first and faded in on a posted message, so the fade starts only after
        // onCreateView has returned; onFadeViewInEnd then sets the card visible.
        mView.setVisibility(View.INVISIBLE);
        new Handler().post(() ->
        {
            General.fadeViewIn(streamSwitchingDetailFragment, mView, 250L, false);
        });

        // The same listener is set on the dismiss arrow in initializeControls; the detector is
        // built right after, and both are in place before any touch can arrive.
        mView.setOnTouchListener(mDismissListener);
        mGestureDetector        = new GestureDetector(this.getMainActivity(), new ScrollGestureDetector());

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        onEnable();
    }

    /**
     * Shared touch handler: every event goes to the gesture detector, and a qualifying downward
     * fling clicks the dismiss arrow and consumes the event; anything else clicks the touched view
     * and returns false so normal handling goes on.
     */
    View.OnTouchListener mDismissListener = new View.OnTouchListener()
    {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            boolean consumed = false;
            if (mGestureDetector.onTouchEvent(motionEvent))
            {
                mDismiss.performClick();
                consumed = true;
            }
            else
            {
                view.performClick();
            }
            return consumed;
        }
    };

    /**
     * Recognises only a fast downward fling, the gesture that dismisses the card.
     */
    class ScrollGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 1000;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            try
            {
                // Both limits must pass: a fling from y=200 to y=350 moves 150 px (over 100) and
                // at 1500 px/s (over 1000) counts, while the same fling upward gives a negative
                // distance and does not.
                if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
                {
                    return true; // Consume this swipe
                }
            }
            catch (Exception x)
            {
            }
            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initializeControls()
    {
        //---------------------------------------------------------------------------
        //  initializeControls -- dismiss
        //---------------------------------------------------------------------------

        mDismiss         = mView.findViewById(R.id.dismiss);
        mDismiss.setTypeface(LocalModel.getClipAppTypeface());
        mDismiss.setTextSize(12);
        mDismiss.setTextColor(getResources().getColor(R.color.color_white));
        mDismiss.setText(getResources().getString(R.string.icon_down_arrow));
        mDismiss.setOnTouchListener(mDismissListener);
        mDismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Listeners are removed first so further taps or flings during the 250 ms fade
                // cannot start a second fade-out; onFadeViewOutEnd then goes back.
                mDismiss.setOnTouchListener(null);
                mDismiss.setOnClickListener(null);
                General.fadeViewOut(streamSwitchingDetailFragment, mView, 0F, 250L, false);
            }
        });

        //---------------------------------------------------------------------------
        //  initializeControls -- thumbnail, thumbnail_animate
        //---------------------------------------------------------------------------

        mThumbnail          =   mView.findViewById(R.id.thumbnail);
        mThumbnailAnimate   =   mView.findViewById(R.id.thumbnail_animate);

        //---------------------------------------------------------------------------
        //  initializeControls -- song, artist, album
        //---------------------------------------------------------------------------

        mSong               =   mView.findViewById(R.id.song);
        mSong.setTypeface(LocalModel.getTypefaceBold());
        mSong.setTextSize(17);
        mSong.setTextColor(getResources().getColor(R.color.color_white));
        mSong.setVisibility(View.INVISIBLE);
        mSong.setSelected(true);

        mArtist             =   mView.findViewById(R.id.artist);
        mArtist.setTypeface(LocalModel.getTypeface());
        mArtist.setTextSize(17);
        mArtist.setTextColor(getResources().getColor(R.color.color_white));
        mArtist.setVisibility(View.INVISIBLE);
        mArtist.setSelected(true);

        mAlbum              =   mView.findViewById(R.id.album);
        mAlbum.setTypeface(LocalModel.getTypeface());
        mAlbum.setTextSize(17);
        mAlbum.setTextColor(getResources().getColor(R.color.color_white));
        mAlbum.setVisibility(View.INVISIBLE);
        mAlbum.setSelected(true);

        //---------------------------------------------------------------------------
        //  initializeControls -- share
        //---------------------------------------------------------------------------

        mShare              =   mView.findViewById(R.id.option_share);
        mShare.setTypeface(LocalModel.getClipAppTypeface());
        mShare.setTextSize(25);
        mShare.setText(getResources().getString(R.string.icon_share_3));

        // Sharing goes through an email intent, so the share button is hidden when no installed
        // activity can handle one.
        Intent intent       =   General.getEmailIntent("", "");
        if (null == intent.resolveActivity(LocalModel.getContext().getPackageManager()))
        {
            mShare.setVisibility(View.GONE);
        }

        mShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Marked before sharing so that returning here closes the card through onEnable.
                mAutomaticallyExit  = true;

                share(view);
            }

        });

        //---------------------------------------------------------------------------
        //  initializeControls -- lyrics
        //---------------------------------------------------------------------------

        mLyrics             =   mView.findViewById(R.id.option_lyrics);
        mLyrics.setTypeface(LocalModel.getClipAppTypeface());
        mLyrics.setTextSize(25);
        mLyrics.setText(getResources().getString(R.string.icon_lyrics_3));
        mLyrics.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Subscription-limited songs get a centred notice dialog; both the OK button and
                // cancel just dismiss it.
                if (mAdUsage)
                {
                    final AlertDialog alertDialog = new AlertDialog.Builder(StreamSwitchingDetailFragment.this.getMainActivity()).create();
                    alertDialog.setMessage("Lyrics are only available with a subscription.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                                        getMainActivity().getResources().getString(R.string.action_ok),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                alertDialog.dismiss();
                                            }
                                        });
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // Looked up after show() because the dialog builds its message view only once
                    // it is shown.
                    TextView message    =   alertDialog.findViewById(android.R.id.message);
                    message.setGravity(Gravity.CENTER);
                }
                else
                {
                    // Marked before opening lyrics so returning here closes the card; the lyrics
                    // screen receives this fragment's own arguments bundle.
                    mAutomaticallyExit  = true;

                    Bundle bundle       =   getArguments();
                    getMainActivity().displayStreamSwitchingLyricsFragment(bundle, false);
                }
            }
        });

        mLyricsTarget               =   mView.findViewById(R.id.option_lyrics_target);
        // The larger tap area is hidden on the PulseTV build; elsewhere a tap on it is forwarded
        // to the lyrics button, so both follow the same subscription check.
        mLyricsTarget.setVisibility(LocalModel.getIsPulseTVApp() ? View.GONE : View.VISIBLE);
        mLyricsTarget.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mLyrics.performClick();
            }
        });

        //---------------------------------------------------------------------------
        //  initializeControls -- favorite
        //---------------------------------------------------------------------------

        mFavorite                   =   mView.findViewById(R.id.option_favorite);
        mFavorite.setTypeface(LocalModel.getClipAppTypeface());
        mFavorite.setTextSize(25);
        mFavorite.setText(getResources().getString(R.string.icon_favorite_off));
        mFavorite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // setFavoriteSong toggles the stored favorite and returns the new state, so true
                // means the song was just added.
                boolean favoriteState       =   setFavoriteSong(mConfirmedSong);
                if (favoriteState)
                {
                    mFavorite.setText(getResources().getString(R.string.icon_favorite_on));
                    StreamSwitchingDetailFragment.this.getMainActivity().eventStreamSwitchingSelectFavorite(General.getText(mConfirmedSong, "audio_id"));

                    // Start position saved so the flying copy can be put back after its animation.
                    float x =   mThumbnailAnimate.getX();
                    float y =   mThumbnailAnimate.getY();

                    // The overlay copy of the art moves left by one full view width and down by a
                    // third of its height while the scale drops by 1.5, from 1 to -0.5, over 1000
                    // ms; on end it is reset to the saved place and scale 1.
                    mThumbnailAnimate
                            .animate()
                            .xBy(-mView.getWidth())
                            .yBy(mView.getHeight() / 3)
                            .scaleXBy(-1.5F)
                            .scaleYBy(-1.5F)
                            .setDuration(1000)
                            .setListener(new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    try
                                    {
                                        General.Log.v();
                                    }
                                    catch (Exception x) {}

                                    mThumbnailAnimate.setX(x);
                                    mThumbnailAnimate.setY(y);
                                    mThumbnailAnimate.setScaleX(1);
                                    mThumbnailAnimate.setScaleY(1);
                                }
                            });
                }
                else
                {
                    mFavorite.setText(getResources().getString(R.string.icon_favorite_off));
                }
            }
        });

        //---------------------------------------------------------------------------
        //  initializeControls -- buy
        //---------------------------------------------------------------------------

        mBuy                        =   mView.findViewById(R.id.option_buy);
        mBuy.setTypeface(LocalModel.getClipAppTypeface());
        mBuy.setTextSize(25);
        mBuy.setText(getResources().getString(R.string.icon_buy));
        mBuy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAutomaticallyExit  = true;

                // Opens the store link read from the payload; the button was hidden in loadPayload
                // when that link is missing, then logs a purchase event with the song's audio id.
                StreamSwitchingDetailFragment.this.getMainActivity().openExternalURL(mAppStoreURL);
                StreamSwitchingDetailFragment.this.getMainActivity().eventStreamSwitchingPurchaseSong(General.getText(mConfirmedSong, "audio_id"), mAppStoreURL);
            }
        });

        //---------------------------------------------------------------------------
        //  initializeControls -- stream
        //---------------------------------------------------------------------------

        mStream                     =   mView.findViewById(R.id.stream);
        mStream.setTextColor(getMainActivity().getResources().getColor(R.color.color_white));
        // Starts in the unavailable state with a loading text, which also gives the tag an int
        // before any click can read it.
        setStreamButtonUnavailable("Loading...");
        mStream.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the stopped and started states react: stopped begins streaming, started
                // stops it, while starting and unavailable clicks do nothing.
                if (isStreamButtonStopped())
                {
                    startStreamButton();
                }
                else if (isStreamButtonStarted())
                {
                    stopStreamButton();
                }
            }
        });
    }

    @Override
    public void onEnable()
    {
        // Returning after share, lyrics or buy closes this card instead of showing it again.
        if (mAutomaticallyExit)
        {
            getMainActivity().onBackPressed();
        }
        else if (!mAlreadyEnabled)
        {
            // First enable loads the payload, fills the card and starts watching preferences;
            // later enables without an exit flag do nothing.
            mAlreadyEnabled = true;     //  once and once only...

            loadPayload();
            processSong();

            startMonitoringAppPreferences();
        }
    }

    @Override
    public void onDisable()
    {
        // Preference watching stops on every disable; onEnable starts it only on the first enable,
        // so a card disabled without the exit flag no longer gets stream updates.
        stopMonitoringAppPreferences();

        if (mAutomaticallyExit)
        {
            // When leaving for another screen, the card is hidden 500 ms later unless it is
            // already gone.
            if (mView.getVisibility() != View.GONE)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.setVisibility(View.GONE);
                    }
                }, 500);
            }
        }
    }

    /**
     * Must run after initializeControls because it updates the favorite and buy buttons; a parse
     * error leaves the remaining fields at their defaults.
     */
    private void loadPayload()
    {
        Bundle data =   getArguments();
        if (data != null)
        {
            String confirmedSong    =   data.getString("confirmed_song");
            if (confirmedSong == null)
            {
                // Fallback key for bundles that carry the song under "item" rather than
                // "confirmed_song".
                confirmedSong = data.getString("item");
            }
            if (confirmedSong != null)
            {
                try
                {
                    mConfirmedSong          =   new JSONObject(confirmedSong);
                    mBackgroundHexColor     =   General.getText(mConfirmedSong, "background_hex_color", null);
                    mLyricsURL              =   General.getText(mConfirmedSong, "song_detail_lyric_url", null);

                    boolean favoriteState   =   isFavoriteSong(mConfirmedSong);
                    if (favoriteState)
                    {
                        mFavorite.setText(getResources().getString(R.string.icon_favorite_on));
                    }
                    else
                    {
                        mFavorite.setText(getResources().getString(R.string.icon_favorite_off));
                    }

                    mAppStoreURL            =   General.getText(mConfirmedSong, "song_detail_google_play_url", null);

                    // No store link means nothing to buy, so the buy button is removed from the
                    // layout.
                    if (mAppStoreURL == null)
                    {
                        mBuy.setVisibility(View.GONE);
                    }

                    // JSONObject.getBoolean throws if the key is missing or not a boolean; these
                    // reads come last, so everything above is already set and the two flags just
                    // stay false.
                    mCurrent                =   mConfirmedSong.getBoolean("current");
                    mAdUsage                =   mConfirmedSong.getBoolean("ad_usage");
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Navigation and network callbacks need no action on this card.
     */
    @Override
    protected void configureNavigationMenu()
    {
    }

    @Override
    protected void onNetworkAvailable()
    {
    }

    @Override
    protected void onNetworkUnvailable()
    {
    }

    /**
     * Reads the state from the view tag; the int cast relies on every state setter storing an int
     * tag, which initializeControls ensures before any click.
     */
    private boolean isStreamButtonStopped()
    {
        boolean     stopped =   (int) mStream.getTag() == STREAM_STOPPED;
        return stopped;
    }

    /**
     * Asks the activity to stop streaming and shows the play icon at once, without waiting for a
     * player update.
     */
    private void stopStreamButton()
    {
        getMainActivity().onStreamingButtonPressed(null);
        setStreamButtonStopped();
    }

    private void setStreamButtonStopped()
    {
        mStream.setTypeface(LocalModel.getClipAppTypeface());
        mStream.setTextSize(50);
        mStream.setText(getMainActivity().getResources().getString(R.string.icon_play_big));

        mStream.setTag(STREAM_STOPPED);
    }

    /**
     * Shows the stop icon but with the starting tag, so clicks are ignored until
     * setStreamingButton sees this song as the current topic and marks it started.
     */
    private void setStreamButtonStarting()
    {
        mStream.setTypeface(LocalModel.getClipAppTypeface());
        mStream.setTextSize(50);
        mStream.setText(getMainActivity().getResources().getString(R.string.icon_stop_big));

        mStream.setTag(STREAM_STARTING);
    }

    private boolean isStreamButtonStarted()
    {
        boolean     started =   (int) mStream.getTag() == STREAM_STARTED;
        return started;
    }

    /**
     * Looks the topic up with the true argument first and retries with false; when neither finds
     * one the button stays stopped.
     */
    private void startStreamButton()
    {
        TopicUpdate topicUpdate =   StreamTopicDownloader.Get(General.getText(mConfirmedSong, "audio_id"), true);
        if (topicUpdate == null)
        {
            topicUpdate =   StreamTopicDownloader.Get(General.getText(mConfirmedSong, "audio_id"), false);
        }
        if (topicUpdate != null)
        {
            setStreamButtonStarting();
            // Hands the topic to LocalModel as the next stream to play, stored as its JSON text.
            LocalModel.setStreamNextTopicUpdate(topicUpdate.toJSON().toString());
        }
    }

    private void setStreamButtonStarted()
    {
        mStream.setTypeface(LocalModel.getClipAppTypeface());
        mStream.setTextSize(50);
        mStream.setText(getMainActivity().getResources().getString(R.string.icon_stop_big));

        mStream.setTag(STREAM_STARTED);
    }

    /**
     * Italic small text replaces the icon, and the tag makes the button ignore clicks; the
     * trailing line break is part of the shown text.
     */
    private void setStreamButtonUnavailable(String message)
    {
        mStream.setTypeface(LocalModel.getTypefaceItalic());
        mStream.setTextSize(15);
        mStream.setText(String.format("%s\r\n", message));

        mStream.setTag(STREAM_UNAVAIABLE);
    }

    /**
     * Tag values for the stream button: 0 stopped, 1 starting, 2 started, -1 unavailable.
     */
    private static final int    STREAM_STOPPED      =   0;
    private static final int    STREAM_STARTING     =   STREAM_STOPPED      +   1;
    private static final int    STREAM_STARTED      =   STREAM_STARTING     +   1;
    private static final int    STREAM_UNAVAIABLE   =   -1;

    private TextView            mStream;

    /**
     * Decides the stream button state on a posted task: started if this song's audio id matches
     * the current topic, stopped if its downloaded file exists, otherwise unavailable.
     */
    private void setStreamingButton()
    {
        if (!getMainActivity().isFinishing())
        {
            // A current song updates at once; others wait a random delay from General.random(0,
            // 100) before the task runs.
            long delay  =   mCurrent ? 0 : General.random(0, 100);

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String audioId          =   General.getText(mConfirmedSong, "audio_id");

                        String currentTopic     =   LocalModel.getStreamCurrentTopicUpdate();
                        if (currentTopic != null)
                        {
                            TopicUpdate currentTopicUpdate = new TopicUpdate(new JSONObject(currentTopic));
                            if (audioId.equals(currentTopicUpdate.mAudioId))
                            {
                                setStreamButtonStarted();
                                // Returns skip the unavailable fallback below, which is reached
                                // only when neither check matched or any step threw.
                                return;
                            }
                        }

                        File file   =   StreamTopicDownloader.GetFile(audioId);
                        if (file.exists())
                        {
                            setStreamButtonStopped();
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    setStreamButtonUnavailable("Song not currently available for playback");
                }
            }, delay);
        }
    }

    private void processSong()
    {
        // Only the main thumbnail download passes this fragment as callback, so
        // onShouldImageBeShown runs for it alone; the overlay copy used by the favorite animation
        // loads the same art silently.
        LocalModel
                .getSharedImageManager()
                .download(General.getText(mConfirmedSong, "album_art_url"), -1, -1, mThumbnail, null, this);

        LocalModel
                .getSharedImageManager()
                .download(General.getText(mConfirmedSong, "album_art_url"), -1, -1, mThumbnailAnimate, null, null);

        //------------------------------------------------------------------------

        mSong               .setText(General.getText(mConfirmedSong, "song_detail_track_name"   ).toUpperCase());
        mSong               .setVisibility(View.VISIBLE);
        mArtist             .setText(General.getText(mConfirmedSong, "song_detail_artist_name"  ).toUpperCase());
        mArtist             .setVisibility(View.VISIBLE);

        // The release year is appended only when the date holds a dash: "1999-05-01" splits to
        // "1999", giving "ALBUM NAME (1999)", while a plain "1999" leaves the album text
        // unchanged.
        String                  albumText   =   General.getText(mConfirmedSong, "song_detail_album_name").toUpperCase();
        try
        {
            String              albumYear   =   General.getText(mConfirmedSong, "album_release_date");

            if (albumYear != null)
            {
                if (albumYear.contains("-"))
                {
                    String[]    albumSplit  =   albumYear.split("-");
                    if (albumSplit.length > 0)
                    {
                        albumYear       =   albumSplit[0];

                        albumText       =   String.format("%s (%s)", albumText, albumYear);
                    }
                }
            }
        }
        catch (Exception x)
        {
        }

        mAlbum              .setText(albumText);
        mAlbum              .setVisibility(View.VISIBLE);

        // Applies the payload color first; the dominant art color from onShouldImageBeShown
        // replaces it when the image arrives.
        setBackgroundColor(mBackgroundHexColor);

        // Runs last, after the payload fields it reads have been loaded.
        setStreamingButton();
    }

    /**
     * A null color changes nothing; an unparsable one throws in Color.parseColor before any text
     * color is touched and is ignored, so the old colors stay.
     */
    private void setBackgroundColor(String hexColor)
    {
        try
        {
            if (hexColor != null)
            {
                mView.setBackgroundColor(Color.parseColor(hexColor));

                // Text and icons switch to white on a dark background and to black otherwise, so
                // they stay readable.
                boolean darkBackground  =   General.IsHexColorDark(hexColor);
                if (darkBackground)
                {
                    mDismiss        .setTextColor(Color.WHITE   );
                    mSong           .setTextColor(Color.WHITE   );
                    mArtist         .setTextColor(Color.WHITE   );
                    mAlbum          .setTextColor(Color.WHITE   );
                    mShare          .setTextColor(Color.WHITE   );
                    mLyrics         .setTextColor(Color.WHITE   );
                    mFavorite       .setTextColor(Color.WHITE   );
                    mBuy            .setTextColor(Color.WHITE   );
                    mStream         .setTextColor(Color.WHITE   );
                }
                else
                {
                    mDismiss        .setTextColor(Color.BLACK   );
                    mSong           .setTextColor(Color.BLACK   );
                    mArtist         .setTextColor(Color.BLACK   );
                    mAlbum          .setTextColor(Color.BLACK   );
                    mShare          .setTextColor(Color.BLACK   );
                    mLyrics         .setTextColor(Color.BLACK   );
                    mFavorite       .setTextColor(Color.BLACK   );
                    mBuy            .setTextColor(Color.BLACK   );
                    mStream         .setTextColor(Color.BLACK   );
                }
            }
        }
        catch (Exception x)
        {
        }
    }

    /**
     * Rechecks that an email activity exists, then starts it and logs a share event; with no
     * handler it only logs the event with an error text.
     */
    public void share(View view)
    {
        String message  =   composeShareMessage(mConfirmedSong);
        Intent intent   =   General.getEmailIntent("", message);
        if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) != null)
        {
            getMainActivity().startActivity(intent);
            getMainActivity().eventStreamSwitchingShareAudio(General.getText(mConfirmedSong, "audio_id"), "email", message, null);
        }
        else
        {
            getMainActivity().eventStreamSwitchingShareAudio(General.getText(mConfirmedSong, "audio_id"), "email", message, "email activity not found");
        }
    }

    /**
     * Builds an HTML-style email body: a sentence naming track, artist and app name, three line
     * breaks, then a link ending in the song's audio id.
     */
    private String composeShareMessage(JSONObject song)
    {
        String songName     = General.getText(song, "song_detail_track_name");
        String artistName   = General.getText(song, "song_detail_artist_name");
        String audioId      = General.getText(song, "audio_id");
        String message;
        message             = String.format("I listened to \"%s\" by %s on %s!", songName, artistName, LocalModel.getAppName())
                + "<br/><br/><br/>"
                + String.format("https://share.example/mobile/stream_switching/song/%s", audioId);

        return message;
    }

    /**
     * Favorites are stored as one JSON array string in LocalModel; this scans it for an entry with
     * the same audio id. No stored list, or any parse error, gives false.
     */
    public static boolean isFavoriteSong    (JSONObject song)
    {
        boolean exists  =   false;
        try
        {
            String  favoriteSongs   =   LocalModel.getFavoriteSongs();
            if (favoriteSongs != null)
            {
                String audioId      =   General.getText(song, "audio_id");

                JSONArray array     =   new JSONArray(favoriteSongs);

                int len             =   array.length();
                for (int i = 0; i < len; ++i)
                {
                    JSONObject st = array.getJSONObject(i);
                    String  audio_id    =   General.getText(st, "audio_id");
                    if (audio_id.equals(audioId))
                    {
                        exists          =   true;
                        break;
                    }
                }
            }
        }
        catch (Exception x)
        {
        }
        return exists;
    }

    /**
     * Toggles the song and returns its new state: when adding, the song goes first and all stored
     * entries follow; when removing, every stored entry with the same audio id is dropped.
     */
    public static boolean setFavoriteSong   (JSONObject song)
    {
        // Despite its name, true here means the song was not yet a favorite and is being added.
        boolean exists  =   !isFavoriteSong(song);
        try
        {
            JSONArray theArray  =   new JSONArray();
            if (exists)
            {
                theArray.put(song);
            }

            String  favoriteSongs   =   LocalModel.getFavoriteSongs();
            if (favoriteSongs != null)
            {
                String audioId      =   General.getText(song, "audio_id");

                JSONArray array     =   new JSONArray(favoriteSongs);

                int len             =   array.length();
                for (int i = 0; i < len; ++i)
                {
                    JSONObject songItem = array.getJSONObject(i);
                    String  audio_id    =   General.getText(songItem, "audio_id");
                    // Matching entries are skipped only when removing; when adding none can match,
                    // because isFavoriteSong just found none.
                    if (audio_id.equals(audioId) && exists == false)
                    {
                    }
                    else
                    {
                        theArray.put(songItem);
                    }
                }
            }

            // The rebuilt array replaces the stored list; if anything above threw, the stored list
            // stays unchanged while the toggled state is still returned.
            LocalModel.setFavoriteSongs(theArray.toString());
        }
        catch (Exception x)
        {
        }

        return exists;
    }

    @Override
    protected void onAppPreferencesChanged(String key, String value)
    {
        try
        {
            // Switching on a String throws NullPointerException for a null key; the catch below
            // logs it like any other failure.
            switch (key)
            {
                // Archived topic updates can change which songs have files, so the stream button
                // is re-evaluated.
                case "LibraryActivity.ARCHIVED_STREAM_TOPIC_UPDATES":
                {
                    setStreamingButton();
                    break;
                }

                case "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE":
                {
                    int viewState   =   -1;
                    // Player mode values map to 0, 1 or 2; any other value leaves -1 and falls to
                    // the default case, which does nothing.
                    switch (value)
                    {
                        case "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED":    viewState = 0;  break;
                        case "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED":    viewState = 2;  break;
                        case "com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE"   :    viewState = 1;  break;
                    }

                    // Every recognised player mode re-evaluates the button, which then reads the
                    // current topic to choose started, stopped or unavailable.
                    switch (viewState)
                    {
                        case 0:
                        {
                            setStreamingButton();
                            break;
                        }

                        case 1:
                        case 2:
                        {
                            setStreamingButton();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    break;
                }

                default:
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            try
            {
                General.Log.v(e.toString());
            }
            catch (Exception ex)
            {
            }
        }
    }

    @Override
    public void onFadeViewInEnd(View view)
    {
        // Completes the fade-in begun in onCreateView, which had hidden the view.
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFadeViewOutEnd(View view)
    {
        // Fade-out comes only from the dismiss arrow or a downward fling, and leaving the screen
        // follows once it ends.
        getMainActivity().onBackPressed();
    }

    @Override
    public boolean onShouldImageBeShown(ImageView view, Bitmap bitmap)
    {
        // Fallback color for the dominant-color search, built from a color int as hex: an int
        // 0xFF336699 gives "#ff336699", alpha first, which Color.parseColor accepts.
        String color    =   LocalModel.getIsPulseTVApp() ? "#" + Integer.toHexString(LocalModel.getContext().getColor(R.color.color_pulse_tv_light_gray)) : "#" + Integer.toHexString(LocalModel.getContext().getColor(R.color.color_black));

        String hex      =   General.GetDominantHexColor(bitmap, color);
        // Stored as well as applied, replacing the payload color.
        mBackgroundHexColor         =   hex     ;
        setBackgroundColor(hex);

        // Always lets the downloader show the image; this callback is used only to tint the
        // background.
        return true;
    }

    @Override
    public void onImageCached(Uri source, Bitmap bitmap)
    {

    }
}
