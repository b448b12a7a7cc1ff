/*
 * Shows one podcast show, with a header of thumbnail, subtitle, description, "more" link and
 * subscribe toggle above a list of its episodes. onCreateView inflates the layout, finds the
 * controls in initializeControls and then attaches listeners in initializeState. onViewCreated
 * runs loadPayload, which reads the fragment arguments, applies colors and text, and asks a
 * Podcast fetcher for the episodes. The episodes come back through the onPodcasts callback and
 * fill the list adapter. onEnable and onDisable come in pairs: they register and unregister the
 * adapter's receivers and the network and preference monitoring, and both track mEnabled. Playback
 * callbacks drive the main activity's audio service when the podcast_app resource reads true, and
 * otherwise open a detail fragment.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.adapter.PodcastEpisodesViewAdapter;
import com.miravo.clip.library.utility.IPodcastCallback;
import com.miravo.clip.library.utility.Podcast;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.PodcastEpisodeCell;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.PodcastDownloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Passed as this both to Podcast, which delivers results to onPodcasts, and to the episodes
 * adapter, so it acts as their IPodcastCallback.
 */
public class PodcastEpisodesFragment
extends BaseFragment
implements IPodcastCallback {
    private View mPodcastFragmentView;
    private ImageView mThumbnail;
    private TextView mSubtitle;
    private TextView mDescription;
    private TextView mMore;
    private TextView mSubscribeToggle;
    private TextView mEmptyView;
    private ListView mPodcastList;
    /**
     * Saved in onDisable from the live action bar and put back by configureActionBar, but only for
     * prominent content.
     */
    private int mActionBarDisplayOptions;
    /**
     * Stays null until the first onDisable. While it is null, configureActionBar leaves a
     * prominent-content action bar as the base class set it.
     */
    private View mActionBarCustomView;
    private TextView mActionBarTitle;
    /**
     * Owns the episode rows. loadPayload, onPodcasts and removeDownloads all read or rebuild its
     * contents.
     */
    private PodcastEpisodesViewAdapter mPodcastEpisodesListViewAdapter;
    private ProgressBar mProgressBar;
    private String mBackgroundColor;
    private String mTextColor;
    private String mTab;
    private String mShowID;
    private String mTitle;
    private String mStationFeedCode;
    private String mStationCallSign;
    private String mEpisodesURL;
    /**
     * Created on the first loadPayload that has an episodes URL, then reused when
     * onNetworkAvailable reloads.
     */
    private Podcast mPodcast;
    /**
     * Read from the podcastAdapterName resource in initializeControls and passed to every
     * fetchPodcasts call.
     */
    private String mPodcastClassName;
    /**
     * True from the end of onEnable until onDisable. The runnable posted by onEnable checks it
     * before touching the adapter.
     */
    private boolean mEnabled;
    /**
     * Set by onEnable and cleared for a moment by a list item click. It gates scroll-driven hiding
     * of the player bar, and it decides whether onEnable hides the audio bar for prominent
     * content.
     */
    private boolean mAlreadyEnabled;
    /**
     * Set by loadPayload when the "item" argument is non-blank and is not exactly "{}". It
     * switches the action bar, navigation menu and playback category to their prominent-content
     * paths.
     */
    private boolean mProminentContent;
    /**
     * Set only when the "item" argument is exactly "{}". That case leaves mProminentContent false.
     */
    private boolean mEmptyProminentContent;
    /**
     * These three hold the onScroll arguments from the previous call. They start at -1, so the
     * first scroll event compares against no real position.
     */
    private int mPriorFirstVisibleItem;
    private int mPriorVisibleItemCount;
    private int mPriorTotalItemCount;
    private Handler mAutomaticPodcastPlayBarHandler;
    /**
     * True while the scroll listener has hidden the podcast player bar. onEnable and
     * canShowPodcastPlayerBar reset it, and the next upward scroll does too.
     */
    private boolean mPodcastBarAutomaticallyHidden;

    /**
     * Attaches the bundle as the fragment arguments. loadPayload reads them later, and may also
     * write into them.
     */
    public static PodcastEpisodesFragment create(Bundle argument) {
        try {
            // Logging sits inside its own try so that any exception it throws is swallowed and the
            // method carries on.
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        PodcastEpisodesFragment fragment = new PodcastEpisodesFragment();
        fragment.setArguments(argument);
        return fragment;
    }

    /**
     * Every reference starts null and every flag false. The three prior-scroll positions start at
     * -1 because onScroll compares them before it first stores real values.
     */
    public PodcastEpisodesFragment() {
        this.mBackgroundColor = null;
        this.mTextColor = null;
        this.mTab = null;
        this.mShowID = null;
        this.mTitle = null;
        this.mStationFeedCode = null;
        this.mStationCallSign = null;
        this.mEpisodesURL = null;
        this.mPodcast = null;
        this.mPodcastClassName = null;
        this.mEnabled = false;
        this.mAlreadyEnabled = false;
        this.mProminentContent = false;
        this.mEmptyProminentContent = false;
        this.mActionBarDisplayOptions = 0;
        this.mActionBarCustomView = null;
        this.mPriorFirstVisibleItem = -1;
        this.mPriorVisibleItemCount = -1;
        this.mPriorTotalItemCount = -1;
        this.mAutomaticPodcastPlayBarHandler = null;
        this.mPodcastBarAutomaticallyHidden = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // initializeControls has to run before initializeState, because the listeners attach to
        // the views and adapter that initializeControls finds and creates. Both run before
        // onViewCreated, because loadPayload writes to those same views.
        this.mPodcastFragmentView = inflater.inflate(R.layout.podcast_episodes_fragment, container, false);
        this.initializeControls();
        this.initializeState();
        return this.mPodcastFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // loadPayload runs before onEnable so that mProminentContent is already set when onEnable
        // chooses how to treat the audio bar and the action bar.
        this.loadPayload();
        this.onEnable();
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // This amounts to "not prominent, or already enabled". The audio bar therefore stays
        // visible only on the first enable of prominent content, or when an item click has left
        // mAlreadyEnabled false.
        if (!this.mProminentContent || this.mProminentContent && this.mAlreadyEnabled) {
            this.hideAudioPlayerBar();
        }
        // Shows the podcast bar again and clears the auto-hidden flag, so the scroll listener
        // starts out in the shown state.
        this.restorePodcastPlayerBar();
        this.mPodcastBarAutomaticallyHidden = false;
        this.configureActionBar();
        this.configureNavigationMenu();
        // Registering the receivers is deferred to a later message, and mEnabled is set true below
        // before that message runs. If onDisable runs first, the check skips registration, so
        // there is nothing left that unregister would miss.
        new Handler().post(new Runnable(){

            @Override
            public void run() {
                if (!PodcastEpisodesFragment.this.mEnabled) {
                    return;
                }
                PodcastEpisodesFragment.this.mPodcastEpisodesListViewAdapter.registerBroadcastRecievers();
                PodcastEpisodesFragment.this.mPodcastEpisodesListViewAdapter.notifyDataSetChanged();
            }
        });
        this.startMonitoringNetworkConnectivity();
        this.startMonitoringAppPreferences();
        this.mEnabled = true;
        this.mAlreadyEnabled = true;
    }

    public boolean isEnabled() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        return this.mEnabled;
    }

    public boolean isProminentContent() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        return this.mProminentContent;
    }

    public boolean isEmptyProminentContent() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        return this.mEmptyProminentContent;
    }

    @Override
    public void onDisable() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Captures the current action bar options and custom view before the next screen changes
        // them, so a later configureActionBar can put them back for prominent content.
        this.mActionBarDisplayOptions = this.getActionbar().getDisplayOptions();
        this.mActionBarCustomView = this.getActionbar().getCustomView();
        // Undoes the registration that onEnable posted. The monitoring stopped below matches what
        // onEnable started.
        this.mPodcastEpisodesListViewAdapter.unregisterBroadcastRecievers();
        this.stopMonitoringNetworkConnectivity();
        this.stopMonitoringAppPreferences();
        this.getMainActivity().flushPodcastEpisodeImpressions();
        this.mEnabled = false;
    }

    @Override
    public boolean canShowPodcastPlayerBar() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Always allows the player bar. It clears the auto-hidden flag so that onScroll does not
        // treat the bar as hidden by scrolling.
        this.mPodcastBarAutomaticallyHidden = false;
        return true;
    }

    private void loadPayload() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Runs on every onViewCreated, and again from onNetworkAvailable whenever the adapter is
        // empty. With null arguments it does nothing at all, and the list gets no empty view.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String item = bundle.getString("item");
            if (item != null) {
                // "{}" marks empty prominent content. Any other non-blank "item" is parsed as
                // JSON, and each top-level key is copied into the argument bundle as a string,
                // replacing any argument of the same name. For example, {"title":"Morning"} makes
                // the lookup below see title "Morning". A parse failure is swallowed, and keys
                // copied before the failure stay.
                if (item.equals("{}")) {
                    this.mEmptyProminentContent = true;
                } else if (item.trim().length() > 0) {
                    this.mProminentContent = true;
                    try {
                        JSONObject object = new JSONObject(item);
                        Iterator<?> keys = object.keys();
                        while (keys.hasNext()) {
                            String key = (String)keys.next();
                            String value = object.getString(key);
                            bundle.putString(key, value);
                        }
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                }
            }
            // Colors may arrive without a leading '#'. "FF8800" becomes "#FF8800" before it
            // reaches Color.parseColor. The background color goes both to the root view and to the
            // adapter for its rows.
            if ((item = bundle.getString("background_color")) != null && item.trim().length() > 0) {
                if (!item.contains("#")) {
                    item = String.format("#%s", item);
                }
                this.mBackgroundColor = item;
                this.mPodcastFragmentView.setBackground(new ColorDrawable(Color.parseColor(this.mBackgroundColor)));
                this.mPodcastEpisodesListViewAdapter.setBackgroundColor(this.mBackgroundColor);
            }
            // The text color is stored here, before the subtitle, description and toggle are
            // handled below, so all three pick it up.
            if ((item = bundle.getString("text_color")) != null && item.trim().length() > 0) {
                if (!item.contains("#")) {
                    item = String.format("#%s", item);
                }
                this.mTextColor = item;
                this.mPodcastEpisodesListViewAdapter.setTextColor(this.mTextColor);
            }
            item = bundle.getString("tab");
            // A tab name is kept only when the argument is non-empty. Otherwise mTab keeps its
            // previous value, null on a first load.
            if (!TextUtils.isEmpty(item) && item != null) {
                this.mTab = item;
            }
            item = bundle.getString("show_id");
            if (!TextUtils.isEmpty(item)) {
                this.mShowID = item;
                this.mPodcastEpisodesListViewAdapter.setShowId(this.mShowID);
            }
            item = bundle.getString("title");
            // Falls back to "Podcasts" when no title is given. The title feeds the action bar,
            // each episode's feed category and the subscription event.
            this.mTitle = !TextUtils.isEmpty(item) ? item : "Podcasts";
            if (!TextUtils.isEmpty(item = bundle.getString("subtitle"))) {
                this.mSubtitle.setText(item);
                if (this.mTextColor != null) {
                    this.mSubtitle.setTextColor(Color.parseColor(this.mTextColor));
                }
            } else {
                this.mSubtitle.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(item = bundle.getString("description"))) {
                this.mDescription.setText(General.cleanText(item));
                if (this.mTextColor != null) {
                    this.mDescription.setTextColor(Color.parseColor(this.mTextColor));
                }
                // The description gets 5 lines when a subtitle is also shown and 8 lines when it
                // stands alone.
                if (!TextUtils.isEmpty(item = bundle.getString("subtitle"))) {
                    this.mDescription.setMaxLines(5);
                } else {
                    this.mDescription.setMaxLines(8);
                }
                try {
                    // The "more" link becomes visible only when the podcast_app resource string
                    // reads "true". If that resource lookup fails, the exception is swallowed and
                    // the link stays invisible.
                    if (Boolean.valueOf(this.getResources().getString(R.string.podcast_app)).booleanValue()) {
                        this.mMore.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception exception) {
                    // empty catch block
                }
            } else {
                this.mDescription.setVisibility(View.GONE);
            }
            if (this.mTextColor != null) {
                this.mSubscribeToggle.setTextColor(Color.parseColor(this.mTextColor));
            }
            // The thumbnail is requested at 360 by 360 straight into mThumbnail. Nothing is done
            // when image_url is absent.
            if ((item = bundle.getString("image_url")) != null) {
                LocalModel.getSharedImageManager().download(item, 360, 360, this.mThumbnail, null, null);
            }
            this.mStationFeedCode = bundle.getString("station_feed_code");
            this.mEpisodesURL = bundle.getString("episodes_url");
            // With an episodes URL, the progress bar shows until onPodcasts hides it. The existing
            // Podcast is reused on a reload. Without a URL, no fetch happens and the list shows
            // its empty view.
            if (this.mEpisodesURL != null) {
                Podcast podcast;
                this.mProgressBar.setVisibility(View.VISIBLE);
                if (this.mPodcast == null) {
                    podcast = new Podcast(this);
                } else {
                    podcast = this.mPodcast;
                }
                this.mPodcast = podcast;
                podcast.fetchPodcasts(this.getActivity().getBaseContext(), this.mPodcastClassName, this.mEpisodesURL);
                this.mStationCallSign = bundle.getString("station_call_sign");
                // A tag of 1 marks the toggle as subscribed and goes with the icon_less glyph. The
                // cached state is checked only when both the episodes URL and the station call
                // sign are present.
                if (this.mStationCallSign != null && this.getCachedPodcastShowSubscribed(this.mEpisodesURL, this.mStationCallSign)) {
                    this.mSubscribeToggle.setTag(1);
                    this.mSubscribeToggle.setText(this.getMainActivity().getResources().getString(R.string.icon_less));
                }
                this.mPodcastEpisodesListViewAdapter.setShowUrl(this.mEpisodesURL);
            } else {
                this.mPodcastList.setEmptyView(this.mEmptyView);
            }
        }
    }

    private void initializeControls() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        this.mThumbnail = (ImageView)this.mPodcastFragmentView.findViewById(R.id.thumbnail);
        this.mSubtitle = (TextView)this.mPodcastFragmentView.findViewById(R.id.subtitle);
        this.mSubtitle.setTypeface(LocalModel.getTypefaceBold());
        this.mSubtitle.setSelected(true);
        this.mDescription = (TextView)this.mPodcastFragmentView.findViewById(R.id.description);
        this.mDescription.setTypeface(LocalModel.getTypeface());
        this.mDescription.setSelected(true);
        this.mSubscribeToggle = (TextView)this.mPodcastFragmentView.findViewById(R.id.subscribe_toggle);
        this.mSubscribeToggle.setTypeface(LocalModel.getClipAppTypeface());
        // The toggle starts unsubscribed (tag 0, icon_more) and invisible. onPodcasts shows it
        // only for a portal app with podcasts enabled.
        this.mSubscribeToggle.setTag(0);
        this.mSubscribeToggle.setText(this.getMainActivity().getResources().getString(R.string.icon_more));
        this.mSubscribeToggle.setTextSize(40.0f);
        this.mSubscribeToggle.setVisibility(View.INVISIBLE);
        this.mMore = (TextView)this.mPodcastFragmentView.findViewById(R.id.more);
        this.mMore.setTypeface(LocalModel.getTypeface());
        // Wraps the layout's existing text in bold and underline markup through Html.fromHtml.
        this.mMore.setText(Html.fromHtml(String.format("<b><u>%s</u></b>", this.mMore.getText())));
        this.mMore.setVisibility(View.INVISIBLE);
        // The adapter is built before the list exists and is handed to it a few lines below.
        this.mPodcastEpisodesListViewAdapter = new PodcastEpisodesViewAdapter(this.getMainActivity(), R.id.podcastlist, this);
        try {
            if (Boolean.valueOf(this.getResources().getString(R.string.podcast_app)).booleanValue()) {
                this.mPodcastEpisodesListViewAdapter.setDownloadsView(true);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // A transparent, invisible footer still takes up layout space at the end of the list. It
        // also counts toward the totalItemCount seen by onScroll, but not toward the adapter's
        // getCount.
        ImageView footerView = new ImageView(this.getMainActivity());
        footerView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.empty_footer));
        footerView.setAlpha(0);
        footerView.setVisibility(View.INVISIBLE);
        this.mPodcastList = (ListView)this.mPodcastFragmentView.findViewById(R.id.podcastlist);
        this.mPodcastList.setFooterDividersEnabled(false);
        this.mPodcastList.addFooterView(footerView);
        // The divider color is read from a color resource as a string and then parsed, which gives
        // a one-pixel line between rows.
        this.mPodcastList.setDivider(new ColorDrawable(Color.parseColor(this.getMainActivity().getResources().getString(R.color.color_light_gray))));
        this.mPodcastList.setDividerHeight(1);
        this.mPodcastList.setAdapter(this.mPodcastEpisodesListViewAdapter);
        this.mEmptyView = (TextView)this.mPodcastFragmentView.findViewById(R.id.empty);
        this.mEmptyView.setText(this.getResources().getString(R.string.general_warning_no_podcast_episodes));
        // The empty view stays invisible until loadPayload or onPodcasts attaches it to the list
        // with setEmptyView.
        this.mEmptyView.setVisibility(View.INVISIBLE);
        this.mProgressBar = (ProgressBar)this.mPodcastFragmentView.findViewById(R.id.progress_bar);
        // Read once and reused by every fetch in loadPayload.
        this.mPodcastClassName = this.getActivity().getBaseContext().getResources().getString(R.string.podcastAdapterName);
    }

    private void initializeState() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Tag 1 means subscribed, so a tap unsubscribes, and tag 0 subscribes. On SDK 21 and
        // above, unsubscribing first asks for confirmation and also removes downloads. Below 21 it
        // unsubscribes at once and leaves downloads in place. Any exception is logged and the
        // toggle is left as it was.
        this.mSubscribeToggle.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                try {
                    General.Log.v();
                }
                catch (Exception exception) {
                    // empty catch block
                }
                try {
                    if (view.isHapticFeedbackEnabled()) {
                        view.performHapticFeedback(1);
                    }
                    if (((Integer)PodcastEpisodesFragment.this.mSubscribeToggle.getTag()).intValue() == 1) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            // The message inserts the quoted action bar title when there is one.
                            // For prominent content mActionBarTitle may never have been set, and
                            // then an empty string is inserted.
                            PodcastEpisodesFragment.this.getMainActivity().onGeneralDialog(false, null, PodcastEpisodesFragment.this.getResources().getString(R.string.general_warning_remove_podcast_show), String.format(PodcastEpisodesFragment.this.getResources().getString(R.string.general_warning_remove_podcast_show_message), PodcastEpisodesFragment.this.mActionBarTitle != null && PodcastEpisodesFragment.this.mActionBarTitle.getText().length() > 0 ? " \"" + PodcastEpisodesFragment.this.mActionBarTitle.getText() + "\"" : ""), null, PodcastEpisodesFragment.this.getResources().getString(R.string.action_remove_show), true, true, new View.OnClickListener(){

                                @Override
                                public void onClick(View view) {
                                    try {
                                        General.Log.v();
                                    }
                                    catch (Exception exception) {
                                        // empty catch block
                                    }
                                    // The busy view goes up, the unsubscribe and download removal
                                    // run 500 ms later, and the busy view comes down 500 ms after
                                    // that, about one second in total.
                                    BusyView.Show(PodcastEpisodesFragment.this.getMainActivity(), true, null);
                                    new Handler().postDelayed(new Runnable(){

                                        @Override
                                        public void run() {
                                            PodcastEpisodesFragment.this.setPodcastShowSubscribed(false, true);
                                            PodcastEpisodesFragment.this.removeDownloads();
                                            new Handler().postDelayed(new Runnable(){

                                                @Override
                                                public void run() {
                                                    BusyView.Hide();
                                                }
                                            }, 500L);
                                        }
                                    }, 500L);
                                }
                            }, PodcastEpisodesFragment.this.getResources().getString(R.string.action_cancel), new View.OnClickListener(){

                                // Cancelling only logs and leaves the subscription unchanged.
                                @Override
                                public void onClick(View view) {
                                    try {
                                        General.Log.v();
                                    }
                                    catch (Exception exception) {
                                        // empty catch block
                                    }
                                }
                            });
                        } else {
                            PodcastEpisodesFragment.this.setPodcastShowSubscribed(false, true);
                        }
                    } else {
                        PodcastEpisodesFragment.this.setPodcastShowSubscribed(true, true);
                    }
                }
                catch (Exception exception) {
                    try {
                        General.Log.w(exception.getMessage());
                    }
                    catch (Exception exception2) {}
                }
            }
        });
        // Opens the full description in a scrollable text screen, with the subtitle as its bold
        // title and a space appended to the text.
        this.mMore.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                try {
                    General.Log.v();
                }
                catch (Exception exception) {
                    // empty catch block
                }
                Bundle bundle = new Bundle();
                bundle.putString("title", PodcastEpisodesFragment.this.mSubtitle.getText().toString());
                bundle.putBoolean("title_bold", true);
                bundle.putString("text", PodcastEpisodesFragment.this.mDescription.getText().toString() + " ");
                PodcastEpisodesFragment.this.getMainActivity().displayScrollableTextFragment(bundle, false);
            }
        });
        // Clearing mAlreadyEnabled stops onScroll from toggling the player bar while toggleExtras
        // changes a row's size. A click on the footer fails the PodcastEpisodeCell cast, gets
        // logged, and returns early.
        this.mPodcastList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    General.Log.v();
                }
                catch (Exception exception) {
                    // empty catch block
                }
                try {
                    PodcastEpisodesFragment.this.mAlreadyEnabled = false;
                    PodcastEpisodesFragment.this.mPodcastEpisodesListViewAdapter.toggleExtras((PodcastEpisodeCell)view);
                    PodcastEpisodesFragment.this.mPodcastEpisodesListViewAdapter.notifyDataSetChanged();
                }
                catch (Exception exception) {
                    try {
                        General.Log.w(exception.getMessage());
                    }
                    catch (Exception exception2) {}
                    return;
                }
                // Only the podcast app turns scroll handling back on, and it does so on the next
                // message, after the relayout. In other builds the flag stays false until the next
                // onEnable.
                try {
                    if (Boolean.valueOf(PodcastEpisodesFragment.this.getResources().getString(R.string.podcast_app)).booleanValue()) {
                        new Handler().post(new Runnable(){

                            @Override
                            public void run() {
                                PodcastEpisodesFragment.this.mAlreadyEnabled = true;
                            }
                        });
                    }
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }

        });
        try {
            // The scroll listener is installed only in the podcast app build.
            if (Boolean.valueOf(this.getResources().getString(R.string.podcast_app)).booleanValue()) {
                this.mPodcastList.setOnScrollListener(new AbsListView.OnScrollListener(){

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    // Hides the podcast player bar while scrolling down and restores it when scrolling back up
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Nothing happens until onEnable has run, or while every row fits on
                        // screen. The bar comes back when the first visible index drops (5 then
                        // 3), or holds while fewer rows are visible. It hides when the index rises
                        // (3 then 5), or holds while more rows are visible and the previous pass
                        // did not show every row.
                        if (PodcastEpisodesFragment.this.mAlreadyEnabled && visibleItemCount != totalItemCount) {
                            if (PodcastEpisodesFragment.this.mPodcastBarAutomaticallyHidden && (PodcastEpisodesFragment.this.mPriorFirstVisibleItem > firstVisibleItem || PodcastEpisodesFragment.this.mPriorFirstVisibleItem == firstVisibleItem && PodcastEpisodesFragment.this.mPriorVisibleItemCount > visibleItemCount)) {
                                PodcastEpisodesFragment.this.restorePodcastPlayerBar();
                                PodcastEpisodesFragment.this.mPodcastBarAutomaticallyHidden = false;
                            } else if (!PodcastEpisodesFragment.this.mPodcastBarAutomaticallyHidden && (PodcastEpisodesFragment.this.mPriorFirstVisibleItem < firstVisibleItem || PodcastEpisodesFragment.this.mPriorFirstVisibleItem == firstVisibleItem && PodcastEpisodesFragment.this.mPriorVisibleItemCount < visibleItemCount && PodcastEpisodesFragment.this.mPriorVisibleItemCount != PodcastEpisodesFragment.this.mPriorTotalItemCount)) {
                                PodcastEpisodesFragment.this.hidePodcastPlayerBar();
                                PodcastEpisodesFragment.this.mPodcastBarAutomaticallyHidden = true;
                            }
                        }
                        // The previous position is stored on every call, gated or not, so the next
                        // comparison always measures from the last event.
                        PodcastEpisodesFragment.this.mPriorFirstVisibleItem = firstVisibleItem;
                        PodcastEpisodesFragment.this.mPriorVisibleItemCount = visibleItemCount;
                        PodcastEpisodesFragment.this.mPriorTotalItemCount = totalItemCount;
                    }

                });
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    public String getTabName() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        return this.mTab;
    }

    /**
     * Does nothing unless both the episodes URL and the call sign are known. Otherwise it writes
     * the cached state, sets the toggle's tag and glyph, and, when eventful, reports the change as
     * an event.
     */
    @Override
    public void setPodcastShowSubscribed(boolean subscribed, boolean eventful) {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        if (this.mEpisodesURL != null && this.mStationCallSign != null) {
            this.setCachePodcastShowState(this.mEpisodesURL, this.mStationCallSign, subscribed);
            if (subscribed) {
                this.mSubscribeToggle.setTag(1);
                this.mSubscribeToggle.setText(this.getMainActivity().getResources().getString(R.string.icon_less));
                if (eventful) {
                    this.subscribeToggleChanged(this.getString(R.string.mobileEventsPodcastShowSubscribe));
                }
            } else {
                this.mSubscribeToggle.setTag(0);
                this.mSubscribeToggle.setText(this.getMainActivity().getResources().getString(R.string.icon_more));
                if (eventful) {
                    this.subscribeToggleChanged(this.getString(R.string.mobileEventsPodcastShowUnsubscribe));
                }
            }
        }
    }

    /**
     * The argument is an event path string resource. It is resolved against the events host and
     * posted with a body of {"show": title, "show_url": episodes URL}. The post is deferred to a
     * later message, and any failure is swallowed.
     */
    private void subscribeToggleChanged(final String url) {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        new Handler().post(new Runnable(){

            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("show", PodcastEpisodesFragment.this.mTitle);
                    object.put("show_url", PodcastEpisodesFragment.this.mEpisodesURL);
                    new EventModelAdapter(null).post(LibraryActivity.resolveMAMSAppEventsHost(url), object.toString());
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
        });
    }

    /**
     * Walks the adapter's rows only, which leaves out the footer, and removes the download for
     * each row that has a non-empty EPISODE_URL value. Rows that are null or have no URL are
     * skipped.
     */
    private void removeDownloads() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        for (int i = 0; i < this.mPodcastEpisodesListViewAdapter.getCount(); ++i) {
            String mediaUrl;
            JSONObject object = this.mPodcastEpisodesListViewAdapter.getItem(i);
            if (object == null || TextUtils.isEmpty(mediaUrl = General.getText(object, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"))) continue;
            PodcastDownloader.removeDownload(mediaUrl, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
        }
        this.mPodcastEpisodesListViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayPodcast(final String showId, String category, final String feedCode, final String showTitle, final String title, String description, final String image, final String pubdate, final String url, final String showUrl) {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // In the podcast app, playback starts 500 ms after the busy view goes up.
        // onAppPreferencesChanged hides that busy view once the player mode changes to anything
        // but stopped. The return skips the detail screen below, and a failed resource lookup
        // falls through to it.
        try {
            if (Boolean.valueOf(this.getResources().getString(R.string.podcast_app)).booleanValue()) {
                BusyView.Show(this.getMainActivity(), true, null);
                final String _category = category;
                new Handler().postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        // For prominent content the subtitle text replaces the episode's own
                        // category. The same rule is applied to the detail bundle below.
                        PodcastEpisodesFragment.this.getMainActivity().startPodcast(url, showUrl, showId, PodcastEpisodesFragment.this.mProminentContent ? PodcastEpisodesFragment.this.mSubtitle.getText().toString() : _category, feedCode, showTitle, title, pubdate, image);
                    }
                }, 500L);
                return;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        Bundle bundle = new Bundle();
        if (this.mProminentContent) {
            // For prominent content the detail screen gets "item" set to "{}", the same marker
            // that loadPayload treats as empty prominent content.
            bundle.putString("item", new JSONObject().toString());
        }
        bundle.putString("show_id", showId);
        bundle.putString("category", this.mProminentContent ? this.mSubtitle.getText().toString() : category);
        bundle.putString("feed_code", feedCode);
        bundle.putString("title", showTitle);
        bundle.putString("subtitle", title);
        bundle.putString("description", description);
        bundle.putString("image", image);
        bundle.putString("pubdate", pubdate);
        bundle.putString("url", url);
        bundle.putString("show_url", showUrl);
        // The show's colors are passed on only if loadPayload set them, so the detail screen can
        // match them.
        if (this.mBackgroundColor != null) {
            bundle.putString("background_color", this.mBackgroundColor);
        }
        if (this.mTextColor != null) {
            bundle.putString("text_color", this.mTextColor);
        }
        this.getMainActivity().displayPodcastDetailFragment(bundle);
    }

    @Override
    public void onPausePodcast() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Pause, resume and stop act only in the podcast app. Elsewhere, and when the resource
        // lookup fails, they do nothing.
        try {
            if (Boolean.valueOf(this.getResources().getString(R.string.podcast_app)).booleanValue()) {
                this.getMainActivity().pauseAudioService();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    @Override
    public void onResumePodcast() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        try {
            if (Boolean.valueOf(this.getResources().getString(R.string.podcast_app)).booleanValue()) {
                this.getMainActivity().resumeAudioService();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    @Override
    public void onStopPodcast() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        try {
            if (Boolean.valueOf(this.getResources().getString(R.string.podcast_app)).booleanValue()) {
                this.getMainActivity().stopPodcast();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Category results are ignored, since this screen lists episodes only.
     */
    @Override
    public void onCategories(Vector<JSONObject> items) {
    }

    @Override
    public void onPodcasts(Vector<JSONObject> items) {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Each result replaces the list completely. Every episode is tagged with this show's title
        // as its feed category and with the station feed code before it is added.
        this.mPodcastEpisodesListViewAdapter.clear();
        if (items != null && items.size() > 0) {
            for (JSONObject item : items) {
                try {
                    item.put("com.miravo.clip.library.adapter.PodcastAdapter.FEED_CATEGORY", this.mTitle);
                    item.put("com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE", this.mStationFeedCode);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                this.mPodcastEpisodesListViewAdapter.add(item);
            }
        } else {
            this.mPodcastList.setEmptyView(this.mEmptyView);
            if (!LocalModel.isNetworkConnected()) {
                this.getMainActivity().onGeneralConnectionErrorDialog();
            }
        }
        this.mPodcastEpisodesListViewAdapter.notifyDataSetChanged();
        // The subscribe toggle becomes visible only when the app is a portal app and the
        // podcasts-enabled setting parses to true. In any case the progress bar from loadPayload
        // is hidden.
        if (LocalModel.getIsPortalApp() && Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled())) {
            this.mSubscribeToggle.setVisibility(View.VISIBLE);
        }
        this.mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAppPreferencesChanged(String key, String value) {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Only the player mode key matters. Any mode other than stopped, or a null value, hides
        // the busy view. The list is then refreshed on a later message, so the rows can show the
        // new player state.
        if (key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE")) {
            if (value != null && !value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED")) {
                BusyView.Hide();
            }
            new Handler().post(new Runnable(){

                @Override
                public void run() {
                    PodcastEpisodesFragment.this.mPodcastEpisodesListViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onNetworkAvailable() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Retries loading only when no episodes are shown yet. This re-runs all of loadPayload,
        // including the JSON merge and the fetch.
        if (this.mPodcastEpisodesListViewAdapter.getCount() == 0) {
            this.loadPayload();
        }
    }

    @Override
    protected void onNetworkUnvailable() {
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Prominent content gets back the action bar options and custom view saved by onDisable,
        // if any were saved. Other content gets a custom title bar with a white or
        // argument-colored background, and dark gray text unless a text color was given.
        if (this.mProminentContent) {
            if (this.mActionBarCustomView != null) {
                this.getActionbar().setDisplayOptions(this.mActionBarDisplayOptions);
                this.getActionbar().setCustomView(this.mActionBarCustomView);
            }
        } else {
            this.getActionbar().setDisplayOptions(22);
            this.getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.getMainActivity().getResources().getString(R.color.color_white))));
            this.getActionbar().setCustomView(R.layout.podcast_episodes_action_bar);
            this.mActionBarTitle = (TextView)this.getActionbar().getCustomView().findViewById(R.id.title);
            this.mActionBarTitle.setTypeface(LocalModel.getTypefaceBold());
            this.mActionBarTitle.setText(this.mTitle);
            this.mActionBarTitle.setSelected(true);
            if (this.mBackgroundColor != null) {
                this.getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.mBackgroundColor)));
                this.mActionBarTitle.setBackground(new ColorDrawable(Color.parseColor(this.mBackgroundColor)));
            }
            if (this.mTextColor != null) {
                this.mActionBarTitle.setTextColor(Color.parseColor(this.mTextColor));
            } else {
                this.mActionBarTitle.setTextColor(this.getResources().getColor(R.color.color_dark_gray));
            }
        }
        // Each of these actions is turned off on both paths, and the bar is always shown at the
        // end.
        this.getMainActivity().setClipListActionEnabled(false);
        this.getMainActivity().setSearchActionEnabled(false);
        this.getMainActivity().setOpenExternalActionEnabled(false);
        this.getMainActivity().setUpActionEnabled(false);
        this.getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        this.getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
        this.getActionbar().show();
    }

    @Override
    protected void configureNavigationMenu() {
        try {
            General.Log.v();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Prominent content uses the feed screen's shared navigation menu. Otherwise the menu is
        // given an empty list of items.
        if (this.mProminentContent) {
            FeedFragment.configureNavigationMenu(this.getMainActivity(), false);
        } else {
            ArrayList<MenuDrawerItem> items = new ArrayList<>();
            this.getMainActivity().configureNavigationMenu(items);
        }
    }
}
