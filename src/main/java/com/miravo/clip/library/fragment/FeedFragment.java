package com.miravo.clip.library.fragment;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.FeedStreamListCategorizedViewCell;
import com.miravo.clip.library.view.FeedStreamListEmbeddedRSSView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A station's feed: created by MainActivity and as a ProminentContentPagingFeedFragment page by
 * class name. The feed's clip stream ("station", from "clip_share_id" on) is listed one cell per
 * card: chits in a row with the same category make a categorized cell, a chit with embedded_rss
 * feeds makes an RSS cell. A tapped chit goes to MainActivity.processClips.
 */
public class FeedFragment extends BaseFragment implements IClipStreamModelCallback {
    // The stream fields a feed impression carries besides the clip, station and list position.
    private static final String[] IMPRESSION_KEYS = { "group_number", "row", "group_row", "group_row_column", "group_row_column_total", "sub_group_name", "sub_group_number", "sub_group_total" };

    private ListView mFeedList = null;
    private ArrayAdapter<JSONObject> mFeedViewAdapter = null;
    private final ArrayList<BaseCell> mCells = new ArrayList<BaseCell>();
    private String mStationCode = null;
    private String mClipShareID = null;

    public static FeedFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        FeedFragment f = new FeedFragment();

        f.setArguments(bundle);

