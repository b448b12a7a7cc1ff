package com.miravo.clip.library.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AnnouncementFragment;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.CatalogFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.LocationFragment;
import com.miravo.clip.library.fragment.LyricsFragment;
import com.miravo.clip.library.fragment.NotDetectedFragment;
import com.miravo.clip.library.fragment.OnAirPagingFragment;
import com.miravo.clip.library.fragment.PodcastCategoryFragment;
import com.miravo.clip.library.fragment.PodcastDetailFragment;
import com.miravo.clip.library.fragment.PodcastEpisodesFragment;
import com.miravo.clip.library.fragment.PodcastFeedFragment;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.PodcastPlayerFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.fragment.RSSFeedFragment;
import com.miravo.clip.library.fragment.RadioactiveFragment;
import com.miravo.clip.library.fragment.ScrollableTextFragment;
import com.miravo.clip.library.fragment.SignInWebFragment;
import com.miravo.clip.library.fragment.StationFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.fragment.StreamSwitchingDetailPagingFragment;
import com.miravo.clip.library.fragment.StreamSwitchingFragment;
import com.miravo.clip.library.fragment.StreamSwitchingGenresFragment;
import com.miravo.clip.library.fragment.StreamSwitchingLyricsFragment;
import com.miravo.clip.library.fragment.StreamSwitchingPlaylistFragment;
import com.miravo.clip.library.fragment.StreamSwitchingReportErrorFragment;
import com.miravo.clip.library.fragment.StreamSwitchingSongTimingFragment;
import com.miravo.clip.library.fragment.SubscriptionsFragment;
import com.miravo.clip.library.fragment.TalkBackFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.view.BusyView;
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

/**
 * Hosts the screen fragments in R.id.frame_container and several overlay views: the podcast
 * player, the audio player bar, the streaming player, the Triton banner and the prominent content.
 * Overlays are shown and hidden through General fade and slide animations. Their final visibility
 * and margins are set in the end callbacks below, not when the animation starts.
 */
