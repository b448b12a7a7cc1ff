/*
 * Draws one song row in the stream switching list. setLayout reads the JSON item and sets up the
 * row. item_type 0 marks a primary row: no up-next indicator and the primary background shade.
 * Other types can show the indicator when upNext is set. setLayout then downloads the album art,
 * fills song, artist and album (with text from the release date), and shows the drag handle only
 * in edit mode when the item can move. The background shade decides whether the text is white or
 * black. setLayout returns the drag handle view to its caller.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONObject;

/**
 * Cell representing one song in the stream switching list.
 */
public class StreamSwitchingSongCell extends RelativeLayout implements IImageDownloaderCallback {

    // **********
    // Song Properties
    // **********

    private int mItemType = -1;

    // ***********
    // Cell UI
    // ***********
    private View mUpNextIndicator;

    /**
     * Cleared and filled again on every setLayout call.
     */
    private ImageView mThumbnail;

    /**
     * The private setBackgroundColor(String) below colors this detail view, not the cell itself.
     */
    private View mDetail;

    private TextView mSong;

    private TextView mArtist;

    private TextView mAlbum;

    private TextView mDragHandle;

    /**
     * Needed later by defaultHexColor to resolve color resources.
     */
    Context mContext = null;

    /**
     * "constructor"
     */
    public StreamSwitchingSongCell(Context context) {
        super(context);
        mContext = context;
        configureView(context);
    }

