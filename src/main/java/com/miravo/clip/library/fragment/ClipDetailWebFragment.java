package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.View;

import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A clip's detail web page, showing the clips MainActivity hands it. Its page comes with issue 9.
 */
public class ClipDetailWebFragment extends BaseWebViewFragment {
    public static ClipDetailWebFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        ClipDetailWebFragment f = new ClipDetailWebFragment();

        f.setArguments(bundle);

        return f;
    }

    public ClipDetailWebFragment() {
        super();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void onCustomSignIn() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void onCustomSignOut() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void onCustomCloseModal() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }

    public void refreshURL() {
        throw new UnsupportedOperationException("pending");
    }

    public void viewMaterializedClips(JSONArray materializedClips, String clipId, String showFeedCode, String feedTitle) {
        throw new UnsupportedOperationException("pending");
    }

    public void viewSharedClip(String shareClipId) {
        throw new UnsupportedOperationException("pending");
    }

    public void automaticallyExit() {
        throw new UnsupportedOperationException("pending");
    }
}
