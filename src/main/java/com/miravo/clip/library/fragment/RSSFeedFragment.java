/*
 * Shows the items of an RSS feed and opens a tapped item on the web view screen. onCreateView
 * inflates the list and builds an adapter whose rows load a thumbnail and a title from each item
 * JSON. onViewCreated sets up the bar and drawer, shows the busy view and starts RSS.fetchRSS for
 * the "url" argument. The onRSS callback then hides the busy view and replaces the adapter's
 * contents. The arguments bundle must be present, since onViewCreated and configureActionBar read
 * it with no null check.
 */
package com.miravo.clip.library.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.IRSSCallback;
import com.miravo.clip.library.utility.RSS;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

/**
 * An RSS feed screen (drawer item of type rss_feed): the items of the feed at "url", titled
 * "title"; a tapped item opens its link in the web view.
 */
public class RSSFeedFragment extends BaseFragment implements IRSSCallback {
    /**
     * Item limit for fetchRSS, passed as a string.
     */
    private static final String MAXIMUM_ITEMS = "50";

    /**
     * Both set in onCreateView; the list is the inflated layout's root view itself.
     */
    private ListView mRSSList = null;
    private ArrayAdapter<JSONObject> mRSSListAdapter = null;
    public static RSSFeedFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        RSSFeedFragment f = new RSSFeedFragment();

        f.setArguments(bundle);

        return f;
    }

    public RSSFeedFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception e) {}

        // The layout's root must be a ListView, since the inflated view is cast and returned as
        // the fragment's view.
        mRSSList = (ListView)inflater.inflate(R.layout.rss_feed_fragment, container, false);
        // Resource 0 is never used because getView inflates its own rows.
        mRSSListAdapter = new ArrayAdapter<JSONObject>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Any recycled view is reused as it is, since this adapter produces only one row
                // layout.
                View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.feed_cell_embedded_rss_stream_grid_horizontal_full_width, parent, false);
                JSONObject item = getItem(position);
                ImageView thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
                LocalModel.getSharedImageManager().download(General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE"), 320, 320, thumbnail, null, null);
                ((TextView)view.findViewById(R.id.title)).setText(General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
                return view;
            }
        };
        mRSSList.setAdapter(mRSSListAdapter);
        mRSSList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = mRSSListAdapter.getItem(position);
                Bundle params = new Bundle();
                params.putString("title", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
                // Carried as the string "true", as the bundle holds only strings here.
                params.putString("open_external", String.valueOf(true));
                params.putString("url", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"));
                getMainActivity().displayWebViewFragment(params);
            }
        });
        return mRSSList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bar and drawer are set before the fetch starts, so the screen is titled while the busy
        // view shows.
        onEnable();

        // Stays up until onRSS runs.
        BusyView.Show(getActivity(), true, null);
        new RSS(this).fetchRSS(getActivity(), getResources().getString(R.string.rssAdapterName), getArguments().getString("url"), MAXIMUM_ITEMS);
    }

    @Override
    public void onEnable() {
        // Unlike the other screens here, this one also runs BaseFragment's onEnable first.
        super.onEnable();

        configureActionBar();
        configureNavigationMenu();
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        // Home, home as up and the title as custom view, as the web view screens show it.
        getActionbar().setDisplayOptions(22);
        getActionbar().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor(getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.clip_web_fragment_action_bar);
        TextView title = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
        title.setTypeface(LocalModel.getTypeface());
        // The title comes straight from the arguments; a missing one leaves the bar's title empty.
        title.setText(getArguments().getString("title"));
    }

    /** The items fetched; none when the feed could not be read. */
    @Override
    public void onRSS(Vector<JSONObject> rssFeedItems) {
        BusyView.Hide();
        // Clearing first makes each callback replace the list instead of adding to it; a null
        // result leaves the list empty.
        mRSSListAdapter.clear();
        if (rssFeedItems != null) {
            mRSSListAdapter.addAll(rssFeedItems);
        }
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
