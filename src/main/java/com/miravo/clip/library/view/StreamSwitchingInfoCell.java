/*
 * Draws a header row with a category name, an optional clickable action label and an optional info
 * line. The click listener is set once in configureView. It runs whatever Runnable the latest
 * setLayout stored, so the action can change without a new listener. setLayout first picks the
 * header colors from the LocalModel app-variant flag and the edit mode. It then fills the three
 * texts from the JSON keys item_category, item_action and item_info, and hides the action or info
 * view when its text is empty.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Cell showing a category header with an optional action and info text.
 */
public class StreamSwitchingInfoCell extends RelativeLayout {

    // **********
    // Cell Properties
    // **********

    private Runnable mActionRunnable;

    Context context = null;

    // ************
    // Cell UI
    // ************

    private TextView mCategoryName;

    private TextView mAction;

    private TextView mInfo;

    /**
     * "constructor"
     */
    public StreamSwitchingInfoCell(Context context) {
        super(context);
        this.context = context;
        configureView(context);
    }

    private void configureView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.stream_switching_info_category_cell, this);

        mCategoryName = (TextView) view.findViewById(R.id.category);
        mCategoryName.setTypeface(LocalModel.getTypefaceBold());
        // The category header stays hidden until setLayout gives it text.
        mCategoryName.setVisibility(INVISIBLE);
        mCategoryName.setSelected(true);
        mAction = (TextView) view.findViewById(R.id.action);
        mAction.setVisibility(INVISIBLE);
        // Installed once; it reads mActionRunnable at click time, so it always runs the most
        // recently bound action.
        mAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActionRunnable != null) {
                    mActionRunnable.run();
                }
            }
        });
        mInfo = (TextView) view.findViewById(R.id.info);
        mInfo.setTypeface(LocalModel.getClipAppTypeface());
        // GONE takes the info line out of the layout, while the action is only INVISIBLE and keeps
        // its space.
        mInfo.setVisibility(GONE);

    }

    public void setLayout(JSONObject info, boolean editMode, Runnable actionRunnable){
        // Edit mode looks the same in both variants (light blue with dark gray text); only the
        // normal-mode background differs.
        if (LocalModel.getIsPulseTVApp()) {
            if (editMode) {
                mCategoryName.setBackgroundResource(R.color.color_light_blue);
                mCategoryName.setTextColor(context.getColor(R.color.color_dark_gray));
            } else {
                mCategoryName.setBackgroundResource(R.color.color_pulse_tv_deep_blue);
                mCategoryName.setTextColor(context.getColor(R.color.color_white));
            }
            // Info text is set to black only for the variant; otherwise the layout's color stays.
            mInfo.setTextColor(context.getColor(R.color.color_black));
        } else {
            if (editMode) {
                mCategoryName.setBackgroundResource(R.color.color_light_blue);
                mCategoryName.setTextColor(context.getColor(R.color.color_dark_gray));
            } else {
                mCategoryName.setBackgroundResource(R.color.color_gray);
                mCategoryName.setTextColor(context.getColor(R.color.color_white));
            }
        }
        // The steps run in order, so if one throws, the ones before it stay applied and the rest
        // are skipped.
        try{
            mCategoryName.setText(General.getText(info, "item_category"));
            mCategoryName.setVisibility(VISIBLE);
            // Stored even when the action text is empty and the label is hidden.
            mActionRunnable = actionRunnable;
            mAction.setText(General.getText(info, "item_action"));
            // An empty or missing item_action hides the label but keeps its space.
            mAction.setVisibility(TextUtils.isEmpty(mAction.getText()) ? INVISIBLE : VISIBLE);
            mInfo.setText(General.getText(info, "item_info"));
            // An empty item_info takes the info line out of the layout.
            mInfo.setVisibility(TextUtils.isEmpty(mInfo.getText()) ? GONE : VISIBLE);
        } catch (Exception e){

        }
    }
}
