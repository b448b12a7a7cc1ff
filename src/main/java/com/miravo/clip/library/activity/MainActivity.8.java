package com.miravo.clip.library.activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.RadioAdapter;
import com.miravo.clip.library.adapter.RadioHTCAdapter;
import com.miravo.clip.library.adapter.RadioMotorolaAdapter;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.utility.AudioStopReason;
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
import com.miravo.radioadapters.IFmRadioAdapter;
import com.google.android.exoplayer2.ExoPlayer;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen activity that builds the navigation drawer, runs audio streaming and, on supported
 * devices, the FM radio. It takes the callbacks for audio focus, the player, interstitials, the
 * models and in-app SKU lookups.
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

    private View mMainFragmentView;
    private View mStreamingFragmentView;
    private StreamingPlayerFragment mStreamingFragment = null;
    private boolean mStreamingButtonWasPressed = false;
    private String mCurrentStationThumbnail = null;
    private AudioStopReason mAudioStopReason = null;
    private IFmRadioAdapter mRadioServiceAdapter = null;
    private boolean mAlarmIntent = false;

    /**
     * Decides whether a drawer entry from the feed is shown. Unknown types are hidden. Known types
     * other than application_page are shown unless a check below says otherwise. An
     * application_page is hidden unless its resource path is one of those listed below.
     */
    private boolean getApplicationTypeResourceAvailable(String order, String type, String resourcePath, String resourceValue) {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        boolean resourceAvailable = true;

        if (type.equals("application_page")) {
            resourceAvailable = false;

            if (resourcePath.equals("page:debug")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:account_settings")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:alarm_clock")) {
                resourceAvailable = getApplicationResourceAlarmClockSupported();
            } else if (resourcePath.equals("page:artist_feed")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:clip_list")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:favorite_on") && !LocalModel.getMAMSIsWebLaunchApp()) {
                // A locked favorite station hides both favorite_on and favorite_off, whatever its
                // current state.
                if (getIsFavoriteStationLocked()) {
                    resourceAvailable = false;
                } else {
                    resourceAvailable = getIsFavoriteStation();
                }
            } else if (resourcePath.equals("page:favorite_off") && !LocalModel.getMAMSIsWebLaunchApp()) {
                if (getIsFavoriteStationLocked()) {
                    resourceAvailable = false;
                } else {
                    resourceAvailable = !getIsFavoriteStation();

                    // The add-favorite entry disappears once the favorite count reaches the
                    // configured maximum. For example, with 4 allowed and 4 saved, count equals
                    // max and the entry is hidden.
                    if (resourceAvailable) {
                        int count = getFavoriteStationCount();
                        int max = Integer.parseInt(LocalModel.getMAMSAppFavoriteStationsMax(String.valueOf(4)));

                        resourceAvailable = (count != max);
                    }
                }
            } else if (resourcePath.equals("page:favorite_genre_toggle")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:favorite_songs")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:song_timing")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:location")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:on_air_schedule")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:podcasts")) {
                resourceAvailable = getApplicationResourceAvailable("podcasts");
            } else if (resourcePath.equals("page:portal")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:privacy_policy")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:nielsen_measurement")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:quantcast")) {
                resourceAvailable = true;
            } else if (resourcePath.equals("page:talkback")) {
                resourceAvailable = true;
            }
        } else if (type.equals("in_app_site")) {
            // An entry that carries its own value is always shown. Only an empty value falls back
            // to whether the app defines the matching resource.
            if ((resourceValue == null) || (resourceValue.length() == 0)) {
                if (resourcePath.equals("feed:facebook_url")) {
                    resourceAvailable = getApplicationResourceAvailable("facebook_url");
                } else if (resourcePath.equals("feed:twitter_url")) {
                    resourceAvailable = getApplicationResourceAvailable("twitter_url");
                }
            }
        } else if (type.equals("email")) {
            if ((resourceValue == null) || (resourceValue.length() == 0)) {
                if (resourcePath.equals("feed:contact_email")) {
                    resourceAvailable = getApplicationResourceAvailable("contact_email");
                } else if (resourcePath.equals("feed:support_email")) {
                    resourceAvailable = getApplicationResourceAvailable("support_email");
                }
            }
        } else if (type.equals("external_site") || type.equals("os_app_site")) {
            if ((resourceValue == null) || (resourceValue.length() == 0)) {
                if (resourcePath.equals("feed:facebook_url")) {
                    resourceAvailable = getApplicationResourceAvailable("feed:website_url");
                } else if (resourcePath.equals("feed:website_url")) {
                    // A website entry with no value of its own is shown only when
                    // getExternalSiteURL returns a non-empty URL.
                    String externalSiteURL = getExternalSiteURL();

                    resourceAvailable = ((externalSiteURL != null) && (externalSiteURL.length() > 0));
                }
            }
        } else if (type.equals("internal_site")) {
            resourceAvailable = true;
        } else if (type.equals("registration_status")) {
            resourceAvailable = true;
        } else if (type.equals("reset_registration_status")) {
            resourceAvailable = true;
        } else if (type.equals("phone")) {
            if ((resourceValue == null) || (resourceValue.length() == 0)) {
                resourceAvailable = getApplicationResourceAvailable("contact_phone");
            }
        } else if (type.equals("rss_feed")) {
            resourceAvailable = true;
        } else if (type.equals("sms")) {
            if ((resourceValue == null) || (resourceValue.length() == 0)) {
                resourceAvailable = getApplicationResourceAvailable("contact_sms");
            }
        } else {
            resourceAvailable = false;
        }

        return resourceAvailable;
    }

    /**
     * Turns the feed's menu JSON into drawer items, walking the keys in the order
     * getMenuItemKeysSorted gives. Null or empty JSON gives an empty collection, never null.
     */
    public Collection<MenuDrawerItem> menuDrawerFeedItemsAt(JSONObject json) {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        Collection<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

        if ((json == null) || (json.length() <= 0)) {
            // JSON is empty...
        } else {
            try {
                List<String> menuItemKeysSorted  = getMenuItemKeysSorted(json);

                for (String menuItemKey : menuItemKeysSorted) {
                    // Each sorted key holds the JSON key after its first colon, so only the text
                    // between the first and second colon is looked up.
                    JSONObject menuItem = json.getJSONObject(menuItemKey.split(":")[1]);

                    // An empty entry is skipped without ending the loop.
                    if ((menuItem == null) || (menuItem.length() <= 0)) {
                        // JSON is empty...
                    } else {
                        MenuDrawerItem menuDrawerItem = null;

                        String name = General.getText(menuItem, "name");
                        String order = General.getText(menuItem, "order");
                        String glyphIcon = getMenuIcon(General.getText(menuItem, "icon"));
                        String type = General.getText(menuItem, "type");
                        String resourcePath = General.getText(menuItem, "resource_path");
                        String resourceValue = General.getText(menuItem, "resource_value");
                        String backgroundColor = General.getText(menuItem, "background_color");
                        String textColor = General.getText(menuItem, "text_color");
                        String iconColor = General.getText(menuItem, "icon_color");
                        String localyticsEvent = General.getText(menuItem, "localytics_event");

                        // Entries that fail the availability check are dropped, so the drawer can
                        // hold fewer items than the JSON.
                        if (getApplicationTypeResourceAvailable(order, type, resourcePath, resourceValue)) {
                            // The order text must parse as an integer because it becomes the
                            // item's position value.
                            menuDrawerItem = new MenuDrawerItem(glyphIcon, 25.0F, name, Integer.valueOf(order));
                            menuDrawerItem.setType(type);
                            menuDrawerItem.setResourcePath(resourcePath);
                            menuDrawerItem.setResourceValue(resourceValue);
                            menuDrawerItem.setBackgroundColor(backgroundColor);
                            menuDrawerItem.setTextColor(textColor);
                            menuDrawerItem.setIconColor(iconColor);
                            menuDrawerItem.setLocalyticsEvent(localyticsEvent);

                            menuDrawerItems.add(menuDrawerItem);
                        }
                    }
                }
            } catch (JSONException je) {
                try {
                    General.Log.w(je.getMessage());
                } catch (Exception ex) {
                    // Squash exception...
                }
            }
        }

        return menuDrawerItems;
    }

    public MenuDrawerItem menuDrawerDebugItem() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        // Built-in entries use fixed negative orders: -3 here, -2 for location, and -1 for both
        // the Nielsen and Quantcast entries.
        MenuDrawerItem menuDrawerItem  = new MenuDrawerItem(getResources().getString(R.string.icon_settings), 22.0F, "Developer Options", -3);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:debug");
        menuDrawerItem.setResourceValue("");
        menuDrawerItem.setBackgroundColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_pulse_tv_light_gray : R.color.color_black)));
        menuDrawerItem.setTextColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_black : R.color.color_white)));
        menuDrawerItem.setIconColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_black : R.color.color_white)));

        return menuDrawerItem;
    }

    public MenuDrawerItem menuDrawerLocationItem() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_settings), 22.0F, getResources().getString(R.string.action_menu_location), -2);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:location");
        menuDrawerItem.setResourceValue("");
        menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_dark_gray));
        menuDrawerItem.setTextColor(getResources().getString(R.color.color_white));
        menuDrawerItem.setIconColor(getResources().getString(R.color.color_white));

        return menuDrawerItem;
    }

    public MenuDrawerItem menuDrawerNielsonOptOutItem() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world), 22.0F, "Nielsen Measurement", -1);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:nielsen_measurement");
        menuDrawerItem.setResourceValue("");
        menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
        menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
        menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

        return menuDrawerItem;
    }

    public MenuDrawerItem menuDrawerQuantcastItem() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        MenuDrawerItem menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_world), 22.0F, "Quantcast Measurement", -1);
        menuDrawerItem.setType("application_page");
        menuDrawerItem.setResourcePath("page:quantcast");
        menuDrawerItem.setResourceValue("");
        menuDrawerItem.setBackgroundColor(getResources().getString(R.color.color_white));
        menuDrawerItem.setTextColor(getResources().getString(R.color.color_black));
        menuDrawerItem.setIconColor(getResources().getString(R.color.color_strong_blue));

        return menuDrawerItem;
    }

    public MenuDrawerItem menuDrawerSpaceItem() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        // Text and icon colors match the background, so this item shows as a blank spacer.
        MenuDrawerItem menuDrawerItem  = new MenuDrawerItem(null, 0.0F, "", 0);
        menuDrawerItem.setBackgroundColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_pulse_tv_light_gray : R.color.color_black)));
        menuDrawerItem.setTextColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_pulse_tv_light_gray : R.color.color_black)));
        menuDrawerItem.setIconColor(getResources().getString(((LocalModel.getIsPulseTVApp()) ? R.color.color_pulse_tv_light_gray : R.color.color_black)));

        return menuDrawerItem;
    }

    public MenuDrawerItem menuDrawerItemAt(int position) {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        MenuDrawerItem menuDrawerItem = null;

        if (position == R.integer.menu_drawer_location) {
            menuDrawerItem = new MenuDrawerItem(getResources().getString(R.string.icon_location), 25.0F, getResources().getString(R.string.action_menu_location), position);
        } else {
            menuDrawerItem = new MenuDrawerItem(null, 0.0F, "", position);
        }

        return menuDrawerItem;
    }

    @Override
    public ArrayList<MenuDrawerItem> configureNavigationMenu(boolean clear) {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<>();

        // The list always starts empty here and is filled by the overload.
        configureNavigationMenu(menuDrawerItems);

        return menuDrawerItems;
    }

    public void onEmail(String email, String subject) {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        // The message/rfc822 type offers the send intent to mail apps rather than to every app
        // that accepts text.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] aEmailList = { email };
        String[] aEmailCCList = { "" };

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        emailIntent.setType("message/rfc822");

        // startActivity throws when no app can take the intent. The error is shown in a dialog
        // instead.
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            onGeneralErrorDialog("Email Error",
                    e.getMessage());
        }
    }

    public String getCurrentStationThumbnail() {
        return mCurrentStationThumbnail;
    }

    /**
     * The URL is kept so getCurrentStationThumbnail returns it even while no streaming fragment
     * exists. An existing fragment is updated at once.
     */
    public void setCurrentStationThumbnail(String url) {
        mCurrentStationThumbnail = url;

        if (mStreamingFragment != null) {
            mStreamingFragment.setStationThumbnail(url);
        }
    }

    public boolean isRadioSupported() {
        try {
            General.Log.v();
        } catch (Exception e) {
            // Squash exception...
        }

        // Radio counts as supported only when this device gets an adapter and the FM radio feature
        // is enabled. Any exception along the way reports false.
        boolean radioServiceAdapterAndFeatureAvailable = false;

        try {
            radioServiceAdapterAndFeatureAvailable = ((getRadioServiceAdapter() != null) &&
                    LocalModel.getMAMSIsFMRadioSupportedFeature());
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
                // Squash exception...
            }
        }

        return radioServiceAdapterAndFeatureAvailable;
    }

    public boolean isRadioPoweredOn() {
        try {
            General.Log.d();
        } catch (Exception ex) {
            // Squash exception...
        }

        // No adapter for this device means powered off.
        boolean radioPoweredOn = false;
        IFmRadioAdapter radioAdapter = getRadioServiceAdapter();

        if (radioAdapter != null) {
            radioPoweredOn = radioAdapter.getIsStarted();
        }

        return radioPoweredOn;
    }

    public boolean isRadioSpeakerOn() {
        try {
            General.Log.d();
        } catch (Exception ex) {
            // Squash exception...
        }

        boolean radioSpeakerOn = false;
        IFmRadioAdapter radioAdapter = getRadioServiceAdapter();

        if (radioAdapter != null) {
            radioSpeakerOn = radioAdapter.getIsSpeakerOn();
        }

        return radioSpeakerOn;
    }

    /**
     * Creates the FM radio adapter on first use, chosen by the lower-cased device codename, and
     * caches it. On a device that matches no codename it stays null, so the lookup runs again on
     * every call.
     */
    private IFmRadioAdapter getRadioServiceAdapter() {
        try {
            General.Log.d();
        } catch (Exception ex) {
            // Squash exception...
        }

        try {
            if (mRadioServiceAdapter == null) {
                final String model = Build.DEVICE.toLowerCase();

                if (model != null) {
                    if (model.equals("htc_a3ul") ||
                            model.equals("htc_himawhl") ||
                            model.equals("htc_m8") ||
                            model.equals("htc_m8whl")) {
                        mRadioServiceAdapter = new RadioHTCAdapter();
                    } else if (model.equals("surnia_cdma") ||
                            model.equals("falcon_cdma")) {
                        mRadioServiceAdapter = new RadioMotorolaAdapter();
                    } else {
                        if (model.equals("g3") ||
                                model.equals("sg306sh")) {
                            // First, let's check to see if package that contains the FM Radio JAR file exists...
                            // If it does, instantiate it...
                            try {
                                // For these devices the adapter is built only when the FM radio
                                // library class is on the classpath. Otherwise the adapter stays
                                // null.
                                Class.forName("org.nablabs.libFmRadioImpl.FmRadio");

                                mRadioServiceAdapter = new RadioAdapter();
                            } catch (ClassNotFoundException e) {
                                // Squash exception...
                            }
                        }
                    }
                }

                // The adapter is initialized before the callback is registered, and both happen
                // only once, when it is first created.
                if (mRadioServiceAdapter != null) {
                    mRadioServiceAdapter.initialize(this);

                    mRadioServiceAdapter.setRadioCallback(this);
                }
            }
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
                // Squash exception...
            }
        }

        return mRadioServiceAdapter;
    }

    public boolean onRadioButtonPressed(int value) {
        try {
            General.Log.v();
        } catch (Exception e) {
            // Squash exception...
        }

        // Reports false when there is no adapter, because getIsStarted on null throws and lands in
        // the catch. Start and stop catch their own errors, so those do not change the result.
        boolean toggleFmRadioDone = true;

        try {
            IFmRadioAdapter adapter = getRadioServiceAdapter();

            if (adapter.getIsStarted()) {
                stopRadioService();
            } else {
                startRadioService(value);
            }
        } catch (Exception e) {
            toggleFmRadioDone = false;
        }

        return toggleFmRadioDone;
    }

    /**
     * Streaming and FM radio are not run together, so any active stream is stopped before the
     * radio starts.
     */
    private void startRadioService(final int frequency) {
        try {
            General.Log.d();
        } catch(Exception ex) {
            // Squash exception...
        }

        try {
            final boolean isStreaming = isServiceStreaming();
            // Captured before stopPIN runs, so the delay below still knows PIN playback had been
            // running.
            final boolean isPINStarted = isPINStarted();

            if (isStreaming) {
                if (isPINStarted()) {
                    stopPIN();
                } else {
                    // Any non-PIN stream is stopped by toggling the streaming button without
                    // haptic feedback.
                    onStreamingButtonPressed(false);
                }
            }

            // Start the radio later when PIN playback was running before...
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        General.Log.v();
                    } catch (Exception e) {
                        // Squash exception...
                    }

                    // This runs later, outside the surrounding try, so an exception thrown here is
                    // not caught by it.
                    getRadioServiceAdapter().startRadio(frequency);
                }
            }, ((isPINStarted) ? 2000 : 0));
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
                // Squash exception...
            }
        }
    }

    private void stopRadioService() {
        try {
            General.Log.d();
        } catch(Exception ex) {
            // Squash exception...
        }

        try {
            getRadioServiceAdapter().stopRadio();
        } catch (Exception e) {
            try {
                General.Log.w(e.getMessage());
            } catch (Exception ex) {
                // Squash exception...
            }
        }
    }

    public boolean isServiceStreaming() {
        try {
            General.Log.d();
        } catch (Exception ex) {
            // Squash exception...
        }

        return Boolean.valueOf(isStreaming());
    }

    /**
     * Reports the fragment's own streaming state. With no fragment it is false, whatever
     * isServiceStreaming says.
     */
    public boolean isFragmentStreaming() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // Squash exception...
        }

        return (mStreamingFragment != null) ? mStreamingFragment.isStreaming() : false;
    }

    public void streamingButtonPressed() {
        try {
            General.Log.v();
        } catch (Exception ex) {
            // squash exception...
        }

        // Toggles the player panel: hides it when visible, shows it otherwise.
        if (mStreamingFragmentView.getVisibility() == View.VISIBLE) {
            hideStreamingPlayerFragment();
        } else {
            displayStreamingPlayerFragment();
        }
    }

    public boolean onStreamingButtonPressed(boolean haptic) {
        return onStreamingButtonPressed(haptic, null);
    }

    /**
     * Toggles streaming. When there is no fragment or it is disabled, nothing happens and true is
     * still returned. False means only that the stream could not be prepared.
     */
    public boolean onStreamingButtonPressed(boolean haptic, JSONObject json) {
        try {
            General.Log.v();
        } catch (Exception e) {
            // Squash exception...
        }

        boolean toggleStreamingDone = true;

        if (haptic) {
            try {
                // No haptic feedback when the activity was opened by an alarm.
                if (mMainFragmentView.isHapticFeedbackEnabled() && !mAlarmIntent) {
                    mMainFragmentView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            } catch (Exception e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception ex) {
                    // Squash exception...
                }
            }
        }

        if ((mStreamingFragment != null) && mStreamingFragment.isEnabled()) {
            // Records whether the toggle came from a user press with haptics, not merely whether a
            // press happened.
            mStreamingButtonWasPressed = haptic;

            if (isFragmentStreaming()) {
                updateStreamingStatus(false, false, true);

                // The stop reason is set before the service is stopped, so it is already in place
                // when the stop takes effect.
                mAudioStopReason = AudioStopReason.STOP_REASON_USER;

                // The station code is read before the model codes are cleared, so the refresh
                // below still targets the station that was playing.
                String currentStreamingStationCode = LibraryFragment.getCurrentStreamingStationCode();

                stopAudioService();

                LocalModel.setCurrentStreamingStationCode(null);
                LocalModel.setCurrentStreamingVideoStationCode(null);
                LocalModel.setPrimaryStreamingStationCode(null);
                LocalModel.setSecondaryStreamingStationCode(null);
                LocalModel.setAdHocStreamingStationCode(null);

                refreshStreamingStation(currentStreamingStationCode);
            } else {
                if (prepareToStartAudioService(json)) {
                    // When getPreroll returns true, the audio service is not started here.
                    if (!getPreroll()) {
                        startAudioService();
                    }
                } else {
                    toggleStreamingDone = false;
                }
            }
        }

        return toggleStreamingDone;
    }

    public void onStreamingButtonPressed(JSONObject json) {
        try {
            General.Log.v();
        } catch (Exception e) {
            // Squash exception...
        }

        onStreamingButtonPressed(json, 0, false);
    }
}