        return f;
    }

    public FeedFragment() {
        super();
    }

    /**
     * "song - artist", the form the audio service splits into song and artist; with one of them
     * empty, the other alone.
     */
    public static String resolveArtistSong(String song, String artist) {
        if (TextUtils.isEmpty(artist)) {
            return song;
        }
        if (TextUtils.isEmpty(song)) {
            return artist;
        }
        return String.format("%s - %s", song, artist);
    }

    /**
     * The feed's drawer: the feed menu items of the configuration, with flag handed on to
     * MainActivity.configureNavigationMenu(list, flag). Screens that stand in for the feed use it
     * too.
     */
    public static void configureNavigationMenu(MainActivity mainActivity, boolean flag) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        ArrayList<MenuDrawerItem> items = new ArrayList<MenuDrawerItem>();

        // A missing or malformed feed menu leaves the drawer without feed items.
        try {
            String feedMenuItems = LocalModel.getMAMSFeedMenuItems(null);

            if (feedMenuItems != null && feedMenuItems.length() > 0) {
                items.addAll(mainActivity.menuDrawerFeedItemsAt(new JSONObject(feedMenuItems)));
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {}
        }

        mainActivity.configureNavigationMenu(items, flag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception e) {}

        mFeedList = (ListView)inflater.inflate(R.layout.feed_fragment, container, false);
        mFeedViewAdapter = new ArrayAdapter<JSONObject>(getActivity(), 0) {
            // Each card keeps the cell built for it, since a cell lays out its rows only once; so
            // the list recycles none.
            @Override
            public int getItemViewType(int position) {
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return mCells.get(position);
            }
        };
        mFeedList.setAdapter(mFeedViewAdapter);
        return mFeedList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Without a station the feed is the one of the station streaming, or the preferred feed.
        Bundle arguments = getArguments();
        mStationCode = arguments != null ? arguments.getString("station", getCurrentStreamingStationCode()) : getCurrentStreamingStationCode();
        mClipShareID = arguments != null ? arguments.getString("clip_share_id", "") : "";

        onEnable();

        new ClipStreamModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamQuery)), mStationCode, mClipShareID, String.valueOf(false), String.valueOf(false));
    }

    @Override
    public void onEnable() {
        super.onEnable();

        // The drawer's favourite items act on the station whose feed this is.
        LocalModel.setFeedMenuStationCode(mStationCode);
        configureActionBar();
        configureNavigationMenu();

        getMainActivity().onFeedFragmentEnabled();
    }

    @Override
    public void onDestroyView() {
        initializeCells();
        super.onDestroyView();
    }

    /** Stops the cells' timers (impressions, RSS refresh) and drops them. */
    private void initializeCells() {
        for (BaseCell cell : mCells) {
            if (cell instanceof FeedStreamListEmbeddedRSSView) {
                ((FeedStreamListEmbeddedRSSView)cell).initialize();
            } else {
                ((FeedStreamListCategorizedViewCell)cell).initialize();
            }
        }
        mCells.clear();
    }

    @Override
    public void onClipStreamResult(String code, String result, boolean showFeedback) {
        try {
            General.Log.v(code);
        } catch (Exception e) {}

        if (result == null) {
            return;
        }

        try {
            JSONArray chits = new JSONObject(result).getJSONArray("chits");
            ArrayList<FeedStreamJSONObject> streams = new ArrayList<FeedStreamJSONObject>();
            FeedStreamJSONObject group = null;

            for (int i = 0; i < chits.length(); i++) {
                JSONObject chit = chits.getJSONObject(i);

                if (chit.has("embedded_rss")) {
                    FeedStreamJSONObject stream = feedStreamJSONObject(chit);
                    stream.put("group_number", streams.size() + 1);
                    streams.add(stream);
                    group = null;
                } else {
                    if (group == null || !General.getText(group.getJSONArray("chits").getJSONObject(0), "category").equals(General.getText(chit, "category"))) {
                        group = new FeedStreamJSONObject();
                        group.put("group_number", streams.size() + 1);
                        group.put("chits", new JSONArray());
                        streams.add(group);
                    }
                    group.getJSONArray("chits").put(chit);
                }
            }

            initializeCells();
            for (int position = 0; position < streams.size(); position++) {
                FeedStreamJSONObject stream = streams.get(position);
                if (stream.has("embedded_rss")) {
                    FeedStreamListEmbeddedRSSView cell = new FeedStreamListEmbeddedRSSView(getActivity(), mFeedViewAdapter, this);
                    cell.setLayout(stream, position);
                    mCells.add(cell);
                } else {
                    FeedStreamListCategorizedViewCell cell = new FeedStreamListCategorizedViewCell(getActivity(), mFeedViewAdapter, this);
                    cell.setLayout(stream, position);
                    mCells.add(cell);
                }
            }

            mFeedViewAdapter.clear();
            mFeedViewAdapter.addAll(streams);

            // A shared clip's link opens the clip over its station's feed, once.
            if (mClipShareID.length() > 0) {
                getArguments().remove("clip_share_id");
                getMainActivity().processSharedClip(mClipShareID);
                mClipShareID = "";
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {}
        }
    }

    @Override
    public void onClipStreamException(Exception exception) {
        try {
            General.Log.w(exception.getMessage());
        } catch (Exception e) {}
    }

    @Override
    protected void configureNavigationMenu() {
        configureNavigationMenu(getMainActivity(), false);
    }

    /**
     * Posts at once, to the events host, the selection of an embedded RSS item: feedTitle and
     * feedUrl are the item's, title and url the RSS feed's.
     */
    public static void flushRSSItemSelectedImpression(Resources resources, String clipID, int groupNumber, int groupRow, int groupRowColumn, int groupRowColumnTotal,
            String feedTitle, String feedUrl, int position, int feedRow, String title, String url, String subGroupName, int subGroupNumber, int subGroupTotal) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        try {
            JSONObject impression = new JSONObject();
            impression.put("clip_id", clipID);
            impression.put("group_number", groupNumber);
            impression.put("group_row", groupRow);
            impression.put("group_row_column", groupRowColumn);
            impression.put("group_row_column_total", groupRowColumnTotal);
            impression.put("feed_title", feedTitle);
            impression.put("feed_url", feedUrl);
            impression.put("position", position);
            impression.put("feed_row", feedRow);
            impression.put("title", title);
            impression.put("url", url);
            impression.put("sub_group_name", subGroupName);
            impression.put("sub_group_number", subGroupNumber);
            impression.put("sub_group_total", subGroupTotal);
            new EventModelAdapter(null).post(LibraryActivity.resolveMAMSAppEventsHost(resources.getString(R.string.mobileEventsFeedRSSItemSelected)), impression.toString());
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {}
        }
    }

    /** The feed list's area, against which the cells test their rows for being on screen. */
    public Rect getHitRect() {
        Rect hitRect = new Rect();
        mFeedList.getHitRect(hitRect);
        return hitRect;
    }

    /**
     * Adds an impression of a chit on screen to LocalModel's feed impressions (a JSON array), which
     * MainActivity posts every ten minutes.
     */
    public void collectFeedImpression(String clipID, FeedStreamJSONObject stream, int position) {
        try {
            General.Log.v(clipID);
        } catch (Exception e) {}

        try {
            String feedImpressions = LocalModel.getFeedImpressions();
            JSONArray impressions = TextUtils.isEmpty(feedImpressions) ? new JSONArray() : new JSONArray(feedImpressions);
            JSONObject impression = new JSONObject();
            impression.put("clip_id", clipID);
            impression.put("station_code", mStationCode);
            impression.put("position", position);
            for (String key : IMPRESSION_KEYS) {
                if (stream.has(key)) {
                    impression.put(key, stream.get(key));
                }
            }
            impression.put("time", System.currentTimeMillis() / 1000);
            impressions.put(impression);
            LocalModel.setFeedImpressions(impressions.toString());
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ee) {}
        }
    }

    /** A copy of the JSON as a feed stream; an empty one if it cannot be read. */
    public FeedStreamJSONObject feedStreamJSONObject(JSONObject json) {
        try {
            return new FeedStreamJSONObject(json.toString());
        } catch (Exception e) {
            return new FeedStreamJSONObject();
        }
    }

    /**
     * Opens the tapped chit as MainActivity opens clips: its on-click-custom-url command if it has
     * one, otherwise the clip detail page.
     */
    public void feedOnItemClick(FeedStreamJSONObject stream, BaseCell cell, int position) {
        try {
            General.Log.v(String.valueOf(position));
        } catch (Exception e) {}

        JSONArray materializedClips = new JSONArray();
        materializedClips.put(stream);
        getMainActivity().processClips(General.getText(stream, "clip-id"), materializedClips, mStationCode, General.getText(resolveCurrentStationJSON(mStationCode), "name", null));
    }
}
