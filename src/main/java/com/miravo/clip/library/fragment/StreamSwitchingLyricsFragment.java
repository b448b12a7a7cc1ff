/*
 * Shows a full-screen panel for one song passed in as JSON in the fragment arguments: album art,
 * track, artist and album labels, lyrics fetched by URL, and share, favorite and buy actions.
 * Control runs from create to onCreateView, which wires the controls and the dismiss gestures,
 * then to onViewCreated and onEnable. The first onEnable reads the payload, fills the views and
 * starts the lyrics and image requests. The colours are set first from the payload colour and then
 * again from the dominant colour of the downloaded art. Tapping the arrow or flinging downward
 * fades the view out and ends in a back press; once share or buy has been tapped, the next
 * onEnable backs out at once.
 */
package com.miravo.clip.library.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.Iadapter.ILyricsModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.LyricsModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONObject;

public class StreamSwitchingLyricsFragment extends BaseFragment implements General.IFadeViewCallback, IImageDownloaderCallback, ILyricsModelCallback {

    /**
     * Stores the bundle unchanged as the fragment arguments; loadPayload later reads the song JSON
     * string from key "confirmed_song", falling back to "item".
     */
    public static StreamSwitchingLyricsFragment create(Bundle payload) {

        StreamSwitchingLyricsFragment fragment = new StreamSwitchingLyricsFragment();

        fragment.setArguments(payload);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflator, container, savedInstanceState);

        // Every control is looked up from mView, so it must be inflated before initializeControls
        // runs.
        mView = inflator.inflate(R.layout.stream_switching_lyrics_fragment, container, false);

        initializeControls();

        // This listener consults mGestureDetector, which is assigned a few lines below; touches
        // reach the view only after this method has returned, so the detector exists by the first
        // event.
        mView.setOnTouchListener(mDismissListener);

