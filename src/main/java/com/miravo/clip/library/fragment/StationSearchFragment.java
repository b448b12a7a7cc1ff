/*
 * Lists the findable stations from LocalModel and lets the user filter them by text and pick one,
 * either to open its feed or, in add mode, to add it to favorites. onViewCreated calls onEnable,
 * which fills the adapter unless a search was already set up, reads the "add" flag, and configures
 * the action bar, drawer and tabs. The main activity's search box drives searchStations,
 * deactivateSearch and applySearchFilter, which filter an unfiltered snapshot of the adapter's
 * items held in mSearchMasterList. Adding a favorite goes through LibraryFragment and comes back
 * through the IFavoritesModelPostCallback methods, which append the result to the stored
 * favorites. Static helpers build the shared tab row and drawer for other screens, and
 * trickleDownloadImages fetches station tile images in timed batches.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.adapter.StationListViewAdapter;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.StationCell;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ************************************************************************************************
// ************************************************************************************************
// ************************************************************************************************

public class StationSearchFragment extends BaseFragment implements IFavoritesModelPostCallback
{

    // ********************************************************************************************
    // Constructors
    // ********************************************************************************************

    public static StationSearchFragment create(Bundle payload)
    {
        // The log call sits in its own try so an exception from logging never reaches the caller;
        // the same pattern repeats throughout the class.
        try {General.Log.v();} catch (Exception e) {}

        StationSearchFragment stationSearchFragment = new StationSearchFragment();
        stationSearchFragment.setArguments(payload);
        return stationSearchFragment;
    }

    public StationSearchFragment()
    {
        super();
    }

    // ********************************************************************************************
    // Initialization
    // ********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        try {General.Log.v();} catch (Exception e) {}

        mStationSearchFragmentView = inflater.inflate(R.layout.station_search_fragment, container, false);

        initializeControls();
        initializeState();

        return mStationSearchFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try {General.Log.v();} catch (Exception e) {}

        onEnable();
    }

    private void initializeControls()
    {
        try {General.Log.v();} catch (Exception e) {}

        // The adapter holds the station JSON that both the row click handler and the search filter
        // read, by position and through getAllItems.
        mStationListViewAdapter = new StationListViewAdapter(getMainActivity(), R.id.stationlist);

        // ListView shows this black view instead of its rows whenever the adapter is empty; it is
        // created in code rather than taken from the layout.
        TextView emptyView = new TextView(getMainActivity());
        emptyView.setBackgroundColor(Color.BLACK);

        mStationList = (ListView) mStationSearchFragmentView.findViewById(R.id.stationlist);
        mStationList.setFooterDividersEnabled(false);
        // Rows are split by a 1-pixel light gray divider, and footer dividers are off so none is
        // drawn under the last row.
        mStationList.setDivider(new ColorDrawable(Color.parseColor("#e7e7e7")));
        mStationList.setDividerHeight(1);
        mStationList.setEmptyView(emptyView);
        mStationList.setSmoothScrollbarEnabled(true);
        mStationList.setAdapter(mStationListViewAdapter);
        mStationList.setVisibility(View.VISIBLE);
    }

    private void initializeState()
    {
        try {General.Log.v();} catch (Exception e) {}

        mStationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
            {
                try {General.Log.v();} catch (Exception e) {}

                try
                {
                    // Haptic feedback is optional; any exception from it is logged and the click
                    // carries on.
                    if (view.isHapticFeedbackEnabled())
                    {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                }
                catch (Exception e)
                {
                    try {General.Log.w(e.getMessage());} catch (Exception e1) {}
                }

                // The cast relies on the adapter's rows being StationCell views; progress shows on
                // the tapped row before the deferred work below starts.
                StationCell stationCell = (StationCell) view;
                stationCell.showProgress(true);

                // Posting the work lets the click handler return and the progress indicator draw
                // before navigation or the favorites request begins.
                new Handler().post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // The item is re-parsed from its string form into a JSONObject; its
                            // "feed_code" identifies the station on both the browse and the add
                            // path.
                            JSONObject station = new JSONObject(mStationListViewAdapter.getItem(position).toString());
                            String stationCode = General.getText(station, "feed_code");

                            // In browse mode the chosen station becomes the feed station and the
                            // feed screen opens with the station's layout, theme colors and
                            // sponsored page fields; the early return skips the back press below,
                            // so this screen is not popped first.
                            if (!mAdd)
                            {
                                LocalModel.setFeedStationCode(stationCode);
                                Bundle payload = new Bundle();
                                payload.putSerializable("source", StationFeedStartSource.START_SOURCE_MORE_STATIONS);
                                payload.putString("layout", General.getText(station, "layout", null));
                                payload.putString("themeColor", General.getText(station, "theme_color", null));
                                payload.putString("themeBackgroundColor", General.getText(station, "theme_background_color", null));
                                payload.putString("sponsoredURL", General.getText(station, "sponsored_page_url", null));
                                payload.putString("sponsoredTime", General.getText(station, "sponsored_page_time", null));
                                payload.putString("station", stationCode);
                                getMainActivity().displayProminentContentPagingFeedFragment(payload, false);
                                return;
                            }
                            else if (!getMainActivity().getIsFavoriteStation(stationCode))
                            {
                                BusyView.Show(getMainActivity(), true, null);

                                LibraryFragment.addFavoriteStation(getResources(), StationSearchFragment.this, stationCode);
                            }
                        }
                        catch (JSONException e)
                        {
                        }

                        // Reached on every add-mode tap, whether the station was new, already a
                        // favorite or its JSON failed to parse, so the screen always closes after
                        // an add-mode pick.
                        getMainActivity().onBackPressed();
                    }
                });
            }
        });
    }

    private void initializeTabState()
    {
        try {General.Log.v();} catch (Exception e) {}

        // Tabs appear only when the podcasts setting parses as "true"; Boolean.parseBoolean gives
        // false for null or any other text. The mTabs null check stops the tabs being added again
        // when onEnable runs a second time, and in add mode the view is looked up but never
        // filled.
        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()))
        {
            if (mTabs == null)
            {
                mTabs = (TabsView) mStationSearchFragmentView.findViewById(R.id.tabs);
                if (!mAdd)
                {
                    initializeTabs(getMainActivity(), mTabs, TAB_STATIONS);
                }
            }
        }
    }

    /**
     * Tab indexes for the selected argument of initializeTabs; the matching tab is drawn as
     * selected and its own click does nothing but log.
     */
    public static final int TAB_MY_STATIONS = 0;
    public static final int TAB_STATIONS = 1;
    public static final int TAB_PODCASTS = 2;

    /**
     * The tabs of the app-level screens (the portal, this screen and the podcast home): My
     * Stations, Stations and Podcasts, with the screen's own tab selected. The selected tab's click
     * handler only logs; another tab opens its screen.
     */
    public static void initializeTabs(final MainActivity mainActivity, TabsView tabs, final int selected)
    {
        try {General.Log.v();} catch (Exception e) {}

        tabs.setBorderColor(mainActivity.getResources().getString(R.color.color_gray));
        tabs.setTabSelectedColors(mainActivity.getResources().getString(R.color.color_gray), mainActivity.getResources().getString(R.color.color_white));
        tabs.setTabUnselectedColors(mainActivity.getResources().getString(R.color.color_white), mainActivity.getResources().getString(R.color.color_black));
        // Each listener captures selected and mainActivity, so a tap is compared with the screen
        // that built the row, not with whichever screen is current.
        tabs.addTab(selected == TAB_MY_STATIONS, mainActivity.getResources().getString(R.string.tab_my_stations), new TabsView.ITabsCallbackInterface()
        {
            public void onClick()
            {
                try {General.Log.v();} catch (Exception e) {}

                if (selected != TAB_MY_STATIONS) tabMyStationsPerformClick(mainActivity);
            }
        });
        tabs.addTab(selected == TAB_STATIONS, mainActivity.getResources().getString(R.string.tab_stations), new TabsView.ITabsCallbackInterface()
        {
            public void onClick()
            {
                try {General.Log.v();} catch (Exception e) {}

                if (selected != TAB_STATIONS) tabSearchStationsPerformClick(mainActivity);
            }
        });
        tabs.addTab(selected == TAB_PODCASTS, mainActivity.getResources().getString(R.string.tab_podcasts), new TabsView.ITabsCallbackInterface()
        {
            public void onClick()
            {
                try {General.Log.v();} catch (Exception e) {}

                if (selected != TAB_PODCASTS) tabPodcastsPerformClick(mainActivity);
            }
        });
        tabs.setVisibility(View.VISIBLE);
    }

    private static void tabMyStationsPerformClick(final MainActivity mainActivity)
    {
        try {General.Log.v();} catch (Exception e) {}

        // The busy view shows at once and the portal switch runs on a later pass of the message
        // queue, letting the busy view draw first; the portal's payload carries
        // "AlreadyInitiallyHidden" set to true.
        BusyView.Show(mainActivity, true, null);

        new Handler().post(new Runnable()
        {
            public void run()
            {
                Bundle payload = new Bundle();
                payload.putBoolean("AlreadyInitiallyHidden", true);
                mainActivity.displayPortalFragment(payload, false);
            }
        });
    }

    private static void tabSearchStationsPerformClick(final MainActivity mainActivity)
    {
        try {General.Log.v();} catch (Exception e) {}

        // Same pattern as the My Stations tab: the busy view goes up now and the screen switch is
        // posted.
        BusyView.Show(mainActivity, true, null);

        new Handler().post(new Runnable()
        {
            public void run()
            {
                mainActivity.displayStationSearchFragment(false, false);
            }
        });
    }

    private static void tabPodcastsPerformClick(final MainActivity mainActivity)
    {
        try {General.Log.v();} catch (Exception e) {}

        BusyView.Show(mainActivity, true, null);

        new Handler().post(new Runnable()
        {
            public void run()
            {
                mainActivity.displayPodcastFragment(new Bundle(), false);
            }
        });
    }

    // ********************************************************************************************
    // IBaseFragment routine(s)
    // ********************************************************************************************

    @Override
    public void onEnable()
    {
        try {General.Log.v();} catch (Exception e) {}

        // When mAutomaticallyExit is true the screen is popped at once and none of the setup below
        // runs.
        if (mAutomaticallyExit)
        {
            getMainActivity().onBackPressed();
        }
        else
        {
            hideAudioPlayerBar();

            // Clearing choices and notifying the adapter drops any row selection left from an
            // earlier visit and redraws the rows.
            mStationList.clearChoices();
            notifyDataSetChanged();

            // The full list loads only while mSearchInitialized is false; once deactivateSearch
            // sets it, returning to this screen keeps the adapter's current contents until
            // onBackPressed resets the flag.
            if (!mSearchInitialized)
            {
                refreshStations();
            }

            // loadPayload has to run before configureNavigationMenu and initializeTabState, since
            // both branch on mAdd.
            loadPayload();

            configureActionBar();
            configureNavigationMenu();
            initializeTabState();

            // Resetting mCurrentSearchCrieria makes the next applySearchFilter call run even when
            // its text equals the last criteria, because that method skips a repeat of the stored
            // value.
            mCurrentSearchCrieria = null;
            getMainActivity().setSearchHint(getResources().getString(R.string.action_search_stations_hint));
            getMainActivity().eventStationGuideStart();

            // BusyView.Hide is posted rather than called, so the busy view raised by a tab or row
            // tap stays up until the queue reaches this task after setup.
            new Handler().post(new Runnable()
            {
                public void run()
                {
                    BusyView.Hide();
                }
            });
        }
    }

    @Override
    public void onDisable()
    {
        try {General.Log.v();} catch (Exception e) {}

        // eventStationGuideStop pairs with the eventStationGuideStart call in onEnable.
        getMainActivity().eventStationGuideStop();

        if (mAutomaticallyExit)
        {
            // When auto-exiting, the list is hidden 2500 ms after this screen is disabled.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mStationList.setVisibility(View.GONE);
                }
            }, 2500);
        }
    }

    // ********************************************************************************************
    // Utility routine(s)
    // ********************************************************************************************

    private void loadPayload()
    {
        try {General.Log.v();} catch (Exception e) {}

        Bundle payload = getArguments();

        if (payload != null)
        {
            // getBoolean yields false when "add" is absent, so browse mode is the default.
            mAdd = payload.getBoolean("add");
        }
    }

    @Override
    public boolean onBackPressed(boolean exiting)
    {
        try {General.Log.v();} catch (Exception e) {}

        // Leaving clears the search state, so the next onEnable reloads the full list through
        // refreshStations.
        mSearchInitialized = false;
        mSavedSearchCriteria = null;

        // With podcasts on and in browse mode, back switches to the My Stations portal through the
        // tab helper and returns false; in every other case it returns true and leaves handling to
        // the caller.
        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()) && !mAdd)
        {
            tabMyStationsPerformClick(getMainActivity());
            return false;
        }
        else
        {
            return true;
        }
    }

    // ********************************************************************************************
    // Base Fragment routine(s)
    // ********************************************************************************************

    @Override
    protected void onAppPreferencesChanged(String key, String value)
    {
    }

    @Override
    protected void onNetworkAvailable()
    {
    }

    @Override
    protected void onNetworkUnvailable()
    {
    }

    @Override
    protected void configureActionBar()
    {
        super.configureActionBar();

        try {General.Log.v();} catch (Exception e) {}

        // The action bar shows the custom view, the home icon and the up arrow, on a white
        // background.
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_HOME);
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.station_search_action_bar);
        getActionbar().setIcon(R.drawable.radio_icon);

        // The subtitle row is emptied and hidden; mSubtitle is still marked selected, which a
        // marquee TextView needs in order to scroll.
        View subTitleView = getActionbar().getCustomView().findViewById(R.id.sub_title);

        mTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypeface());

        mSubtitle = (TextView) getActionbar().getCustomView().findViewById(R.id.sub_title_text);
        mSubtitle.setTypeface(LocalModel.getTypeface());
        mSubtitle.setSelected(true);

        TextView searchIcon = (TextView) getActionbar().getCustomView().findViewById(R.id.search_icon);
        searchIcon.setTypeface(LocalModel.getClipAppTypeface());
        searchIcon.setText(getResources().getString(R.string.icon_search));
        searchIcon.setTextSize(12);

        mSubtitle.setText("");
        subTitleView.setVisibility(View.GONE);

        // Only the search action stays enabled here; clip list, open external, up and both audio
        // output actions are turned off.
        getMainActivity().setSearchActionEnabled(true);
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
    }

    @Override
    protected void configureNavigationMenu()
    {
        // Delegates to the static form so the portal can build the same drawer from its own state.
        configureNavigationMenu(getMainActivity(), mAdd);
    }

    /**
     * The drawer of the app-level screens: this one, and the portal as in browse mode (add false).
     */
    public static void configureNavigationMenu(MainActivity mainActivity, boolean add)
    {
        try {General.Log.v();} catch (Exception e) {}

        ArrayList<MenuDrawerItem> _menuDrawerItems = new ArrayList<MenuDrawerItem>();

        // The full drawer is built only with podcasts on and outside add mode; otherwise an empty
        // list is sent with the true flag, as on other plain screens.
        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()) && !add)
        {
            try
            {
                // The feed items come from a JSON string in LocalModel; a null or empty string
                // skips them, and a parse error is logged, while the optional entries below are
                // still added in both cases.
                String clipTabs = LocalModel.getMAMSClipMenuItems(null);
                if (clipTabs != null && clipTabs.length() > 0)
                {
                    JSONObject clip = new JSONObject(clipTabs);
                    if (clip != null)
                    {
                        Collection<MenuDrawerItem> menuDrawerFeedItems = mainActivity.menuDrawerFeedItemsAt(clip);
                        if (menuDrawerFeedItems != null)
                        {
                            if (menuDrawerFeedItems.size() > 0)
                            {
                                _menuDrawerItems.addAll(menuDrawerFeedItems);
                            }
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                try {General.Log.w(e.getMessage());} catch (Exception e1) {}
            }
            // Entries end up in a fixed order: feed items first, then the Nielsen opt-out item,
            // then the Quantcast item, each optional entry only when its setting is enabled.
            if (LocalModel.nielsenRatingsEnabled())
            {
                MenuDrawerItem menuDrawerItem = mainActivity.menuDrawerNielsonOptOutItem();
                _menuDrawerItems.add(menuDrawerItem);
            }
            if (LocalModel.quantcastEnabled())
            {
                MenuDrawerItem menuDrawerItem = mainActivity.menuDrawerQuantcastItem();
                _menuDrawerItems.add(menuDrawerItem);
            }

            // The drawer is titled with the app name; both flags are passed to the main activity
            // unchanged.
            mainActivity.configureNavigationMenu(_menuDrawerItems, mainActivity.getResources().getString(R.string.app_name), false, true);
        }
        else
        {
            mainActivity.configureNavigationMenu(_menuDrawerItems, true);
        }
    }

    // ********************************************************************************************
    // Control routine(s)
    // ********************************************************************************************

    private ListView mStationList;

    private TextView mTitle;
    private TextView mSubtitle;

    private TabsView mTabs;

    // ********************************************************************************************
    // IStationSearchFragment routine(s)
    // ********************************************************************************************

    private boolean mSearchInitialized = false;
    /**
     * While a search runs, mSearchMasterList holds the unfiltered stations, and each filter pass
     * scans it rather than the adapter's already filtered items.
     */
    private JSONArray mSearchMasterList = null;

    public void refreshStations()
    {
        try {General.Log.v();} catch (Exception e) {}

        // A null or empty findable-feeds string leaves the adapter's current stations in place.
        String stations = LocalModel.getMAMSFindableFeeds(null);
        if (stations != null && stations.length() > 0)
        {
            mStationListViewAdapter.setStations(stations, false);
        }
    }

    private String mCurrentSearchCrieria = null;
    private String mSavedSearchCriteria = null;

    public void searchStations(String criteria)
    {
        try {General.Log.v(criteria);} catch (Exception e) {}

        // Blank or all-whitespace criteria end the search. Until mSearchInitialized is set,
        // non-blank text is only stored and the activity's query cleared instead of filtering.
        if (criteria == null || criteria.trim().isEmpty())
        {
            deactivateSearch();
        }
        else
        {
            if (mSearchInitialized)
            {
                // The list's scroll listener is removed before the adapter's contents are swapped.
                mStationList.setOnScrollListener(null);
                applySearchFilter(criteria);
            }
            else
            {
                mCurrentSearchCrieria = criteria;

                getMainActivity().clearSearchQuery(false);
            }
        }
    }

    public void deactivateSearch()
    {
        try {General.Log.v();} catch (Exception e) {}

        // Applying "" restores every station, since each field contains the empty string, and
        // dropping the snapshot afterwards makes the next search take a fresh one from the
        // adapter. A saved criteria string, if any, is put back into the search box.
        mSearchInitialized = true;
        applySearchFilter("");
        mSearchMasterList = null;
        mCurrentSearchCrieria = null;
        if (mSavedSearchCriteria != null)
        {
            getMainActivity().setSearchQuery(mSavedSearchCriteria, false);
            mSearchMasterList = null;
            mSavedSearchCriteria = null;
        }
    }

    public void applySearchFilter(String criteria)
    {
        try {General.Log.v();} catch (Exception e) {}

        // The filter runs only when the criteria differ from the stored ones ignoring case: "Rock"
        // after "rock" does nothing. This comparison uses the untrimmed text, while matching below
        // uses the trimmed form.
        if (mCurrentSearchCrieria == null || !(mCurrentSearchCrieria.toLowerCase().equals(criteria.toLowerCase())))
        {
            mCurrentSearchCrieria = criteria;

            String criteriaLower = criteria.trim().toLowerCase();

            // Only non-blank criteria are pushed back to the activity's search query.
            boolean addToSaved = criteriaLower != null & !criteriaLower.isEmpty();

            if (addToSaved) getMainActivity().setSearchQuery(mCurrentSearchCrieria, true);

            // The first pass snapshots the adapter's items and later passes reuse that snapshot,
            // so widening a search also works: after "jazzy", typing "jazz" still finds stations
            // the first filter removed.
            mSearchMasterList = mSearchMasterList == null ? mStationListViewAdapter.getAllItems() : mSearchMasterList;

            JSONArray filteredSearchList = new JSONArray();
            for (int i = 0; i < mSearchMasterList.length(); i++)
            {
                try
                {
                    JSONObject station = mSearchMasterList.getJSONObject(i);

                    // Each of the seven fields is trimmed and lowercased, and a station is kept
                    // when the lowercased criteria appear inside any one of them, e.g. "jazz"
                    // keeps a station named "Jazz 88". A station that fails to read is logged and
                    // left out.
                    String callSign = General.getText(station, "call_sign").trim().toLowerCase();
                    String category = General.getText(station, "category").trim().toLowerCase();
                    String format = General.getText(station, "format").trim().toLowerCase();
                    String frequency = General.getText(station, "frequency").trim().toLowerCase();
                    String frequencyBand = General.getText(station, "frequency_band").trim().toLowerCase();
                    String market = General.getText(station, "market").trim().toLowerCase();
                    String name = General.getText(station, "name").trim().toLowerCase();

                    if (
                        name.contains(criteriaLower) // 0. name
                            ||
                            callSign.contains(criteriaLower) // 1. call_sign
                            ||
                            format.contains(criteriaLower) // 2. format
                            ||
                            category.contains(criteriaLower) // 3. category
                            ||
                            market.contains(criteriaLower) // 4. market
                            ||
                            frequency.contains(criteriaLower) // 5. frequency
                            ||
                            frequencyBand.contains(criteriaLower) // 6. frequency_band
                        )
                    {
                        filteredSearchList.put(station);
                    }
                }
                catch (JSONException e)
                {
                    try {General.Log.w(e.getMessage());} catch (Exception e1) {}
                }

            }

            // The filtered array replaces the adapter's contents in string form, leaving the
            // master snapshot untouched for the next pass.
            mStationListViewAdapter.setStations(filteredSearchList.toString(), false);
        }
    }

    private void notifyDataSetChanged()
    {
        try {General.Log.v();} catch (Exception e) {}

        mStationListViewAdapter.notifyDataSetChanged();
    }

    private void favoriteStationAdded(String newStation)
    {
        try {General.Log.v();} catch (Exception e) {}

        // Null or empty results are ignored; otherwise the stored favorites string is read as a
        // JSON array, the result is parsed as one station object and appended, and the whole array
        // is written back.
        if (newStation != null && ! newStation.isEmpty())
        {
            JSONArray stations = new JSONArray();

            String existingStations = LocalModel.getFavoriteStations();
            if (existingStations != null)
            {
                try
                {
                    stations = new JSONArray(existingStations);
                }
                catch (JSONException e)
                {
                    try {General.Log.w(e.getMessage());} catch (Exception e1) {}
                }
            }

            try
            {
                stations.put(new JSONObject(newStation));
            }
            catch (JSONException e)
            {
                try {General.Log.w(e.getMessage());} catch (Exception e1) {}
            }

            LocalModel.setFavoriteStations(stations.toString());
        }
    }

    @Override
    public void onFavoritesPostResult(String result)
    {
        try {General.Log.v();} catch (Exception e) {}

        // A null result counts as a failed post: a general error dialog is shown and the stored
        // favorites stay unchanged.
        if (result == null)
        {
            getMainActivity().onGeneralErrorDialog(getMainActivity().getResources().getString(R.string.general_oops_message));
        }
        else
        {
            favoriteStationAdded(result);
        }
    }

    @Override
    public void onFavoritesPostException(Exception exception)
    {
        try {General.Log.v();} catch (Exception e) {}

        getMainActivity().onExceptionDialog(exception);
    }

    // ********************************************************************************************
    // Miscellaneous routine(s)
    // ********************************************************************************************

    private boolean mAdd;
    private boolean mAutomaticallyExit;

    private StationListViewAdapter mStationListViewAdapter = null;

    private View mStationSearchFragmentView;

    /**
     * A null string does nothing and a parse failure is swallowed; a manager starts only if none
     * has run yet, because the first constructor checks the static mContext.
     */
    public static void trickleDownloadImages(Context context, String stations)
    {
        try {General.Log.v();} catch (Exception e) {}

        if (stations != null)
        {
            try
            {
                JSONArray feeds = new JSONArray(stations);
                if (feeds != null)
                {
                    new DownloadImagesManager(context, feeds);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    private static class DownloadImagesManager
    {
        /**
         * Context, timer, station array and read index are all static, so every instance shares
         * one download chain; a new instance only records the position and schedules the next task
         * on the same timer.
         */
        private static Context mContext;
        private static Timer mTimer;
        public DownloadImagesManager (Context context, JSONArray stations)
        {
            try {General.Log.v();} catch (Exception e) {}

            // Only the first call starts the chain, with its first batch after 2500 ms; mIndex
            // begins at -1 so the task's first increment reads element 0.
            if (mContext == null)
            {
                mContext = context;
                mStations = stations;

                mTimer = new Timer();
                mTimer.schedule(new DownloadImagesTask(), 2500);
            }
        }

        private static JSONArray mStations;
        private static int mIndex = -1;

        /**
         * Used by each task to chain the next one: it stores the current index and schedules
         * another run after a delay from General.random(1000, 10000) ms.
         */
        public DownloadImagesManager (int index, Context context, JSONArray stations)
        {
            try {General.Log.v();} catch (Exception e) {}

            mIndex = index;
            mContext = context;
            mStations = stations;

            long delay = General.random(1000, 10000);

            mTimer.schedule(new DownloadImagesTask(), delay);
        }

        static class DownloadImagesTask extends TimerTask
        {
            public void run()
            {
                try {General.Log.v();} catch (Exception e) {}

                try
                {
                    // Each run fetches a batch of up to General.random(1, 5) tiles and then chains
                    // the next run; while offline nothing is fetched but the chain keeps going.
                    // Passing the end cancels the timer: with 3 stations and a batch of 5, indexes
                    // 0, 1 and 2 load and the next increment reaches 3, which stops the chain. Any
                    // exception also cancels the timer.
                    if (LocalModel.isNetworkAvailable())
                    {
                        long maxIterations = General.random(1, 5);
                        for (int i = 0; i < maxIterations; i++)
                        {
                            mIndex++;
                            if (mIndex >= mStations.length())
                            {
                                mTimer.cancel();
                                return;
                            }
                            JSONObject station = mStations.getJSONObject(mIndex);
                            if (station != null)
                            {
                                String stationTileImageURL = General.getText(station, "tile_url");
                                // Each tile is fetched into a new ImageView that is never attached
                                // to a layout, so no screen shows the download while it runs.
                                final ImageView imageView = new ImageView(mContext);
                                LocalModel.getSharedImageManager().download(stationTileImageURL, -1, -1, imageView, null, null);
                            }
                        }
                    }

                    new DownloadImagesManager(mIndex, mContext, mStations);
                }
                catch (Exception e)
                {
                    mTimer.cancel();
                }
            }
        }
    }
}
