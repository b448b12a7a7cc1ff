package com.miravo.clip.library.fragment;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A station's feed: created by MainActivity and as a ProminentContentPagingFeedFragment page by
 * class name. Its screen comes with issue 9.
 */
public class FeedFragment extends BaseFragment {
    public static FeedFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        FeedFragment f = new FeedFragment();

        f.setArguments(bundle);

        return f;
    }

    public FeedFragment() {
        super();
    }

    /**
     * "song - artist", the form the audio service splits into song and artist; with one of them
     * empty, the other alone.
     */
    public static String resolveArtistSong(String song, String artist) {
        if (TextUtils.isEmpty(artist)) {
            return song;
        }
        if (TextUtils.isEmpty(song)) {
            return artist;
        }
        return String.format("%s - %s", song, artist);
    }

    /**
     * The feed's drawer: the feed menu items of the configuration, with flag handed on to
     * MainActivity.configureNavigationMenu(list, flag). Screens that stand in for the feed use it
     * too.
     */
    public static void configureNavigationMenu(MainActivity mainActivity, boolean flag) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        ArrayList<MenuDrawerItem> items = new ArrayList<MenuDrawerItem>();

        // A missing or malformed feed menu leaves the drawer without feed items.
        try {
            String feedMenuItems = LocalModel.getMAMSFeedMenuItems(null);

            if (feedMenuItems != null && feedMenuItems.length() > 0) {
                items.addAll(mainActivity.menuDrawerFeedItemsAt(new JSONObject(feedMenuItems)));
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {}
        }

        mainActivity.configureNavigationMenu(items, flag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void onAppPreferencesChanged(String key, String value) {}

    @Override
    protected void onNetworkAvailable() {}

    @Override
    protected void onNetworkUnvailable() {}

    @Override
    protected void configureNavigationMenu() {
        configureNavigationMenu(getMainActivity(), false);
    }

    public static void flushRSSItemSelectedImpression(Resources resources, String clipID, int groupNumber, int groupRow, int groupRowColumn, int groupRowColumnTotal,
            String feedTitle, String feedUrl, int position, int feedRow, String title, String url, String subGroupName, int subGroupNumber, int subGroupTotal) {
        throw new UnsupportedOperationException("pending");
    }

    public Rect getHitRect() {
        throw new UnsupportedOperationException("pending");
    }

    public void collectFeedImpression(String clipID, FeedStreamJSONObject stream, int position) {
        throw new UnsupportedOperationException("pending");
    }

    public FeedStreamJSONObject feedStreamJSONObject(JSONObject json) {
        throw new UnsupportedOperationException("pending");
    }

    public void feedOnItemClick(FeedStreamJSONObject stream, BaseCell cell, int position) {
        throw new UnsupportedOperationException("pending");
    }
}
