package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * A podcast category list: created by MainActivity (title, url, background_color, text_color) and as a
 * ProminentContentPagingFeedFragment page by class name (item: tab, title, subtitle, podcasts). Its screen comes with issue 10.
 */
public class PodcastCategoryFragment extends BaseFragment {
    public static PodcastCategoryFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        PodcastCategoryFragment f = new PodcastCategoryFragment();

        f.setArguments(bundle);

        return f;
    }

    public PodcastCategoryFragment() {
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
}
