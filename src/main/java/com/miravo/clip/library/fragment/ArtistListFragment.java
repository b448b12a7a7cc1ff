/*
 * Lists the artists of a clip stream. Each onEnable reads the current feed station code and
 * requests that station's clip stream. The result comes back through onClipStreamResult, which
 * rebuilds the artist list and a new list adapter. A tapped row opens the catalog with the station
 * and that row's artist, so mArtists must stay in the same order as the rows shown.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The artists of the feed station's clip stream; a chosen artist's songs open in the catalog.
 */
public class ArtistListFragment extends BaseFragment implements IClipStreamModelCallback {
    public static ArtistListFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        ArtistListFragment f = new ArtistListFragment();

        f.setArguments(bundle);

        return f;
    }

    public ArtistListFragment() {
        super();
    }

    private ListView mArtistList;
    /**
     * Holds the artists in row order, so a clicked position indexes this list directly.
     */
    private final ArrayList<String> mArtists = new ArrayList<String>();
    /**
     * Set on each onEnable. The click handler uses it, so a tap sends the station that was
     * requested last.
     */
    private String mStation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mArtistList = (ListView) inflater.inflate(R.layout.artist_list_fragment, container, false);
        mArtistList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("station", mStation);
                // The position comes from the current adapter, which is built from mArtists. The
                // two therefore agree unless a new result arrives between drawing and tapping.
                bundle.putString("artist", mArtists.get(position));
                getMainActivity().displayCatalogFragment(bundle);
            }
        });

        return mArtistList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onEnable();
    }

    /** Fetches the feed station's clip stream again. */
    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        configureActionBar();
        configureNavigationMenu();

        // The feed station code is read again on every enable, so returning to this page follows a
        // changed feed station.
        mStation = LocalModel.getFeedStationCode();
        // The request goes to the mobileStreamQuery address resolved against the content host. Its
        // answer arrives later in onClipStreamResult, or in onClipStreamException if it fails.
        new ClipStreamModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamQuery)),
                mStation, "", String.valueOf(false), String.valueOf(false));
    }

    /** Lists each artist of the stream once, in the stream's order. */
    @Override
    public void onClipStreamResult(String code, String result, boolean showFeedback) {
        try {
            General.Log.v(code);
        } catch (Exception e) {}

        // The answer can arrive after the view is gone or the fragment is detached; in that case
        // it is ignored.
        if (mArtistList == null || getActivity() == null) return;
        // The list is cleared first, so repeated enables do not pile up duplicate artists.
        mArtists.clear();
        try {
            // Each entry of "chits" gives its "clip-subtitle" as the artist name.
            JSONArray clips = new JSONObject(result).getJSONArray("chits");
            for (int i = 0; i < clips.length(); i++) {
                String artist = General.getText(clips.getJSONObject(i), "clip-subtitle");
                // Empty names are skipped and repeats are dropped, keeping the first occurrence.
                // For example, subtitles A, B, A and "" give the rows A, B.
                if (!artist.isEmpty() && !mArtists.contains(artist)) mArtists.add(artist);
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {}
        }
        // A new adapter is set on each result, so the list redraws from the rebuilt mArtists.
        mArtistList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mArtists));
    }

    @Override
    public void onClipStreamException(Exception exception) {
        try {
            General.Log.e();
        } catch (Exception e) {}

        // The error dialog is shown only while the fragment is attached to MainActivity.
        if (getMainActivity() != null) getMainActivity().onExceptionDialog(exception);
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
