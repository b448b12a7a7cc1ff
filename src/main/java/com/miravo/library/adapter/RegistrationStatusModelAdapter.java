/*
 * Fetches registration status by starting a new RegistrationStatusTask, bound to the listener
 * given at construction, for each get call. The class also holds public string and int constants
 * that other code can refer to by name.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IRegistrationStatusModel;
import com.miravo.library.Iadapter.IRegistrationStatusModelCallback;
import com.miravo.library.task.RegistrationStatusTask;
import com.miravo.library.utility.General;

public class RegistrationStatusModelAdapter implements IRegistrationStatusModel {
	/**
	 * Each value is the lower snake_case form of the constant name after REGISTRATION_, for
	 * example REGISTRATION_INTRO_URL is "intro_url" and REGISTRATION_IN_APP_BRANDING_URL is
	 * "in_app_branding_url".
	 */
	public static final String REGISTRATION_STATUS = "status";
	public static final String REGISTRATION_DESCRIPTION = "description";
	public static final String REGISTRATION_URL = "url";
	public static final String REGISTRATION_INTRO_URL = "intro_url";
	public static final String REGISTRATION_HELP_URL = "help_url";
	public static final String REGISTRATION_SUPPORTS_ADS = "supports_ads";
	public static final String REGISTRATION_BANNER_AD_ID = "banner_ad_id";
	public static final String REGISTRATION_INTERSTITIAL_AD_ID = "interstitial_ad_id";
	public static final String REGISTRATION_BANNER_KEYWORDS = "banner_keywords";
	public static final String REGISTRATION_INTERSTITIAL_KEYWORDS = "interstitial_keywords";
	public static final String REGISTRATION_IN_APP_BRANDING_URL = "in_app_branding_url";

	public static final String REGISTRATION_STATUS_CODE = "status_code";
	/**
	 * Each status code value is the upper-case form of the name after REGISTRATION_STATUS_CODE_,
	 * for example REGISTRATION_STATUS_CODE_EXPIRED is "EXPIRED", so equals comparisons against
	 * them are case sensitive.
	 */
	public static final String REGISTRATION_STATUS_CODE_SUBSCRIBED = "SUBSCRIBED";
	public static final String REGISTRATION_STATUS_CODE_REGISTRATION_REQUIRED = "REGISTRATION_REQUIRED";
	public static final String REGISTRATION_STATUS_CODE_EMAIL_VERIFICATION_REQUIRED = "EMAIL_VERIFICATION_REQUIRED";
	public static final String REGISTRATION_STATUS_CODE_SUBSCRIPTION_REQUIRED = "SUBSCRIPTION_REQUIRED";
	public static final String REGISTRATION_STATUS_CODE_AD_USAGE = "AD_USAGE";
	public static final String REGISTRATION_STATUS_CODE_TRIAL_IN_PROGRESS = "TRIAL_IN_PROGRESS";
	public static final String REGISTRATION_STATUS_CODE_REGISTRATION_IN_PROGRESS = "REGISTRATION_IN_PROGRESS";
	public static final String REGISTRATION_STATUS_CODE_EXPIRED = "EXPIRED";
	public static final String REGISTRATION_HELP_URL_DEFAULT = "https://account.streamapp.example/intro";
	/**
	 * The three int values 0, -1 and -99 are distinct, so callers can tell them apart with ==.
	 */
	public static final int REGISTRATION_STATUS_CONFIRMED = 0;
	public static final int REGISTRATION_STATUS_ACCOUNT = -1;
	public static final int REGISTRATION_STATUS_OBSOLETE = -99;

	private IRegistrationStatusModelCallback mRegistrationStatusListener = null;

	public RegistrationStatusModelAdapter(IRegistrationStatusModelCallback listener) {
		// Logging failures are swallowed so the listener is still stored.
		try {
			General.Log.v();
		} catch (Exception e) {}

		mRegistrationStatusListener =  listener;
	}

	/* IRegistrationStatusModel Methods */

	@Override
	public void get(String url) {
		// Log
		try {
			// No URL check is made, so a null or empty URL still starts a task.
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new RegistrationStatusTask(mRegistrationStatusListener).execute(String.valueOf(0), url);
	}
}
