package com.miravo.clip.library.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.Iadapter.IRegistrationStatusModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.RegistrationStatusModelAdapter;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows a registration status web page. A status query decides whether to show the dismiss
 * indicator when the page loads, and what to do when the user presses back.
 */
public class RegistrationStatusWebFragment extends BaseWebViewFragment implements IRegistrationStatusModelCallback {

    // MEMBERS

    private String mURL = null;
    private String mCustomURL = null;
    private String mBrandingURL = null;
    private boolean mSupportsAds = false;
    /**
     * Once set, non-forced back presses are consumed without another status query.
     */
    private boolean mRegistrationStatusConfirmed;

    /**
     * True while the pending status query was started by onEnable(). That query only toggles the
     * dismiss indicator; a query started by a back press acts on the result instead.
     */
    private boolean mConfigureDismissIndicator;

    // STATIC

    public static RegistrationStatusWebFragment create(Bundle arguments) {

        RegistrationStatusWebFragment fragment = new RegistrationStatusWebFragment();

        // set the arguments passed from the metadata for the station
        fragment.setArguments(arguments);

        // return the fragment
        return fragment;
    }

    /**
     * Builds the query URL from the url argument. Example: ".../status" becomes
     * ".../status?app_key=K&device_id=D&api_version=3.6", and a URL already holding "?" gets "&"
     * instead. loadPayload() resets mURL from the arguments first, so a recreated view does not
     * append the parameters twice when a url argument exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // process using the parent
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // parse the arguments passed to this fragment
        loadPayload();

        // configure URL using app prefs
        try {
            // verify a registration status URL was provided to at least query
            if (mURL != null && mURL.length() > 0) {

                // build the required API parameters

                // append direct parameter onto base URL
                String paramsURL = String.format("%s%sapp_key=%s&device_id=%s&api_version=3.6",
                        mURL,
                        mURL.contains("?") ? "&" : "?",
                        URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
                        URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));

                // add authentication token parameter, if signed in
                String token = LocalModel.getSharedPreference("authentication_token", null);
                // The auth token is appended only for a signed-in user; "guest" counts as signed
                // out.
                if (token != null && !token.equals("guest")) {

                    // append auth token onto current URL
                    paramsURL = String.format("%s&auth_token=%s", paramsURL, URLEncoder.encode(LocalModel.getSharedPreference("authentication_token", ""), "UTF-8"));
                }

                // update the member value for the URL
                mURL = paramsURL;
            }

            // make sure that the current web view is active
            onEnable();

        } catch (Exception e) {
            // no-op!!
        }

        // Any failure above, such as an encoding error, also skips onEnable(), so the page is not
        // loaded.
        return view;
    }

    /**
     * Missing url or branding_url arguments keep the current values. A missing supports_ads reads
     * as false.
     */
    private void loadPayload() {

        // get the fragment's arguments

        // verify the arguments bundle exists
        Bundle args = getArguments();
        if(args != null) {

            // set the web view's URL reference to the parameter value, if it exists
            String url = args.getString("url");
            if(url != null) {
                this.mURL = url;
            }

            // set the branding URL reference to the parameter value, if it exists
            String brandingURL = args.getString("branding_url");
            if(brandingURL != null) {
                this.mBrandingURL = brandingURL;
            }

            // set the supports_ads reference to the parameter value
            this.mSupportsAds = args.getBoolean("supports_ads");
        }
    }

    /**
     * Every enable reloads the initial URL and starts a status query that only sets the dismiss
     * indicator.
     */
    @Override
    public void onEnable() {

        // load the initial URL
        super.setInitialURL(mURL);

        mConfigureDismissIndicator = true;
        getRegistrationStatus();
    }

