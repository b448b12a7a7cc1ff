/*
 * Shows a list of podcast shows and opens a tapped one on the episodes screen. onCreateView builds
 * the row adapter and the list, then loadPayload reads the arguments and fills the adapter in one
 * of three ways. A page's item JSON fills it at once. A category url fills it later, through
 * Podcast.fetchCategories and its onCategories callback, which adds rows and hides the progress
 * bar. With neither, LocalModel's stored podcasts fill it through the overridable addShows.
 * onViewCreated then runs onEnable, so the action bar and drawer are set only after loadPayload
 * has set mTitle, the colours and mProminentContent.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.PodcastAdapter;
import com.miravo.clip.library.utility.IPodcastCallback;
import com.miravo.clip.library.utility.Podcast;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.PodcastShowCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A podcast category list: created by MainActivity (title, url, background_color, text_color) and as a
 * ProminentContentPagingFeedFragment page by class name (item: tab, title, subtitle, podcasts). The shows
 * come from the category url (through the podcast adapter's categories), from the page's podcasts (show
 * name to episodes url) or, with neither, from the stored podcasts. A row opens the show's episodes.
 */
public class PodcastCategoryFragment extends BaseFragment implements IPodcastCallback {
    /**
     * Row data shared with subclasses; each entry is a show JSON object handed to
     * PodcastShowCell.setLayout. It is created in onCreateView, so nothing may add to it before
     * the view exists.
     */
    protected ArrayAdapter<JSONObject> mShows;
    private ProgressBar mProgressBar;
    private String mTitle;
    private String mBackgroundColor;
    private String mTextColor;
    /**
     * Set by loadPayload when the arguments carry "item"; it makes configureActionBar leave the
     * bar untouched and configureNavigationMenu use the feed drawer.
     */
    private boolean mProminentContent = false;

    /**
     * Attaches the bundle as the fragment's arguments, which loadPayload reads later; a null
     * bundle is treated there as an empty one.
     */
    public static PodcastCategoryFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        PodcastCategoryFragment f = new PodcastCategoryFragment();

        f.setArguments(bundle);

