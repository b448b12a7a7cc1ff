package com.miravo.clip.library.activity;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.mopub.mobileads.MoPubInterstitial;
import com.tritondigital.ads.SyncBannerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener, MoPubInterstitial.InterstitialAdListener, IClipStreamModelCallback, IClipStreamModelPostCallback, General.IFadeViewCallback, IFavoritesModelDeleteCallback, IFavoritesModelGetCallback, IFavoritesModelPostCallback, IFMRadioEventListener, LibraryActivity.IGeneralEditTextDialogCallback, IOnAirScheduleModelCallback, IPrerollModelCallback, General.ISlideViewCallback, ISummaryModelCallback, SkuDetailsResponseListener {
    private View mStreamingFragmentView;
    private View mAudioPlayerBarFragmentView;
    private View mPodcastFragmentView;
    private SyncBannerView mTritonSyncBannerView;
    private TabsView mProminentContentTabsView;
    private View mProminentContentView;

    private boolean mStreamingPlayerVisible = false;
    private boolean mStreamingButtonWasPressed = false;

    private Handler mStreamingPanelAutoCloseHandler = null;

    /**
     * Runs when a slide-down animation ends on one of the tracked views. The animation is cleared
     * first so that the margins set below decide where the view rests.
     */
    @Override
    public void onSlideViewDownEnd(View view) {
        try { General.Log.v(); } catch (Exception ignored) {}

        view.clearAnimation();

        if (view == mStreamingFragmentView) {
            // The streaming panel ends on screen with zero margins, and the flag records that it
            // is open.
            mStreamingPlayerVisible = true;
            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, 0, 0, 0);
            mStreamingFragmentView.requestLayout();
            mStreamingFragmentView.setVisibility(View.VISIBLE);
        } else if (view == mAudioPlayerBarFragmentView) {
            // The audio bar ends hidden and parked at a top margin of -90 pixels. The current
            // fragment is told only after the layout change is requested.
            mAudioPlayerBarFragmentView.setVisibility(View.INVISIBLE);
            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, (-90), 0, 0);
            mAudioPlayerBarFragmentView.requestLayout();

            IBaseFragment fragment = getCurrentFragment();
            if (fragment != null) fragment.audioPlayerBarVisibilityChanged();
        } else if (view == mPodcastFragmentView) {
            // The podcast view ends hidden and parked at a top margin of -400 pixels, then the
            // current fragment is told.
            mPodcastFragmentView.setVisibility(View.INVISIBLE);
            ((ViewGroup.MarginLayoutParams) mPodcastFragmentView.getLayoutParams()).setMargins(0, (-400), 0, 0);
            mPodcastFragmentView.requestLayout();

            IBaseFragment fragment = getCurrentFragment();
            if (fragment != null) fragment.podcastPlayerBarVisibilityChanged();
        } else if (view == mTritonSyncBannerView) {
            ((ViewGroup.MarginLayoutParams) mTritonSyncBannerView.getLayoutParams()).setMargins(0, 1, 0, 0);
            // The banner rests one pixel below its top edge rather than flush.
            mTritonSyncBannerView.requestLayout();
        } else if (view == mProminentContentTabsView) {
            ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams()).setMargins(0, 0, 0, 0);
            // This zero margin completes the animated path of displayProminentContentTabs, which
            // starts the tabs view at -140.
            mProminentContentTabsView.requestLayout();
        }
    }

    /**
     * Does nothing unless the tabs view exists and is visible. The animated path posts the slide
     * to the calling thread's queue, where it moves mProminentContentView up 140 over 250 ms.
     */
    public void hideProminentContentTabs(boolean animated) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null && this.mProminentContentTabsView.getVisibility() == View.VISIBLE) {
            if (animated) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        General.slideViewUp(MainActivity.this, MainActivity.this.mProminentContentView, 250L, 0.0F, 140.0F, false);
                    }
                });
            } else {
                mProminentContentTabsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when the tabs view is missing, already visible, or has no tabs, so an empty tab
     * bar is never shown. The animated path places the view 140 pixels above its slot, makes it
     * visible, then slides it down 140 over 500 ms. onSlideViewDownEnd resets the margin to 0 when
     * the slide ends.
     */
    public void displayProminentContentTabs(boolean animated) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null && this.mProminentContentTabsView.getVisibility() != View.VISIBLE && this.mProminentContentTabsView.getTabCount() > 0) {
            if (animated) {
                ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams()).setMargins(0, (-140), 0, 0);
                mProminentContentTabsView.requestLayout();
                mProminentContentTabsView.setVisibility(View.VISIBLE);

                General.slideViewDown(MainActivity.this, mProminentContentTabsView, 500L, 140.0F, false);
            } else {
                ((ViewGroup.MarginLayoutParams) mProminentContentTabsView.getLayoutParams()).setMargins(0, 0, 0, 0);
                mProminentContentTabsView.requestLayout();
                mProminentContentTabsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This and the other tab helpers do nothing when the tabs view has not been set.
     */
    public void setProminentContentTabSelectedColors(String backgroundColor, String textColor) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null) {
            mProminentContentTabsView.setTabSelectedColors(backgroundColor, textColor);
        }
    }

    public void setProminentContentTabUnselectedColors(String backgroundColor, String textColor) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null) {
            mProminentContentTabsView.setTabUnselectedColors(backgroundColor, textColor);
        }
    }

    public void prominentContentTabSelected(int index) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null) {
            mProminentContentTabsView.tabSelected(index);
        }
    }

    /**
     * Returns 0 when the tabs view does not exist, the same value as an existing view with no
     * tabs.
     */
    public int getProminentContentTabCount() {
        try { General.Log.v(); } catch (Exception ignored) {}

        return (this.mProminentContentTabsView == null ? 0 : mProminentContentTabsView.getTabCount());
    }

    public void clearProminentContentTabs() {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null) {
            mProminentContentTabsView.clearTabs();
        }
    }

    public void addProminentContentTab(boolean selected, String title, TabsView.ITabsCallbackInterface callbackInterface) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (this.mProminentContentTabsView != null) {
            mProminentContentTabsView.addTab(selected, title, callbackInterface);
        }
    }

    /**
     * Only a null fragment configures anything. For a non-null fragment this returns without
     * changes. With null, it installs the main custom bar on a white background, applies the
     * shared typeface to title and subtitle, and turns off the clip list, search, open external
     * and up actions.
     */
    private void configureActionBar(Fragment fragment) {
        try { General.Log.v(); } catch (Exception ignored) {}

        if (fragment == null) {
            ActionBar actionBar = this.getActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.getResources().getString(R.color.color_white))));

            actionBar.setCustomView(R.layout.main_action_bar);

            TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.title);
            titleTextView.setTypeface(LocalModel.getTypeface());

            TextView subTitleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.sub_title);
            subTitleTextView.setTypeface(LocalModel.getTypeface());

            this.setClipListActionEnabled(false);
            this.setSearchActionEnabled(false);
            this.setOpenExternalActionEnabled(false);
            this.setUpActionEnabled(false);

            // The bar is fully configured before being hidden, so its custom view exists even
            // while hidden.
            if (LocalModel.getIsStreamSwitchingApp()) {
                actionBar.hide();
            }
        }
    }

    /**
     * Both drawer transitions clear the streaming button flag and cancel pending what=0 messages
     * on the auto-close handler, then drop it. A streaming panel auto close queued before the
     * transition therefore cannot fire after it.
     */
    @Override
    protected void onMenuDrawerClosed() {
        try { General.Log.v(); } catch (Exception ignored) {}

        fragmentOnMenuDrawerClosed(getCurrentFragment());

        this.mStreamingButtonWasPressed = false;

        if (this.mStreamingPanelAutoCloseHandler != null) {
            this.mStreamingPanelAutoCloseHandler.removeMessages(0);
            this.mStreamingPanelAutoCloseHandler = null;
        }
    }

    @Override
    protected void onMenuDrawerOpened() {
        try { General.Log.v(); } catch (Exception ignored) {}

        IBaseFragment fragment = getCurrentFragment();
        // With no current fragment, no menu event is sent, but the flag and handler below are
        // still reset.
        if (fragment != null) {
            fragmentOnMenuDrawerOpened(fragment);

            String stationCode = null;
            // Station-feed fragments report the current feed station code. Podcast, portal,
            // station search and web view fragments report null.
            if (!(fragment instanceof PodcastFragment) && !(fragment instanceof PortalFragment) && !(fragment instanceof StationSearchFragment) && !(fragment instanceof WebViewFragment)) {
                stationCode = LocalModel.getFeedStationCode();
            }

            eventMenuOpen(stationCode, false);
        }

        this.mStreamingButtonWasPressed = false;

        if (this.mStreamingPanelAutoCloseHandler != null) {
            this.mStreamingPanelAutoCloseHandler.removeMessages(0);
            this.mStreamingPanelAutoCloseHandler = null;
        }
    }

    /**
     * Maps a "U+e6xx" code to its glyph string resource. Codes e600 to e637 and e63d to e663 are
     * mapped. e638 to e63c, upper-case hex and any other text give an empty string. The argument
     * must not be null, because equals is called on it.
     */
    private String getMenuIcon(String icon) {
        try { General.Log.v(); } catch (Exception ignored) {}

        return icon.equals("U+e600") ? this.getResources().getString(R.string.icon_opened) : icon.equals("U+e601") ? this.getResources().getString(R.string.icon_twitter) : icon.equals("U+e602") ? this.getResources().getString(R.string.icon_text) : icon.equals("U+e603") ? this.getResources().getString(R.string.icon_share) : icon.equals("U+e604") ? this.getResources().getString(R.string.icon_settings) : icon.equals("U+e605") ? this.getResources().getString(R.string.icon_search) : icon.equals("U+e606") ? this.getResources().getString(R.string.icon_privacy) : icon.equals("U+e607") ? this.getResources().getString(R.string.icon_phone) : icon.equals("U+e608") ? this.getResources().getString(R.string.icon_options) : icon.equals("U+e609") ? this.getResources().getString(R.string.icon_location) : icon.equals("U+e60a") ? this.getResources().getString(R.string.icon_like) : icon.equals("U+e60b") ? this.getResources().getString(R.string.icon_help) : icon.equals("U+e60c") ? this.getResources().getString(R.string.icon_hamburger) : icon.equals("U+e60d") ? this.getResources().getString(R.string.icon_facebook) : icon.equals("U+e60e") ? this.getResources().getString(R.string.icon_email) : icon.equals("U+e60f") ? this.getResources().getString(R.string.icon_dropbox) : icon.equals("U+e610") ? this.getResources().getString(R.string.icon_dislike) : icon.equals("U+e611") ? this.getResources().getString(R.string.icon_consumed) : icon.equals("U+e612") ? this.getResources().getString(R.string.icon_cliplogo) : icon.equals("U+e613") ? this.getResources().getString(R.string.icon_cliplist) : icon.equals("U+e614") ? this.getResources().getString(R.string.icon_chevron_right) : icon.equals("U+e615") ? this.getResources().getString(R.string.icon_alarm) : icon.equals("U+e616") ? this.getResources().getString(R.string.icon_account) : icon.equals("U+e617") ? this.getResources().getString(R.string.icon_plus_sign) : icon.equals("U+e618") ? this.getResources().getString(R.string.icon_down_arrow) : icon.equals("U+e619") ? this.getResources().getString(R.string.icon_browse_stations) : icon.equals("U+e61a") ? this.getResources().getString(R.string.icon_browse_pointer) : icon.equals("U+e61b") ? this.getResources().getString(R.string.icon_right_arrow) : icon.equals("U+e61c") ? this.getResources().getString(R.string.icon_stop) : icon.equals("U+e61d") ? this.getResources().getString(R.string.icon_play) : icon.equals("U+e61e") ? this.getResources().getString(R.string.icon_pause) : icon.equals("U+e61f") ? this.getResources().getString(R.string.icon_microphone) : icon.equals("U+e620") ? this.getResources().getString(R.string.icon_world) : icon.equals("U+e621") ? this.getResources().getString(R.string.icon_text_duplicate) : icon.equals("U+e622") ? this.getResources().getString(R.string.icon_calendar) : icon.equals("U+e623") ? this.getResources().getString(R.string.icon_videos) : icon.equals("U+e624") ? this.getResources().getString(R.string.icon_perks) : icon.equals("U+e625") ? this.getResources().getString(R.string.icon_rss) : icon.equals("U+e626") ? this.getResources().getString(R.string.icon_dislike_new) : icon.equals("U+e627") ? this.getResources().getString(R.string.icon_like_new) : icon.equals("U+e628") ? this.getResources().getString(R.string.icon_play_big) : icon.equals("U+e629") ? this.getResources().getString(R.string.icon_play_small) : icon.equals("U+e62a") ? this.getResources().getString(R.string.icon_stop_big) : icon.equals("U+e62b") ? this.getResources().getString(R.string.icon_stop_small) : icon.equals("U+e62c") ? this.getResources().getString(R.string.icon_chevron_left) : icon.equals("U+e62d") ? this.getResources().getString(R.string.icon_artist_feed) : icon.equals("U+e62e") ? this.getResources().getString(R.string.icon_alert) : icon.equals("U+e62f") ? this.getResources().getString(R.string.icon_favorite_off) : icon.equals("U+e630") ? this.getResources().getString(R.string.icon_favorite_on) : icon.equals("U+e631") ? this.getResources().getString(R.string.icon_play_broadcast) : icon.equals("U+e632") ? this.getResources().getString(R.string.icon_play_stream) : icon.equals("U+e633") ? this.getResources().getString(R.string.icon_stop_broadcast) : icon.equals("U+e634") ? this.getResources().getString(R.string.icon_stop_stream) : icon.equals("U+e635") ? this.getResources().getString(R.string.icon_contest) : icon.equals("U+e636") ? this.getResources().getString(R.string.icon_close) : icon.equals("U+e637") ? this.getResources().getString(R.string.icon_dj_feed) : icon.equals("U+e63d") ? this.getResources().getString(R.string.icon_podcast_resume) : icon.equals("U+e63e") ? this.getResources().getString(R.string.icon_checkbox_checked) : icon.equals("U+e63f") ? this.getResources().getString(R.string.icon_checkbox_unchecked) : icon.equals("U+e640") ? this.getResources().getString(R.string.icon_buy_now) : icon.equals("U+e641") ? this.getResources().getString(R.string.icon_speaker_on) : icon.equals("U+e642") ? this.getResources().getString(R.string.icon_speaker_off) : icon.equals("U+e643") ? this.getResources().getString(R.string.icon_list) : icon.equals("U+e644") ? this.getResources().getString(R.string.icon_star_full) : icon.equals("U+e645") ? this.getResources().getString(R.string.icon_filter) : icon.equals("U+e646") ? this.getResources().getString(R.string.icon_cliplist_2) : icon.equals("U+e647") ? this.getResources().getString(R.string.icon_hamburger_2) : icon.equals("U+e648") ? this.getResources().getString(R.string.icon_carrot_up) : icon.equals("U+e649") ? this.getResources().getString(R.string.icon_carrot_down) : icon.equals("U+e64a") ? this.getResources().getString(R.string.icon_music) : icon.equals("U+e64b") ? this.getResources().getString(R.string.icon_camera) : icon.equals("U+e64c") ? this.getResources().getString(R.string.icon_profile) : icon.equals("U+e64d") ? this.getResources().getString(R.string.icon_file_text) : icon.equals("U+e64e") ? this.getResources().getString(R.string.icon_folder_download) : icon.equals("U+e64f") ? this.getResources().getString(R.string.icon_cart) : icon.equals("U+e650") ? this.getResources().getString(R.string.icon_cancel_circle) : icon.equals("U+e651") ? this.getResources().getString(R.string.icon_play_2) : icon.equals("U+e652") ? this.getResources().getString(R.string.icon_stop_2) : icon.equals("U+e653") ? this.getResources().getString(R.string.icon_info) : icon.equals("U+e654") ? this.getResources().getString(R.string.icon_share_2) : icon.equals("U+e655") ? this.getResources().getString(R.string.icon_artist_feed_2) : icon.equals("U+e656") ? this.getResources().getString(R.string.icon_bookmark) : icon.equals("U+e657") ? this.getResources().getString(R.string.icon_close_2) : icon.equals("U+e658") ? this.getResources().getString(R.string.icon_dj_feed_2) : icon.equals("U+e659") ? this.getResources().getString(R.string.icon_heart) : icon.equals("U+e65a") ? this.getResources().getString(R.string.icon_more) : icon.equals("U+e65b") ? this.getResources().getString(R.string.icon_play_3) : icon.equals("U+e65c") ? this.getResources().getString(R.string.icon_stop_3) : icon.equals("U+e65d") ? this.getResources().getString(R.string.icon_calendar_2) : icon.equals("U+e65e") ? this.getResources().getString(R.string.icon_lyrics_2) : icon.equals("U+e65f") ? this.getResources().getString(R.string.icon_shows) : icon.equals("U+e660") ? this.getResources().getString(R.string.icon_lyrics) : icon.equals("U+e661") ? this.getResources().getString(R.string.icon_stop_4) : icon.equals("U+e662") ? this.getResources().getString(R.string.icon_bookmark_2) : icon.equals("U+e663") ? this.getResources().getString(R.string.icon_dj_feed_3) : "";

    }

    /**
     * Each kept entry is a ten-character zero-padded order, a colon, then the key, so a plain
     * string sort gives numeric order with ties broken by key. For example, order "42" on key
     * "abc" becomes "0000000042:abc" and sorts ahead of "0000000100:xyz". The key is the text
     * after the first colon.
     */
    private List<String> getMenuItemKeysSorted(JSONObject menuItemsJSON) { // keys sorted by zero-padded order value
        try { General.Log.v(); } catch (Exception ignored) {}

        List<String> menuItemKeysSortedList = new ArrayList<>();

        // A null or empty object yields an empty list, never null.
        if ((menuItemsJSON != null) && (menuItemsJSON.length() > 0)) {
            try {
                for (Iterator<?> i = menuItemsJSON.keys(); i.hasNext(); ) {
                    String marketId = (String) i.next();

                    JSONObject menuItemJSON = menuItemsJSON.getJSONObject(marketId);
                    if ((menuItemJSON != null) && (menuItemJSON.length() > 0)) {
                        String marketOrder = General.getText(menuItemJSON, "order");
                        // An order of ten or more characters has no room for padding, so that
                        // entry is left out of the list entirely.
                        if (marketOrder.length() < 10) {
                            char[] orderPrefix = new char[10 - marketOrder.length()];
                            Arrays.fill(orderPrefix, '0');
                            menuItemKeysSortedList.add(String.format("%s%s:%s", String.valueOf(orderPrefix), marketOrder, marketId));
                        }
                    }
                }

                // A JSONException thrown inside the loop skips this sort, so the returned list
                // then holds only the entries read so far, in key iteration order.
                Collections.sort(menuItemKeysSortedList);
            } catch (JSONException e) {
                try { General.Log.w(e.getMessage()); } catch (Exception ignored) {}
            }
        }

        return menuItemKeysSortedList;
    }

    /**
     * A menu entry counts as available only when it exists and is not the empty JSON object "{}".
     */
    private boolean getApplicationResourceAvailable(String menuItemName) {
        try { General.Log.v(); } catch (Exception ignored) {}

        String value = General.getText(LibraryFragment.resolveStationMenuJSON(), menuItemName, null);
        return ((value != null) && !value.equals("{}"));
    }

    /**
     * True only when the current fragment exists and is not a portal, and the current station's
     * feed_type upper-cases to "STATION", so "station" also passes. A missing station JSON or
     * feed_type gives false.
     */
    private boolean getApplicationResourceAlarmClockSupported() {
        try { General.Log.v(); } catch (Exception ignored) {}

        IBaseFragment fragment = getCurrentFragment();
        if ((fragment != null) && !(fragment instanceof PortalFragment)) {
            JSONObject stationJSON = LibraryFragment.resolveCurrentStationJSON();
            if (stationJSON != null) {
                String feedType = General.getText(stationJSON, "feed_type", null);
                return ((feedType != null) && !feedType.isEmpty() && feedType.toUpperCase().equals("STATION"));
            }
        }

        return false;
    }
}
