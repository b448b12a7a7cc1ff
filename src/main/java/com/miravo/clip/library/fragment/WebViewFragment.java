/*
 * Hosts a web page whose title, URL, action-bar visibility, open-external action and location
 * dialog come from the fragment's argument bundle. onViewCreated calls onEnable, which reads the
 * bundle once per instance through loadPayload and then rebuilds the action bar and navigation
 * drawer on every call. Both configure methods branch on mShowActionBar, so loadPayload must run
 * before them for the arguments to take effect.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends BaseWebViewFragment {
    /**
     * The bundle is only stored here and is read later in loadPayload.
     */
    public static WebViewFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        WebViewFragment f = new WebViewFragment();

        f.setArguments(bundle);

        return(f);
    }

    /**
     * These defaults apply whenever the matching argument is missing or empty.
     */
    private boolean mOpenExternal = true;
    private boolean mShowActionBar = true;
    private boolean mShowLocationDialog = false;
    private boolean mInitialized = false;

    private TextView mActionBarTitle;
    private String mTitle;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Logging failures are swallowed so they never interrupt lifecycle work, and the same
        // pattern repeats throughout the class.
        try {
            General.Log.v();
        } catch (Exception e) {}

        onEnable();
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // The audio player bar is hidden unless the app is configured as a web-launch app.
        if (!LocalModel.getMAMSIsWebLaunchApp()) {
            hideAudioPlayerBar();
        }

        // The flag starts false and is flipped to true here, so the payload is parsed on the first
        // enable only and later calls reuse the stored values.
        if (!mInitialized) {
            mInitialized = !mInitialized;

            loadPayload();
        }

        configureActionBar();
        configureNavigationMenu();
    }

    private void loadPayload() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        Bundle arguments = getArguments();

        if (arguments != null) {
            String title = arguments.getString("title");
            if (title != null) {
                mTitle = title;
            }

            String action_bar = arguments.getString("show_action_bar");
            // Boolean.valueOf yields true only for "true" in any letter case, so "TRUE" shows the
            // bar while "yes" or "1" hides it; empty strings are skipped so the default stays.
            if (action_bar != null && !action_bar.isEmpty()) {
                mShowActionBar = Boolean.valueOf(action_bar);
            }

            String open_external = arguments.getString("open_external");
            if (open_external != null && !open_external.isEmpty()) {
                mOpenExternal = Boolean.valueOf(open_external);
            }

            String show_location_dialog = arguments.getString("show_location_dialog");
            if (show_location_dialog != null && !show_location_dialog.isEmpty()) {
                mShowLocationDialog = Boolean.valueOf(show_location_dialog);

                // The base class is told about the dialog only when this argument was supplied; an
                // absent value makes no call.
                super.showLocationDialog(mShowLocationDialog);
            }

            String url = arguments.getString("url");
            if (url != null) {
                // The same URL also becomes the main activity's target for the open-external
                // action.
                setInitialURL(url);

                getMainActivity().setOpenExternalURL(url);
            }
        }
    }

    @Override
    public boolean onBackPressed(boolean adjust_depth) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // With adjust_depth, the history is cleared and the base class decides the result.
        // Otherwise the page steps back, and true is returned only when goBack reports that no
        // navigation happened.
        if (adjust_depth) {
            return super.onBackPressed(clearHistory());
        }
        else {
            boolean has_navigated = goBack();

            return !has_navigated;
        }
    }

    @Override
    protected void onCustomSignIn() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // A custom sign-in clears the page history, while sign-out leaves it untouched.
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
    protected void configureActionBar() {
        super.configureActionBar();

        try {
            General.Log.v();
        } catch (Exception e) {}

        // Show home, home as up and custom view
        getActionbar().setDisplayOptions(22);
        getActionbar().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.clip_web_fragment_action_bar);

        // The title view is looked up only when a title was supplied, and the title is shown in
        // upper case.
        if (mTitle != null) {
            mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
            mActionBarTitle.setTypeface(LocalModel.getTypeface());
            mActionBarTitle.setText(mTitle.toUpperCase());
            mActionBarTitle.setSelected(true); // Enables marque...
        }

        // Of these actions, only open-external may stay enabled, and it follows the open_external
        // argument.
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setSearchActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(mOpenExternal);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);

        if (mShowActionBar) {
            getActionbar().show();
        } else{
            getActionbar().hide();
            getActionbar().setIcon(R.drawable.radio_icon);
        }
    }

    @Override
    protected void configureNavigationMenu() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        ArrayList<MenuDrawerItem> active_item_list = new ArrayList<MenuDrawerItem>();

        // With the action bar visible, the drawer gets an empty item list and a true flag;
        // otherwise the list is filled from the stored feed menu JSON.
        if (mShowActionBar) {
            getMainActivity().configureNavigationMenu(active_item_list, true);
        }
        else {
            // Feeds...
            try {
                String menu_feed_items = LocalModel.getMAMSFeedMenuItems(null);

                // A null or empty feed string skips parsing, and malformed JSON is logged below
                // and leaves the list without feed items.
                if (menu_feed_items != null && menu_feed_items.length() > 0) {
                    JSONObject feed_objects = new JSONObject(menu_feed_items);

                    if (feed_objects != null) {
                        Collection<MenuDrawerItem> menu_feed_items_collection = getMainActivity().menuDrawerFeedItemsAt(feed_objects);

                        if (menu_feed_items_collection != null && menu_feed_items_collection.size() > 0) {
                            active_item_list.addAll(menu_feed_items_collection);
                        }
                    }
                }
            }
            catch (JSONException e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception ee) {}
            }

            // A web-launch app with an empty back stack gets a drawer titled with the app name;
            // every other case uses the plain overload.
            if (LocalModel.getMAMSIsWebLaunchApp() && getMainActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                getMainActivity().configureNavigationMenu(active_item_list, getResources().getString(R.string.app_name), false, true);
            }
            else {
                getMainActivity().configureNavigationMenu(active_item_list);
            }
        }
    }
}
