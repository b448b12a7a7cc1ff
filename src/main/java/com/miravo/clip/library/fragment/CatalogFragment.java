/*
 * Lists a station's songs and plays a tapped one as a preview. onViewCreated calls onEnable, which
 * sets up the bars and asks ClipStreamModelAdapter for the stream of the "station" argument or the
 * feed station. The adapter answers through onClipStreamResult or onClipStreamException. The
 * result's chits are filtered into mSongs, in the same order as the title rows, so a list position
 * picks its clip directly. A fetch failure goes to the activity's exception dialog.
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
 * A station's music for Play-It-Now: the songs of its clip stream (the bundle's "station", and
 * "artist" for one artist's songs); a chosen song plays as a preview.
 */
public class CatalogFragment extends BaseFragment implements IClipStreamModelCallback {
    public static CatalogFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        CatalogFragment f = new CatalogFragment();

        f.setArguments(bundle);

        return f;
    }

    public CatalogFragment() {
        super();
    }

    private ListView mSongList;
    /**
     * This list runs parallel to the list rows: row i shows the title built from mSongs.get(i). It
     * is refilled on each result.
     */
    private final ArrayList<JSONObject> mSongs = new ArrayList<JSONObject>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mSongList = (ListView) inflater.inflate(R.layout.catalog_fragment, container, false);
        mSongList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mSongs directly, because the titles were built in the same
                // order.
                playSong(mSongs.get(position));
            }
        });

        return mSongList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Going through onEnable here means a fresh stream is requested each time the view is
        // created.
        onEnable();
    }

    /** Fetches the station's clip stream again: the bundle's "station", else the feed station. */
    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        configureActionBar();
        configureNavigationMenu();

        // Arguments may be absent when the fragment was created without a bundle.
        String station = getArguments() != null ? getArguments().getString("station") : null;
        new ClipStreamModelAdapter(this).get(LibraryActivity.resolveMAMSAppContentHost(getResources().getString(R.string.mobileStreamQuery)),
                station != null ? station : LocalModel.getFeedStationCode(), "", String.valueOf(false), String.valueOf(false));
    }

    /** Lists the songs of the stream with audio, only the bundle's "artist" when it names one. */
    @Override
    public void onClipStreamResult(String code, String result, boolean showFeedback) {
        try {
            General.Log.v(code);
        } catch (Exception e) {}

        // A result that arrives after the view is gone or the fragment is detached is dropped.
        if (mSongList == null || getActivity() == null) return;
        String artist = getArguments() != null ? getArguments().getString("artist") : null;
        ArrayList<String> titles = new ArrayList<String>();
        // Clearing first means a repeated result replaces the songs instead of appending to them.
        mSongs.clear();
        try {
            JSONArray clips = new JSONObject(result).getJSONArray("chits");
            for (int i = 0; i < clips.length(); i++) {
                JSONObject clip = clips.getJSONObject(i);
                // A clip with no audio_url (null default) is skipped. With artist "X", only clips
                // whose clip-subtitle equals "X" exactly, case included, are kept.
                if (General.getText(clip, "audio_url", null) != null && (artist == null || artist.equals(General.getText(clip, "clip-subtitle")))) {
                    mSongs.add(clip);
                    titles.add(String.format("%s - %s", General.getText(clip, "clip-title"), General.getText(clip, "clip-subtitle")));
                }
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {}
        }
        // The adapter is set even after a parse error, so the list shows the songs read before the
        // failure, or is empty.
        mSongList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onClipStreamException(Exception exception) {
        try {
            General.Log.e();
        } catch (Exception e) {}

        // The activity check keeps a late failure from reaching a detached fragment.
        if (getMainActivity() != null) getMainActivity().onExceptionDialog(exception);
    }

    /** Plays the song's audio as a Play-It-Now preview, titled as MainActivity titles its own. */
    private void playSong(JSONObject clip) {
        try {
            String song = General.getText(clip, "clip-title");
            String artist = General.getText(clip, "clip-subtitle");
            // The audio URL is wrapped in an object under "url". The title passes song and artist
            // both separately and combined by resolveArtistSong. Any failure here is logged and
            // nothing plays.
            getMainActivity().startPIN(new JSONObject().put("url", General.getText(clip, "audio_url")), LibraryFragment.resolveCurrentStationName(),
                    song, artist, FeedFragment.resolveArtistSong(song, artist), General.getText(clip, "thumbnail-image"));
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {}
        }
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
