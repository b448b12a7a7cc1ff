/*
 * Shows the playing song's name, artist and lyrics. onCreateView reads the stream's current topic,
 * fills the two labels and asks LyricsModelAdapter for the lyrics with this fragment as callback.
 * Either callback then hides the spinner; a result also fills the lyrics text. onViewCreated runs
 * onEnable to set up the action bar and the drawer.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.ILyricsModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.LyricsModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The lyrics of the playing song, the stream's current topic: its name and artist, and the text
 * at its lyrics URL.
 */
public class LyricsFragment extends BaseFragment implements ILyricsModelCallback {
    /**
     * Both views are set in onCreateView before the lyrics request starts, because the callbacks
     * write to them.
     */
    private TextView mLyrics;
    private View mProgressBar;

    public static LyricsFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        LyricsFragment f = new LyricsFragment();

        f.setArguments(bundle);

        return f;
    }

    public LyricsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.lyrics_fragment, container, false);
        mLyrics = (TextView) view.findViewById(R.id.lyrics);
        mProgressBar = view.findViewById(R.id.progress_bar);

        // No playing song leaves the names empty, and a null URL fetches no lyrics.
        JSONObject song = null;
        try {
            // A topic that does not parse or has no "audio" object leaves song null.
            song = new JSONObject(LocalModel.getStreamCurrentTopicUpdate()).getJSONObject("audio");
        } catch (Exception e) {}
        ((TextView) view.findViewById(R.id.song)).setText(General.getText(song, "song_detail_track_name"));
        ((TextView) view.findViewById(R.id.artist)).setText(General.getText(song, "song_detail_artist_name"));
        // This call comes after mLyrics and mProgressBar are assigned, so a callback never finds
        // them null.
        new LyricsModelAdapter(this).get(General.getText(song, "song_detail_lyric_url", null));

        return view;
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
    }

    @Override
    public void onLyricsResult(String lyrics, boolean fromInternet) {
        // The lyrics service's form, as the stream switching lyrics page reads it.
        try {
            JSONObject track = new JSONObject(lyrics).getJSONObject("track");
            mLyrics.setText(String.format("%s\r\n\r\n\r\n%s", track.getString("lyrics"), track.getString("copyright")));
        } catch (Exception e) {}
        // The spinner is hidden whether or not the answer could be shown.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLyricsException(Exception e) {
        // A failed fetch only stops the spinner; the song and artist labels stay filled.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
