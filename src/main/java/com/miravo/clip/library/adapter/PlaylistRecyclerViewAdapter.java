/*
 * Shows a list of JSON items in a RecyclerView as two kinds of row, chosen by each item's
 * "item_view_type" field. setItems loads the list, and the remove, insert and update methods
 * change it. onItemMove reorders it while a row is dragged. Edit actions go to the IEditListener,
 * whose edit-mode flag decides whether tapping a song row reports an edit click or opens the
 * detail pager through MainActivity with the song rows and the tapped index. Song rows also get a
 * context menu offering Play Now, Play Next and Play Later, built only once the row's topic update
 * is downloaded.
 */
package com.miravo.clip.library.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.IEditListener;
import com.miravo.clip.library.view.IItemTouchHelperAdapter;
import com.miravo.clip.library.view.StreamSwitchingInfoCell;
import com.miravo.clip.library.view.StreamSwitchingSongCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.StreamTopicDownloader;
import com.miravo.library.utility.TopicUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistRecyclerViewAdapter extends
        RecyclerView.Adapter<PlaylistRecyclerViewAdapter.ViewHolder>
        implements IItemTouchHelperAdapter {

    /**
     * Values of the item_view_type field; an item whose field is missing or unreadable is treated
     * as VIEW_TYPE_INFO_CATEGORY by getItemViewType.
     */
    public static final int VIEW_TYPE_INFO_CATEGORY = 0;
    public static final int VIEW_TYPE_SONG = 1;

    private MainActivity mMainActivity;
    private IEditListener mEditListener;
    /**
     * Backs every adapter position; the click, touch and context-menu handlers read it when they
     * fire, not when the row was bound.
     */
    private ArrayList<JSONObject> mItems;

    public PlaylistRecyclerViewAdapter(MainActivity mainActivity, IEditListener editListener) {
        mItems = new ArrayList<>();

        mMainActivity = mainActivity;
        mEditListener = editListener;
    }

    /**
     * Clears first, so a null array leaves an empty list; if an element is not an object, copying
     * stops there and keeps the earlier items. The whole list is always re-notified.
     */
    public void setItems(JSONArray jsonArray) {
        mItems.clear();
        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++){
                    mItems.add(jsonArray.getJSONObject(i));
                }
            }
        } catch (Exception e){}
        notifyDataSetChanged();
    }

    /**
     * With createAction false the RecyclerView is not told, so the caller must notify it; an
     * out-of-range position throws IndexOutOfBoundsException.
     */
    public void removeItem(int position, boolean createAction) {
        mItems.remove(position);
        if (createAction)
            notifyItemRemoved(position);
    }

    public void removeItem(JSONObject item, boolean createAction) {
        // The index is taken before removal so the notified position is where the first matching
        // element sat.
        int position = mItems.indexOf(item);
        mItems.remove(item);
        if (createAction)
            notifyItemRemoved(position);
    }

    public void insertItem(int position, JSONObject item, boolean createAction) {
        mItems.add(position, item);
        if (createAction)
            notifyItemInserted(position);
    }

    /**
     * Removes and re-inserts at the same index without intermediate notifications, then sends one
     * notifyItemChanged if requested.
     */
    public void updateItem(int position, JSONObject item, boolean createAction) {
        removeItem(getItem(position),false);
        insertItem(position,item,false);
        if (createAction)
            notifyItemChanged(position);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = VIEW_TYPE_INFO_CATEGORY;
        // getInt throws for a missing or non-numeric field, and the catch keeps the default.
        try {viewType = mItems.get(position).getInt("item_view_type");}catch (Exception e){}
        return viewType;
    }

    @Override
    @NonNull
    public PlaylistRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Any value other than 0 gets a song cell, including unexpected view types.
        if (viewType == VIEW_TYPE_INFO_CATEGORY){
            return new ViewHolder(new StreamSwitchingInfoCell(mMainActivity));
        } else {
            return new ViewHolder(new StreamSwitchingSongCell(mMainActivity));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final PlaylistRecyclerViewAdapter.ViewHolder viewHolder, final int position) {
        View editButton;
        // Dispatches on the cell class that onCreateViewHolder chose for this holder.
        if (viewHolder.mView instanceof StreamSwitchingInfoCell) {
            ((StreamSwitchingInfoCell) viewHolder.mView).setLayout(mItems.get(position),mEditListener.editModeOn(), new Runnable() {
                @Override
                public void run() {
                    // Reads the adapter position when clicked, because the row may have moved
                    // since it was bound.
                    mEditListener.onEditAction(viewHolder.getAdapterPosition());
                }
            });
        } else if (viewHolder.mView instanceof StreamSwitchingSongCell){
            // setLayout returns the drag handle, or null when the cell shows none; upNext is asked
            // with the bind-time position.
            editButton = ((StreamSwitchingSongCell) viewHolder.mView).setLayout(mItems.get(position),mEditListener.editModeOn(), mEditListener.upNext(position));
            if (editButton != null)
                editButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // A touch-down on the handle starts the drag at once; other events are
                        // forwarded as a click. Returning false leaves the view's own handling in
                        // place.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            mEditListener.onEditStartDrag(viewHolder);
                        } else {
                            view.performClick();
                        }
                        return false;
                    }
                });
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mEditListener.editModeOn()){
                        mEditListener.onEditClick(viewHolder.getAdapterPosition(), false);
                    } else {
                        Bundle args = new Bundle();
                        // Collects only rows that are not info rows, and maps the tapped row to
                        // its index among them. Example: items [info, songA, info, songB] with
                        // position 3 tapped give confirmedSongs [songA, songB] and audio_position
                        // 1. Rows without item_view_type are skipped because getInt throws.
                        int actualAudioPosition = 0;
                        JSONArray confirmedSongs = new JSONArray();
                        for (int i = 0; i < mItems.size(); i++) {
                            try {
                                if (mItems.get(i).getInt("item_view_type") != VIEW_TYPE_INFO_CATEGORY) {

                                    if (i == viewHolder.getAdapterPosition())
                                        actualAudioPosition = confirmedSongs.length();
                                    confirmedSongs.put(mItems.get(i));

                                }
                            } catch (Exception e) {}
                        }
                        // The songs travel in the Bundle as one JSON string, so the receiving
                        // fragment must parse them back.
                        args.putString("confirmed_songs", confirmedSongs.toString());
                        args.putInt("audio_position", actualAudioPosition);
                        mMainActivity.displayStreamSwitchingDetailPagingFragment(args);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public JSONObject getItem(int position) {
        JSONObject item = null;
        try {item = mItems.get(position);} catch (Exception e) {}
        return item;
    }

    /**
     * Rebinds every non-info row whose audio_id equals audioId; rows that lack a readable
     * item_view_type are skipped by the catch.
     */
    public void notifyItemsChanged(String audioId){
        for (int i = 0; i < mItems.size(); i++){
            try {
                JSONObject item = mItems.get(i);
                if (item.getInt("item_view_type") != VIEW_TYPE_INFO_CATEGORY)
                    if (General.getText(item,"audio_id").equals(audioId))
                        notifyItemChanged(i);
            } catch (Exception e){}
        }
    }

    /**
     * Registers the context-menu listener once per holder, so the menu always looks up the item at
     * the holder's current adapter position.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ViewHolder(View view) {
            super(view);
            mView = view;
            mView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {

                    if (v instanceof StreamSwitchingSongCell) {
                        // Only song cells whose item type is not 0 get menu entries; others show
                        // an empty menu.
                        if (((StreamSwitchingSongCell) v).getItemType() != 0) {

                            JSONObject item = mItems.get(getAdapterPosition());

                            String audioId;
                            audioId = General.getText(item,"audio_id");
                            // Looks the topic update up with true first and falls back to false;
                            // entries are added only when one is found and marked downloaded.
                            TopicUpdate topicUpdate = StreamTopicDownloader.Get(audioId,true);
                            if (topicUpdate == null)
                                topicUpdate = StreamTopicDownloader.Get(audioId,false);

                            if (topicUpdate != null)
                                if (topicUpdate.mDownloaded) {

                                    final TopicUpdate finalTopicUpdate = topicUpdate;

                                    menu.setHeaderTitle(General.getText(item, "song_detail_track_name"));

                                    MenuItem playNow = menu.add("Play Now");
                                    playNow.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Play Now stores the topic update as JSON text in
                                            // LocalModel.
                                            LocalModel.setStreamNextTopicUpdate(finalTopicUpdate.toJSON().toString());
                                            return true;
                                        }
                                    });

                                    // Audio ids of rows already queued, meaning song rows with
                                    // item_type 0.
                                    List<String> audioIds = upNextIndex();

                                    // Play Next appears only if this audio id is not queued. Play
                                    // Later additionally needs a non-empty queue, so with an empty
                                    // queue only Play Now and Play Next show.
                                    if (!audioIds.contains(finalTopicUpdate.mAudioId)) {
                                        MenuItem playNext = menu.add("Play Next");
                                        playNext.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                // Play Next and Play Later both go through
                                                // onEditClick; only the boolean differs, true here
                                                // and false for Play Later.
                                                mEditListener.onEditClick(getAdapterPosition(), true);
                                                return true;
                                            }
                                        });
                                    }

                                    if (!audioIds.contains(finalTopicUpdate.mAudioId) && audioIds.size() > 0) {
                                        MenuItem playLater = menu.add("Play Later");
                                        playLater.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                mEditListener.onEditClick(getAdapterPosition(), false);
                                                return true;
                                            }
                                        });
                                    }
                                }
                        }
                    }
                }
            });
        }

        /**
         * Rows that lack item_view_type or item_type are skipped by the catch.
         */
        private List<String> upNextIndex(){
            List<String> audioIds = new ArrayList<>();
            for (int i = 0; i < mItems.size(); i++){
                try {
                    JSONObject item = mItems.get(i);
                    if (item.getInt("item_view_type") == PlaylistRecyclerViewAdapter.VIEW_TYPE_SONG)
                        if (item.getInt("item_type") == 0)
                            audioIds.add(General.getText(item, "audio_id"));
                } catch (Exception e){}
            }
            return audioIds;
        }
    }

    /**
     * Swapping neighbours one step at a time shifts the rows in between by one, matching a single
     * notifyItemMoved. Example: moving 1 to 3 in [a,b,c,d] gives [a,c,b,d] and then [a,c,d,b].
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mItems, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mItems, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        notifyItemRemoved(position);
    }

}
