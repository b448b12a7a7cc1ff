/*
 * Shows the user's subscription options: a paid subscription row matched against the store's
 * product details, an optional ad-supported free row, and a link to the store's subscription
 * management page. Busy indicators go up in onEnable, and on the first enable the payload is read,
 * app preference monitoring starts and the main activity is asked to refresh subscription
 * purchases. A change to the purchases preference posts non-empty purchase data for verification,
 * or otherwise requests registration status; both answers end in onPurchasesVerified or
 * onPurchasesException. The ad opt-in request ends the same way through onAdOptIn. Each of those
 * paths calls initializeState, which fills in the rows and lowers the busy indicators in its
 * finally block.
 */
package com.miravo.clip.library.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IAdOptInModelCallback;
import com.miravo.library.Iadapter.IPurchasesModelCallback;
import com.miravo.library.Iadapter.IRegistrationStatusModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.AdOptInModelAdapter;
import com.miravo.library.adapter.PurchasesModelAdapter;
import com.miravo.library.adapter.RegistrationStatusModelAdapter;
import com.miravo.library.utility.General;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SubscriptionsFragment extends BaseFragment implements IAdOptInModelCallback, IPurchasesModelCallback, IRegistrationStatusModelCallback {

    private View mView;

	private ImageView mBackground;

    private View mSubscription;

    private TextView mManageSubscriptions;

    private TextView mSubscriptionTitle;

    private TextView mSubscriptionPrice;

    private TextView mSubscribed;

    private ProgressBar mProgressBar;

    private View mAdSupported;

    private TextView mAdSupportedTitle;

    private TextView mAdSupportedPrice;

    private TextView mSubscribedAd;

    /**
     * Limits payload loading, preference monitoring and the purchase refresh to the first onEnable
     * call; later calls only show the busy indicators again.
     */
    private boolean mAlreadyEnabled = false;

    /**
     * Set from the "supports_ads" payload flag; decides whether the ad-supported row is shown at
     * all.
     */
    private boolean mSupportsAds = false;

    /**
     * Product code from the payload; when null, the first entry of the subscription product id
     * array is used instead.
     */
    private String mSku;

    private static final String MANAGE_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions";

    public static SubscriptionsFragment create(Bundle payload) {

        SubscriptionsFragment fragment = new SubscriptionsFragment();

        fragment.setArguments (payload);

        return fragment;
    }

    protected void configureNavigationMenu () { }

    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState)
    {
        super.onCreateView(inflater, container, onSavedInstanceState);
        mView = inflater.inflate(R.layout.subscriptions_fragment, container, false);

        initializeControls();

        return mView;
    }

    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated (view, savedInstanceState);

        onEnable();
    }

    private void initializeControls () {

        mBackground = mView.findViewById(R.id.background_image);

        mSubscription = mView.findViewById(R.id.subscription);
        // Both option rows and the manage link start hidden, and only initializeState makes them
        // visible.
        mSubscription.setVisibility(View.GONE);
        mSubscriptionPrice = mSubscription.findViewById(R.id.subscription_price);
        mSubscriptionPrice.setTypeface(LocalModel.getTypefaceBold());
        mSubscriptionTitle = mSubscription.findViewById(R.id.subscription_title);
        mSubscriptionTitle.setTypeface(LocalModel.getTypeface());
        mSubscribed = mSubscription.findViewById(R.id.subscribed);
        // The check-mark text is drawn with the app's icon typeface, so the icon_consumed string
        // renders as a glyph.
        mSubscribed.setTypeface(LocalModel.getClipAppTypeface());
        mSubscribed.setText(getMainActivity().getResources().getString(R.string.icon_consumed));
        mSubscribed.setVisibility(View.INVISIBLE);

        mAdSupported = mView.findViewById(R.id.ad_supported);
        mAdSupported.setVisibility(View.GONE);
        mAdSupportedPrice = mAdSupported.findViewById(R.id.ad_supported_price);
        mAdSupportedPrice.setTypeface(LocalModel.getTypefaceBold());
        mAdSupportedTitle = mAdSupported.findViewById(R.id.ad_supported_title);
        mAdSupportedTitle.setTypeface(LocalModel.getTypeface());
        mSubscribedAd = mAdSupported.findViewById(R.id.subscribed_ad_supported);
        mSubscribedAd.setTypeface(LocalModel.getClipAppTypeface());
        mSubscribedAd.setText(getMainActivity().getResources().getString(R.string.icon_consumed));
        mSubscribedAd.setVisibility(View.INVISIBLE);

        mManageSubscriptions = mView.findViewById(R.id.manage_subscriptions);
        mManageSubscriptions.setVisibility(View.GONE);

        mProgressBar = mView.findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * An empty or null product gives the plural label and the plain management page; a product
     * code gives the singular label and the same page with sku and package query parameters, e.g.
     * product "p1" yields "<base>?sku=p1&package=<this app's package>".
     */
    private void initializeManageSubscriptionsState(String product) {

        Intent browserIntent;
        if (TextUtils.isEmpty(product)) {
            mManageSubscriptions.setText("Manage Subscriptions");
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MANAGE_SUBSCRIPTIONS_URL));
        }
        else {
            mManageSubscriptions.setText("Manage Subscription");
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?sku=%s&package=%s", MANAGE_SUBSCRIPTIONS_URL, product, getMainActivity().getPackageName())));
        }
        mManageSubscriptions.setVisibility(View.VISIBLE);
        // The listener captures the intent built above, so each call replaces both the label and
        // the target.
        mManageSubscriptions.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(browserIntent);
            }
        });
    }

    private void initializeState() {
        initializeState(false, false);
    }

    /**
     * Resets the indicators, then fills the paid row from the matching product details and sets
     * the ad row according to subscribed and adUsage. With subscribed true and adUsage false it
     * returns early after the paid row, so the ad row keeps the "already have a subscription"
     * dialog.
     */
    private void initializeState(boolean subscribed, boolean adUsage) {
        try {

            mSubscribed.setVisibility(View.INVISIBLE);
            mAdSupported.setVisibility(mSupportsAds ? View.VISIBLE : View.GONE);
            // Default ad-row action; it is replaced below by the opt-in dialog unless the user is
            // subscribed, in which case it stays.
            mAdSupported.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).create();
                    alertDialog.setMessage("You already have a subscription.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getMainActivity().getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // The message view is looked up after show(), once the dialog has built its
                    // views, and is centered.
                    TextView tv = alertDialog.findViewById(android.R.id.message);
                    tv.setGravity(Gravity.CENTER);
                }
            });
            mSubscribedAd.setVisibility(View.INVISIBLE);

            mManageSubscriptions.setVisibility(View.GONE);

            List<SkuDetails> skuDetailsList = getMainActivity().getSkuDetailsList();
            // Without product details from the main activity the paid row stays hidden and only
            // the ad row and the generic manage link are set up.
            if (skuDetailsList != null) {

                List<String> skuList = Arrays.asList(getMainActivity().getResources().getStringArray(R.array.stream_switching_subscriptions_product_id_array));
                String sku;
                if (mSku == null)
                    sku = skuList.get(0); // use the default sku
                else
                    sku = mSku; // use the sku provided in the payload passed to the fragment
                // Only the first product whose code matches is used; the break stops the search
                // after it.
                for (final SkuDetails skuDetails : skuDetailsList) {
                    if (sku.equals(skuDetails.getSku())) {
                        mSubscription.setVisibility(View.VISIBLE);
                        mSubscription.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                getMainActivity().purchaseSubscription(skuDetails);
                            }
                        });

                        mSubscriptionPrice.setText(skuDetails.getPrice());

                        String title = skuDetails.getTitle();
                        try {
                            // Drops a trailing parenthesised part of the store title, e.g.
                            // "Premium (App)" splits at "(" into "Premium " with its trailing
                            // space; any exception here leaves the title as the store returned it.
                            if (title.contains("(") && title.endsWith(")")) {
                                String[] titleElements = title.split("\\(");
                                title = titleElements[0];
                            }
                        }
                        catch (Exception e) {
                            // quietly eat anything
                        }
                        mSubscriptionTitle.setText(title);
                        // Paid subscriber without ad usage: check mark on the paid row, manage
                        // link for this product, and the ad-row handling below is skipped; the
                        // finally block still hides the busy indicators.
                        if (subscribed && !adUsage) {
                            mSubscribed.setVisibility(View.VISIBLE);
                            initializeManageSubscriptionsState(sku);
                            return;
                        }
                        break;
                    }
                }
            }

            if (mSupportsAds) {
                // An ad-usage subscriber gets the check mark on the ad row and keeps the "already
                // have a subscription" action.
                if (subscribed && adUsage) {
                    mSubscribedAd.setVisibility(View.VISIBLE);
                }
                else {
                    mAdSupported.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).create();
                            alertDialog.setMessage(String.format("Do you want to use %s for free?\r\n(with limited features and ads)", getMainActivity().getResources().getString(R.string.app_name)));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, String.format("Use %s for Free", getMainActivity().getResources().getString(R.string.app_name)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Busy indicators go up before the opt-in request and come
                                    // down when onAdOptIn or onAdOptInException calls
                                    // initializeState.
                                    BusyView.Show(getMainActivity(), true, null);
                                    mProgressBar.setVisibility(View.VISIBLE);
                                    adOptIn();
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getMainActivity().getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            TextView tv = alertDialog.findViewById(android.R.id.message);
                            tv.setGravity(Gravity.CENTER);
                        }
                    });
                }
            }

            // Every path except the paid-subscriber early return ends with the generic manage
            // link.
            initializeManageSubscriptionsState(null);
        }
        finally {
            // Runs on the early return and on exceptions alike, so each initializeState call
            // lowers the busy indicators.
            mProgressBar.setVisibility(View.INVISIBLE);
            BusyView.Hide();
        }
    }

    public void onEnable () {

        // The indicators stay up until a callback calls initializeState; nothing in this method
        // fills the rows.
        BusyView.Show(getMainActivity(), true, null);
        mProgressBar.setVisibility(View.VISIBLE);

        if (!mAlreadyEnabled) {

            mAlreadyEnabled = true;

            loadPayload();

            startMonitoringAppPreferences ();

            getMainActivity().refreshSubscriptionPurchases();
        }
    }

    public boolean onBackPressed(boolean forced) {

        // Stops the monitoring started in onEnable before leaving the screen.
        stopMonitoringAppPreferences();

        return super.onBackPressed(forced);
    }

    private void loadPayload () {

        Bundle payload = getArguments();

        if (payload != null) {

            String brandingURL = payload.getString("branding_url");

            if (brandingURL != null) {
                // The branding image is downloaded into the background view only when the payload
                // names one.
                LocalModel.getSharedImageManager().download(brandingURL, -1, -1, mBackground, null, null);
            }
            mSupportsAds = payload.getBoolean("supports_ads");
            mSku = payload.getString("product_code");
        }
    }

    protected void onAppPreferencesChanged (String name, String value) {

        // Only the purchases preference matters here; other keys are ignored.
        if (name.equals("LibraryActivity.PURCHASES")) {

            // A null value, or one containing "[]" anywhere such as an empty purchase list,
            // requests registration status instead of purchase verification.
            if (value != null && !value.contains("[]")) {
                verifyPurchases(value);
            }
            else {
                getRegistrationStatus();
            }
        }
    }

    protected void onNetworkAvailable () { }

    protected void onNetworkUnvailable () { }

    private void adOptIn() {
        // The opt-in request body is an empty JSON object, "{}".
        new AdOptInModelAdapter(this).post(MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileAdOptInQuery)), new JSONObject().toString());
    }

    /**
     * A response with a "subscription" entry, which holds JSON text that is parsed again, marks
     * the user subscribed with its ad_usage flag. A null response, a missing entry or any parse
     * failure resets the screen to the unsubscribed state.
     */
    public void onAdOptIn (String adOptInJSON) {

        if (adOptInJSON != null) {
            try {
                JSONObject resultJSON = new JSONObject(adOptInJSON);
                if (resultJSON.has("subscription") == true) {
                    JSONObject subscriptionJSON = new JSONObject(resultJSON.getString("subscription"));

                    // Boolean.valueOf is true only for "true" ignoring case; the default "false"
                    // covers a missing ad_usage.
                    boolean adUsage = Boolean.valueOf(General.getText(subscriptionJSON, "ad_usage", String.valueOf(false)));
                    initializeState(true, adUsage);
                    return;
                }
            }
            catch (Exception e) {
            }
        }

        initializeState();
    }

    public void onAdOptInException (Exception exception) {

        // The rows are reset to the unsubscribed state first, so the screen is usable once the
        // error dialog closes.
        initializeState();

        String message = "Ad Supported (Free) Currently Unavailable";
        final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getMainActivity().getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        TextView tv = alertDialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
    }

    private void verifyPurchases(String purchasesJSON) {
        new PurchasesModelAdapter(this).post(MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobilePurchaseQuery)), purchasesJSON);
    }

    /**
     * A null response skips initializeState, leaving the rows and the busy indicators as they
     * were.
     */
    public void onPurchasesVerified (String purchasesJSON) {

        if (purchasesJSON != null) {
            boolean subscribed = false;
            boolean adUsage = false;
            try {
                JSONObject purchases = new JSONObject(purchasesJSON);
                String statusCode = General.getText(purchases, "status_code");
                // Both "SUBSCRIBED" and "AD_USAGE" count as subscribed; e.g. "AD_USAGE" with
                // ad_usage "true" calls initializeState(true, true), which shows the check mark on
                // the ad row rather than the paid row.
                subscribed = statusCode.equals("SUBSCRIBED") || statusCode.equals("AD_USAGE");
                if (purchases.has("subscription") == true) {
                    JSONObject subscriptionJSON = new JSONObject(purchases.getString("subscription"));
                    adUsage = Boolean.valueOf(General.getText(subscriptionJSON, "ad_usage", String.valueOf(false)));
                }
            }
            catch (Exception e) {
            }
            initializeState(subscribed, adUsage);
        }
    }

    public void onPurchasesException (Exception exception) {

        // Reset to the unsubscribed state before the error dialog.
        initializeState();

        String message = "Subscription Status Currenly Unavailable";
        final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getMainActivity().getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        TextView tv = alertDialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
    }

    private void getRegistrationStatus() {
        new RegistrationStatusModelAdapter(this).get(MainActivity.resolveMAMSAppContentHost(getMainActivity().getResources().getString(R.string.mobileRegistrationStatusQuery)));
    }

    public void onRegistrationStatusResult (String registrationStatusJSON) {
        // The registration status response is read in the same format as a purchases response,
        // with status_code and an optional subscription entry.
        onPurchasesVerified(registrationStatusJSON);
    }

    public void onRegistrationStatusException (Exception exception) {
        // Registration status failures show the same reset and dialog as purchase verification
        // failures.
        onPurchasesException(exception);
    }

}
