/*
 * Lists the findable stations from LocalModel and acts on a tapped one. onCreateView builds the
 * adapter and the list, and onViewCreated calls onEnable, which reloads the stations and sets up
 * the bar and drawer. A tap passes the row and its feed_code to onStationSelected. Depending on
 * the "add" argument, that method either adds a favourite and goes back or opens the station's
 * feed.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.StationListViewAdapter;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.StationCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * The station list: the findable stations of the configuration; the bundle's "add" flag makes a
 * chosen station a favourite.
 */
public class StationFragment extends BaseFragment {
    public static StationFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        StationFragment f = new StationFragment();

        f.setArguments(bundle);

        return f;
    }

    public StationFragment() {
        super();
    }

    private ListView mStationList;
    /**
     * Created in onCreateView and refilled by each onEnable.
     */
    private StationListViewAdapter mStationListViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mStationListViewAdapter = new StationListViewAdapter(getMainActivity(), R.id.stationlist);
        mStationList = (ListView) inflater.inflate(R.layout.station_fragment, container, false);
        mStationList.setAdapter(mStationListViewAdapter);
        mStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter producing StationCell rows; the code comes from
                // the adapter's item at the tapped position.
                onStationSelected((StationCell) view, General.getText(mStationListViewAdapter.getItem(position), "feed_code"));
            }
        });

        return mStationList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onEnable();
    }

    /** Lists the findable stations again. */
    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Runs on each enable, so returning to this screen shows the current findable feeds.
        mStationListViewAdapter.setStations(LocalModel.getMAMSFindableFeeds(null), false);

        configureActionBar();
        configureNavigationMenu();
    }

    /**
     * With "add" the station becomes a favourite (MainActivity takes the result) unless it is one
     * already, and the screen closes; otherwise the station's feed opens.
     */
    private void onStationSelected(StationCell stationCell, String stationCode) {
        try {
            General.Log.v(stationCode);
        } catch (Exception e) {}

        // The row shows progress on both paths, before going back or before the feed opens.
        stationCell.showProgress(true);
        // Without arguments the screen only browses; only a true "add" flag selects the favourite
        // path.
        if (getArguments() != null && getArguments().getBoolean("add")) {
            // An existing favourite is not added again, but the screen still closes.
            if (!getMainActivity().getIsFavoriteStation(stationCode)) {
                LibraryFragment.addFavoriteStation(getResources(), getMainActivity(), stationCode);
            }
            getMainActivity().onBackPressed();
        } else {
            getMainActivity().onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, "STATION", stationCode);
        }
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
