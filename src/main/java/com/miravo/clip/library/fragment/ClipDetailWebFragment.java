package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A clip's detail page in the web container (the configuration's mobile_container_url), which
 * holds a page for each clip at <container>/<station>/<clip id>. The clip list stays one action
 * away; leaving for it stops the page.
 */
public class ClipDetailWebFragment extends BaseWebViewFragment {
    private String mURL;
    private String mTitle;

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
        super.onViewCreated(view, savedInstanceState);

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
    protected void configureActionBar() {
        super.configureActionBar();

        // The feed's title, when the clips came with one.
        if (mTitle != null) {
            getActionbar().setCustomView(R.layout.clip_web_fragment_action_bar);
            TextView title = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
            title.setTypeface(LocalModel.getTypeface());
            title.setText(mTitle.toUpperCase());
        }

        getMainActivity().setClipListActionEnabled(true);
    }

    @Override
    protected void onCustomSignIn() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Signing in clears the web history, so the pre-sign-in pages cannot be reached with back.
        clearHistory();
    }

    @Override
    protected void onCustomSignOut() {}

    @Override
    protected void onCustomCloseModal() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        getMainActivity().onBackPressed();
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }

    /** Loads the clip's page again. */
    public void refreshURL() {
        try {
            General.Log.v(mURL);
        } catch (Exception e) {}

        setInitialURL(mURL);
    }

    /** Shows the page of the clip clipId of the feed showFeedCode, under the feed's title. */
    public void viewMaterializedClips(JSONArray materializedClips, String clipId, String showFeedCode, String feedTitle) {
        try {
            General.Log.v(clipId);
        } catch (Exception e) {}

        mTitle = feedTitle;
        viewClip(showFeedCode, clipId);
        configureActionBar();
    }

    /** A shared clip belongs to the station feed the share opened. */
    public void viewSharedClip(String shareClipId) {
        try {
            General.Log.v(shareClipId);
        } catch (Exception e) {}

        viewClip(LocalModel.getFeedStationCode(), shareClipId);
    }

    private void viewClip(String station, String clipId) {
        mURL = String.format("%s/%s/%s", LocalModel.getMAMSWebContainerURL(), station, clipId);
        setInitialURL(mURL);
    }

    /** Stops the page (and whatever it plays) and leaves this screen. */
    public void automaticallyExit() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        setInitialURL(BLANK_URL);
        getMainActivity().onBackPressed();
    }
}
