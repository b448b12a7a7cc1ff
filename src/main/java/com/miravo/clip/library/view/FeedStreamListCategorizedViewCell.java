/*
 * Builds one list cell for a category group of clips from a feed stream's "chits" array. setLayout
 * sets the header from the first chit's style. It then adds one row view per chit, or per pair of
 * matching half-width chits, to mContent, choosing the row type from each chit's style "layout".
 * Each row's click sends its chit and this cell's position to the FeedFragment. After layout, a
 * Handler loop checks once a second which rows fall inside the fragment's hit rect and reports
 * each newly visible chit once; initialize and cancelRecordImpressions stop that loop.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedStreamListCategorizedViewCell extends BaseCell implements IImageDownloaderCallback {

    private TextView                        mCategory = null;
    /**
     * Read from the stream's "group_number" in setLayout and written onto each chit just before
     * its impression is reported.
     */
    private int                             mGroupNumber;
    /**
     * Adapter position passed to both the click callback and the impression callback, so it must
     * be set before rows can be clicked or reported.
     */
    private int                             mPosition;
    /**
     * Rows added by the last setLayout; a pair of half-width chits counts as one row and chits
     * with an unknown layout add none.
     */
    private int                             mRows;
    private LinearLayout                    mContent = null;
    /**
     * Non-null only while the impression loop is active; the posted runnable checks it, so nulling
     * it is what stops the loop.
     */
    private Handler                         mImpressionsHandler = null;
    private FeedFragment                    mFragment = null;
    private ArrayAdapter<JSONObject>        mFeedViewAdapter = null;
    private Context                         mContext = null;

    /**
     * Inflates the layout at once so mCategory and mContent exist before setLayout is called.
     */
    public FeedStreamListCategorizedViewCell(Context context, ArrayAdapter<JSONObject> adapter, FeedFragment fragment) {
        super(context);
        mContext = context;
        mFeedViewAdapter = adapter;
        mFragment = fragment;
        configureView();
    }

    private void configureView() {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Passing this as the root attaches the inflated layout directly inside this cell.
        inflater.inflate(R.layout.feed_cell_categorized_stream, this);

        mCategory = (TextView)findViewById(R.id.category);
        mCategory.setTypeface(LocalModel.getClipAppTypeface());
        mCategory.setTextSize(15);

        mContent = (LinearLayout)findViewById(R.id.content);
    }

    /**
     * Stops any running impression loop; the next setLayout starts a fresh one.
     */
    public void initialize() {

        cancelRecordImpressions();
    }

    /**
     * Example: layouts horizontal, verticalhalfwidth, verticalhalfwidth, verticalfullwidth give 3
     * rows, since the two half-width chits share a row.
     */
    public int getItemRowCount() {

        return mRows;
    }

    public void setPosition(int position) {

        mPosition = position;
    }

    public void setLayout(FeedStreamJSONObject stream, int position) {

        setPosition(position);

        // Clears the rows and count from any earlier stream so the cell can be reused.
        mContent.removeAllViews();
        mRows = 0;

        // Defaults to "0" when the key is missing; this parse sits outside the try below, so a
        // non-numeric value throws to the caller.
        mGroupNumber = Integer.valueOf(General.getText(stream, "group_number", String.valueOf(0)));

        try {

            int row = 0;

            // Parses a new object from the stream's string form, so the keys put on chits below
            // change this copy's chits rather than the caller's object.
            JSONObject feedStream = new JSONObject(stream.toString());
            // If "chits" is missing this throws into the catch at the end, leaving no rows and no
            // impression loop.
            JSONArray chitsArray = feedStream.getJSONArray("chits");

            for (int i = 0; i < chitsArray.length(); i++) {

                JSONObject chit = chitsArray.getJSONObject(i);

                if (chit != null) {

                    // Counts every chit that starts a row, including chits with an unknown layout;
                    // a paired chit taken by i++ below reuses this number.
                    row++;
                    String layout;

                    chit.put("row", row);
                    chit.put("group_row", row);

                    // getJSONObject throws when "style" is missing, which ends the whole loop
                    // through the outer catch and keeps only the rows already added.
                    JSONObject style = chit.getJSONObject("style");

                    //
                    // Get the category title from the first JSONObject in the array
                    //
                    if (i == 0) {

                        configureCategory(style, chit);
                    }

                    if (style != null) {

                        // Lowercased so layout names match regardless of case; any other name gets
                        // no view.
                        layout = General.getText(style, "layout").toLowerCase();

                        if (layout.equals("horizontal") || layout.equals("horizontalnoimage")|| layout.equals("horizontal4by3")) {

                            mRows++;

                            chit.put("group_row_column", 1);
                            chit.put("group_row_column_total", 1);

                            // "horizontal4by3" selects the 4:3 layout, and only
                            // "horizontalnoimage" turns the thumbnail off.
                            boolean fourbythree = (layout.equals("horizontal4by3"));
                            boolean thumbnail = (!layout.equals("horizontalnoimage"));
                            configureHorizontalFullWidth(chit, fourbythree, thumbnail);

                        } else if (layout.equals("verticalfullwidth") || layout.equals("verticalfullwidth4by3")) {

                            mRows++;

                            chit.put("group_row_column", 1);
                            chit.put("group_row_column_total", 1);

                            boolean fourbythree = (layout.equals("verticalfullwidth4by3"));
                            configureVerticleFullWidth(chit, fourbythree);

                        } else if (layout.equals("verticalhalfwidth") || layout.equals("verticalhalfwidth4by3")) {

                            // Starts as a single column and becomes 2 only if the next chit has
                            // the very same layout.
                            chit.put("group_row_column_total", 1);

                            JSONObject next=null;

                            if (i < chitsArray.length()-1) {

                                JSONObject nextChit = chitsArray.getJSONObject(i+1);

                                if (nextChit != null) {

                                    JSONObject style2 = nextChit.getJSONObject("style");

                                    if (style2 != null) {

                                        String layout2 = General.getText(style2, "layout").toLowerCase();

                                        // The match must be exact, so verticalhalfwidth followed
                                        // by verticalhalfwidth4by3 does not pair and gives two
                                        // rows, each with an empty right column.
                                        if (layout2.equals(layout)) {

                                            chit.put("group_row_column_total", 2);

                                            // Consumes the partner here so the for loop's own
                                            // increment moves past it; the partner takes this row
                                            // number as column 2.
                                            i++;

                                            next = chitsArray.getJSONObject(i);

                                            next.put("row", row);
                                            next.put("group_row", row);
                                            next.put("group_row_column", 2);
                                            next.put("group_row_column_total", 2);
                                        }
                                    }
                                }
                            }

                            // A pair and an unpaired half-width chit each count as one row.
                            mRows++;

                            chit.put("group_row_column", 1);

                            boolean fourbythree = (layout.equals("verticalhalfwidth4by3"));
                            configureVerticleHalfWidth(chit, next, fourbythree);
                        }
                    }
                }
            }

            scheduleRecordImpressions();

        } catch (Exception e) {}
    }

    /**
     * Sets the text color, then the background, then the title. An invalid color string makes
     * Color.parseColor throw, and the catch then skips the later steps, including the title text.
     */
    private void configureCategory(JSONObject style, JSONObject chit) {

        if (style != null) {

            try {

                //
                // Text color for the category title
                //
                String textColor = General.getText(style, "highlighted-text-color");
                if (!TextUtils.isEmpty(textColor)) {

                    mCategory.setTextColor(Color.parseColor(textColor));
                }

                //
                // Background color for the category title
                //
                String color = General.getText(style, "highlighted-background-color");
                if (!TextUtils.isEmpty(color)) {

                    mCategory.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
                }

                mCategory.setText(General.getText(chit, "category").toUpperCase());

            } catch (Exception e) {}
        }
    }

    /**
     * Shows the divider only when there is no thumbnail. The image is fetched at 320x320 with this
     * cell as the callback, so onShouldImageBeShown sets its scale type.
     */
    private void configureHorizontalFullWidth(final JSONObject chit, boolean fourbythree, final boolean thumbnail) {

        try {

            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View cell = inflater.inflate(fourbythree ? R.layout.feed_cell_categorized_stream_horizontal_full_width_4x3 : R.layout.feed_cell_categorized_stream_horizontal_full_width, null);

            View divider = (View)cell.findViewById(R.id.divider);
            divider.setVisibility(thumbnail ? View.GONE : View.VISIBLE);

            ImageView mImageView = (ImageView)cell.findViewById(R.id.thumbnail);

            String thumbnailURL = General.getText(chit, "thumbnail-image");
            // The image view is hidden when the URL is empty or the layout has no image.
            if (!TextUtils.isEmpty(thumbnailURL) && thumbnail) {

                LocalModel.getSharedImageManager().download(thumbnailURL, 320,320, mImageView, null, this);
            }
            else {

                mImageView.setVisibility(View.GONE);
            }

            TextView title = (TextView)cell.findViewById(R.id.title);
            title.setText(General.getText(chit, "clip-title"));

            TextView subtitle = (TextView)cell.findViewById(R.id.subtitle);
            subtitle.setText(General.getText(chit, "clip-subtitle"));

            View overlay = (View)cell.findViewById(R.id.title_subtitle);
            // Without a thumbnail the title block is moved down by 30 pixels of top padding.
            overlay.setPadding(10,thumbnail?0:30,0,0);

            // Logging and haptic errors are caught separately so the click still reaches
            // feedOnItemClick with this chit and mPosition.
            cell.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {

                    try {

                        General.Log.v();

                    } catch (Exception e) {}

                    try {

                        if (view.isHapticFeedbackEnabled()) {

                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }

                    } catch (Exception e) {

                        try {General.Log.w(e.getMessage());} catch (Exception ee) {}
                    }
                    mFragment.feedOnItemClick(mFragment.feedStreamJSONObject(chit), FeedStreamListCategorizedViewCell.this, mPosition);
                }
            });
            // The tag lets the impression loop find which chit a row shows.
            cell.setTag(R.id.TAG_RSS_JSON, chit);
            mContent.addView(cell);

        } catch (Exception e) {}
    }

    /**
     * Same as the horizontal row except there is no divider or padding change, and the thumbnail
     * download is always started.
     */
    private void configureVerticleFullWidth(final JSONObject chit, boolean fourbythree) {

        try {

            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cell = inflater.inflate(fourbythree ? R.layout.feed_cell_categorized_stream_verticle_full_width_4x3 : R.layout.feed_cell_categorized_stream_verticle_full_width, null);

            ImageView mImageView = (ImageView)cell.findViewById(R.id.thumbnail);

            String thumbnailURL = General.getText(chit, "thumbnail-image");
            LocalModel.getSharedImageManager().download(thumbnailURL, 320,320, mImageView, null, this);

            TextView title = (TextView)cell.findViewById(R.id.title);
            title.setText(General.getText(chit, "clip-title"));

            TextView subtitle = (TextView)cell.findViewById(R.id.subtitle);
            subtitle.setText(General.getText(chit, "clip-subtitle"));

            cell.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {

                    try {

                        General.Log.v();

                    } catch (Exception e) {}

                    try {

                        if (view.isHapticFeedbackEnabled()) {

                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }

                    } catch (Exception e) {

                        try {General.Log.w(e.getMessage());} catch (Exception ee) {}
                    }
                    mFragment.feedOnItemClick(mFragment.feedStreamJSONObject(chit), FeedStreamListCategorizedViewCell.this, mPosition);
                }
            });
            cell.setTag(R.id.TAG_RSS_JSON, chit);
            mContent.addView(cell);

        } catch (Exception e) {}
    }

    /**
     * Builds a LinearLayout row with two columns; the second shows next, or stays blank when next
     * is null.
     */
    private void configureVerticleHalfWidth(final JSONObject chit, final JSONObject next, boolean fourbythree) {

        try {

            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setGravity(Gravity.CENTER);

            // Both columns share these params with equal 0.5 weights, so they split the row
            // evenly.
            LinearLayout.LayoutParams columnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            columnLayoutParams.weight = (float)0.5;

            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View cell = inflater.inflate(fourbythree ? R.layout.feed_cell_categorized_stream_verticle_half_width_4x3 : R.layout.feed_cell_categorized_stream_verticle_half_width, null);
            cell.setLayoutParams(columnLayoutParams);

            ImageView mImageView = (ImageView)cell.findViewById(R.id.thumbnail);

            String thumbnailURL = General.getText(chit, "thumbnail-image");
            LocalModel.getSharedImageManager().download(thumbnailURL, 320,320, mImageView, null, this);

            TextView title = (TextView)cell.findViewById(R.id.title);
            title.setText(General.getText(chit, "clip-title"));

            TextView subtitle = (TextView)cell.findViewById(R.id.subtitle);
            subtitle.setText(General.getText(chit, "clip-subtitle"));

            cell.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {

                    try {

                        General.Log.v();

                    } catch (Exception e) {}

                    try {

                        if (view.isHapticFeedbackEnabled()) {

                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }

                    } catch (Exception e) {

                        try {General.Log.w(e.getMessage());} catch (Exception ee) {}
                    }
                    mFragment.feedOnItemClick(mFragment.feedStreamJSONObject(chit), FeedStreamListCategorizedViewCell.this, mPosition);
                }
            });
            cell.setTag(R.id.TAG_RSS_JSON, chit);
            linearLayout.addView(cell);

            // The second column is always inflated. When next is null it is made INVISIBLE rather
            // than GONE, so it keeps its space and the first column stays half width.
            cell = inflater.inflate(fourbythree ? R.layout.feed_cell_categorized_stream_verticle_half_width_4x3 : R.layout.feed_cell_categorized_stream_verticle_half_width, null);
            cell.setLayoutParams(columnLayoutParams);

            if (next != null) {

                mImageView = (ImageView)cell.findViewById(R.id.thumbnail);

                thumbnailURL = General.getText(next, "thumbnail-image");
                LocalModel.getSharedImageManager().download(thumbnailURL, 320,320, mImageView, null, this);

                title = (TextView)cell.findViewById(R.id.title);
                title.setText(General.getText(next, "clip-title"));

                subtitle = (TextView)cell.findViewById(R.id.subtitle);
                subtitle.setText(General.getText(next, "clip-subtitle"));

                cell.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {

                        try {

                            General.Log.v();

                        } catch (Exception e) {}

                        try {

                            if (view.isHapticFeedbackEnabled()) {

                                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            }

                        } catch (Exception e) {

                            try {General.Log.w(e.getMessage());} catch (Exception ee) {}
                        }
                        mFragment.feedOnItemClick(mFragment.feedStreamJSONObject(next), FeedStreamListCategorizedViewCell.this, mPosition);
                    }
                });
            }
            else {

                cell.setVisibility(View.INVISIBLE);
            }

            // next may be null here, and the impression loop then skips this column.
            cell.setTag(R.id.TAG_RSS_JSON, next);
            linearLayout.addView(cell);
            // The row container itself has no TAG_RSS_JSON tag, which is how recordImpressions
            // knows to read its two columns.
            mContent.addView(linearLayout);

        } catch (Exception e) {}
    }

    /**
     * Posts one pass after 1000 ms. Each pass calls this method again, putting a new Handler in
     * mImpressionsHandler, so the passes repeat until that field is nulled.
     */
    private void recordImpressions() {

        mImpressionsHandler = new Handler();
        mImpressionsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {

                    // getLocalVisibleRect below writes each child's visible part into this rect,
                    // so it is overwritten on each call.
                    Rect scrollHit = mFragment.getHitRect();

                    for (int j=0; j<mContent.getChildCount(); j++) {

                        // Lets a cancel made during a pass stop it between children.
                        if (mImpressionsHandler == null) {

                            break;
                        }

                        View child = (View)mContent.getChildAt(j);

                        if (child.isShown() && child.getLocalVisibleRect(scrollHit)) {

                            // A missing or false flag means this row has not been reported since
                            // it last became visible.
                            if (child.getTag(R.id.TAG_IMPRESSION_SENT) == null || (Boolean.valueOf(child.getTag(R.id.TAG_IMPRESSION_SENT).toString()) == false)) {

                                JSONObject chit = (JSONObject)child.getTag(R.id.TAG_RSS_JSON);

                                // A null tag here means a half-width pair container, so the chits
                                // are read from its two columns.
                                if (chit == null) {

                                    if (child instanceof LinearLayout) {

                                        View inner = ((LinearLayout)child).getChildAt(0);
                                        chit = (JSONObject)inner.getTag(R.id.TAG_RSS_JSON);

                                        if (chit != null) {

                                            String id = General.getText(chit, "clip-id");
                                            chit.put("group_number", mGroupNumber);
                                            mFragment.collectFeedImpression(id, mFragment.feedStreamJSONObject(chit), mPosition);
                                        }

                                        inner = ((LinearLayout)child).getChildAt(1);
                                        chit = (JSONObject)inner.getTag(R.id.TAG_RSS_JSON);

                                        if (chit != null) {

                                            String id = General.getText(chit, "clip-id");
                                            chit.put("group_number", mGroupNumber);
                                            mFragment.collectFeedImpression(id, mFragment.feedStreamJSONObject(chit), mPosition);
                                        }

                                        // Only the container is flagged, which covers both of its
                                        // columns.
                                        child.setTag(R.id.TAG_IMPRESSION_SENT, true);
                                    }
                                }
                                else {

                                    String id = General.getText(chit, "clip-id");
                                    chit.put("group_number", mGroupNumber);
                                    mFragment.collectFeedImpression(id, mFragment.feedStreamJSONObject(chit), mPosition);
                                    child.setTag(R.id.TAG_IMPRESSION_SENT, true);
                                }
                            }
                        }
                        else {

                            // Resetting the flag when the row is hidden or off screen means it is
                            // reported again when it comes back into view.
                            child.setTag(R.id.TAG_IMPRESSION_SENT, false);
                        }
                    }

                    // An exception anywhere in the pass skips this reschedule and ends the loop
                    // until scheduleRecordImpressions runs again.
                    if (mImpressionsHandler != null) {

                        recordImpressions();
                    }

                } catch (Exception e) {}
            }
        }, 1*1000);
    }

    /**
     * Removes all pending passes and nulls the field, which also tells a pass that is running to
     * stop.
     */
    private void cancelRecordImpressions() {

        if (mImpressionsHandler != null) {

            mImpressionsHandler.removeCallbacksAndMessages(null);
            mImpressionsHandler = null;
        }
    }

    /**
     * Cancelling first keeps only one loop running per cell.
     */
    private void scheduleRecordImpressions() {

        cancelRecordImpressions();
        recordImpressions();
    }

    @Override
    public void onImageCached(Uri uri, Bitmap image) {
    }

    /**
     * Example: a 640x240 image has ratio 2.67, above 2, so it is fitted whole with no border; a
     * 320x240 image has ratio 1.33, so it is cropped to fill and given the border drawable. Every
     * image is shown.
     */
    @Override
    public boolean onShouldImageBeShown(ImageView imageView, Bitmap image) {

        int w = image.getWidth();
        int h = image.getHeight();

        float ratio = (float)w/(float)h;

        if (ratio > 2) {

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setBackgroundResource(0);
        }
        else {

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundResource(R.drawable.border);
        }

        return true;
    }
}
