package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.adapter.SummaryModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The clip list screen: the content host's clips a page at a time (the page after the last clip is
 * fetched when the list is scrolled to its end), narrowed by the action bar's search. A row opens
 * the clip's detail.
 */
public class ClipListFragment extends BaseFragment implements ISummaryModelCallback {
    private final ArrayList<JSONObject> mClips = new ArrayList<JSONObject>();
    private ArrayAdapter<JSONObject> mAdapter;
    private String mQuery = "";
    // The clip id the page being fetched follows ("0" for the first page); null while none is.
    private String mFetching;
    // Set when a later page comes back empty: there is nothing after the last clip.
    private boolean mLastPage = false;

    public static ClipListFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        ClipListFragment f = new ClipListFragment();

        f.setArguments(bundle);

        return f;
    }

    public ClipListFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ListView clipList = (ListView) inflater.inflate(R.layout.clip_list_fragment, container, false);

        mAdapter = new ArrayAdapter<JSONObject>(clipList.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<JSONObject>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(General.getText(getItem(position), "clip-title"));
                ((TextView) row.findViewById(android.R.id.text2)).setText(General.getText(getItem(position), "clip-subtitle"));
                return row;
            }
        };
        clipList.setAdapter(mAdapter);

        clipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject clip = mAdapter.getItem(position);
                getMainActivity().processClips(General.getText(clip, "clip-id"), new JSONArray().put(clip), General.getText(clip, "station"), General.getText(clip, "clip-title"));
            }
        });

        clipList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !mClips.isEmpty()) {
                    fetchClips(General.getText(mClips.get(mClips.size() - 1), "clip-id"));
                }
            }
        });

        return clipList;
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

        // Clips already fetched are shown again; the first page is fetched only once.
        if (mClips.isEmpty()) {
            fetchClips("0");
        } else {
            showClips();
        }
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        try {
            General.Log.v();
        } catch (Exception e) {}

        getMainActivity().setSearchHint(getResources().getString(R.string.action_search_clips_hint));
        getMainActivity().setSearchActionEnabled(true);
    }

    private void fetchClips(String after) {
        if (mFetching != null || (mLastPage && !after.equals("0"))) {
            return;
        }
        mFetching = after;
        new SummaryModelAdapter(this).fetchClips(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileClipsNextPageQuery)), after, false);
    }

    /** The clips whose title or subtitle holds the search text, case ignored. */
    private void showClips() {
        ArrayList<JSONObject> shown = new ArrayList<JSONObject>();
        for (JSONObject clip : mClips) {
            if ((General.getText(clip, "clip-title") + "\n" + General.getText(clip, "clip-subtitle")).toLowerCase().contains(mQuery)) {
                shown.add(clip);
            }
        }
        mAdapter.clear();
        mAdapter.addAll(shown);
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }

    public void searchClips(String query) {
        try {
            General.Log.v(query);
        } catch (Exception e) {}

        mQuery = query == null ? "" : query.toLowerCase();
        showClips();
    }

    /** A list scrolled away from its top makes room by hiding the audio player bar. */
    public void webviewScrolledVerticle(boolean scrolled) {
        try {
            General.Log.v(String.valueOf(scrolled));
        } catch (Exception e) {}

        if (scrolled) {
            hideAudioPlayerBar();
        } else {
            restoreAudioPlayerBar();
        }
    }

    // ISummaryModelCallback

    /**
     * The first page comes from the cache first (cache true), then from the server, and replaces
     * the list each time; a later page is added to it. A null page is a failed fetch.
     */
    @Override
    public void onSummary(JSONArray clips, boolean cache) {
        try {
            General.Log.v(String.valueOf(cache));
        } catch (Exception e) {}

        boolean firstPage = "0".equals(mFetching);
        if (!cache) {
            mFetching = null;
        }
        if (clips == null || (clips.length() == 0 && cache)) {
            return;
        }
        if (firstPage) {
            mClips.clear();
        }
        mLastPage = clips.length() == 0;
        for (int i = 0; i < clips.length(); i++) {
            mClips.add(clips.optJSONObject(i));
        }
        showClips();
    }

    @Override
    public void onException(Exception e) {
        final String after = mFetching;
        mFetching = null;
        onGeneralException(e, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchClips(after);
            }
        });
    }

    @Override
    public void onSessionExpired() {
        getMainActivity().signOut();
    }

    @Override
    public void onIdentify(JSONArray clips) {}

    @Override
    public void onIdentifyStations(JSONObject stations) {}

    @Override
    public void onDelete(Boolean success, String clipId) {}

    @Override
    public void onCommitDelete(Boolean success) {}
}
