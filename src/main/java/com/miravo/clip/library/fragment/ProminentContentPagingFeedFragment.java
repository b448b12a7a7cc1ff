package com.miravo.clip.library.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the prominent content screen as a pager. Each tab's position must match the index of its
 * pager item, so pages and tabs are always added in the same order.
 */
public class ProminentContentPagingFeedFragment extends PagingFragment {

    // MEMBERS

    // determines if the tab and pager configuration has been successfully applied, and if so, only
    // high priority processing should be performed to change the state of the fragment; when false,
    // the configuration needs to be processed first
    private boolean mTabsConfigured = false;

    // STATIC

    public static ProminentContentPagingFeedFragment create(Bundle arguments) {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception here handled gracefully
        }

        ProminentContentPagingFeedFragment fragment = new ProminentContentPagingFeedFragment();

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Tabs are cleared before loadPages() adds any, so the first tab added gets position 0. That
     * keeps tab positions equal to pager indices.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure logging exception here handled gracefully
        }

        // hide all tabs until initial layout
        getMainActivity().clearProminentContentTabs();

        // enable notifications for preference changes
        startMonitoringAppPreferences();

        // configure tabs and pages asynchronously
        loadPages();
    }

    /**
     * Until mTabsConfigured is set, tabs stay hidden. Each configuration path calls onEnable()
     * itself once it has finished.
     */
    @Override
    public void onEnable() {

        super.onEnable();

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // enable notifications for preference changes
        startMonitoringAppPreferences();

        // only enable tabs if they have been configured already and not still processing
        if (mTabsConfigured) {

            // display all tabs
            getMainActivity().displayProminentContentTabs(false);
        }
    }

    @Override
    public void onDisable() {

        super.onDisable();

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // hide the podcast player bar
        hidePodcastPlayerBar();

        // disable notifications for preference changes
        stopMonitoringAppPreferences();
    }

    /**
     * Only the feed family preference triggers a change. configureTabs() does nothing once
     * configuration is flagged, so this only has an effect while no station could be resolved yet.
     */
    @Override
    protected void onAppPreferencesChanged(String key, String value) {

        super.onAppPreferencesChanged(key, value);

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // update tab content when feed preference is changed
        if (key.equals("LibraryActivity.FAVORITE_STATIONS_FEED_FAMILY")) {
            // reconfigure tabs
            configureTabs();
        }
    }

    /**
     * When there is no current page, or the current page returns true, the tabs are hidden and the
     * parent decides the result. Otherwise the press is reported as not consumed.
     */
    @Override
    public boolean onBackPressed(boolean forced) {

        boolean consumed = false;

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // give the current fragment a chance to handle the back action
        IBaseFragment currentFragment = getCurrentItem();
        if (currentFragment == null || currentFragment.onBackPressed(forced)) {
            // hide the tabs when the back button is pressed
            getMainActivity().hideProminentContentTabs(false);
            // pass along the event to the next parent
            consumed = super.onBackPressed(forced);
        }

        return consumed;
    }

    @Override
    protected void onPageSelected(int index) {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // display the tab for this page in the app
        getMainActivity().prominentContentTabSelected(index);
    }

    /**
     * Page order here is the podcast page first (if configurePodcastTab succeeds), then the feed
     * page. The tabs are added in the same order, so "podcast" maps to index 0 and "feed" to index
     * 1.
     */
    private void loadPodcastAppPages(JSONObject stations) {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // define the tab and text color defaults for the screen
        configureTabColors(new JSONObject());

        // add tab for podcast single show, if needed
        configurePodcastTab(stations);

        // add the feed viewer item
        addViewerItem(FeedFragment.class.getName(), new JSONObject());

        // set the pager offscreen page limit to the number of items present, to avoid destroying views
        setOffscreenPageLimit(getItemCount());

        // add the feed tab
        addTab(false, "feed");

        // enable the existing screen and tabs asynchronously
        new Handler().post(new Runnable() {
            // Posted rather than called directly, so enabling runs after this method has set
            // mTabsConfigured and onEnable() shows the tabs.
            @Override
            public void run() {

                // allow the user to interact with the screen
                onEnable();
            }
        });

        // this fragment is now fully configured
        mTabsConfigured = true;
    }

    /**
     * The feed page is the single empty item at index 0. configureFeedTab() later adds its tab
     * first, so that tab lands at position 0.
     */
    private void loadFeedAppPages() {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // set the current fragment for the pager
        setViewer(FeedFragment.class.getName());

        // define the items to use in the pager
        JSONArray items = new JSONArray();
        // Without this item the pager would have no feed page for the feed tab at position 0.
        items.put(new JSONObject()); // one item is required (no contents)
        setItems(items);

        // set the pager offscreen page limit to the number of items present, to avoid destroying views
        setOffscreenPageLimit(getItemCount());

        // configure the tabs and pages asynchronously
        configureTabs();
    }

    /**
     * Runs on a posted handler so that it happens after onViewCreated returns. The podcast layout
     * is used only when the podcast_app resource is "true", podcasts exist, and there is exactly
     * one station. Every other case, including any parse failure, falls back to the feed layout.
     */
    private void loadPages() {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // hide the pager until the tabs have finished being configured
        setPageIndicatorVisibility(false);

        // configure the pages asynchronously
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                // A malformed podcasts string lands in the catch and falls through to
                // loadFeedAppPages().
                try {

                    // determine if this app is a podcast app with podcasts available
                    if (Boolean.valueOf(getResources().getString(R.string.podcast_app)) && LocalModel.getPodcasts() != null) {

                        // resolve the podcast episodes
                        JSONArray stations = new JSONArray(LocalModel.getPodcasts());

                        // determine if there's only one station for the app
                        if (stations.length() == 1) {

                            // only show the podcasts as a page in the pager
                            loadPodcastAppPages(stations.getJSONObject(0));

                            // podcast pages are now fully configured
                            return;
                        }
                    }
                } catch (Exception e) {
                    // no-op - ensure exception logging here handled gracefully
                }

                // podcast app is not enabled or no podcasts; load the feed based on the app
                // preferences
                loadFeedAppPages();
            }
        });
    }

    /**
     * Returns 0 unless all of these hold: sponsored pages are enabled, the splash preference for
     * the current feed station code is true, and a non-empty sponsoredURL argument is present.
     * This delays tab setup until the sponsored splash has had time to show.
     */
    private long getTabsDelayMillis() {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        long millis = 0;

        if (Boolean.parseBoolean(LocalModel.getMAMSAppSponsoredPagesEnabled(String.valueOf(false)))) {

            SharedPreferences preferences = getMainActivity().getPreferences(Context.MODE_PRIVATE);
            String showSponsoredSplashKey = getMainActivity().getPackageName() + ".FeedFragment.SHOW_SPONSORED_SPLASH_" + LocalModel.getFeedStationCode();

            if (preferences.getBoolean(showSponsoredSplashKey, false)) {

                // resolve the arguments for the sponsored page
                Bundle arguments = getArguments();
                if (arguments != null) {

                    // resolve the sponsored URL key/value pair from the intent and verify it has content
                    String key = "sponsoredURL";
                    String url = arguments.getString(key);
                    if (url != null && url.length() > 0) {

                        // resolve the sponsored time delay (or use default) (in seconds)

                        // default delay (when sponsor time cannot be resolved)
                        millis = 1750;

                        // Worked example: a sponsoredTime of "2.5" gives 2500 + 750 = 3250 ms. A
                        // missing or unparseable value keeps the 1750 ms default.
                        try {
                            // verify the sponsoredTime value exists
                            key = "sponsoredTime";
                            String delay = arguments.getString(key);
                            // Double.valueOf throws NumberFormatException for non-numeric text and
                            // NullPointerException for a missing value. Both are caught and leave
                            // the default in place.
                            double delayValue = Double.valueOf(delay);

                            // add 750ms buffer before loading tabs
                            millis = (long) (delayValue * 1000) + 750;

                        } catch (NumberFormatException | NullPointerException e) {
                            // no-op - use default value
                        }
                    }
                }
            }
        }

        return millis;
    }

    /**
     * The position is read before the tab is added, so it equals this tab's own index. Tapping the
     * tab selects the pager item at that index, which assumes a matching page was added in the
     * same order.
     */
    private void addTab(boolean selected, final String title) {

        // store the position where the tab will be added
        final int position = getMainActivity().getProminentContentTabCount();

        // set the main tab's currently selected item
        getMainActivity().addProminentContentTab(selected, title.toUpperCase(), new TabsView.ITabsCallbackInterface() {
            @Override
            public void onClick() {

                try {
                    General.Log.v();
                } catch (Exception e) {
                    // no-op - ensure exception logging here handled gracefully
                }

                // update the paging control to display this item
                setCurrentItem(position, false);

                // flush the podcast show impressions after navigating away from a tab to see shows
                getMainActivity().flushPodcastShowImpressions();

                // flush the podcast episode impressions after navigating away from a tab to see episodes
                getMainActivity().flushPodcastEpisodeImpressions();
            }
        });
    }

    /**
     * Returns true only when a tab was added. Examples: [live] alone adds nothing and returns
     * false. [live, official_artists with entries] adds a tab titled with the live item's title.
     * Non-live items with content but no live item add a tab titled "live".
     */
    private boolean configureFeedTab(JSONObject station, JSONArray prominentContentData) {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        boolean added = false;

        // hold on to the feed JSON object for reuse
        JSONObject feed = station;

        // store the feed title, if present
        String feedTitle = null;

        // hold the processed prominent content items
        JSONArray prominentContent = new JSONArray();

        // resolve the prominent content items
        for (int i = 0; i < prominentContentData.length(); ++i) {

            try {

                // grab the current item
                JSONObject item = prominentContentData.getJSONObject(i);

                // verify the data exists before processing
                if (item != null) {

                    // get the prominent content item type
                    String type = General.getText(item, "type");

                    // treat the live feed type as a special case (since it is always shown, if present)
                    String liveType = "live";
                    // The live item is kept even without content, but a live item alone still does
                    // not produce a tab.
                    if (type.equals(liveType)) {

                        // grab the feed title
                        feedTitle = General.getText(item, "title");
                        // add the feed item (regardless of whether it has contents or not)
                        prominentContent.put(item);
                    }
                    // otherwise, treat the current item as artist/show(s) and verify the json object
                    // has content
                    else {

                        // grab the current MAMS section JSON object (ex. official_artists) and verify
                        // that the feed actually has the section JSON object
                        JSONObject contentData = feed.getJSONObject(type);
                        // With org.json, a missing or non-object section throws and lands in the
                        // catch below. Only present, non-empty sections are kept.
                        if (contentData != null && contentData.length() > 0) {

                            // add the section JSON object, since it is valid (based on type)
                            prominentContent.put(item);
                        }
                    }
                }
            } catch (Exception e) {
                // no-op - ensure exception logging here handled gracefully (will not be shown in tabs)
            }
        }

        // hide the prominent content title if there is no content available at all
        if (prominentContent.length() == 0) {
            // tab will not be added (return false below)
        }
        // otherwise show a tab unless the live feed is the only item
        else if (feedTitle == null || prominentContent.length() > 1) {

            // show this tab, using the default title when no live feed title is present
            addTab(true, feedTitle != null ? feedTitle : "live");
            // When this stays false, configureTabs() skips the podcast tabs and its own onEnable()
            // call.
            added = true;
        }

        // process as success if feed tab was added
        return added;
    }

    /**
     * Only the first entry of "podcasts" is used. Any failure, including a missing "podcasts"
     * array, is logged and leaves no podcast page and no podcast tab.
     */
    private void configurePodcastTab(JSONObject stations) {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure logging exception here handled gracefully
        }

        try {
            // grab the podcasts - only the first one is used
            JSONArray podcasts = stations.getJSONArray("podcasts");

            // verify that there is at least one podcast
            if (podcasts.length() > 0) {
                JSONObject podcast = podcasts.getJSONObject(0);

                // define a json object to store only the required episode information
                JSONObject payload = new JSONObject();

                // define the title for the page
                payload.put("tab", "Podcast");

                // define what data is needed to display...
                payload.put("show_id", General.getText(podcast, "show_id"));
                payload.put("title", General.getText(podcast, "title"));
                payload.put("subtitle", General.getText(podcast, "subtitle"));
                payload.put("episodes_url", General.getText(podcast, "episodes_url"));
                payload.put("image_url", General.getText(podcast, "image_url"));
                payload.put("description", General.getText(podcast, "description"));
                payload.put("station_feed_code", General.getText(stations, "feed_code"));
                payload.put("station_call_sign", General.getText(stations, "call_sign"));

                // set the current fragment for the pager
                setViewer(PodcastEpisodesFragment.class.getName());

                // define the items to use in the pager
                JSONArray items = new JSONArray();
                items.put(payload); // only one payload at a time!!
                setItems(items);

                // add the podcast tab
                addTab(true, "podcast");
            }
        } catch (Exception e) {
            try {
                General.Log.v(e.toString());
            } catch (Exception ex) {
                // no-op - ensure inner logging exception here handled gracefully
            }
        }
    }

    /**
     * Adds one page and one tab for each non-live item whose section has content. An item that
     * fails partway is logged and skipped, so later items still get their own page and tab.
     */
    private void configurePodcastTabs(JSONObject station, JSONArray prominentContentData) {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // resolve the prominent content items
        for (int i = 0; i < prominentContentData.length(); ++i) {

            try {

                // grab the current item
                JSONObject item = prominentContentData.getJSONObject(i);

                // verify the data exists before processing
                if (item != null) {

                    // get the prominent content item type
                    String type = General.getText(item, "type");

                    // treat the live feed type as a special case (skipped here)
                    String liveType = "live";
                    if (!type.equals(liveType)) {

                        // grab the current MAMS section JSON object (ex. official_artists) and verify
                        // that the feed actually has the section JSON object
                        JSONObject contentData = station.getJSONObject(type);
                        if (contentData != null && contentData.length() > 0) {

                            // the item to display in the pager
                            JSONObject payload;

                            // define the pager view to use
                            String view;

                            // determine if the station has one or more podcast items to display
                            if (contentData.length() > 1) {

                                // show all items in a list (podcasts shows)

                                // set the current fragment for the pager
                                view = PodcastCategoryFragment.class.getName();

                                // A section with more than one entry is shown as a category list.
                                // The whole section object is passed as "podcasts".
                                payload = new JSONObject();
                                payload.put("tab", General.getText(item, "title"));           // tab title
                                payload.put("title", General.getText(station, "name"));       // station name
                                payload.put("subtitle", String.format("%s - %s", General.getText(station, "format"), General.getText(station, "name"))); // category and station names
                                payload.put("podcasts", contentData);                         // JSON object results of selected podcast name
                            }
                            // otherwise show the one item (episodes)
                            else {

                                // set the current fragment for the pager
                                view = PodcastEpisodesFragment.class.getName();

                                // define a json object to store only the required episode information
                                payload = new JSONObject();

                                // resolve the name of the first (and only) JSON "object"
                                Iterator<?> keys = contentData.keys();
                                // A section with exactly one entry is shown as an episodes page.
                                // The entry's key is the podcast name and its string value is the
                                // episodes URL.
                                if (keys.hasNext()) {

                                    // define what data is needed to display...
                                    payload.put("tab", General.getText(item, "title"));                 // tab title
                                    String label = (String) keys.next();                                // name of podcast
                                    // If the value is not a string this throws, and the item gets
                                    // neither a page nor a tab.
                                    String url = contentData.getString(label);                          // URL to get all episodes
                                    payload.put("subtitle", label);                                             // name of podcast
                                    payload.put("episodes_url", url);                                           // URL to get all episodes

                                    payload.put("image_url", General.getText(station, "tile_url"));             // defaults to station image
                                    payload.put("description", General.getText(station, "name"));               // station name instead of episode description

                                    payload.put("station_feed_code", General.getText(station, "feed_code"));
                                    payload.put("station_call_sign", General.getText(station, "call_sign"));
                                }
                            }

                            // add a fragment item for the provided type, associated with the payload
                            addViewerItem(view, payload);

                            // set the pager offscreen page limit to the number of items present, to
                            // avoid destroying views
                            setOffscreenPageLimit(getItemCount());

                            // show the tab based on the current item using its title
                            String tab = General.getText(item, "title");
                            // The page is added before the tab, so the tab's captured position
                            // equals the index of the page just added.
                            addTab(false, tab);

                        }
                    }
                }
            } catch (Exception e) {
                try {
                    General.Log.v(e.toString());
                } catch (Exception ex) {
                    // no-op - ensure inner logging exception here handled gracefully
                }
            }
        }
    }

    /**
     * Setup runs after getTabsDelayMillis(), which is 0 unless a sponsored splash is pending.
     * Podcast tabs are added only after the feed tab, so the feed tab always takes position 0.
     */
    private void configureTabs(final JSONObject station, final JSONArray prominentContentData) {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // attempt to configure the tabs asynchronously
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // define the tab and text color defaults for the screen
                configureTabColors(station);

                // add tab for feed, if needed
                if (configureFeedTab(station, prominentContentData)) {

                    // add tabs for podcasts
                    configurePodcastTabs(station, prominentContentData);

                    // enable the pages and tabs
                    onEnable();
                }
            }
        }, getTabsDelayMillis());
    }

    /**
     * Highlighted tabs default to a black segment with white text, and unhighlighted tabs to the
     * inverse. Each pair is applied only when both values are non-empty. Any exception leaves the
     * current tab colors unchanged.
     */
    private void configureTabColors(JSONObject station) {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        try {
            // define the highlighted tab title colors using defaults
            String defaultBackgroundColor = getResources().getString(R.color.color_black);
            String backgroundColor = General.getText(station, "prominent_content_highlighted_segment_color", defaultBackgroundColor);
            String defaultTextColor = getResources().getString(R.color.color_white);
            String textColor = General.getText(station, "prominent_content_highlighted_title_color", defaultTextColor);
            if (!TextUtils.isEmpty(backgroundColor) && !TextUtils.isEmpty(textColor)) {
                getMainActivity().setProminentContentTabSelectedColors(backgroundColor, textColor);
            }

            // define the unhighlighted tab title colors using defaults
            defaultBackgroundColor = getResources().getString(R.color.color_white);
            backgroundColor = General.getText(station, "prominent_content_unhighlighted_segment_color", defaultBackgroundColor);
            defaultTextColor = getResources().getString(R.color.color_black);
            textColor = General.getText(station, "prominent_content_unhighlighted_title_color", defaultTextColor);
            if (!TextUtils.isEmpty(backgroundColor) && !TextUtils.isEmpty(textColor)) {
                getMainActivity().setProminentContentTabUnselectedColors(backgroundColor, textColor);
            }
        } catch (Exception e) {
            // no-op - ensure colors exception here handled gracefully
        }
    }

    /**
     * The flag is set as soon as a station resolves, even when it has no prominent content, so
     * later preference changes never rebuild the tabs. A null station leaves the flag false, so a
     * later preference change can retry.
     */
    private void configureTabs() {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure exception logging here handled gracefully
        }

        // avoid reconfiguring the tabs if already completed
        if (!mTabsConfigured) {

            // resolve the station that is currently selected in the app; NOTE: this can be null if the
            // screen has not fully loaded yet and will need to be reconsidered later
            JSONObject station = resolveCurrentStationJSON();
            // With no station nothing is flagged and onEnable() is not posted, so the tabs stay
            // hidden.
            if (station != null) {

                // get the current station's prominent content
                JSONArray prominentContentData = null;
                try {
                    prominentContentData = station.getJSONArray("prominent_content");
                } catch (Exception e) {
                    // no-op - ensure prominent content exception here handled gracefully
                }

                // determine if the station has prominent content to populate in tabs
                if (prominentContentData != null && prominentContentData.length() > 0) {

                    // configure the tabs asynchronously
                    configureTabs(station, prominentContentData);
                }

                // enable the pages asynchronously
                new Handler().post(new Runnable() {
                    // Posted with no delay, so it can run before the delayed tab setup in
                    // configureTabs(station, ...) has added any tabs.
                    @Override
                    public void run() {

                        // allow the user to interact with the screen, regardless of layout
                        onEnable();
                    }
                });

                // flag configuration as completed
                mTabsConfigured = true;
            }

        }
    }

    // trickle down event to pager items to update them based on player bar visibility
    @Override
    public void audioPlayerBarVisibilityChanged() {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure logging exception here handled gracefully
        }

        // Pages not yet created come back null and are skipped.
        for (int i = 0; i < getItemCount(); i++) {
            IBaseFragment fragment = getItem(i);
            if (fragment != null) {
                fragment.audioPlayerBarVisibilityChanged();
            }
        }

        // do this last!
        super.audioPlayerBarVisibilityChanged();
    }

    @Override
    public boolean canShowAudioPlayerBar() {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure logging exception here handled gracefully
        }

        return true;
    }

    @Override
    public boolean canShowPodcastPlayerBar() {

        try {
            General.Log.v();
        } catch (Exception e) {
            // no-op - ensure logging exception here handled gracefully
        }

        return true;
    }
}