        return f;
    }

    public PodcastCategoryFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.podcast_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Resource id 0 is passed because getView builds every row itself and never asks
        // ArrayAdapter to inflate one.
        mShows = new ArrayAdapter<JSONObject>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only if it is a PodcastShowCell; showsCategory is asked
                // only when a cell is created, so a subclass override decides the row style.
                PodcastShowCell cell = convertView instanceof PodcastShowCell ? (PodcastShowCell) convertView : new PodcastShowCell(getContext(), showsCategory());
                cell.setLayout(position, getItem(position));
                return cell;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.podcastlist);
        list.setAdapter(mShows);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because getView only ever returns PodcastShowCell rows.
                openShow((PodcastShowCell) view);
            }
        });
        // Runs after mShows and the progress bar exist, since every loading path writes to one of
        // them.
        loadPayload(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Called here, after onCreateView, so that loadPayload has already set the flag, title and
        // colours that the bar and drawer read.
        onEnable();
    }

    /** PodcastShowCell rows name each show's category when true. */
    protected boolean showsCategory() {
        return false;
    }

    private void loadPayload(View view) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Missing arguments act as an empty bundle, which falls through to the stored-podcasts
        // branch.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        mTitle = bundle.getString("title");
        // Colours are normalised once here, so this view's background and the episodes bundle both
        // get the '#' form, or null when absent or blank.
        mBackgroundColor = color(bundle.getString("background_color"));
        mTextColor = color(bundle.getString("text_color"));
        if (mBackgroundColor != null) {
            view.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
        }
        try {
            String item = bundle.getString("item");
            String url = bundle.getString("url");
            // An item wins over a url; only when both are absent are the stored podcasts listed.
            if (item != null) {
                // A pager page: each entry of podcasts is a show's name and its episodes url.
                mProminentContent = true;
                JSONObject payload = new JSONObject(item);
                JSONObject podcasts = payload.getJSONObject("podcasts");
                // The page's title replaces any bundle title, and every row gets the same
                // page-level subtitle.
                mTitle = General.getText(payload, "title");
                for (Iterator<String> names = podcasts.keys(); names.hasNext(); ) {
                    String name = names.next();
                    mShows.add(new JSONObject().put("title", name).put("subtitle", General.getText(payload, "subtitle")).put("episodes_url", podcasts.getString(name)));
                }
            } else if (url != null) {
                // The bar stays visible until onCategories runs.
                mProgressBar.setVisibility(View.VISIBLE);
                new Podcast(this).fetchCategories(getActivity().getBaseContext(), getResources().getString(R.string.podcastAdapterName), url);
            } else {
                addShows(new JSONArray(LocalModel.getPodcasts()));
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ce) {}
        }
    }

    /** Lists the stored podcasts' shows. */
    protected void addShows(JSONArray shows) throws Exception {
        // Adds rows in array order, so an array of three shows adds three rows and an empty array
        // adds none.
        for (int i = 0; i < shows.length(); i++) {
            mShows.add(shows.getJSONObject(i));
        }
    }

    /**
     * A whitespace-only value returns null; a value holding '#' anywhere is returned unchanged and
     * untrimmed.
     */
    private static String color(String color) {
        // "1A2B3C" becomes "#1A2B3C", as the episodes screen reads colours.
        return color == null || color.trim().length() == 0 ? null : color.contains("#") ? color : "#" + color;
    }

    private void openShow(PodcastShowCell cell) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Builds the episodes screen's bundle from the cell's getters; colours are added only when
        // this screen has them, so absent colours stay absent rather than becoming null entries.
        Bundle bundle = new Bundle();
        bundle.putString("show_id", cell.getShowID());
        bundle.putString("title", cell.getTitle());
        bundle.putString("subtitle", cell.getSubtitle());
        bundle.putString("description", cell.getDescription());
        bundle.putString("image_url", cell.getImageURL());
        bundle.putString("episodes_url", cell.getEpisodesURL());
        bundle.putString("station_feed_code", cell.getStationFeedCode());
        bundle.putString("station_call_sign", cell.getStationCallSign());
        if (mBackgroundColor != null) {
            bundle.putString("background_color", mBackgroundColor);
        }
        if (mTextColor != null) {
            bundle.putString("text_color", mTextColor);
        }
        getMainActivity().displayPodcastEpisodesFragment(bundle);
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Bar before drawer; both branch on mProminentContent, which loadPayload has already set.
        configureActionBar();
        configureNavigationMenu();
        // Hides the busy view shown by the podcasts tab before this screen.
        BusyView.Hide();
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        // A pager page keeps the bar its host set.
        if (mProminentContent) {
            return;
        }
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        // Without colour arguments the bar falls back to the white and dark-gray colour resources,
        // whose strings must parse with Color.parseColor.
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(mBackgroundColor != null ? mBackgroundColor : getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.podcast_action_bar);
        TextView title = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
        title.setTypeface(LocalModel.getTypefaceBold());
        // Without a title argument the Podcasts tab label is shown.
        title.setText(mTitle != null ? mTitle : getResources().getString(R.string.tab_podcasts));
        title.setTextColor(Color.parseColor(mTextColor != null ? mTextColor : getResources().getString(R.color.color_dark_gray)));
        getActionbar().show();
    }

    @Override
    public void onCategories(Vector<JSONObject> categories) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Each category entry is one show: its title, subtitle and episodes url.
        if (categories != null) {
            // An entry that fails to convert is skipped and the rest are still listed; a null
            // vector adds nothing.
            for (JSONObject category : categories) {
                try {
                    mShows.add(new JSONObject().put("title", General.getText(category, PodcastAdapter.CATEGORY_TITLE)).put("subtitle", General.getText(category, PodcastAdapter.CATEGORY_SUBTITLE)).put("episodes_url", General.getText(category, PodcastAdapter.PODCAST_URL)));
                } catch (Exception e) {}
            }
        }
        // Hidden even for a null result, so the bar never outlives the callback.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Only category results fill this list; podcast results are not used here.
     */
    @Override
    public void onPodcasts(Vector<JSONObject> podcasts) {
    }

    @Override
    protected void configureNavigationMenu() {
        // A pager page keeps the feed's drawer, as the episodes page does; otherwise no items of its own.
        if (mProminentContent) {
            FeedFragment.configureNavigationMenu(getMainActivity(), false);
        } else {
            getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
        }
    }
}
