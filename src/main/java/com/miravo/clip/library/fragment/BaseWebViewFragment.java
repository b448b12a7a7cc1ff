/*
 * Hosts one WebView with JavaScript, DOM storage and geolocation turned on, and turns links whose
 * scheme is "clip-api:" into app actions instead of page loads. The scheme test ignores case and
 * surrounding spaces. loadCustomURL reads the command with Network.parseURLCommand and passes it
 * to a subclass hook or to the main activity. A URL given to setInitialURL is kept, so a call made
 * before the view exists is loaded once onCreateView runs. The static helpers empty the private
 * photo, video, audio and web cache directories.
 */
package com.miravo.clip.library.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

/**
 * A screen holding one WebView and a dismiss indicator. The page's "clip-api:" links are commands:
 * sign-in, sign-out, close-modal and in-app-purchase go to the subclass hooks, any other command
 * (open-feed, open-podcasts...) to MainActivity.openCustomURL.
 */
public abstract class BaseWebViewFragment extends BaseFragment {

	/**
	 * Null until onCreateView runs, so the methods that use it directly are meant for after the
	 * view exists.
	 */
	private WebView mWebView;
	private TextView mDismissIndicator;
	private String mInitialURL;
	/**
	 * False by default, so page location requests are refused without a dialog until
	 * showLocationDialog(true) is called.
	 */
	private boolean mShowLocationDialog = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try{General.Log.v();}catch(Exception ce){}

		View view = inflater.inflate(R.layout.base_web_view_fragment, container, false);

		mWebView = (WebView) view.findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setGeolocationEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try{General.Log.v(url);}catch(Exception ce){}
				// Only the test uses the lower-cased copy; the handler gets the trimmed URL in its
				// original case, so " CLIP-API:sign-in" matches. Returning true stops the WebView
				// from loading the link, and loadCustomURL always returns true, so every clip-api
				// link is consumed. Any other URL returns false and loads as a normal page.
				return url.toLowerCase().trim().startsWith("clip-api:") && loadCustomURL(url.trim());
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				askLocation(origin, callback);
			}
		});

		mDismissIndicator = (TextView) view.findViewById(R.id.dismiss);
		mDismissIndicator.setTypeface(LocalModel.getClipAppTypeface());
		mDismissIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dismiss indicator works like the back button, so the activity decides what
				// leaving this screen means.
				getMainActivity().onBackPressed();
			}
		});

		// A URL set before the view existed is loaded now.
		if (mInitialURL != null) mWebView.loadUrl(mInitialURL);

		return view;
	}

	private boolean loadCustomURL(String customURL) {
		String command = Network.parseURLCommand(customURL);
		if (command.equals("sign-in")) {
			onCustomSignIn();
		} else if (command.equals("sign-out")) {
			onCustomSignOut();
		} else if (command.equals("close-modal")) {
			onCustomCloseModal();
		} else if (command.equals("in-app-purchase")) {
			// The hook's return value is ignored here; the link counts as handled either way.
			onCustomInAppPurchase(customURL);
		} else {
			// Gets the whole trimmed URL, not just the command, tagged with the URL start source.
			getMainActivity().openCustomURL(StationFeedStartSource.START_SOURCE_URL, customURL, true);
		}
		return true;
	}

	/**
	 * The page may learn the location only when this screen was asked to show the location dialog
	 * and the user allows it there.
	 */
	private void askLocation(final String origin, final GeolocationPermissions.Callback callback) {
		if (!mShowLocationDialog) {
			// The last argument (retain) is false, so the WebView asks again on the page's next
			// location request.
			callback.invoke(origin, false, false);
			return;
		}
		new AlertDialog.Builder(getActivity())
			.setMessage(String.format("%s would like to use your location.", origin))
			.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Allowed for this request only; the grant is not remembered.
					callback.invoke(origin, true, false);
				}
			})
			.setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, false, false);
				}
			})
			.show();
	}

	public void setInitialURL(String url) {
		try{General.Log.v(url);}catch(Exception ce){}
		mInitialURL = url;
		// Once the view exists, the page loads at once. A null URL is only stored, so onCreateView
		// will then load nothing.
		if (mWebView != null && url != null) mWebView.loadUrl(url);
	}

	public void showLocationDialog(boolean show) {
		mShowLocationDialog = show;
	}

	public void setDismissIndicator(boolean show) {
		mDismissIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Goes one page back; false when the page has no history. */
	public boolean goBack() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	/** Forgets the pages before the current one; true when there were any. */
	public boolean clearHistory() {
		// Read before clearing, because clearing empties the back list that canGoBack checks.
		boolean hadHistory = mWebView.canGoBack();
		mWebView.clearHistory();
		return hadHistory;
	}

	protected abstract void onCustomSignIn();

	protected abstract void onCustomSignOut();

	protected abstract void onCustomCloseModal();

	/** False: this screen does not handle purchases. */
	protected boolean onCustomInAppPurchase(String buyCustomProductURL) {
		return false;
	}

	// ********************************************************************************************
	// Private caches
	// ********************************************************************************************

	public static void trimPrivatePhotoCache(Context context) {
		// These are static and need only a Context, so they can be called without a screen
		// instance.
		General.emptyDirectory(LocalModel.getPrivatePhotoCacheDirectory(context));
	}

	public static void trimPrivateVideoCache(Context context) {
		General.emptyDirectory(LocalModel.getPrivateVideoCacheDirectory(context));
	}

	public static void trimPrivateAudioCache(Context context) {
		General.emptyDirectory(LocalModel.getPrivateAudioCacheDirectory(context));
	}

	/** The private web cache. */
	public static void trimPrivateCache(Context context) {
		General.emptyDirectory(LocalModel.getPrivateWebCacheDirectory(context));
	}
}
