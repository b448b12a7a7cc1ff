/*
 * Builds and edits one scrolling list that mixes four sections in fixed order: Up Next (the user
 * playlist stored in LocalModel), Favorites, Playlist (stream topic updates) and Recents (archived
 * topic updates). setItems assembles every section as tagged JSONObjects and hands them to
 * PlaylistRecyclerViewAdapter. Preference changes, edit-mode switches and some deletions rebuild
 * the whole list, while taps, drags and swipes on Up Next edit the stored playlist and patch the
 * adapter in place. mUpNextIndex mirrors the stored playlist's audio ids in order, and because the
 * Up Next banner sits at adapter position 0, playlist entry i is shown at position i+1. Edit state
 * lives in an integer tag on the Edit button.
 */
package com.miravo.clip.library.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.PlaylistRecyclerViewAdapter;
import com.miravo.clip.library.view.IEditListener;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.StreamTopicDownloader;
import com.miravo.library.utility.TopicUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamSwitchingPlaylistFragment extends BaseFragment implements IEditListener {
    /**
     * Returns a new instance that carries the given arguments bundle.
     */
    public static StreamSwitchingPlaylistFragment create(Bundle arguments) {
        StreamSwitchingPlaylistFragment streamSongsFragment = new StreamSwitchingPlaylistFragment();
        streamSongsFragment.setArguments(arguments);
        return streamSongsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.stream_switching_playlist_fragment, container, false);
        // Controls must exist before initializeState, which recolours the mTitle view found here.
        initializeControls();
        initializeState();

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists; mAdapter was created in onCreateView, so setItems has an
        // adapter to fill.
        onEnable();
    }

    @Override
    public void onEnable() {
        // Builds from stored state first, then starts listening so later changes to the watched
        // keys rebuild again.
        setItems();
        startMonitoringAppPreferences();
    }

    @Override
    public boolean onBackPressed(boolean menuAccessible) {
        // Undoes the startMonitoringAppPreferences call made in onEnable before the back press is
        // handled.
        stopMonitoringAppPreferences();
        return super.onBackPressed(menuAccessible);
    }

    @Override
    protected void configureNavigationMenu() {

    }

    @Override
    protected void onAppPreferencesChanged(String key, String value) {
        // Only the player mode, favorite songs and stream topic update keys trigger a full
        // rebuild; every other key is ignored.
        switch (key) {
            case "com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE":
            case "LibraryActivity.FAVORITE_SONGS":
            case "LibraryActivity.STREAM_TOPIC_UPDATES": {
                setItems();
                break;
            }
        }
    }

    @Override
    protected void onNetworkAvailable() {

    }

    @Override
    protected void onNetworkUnvailable() {

    }

    /**
     * Cleared at the start of setItems and set by any section builder that adds content; read
     * afterwards to decide whether the Edit button is usable.
     */
    private boolean editModeAvailable = false;
    private View mView;
    private TextView mTitle;
    private TextView mEdit;
    private PlaylistRecyclerViewAdapter mAdapter;
    /**
     * Drives swipe-to-delete and drag reordering for the list; a drag begins only through
     * onEditStartDrag.
     */
    private ItemTouchHelper mItemTouchHelper;

    private void initializeControls() {
        mTitle = (TextView)mView.findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypefaceBold());

        mEdit = (TextView)mView.findViewById(R.id.edit);
        // Gives the button its tag before the click listener or any isEditMode check can unbox it.
        setEditModeUnavailable();
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks toggle between off and on; while unavailable, a click changes nothing.
                if(isEditModeOff()) {
                    setEditModeOn();
                } else if(isEditModeOn()) {
                    setEditModeOff();
                }
            }
        });

        RecyclerView lrv = (RecyclerView)mView.findViewById(R.id.songs_list);
        lrv.setHasFixedSize(true);

        RecyclerView.LayoutManager llm = new LinearLayoutManager(getMainActivity());
        lrv.setLayoutManager(llm);

        mAdapter = new PlaylistRecyclerViewAdapter(getMainActivity(), this);
        lrv.setAdapter(mAdapter);

        // Drag is allowed up and down and swipe only to the left; per-row permission comes from
        // the item_can_move and item_can_delete flags written by the section builders.
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN | ItemTouchHelper.UP, ItemTouchHelper.LEFT) {
            @Override
            public boolean isLongPressDragEnabled() {
                // With long-press drag off, a drag starts only when the adapter calls
                // onEditStartDrag.
                return false;
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Rows with neither flag (banners and Recents rows) get 0, which disables both
                // drag and swipe; a row with either flag gets both default directions.
                if(!canMove(viewHolder.getAdapterPosition()) && !canDelete(viewHolder.getAdapterPosition())) {
                    return 0;
                }
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Returning true tells ItemTouchHelper the move was applied; onEditMove refuses
                // any target that is not an Up Next song row.
                return onEditMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The type is captured before onEditDelete runs, since afterwards this position
                // may hold a different row.
                int position = viewHolder.getAdapterPosition();
                JSONObject item = mAdapter.getItem(position);
                boolean upNext = item != null && getItemType(item) == ITEM_TYPE_UP_NEXT;
                onEditDelete(position);
                // Deleting an Up Next song already rebuilds the list.
                if(!upNext) {
                    // For Favorites and Playlist rows the delete only changes stored or downloader
                    // state, so the row is removed from the adapter directly.
                    mAdapter.onItemDismiss(position);
                }
            }
        });
        mItemTouchHelper.attachToRecyclerView(lrv);
    }

    private void initializeState() {
        // The PulseTV app variant uses a light grey background and a black title.
        if(LocalModel.getIsPulseTVApp()) {
            mView.setBackgroundColor(getMainActivity().getColor(R.color.color_pulse_tv_light_gray_95_percent_opaque));
            mTitle.setTextColor(getMainActivity().getColor(R.color.color_black));
        }
    }

    /**
     * Section tags written into each row's item_type; they also choose which delete, tap and
     * action behaviour applies.
     */
    public static final int ITEM_TYPE_UP_NEXT = 0;
    public static final int ITEM_TYPE_FAVORITE = 1;
    public static final int ITEM_TYPE_PLAYLIST = 2;
    public static final int ITEM_TYPE_RECENT = 3;
    public static final int ITEM_TYPE_UNKNOWN = -1;

    /**
     * Reads item_type as text and parses it, so a row without the key yields ITEM_TYPE_UNKNOWN
     * (-1); a non-numeric value throws NumberFormatException.
     */
    private int getItemType(JSONObject song) {
        return Integer.valueOf(General.getText(song, "item_type", String.valueOf(ITEM_TYPE_UNKNOWN)));
    }

    /**
     * A missing row or a missing or non-boolean item_can_move makes getBoolean throw; the
     * exception is swallowed and the result stays false.
     */
    private boolean canMove(int position) {
        boolean canMove = false;

        try {
            JSONObject item = mAdapter.getItem(position);
            if(item != null) {
                canMove = item.getBoolean("item_can_move");
            }
        } catch (Exception ex) {

        }

        return canMove;
    }

    /**
     * Same lookup as canMove, for item_can_delete; any failure gives false.
     */
    private boolean canDelete(int position) {
        boolean canDelete = false;

        try {
            JSONObject item = mAdapter.getItem(position);
            if(item != null) {
                canDelete = item.getBoolean("item_can_delete");
            }
        } catch (Exception ex) {

        }

        return canDelete;
    }

    /**
     * Audio ids of the stored user playlist in display order; null until the first setUpNextItems,
     * which upNext checks for.
     */
    private List<String> mUpNextIndex;

    /**
     * Rewrites the stored user playlist with the song added or removed, keeping mUpNextIndex in
     * step, and returns true when it added. With toggle set, a song already in Up Next is removed;
     * otherwise it is added at the head when after is true or at the tail when false. Example:
     * stored [A,B] and song C with after false gives [A,B,C]; calling again with toggle true finds
     * C, so add is false and the copy leaves [A,B].
     */
    public boolean setUserPlaylistSong(JSONObject song, boolean toggle, boolean after) {
        boolean add = true;
        String audioId = General.getText(song, "audio_id");
        if(mUpNextIndex.contains(audioId) && toggle) {
            add = false;
        }

        try {
            JSONArray newPlaylistSongsArray = new JSONArray();
            if(add && after) {
                newPlaylistSongsArray.put(song);
                mUpNextIndex.add(0, audioId);
            }

            String userPlaylist = LocalModel.getUserPlaylist();
            // A stored value containing "[]" is treated as holding no songs, so only the new song,
            // if any, is written.
            if(userPlaylist != null && !userPlaylist.contains("[]")) {
                JSONArray playlistSongsArray = new JSONArray(userPlaylist);
                for(int i=0;i<playlistSongsArray.length();i++) {
                    JSONObject playlistSong = playlistSongsArray.getJSONObject(i);

                    String playlistAudioID = General.getText(playlistSong, "audio_id");
                    // An entry with the same audio id is never copied, so the song ends up stored
                    // once; its index entry is removed only for a removal, since an addition
                    // re-adds it at one end.
                    if(playlistAudioID.equals(audioId)) {
                        if(!add) {
                            mUpNextIndex.remove(audioId);
                        }
                    } else {
                        newPlaylistSongsArray.put(playlistSong);
                    }

                }
            }

            if(add && !after) {
                newPlaylistSongsArray.put(song);
                mUpNextIndex.add(audioId);
            }

            LocalModel.setUserPlaylist(newPlaylistSongsArray.toString());
        } catch (Exception ex) {

        }

        return add;
    }

    @Override
    public boolean editModeOn() {
        return isEditModeOn();
    }

    @Override
    public boolean upNext(int position) {
        boolean upNext = false;
        JSONObject item = mAdapter.getItem(position);
        if(mUpNextIndex != null) {
            upNext = mUpNextIndex.contains(General.getText(item, "audio_id"));
        }
        return upNext;
    }

    @Override
    public void onEditStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Moves an Up Next song to another Up Next position by rewriting the stored playlist, then
     * mirrors the move in the adapter. Adapter position p maps to playlist index p-1 because of
     * the banner. The source entry is skipped, and at the target index both rows are written in
     * the order the drag direction needs. Example: [A,B,C] with A dragged from 1 to 3 skips index
     * 0, copies B, then writes C and A, giving [B,C,A]; C dragged from 3 to 1 gives [C,A,B].
     */
    private boolean onEditMove(int fromPosition, int toPosition) {
        boolean changedItemType = false;
        try {
            JSONObject toItem = mAdapter.getItem(toPosition);
            // Position 0 is the Up Next banner and is never a valid target; a target in any other
            // section leaves the move refused.
            if(toItem != null && toPosition > 0) {
                String toAudioId = General.getText(toItem, "audio_id");
                if(getItemType(toItem) == ITEM_TYPE_UP_NEXT) {
                    JSONObject fromItem = mAdapter.getItem(fromPosition);
                    if(fromItem != null) {
                        String fromAudioId = General.getText(fromItem, "audio_id");
                        String userPlaylist = LocalModel.getUserPlaylist();
                        if(userPlaylist != null && !userPlaylist.contains("[]")) {
                            // The index is refilled in the same pass as the new array so both keep
                            // one order.
                            mUpNextIndex.clear();

                            JSONArray newPlaylistSongsArray = new JSONArray();
                            JSONArray playlistSongsArray = new JSONArray(userPlaylist);
                            for(int i=0;i<playlistSongsArray.length();i++) {
                                JSONObject playlistSong = playlistSongsArray.getJSONObject(i);
                                String audioId = General.getText(playlistSong, "audio_id");
                                if(i != fromPosition-1) {
                                    if(i == toPosition-1) {
                                        if(fromPosition < toPosition) {
                                            mUpNextIndex.add(toAudioId);
                                            newPlaylistSongsArray.put(toItem);

                                            mUpNextIndex.add(fromAudioId);
                                            newPlaylistSongsArray.put(fromItem);
                                        } else {
                                            mUpNextIndex.add(fromAudioId);
                                            newPlaylistSongsArray.put(fromItem);

                                            mUpNextIndex.add(toAudioId);
                                            newPlaylistSongsArray.put(toItem);
                                        }
                                    } else {
                                        mUpNextIndex.add(audioId);
                                        newPlaylistSongsArray.put(playlistSong);
                                    }
                                }
                            }

                            LocalModel.setUserPlaylist(newPlaylistSongsArray.toString());

                            // The adapter row moves only after the new order is stored, so the
                            // view and storage stay aligned.
                            mAdapter.onItemMove(fromPosition, toPosition);

                            changedItemType = true;
                        }
                    }
                }
            }
        } catch(Exception ex) {

        }
        return changedItemType;
    }

    /**
     * Deletes by section: an Up Next song is toggled out of the stored playlist and the list
     * rebuilt; a favorite is passed to setFavoriteSong when isFavoriteSong reports it; a Playlist
     * song's topic update from StreamTopicDownloader is archived. Recents rows cannot be swiped,
     * so they never get here.
     */
    private void onEditDelete(int position) {
        try {
            JSONObject item = mAdapter.getItem(position);
            if(item != null) {
                if(getItemType(item) == ITEM_TYPE_UP_NEXT) {
                    // With toggle true and the id present, setUserPlaylistSong removes it; the
                    // rebuild then shifts every row that followed.
                    setUserPlaylistSong(item, true, false);
                    setItems();
                } else if(getItemType(item) == ITEM_TYPE_FAVORITE) {
                    if(StreamSwitchingDetailFragment.isFavoriteSong(item)) {
                        StreamSwitchingDetailFragment.setFavoriteSong(item);
                    }
                } else if(getItemType(item) == ITEM_TYPE_PLAYLIST) {
                    String audioId = General.getText(item, "audio_id");
                    if(!TextUtils.isEmpty(audioId)) {
                        TopicUpdate topicUpdate = StreamTopicDownloader.Get(audioId, false);
                        if(topicUpdate != null) {
                            StreamTopicDownloader.Archive(topicUpdate);
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Refreshes item_can_move on the Up Next rows at positions 1 to size after an in-place insert
     * or remove, because the value set by setUpNextItems depends on the song count. Moving needs
     * edit mode and at least two songs.
     */
    private void enableEditUpNextItemCanMove() {
        try {
            General.Log.v();
        } catch (Exception ex) {

        }

        try {
            if(mUpNextIndex.size() > 0) {
                // Walks adapter positions 1..size, matching the playlist entries behind the
                // banner; the first row that is not an Up Next song ends the method without any
                // notify.
                for(int i=1;i<mUpNextIndex.size()+1;i++) {
                    JSONObject item = mAdapter.getItem(i);
                    if(item != null && getItemType(item) == ITEM_TYPE_UP_NEXT) {
                        item.put("item_can_move", isEditModeOn() && (mUpNextIndex.size() > 1));
                    } else {
                        return;
                    }
                }

                mAdapter.notifyItemRangeChanged(1, mUpNextIndex.size());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Toggles a song in or out of Up Next and patches the adapter instead of rebuilding. index is
     * taken before the toggle so that a removal knows which row to drop.
     */
    private void onEditUpNext(JSONObject song, String audioId, boolean top) {
        try {
            int index = mUpNextIndex.indexOf(audioId);

            // Copies the song through its JSON text so the row it came from keeps its own section
            // tags.
            JSONObject upNextSong = new JSONObject(song.toString());
            upNextSong.put("item_view_type", 1);
            upNextSong.put("item_type", ITEM_TYPE_UP_NEXT);
            upNextSong.put("item_can_move", false);
            upNextSong.put("item_can_delete", true);

            setUserPlaylistSong(upNextSong, true, top);

            // Example: Up Next [A,B], tapping C with top false appends it, the index becomes
            // [A,B,C] and the copy is inserted at position 3; tapping B afterwards finds index 1,
            // removes it and drops position 2.
            if(mUpNextIndex.contains(audioId)) {
                // The first song swaps the empty banner for the normal one; removing the last song
                // swaps it back.
                if(mUpNextIndex.size() == 1) {
                    mAdapter.updateItem(0, setUpNextItemBanner(false), true);
                }

                mAdapter.insertItem((mUpNextIndex.indexOf(audioId) + 1), upNextSong, true);
            } else {
                if(mUpNextIndex.size() == 0) {
                    mAdapter.updateItem(0, setUpNextItemBanner(true), true);
                }

                mAdapter.removeItem(index + 1, true);
            }

            enableEditUpNextItemCanMove();

            mAdapter.notifyItemsChanged(audioId);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onEditClick(int position, boolean top) {
        try {
            JSONObject song = mAdapter.getItem(position);
            String audioId = General.getText(song, "audio_id");

            TopicUpdate topicUpdate = StreamTopicDownloader.Get(audioId, true);
            if(topicUpdate == null) {
                topicUpdate = StreamTopicDownloader.Get(audioId, false);
            }

            if(topicUpdate != null && topicUpdate.mDownloaded) {
                onEditUpNext(song, audioId, top);
            } else {
                getMainActivity().generalWarning("Song Not Available", "This song is not currently available for playback.");
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onEditAction(int position) {
        try {
            JSONObject item = mAdapter.getItem(position);
            if(getItemType(item) == ITEM_TYPE_UP_NEXT) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).create();
                alertDialog.setMessage("Clear Up Next?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes an empty array and rebuilds, which resets mUpNextIndex and shows
                        // the empty banner.
                        LocalModel.setUserPlaylist(new JSONArray().toString());
                        setItems();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel goes through the cancel listener, which dismisses the dialog.
                        alertDialog.cancel();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();

                // Looked up after show() because the dialog builds its views when shown.
                TextView message = (TextView)alertDialog.findViewById(android.R.id.message);
                message.setGravity(Gravity.CENTER);
            } else if(getItemType(item) == ITEM_TYPE_FAVORITE) {
                // Each favorite whose downloaded file exists and is not yet in Up Next is appended
                // at the tail; a missing file only clears the flag, so the warning replaces the
                // toast. Example: favorites [A,B,C] with B missing and C already queued append
                // only A and show the warning.
                String favoriteSongs = LocalModel.getFavoriteSongs();
                if(favoriteSongs != null && !favoriteSongs.contains("[]")) {
                    boolean isAvailableForPlayback = true;

                    JSONArray favoriteSongsArray = new JSONArray(favoriteSongs);
                    for(int i=0;i<favoriteSongsArray.length();i++) {
                        JSONObject song = favoriteSongsArray.getJSONObject(i);
                        if(song != null) {
                            String audioId = General.getText(song, "audio_id");

                            File songFile = StreamTopicDownloader.GetFile(audioId);
                            if(songFile.exists()) {
                                if(!mUpNextIndex.contains(audioId)) {
                                    setUserPlaylistSong(song, false, false);
                                }
                            } else {
                                isAvailableForPlayback = false;
                            }
                        }
                    }

                    // One rebuild after all additions, rather than one per song.
                    setItems();

                    if(isAvailableForPlayback) {
                        getMainActivity().showToast("Favorites added to Up Next", true);
                    } else {
                        getMainActivity().generalWarning("Favorites Available For Playback Added", "Not all of your favorites are available for playback. Favorites currently available have been added to Up Next.");
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The tag is the only store of edit state: -1 unavailable, 0 off, 1 on, unboxed from the
     * Integer set by the setters.
     */
    private boolean isEditModeUnavailable() {
        return (int)mEdit.getTag() == EDIT_MODE_UNAVAILABLE;
    }

    private static final int EDIT_MODE_UNAVAILABLE = -1;
    private void setEditModeUnavailable() {
        mEdit.setText("Edit");
        mEdit.setBackgroundResource(R.color.color_dark_gray);
        mEdit.setTag(EDIT_MODE_UNAVAILABLE);
    }

    private boolean isEditModeOff() {
        return (int)mEdit.getTag() == EDIT_MODE_OFF;
    }

    private static final int EDIT_MODE_OFF = 0;
    private void setEditModeOff() {
        // Rebuilds only when leaving edit mode; coming from unavailable leaves the rows unchanged,
        // which also keeps setItems from re-entering itself through this call.
        boolean refresh  = isEditModeOn();

        mEdit.setText("Edit");
        mEdit.setBackgroundResource(R.color.color_medium_gray);
        mEdit.setTag(EDIT_MODE_OFF);

        if(refresh) {
            setItems();
        }
    }

    private boolean isEditModeOn() {
        return (int)mEdit.getTag() == EDIT_MODE_ON;
    }

    private static final int EDIT_MODE_ON = 1;
    /**
     * Always rebuilds, so banners switch to their Tap to Add labels and Up Next rows get their
     * move flags.
     */
    private void setEditModeOn() {
        mEdit.setText("Done");
        mEdit.setBackgroundResource(R.color.color_light_blue);
        mEdit.setTag(EDIT_MODE_ON);

        setItems();
    }

    /**
     * Builds the Up Next header row. The empty form explains automatic playlist creation from the
     * favorite genres; the filled form offers Clear All outside edit mode.
     */
    private JSONObject setUpNextItemBanner(boolean empty) {
        JSONObject item = null;

        try {
            if(empty) {
                StringBuilder genreLabels = new StringBuilder();
                int index = 0;
                String favoriteGenres = LocalModel.getFavoriteGenres();
                if(favoriteGenres != null) {
                    JSONArray genresArray = new JSONArray(favoriteGenres);
                    index = 0;
                    while (index < genresArray.length()) {
                        if(genreLabels.length() == 0) {
                            genreLabels.append(String.format("%s", LocalModel.GetGenreLabel(genresArray.getString(index))));
                        } else {
                            genreLabels.append(String.format(", %s", LocalModel.GetGenreLabel(genresArray.getString(index))));
                        }
                        index++;
                    }
                }

                // Example: two stored genres leave index at 2, so the text says genres and lists
                // both labels separated by a comma; with none stored, index stays 0 and the text
                // is singular with empty parentheses.
                item = new JSONObject().put("item_view_type", 0).put("item_type", ITEM_TYPE_UP_NEXT).put("item_category", "Up Next").put("item_info", String.format("%s will automatically create a Playlist from your selected genre%s (%s)", LocalModel.getAppName(), index > 1 ? "s" : "", genreLabels.toString()));
            } else {
                item = new JSONObject().put("item_view_type", 0).put("item_type", ITEM_TYPE_UP_NEXT).put("item_action", isEditModeOn() ? "" : "Clear All").put("item_category", "Up Next");
            }
        } catch(Exception ex) {

        }

        return item;
    }

    /**
     * Starts the list with the Up Next banner and the stored songs, refilling mUpNextIndex to
     * match. This section must stay first, since onEditMove, onEditUpNext and
     * enableEditUpNextItemCanMove assume positions 1 to n hold Up Next songs.
     */
    private JSONArray setUpNextItems(JSONArray items) {
        try {
            if(mUpNextIndex == null) {
                mUpNextIndex = new ArrayList<>();
            } else {
                mUpNextIndex.clear();
            }

            String userPlaylist = LocalModel.getUserPlaylist();
            if(userPlaylist != null && !userPlaylist.contains("[]")) {
                editModeAvailable = true;

                items.put(setUpNextItemBanner(false));

                JSONArray songsArray = new JSONArray(userPlaylist);
                for(int i=0;i<songsArray.length();i++) {
                    JSONObject song = songsArray.getJSONObject(i);
                    if(song != null) {
                        mUpNextIndex.add(General.getText(song, "audio_id"));

                        // Songs are movable only in edit mode with two or more entries; every one
                        // is deletable.
                        song.put("item_view_type", 1).put("item_type", ITEM_TYPE_UP_NEXT).put("item_can_move", isEditModeOn() && (songsArray.length() > 1)).put("item_can_delete", true);
                        items.put(song);
                    }
                }
            } else {
                items.put(setUpNextItemBanner(true));
            }
        } catch(Exception ex) {

        }

        return items;
    }

    private JSONObject setFavoriteItemsBanner(boolean empty, boolean add) {
        JSONObject item = null;

        try {
            if(empty) {
                item = new JSONObject().put("item_view_type", 0).put("item_type", ITEM_TYPE_FAVORITE).put("item_category", isEditModeOn() ? "Tap to Add Favorite to Up Next" : "Favorites").put("item_info", String.format("Favorites marked by tapping the %s will appear here.", getResources().getString(R.string.icon_favorite_off)));
            } else {
                item = new JSONObject().put("item_view_type", 0).put("item_type", ITEM_TYPE_FAVORITE).put("item_action", isEditModeOn() ? "" : add ? "Add All" : "").put("item_category", isEditModeOn() ? "Tap to Add Favorite to Up Next" : "Favorites");
            }
        } catch(Exception ex) {

        }

        return item;
    }

    /**
     * Adds the Favorites banner and every stored favorite, or only an empty banner when none are
     * stored.
     */
    private JSONArray setFavoriteItems(JSONArray items) {
        try {
            String favoriteSongs = LocalModel.getFavoriteSongs();
            if(favoriteSongs != null && !favoriteSongs.contains("[]")) {
                editModeAvailable = true;

                // Add All is offered only if at least one favorite has its downloaded file on
                // disk; the first hit ends the scan.
                boolean addAll = false;

                /* Determine if any favorites are available for playback... */
                JSONArray favoriteSongsArray = new JSONArray(favoriteSongs);
                for(int i=0;i<favoriteSongsArray.length();i++) {
                    JSONObject favoriteSong = favoriteSongsArray.getJSONObject(i);
                    if(favoriteSong != null) {
                        String audioId = General.getText(favoriteSong, "audio_id");

                        File songFile = StreamTopicDownloader.GetFile(audioId);
                        if(songFile.exists()) {
                            addAll = true;
                            break;
                        }
                    }
                }

                items.put(setFavoriteItemsBanner(false, addAll));

                for(int i=0;i<favoriteSongsArray.length();i++) {
                            JSONObject favoriteSong = favoriteSongsArray.getJSONObject(i);
                            if(favoriteSong != null) {
                                // Favorites can be swiped away but never dragged.
                                favoriteSong.put("item_view_type", 1).put("item_type", ITEM_TYPE_FAVORITE).put("item_can_move", false).put("item_can_delete", true);

                                items.put(favoriteSong);
                            }
                }
            } else {
                items.put(setFavoriteItemsBanner(true, false));
            }
        } catch(Exception ex) {

        }
        return items;
    }

    private JSONObject setPlaylistItemsBanner(boolean empty) {
        JSONObject item = null;

        try {
            if(empty) {
                item = new JSONObject().put("item_view_type", 0).put("item_type", ITEM_TYPE_PLAYLIST).put("item_category", isEditModeOn() ? "Tap to Add Playlist to Up Next" : "Playlist").put("item_info", String.format("%s is currently creating a Playlist that will appear here.", LocalModel.getAppName()));
            } else {
                item = new JSONObject().put("item_view_type", 0).put("item_type", ITEM_TYPE_PLAYLIST).put("item_category", isEditModeOn() ? "Tap to Add Playlist to Up Next" : "Playlist");
            }
        } catch(Exception ex) {

        }

        return item;
    }

    /**
     * Adds stream topic updates that carry an audio object, skipping the one matching the current
     * topic update. The banner is written just before the first qualifying song, so with none the
     * section is left out and does not set editModeAvailable.
     */
    private JSONArray setPlaylistItems(JSONArray items) {
        try {
            String streamTopicUpdates = LocalModel.getStreamTopicUpdates();
            if(streamTopicUpdates != null && !streamTopicUpdates.contains("[]")) {
                boolean initial = true;
                JSONArray songsArray = new JSONArray(streamTopicUpdates);
                for(int i=0;i<songsArray.length();i++) {
                    JSONObject topicUpdateObject = songsArray.getJSONObject(i);
                    if(topicUpdateObject.has("audio")) {
                        JSONObject song = topicUpdateObject.getJSONObject("audio");
                        if(song != null) {
                            String audioId = song.getString("audio_id");

                            // The current topic update is re-read and parsed for each song.
                            String streamCurrentTopicUpdate = LocalModel.getStreamCurrentTopicUpdate();
                            if(streamCurrentTopicUpdate != null) {
                                TopicUpdate currentTopicUpdate = new TopicUpdate(new JSONObject(streamCurrentTopicUpdate));
                                if(audioId.equals(currentTopicUpdate.mAudioId)) {
                                    continue;
                                }
                            }

                            if(initial) {
                                initial = false;
                                editModeAvailable = true;
                                items.put(setPlaylistItemsBanner(false));
                            }

                            song.put("item_view_type", 1).put("item_type", ITEM_TYPE_PLAYLIST).put("item_can_move", false).put("item_can_delete", true);

                            items.put(song);
                        }
                    }
                }
            }
        } catch(Exception ex) {

        }

        return items;
    }

    private JSONObject setRecentItemsBanner() {
        JSONObject item = null;

        try {
            item = new JSONObject().put("item_view_type", 0).put("item_type", ITEM_TYPE_RECENT).put("item_category", isEditModeOn() ? "Tap to Add Recent to Up Next" : "Recents");
        } catch(Exception ex) {

        }

        return item;
    }

    /**
     * Walks archived topic updates from last to first, so the final stored entry is listed first,
     * and leaves out the current song and any id in the favorite index. Rows are neither movable
     * nor deletable, so the touch helper ignores them.
     */
    private JSONArray setRecentItems(JSONArray items) {
        try {
            String archivedStreamTopicUpdates = LocalModel.getArchivedStreamTopicUpdates();
            if(archivedStreamTopicUpdates != null && !archivedStreamTopicUpdates.contains("[]")) {
                List<String> favoriteSongIndex = StreamTopicDownloader.FavoriteIndex();

                boolean initial = true;
                JSONArray songsArray = new JSONArray(archivedStreamTopicUpdates);
                for(int i=songsArray.length()-1;i>=0;i--) {
                    JSONObject topicUpdateObject = songsArray.getJSONObject(i);
                    if(topicUpdateObject.has("audio")) {
                        JSONObject song = topicUpdateObject.getJSONObject("audio");
                        if(song != null) {
                            String audioId = song.getString("audio_id");

                            String streamCurrentTopicUpdate = LocalModel.getStreamCurrentTopicUpdate();
                            if(streamCurrentTopicUpdate != null) {
                                TopicUpdate currentTopicUpdate = new TopicUpdate(new JSONObject(streamCurrentTopicUpdate));
                                if(audioId.equals(currentTopicUpdate.mAudioId)) {
                                    continue;
                                }
                            }

                            if(!favoriteSongIndex.contains(audioId)) {
                                if(initial) {
                                    initial = false;
                                    editModeAvailable = true;
                                    items.put(setRecentItemsBanner());
                                }

                                song.put("item_view_type", 1).put("item_type", ITEM_TYPE_RECENT).put("item_can_move", false).put("item_can_delete", false);

                                items.put(song);
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {

        }

        return items;
    }

    /**
     * Rebuilds all four sections into one fresh array; the nesting fixes their order as Up Next,
     * Favorites, Playlist, Recents. If any section added content, an unavailable button moves to
     * off and an existing on or off state is kept; with no content the button becomes unavailable.
     */
    private void setItems() {
        // mAdapter is null until initializeControls runs, so any earlier call does nothing.
        if(mAdapter != null) {
            editModeAvailable = false;
            mAdapter.setItems(setRecentItems(setPlaylistItems(setFavoriteItems(setUpNextItems(new JSONArray())))));

            if(editModeAvailable) {
                if(isEditModeUnavailable()) {
                    setEditModeOff();
                }
            } else {
                setEditModeUnavailable();
            }
        }
    }
}
