/*
 * Shows an announcement as a single image. onCreateView inflates an ImageView and asks the shared
 * image manager to load the bundle's "url" into it. onViewCreated then sets the action bar and an
 * empty drawer through onEnable.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * An announcement: the image at the bundle's "url" over the screen; back leaves it.
 */
public class AnnouncementFragment extends BaseFragment {
    public static AnnouncementFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        AnnouncementFragment f = new AnnouncementFragment();

        f.setArguments(bundle);

        return f;
    }

    public AnnouncementFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout's root view must be an ImageView, because the inflated view is cast to one
        // and returned as the whole fragment view.
        ImageView image = (ImageView) inflater.inflate(R.layout.announcement_fragment, container, false);
        // The image arrives from the shared image manager. A bundle without "url" passes null as
        // the address.
        LocalModel.getSharedImageManager().download(getArguments().getString("url"), -1, -1, image, null, null);

        return image;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Once the view exists, the action bar and drawer are set up through onEnable.
        onEnable();
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        configureActionBar();
        configureNavigationMenu();
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
