package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * The location screen (drawer page). Its screen comes with issue 10.
 */
public class LocationFragment extends BaseFragment {
    public static LocationFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        LocationFragment f = new LocationFragment();

        f.setArguments(bundle);

        return f;
    }

    public LocationFragment() {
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
