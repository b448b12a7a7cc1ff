package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.BaseWebViewFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.OnAirPagingFragment;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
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
import com.quantcast.measurement.service.QuantcastClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements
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
    // ** VARIABLES ****************************************** //

    private View mMainFragmentView;

    // open external action enabled flag

    private boolean mOpenExternalActionEnabled = false;

    // up action enabled flag

    private boolean mUpActionEnabled = false;

    // output radio to headphones action enabled flag

    private boolean mOutputRadioToHeadphonesActionEnabled = false;

    // output radio to speaker action enabled flag

    private boolean mOutputRadioToSpeakerActionEnabled = false;

    // external url

    private String mOpenExternalURL = null;

    // streaming fragment

    private StreamingPlayerFragment mStreamingFragment = null;

    // audio player service intent

    private Intent mAudioPlayerServiceIntent = null;

    // MAMS URL is set by the user on a debug screen

    private String mCurentMAMSURL = null;

    // PIN Bundle which has a destination

    private Bundle mPINBundle = null;

    // podcast flag; when set, the station feed is not opened

    private boolean mPodcast = false;

    // alarm original activity intent flag

    private boolean mAlarmIntent = false;

    // default alarm original flag
    private boolean mDefaultAlarm = false;

    /**
     * Routes the query by exact class name, so a subclass of these fragments is not searched. Any
     * other fragment, or no fragment at all, ignores the query.
     */
    private void onActionSearch(String query) {
        // Each logging call is wrapped so a logging failure cannot break the method that makes it.
        try { General.Log.v(query); } catch(Exception ex) {}
        // current fragment

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            // CLIP LIST?

            if (fragment.getClass().getName().equals(ClipListFragment.class.getName())) {
                // search clip list

                ((ClipListFragment) fragment).searchClips(query);
            }

            // STATION SEARCH LIST?

            else if (fragment.getClass().getName().equals(StationSearchFragment.class.getName())) {
                // search station list

                ((StationSearchFragment) fragment).searchStations(query);
            }

            // PODCAST LIST?

            else if (fragment.getClass().getName().equals(PodcastFragment.class.getName())) {
                // search podcast list

                ((PodcastFragment) fragment).search(query);
            }
        }
    }

    @Override
    public void setSearchHint(String hint) {
        try { General.Log.v(hint); } catch(Exception ex) {}

        // call super

        super.setSearchHint(hint);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Searching happens on every text change, not only on submit.
        try { General.Log.v(query); } catch(Exception ex) {}

        // on action search

        onActionSearch(query);

        // handled FALSE

        return false;
    }

    /**
     * Submit does not search again, since the text change already did. Returning false leaves the
     * SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        try { General.Log.v(query); } catch(Exception ex) {}

        // handled FALSE

        return false;
    }

    public boolean isOpenExternalActionEnabled() {
        try { General.Log.v(); } catch(Exception ex) {}

        // return

        return mOpenExternalActionEnabled;
    }

    public void setOpenExternalActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch(Exception ex) {}

        // show open external action

        mOpenExternalActionEnabled = enabled;
        // The options menu is rebuilt so the action bar reflects the new flag; without it the old
        // action stays visible until the next rebuild. The other flag setters below follow the
        // same rule.
        invalidateOptionsMenu();
    }

    /**
     * Only stored; the URL is read when the open external action is chosen, so no menu rebuild is
     * needed.
     */
    public void setOpenExternalURL(String url) {
        try { General.Log.v(); } catch(Exception ex) {}

        // set open external url

        mOpenExternalURL = url;
    }

    public boolean isUpActionEnabled() {
        try { General.Log.v(); } catch(Exception ex) {}

        // return

        return mUpActionEnabled;
    }

    public void setUpActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch(Exception ex) {}

        // show up action

        mUpActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public boolean isOutputRadioToHeadphonesActionEnabled() {
        try { General.Log.v(); } catch(Exception ex) {}

        // return

        return mOutputRadioToHeadphonesActionEnabled;
    }

    public void setOutputRadioToHeadphonesActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch(Exception ex) {}

        // show output radio to headphones action

        mOutputRadioToHeadphonesActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    public boolean isOutputRadioToSpeakerActionEnabled() {
        try { General.Log.v(); } catch(Exception ex) {}

        // return

        return mOutputRadioToSpeakerActionEnabled;
    }

    public void setOutputRadioToSpeakerActionEnabled(boolean enabled) {
        try { General.Log.v(); } catch(Exception ex) {}

        // show output radio to speaker action

        mOutputRadioToSpeakerActionEnabled = enabled;
        invalidateOptionsMenu();
    }

    /**
     * Convenience overloads pass null for every argument they do not take, and the full form skips
     * each null bundle entry.
     */
    public void onActionView(StationFeedStartSource source, String stationType, String stationCode) {
        try { General.Log.v(); } catch(Exception ex) {}

        // normal

        onActionView(source, stationType, stationCode, null, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String stationType, String stationCode, String clipID) {
        try { General.Log.v(); } catch(Exception ex) {}

        // normal

        onActionView(source, stationType, stationCode, clipID, null, null, null);
    }

    public void onActionView(StationFeedStartSource source, String stationType, String stationCode, String layout, String theme, String themeBackground) {
        try { General.Log.v(); } catch(Exception ex) {}

        // normal

        onActionView(source, stationType, stationCode, null, layout, theme, themeBackground);
    }

    /**
     * Full form of the station view. It does nothing while mPodcast is set, and otherwise only
     * when this is a portal app or the source is a direct URL. The back stack is cleared before
     * anything is shown, so a failure later on still leaves the stack empty; any exception is
     * logged and swallowed. The main view is always hidden and then faded back in over 2000 ms,
     * even when no feed fragment is displayed.
     */
    public void onActionView(StationFeedStartSource source, String stationType, String stationCode, String clipID, String layout, String theme, String themeBackground) {
        try { General.Log.v(); } catch(Exception ex) {}

        // haptic feedback

        try {
            // Any failure here, including an unset view, is logged and does not stop the
            // navigation below.
            if (mMainFragmentView.isHapticFeedbackEnabled()) {
                mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        } catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception exe) {} }

        // podcast?

        if (!mPodcast){
            try {
                // if portal app then open station feed or else if direct URL

               if (LocalModel.getIsPortalApp() || source == StationFeedStartSource.START_SOURCE_URL) {
                   // bundle

                   Bundle bundle;

                   // clear back stack

                   clearFragmentBackStack();

                   // pin bundle to get to destination

                   if (mPINBundle != null) {
                       // A pending PIN bundle takes priority: the catalog fragment is shown and
                       // every station, clip, layout and theme argument of this call is ignored.
                       displayCatalogFragment(mPINBundle);
                   }

                   // station feed

                   else {
                       // new bundle

                       bundle = new Bundle();
                       // The source is always stored, even when no station code is found later.
                       bundle.putSerializable("source", source);

                       // defaults

                       String playlistFeedCode = null, title = null;

                       // set feed and display

                       if (stationCode != null) {
                           // set station code

                           LocalModel.setFeedStationCode(stationCode);
                       } else {
                           // set station code

                           LocalModel.setFeedStationCode(LocalModel.getCurrentStreamingStationCode());
                       }

                       // get station

                       JSONObject station = LibraryFragment.resolveCurrentStationJSON();
                       // The station JSON is resolved after the feed station code has been set
                       // above. When it is null, the caller's type and code are used as given.
                       if (station != null) {
                           // is streaming?

                           if (LocalModel.getMAMSAppType("STATION").equals("DJ")) {
                               // set params

                               stationType = "DJ";
                               stationCode = LocalModel.getMAMSDefaultPortalFeedCode(null);
                               playlistFeedCode = General.getText(station, "feed_code", null);
                               title = General.getText(LibraryFragment.resolveStationMenuJSON(), "name");

                               // flag feed as streaming

                               bundle.putString("streaming", String.valueOf(true));
                           }

                           // station type

                           if (stationType == null) {
                               // Caller-supplied types win; in the DJ branch the type is already
                               // "DJ", so this never runs there.
                               stationType = General.getText(station, "feed_type", null);
                           }

                           // feed code

                           if (stationCode == null) {
                               // Only fills in a missing code. In the DJ branch, a null default
                               // portal feed code falls back here to the station's feed_code,
                               // which then serves as both station and playlist code.
                               stationCode = General.getText(station, "feed_code", null);
                           }
                       }

                       // is streaming?

                       if (playlistFeedCode != null) {
                           bundle.putString("playlist_feed_code", playlistFeedCode);
                       }

                       // is streaming?

                       if (title != null) {
                           bundle.putString("title", title);
                       }

                       // station type

                       if (stationType != null) {
                           bundle.putString("type", stationType);
                       }

                       // clip?

                       if (clipID != null) {
                           bundle.putString("clip_share_id", clipID);
                       }

                       // layout?

                       if (layout != null) {
                           bundle.putString("layout", layout);
                       }

                       // theme?

                       if (theme != null) {
                           bundle.putString("themeColor", theme);
                       }

                       // theme?

                       if (themeBackground != null) {
                           bundle.putString("themeBackgroundColor", themeBackground);
                       }

                       // feed code

                       if (stationCode != null) {
                           // The feed fragment is displayed only once a station code is known.
                           // Without one, the back stack has still been cleared and nothing new is
                           // pushed.
                           bundle.putString("station", stationCode);

                           // display feed fragment

                           displayProminentContentPagingFeedFragment(bundle, false);
                       }
                   }

                   // main fragment

                   mMainFragmentView.setVisibility(View.INVISIBLE);

                   // fade in

                   General.fadeViewIn(this, mMainFragmentView, 2000, false);
               }
            } catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception exe) {} }
        }
    }

    /**
     * Runs only while a streaming fragment exists and is enabled; otherwise the intent is left
     * untouched and mAlarmIntent keeps its value. The caller's intent is changed in place to
     * ACTION_MAIN.
     */
    private void onActionAlarm(Intent intent) {
        try { General.Log.d(); } catch (Exception ex) {}

        // if streaming

        if (mStreamingFragment != null && mStreamingFragment.isEnabled()) {
            // set alarm intent flag

            mAlarmIntent = true;

            // turn the screen on over the lock screen and hold a wake lock for one minute

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            // 60000 * 1 ms = 60,000 ms, so the wake lock covers one minute.
            super.aquireWakeLock(60000 * 1);

            // alarm sound event

            super.eventAlarmSound(Alarm.get24HourSetTime(this));

            // set intent action main

            intent.setAction(Intent.ACTION_MAIN);

            // post message

            Handler handler = new Handler();
            // Runs 1000 * 5 = 5,000 ms later. The toast always shows, but auto-play happens only
            // on a catalog fragment while neither the fragment nor the service is streaming. A
            // null current fragment throws here; the exception is caught, so only playback is
            // skipped.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // show a toast that says its time for the alarm

                    showToast(getResources().getString(R.string.alarm_triggered), true);

                    // if on catalog and is not already streaming and service is not streaming

                    try {
                        // fragment

                        IBaseFragment fragment = getCurrentFragment();
                        // Matching is by exact class name, so subclasses of these fragments do not
                        // count as catalog.
                        String fragmentClassName = fragment.getClass().getName();
                        boolean onCatalog = fragmentClassName.equals(ProminentContentPagingFeedFragment.class.getName()) ||
                                fragmentClassName.equals(FeedFragment.class.getName()) ||
                                fragmentClassName.equals(LoadingFragment.class.getName());

                        // The station menu is resolved before the current station. Video is tried
                        // first, and audio streaming starts only when the video player reports it
                        // did not start.
                        if (onCatalog && !isFragmentStreaming() && !isServiceStreaming()) {
                            // show busy

                            BusyView.Show(MainActivity.this, true, null);

                            // resolve station menu

                            LibraryFragment.resolveStationMenuJSON();

                            // station json

                            JSONObject station = LibraryFragment.resolveCurrentStationJSON();

                            // start video player

                            if (!startVideoPlayer(station)) {
                                // play media

                                onStreamingButtonPressed(false);
                            }
                        }
                    } catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception exe) {} }
                }
            }, 1000 * 5);
        }
    }

    /**
     * Both flags change even when no alarm URL is found and nothing is played. The service intent
     * is copied, so removing extras here does not alter mAudioPlayerServiceIntent.
     */
    private void playDefaultAlarm() {
        try { General.Log.d(); } catch (Exception ex) {}

        // clear flag

        mAlarmIntent = false;

        // set flag

        mDefaultAlarm = true;

        // intent

        Intent intent = new Intent(mAudioPlayerServiceIntent);

        // clear title

        intent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_TITLE");
        intent.removeExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_APP_NAME");

        // station

        JSONObject station = LibraryFragment.resolveCurrentStreamingStationJSON();
        // The service starts only when the streaming station exists and has a non-empty
        // default_audio_alarm_url.
        if (station != null){
            // get alarm file

            String url = General.getText(station, "default_audio_alarm_url", null);
            if (url != null && !url.isEmpty()) {
                // set url

                intent.putExtra("com.miravo.audio.library.service.AudioPlayerService.AUDIO_PLAYER_URL", url);

                // start service

                startService(intent);
            }
        }
    }

    // ** MENU ****************************************************************************** //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super class gets the first chance at every item; haptics and the branches below run
        // only when it declines. For ids not matched here, the result is whatever super returns
        // when asked again.
        try { General.Log.v(); } catch(Exception ex) {}

        // handled

        boolean handled = true;

        // call super first

        if (!super.onOptionsItemSelected(item)) {
            // haptic feedback

            try {
                if (mMainFragmentView.isHapticFeedbackEnabled()) {
                    mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            } catch (Exception ex) { try { General.Log.w(ex.getMessage()); } catch (Exception exe) {} }

            int id = item.getItemId();

            // clip artist list

            if (id == R.id.action_clip_list_artist || id == R.id.action_clip_list || id == R.id.action_clip_list_overflow) {
                // stop if playing on exit

                IBaseFragment fragment = getCurrentFragment();
                // Lets an open clip detail exit first, so it can stop its playback before the clip
                // list replaces it.
                if (fragment != null && fragment instanceof ClipDetailWebFragment) {
                    ((ClipDetailWebFragment)fragment).automaticallyExit();
                }

                // display clip

                displayClipFragment();
            }

            // open external action bar button

            else if (id == R.id.action_open_external) {
                // open external url

                openExternalURL(mOpenExternalURL);
            }

            // up

            else if (id == android.R.id.home || id == R.id.action_up_artist || id == R.id.action_up) {
                // up action

                upAction();
            }

            // output radio to headphones action

            else if (id == R.id.action_output_radio_to_headphones) {
                // toggle radio output to speaker

                getRadioServiceAdapter().toggleSpeaker(true);

                // set station code to refresh service station code and menu

                LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());

                // show toast

                showToast(getResources().getString(R.string.action_output_radio_to_speaker), false);
            }

            // output radio to speaker action

            else if (id == R.id.action_output_radio_to_speaker) {
                // toggle radio output to headphones

                getRadioServiceAdapter().toggleSpeaker(false);

                // set station code to refresh service station code and menu

                LocalModel.setRadioStationCode(LocalModel.getRadioStationCode());

                // show toast

                showToast(getResources().getString(R.string.action_output_radio_to_headphones), false);
            }

            // handled false

            else {
                // handled

                handled = super.onOptionsItemSelected(item);
            }
        }

        // return

        return handled;
    }

    public void openExternalURL(String url) {
        // default: close menu drawer or dismiss web view

        openExternalURL(url, true);
    }

    /**
     * Nothing happens for a null or empty URL, or when no installed activity can handle it. After
     * launching with dismissWebViewOnly set and a non-empty back stack, only a current web view is
     * dismissed; the drawer is then left as it is. Otherwise an open drawer is closed.
     */
    public void openExternalURL(String url, boolean dismissWebViewOnly) {
        try { General.Log.i(); } catch (Exception ex) {}

        // exists?

        if (url != null && !url.isEmpty()) {
            // create an implicit intent

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // verify app

            if (intent.resolveActivity(getPackageManager()) != null) {
                // start activity

                startActivity(intent);

                // close web view?

                if (dismissWebViewOnly && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // close webview

                    IBaseFragment fragment = getCurrentFragment();
                    if (fragment != null && fragment instanceof BaseWebViewFragment) {
                        // back pressed?

                        if (fragment.onBackPressed(true)) {
                            // The web view fragment decides first; the activity goes back only
                            // when it returns true.
                            onBackPressed();
                        }
                    }
                }

                // close menu drawer

                else if (isDrawerOpen()) {
                    closeDrawer(true);
                }
            }
        }
    }

    /**
     * A null current fragment makes this a no-op. Web views may keep the back step for themselves;
     * every other fragment pops directly.
     */
    public void upAction() {
        try { General.Log.i(); } catch (Exception ex) {}

        // get fragment

        IBaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            // webview?

            if (fragment instanceof BaseWebViewFragment) {
                // back pressed?

                if (fragment.onBackPressed(true)) {
                    onBackPressed();
                }
            }

            // any other fragment

            else {
                onBackPressed();
            }
        }
    }

    // ** MAIN MENU **************************************************************************** //

    public void testMessage() {
        try { General.Log.i(); } catch (Exception ex) {}

        showToast("Test Message in 10 seconds", true);

        // post message

        Handler handler = new Handler();
        // After 1000 * 10 = 10,000 ms, NotificationActivity is opened with the receive-message
        // action and the fixed test feed and id. The activity's own intent object is reused, so
        // its class, action and flags stay changed afterwards.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // params

                String message;

                // data

                String registrationId = getRegistrationId();

                // A null or empty registration id is reported as NOT REGISTERED.
                if (registrationId == null || registrationId.length() == 0) {
                    // set message

                    message = "Registration ID: NOT REGISTERED";
                } else {
                    // set message

                    message = String.format("Registration ID:\r\n\r\n%s", registrationId);
                }

                // id and feed

                JSONObject data = new JSONObject();
                // JSONObject.put with a non-null key and a string value does not throw, so the
                // empty catch is never reached in practice.
                try {
                    data.put("feed", "TEST-FM");
                    data.put("id", "sr9y1PxL");
                } catch (JSONException e) {}

                // intent

                Intent intent = getIntent();
                intent.setClass(LocalModel.getContext(), NotificationActivity.class)
                        .setAction("com.miravo.receiver.GoogleCloudMessageReceiver.ACTION_GOOGLE_CLOUD_RECEIVE_MESSAGE")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

                intent.putExtra("message", message);
                intent.putExtra("share", data.toString());

                // start activity

                startActivity(intent);
            }
        }, 1000 * 10);
    }

    /**
     * The shared bundle carries the item title. The clip list, favorite songs and song timing
     * branches do not use it.
     */
    private void onApplicationPageMenuItemSelected(MenuDrawerItem item) {
        try { General.Log.v(); } catch(Exception ex) { }

        // bundle

        Bundle bundle = new Bundle();
        bundle.putString("title", getTitle(item));

        // resource

        if (getIsResourceDebugPage(item)) {
            // The current MAMS URL is saved before the dialog opens and is the same value the
            // dialog shows as its initial text.
            mCurentMAMSURL = resolveMAMSURL(MainActivity.this);
            onGeneralEditTextDialog(this, "MAMS URL", "", resolveMAMSURL(MainActivity.this));

            // close menu drawer

            if (isDrawerOpen()) {
                closeDrawer(true);
            }
        }

        // setting: account settings

        else if (getIsResourceAccountSettingsPage(item)) {
            displayAccountFragment(bundle);
        }

        // setting: alarm clock

        else if (getIsResourceAlarmClockPage(item)) {
            displayAlarmFragment(bundle);
        }

        // setting: artist feed

        else if (getIsResourceArtistFeedPage(item)) {
            displayArtistListFragment(bundle);
        }

        // setting: clip list

        else if (getIsResourceClipListPage(item)) {
            displayClipFragment();
        }

        // setting: location

        else if (getIsResourceLocationPage(item)) {
            displayLocationFragment(bundle, true);
        }

        // setting: On Air Schedule

        else if (getIsResourceOnAirSchedule(item)) {
            // display on air schedule unless already shown

            IBaseFragment fragment = getCurrentFragment();
            // The On Air schedule is not pushed again when it is already the current fragment, but
            // the drawer is closed either way.
            if (fragment == null || !fragment.getClass().getName().equals(OnAirPagingFragment.class.getName())) {
                displayOnAirSchedule();
            }

            // close menu drawer

            closeDrawer(true);
        }

        // setting: Favorite On Page

        else if (getIsResourceFavoriteOnPage(item)) {
            // delete favorite station

            String feedCode = LocalModel.getFeedMenuStationCode();
            // The current feed menu station is removed, with its position looked up by feed code.
            LibraryFragment.deleteFavoriteStation(getResources(), this, getFavoriteStationPosition(feedCode), feedCode);

            // close menu drawer

            closeDrawer(true);
        }

        // setting: Favorite Off Page

        else if (getIsResourceFavoriteOffPage(item)) {
            // add favorite station

            LibraryFragment.addFavoriteStation(getResources(), this, LocalModel.getFeedMenuStationCode());

            // close menu drawer

            closeDrawer(true);
        }

        // setting: favorite genre toggle

        else if (getIsResourceFavoriteGenreTogglePage(item)) {
            // genre

            if (item.getResourceValue().equals("genre_limit")) {
                // flag as favorite genre

                bundle.putBoolean("genre_limit", true);
            }

            // open stream genre switching fragment

            displayStreamSwitchingGenresFragment(bundle, false);
        }

        // setting: favorite songs

        else if (getIsResourceFavoriteSongsPage(item)) {
            // open stream playlist fragment

            displayStreamSwitchingPlaylistFragment(new Bundle(), false);
        }

        // setting: song timing page

        else if (getIsResourceSongTimingPage(item)) {
            // open stream song timing fragment

            displayStreamSwitchingSongTimingFragment(new Bundle(), false);
        }

        // setting: podcasts

        else if (getIsResourcePodcastsPage(item)) {
            // display podcast fragment

            displayPodcastCategoryFragment(bundle);
        }

        // setting: portal

        else if (getIsResourcePortalPage(item)) {
            // close menu drawer

            if (isDrawerOpen()) {
                // The drawer is closed first, and the portal is displayed 500 ms later with its
                // own bundle. The item title is not passed to it.
                closeDrawer(true);
            }

            // display portal fragment

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // flag previously hidden

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("AlreadyInitiallyHidden", true);

                    // display portal

                    displayPortalFragment(bundle);
                }
            }, 500);
        }

        // setting: Talkback
        else if (getIsResourceTalkBackPage(item)) {
            // set url

            bundle.putString("url", LocalModel.getMAMSSTalkBackURL(""));

            // set station code

            bundle.putString("station_code", LocalModel.getFeedStationCode());

            // set max time

            JSONObject station = LibraryFragment.resolveStationMenuJSON();
            // The max duration is read from the station menu JSON and passed as text; auto start
            // is passed as the string "false".
            bundle.putString("max_duration", General.getText(station, "talkback_max_duration"));

            // auto start?

            bundle.putString("auto_start", String.valueOf(false));

            // display talkback fragment

            displayTalkBackFragment(bundle);
        }

        // setting: Privacy Page

        else if (getIsResourcePrivacyPage(item)) {
            // set url

            bundle.putString("url", String.format("%s/privacy_policy.html", LocalModel.getMAMSAppPrivacyPolicyHost("")));

            // display webview fragment

            displayWebViewFragment(bundle);
        }

        // Nielsen Page

        else if (getIsResourceNielsenMeasurementPage(item)) {
            // opt-out url

            String url = LocalModel.getNielsenAppSdkUserOptOutURL();
            // Nothing is displayed when the opt-out URL is null or empty. When it is shown,
            // open_external "false" keeps the page inside the web view.
            if (url != null && url.length() > 0) {
                // set open external to false

                bundle.putString("open_external", String.valueOf(false));

                // set url

                bundle.putString("url", url);

                // display webview fragment

                displayWebViewFragment(bundle);
            }
        }

        // Quantcast Page

        else if (getIsResourceQuantcastPage(item)) {
            // show about quantcast screen

            QuantcastClient.showAboutQuantcastScreen(this);
        }
    }
}