public class MainActivity extends BaseActivity implements
        AudioManager.OnAudioFocusChangeListener,
        ExoPlayer.EventListener,
        MoPubInterstitial.InterstitialAdListener,
        IClipStreamModelCallback,
        IClipStreamModelPostCallback,
        General.IFadeViewCallback,
        IFavoritesModelDeleteCallback,
        IFavoritesModelGetCallback,
        IFavoritesModelPostCallback,
        IFMRadioEventListener,
        LibraryActivity.IGeneralEditTextDialogCallback,
        IOnAirScheduleModelCallback,
        IPrerollModelCallback,
        General.ISlideViewCallback,
        ISummaryModelCallback,
        SkuDetailsResponseListener {

    /**
     * Flag indicating if the streaming player is visible or not.
     */
    private boolean mStreamingPlayerVisible;
    /**
     * Podcast player fragment view reference.
     */
    private View mPodcastFragmentView;
    /**
     * Triton sync banner view reference.
     */
    private SyncBannerView mTritonSyncBannerView;
    /**
     * Podcast player fragment reference.
     */
    private PodcastPlayerFragment mPodcastFragment;
    /**
     * Audio player bar fragment view reference.
     */
    private View mAudioPlayerBarFragmentView;
    /**
     * Streaming fragment view reference.
     */
    private View mStreamingFragmentView;
    /**
     * Audio player bar fragment reference.
     */
    private AudioPlayerBarFragment mAudioPlayerBarFragment;
    /**
     * Prominent content view reference.
     */
    private View mProminentContentView;
    /**
     * Prominent content tabs view reference.
     */
    private TabsView mProminentContentTabsView;
    /**
     * Bundle to pass to the talkback fragment, kept while the microphone permission is requested.
     */
    private Bundle mTalkbackBundle;

    /**
     * Displays the announcement fragment to the user.
     *
     * @param bundle Bundle to pass to the announcement fragment.
     */
    public void displayAnnouncementFragment(Bundle bundle) {
        // Logging errors are swallowed so they never stop the screen change. The same guard opens
        // every method here.
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(AnnouncementFragment.create(bundle), true);
    }

    /**
     * Displays the artist list fragment to the user.
     *
     * @param bundle Bundle to pass to the artist list fragment.
     */
    public void displayArtistListFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(ArtistListFragment.create(bundle), true);
    }

    /**
     * Displays the catalog fragment to the user.
     *
     * @param bundle Bundle to pass to the catalog fragment.
     */
    public void displayCatalogFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(CatalogFragment.create(bundle), true);
    }

    public void displayRSSFeedFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(RSSFeedFragment.create(bundle), true);
    }

    /**
     * Displays the feed fragment to the user.
     *
     * @param bundle Bundle to pass to the feed fragment.
     * @param animate Animation flag.
     */
    public void displayFeedFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Portal apps push the feed onto the back stack; other apps clear the stack and replace
        // the content.
        this.displayFeedFragment(bundle, LocalModel.getIsPortalApp(), animate);
    }

    /**
     * Displays the feed fragment to the user.
     *
     * @param bundle Bundle to pass to the feed fragment.
     * @param addToBackStack Flag indicating if this fragment should be added to the back stack or not.
     * @param animate Animation flag.
     */
    public void displayFeedFragment(Bundle bundle, boolean addToBackStack, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        BusyView.Show(this, true, null);

        // The busy view is shown before the swap, and nothing in this method hides it.
        this.displayFragment(FeedFragment.create(bundle), addToBackStack, false);
    }

    /**
     * Displays the scrollable text fragment to the user.
     *
     * @param bundle Bundle to pass to the scrollable text fragment.
     * @param animate Animation flag.
     */
    public void displayScrollableTextFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(ScrollableTextFragment.create(bundle), true, animate);
    }

    /**
     * Displays the stream switching fragment to the user.
     *
     * @param bundle Bundle to pass to the stream switching fragment.
     * @param animate Animation flag.
     */
    public void displayStreamSwitchingFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        BusyView.Show(this, true, null);

        // Never added to the back stack, so showing stream switching always clears the stack
        // first.
        this.displayFragment(StreamSwitchingFragment.create(bundle), false, animate);
    }

    public void displayStreamSwitchingDetailPagingFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingDetailPagingFragment.create(bundle), true);
    }

    /**
     * Displays the stream switching genres fragment to the user.
     *
     * @param bundle Bundle to pass to the stream switching genres fragment.
     * @param animate Animation flag.
     */
    public void displayStreamSwitchingGenresFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingGenresFragment.create(bundle), true, animate);
    }

    /**
     * Displays the stream switching lyrics fragment to the user.
     *
     * @param bundle Bundle to pass to the stream switching lyrics fragment.
     * @param animate Animation flag.
     */
    public void displayStreamSwitchingLyricsFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingLyricsFragment.create(bundle), true, animate);
    }

    /**
     * Displays the stream switching playlist fragment to the user.
     *
     * @param bundle Bundle to pass to the stream switching playlist fragment.
     * @param animate Animation flag.
     */
    public void displayStreamSwitchingPlaylistFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingPlaylistFragment.create(bundle), true, animate);
    }

    public void displayStreamSwitchingReportErrorFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingReportErrorFragment.create(bundle), true, animate);
    }

    /**
     * Displays the stream switching song timing fragment to the user.
     *
     * @param bundle Bundle to pass to the stream switching song timing fragment.
     * @param animate Animation flag.
     */
    public void displayStreamSwitchingSongTimingFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(StreamSwitchingSongTimingFragment.create(bundle), true, animate);
    }

    /**
     * Displays the subscriptions fragment to the user.
     *
     * @param bundle Bundle to pass to the subscriptions fragment.
     * @param animate Animation flag.
     */
    public void displaySubscriptionsFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(SubscriptionsFragment.create(bundle), true, animate);
    }

    /**
     * Displays the loading fragment to the user.
     *
     * @param bundle Bundle to pass to the loading fragment.
     * @param animate Animation flag.
     */
    public void displayLoadingFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // The loading fragment always clears the back stack.
        this.displayFragment(LoadingFragment.create(bundle), false, animate);
    }

    /**
     * Displays the location fragment to the user.
     *
     * @param bundle Bundle to pass to the location fragment.
     * @param animate Animation flag.
     */
    public void displayLocationFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(LocationFragment.create(bundle), true, animate);
    }

    /**
     * Displays the lyrics fragment to the user.
     *
     * @param bundle Bundle to pass to the lyrics fragment.
     */
    public void displayLyricsFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(LyricsFragment.create(bundle), true);
    }

    /**
     * Displays the not detected fragment to the user.
     *
     * @param bundle Bundle to pass to the not detected fragment.
     */
    public void displayNotDetectedFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(NotDetectedFragment.create(bundle), true);
    }

    public void displayOnAirPagingFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(OnAirPagingFragment.create(bundle), true);
    }

    /**
     * Displays the portal fragment to the user.
     *
     * @param bundle Bundle to pass to the portal fragment.
     */
    public void displayPortalFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayPortalFragment(bundle, true);
    }

    /**
     * Displays the portal fragment to the user.
     *
     * @param bundle Bundle to pass to the portal fragment.
     * @param showBusy Flag indicating if the busy view should be displayed before displaying the portal
     *                 fragment or not.
     */
    public void displayPortalFragment(Bundle bundle, boolean showBusy) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }


        // The busy view is shown only on request.
        if(showBusy == true) {
            BusyView.Show(this, true, null);
        }

        // The portal always clears the back stack and becomes the only entry. The one-argument
        // overload shows the busy view first.
        displayFragment(PortalFragment.create(bundle), false);
    }

    /**
     * Displays the main podcast fragment to the user.
     *
     * @param bundle Bundle to pass to the podcast fragment.
     * @param addToBackStack Flag indicating if this fragment should be added to the back stack or not.
     */
    public void displayPodcastFragment(Bundle bundle, boolean addToBackStack) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(PodcastFragment.create(bundle), addToBackStack);
    }

    /**
     * Displays the podcast category fragment to the user.
     *
     * @param bundle Bundle to pass to the podcast category fragment.
     */
    public void displayPodcastCategoryFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Runs before the category fragment is created and shown.
        eventPodcastView();

        this.displayFragment(PodcastCategoryFragment.create(bundle), true);
    }

    /**
     * Displays the podcast episodes fragment to the user.
     *
     * @param bundle Bundle to pass to the podcast episodes fragment.
     */
    public void displayPodcastEpisodesFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(PodcastEpisodesFragment.create(bundle), true);
    }

    public void displayPodcastFeedFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(PodcastFeedFragment.create(bundle), true);
    }

    /**
     * Displays the podcast detail fragment to the user.
     *
     * @param bundle Bundle to pass to the podcast detail fragment.
     */
    public void displayPodcastDetailFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(PodcastDetailFragment.create(bundle), true);
    }

    /**
     * Hides the podcast player fragment from the user.
     */
    private void hidePodcastPlayerFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Runs only while the view is VISIBLE, so audioServiceInitialized is not called when the
        // player is already hidden. The fade goes to alpha 0 over 500 ms, and onFadeViewOutEnd
        // then makes the view INVISIBLE.
        if(mPodcastFragmentView.getVisibility() == View.VISIBLE) {
            mPodcastFragment.audioServiceInitialized();

            General.fadeViewOut(this, mPodcastFragmentView, 0f, 500, false);
        }
    }

    /**
     * Displays the podcast player fragment to the user.
     */
    public void displayPodcastPlayerFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(mPodcastFragmentView.getVisibility() != View.VISIBLE) {
            General.fadeViewIn(this, mPodcastFragmentView, 500, false);
        }
    }

    public void displayProminentContentPagingFeedFragment(Bundle bundle, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Same back stack rule as displayFeedFragment: portal apps push, others clear and replace.
        this.displayProminentContentPagingFeedFragment(bundle, LocalModel.getIsPortalApp(), animate);
    }

    public void displayProminentContentPagingFeedFragment(Bundle bundle, boolean addToBackStack, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        BusyView.Show(this, true, null);

        this.displayFragment(ProminentContentPagingFeedFragment.create(bundle), addToBackStack, false);
    }

    /**
     * Hides the audio player bar fragment from the user.
     */
    public void hideAudioPlayerBarFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE) {
            // Hides over 250 ms, twice as fast as the 500 ms show.
            General.slideViewDown(this, mAudioPlayerBarFragmentView, 250, 90f, false);
        }

    }

    /**
     * Displays the audio player bar fragment to the user.
     */
    public void displayAudioPlayerBarFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // The bar is shown only when no fragment is current or the current one allows it. The 500
        // ms slide ends in onSlideViewUpEnd, which resets the margin and notifies the fragment.
        if(mAudioPlayerBarFragmentView.getVisibility() != View.VISIBLE) {
            IBaseFragment fragment = this.getCurrentFragment();

            if(fragment == null || fragment.canShowAudioPlayerBar() == true) {
                General.slideViewUp(this, mAudioPlayerBarFragmentView, 500, 90f, 0f, false);
            }
        }
    }

    /**
     * Method to test if the audio play bar is active or not.
     *
     * @return Returns true if the audio play bar is active, false otherwise.
     */
    public boolean isAudioPlayBarActive() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Needs mAudioPlayerBarFragment to be set; a null field throws NullPointerException.
        return mAudioPlayerBarFragment.isCurrentlyActive();
    }

    /**
     * Method to test if the audio play bar is visible or not.
     *
     * @return Returns true if the audio play bar is visible, false otherwise.
     */
    public boolean isAudioPlayBarVisible() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Only VISIBLE counts; INVISIBLE and GONE both report false.
        return (mAudioPlayerBarFragmentView.getVisibility() == View.VISIBLE);
    }

    /**
     * Method to test if the audio play bar duration seek is visible or not.
     *
     * @return Returns true if the audio play bar duration seek is visible, false otherwise.
     */
    public boolean isAudioPlayerBarDurationSeekVisible() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Same precondition as isAudioPlayBarActive.
        return mAudioPlayerBarFragment.isDurationSeekVisible();
    }

    /**
     * Hides the podcast player bar fragment from the user.
     */
    public void hidePodcastPlayerBarFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // mPodcastFragmentView is also faded in and out by displayPodcastPlayerFragment and
        // hidePodcastPlayerFragment. Both pairs decide from its VISIBLE state, so it can be shown
        // one way and hidden the other.
        if(mPodcastFragmentView.getVisibility() == View.VISIBLE) {
            General.slideViewDown(this, mPodcastFragmentView, 250, 400f, false);
        }
    }

    /**
     * Displays the podcast player bar fragment to the user.
     */
    public void displayPodcastPlayerBarFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Same rule as the audio bar, but checked with canShowPodcastPlayerBar. The slide uses 250
        // ms and a 400f distance.
        if(mPodcastFragmentView.getVisibility() != View.VISIBLE) {
            IBaseFragment fragment = this.getCurrentFragment();

            if(fragment == null || fragment.canShowPodcastPlayerBar() == true) {
                General.slideViewUp(this, mPodcastFragmentView, 250, 400f, 0f, false);
            }
        }
    }

    /**
     * Displays the radioactive fragment to the user.
     *
     * @param bundle Bundle to pass to the radioactive fragment.
     */
    public void displayRadioactiveFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(RadioactiveFragment.create(bundle), true);
    }

    public void displaySignInWebFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Defaults to clearing the back stack and animating.
        this.displaySignInWebFragment(bundle, false, true);
    }

    public void displaySignInWebFragment(Bundle bundle, boolean addToBackStack, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(SignInWebFragment.create(bundle), addToBackStack, animate);
    }

    /**
     * Displays the station fragment to the user.
     *
     * @param add Value passed to the fragment under the "add" key.
     */
    public void displayStationFragment(boolean add) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // A fresh bundle on each call carries only the "add" flag.
        Bundle bundle = new Bundle();

        bundle.putBoolean("add", add);

        this.displayFragment(StationFragment.create(bundle), true);
    }

    /**
     * Displays the station search fragment to the user.
     *
     * @param add Value passed to the fragment under the "add" key.
     */
    public void displayStationSearchFragment(boolean add) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayStationSearchFragment(add, true);
    }

    /**
     * Displays the station search fragment to the user.
     *
     * @param add Value passed to the fragment under the "add" key.
     * @param addToBackStack Flag indicating if this fragment should be added to the back stack or not.
     */
    public void displayStationSearchFragment(boolean add, boolean addToBackStack) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        Bundle bundle = new Bundle();

        bundle.putBoolean("add", add);

        this.displayFragment(StationSearchFragment.create(bundle), addToBackStack);
    }

    /**
     * Hides the streaming player fragment from the user.
     */
    private void hideStreamingPlayerFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Inverts the flag on every call, before and regardless of the visibility check below. Two
        // calls in a row restore its previous value.
        mStreamingPlayerVisible = !mStreamingPlayerVisible;

        if(mStreamingFragmentView.getVisibility() == View.VISIBLE) {
            // The streaming player hides by sliding up and shows by sliding down, the reverse of
            // the audio and podcast bars. onSlideViewUpEnd then parks it with a top margin of
            // -350, matching the 350f slide distance.
            General.slideViewUp(this, mStreamingFragmentView, 250, 350f, false);
        }
    }

    /**
     * Displays the streaming player fragment to the user.
     */
    public void displayStreamingPlayerFragment() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(mStreamingFragmentView.getVisibility() != View.VISIBLE) {
            General.slideViewDown(this, mStreamingFragmentView, 250, 350f, false);
        }
    }

    /**
     * Displays the talkback fragment to the user.
     *
     * @param bundle Bundle to pass to the talkback fragment.
     */
    public void displayTalkBackFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Without RECORD_AUDIO the fragment is not shown now. Instead the bundle is kept, the
        // warning shown and the permission requested. A second call before the answer replaces the
        // kept bundle.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mTalkbackBundle = bundle;

            this.generalWarning(this.getResources().getString(R.string.general_warning_microphone_access_required_title),
                    this.getResources().getString(R.string.general_warning_microphone_access_required_message));

            // Request code 2: record audio permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
        } else {
            this.displayFragment(TalkBackFragment.create(bundle), true);
        }
    }

    /**
     * Displays the web view fragment to the user.
     *
     * @param bundle Bundle to pass to the web view fragment.
     */
    public void displayWebViewFragment(Bundle bundle) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayWebViewFragment(bundle, true);
    }

    /**
     * Displays the web view fragment to the user.
     *
     * @param bundle Bundle to pass to the web view fragment.
     * @param addToBackStack Flag indicating if this fragment should be added to the back stack or not.
     */
    public void displayWebViewFragment(Bundle bundle, boolean addToBackStack) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Always animates; only the back stack choice comes from the caller.
        this.displayFragment(WebViewFragment.create(bundle), addToBackStack, true);
    }

    /**
     * Displays the web view fragment to the user.
     *
     * @param bundle Bundle to pass to the web view fragment.
     * @param addToBackStack Flag indicating if this fragment should be added to the back stack or not.
     * @param animate Animation flag.
     */
    public void displayWebViewFragment(Bundle bundle, boolean addToBackStack, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        this.displayFragment(WebViewFragment.create(bundle), addToBackStack);
    }

    /**
     * Displays the specified fragment to the user.
     *
     * @param fragment Fragment to display to the user.
     * @param addToBackStack Flag indicating if the fragment should be added to the back stack or not.
     */
    public void displayFragment(Fragment fragment, boolean addToBackStack) {
        // This overload always animates.
        this.displayFragment(fragment, addToBackStack, true);
    }

    /**
     * Displays the specified fragment to the user.
     *
     * @param fragment Fragment to display to the user.
     * @param addToBackStack Flag indicating if the fragment should be added to the back stack or not.
     * @param animate Animation flag.
     */
    public void displayFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // The outgoing fragment is taken and disabled before the swap, so onDisable reaches the
        // fragment being left.
        IBaseFragment currentFragment = this.getCurrentFragment();

        this.disableFragment(currentFragment);

        this.configureActionBar(fragment);

        this.hideProminentContentTabs(false);

        // A null fragment leaves the back stack and container untouched. Even so, the current
        // fragment has already been disabled, the action bar configured, the tabs hidden, and the
        // drawer close is still scheduled.
        if(fragment != null) {
            // Without the back stack, the stack is cleared before the replace. This keeps the new
            // fragment from sitting on top of earlier entries.
            if(addToBackStack == false) {
                this.clearFragmentBackStack();
            }

            if(addToBackStack == true) {
                this.addToFragmentBackStack(fragment, false);
            } else {
                this.replaceFragmentInBackStack(R.id.frame_container, fragment);
            }
        }

        // Close the menu drawer shortly after the fragment change
        Handler handler = new Handler();

        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                if(isDrawerOpen()) {
                    closeDrawer(true);
                }
            }
        };

        // The drawer closes 100 ms later. Whether it is open is checked when the runnable runs,
        // not at this call.
        handler.postDelayed(runnableCode, 100);
    }

    /**
     * Enables the specified fragment.
     *
     * @param fragment Fragment to enable.
     */
    private void enableFragment(IBaseFragment fragment) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // A null fragment is ignored.
        if(fragment != null) {
            fragment.onEnable();
        }
    }

    /**
     * Disables the specified fragment.
     *
     * @param fragment Fragment to disable.
     */
    private void disableFragment(IBaseFragment fragment) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(fragment != null) {
            fragment.onDisable();

            // The banner is hidden only when there was a fragment to disable.
            if(mTritonSyncBannerView != null) {
                mTritonSyncBannerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Notifies the specified fragment that the menu drawer has been opened.
     *
     * @param fragment Fragment to notify of the menu drawer state change.
     */
    private void fragmentOnMenuDrawerOpened(IBaseFragment fragment) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(fragment != null) {
            fragment.onMenuDrawerOpened();
        }
    }

    /**
     * Notifies the specified fragment that the menu drawer has been closed.
     *
     * @param fragment Fragment to notify of the menu drawer state change.
     */
    private void fragmentOnMenuDrawerClosed(IBaseFragment fragment) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        if(fragment != null) {
            fragment.onMenuDrawerClosed();
        }
    }

    /**
     * General.IFadeViewCallback
     */

    // Animation events

    /**
     * Callback method that is executed when the fade view in method call finishes.
     *
     * @param view Reference to the view that has faded in.
     */
    @Override
    public void onFadeViewInEnd(View view) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // The finished animation is dropped from the view first, so what stays on screen follows
        // the visibility set next rather than a leftover animation transform.
        view.clearAnimation();

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Callback method that is executed when the fade view out method call finishes.
     *
     * @param view Reference to the view that has faded out.
     */
    @Override
    public void onFadeViewOutEnd(View view) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Same order as the fade in. INVISIBLE keeps the view's space in the layout.
        view.clearAnimation();

        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Audio player bar fragment has triggered a visibility change.
     */
    public void audioPlayerBarVisibilityChanged() {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        // Forwarded only when a fragment is current; with none, the change is dropped.
        IBaseFragment currentFragment = this.getCurrentFragment();

        if(currentFragment != null) {
            currentFragment.audioPlayerBarVisibilityChanged();
        }
    }

    /**
     * General.ISlideViewCallback
     */

    /**
     * Executed when the slide view up method call finishes.
     *
     * @param view Reference to the view for which the slide view up method call affected.
     */
    @Override
    public void onSlideViewUpEnd(View view) {
        try {
            General.Log.v();
        } catch(Exception ex) {
        }

        view.clearAnimation();

        // One callback serves several views and matches them by reference. A view that matches
        // none of them only has its animation cleared.
        if(view == mStreamingFragmentView) {
            // The view is made invisible first, then held at a top margin of -350, off the top
            // edge. This is where the 350f slide down in displayStreamingPlayerFragment starts
            // from.
            mStreamingFragmentView.setVisibility(View.INVISIBLE);

            ((ViewGroup.MarginLayoutParams) mStreamingFragmentView.getLayoutParams()).setMargins(0, -350, 0, 0);

            mStreamingFragmentView.requestLayout();
        } else if(view == mAudioPlayerBarFragmentView) {
            ((ViewGroup.MarginLayoutParams) mAudioPlayerBarFragmentView.getLayoutParams()).setMargins(0, 0, 0, 0);

            // The margin the slide used is cleared and the bar laid out again. Only then is it
            // marked VISIBLE and the current fragment told, so the fragment sees the bar in its
            // final place.
            mAudioPlayerBarFragmentView.requestLayout();

            mAudioPlayerBarFragmentView.setVisibility(View.VISIBLE);

            IBaseFragment currentFragment = this.getCurrentFragment();

            if(currentFragment != null) {
                currentFragment.audioPlayerBarVisibilityChanged();
            }
        } else if(view == mPodcastFragmentView) {
            ((ViewGroup.MarginLayoutParams) mPodcastFragmentView.getLayoutParams()).setMargins(0, 0, 0, 0);

            // Same order as the audio bar: margin reset, layout, visibility, and then the fragment
            // is told through podcastPlayerBarVisibilityChanged.
            mPodcastFragmentView.requestLayout();

            mPodcastFragmentView.setVisibility(View.VISIBLE);

            IBaseFragment currentFragment = this.getCurrentFragment();

            if(currentFragment != null) {
                currentFragment.podcastPlayerBarVisibilityChanged();
            }
        } else if(view == mTritonSyncBannerView) {
            ((ViewGroup.MarginLayoutParams) mTritonSyncBannerView.getLayoutParams()).setMargins(0, -mTritonSyncBannerView.getHeight(), 0, 0);

            // The top margin was just set to minus the banner's own height, leaving it just above
            // its slot. For example, a 50-pixel-tall banner gets a margin of -50. requestLayout
            // applies it.
            mTritonSyncBannerView.requestLayout();
        } else if(view == mProminentContentView) {
            // The tabs are set to GONE after the prominent content slides up, so they give up
            // their space. The content view itself is not changed here.
            mProminentContentTabsView.setVisibility(View.GONE);
        }
    }
}
