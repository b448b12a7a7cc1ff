package com.miravo.clip.library.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AccountWebFragment;
import com.miravo.clip.library.fragment.AlarmFragment;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.RegistrationStatusWebFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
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
import com.miravo.library.utility.Network;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.mopub.mobileads.MoPubInterstitial;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity
    extends BaseActivity
    implements AudioManager.OnAudioFocusChangeListener,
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

    //******************************************************************************************************************
    //**
    //** PRIVATE CLASS METHODS
    //**
    //******************************************************************************************************************

    // Methods - Menu Drawer
    private void onInAppSiteMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        Bundle bundle;

        bundle = new Bundle();
        bundle.putString("title", getTitle(menuDrawerItem));

        // A non-empty resource value always wins over the Facebook and Twitter lookups. If nothing
        // matches, no fragment is shown and the bundle is discarded.
        String resourceURLValue = getResourceValue(menuDrawerItem);
        if (resourceURLValue != null && resourceURLValue.length() != 0) {
            bundle.putString("url", resourceURLValue);
            displayWebViewFragment(bundle);
        } else if (getIsResourceApplicationFacebook(menuDrawerItem)) {
            // "about:blank" is the fallback passed in, used when no app-level Facebook URL is
            // configured.
            bundle.putString("url", LocalModel.getMAMSAppFacebookURL("about:blank"));
            displayWebViewFragment(bundle);
        } else if (getIsResourceFeedFacebook(menuDrawerItem)) {
            bundle.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "facebook_url"));
            displayWebViewFragment(bundle);
        } else if (getIsResourceApplicationTwitter(menuDrawerItem)) {
            bundle.putString("url", LocalModel.getMAMSAppTwitterURL("about:blank"));
            displayWebViewFragment(bundle);
        } else if (getIsResourceFeedTwitter(menuDrawerItem)) {
            bundle.putString("url", General.getText(LibraryFragment.resolveStationMenuJSON(), "twitter_url"));
            displayWebViewFragment(bundle);
        }
    }

    private void onEmailMenuItemSelected (final MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        if (isDrawerOpen()) {
            closeDrawer(false);
        }

        // The action runs 500 ms after the drawer close is requested, giving the drawer time to
        // close before the mail app opens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String emailAddress;
                String subject;

                // A non-empty resource value always overrides the configured and feed addresses.
                // Items matching none of the four email kinds do nothing.
                emailAddress = getResourceValue(menuDrawerItem);
                if (getIsResourceApplicationContactEmail(menuDrawerItem)) {
                    if (emailAddress == null || emailAddress.length() == 0) {
                        emailAddress = LocalModel.getMAMSAppContactEmail("contact@radio-vendor.example");
                    }

                    // With an app name of "Radio" and version "1.2", the subject is "Radio
                    // (Android v1.2)".
                    subject = String.format("%s (Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version));
                    onEmail(emailAddress, subject);
                } else if (getIsResourceFeedContactEmail(menuDrawerItem)) {
                    if (emailAddress == null || emailAddress.length() == 0) {
                        emailAddress = General.getText(LibraryFragment.resolveStationMenuJSON(),  "contact_email");
                    }

                    subject = getBaseContext().getResources().getString(R.string.feed_contact_email_subject);
                    // Falls back to the app/version subject when the feed subject resource is
                    // empty.
                    if (subject == null || subject.isEmpty()) {
                        subject = String.format("%s (Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version));
                    }
                    onEmail(emailAddress, subject);
                } else if (getIsResourceApplicationSupportEmail(menuDrawerItem)) {
                    if (emailAddress == null || emailAddress.length() == 0) {
                        emailAddress = LocalModel.getMAMSAppSupportEmail("support@radio-vendor.example");
                    }

                    // The support subject puts "\r\n" between the app name and the version, so it
                    // spans two lines where the mail client allows it.
                    subject = String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version));
                    onEmail(emailAddress, subject);
                } else if (getIsResourceFeedSupportEmail(menuDrawerItem)) {
                    if (emailAddress == null || emailAddress.length() == 0) {
                        emailAddress = General.getText(LibraryFragment.resolveStationMenuJSON(), "support_email");
                    }

                    subject = String.format("Support for %s\r\n(Android v%s)", LocalModel.getAppName(), getBaseContext().getResources().getString(R.string.app_version));
                    onEmail(emailAddress, subject);
                }
            }
        }, 500);
    }

    // Methods - Station
    private String getExternalSiteURL() {
        try { General.Log.v(); } catch (Exception ignore) { }

        return General.getText(LibraryFragment.resolveStationMenuJSON(), "website_url");
    }

    // Methods - Favorites
    private int getFavoriteStationCount() {
        try { General.Log.v(); } catch (Exception ignore) { }

        int result = 0;

        JSONArray favoriteStations = null;
        try {
            // If the stored favorites are missing or not a JSON array, the count is 0.
            favoriteStations = new JSONArray(LocalModel.getFavoriteStations());
        } catch (Exception ignore) { }

        if (favoriteStations != null) {
            result = favoriteStations.length();
        }

        return result;
    }

    private boolean getIsFavoriteStation() {
        try { General.Log.v(); } catch (Exception ignore) { }

        return getIsFavoriteStation(LocalModel.getFeedMenuStationCode());
    }

    public boolean getIsFavoriteStation(String stationCode) {
        try { General.Log.v(); } catch (Exception ignore) { }

        boolean result = false;

        try {
            JSONArray favoriteStationsArray = new JSONArray(LocalModel.getFavoriteStations());
            for (int i = 0; i < favoriteStationsArray.length(); i++) {
                // Each element is copied into a new JSONObject. A non-object element throws, which
                // ends the scan and returns false.
                JSONObject favoriteStation = new JSONObject(favoriteStationsArray.getJSONObject(i).toString());
                String favoriteStationFeedCode = General.getText(favoriteStation, "feed_code");
                // A null stationCode throws here once the list is non-empty. The exception is
                // caught and logged, so the result is false.
                if (stationCode.equals(favoriteStationFeedCode)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception ignore) { }
        }

        return result;
    }

    private boolean getIsFavoriteStationLocked() {
        try { General.Log.v(); } catch (Exception ignore) { }

        return getIsFavoriteStationLocked(LocalModel.getFeedMenuStationCode());
    }

    public boolean getIsFavoriteStationLocked(String stationCode) {
        try { General.Log.v(); } catch (Exception ignore) { }

        boolean result = false;

        try {
            JSONArray favoriteStationsArray = new JSONArray(LocalModel.getFavoriteStations());
            for (int i = 0; i < favoriteStationsArray.length(); i++) {
                JSONObject favoriteStation = new JSONObject(favoriteStationsArray.getJSONObject(i).toString());
                String favoriteStationFeedCode = General.getText(favoriteStation, "feed_code");
                if (stationCode.equals(favoriteStationFeedCode)) {
                    // The default "false" covers entries without the key. Boolean.valueOf returns
                    // true only for "true" in any letter case, so "yes" or "1" count as unlocked.
                    result = Boolean.valueOf(General.getText(favoriteStation, "locked", "false"));
                    return result;
                }
            }
        } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception ignore) { }
        }

        return result;
    }

    // Position of the station in the favorites list (0 when not found)
    private int getFavoriteStationPosition(String feedMenuStationCode) {
        try { General.Log.v(); } catch (Exception ignore) { }

        int result = 0;

        try {
            JSONArray favoriteStationsArray = new JSONArray(LocalModel.getFavoriteStations());
            for (int i = 0; i < favoriteStationsArray.length(); i++) {
                JSONObject favoriteStation = new JSONObject(favoriteStationsArray.getJSONObject(i).toString());
                String favoriteStationFeedCode = General.getText(favoriteStation, "feed_code");
                if (feedMenuStationCode.equals(favoriteStationFeedCode)) {
                    // Returns at the first matching entry, so if a feed code appears twice, the
                    // lower index wins.
                    result = i;
                    return result;
                }
            }
        } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception ignore) { }
        }

        return result;
    }

    private void onExternalSiteMenuItemSelected (final MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        // Close drawer (if necessary)
        if (isDrawerOpen()) {
            closeDrawer(false);
        }

        // Open the external site after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String externalURL = getResourceValue(menuDrawerItem);

                // A non-empty resource value always wins. Otherwise only feed website items open
                // the station's "website_url"; other items do nothing.
                if (externalURL != null && externalURL.length() != 0) {
                    openExternalURL(externalURL);
                } else if (getIsResourceFeedWebsite(menuDrawerItem)) {
                    openExternalURL(General.getText(LibraryFragment.resolveStationMenuJSON(),  "website_url"));
                }
            }
        }, 500);
    }

    private void onInternalSiteMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        Bundle bundle;

        bundle = new Bundle();
        bundle.putString("title", getTitle(menuDrawerItem));
        // Stored as the string "true" or "false", not as a boolean. The action bar is hidden for
        // stream-switching apps.
        bundle.putString("show_action_bar", String.valueOf(LocalModel.getIsStreamSwitchingApp() == false));
        // Stored as the string "false", not as a boolean, so the receiving fragment must read it
        // as a string.
        bundle.putString("open_external", String.valueOf(false));
        bundle.putString("url", getResourceValue(menuDrawerItem));
        displayWebViewFragment(bundle);
    }

    private void onRegistrationStatusSiteMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        Bundle bundle;

        bundle = new Bundle();
        try {
            // A parse failure or a missing key stops the remaining puts: a missing "url" also
            // skips "branding_url" and "supports_ads". The fragment is still displayed with the
            // partial bundle.
            JSONObject resourceValue = new JSONObject(getResourceValue(menuDrawerItem));
            bundle.putString("url", resourceValue.getString("url"));
            bundle.putString("branding_url", resourceValue.getString("branding_url"));
            bundle.putBoolean("supports_ads", resourceValue.getBoolean("supports_ads"));
        } catch (Exception ignore) { }
        displayRegistrationStatusWebFragment(bundle);
    }

    private void onResetRegistrationStatusMenuItemSelected(final MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                StringBuilder alertDialogMessage = new StringBuilder(menuDrawerItem.getTitle());
                alertDialogMessage.append("\r\n");

                // Any exception here skips the remaining requests, but the dialog is still shown
                // with whatever lines were appended so far. A null connection appends no device
                // line, only the blank separator.
                try {
                    // Device
                    alertDialogMessage.append("\r\n");

                    // Both reset requests block on getResponseCode() inside this runnable, so the
                    // dialog appears only after each request answers or fails. The runnable runs
                    // on the looper of the thread that called this method, after the drawer close
                    // below has been requested.
                    String resetDeviceURL = String.format("https://cms.radio-vendor.example/maintenance/subscriptions/reset_device?device_id=%s&app_key=%s", LocalModel.getDeviceId_2(), LocalModel.getAppKey());
                    HttpURLConnection connection = Network.getURLConnection(resetDeviceURL);
                    if (connection != null) {
                        try {
                            int responseCode = connection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                alertDialogMessage.append("• Device: Successful");
                            } else {
                                alertDialogMessage.append(String.format("• Device: Error %d", responseCode));
                            }
                        } finally {
                            connection.disconnect();
                        }
                    }

                    // User
                    alertDialogMessage.append("\r\n");

                    String authenticationToken = LocalModel.getSharedPreference("authentication_token", null);
                    // A missing token or the literal "guest" counts as not signed in, and no user
                    // reset request is sent.
                    if (authenticationToken != null && !authenticationToken.equals("guest")) {
                        String resetUserURL = String.format("https://cms.radio-vendor.example/maintenance/subscriptions/reset_user?auth_token=%s&app_key=%s", authenticationToken, LocalModel.getAppKey());
                        connection = Network.getURLConnection(resetUserURL);
                        if (connection != null) {
                            try {
                                int responseCode = connection.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    alertDialogMessage.append("• User: Successful");
                                } else {
                                    alertDialogMessage.append(String.format("• User: Error %d", responseCode));
                                }
                            } finally {
                                connection.disconnect();
                            }
                        }
                    } else {
                        alertDialogMessage.append("• User: Not Signed In");
                    }
                } catch (Exception ignore) { }


                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setMessage(alertDialogMessage.toString());


                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Reset Application", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.showToast("You must manually restart the application", true);
                        // The toast is shown first and the data wipe waits 2500 ms so the toast
                        // can be read. clearApplicationUserData() also stops the process, which is
                        // why the user must restart the app by hand.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((ActivityManager)MainActivity.this.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
                            }
                        }, 2500);
                        // dismiss() does not fire the OnCancelListener, so resetting skips
                        // re-enabling the fragment and refreshing purchases.
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() routes through the OnCancelListener below, so Cancel, back and
                        // outside taps all run the same restore steps.
                        alertDialog.cancel();
                    }
                });

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Re-enable the current fragment
                        enableFragment(getCurrentFragment());

                        // Refresh Subscription Purchases
                        refreshSubscriptionPurchases();

                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();

                // Center the message, now that the AlertDialog has been displayed
                TextView messageTextView = (TextView)alertDialog.findViewById(android.R.id.message);
                // The message view can only be found once show() has built the dialog, so this
                // must stay after show().
                messageTextView.setGravity(Gravity.CENTER);
            }
        });



        // This close is animated, unlike the other handlers. The dialog runnable is already
        // queued, so it runs after this call returns.
        if (isDrawerOpen()) {
            closeDrawer(true);
        }
    }

    private void onPhoneMenuItemSelected (final MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        if (isDrawerOpen()) {
            closeDrawer(false);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String phoneNumber = getResourceValue(menuDrawerItem);
                // Falls back to the station's "contact_phone" when the item has no number.
                if (phoneNumber == null || phoneNumber.length() == 0) {
                    phoneNumber = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_phone");
                }

                // The number is only prefixed, not validated: "5551234" becomes "tel:5551234", and
                // an empty number gives "tel:".
                String schemedPhoneNumber = String.format("tel:%s", phoneNumber);

                startActivity(General.getDialIntent(schemedPhoneNumber));
            }
        }, 500);
    }

    private void onRSSMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        Bundle bundle;

        bundle = new Bundle();
        bundle.putString("title", getTitle(menuDrawerItem));
        bundle.putString("url", getResourceValue(menuDrawerItem));
        displayRSSFeedFragment(bundle);
    }

    private void onSMSMenuItemSelected (final MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        if (isDrawerOpen()) {
            closeDrawer(false);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String phoneNumber = getResourceValue(menuDrawerItem);
                    if (phoneNumber == null || phoneNumber.length() == 0) {
                        phoneNumber = General.getText(LibraryFragment.resolveStationMenuJSON(), "contact_sms");
                    }

                    Intent smsIntent = General.getSMSIntent(phoneNumber, "");
                    // When no installed app can handle the SMS intent, the thrown message reaches
                    // the error dialog. Any other exception in this block is reported through the
                    // same dialog.
                    if (smsIntent.resolveActivity(LocalModel.getContext().getPackageManager()) != null) {
                        startActivity(smsIntent);
                    } else {
                        throw new Exception(getResources().getString(R.string.error_app_not_available));
                    }
                } catch (Exception ex) {
                    onGeneralErrorDialog(getResources().getString(R.string.error_sms), ex.getMessage());
                }
            }
        }, 500);
    }

    //******************************************************************************************************************
    //**
    //** PUBLIC CLASS METHODS
    //**
    //******************************************************************************************************************


    // Public Callback Methods
    @Override
    public void onMenuItemSelected(int position) {
        try { General.Log.v(); } catch (Exception ignore) { }

        onMenuItemSelected(getMenuDrawerItem(position));
    }

    @Override
    public void onMenuItemSelected(MenuDrawerItem menuDrawerItem) {
        try { General.Log.v(); } catch (Exception ignore) { }

        // Types are checked in this order and the first match wins. An item matching no type still
        // gets the Localytics tag and the selection event.
        try {
            // Trigger selected Menu Item
            if (getIsTypeApplicationPage(menuDrawerItem)) {
                onApplicationPageMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeInAppSite(menuDrawerItem)) {
                onInAppSiteMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeEmail(menuDrawerItem)) {
                onEmailMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeExternalSite(menuDrawerItem)) {
                onExternalSiteMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeInternalSite(menuDrawerItem)) {
                onInternalSiteMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeRegistrationStatusSite(menuDrawerItem)) {
                onRegistrationStatusSiteMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeResetRegistrationStatus(menuDrawerItem)) {
                onResetRegistrationStatusMenuItemSelected(menuDrawerItem);
            } else if (getIsTypePhone(menuDrawerItem)) {
                onPhoneMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeRSS(menuDrawerItem)) {
                onRSSMenuItemSelected(menuDrawerItem);
            } else if (getIsTypeSMS(menuDrawerItem)) {
                onSMSMenuItemSelected(menuDrawerItem);
            }

            // Localytics event
            tagLocalyticsEvent(getLocalyticsEvent(menuDrawerItem));

            // Menu item selected event
            IBaseFragment baseFragment = getCurrentFragment();
            if (baseFragment != null) {
                String stationCode = null;
                if (!(baseFragment instanceof PodcastFragment) &&
                    !(baseFragment instanceof PortalFragment) &&
                    !(baseFragment instanceof StationSearchFragment) &&
                    !(baseFragment instanceof WebViewFragment)) {
                    stationCode = LocalModel.getFeedStationCode();
                }
                eventMenuItemSelected(stationCode, false, menuDrawerItem.getTitle(), menuDrawerItem.getSection(), menuDrawerItem.getPosition());
            }
        } catch (Exception ex) {
            try { General.Log.w(ex.getMessage()); } catch (Exception ignore) { }
        }
    }

    // Public Display Fragment Methods
    public void displayClipFragment() {
        try { General.Log.v(); } catch (Exception ignore) { }
        // The no-argument form always animates, using an empty bundle.
        displayClipFragment(new Bundle(), true);
    }

    public void displayClipFragment(Bundle bundle, boolean animate) {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayFragment(ClipListFragment.create(bundle), true, animate);
        // The "Clip List Show" click event is sent on every display, including ones not started by
        // a button.
        super.eventButtonClick("Clip List Show");
    }

    public void displayClipDetailWebFragment() {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayClipDetailWebFragment(new Bundle());
    }

    public void displayClipDetailWebFragment(Bundle bundle) {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayFragment(ClipDetailWebFragment.create(bundle), true);
    }

    public void displayAccountFragment(Bundle bundle) {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayFragment(AccountWebFragment.create(bundle), true);
    }

    public void displayRegistrationStatusWebFragment(Bundle bundle) {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayFragment(RegistrationStatusWebFragment.create(bundle), true);
    }

    public void displayAlarmFragment(Bundle bundle) {
        try { General.Log.v(); } catch (Exception ignore) { }
        displayFragment(AlarmFragment.create(bundle), true);
    }

}
