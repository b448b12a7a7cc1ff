package com.miravo.clip.library.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The podcast home: the stored podcasts' shows grouped by category, each row naming its category,
 * narrowed by the action bar's search.
 */
public class PodcastFragment extends PodcastCategoryFragment {
    private final ArrayList<JSONObject> mAllShows = new ArrayList<JSONObject>();

    public static PodcastFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        PodcastFragment f = new PodcastFragment();

        f.setArguments(bundle);

        return f;
    }

    public PodcastFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // With podcasts enabled the podcast home is the Podcasts tab of the app-level screens.
        if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled())) {
            StationSearchFragment.initializeTabs(getMainActivity(), (TabsView) view.findViewById(R.id.tabs), StationSearchFragment.TAB_PODCASTS);
        }
        return view;
    }

    @Override
    protected boolean showsCategory() {
        return true;
    }

    @Override
    protected void addShows(JSONArray shows) throws Exception {
        mAllShows.clear();
        for (int i = 0; i < shows.length(); i++) {
            mAllShows.add(shows.getJSONObject(i));
        }
        // A stable sort keeps each category's shows in their served order.
        Collections.sort(mAllShows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return General.getText(a, "category").compareToIgnoreCase(General.getText(b, "category"));
            }
        });
        search("");
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        getMainActivity().setSearchActionEnabled(true);
    }

    /** Lists the shows whose title, category or description holds the query, in any case; all of them for a blank query. */
    public void search(String query) {
        try {
            General.Log.v(query);
        } catch (Exception e) {}

        String criteria = query == null ? "" : query.trim().toLowerCase();
        mShows.clear();
        for (JSONObject show : mAllShows) {
            if ((General.getText(show, "title") + "\n" + General.getText(show, "category") + "\n" + General.getText(show, "description")).toLowerCase().contains(criteria)) {
                mShows.add(show);
            }
        }
    }

    /**
     * Warms the shared image cache with each podcast show's image_url, so the list shows them at
     * once later. podcasts is the JSON array of shows the podcast query answers; anything that
     * does not parse downloads nothing.
     */
    public static void trickleDownloadImages(Context context, String podcasts) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        try {
            JSONArray shows = new JSONArray(podcasts);
            for (int i = 0; i < shows.length(); i++) {
                // The ImageView is only a download target and is never placed on screen.
                LocalModel.getSharedImageManager().download(General.getText(shows.getJSONObject(i), "image_url"), -1, -1, new ImageView(context), null, null);
            }
        } catch (Exception e) {}
    }
}
