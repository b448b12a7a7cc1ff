/*
 * Draws one genre row: a checkbox glyph from the icon typeface next to the genre name.
 * configureView inflates the layout, applies typefaces and starts the glyph unchecked. When the
 * LocalModel app-variant flag is set, both texts are made black. setLayout then swaps the glyph
 * string and sets the name for each bind.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.StreamSwitchingGenresFragment;
import com.miravo.library.LocalModel;

/**
 * Cell representing one genre with its favorite checkbox.
 */
public class StreamSwitchingGenresCell extends RelativeLayout {


    /**
     * Stored from the constructor.
     */
    private StreamSwitchingGenresFragment mFragment = null;

    Context context = null;

    // ************
    // Cell UI
    // ************

    private TextView mFavorite;

    private TextView mGenre;

    /**
     * "constructor"
     */
    public StreamSwitchingGenresCell(Context context, StreamSwitchingGenresFragment fragment) {
        super(context);
        // Saved before configureView runs, which needs a Context for getColor.
        this.context = context;
        mFragment = fragment;
        configureView(context);
    }

    private void configureView(Context context) {
        // Inflating with this as the root attaches the row's views directly to the cell.
        View view = LayoutInflater.from(context).inflate(R.layout.stream_switching_genres_cell, this);

        mFavorite = (TextView) view.findViewById(R.id.favorite);
        // The icon typeface draws the checkbox string resources as glyphs.
        mFavorite.setTypeface(LocalModel.getClipAppTypeface());
        // Starts unchecked, so a cell that never gets setLayout shows an empty box.
        mFavorite.setText(getResources().getString(R.string.icon_checkbox_unchecked));
        // The color is changed only when the flag is set; otherwise the layout's own color stays.
        if(LocalModel.getIsPulseTVApp()) {
            mFavorite.setTextColor(context.getColor(R.color.color_black));
        }
        mGenre = (TextView) view.findViewById(R.id.genre);
        mGenre.setTypeface(LocalModel.getTypeface());
        mGenre.setSelected(true);
        if(LocalModel.getIsPulseTVApp()) {
            mGenre.setTextColor(context.getColor(R.color.color_black));
        }
    }

    /**
     * Both branches set the glyph, so a reused cell never keeps the last row's checked state.
     */
    public void setLayout(boolean favorite, String genreName){
        if(favorite) {
            mFavorite.setText(getResources().getString(R.string.icon_checkbox_checked));
        } else {
            mFavorite.setText(getResources().getString(R.string.icon_checkbox_unchecked));
        }
        mGenre.setText(genreName);
    }

}
