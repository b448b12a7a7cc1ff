package com.miravo.clip.library.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The podcast list screen, searched from the action bar. Its screen comes with issue 10.
 */
public class PodcastFragment extends BaseFragment {
    public static PodcastFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        PodcastFragment f = new PodcastFragment();

        f.setArguments(bundle);

        return f;
    }

    public PodcastFragment() {
        super();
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
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }

    public void search(String query) {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Warms the shared image cache with each podcast show's image_url, so the list shows them at
     * once later. podcasts is the JSON array of shows the podcast query answers; anything that
     * does not parse downloads nothing.
     */
    public static void trickleDownloadImages(Context context, String podcasts) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        try {
            JSONArray shows = new JSONArray(podcasts);
            for (int i = 0; i < shows.length(); i++) {
                // The ImageView is only a download target and is never placed on screen.
                LocalModel.getSharedImageManager().download(General.getText(shows.getJSONObject(i), "image_url"), -1, -1, new ImageView(context), null, null);
            }
        } catch (Exception e) {}
    }
}
