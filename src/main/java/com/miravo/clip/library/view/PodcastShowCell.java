/*
 * Draws one row in a list of podcast shows. The constructor picks one of two layouts, depending on
 * whether a category header is shown, and keeps references to the child views. setLayout fills
 * those views from a show's JSON object and stores the other show fields for the getters. It also
 * starts an image download through the shared image manager, with this cell as the download
 * callback. The title and description getters read back from the TextViews, so they return the
 * displayed text, including the cleaned description. Every method starts with a trace log call,
 * and any exception it throws is dropped.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONObject;

/**
 * Custom view for list item.
 */
public class PodcastShowCell extends RelativeLayout implements IImageDownloaderCallback {

    /**
     * Pixel size requested for the thumbnail download, 360 by 360.
     */
    public static final int PODCAST_SHOW_IMAGE_WIDTH = 360;
    public static final int PODCAST_SHOW_IMAGE_HEIGHT = 360;

    /**
     * Set once in the constructor; it picks the layout and decides whether mCategoryName exists,
     * so mCategoryName stays null when this is false.
     */
    private boolean showCategory = false;

    /**
     * Only the value the caller passed to setLayout; the cell does nothing else with it.
     */
    private int mPosition;

    private RelativeLayout mShowView;
    private ImageView mThumbnail;
    private ProgressBar mProgressBar;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mCategoryName;

    private String mShowID;
    private String mSubtitle;
    private String mCategory;
    private String mStationFeedCode;
    private String mStationCallSign;
    private String mImageURL;
    private String mEpisodesURL;


    Context context = null;

    public PodcastShowCell(Context context, boolean categoryName) {
        super(context);
        try {
            // Any exception from the log call is dropped, so logging can never stop the
            // constructor.
            General.Log.v();
        } catch (Exception e) {
        }
        this.context = context;
        showCategory = categoryName;
        configureView(context);
    }

    private void configureView(Context context) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (showCategory) {

            // Inflating with this as the root attaches the layout to this cell and returns the
            // cell itself, which is why the cast to RelativeLayout holds.
            mShowView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.podcast_show_category_cell, this);
            // The category TextView is looked up only here, because only the category layout is
            // known to have it.
            mCategoryName = (TextView) findViewById(R.id.category);
            mCategoryName.setSelected(true);

        } else {
            mShowView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.podcast_show_cell, this);
        }

        // These lookups run for both layouts, so each layout must contain thumbnail, progress_bar,
        // title and description views.
        mThumbnail = (ImageView) findViewById(R.id.thumbnail);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypefaceBold());
        mTitle.setSelected(true);

        mDescription = (TextView) findViewById(R.id.description);
        mDescription.setTypeface(LocalModel.getTypeface());
        mDescription.setSelected(true);
    }

    public void setLayout(int position, JSONObject show) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Every bind starts with the spinner hidden; showing it is left to whoever calls
        // showProgress(true).
        showProgress(false);

        mPosition = position;

        // The header joins category and station name; for example category "Talk" and station
        // "Station One" give "Talk - Station One", and an empty category gives just the station
        // name.
        mCategory = General.getText(show, "category");
        if (TextUtils.isEmpty(mCategory)) {
            mCategory = General.getText(show, "station_name");
        } else {
            mCategory = String.format("%s - %s", mCategory, General.getText(show, "station_name"));
        }

        // Checked because mCategoryName is null in the layout without a category.
        if (showCategory) {
            mCategoryName.setText(mCategory);
        }

        // The old bitmap is cleared first, so the previous show's image is not shown while the new
        // one downloads.
        mThumbnail.setImageBitmap(null);
        // This cell is passed as the callback, so onShouldImageBeShown below decides how the
        // result is displayed.
        LocalModel.getSharedImageManager().download(General.getText(show, "image_url"), PODCAST_SHOW_IMAGE_WIDTH, PODCAST_SHOW_IMAGE_HEIGHT, mThumbnail, null, this);

        mShowID = General.getText(show, "show_id");

        mTitle.setText(General.getText(show, "title"));

        mSubtitle = General.getText(show, "subtitle");

        // Only the cleaned description is kept, and getDescription returns that text, not the raw
        // JSON value.
        mDescription.setText(General.cleanText(General.getText(show, "description")));

        mStationFeedCode = General.getText(show, "station_feed_code");

        mStationCallSign = General.getText(show, "station_call_sign");

        // Same key the download above used, stored so getImageURL can return it.
        mImageURL = General.getText(show, "image_url");

        mEpisodesURL = General.getText(show, "episodes_url");
    }

    /**
     * The parameter is a boxed Boolean, so passing null throws a NullPointerException when it is
     * unboxed in the if test.
     */
    public void showProgress(Boolean progress) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (progress) {
            mProgressBar.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the spinner keeps its space and the row layout does
            // not shift.
            mProgressBar.setVisibility(INVISIBLE);
        }
    }

    public int getPosition() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mPosition;
    }

    public String getShowID() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mShowID;
    }

    public String getTitle() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // Read from the view, so it returns the displayed text.
        return String.valueOf(mTitle.getText());
    }

    public String getSubtitle() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mSubtitle;
    }

    public String getCategory() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mCategory;
    }

    public String getDescription() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return String.valueOf(mDescription.getText());
    }

    public String getStationFeedCode() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mStationFeedCode;
    }

    public String getStationCallSign() {

        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mStationCallSign;
    }

    public String getImageURL() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mImageURL;
    }

    public String getEpisodesURL() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        return mEpisodesURL;
    }

    // ***********************************
    // IImageDownloaderCallbacks functions
    // ***********************************

    @Override
    public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap) {

        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // Puts a gray background behind the downloaded image, then returns true so the image is
        // shown.
        imageView.setBackgroundResource(R.color.color_gray);

        return true;
    }

    @Override
    public void onImageCached(Uri uri, Bitmap bitmap) {
    }

}