        // We need a gesture detector so we can disable our overriding touch listener
        //
        mGestureDetector = new GestureDetector(getMainActivity(), new ScrollGestureDetector());

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The first call does the one-time setup; the mAlreadyEnabled flag keeps later calls from
        // loading the payload and requesting lyrics and art again.
        onEnable();
    }

    /**
     * Looks up each child view and sets fonts, sizes and listeners; loadPayload and
     * setBackgroundColor write to these fields afterwards, so this must run first. The song,
     * artist, album and lyrics labels start INVISIBLE until processSong or the lyrics callbacks
     * reveal them.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initializeControls() {

        // Set up the dismiss control
        //
        mDismiss = (TextView)mView.findViewById(R.id.dismiss);
        mDismiss.setTypeface(LocalModel.getClipAppTypeface());
        mDismiss.setTextSize(12);
        mDismiss.setTextColor(getResources().getColor(R.color.color_white));
        mDismiss.setText(getResources().getString(R.string.icon_down_arrow));
        mDismiss.setOnTouchListener(mDismissListener);
        // Because mDismissListener calls performClick for each event it does not treat as a fling,
        // touching this arrow reaches this handler on its first touch event as well as on a normal
        // click.
        mDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same teardown as the fling path in mDismissListener, so only one dismissal can
                // start.
                mView.setOnTouchListener(null);
                mDismiss.setOnTouchListener(null);
                mDismiss.setOnClickListener(null);
                General.fadeViewOut(streamSwitchingLyricsFragment, mView, 0.0f,250, false);
            }
        });

        // Set up the thumbnail & proxy
        //
        mThumbnail = (ImageView)mView.findViewById(R.id.thumbnail);
        mThumbnailAnimate = (ImageView)mView.findViewById(R.id.thumbnail_animate);

        // Set up song control
        //
        mSong = (TextView)mView.findViewById(R.id.song);
        mSong.setTypeface(LocalModel.getTypefaceBold());
        mSong.setTextSize(17);
        mSong.setTextColor(getMainActivity().getResources().getColor(R.color.color_white));
        mSong.setVisibility(View.INVISIBLE);
        mSong.setSelected(true);


        // Set up artist control
        //
        mArtist = (TextView)mView.findViewById(R.id.artist);
        mArtist.setTypeface(LocalModel.getTypeface());
        mArtist.setTextSize(17);
        mArtist.setTextColor(getMainActivity().getResources().getColor(R.color.color_white));
        mArtist.setVisibility(View.INVISIBLE);
        mArtist.setSelected(true);

        // Set up the album control
        //
        mAlbum = (TextView)mView.findViewById(R.id.album);
        mAlbum.setTypeface(LocalModel.getTypeface());
        mAlbum.setTextSize(17);
        mAlbum.setTextColor(getMainActivity().getResources().getColor(R.color.color_white));
        mAlbum.setVisibility(View.INVISIBLE);
        mAlbum.setSelected(true);

        // Set up the share option
        //
        mShare = (TextView)mView.findViewById(R.id.option_share);
        mShare.setTypeface(LocalModel.getClipAppTypeface());
        mShare.setTextSize(25);
        mShare.setText(getMainActivity().getResources().getString(R.string.icon_share_3));
        Intent shareIntent;
        shareIntent = General.getEmailIntent("", "");
        // Share is offered only when some activity can handle an email intent; share repeats the
        // check with the real body.
        if (shareIntent.resolveActivity(LocalModel.getContext().getPackageManager()) == null) {
            mShare.setVisibility(View.GONE);
        }
        mShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Set before the share activity opens, so that when this fragment is enabled again
                // onEnable backs out instead of showing the panel again.
                mAutomaticallyExit = true;
                share(view);
            }
        });

        // Set up the favorite option
        //
        mFavorite = (TextView)mView.findViewById(R.id.option_favorite);
        mFavorite.setTypeface(LocalModel.getClipAppTypeface());
        mFavorite.setTextSize(25);
        mFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
        mFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The result of setFavoriteSong picks the branch: true gives the filled icon, the
                // event and the fly-away animation; false only shows the empty icon.
                if (StreamSwitchingDetailFragment.setFavoriteSong(mConfirmedSong)) {

                    mFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_on));
                    getMainActivity().eventStreamSwitchingSelectFavorite(General.getText(mConfirmedSong, "audio_id"));

                    mThumbnailAnimate.bringToFront();
                    mView.invalidate();

                    // The start position is captured so the end listener can put the copy back,
                    // letting the animation play again on a later favorite.
                    final float x = mThumbnailAnimate.getX();
                    final float y = mThumbnailAnimate.getY();

                    // The copy moves left by half the view width and down by the full height while
                    // its scale drops by 1.5; for a 1080 by 1920 view it travels 540 px left and
                    // 1920 px down, and the scale goes from 1.0 to -0.5, passing through zero.
                    mThumbnailAnimate.animate().
                            xBy(-mView.getWidth()/2).
                            yBy(mView.getHeight()).
                            scaleXBy(-1.5f).
                            scaleYBy(-1.5f).
                            setDuration(1000).
                            setListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Any exception from the logging call is swallowed so it
                                    // cannot stop the reset below.
                                    try {
                                        General.Log.v();
                                    } catch (java.lang.Exception exception) {
                                    }
                                    mThumbnailAnimate.setX(x);
                                    mThumbnailAnimate.setY(y);
                                    mThumbnailAnimate.setScaleX(1.0f);
                                    mThumbnailAnimate.setScaleY(1.0f);
                                }
                            });
                }
                else {
                    mFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
                }
            }
        });

        // Set up the buy option
        //
        mBuy = (TextView)mView.findViewById(R.id.option_buy);
        mBuy.setTypeface(LocalModel.getClipAppTypeface());
        mBuy.setTextSize(25);
        mBuy.setText(getMainActivity().getResources().getString(R.string.icon_buy));
        mBuy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same auto-exit flag as share; the store URL comes from the payload, and
                // loadPayload hides this button when that URL is missing.
                mAutomaticallyExit = true;
                getMainActivity().openExternalURL(mAppStoreURL);
                getMainActivity().eventStreamSwitchingPurchaseSong(General.getText(mConfirmedSong, "audio_id"), mAppStoreURL);
            }
        });

        // Set up lyrics
        //
        mBorder = (View)mView.findViewById(R.id.border);
        mLyricsScroll = (ScrollView)mView.findViewById(R.id.lyrics_scroll);
        mLyrics = (TextView) mView.findViewById(R.id.lyrics);
        mLyrics.setTypeface(LocalModel.getTypeface());
        mLyrics.setTextSize(17);
        mLyrics.setVisibility(View.INVISIBLE);

        mLyricsAttribution = (View)mView.findViewById(R.id.lyrics_attribution);
        mLyricsAttribution.setVisibility(View.INVISIBLE);

        mLyricsAttributionText = (TextView)mView.findViewById(R.id.lyrics_attribution_text);
        mLyricsAttributionText.setTypeface(LocalModel.getTypeface());
        mLyricsAttributionText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getMainActivity().openExternalURL("http://www.lyricfind.com");
            }
        });

        ImageView lyricsAttributionLogo = (ImageView)mView.findViewById(R.id.lyrics_attribution_logo);
        lyricsAttributionLogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The logo forwards its click to the attribution text, so both open the same page.
                mLyricsAttributionText.performClick();
            }
        });

        // Set up the progress bar
        //
        mProgressBar = (ProgressBar)mView.findViewById(R.id.progress_bar);
    }

    @Override
    public void onEnable() {
        
        // mAutomaticallyExit is set only by the share and buy buttons, so coming back to this
        // fragment after either one backs out of it.
        if (mAutomaticallyExit) {
            getMainActivity().onBackPressed();
        }
        else if (!mAlreadyEnabled) {

            mAlreadyEnabled = true;

            loadPayload();

            processSong();
        }


    }

    @Override
    public void onDisable() {

        try {
            General.Log.v();
        }
        catch (java.lang.Exception exception) {
        }

        // After an auto-exit the root is hidden 500 ms later, unless it is already GONE.
        if (mAutomaticallyExit && mView.getVisibility() != View.GONE) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mView.setVisibility(View.GONE);
                }
            }, 500);
        }
    }

    @Override
    protected void onNetworkAvailable() {

    }

    @Override
    protected void onNetworkUnvailable() {

    }

    @Override
    protected void onAppPreferencesChanged(String key, String value) {

    }

    @Override
    public void onFadeViewInEnd(View fadeInView) {
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFadeViewOutEnd(View fadeInView) {
        // Reached when the dismiss fade started by the arrow or a fling ends; the back press
        // removes this panel.
        getMainActivity().onBackPressed();
    }

    @Override
    protected void configureNavigationMenu() {

    }

    /**
     * Parses the song JSON into mConfirmedSong and copies out the fields used later. A missing
     * bundle, both keys missing, or JSON that fails to parse are all swallowed, leaving
     * mConfirmedSong and the cached strings null.
     */
    private void loadPayload() {

        Bundle payload;

        payload = getArguments();

        if (payload != null) {

            String confirmedAudio;

            confirmedAudio = payload.getString("confirmed_song");
            if (confirmedAudio == null) {
                confirmedAudio = payload.getString("item");
            }

            if (confirmedAudio != null) {

                try {
                    mConfirmedSong = new JSONObject(confirmedAudio);
                    mBackgroundHexColor = General.getText(mConfirmedSong, "background_hex_color", null);
                    mAduioId = General.getText(mConfirmedSong, "audio_id", null);
                    mLyricsURL = General.getText(mConfirmedSong, "song_detail_lyric_url", null);
                    // The favorite icon starts in the stored state for this song.
                    if (StreamSwitchingDetailFragment.isFavoriteSong(mConfirmedSong)) {
                        mFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_on));

                    } else {
                        mFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
                    }
                    mAppStoreURL = General.getText(mConfirmedSong, "song_detail_google_play_url", null);
                    // With no store URL the buy button is removed from the layout.
                    if (mAppStoreURL == null) {
                        mBuy.setVisibility(View.GONE);
                    }
                }
                catch (java.lang.Exception exception) {
                }
            }
        }
    }

    /**
     * Fills each visible field of the panel from mConfirmedSong and starts the lyrics request and
     * two image downloads. Only the mThumbnail download passes this fragment as the image
     * callback, so onShouldImageBeShown is tied to that image; the animated copy gets the same art
     * with no callback.
     */
    private void processSong() {

        getLyrics();

        LocalModel.getSharedImageManager().download(General.getText(mConfirmedSong, "album_art_url"), -1, -1, mThumbnail, null, this);

        LocalModel.getSharedImageManager().download(General.getText(mConfirmedSong, "album_art_url"), -1, -1, mThumbnailAnimate, null, null);

        mSong.setText(General.getText(mConfirmedSong, "song_detail_track_name").toUpperCase());
        mSong.setVisibility(View.VISIBLE);

        mArtist.setText(General.getText(mConfirmedSong, "song_detail_artist_name").toUpperCase());
        mArtist.setVisibility(View.VISIBLE);

        // A release date of "2014-06-30" splits to "2014", giving for example "NIGHT DRIVE
        // (2014)"; a date without "-" leaves the name as it is, and any failure while reading the
        // date is ignored.
        String album = General.getText(mConfirmedSong, "song_detail_album_name").toUpperCase();

        try {

            String albumReleaseDate = General.getText(mConfirmedSong, "album_release_date");
            if (albumReleaseDate != null) {
                if (albumReleaseDate.contains("-")) {
                    String[] array = albumReleaseDate.split("-");
                    if (array.length > 0) {
                        album = String.format("%s (%s)", album, array[0]);
                    }
                }
            }
        }
        catch (java.lang.Exception exception) {
        }

        mAlbum.setText(album);
        mAlbum.setVisibility(View.VISIBLE);

        // Applies the payload colour first; onShouldImageBeShown may replace it once the art
        // arrives.
        setBackgroundColor(mBackgroundHexColor);
    }

    /**
     * Paints the root and the lyrics scroll with the given colour and switches the text, icons and
     * border line to white on a dark colour or to black otherwise. A null colour changes nothing;
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, and the catch
     * then leaves the earlier colours in place.
     */
    private void setBackgroundColor(String color) {

        try {

            if (color != null) {

                mView.setBackgroundColor(Color.parseColor(color));
                mLyricsScroll.setBackgroundColor(Color.parseColor(color));

                if (General.IsHexColorDark(color)) {

                    mDismiss.setTextColor(0xFFFFFFFF);
                    mSong.setTextColor(0xFFFFFFFF);
                    mArtist.setTextColor(0xFFFFFFFF);
                    mAlbum.setTextColor(0xFFFFFFFF);
                    mShare.setTextColor(0xFFFFFFFF);
                    mFavorite.setTextColor(0xFFFFFFFF);
                    mBuy.setTextColor(0xFFFFFFFF);

                    mBorder.setBackgroundColor(0xFFFFFFFF);

                    mLyrics.setTextColor(0xFFFFFFFF);
                    mLyricsAttributionText.setTextColor(0xFFFFFFFF);
                    mLyricsAttributionText.setLinkTextColor(0xFFFFFFFF);
                }
                else {

                    mDismiss.setTextColor(0xFF000000);
                    mSong.setTextColor(0xFF000000);
                    mArtist.setTextColor(0xFF000000);
                    mAlbum.setTextColor(0xFF000000);
                    mShare.setTextColor(0xFF000000);
                    mFavorite.setTextColor(0xFF000000);
                    mBuy.setTextColor(0xFF000000);

                    mBorder.setBackgroundColor(0xFF000000);

                    mLyrics.setTextColor(0xFF000000);
                    mLyricsAttributionText.setTextColor(0xFF000000);
                    mLyricsAttributionText.setLinkTextColor(0xFF000000);
                }
            }
        }
        catch (java.lang.Exception exception) {
        }
    }

    /**
     * Builds the body with composeShareMessage, starts the email activity if one resolves, and
     * records a share event either way, adding an error text only when no activity was found.
     */
    public void share(View view) {

        String body;

        body = composeShareMessage(mConfirmedSong);

        Intent shareIntent;
        shareIntent = General.getEmailIntent("", body);
        if (shareIntent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) {
            getMainActivity().startActivity(shareIntent);
            getMainActivity().eventStreamSwitchingShareAudio(General.getText(mConfirmedSong, "audio_id"), "email", body, null);
        }
        else {
            getMainActivity().eventStreamSwitchingShareAudio(General.getText(mConfirmedSong, "audio_id"), "email", body, "email activity not found");
        }
    }

    private String composeShareMessage(JSONObject song) {

        String resource;

        String owner = General.getText(song, "song_detail_track_name");
        String artist = General.getText(song, "song_detail_artist_name");
        String audioID = General.getText(song, "audio_id");

        String format = "I listened to \"%s\" by %s on %s!";
        resource = String.format(format, owner, artist, LocalModel.getAppName()) +
                "<br/><br/><br/>" +
                String.format("https://share.streamapp.example/mobile/stream_switching/song/%s", audioID);

        return resource;
    }


    /**
     * A new adapter is made for each call with this fragment as its callback; its answer arrives
     * in onLyricsResult or onLyricsException.
     */
    private void getLyrics() {

        LyricsModelAdapter lyricsModelAdapter;

        lyricsModelAdapter = new LyricsModelAdapter(this);

        lyricsModelAdapter.get(mLyricsURL);
    }

    @Override
    public void onLyricsResult(String lyrics, boolean fromCache) {

        try {

            if (lyrics == null) {
                onLyricsException(new java.lang.Exception());
            }
            else {

                String text;

                JSONObject jsonLyrics = new JSONObject(lyrics);

                JSONObject jsonTrack = jsonLyrics.getJSONObject("track");

                text = String.format("%s\r\n\r\n\r\n%s", jsonTrack.getString("lyrics"), jsonTrack.getString("copyright"));

                mLyrics.setText(text);
                mLyricsAttribution.setVisibility(View.VISIBLE);

                // Only results that did not come from the cache are reported as lyric requests.
                if (!fromCache) {
                    getMainActivity().eventStreamSwitchingRequestLyrics(mAduioId, mLyricsURL);
                }
            }
        }
        catch (java.lang.Exception exception) {
        }

        // Runs on every path, failures included, so the spinner is hidden and the lyrics area
        // shown whatever the result.
        mLyrics.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLyricsException(java.lang.Exception exception) {

        mLyrics.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes the dominant colour of the downloaded art, passing a light gray or black colour string
     * chosen by an app flag, stores it and repaints. Integer.toHexString of an opaque colour gives
     * eight digits, so 0xFF000000 becomes "#ff000000", which parseColor reads as #AARRGGBB.
     * Returns true in every case.
     */
    @Override
    public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap) {

        mBackgroundHexColor = General.GetDominantHexColor(bitmap,
                LocalModel.getIsPulseTVApp() ?
                        "#" + Integer.toHexString(LocalModel.getContext().getColor(R.color.color_pulse_tv_light_gray)) :
                        "#" + Integer.toHexString(LocalModel.getContext().getColor(R.color.color_black)));
        setBackgroundColor(mBackgroundHexColor);

        return true;
    }

    @Override
    public void onImageCached(Uri uri, Bitmap bitmap) {

    }

    private View mView;

    private TextView mDismiss;

    private ImageView mThumbnail;
    private ImageView mThumbnailAnimate;

    private TextView mSong;
    private TextView mArtist;
    private TextView mAlbum;

    private TextView mShare;
    private TextView mFavorite;
    private TextView mBuy;
    private View mBorder;

    private ScrollView mLyricsScroll;
    private TextView mLyrics;
    private View mLyricsAttribution;
    private TextView mLyricsAttributionText;
    private ProgressBar mProgressBar;

    /**
     * Song JSON parsed from the arguments; null until loadPayload succeeds, and all later reads go
     * through General.getText.
     */
    private JSONObject mConfirmedSong = null;
    private String mBackgroundHexColor = null;
    private String mAduioId = null;
    private String mLyricsURL = null;
    private String mAppStoreURL = null;

    /**
     * mAlreadyEnabled guards the one-time setup in onEnable; mAutomaticallyExit is set by share
     * and buy and read in onEnable and onDisable.
     */
    private boolean mAlreadyEnabled = false;
    private boolean mAutomaticallyExit = false;

    /**
     * Holds the fragment itself, because inside the anonymous listeners "this" means the listener;
     * it is passed to fadeViewOut as the fade callback.
     */
    StreamSwitchingLyricsFragment streamSwitchingLyricsFragment = this;
    View.OnTouchListener mDismissListener = new View.OnTouchListener() {

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {

            boolean result = false;

            // Only a downward fling counts as a dismiss gesture. The listeners are dropped before
            // fading so that further touches during the 250 ms fade cannot start a second fade and
            // a second back press. Any other event is passed on as a click and returns false, so
            // the view still handles it normally.
            if (mGestureDetector.onTouchEvent(event)) {
                mView.setOnTouchListener(null);
                mDismiss.setOnTouchListener(null);
                mDismiss.setOnClickListener(null);
                General.fadeViewOut(streamSwitchingLyricsFragment, mView, 0.0f,250, false);
                result = true;
            } else {
                view.performClick();
            }

            return result;
        }
    };
    /**
     * Created in onCreateView and used only by mDismissListener.
     */
    private GestureDetector mGestureDetector;

    /**
     * Reports only downward flings: the finger must end more than 100 px below where it started
     * and move faster than 1000 px/s vertically. Starting at y 300 and ending at y 450 with
     * velocityY 1500 gives true; an upward fling has a negative diffY and gives false.
     */
    class ScrollGestureDetector extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 1000;

        @Override
        public boolean onFling(MotionEvent e1,
                               MotionEvent e2,
                               float velocityX,
                               float velocityY) {

            boolean result = false;

            try {

                float diffY = e2.getY() - e1.getY();
                if ((diffY > SWIPE_MIN_DISTANCE) && (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)) {
                    result = true;
                }
            }
            catch (java.lang.Exception exception){
            }

            return result;
        }
    }
}