    private void configureView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.stream_switching_song_cell, this);

        mUpNextIndicator = findViewById(R.id.up_next_indicator);
        // Hidden until setLayout decides what the up-next indicator should do.
        mUpNextIndicator.setVisibility(INVISIBLE);

        mThumbnail = (ImageView) findViewById(R.id.thumbnail);

        mDetail = findViewById(R.id.detail);

        mSong = (TextView) findViewById(R.id.song);
        mSong.setTypeface(LocalModel.getTypefaceBold());
        mSong.setVisibility(INVISIBLE);
        mSong.setSelected(true);

        mArtist = (TextView) findViewById(R.id.artist);
        mArtist.setTypeface(LocalModel.getTypeface());
        mArtist.setVisibility(INVISIBLE);
        mArtist.setSelected(true);

        mAlbum = (TextView) findViewById(R.id.album);
        mAlbum.setTypeface(LocalModel.getTypefaceItalic());
        mAlbum.setVisibility(INVISIBLE);
        mAlbum.setSelected(true);

        mDragHandle = (TextView) findViewById(R.id.drag_handle);
        mDragHandle.setTypeface(LocalModel.getClipAppTypeface());
        mDragHandle.setText(getResources().getString(R.string.icon_hamburger_2));
        // Starts GONE and becomes visible only for movable items in edit mode.
        mDragHandle.setVisibility(GONE);
        mDragHandle.setSelected(true);

    }

    /**
     * Returns mDragHandle, the same view each time, so the caller can work with it directly.
     */
    public View setLayout(JSONObject item, boolean edit, boolean upNext){
        // A missing item_type falls back to "-1", which counts as non-primary; text that is not a
        // number makes Integer.valueOf throw, and that is not caught here.
        mItemType = Integer.valueOf(General.getText(item, "item_type", String.valueOf(-1)));

        // Primary rows drop the indicator with GONE; other rows keep its space with INVISIBLE when
        // upNext is false.
        if(mItemType == 0){
            mUpNextIndicator.setVisibility(GONE);
        } else {
            if(upNext) {
                if (LocalModel.getIsPulseTVApp()) {
                    // In edit mode the indicator is light blue in both variants; outside edit mode
                    // it is white for the variant and medium gray otherwise.
                    if (edit) {
                        mUpNextIndicator.setBackgroundResource(R.color.color_light_blue);
                    } else {
                        mUpNextIndicator.setBackgroundResource(R.color.color_white);
                    }
                } else {
                    if (edit) {
                        mUpNextIndicator.setBackgroundResource(R.color.color_light_blue);
                    } else {
                        mUpNextIndicator.setBackgroundResource(R.color.color_medium_gray);
                    }
                }
                mUpNextIndicator.setVisibility(VISIBLE);
            } else {
                mUpNextIndicator.setVisibility(INVISIBLE);
            }
        }
        // Passes true only for item_type 0, which picks the primary shade from defaultHexColor.
        setBackgroundColor(defaultHexColor(mItemType == 0));

        mThumbnail.setImageBitmap(null);

        // The old bitmap is cleared first; width and height are passed as -1 here, not a fixed
        // size.
        LocalModel.getSharedImageManager().download(General.getText(item, "album_art_url"), -1, -1, mThumbnail, null, this);

        mSong.setText(General.getText(item, "song_detail_track_name"));

        mSong.setVisibility(VISIBLE);

        mArtist.setText(General.getText(item, "song_detail_artist_name"));
        
        mArtist.setVisibility(VISIBLE);

        String album = General.getText(item, "song_detail_album_name");

        try {

            // The text before the first hyphen goes in parentheses: "X-Y" turns album "A" into "A
            // (X)"; a date with no hyphen leaves the album name as it is.
            String albumDate = General.getText(item, "album_release_date");

            if (albumDate != null && albumDate.contains("-")) {

                String[] albumComponents = albumDate.split("-");
                // For example, "-".split("-") returns an empty array, so this check skips the
                // format for that input.
                if (albumComponents.length > 0) {

                    album = String.format("%s (%s)", album, albumComponents[0]);
                }
            }

        } catch (Exception e) {

        }

        mAlbum.setText(album);

        mAlbum.setVisibility(VISIBLE);

        // Reset on every bind, so a handle shown in edit mode does not stay visible after edit
        // mode ends.
        mDragHandle.setVisibility(GONE);
        
        if (edit) {

            try {

                // getBoolean throws if item_can_move is missing or not a boolean; the catch below
                // then leaves the handle hidden.
                if (item.getBoolean("item_can_move")) {

                    mDragHandle.setVisibility(VISIBLE);
                }

            } catch (Exception e) {

            }
        }

        return mDragHandle;
    }

    /**
     * The color int is turned into hex; for example, an opaque white resource gives "#ffffffff",
     * which Color.parseColor reads as #AARRGGBB.
     */
    private String defaultHexColor(boolean primary){
        if(LocalModel.getIsPulseTVApp()){
            if(primary){
                return "#" + Integer.toHexString(mContext.getColor(R.color.color_white));
            }
            return "#" + Integer.toHexString(mContext.getColor(R.color.color_pulse_tv_light_gray));
        } else if(primary){
            return "#" + Integer.toHexString(mContext.getColor(R.color.color_medium_gray));
        }
        return "#" + Integer.toHexString(mContext.getColor(R.color.color_black));
    }

    /**
     * A private overload that takes a String; it colors mDetail and sets all four text colors for
     * contrast.
     */
    private void setBackgroundColor(String color) {

        try {

            // If parseColor rejects the string, the catch below leaves both background and text
            // colors unchanged.
            mDetail.setBackgroundColor(Color.parseColor(color));

            // Dark backgrounds get white text and light ones get black, so the text stays readable
            // on either shade.
            if (General.IsHexColorDark(color)) {

                mSong.setTextColor(Color.WHITE);
                mArtist.setTextColor(Color.WHITE);
                mAlbum.setTextColor(Color.WHITE);
                mDragHandle.setTextColor(Color.WHITE);

            } else {

                mSong.setTextColor(Color.BLACK);
                mArtist.setTextColor(Color.BLACK);
                mAlbum.setTextColor(Color.BLACK);
                mDragHandle.setTextColor(Color.BLACK);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Returns -1 until setLayout first runs.
     */
    public int getItemType(){
        return mItemType;
    }

    // ***********************************
    // IImageDownloaderCallbacks functions
    // ***********************************

    @Override
    public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap) {

        // Always shows the image, with no background change, unlike PodcastShowCell.
        return true;
    }

    @Override
    public void onImageCached(Uri uri, Bitmap bitmap) {
    }

}