    @Override
    public void onDisable() {

        // wait 500ms before hiding dismiss icon
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setDismissIndicator(false);
            }
        }, 500);
    }

    /**
     * Forced presses go to the parent. Once registration is confirmed, presses are consumed here.
     * Otherwise web history is tried first, and only when that is empty is a status query started.
     */
    @Override
    public boolean onBackPressed(boolean forced) {

        boolean consumed;

        if (forced) {
            // process accordingly
            consumed = super.onBackPressed(forced);
        }
        // if processing is completed, get out now accordingly
        else if (mRegistrationStatusConfirmed) {

            // consume the press for this view
            consumed = true;
        }
        // otherwise check the status before determining what to do if not handled by the web view
        else {

            // if the back button was not handled by the web view, check the registration status
            if (!goBack()) {

                // kick off the back action for the main activity after processing the reg status
                mConfigureDismissIndicator = false;
                getRegistrationStatus();
            }

            // Reported as not consumed while the status query runs. onRegistrationStatusResult()
            // then either leaves the screen or stays on it.
            consumed = false;
        }

        return consumed;
    }

    private void getRegistrationStatus() {

        // use this instance as the callback listener
        IRegistrationStatusModelCallback listener = this;

        // get the status asynchronously
        RegistrationStatusModelAdapter adapter = new RegistrationStatusModelAdapter(listener);
        adapter.get(MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileRegistrationStatusQuery)));
    }

    /**
     * A status of 0 means registered: after a page-load query this only shows the dismiss
     * indicator, and after a back press it leaves the screen. Any other outcome, including null
     * data or bad JSON, hides the indicator after a page-load query. After a back press it opens
     * the purchase flow for signed-in users, or reloads the page for guests.
     */
    @Override
    public void onRegistrationStatusResult(String data) {

        // handle the data, if present
        if (data != null) {

            try {
                JSONObject jsonRegistration = new JSONObject(data);

                String value = "0";
                // A response without "status" defaults to "0" and is treated as registered.
                String status = General.getText(jsonRegistration, "status", value);

                // A non-numeric status throws, is caught, and is handled as not registered below.
                if (Integer.valueOf(status) == 0) {

                    // if status check on page load, only show the dismiss indicator and leave
                    if (mConfigureDismissIndicator) {
                        mConfigureDismissIndicator = false;
                        setDismissIndicator(true);
                        return;
                    }

                    // don't want to revisit when the page opens
                    mRegistrationStatusConfirmed = true;

                    // let the main activity handle leaving this page
                    getMainActivity().onBackPressed();
                    return;
                }
            }
            catch (Exception e) {
                // no-op!!
            }
        }

        if (mConfigureDismissIndicator) {

            mConfigureDismissIndicator = false;
            setDismissIndicator(false);
        }
        else {

            // if we're logged in, use the custom in app purchase callback to buy the custom product
            String token = LocalModel.getSharedPreference("authentication_token", null);
            if (token != null && !token.equals("guest")) {

                // mCustomURL is null until onCustomInAppPurchase() has stored a product URL, so
                // the subscriptions page opens without a product code.
                onCustomInAppPurchase(mCustomURL);
            }
            else {

                // resume the original page
                super.setInitialURL(mURL);
            }
        }
    }

    @Override
    public void onRegistrationStatusException(Exception exception) {

        String message = "Registration Status Currently Unavailable";

        final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getMainActivity().getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                alertDialog.dismiss();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

        // center the info for the alert
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        // Looked up after show(), because the dialog creates its message view only when it is
        // shown.
        textView.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onCustomSignIn() {

        // hide the keyboard used for the sign in elements
        View rootView = getMainActivity().getCurrentFocus();
        if (rootView != null) {
            InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }

        // force a refresh of the fragment if the user is able to sign in
        clearHistory();
    }

    @Override
    protected void onCustomSignOut() {

        // log out of the session
        SessionModelAdapter adapter = new SessionModelAdapter(null); // --> no callback
        // The sign-out result is not awaited; the refresh and signed-out UI update follow
        // immediately.
        adapter.signOut(true);

        // force a refresh of the fragment if the user is able to sign out
        clearHistory();

        // update the appearance of the app user experience for the signed out state
        getMainActivity().signedOut();
    }

    /**
     * Opens the subscriptions modal, passing along branding and any product code from the URL. It
     * then blanks this page and always reports the purchase request as handled.
     */
    @Override
    protected boolean onCustomInAppPurchase(String buyCustomProductURL) {

        // call out to the main activity to display the subscriptions page modal
        Bundle args = new Bundle();

        // branding arguments are only set when present
        if (mBrandingURL != null) {

            args.putString("branding_url", mBrandingURL);
            args.putBoolean("supports_ads", mSupportsAds);
        }

        // if there is a product attached to this request, store it as the desired custom product
        if (buyCustomProductURL != null) {

            // update member to allow the registration status check to resume with this product
            mCustomURL = buyCustomProductURL;

            // attempt to parse the query parameters
            try {
                // grab the parameters if any
                Map<String, String> params = Network.parseAndDecodeURLArguments(buyCustomProductURL);

                // check for product code extra
                String key = "product_code";
                String productCode = params.get(key);
                if (!TextUtils.isEmpty(productCode)) {
                    args.putString(key, productCode);
                }

                // check for supports_ads extra
                key = "supports_ads";
                String value = params.get(key);
                if (!TextUtils.isEmpty(value)) {
                    // Put after the branding values, so a supports_ads query parameter overrides
                    // the one from the arguments. Example: "?product_code=gold&supports_ads=false"
                    // yields product_code "gold" and supports_ads false.
                    args.putBoolean(key, Boolean.valueOf(value));
                }

            } catch (Exception e) {
                // no-op - ensure params exception here handled gracefully
            }
        }

        // display the subscriptions fragment
        getMainActivity().displaySubscriptionsFragment(args, false);

        // hide this screen behind the modal
        clearHistory();
        // The blank page keeps the registration page from showing behind the modal; onEnable()
        // loads mURL again.
        super.setInitialURL("about:blank");

        return true;
    }

    @Override
    protected void onCustomCloseModal() {
    }

    @Override
    protected void configureNavigationMenu() {
    }
}
