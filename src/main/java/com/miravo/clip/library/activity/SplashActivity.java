package com.miravo.clip.library.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.Iadapter.IPodcastModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.MAMSModelAdapter;
import com.miravo.library.adapter.PodcastModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.ImageDownloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the splash on screen while the MAMS application configuration is fetched, then finishes.
 * Leaving the foreground hands off to MainActivity unless a replacement redirect was chosen.
 */
public class SplashActivity extends FragmentActivity implements IImageDownloaderCallback, IPodcastModelCallback, IMAMSModelCallback {
	ImageView mSplashView;

	Bitmap mDefaultSplash;
	private boolean mSplashShown = false;
	private boolean mInitializeState = false;
	private boolean mMAMSApplicationDownloaded = false;
	private boolean mReplacementRedirect = false;
	/**
	 * Counts configuration refetches. With mMaxRetries at 2, the configuration is requested at
	 * most three times: once in onCreate and twice from the splash timer.
	 */
	long mTotalRetries = 0;
	long mMaxRetries = 2;
	/**
	 * Splash display time in milliseconds. initializeState overwrites it, and a retry sets it to 0
	 * so the retry does not wait a second full display time.
	 */
	long mDelayMillis = 3000;
	/**
	 * Time already spent waiting for the configuration after the current display time ended.
	 */
	long mWaitedMillis = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {General.Log.v();} catch (Exception ex) {}
		setContentView(R.layout.splash);
		mSplashView = (ImageView)findViewById(R.id.splash_image);

		// Set the advertisingId
		LocalModel.getAdvertisingId();
		
		// Get the application configuration
		getMAMSApplication(this);

		// Initialize the application state based on configuration, settings, and state
		initializeState();

		// Fetch the splash
		fetchSplash();
		
	}

	/**
	 * The hand-off happens on pause, not on finish, so MainActivity starts whenever this activity
	 * leaves the foreground, including after finish(). The launching intent is reused so its
	 * extras and data reach MainActivity.
	 */
	protected void onPause() {
		super.onPause();
		try {General.Log.v();} catch (Exception ex) {}

		// Redirect to the main activity
		if(!mReplacementRedirect) {
			Intent intent = this.getIntent();
			intent.setClass(this, MainActivity.class);
			// This is true only when a configuration result was stored before the pause.
			intent.putExtra("initialize_state", mInitializeState);
			startActivity(intent);
		}
	}

	/**
	 * The display-time setting is in seconds with "3" as the fallback, so "5" gives 5000 ms. A
	 * non-numeric value makes Long.parseLong throw out of onCreate.
	 */
	protected void initializeState() {
		try {General.Log.v();} catch (Exception ex) {}

		mDefaultSplash = ImageDownloader.decodeSampledBitmapFromResource(getResources(), R.drawable.splash, 639, 1136);

		// Get the delay millis (splash display time in seconds)
		mDelayMillis = Long.parseLong(LocalModel.getMAMSSplashPageDisplayTime(String.valueOf(3)))*1000;
	}

	private void fetchSplash() {
		try {General.Log.v();} catch (Exception ex) {}

		// This activity is the download callback, so onShouldImageBeShown decides whether the
		// downloaded image replaces the default.
		LocalModel.getSharedImageManager().download(LocalModel.getMAMSSplashPageURL(""), -1, -1, mSplashView, mDefaultSplash, this);
		showSplash();
	}
	
	private void showSplash() {
		try {General.Log.v();} catch (Exception ex) {}
		
		// Fallback: if no downloaded image has started the display timer within 500 ms, show the
		// bundled splash and start the timer here. mSplashShown keeps the timer from starting
		// twice.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				try {General.Log.v();} catch (Exception ex) {}

				// If the splash has not been shown yet
				if(!mSplashShown) {
					// Show the splash
					splashShowing();
					
					// Set the image view to default right now
					mSplashView.setImageBitmap(mDefaultSplash);
				}
			}
		}, 500); 
	}

	private void splashShowing() {
		try {General.Log.v();} catch (Exception ex) {}
		
		// Set the splash shown flag so that the next delayed runnable won't display the splash again if it hasn't already been displayed.
		mSplashShown = true;
		
		// After the display time, wait for the configuration. If it is still missing, retry with
		// no delay while retries remain; otherwise finish. Nothing happens once a replacement
		// redirect is in progress, because the dialogs then own finishing.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				try {General.Log.v();} catch (Exception ex) {}
				
				// If the MAMS application isn't ready yet, wait for it
				if(!mMAMSApplicationDownloaded && !LocalModel.hasMAMSApplication()) {
					long waitTime = 500;
					long maxWaitTime = 5000;
					
					// Up to 10 checks 500 ms apart, posted so the main thread stays free. The wait
					// stops early on download or redirect.
					if(!mReplacementRedirect && mWaitedMillis < maxWaitTime) {
						mWaitedMillis += waitTime;
						new Handler().postDelayed(this, waitTime);
						return;
					}
				}
				mWaitedMillis = 0;

				// If a replacement redirect is not occurring
				if(!mReplacementRedirect) {
					// If the MAMS application still isn't ready and retries remain
					if(!mMAMSApplicationDownloaded && !LocalModel.hasMAMSApplication() && mTotalRetries < mMaxRetries) {
						// Increment the total retries
						mTotalRetries++;
						
						// No delay for the retry
						 mDelayMillis = 0;
						
						 // Refetch the MAMS application
						getMAMSApplication(SplashActivity.this);

						// Continue showing the splash
						splashShowing();
					}
					else {
						// Close the splash
						finish();
					}
				}
			}
		}, mDelayMillis);
	}

	/**
	 * Shows a downloaded image only if it arrives before the 500 ms fallback, and starts the
	 * display timer. Later arrivals return false so the splash does not change mid-display.
	 */
	@Override
	public boolean onShouldImageBeShown(ImageView iv, Bitmap bm) {
		try {General.Log.v();} catch (Exception ex) {}
		
		boolean result = false;

		// If the splash hasn't been shown yet
		if(!mSplashShown) {
			// Show the splash
			splashShowing();
			result = true;
		}
		
		return result;
	}

	@Override
	public void onImageCached(Uri uri, Bitmap bm) {
		try {General.Log.v();} catch (Exception ex) {}

	}

	// MAMSModel
	
	public void getMAMSApplication(IMAMSModelCallback callback) {
		try {General.Log.v();} catch (Exception ex) {}
		
		// Results come back through onMAMSApplicationResult or onMAMSApplicationException. The
		// exception handler does nothing, so a failed fetch is only retried by the splash timer.
		new MAMSModelAdapter(callback).get(LibraryActivity.resolveMAMSURL(getBaseContext(), getBaseContext().getResources().getString(R.string.applicationSettingsQuery)));
	}

	/**
	 * Only the first non-null result is processed, so duplicates from retries are ignored. The
	 * existing configuration is read before it is overwritten so a first run can be detected.
	 */
	@Override
	public void onMAMSApplicationResult(String mamsApplication) {
		try {General.Log.v(mamsApplication);} catch (Exception ex) {}

		// If the MAMS application has not been set (only want/need to process once)
		if(!mMAMSApplicationDownloaded && mamsApplication != null) {
			// Get the existing MAMS application
			JSONObject existingmamsApplication = LocalModel.getMAMSApplication();

			// Set the MAMS application
			mInitializeState = LocalModel.setMAMSApplication(mamsApplication);

			// Set the downloaded flag
			mMAMSApplicationDownloaded = true;

			// If a portal app without a previous MAMS application and with search enabled
			if(LocalModel.getIsPortalApp() && (existingmamsApplication == null || existingmamsApplication.length() == 0) && Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true)))) {
				// Feed images are trickled only on a portal app's first configuration with search
				// enabled; search defaults to true.
				String feeds = LocalModel.getMAMSFindableFeeds(null);

				// Trickle download the feed images
				if(feeds != null && feeds.length() > 0) {
					StationSearchFragment.trickleDownloadImages(SplashActivity.this, feeds);
				}
			}
			
			// If this application isn't a stream switching app
			if(!LocalModel.getIsStreamSwitchingApp()) {
				// Get the podcasts now
				getPodcasts();
			}

			// Check whether the application replacement configuration is honored
			boolean honorReplacementConfig = false;
			try {
				// A missing resource leaves this false. Boolean.valueOf is true only for "true",
				// ignoring case.
				honorReplacementConfig = Boolean.valueOf(getResources().getString(R.string.honorReplacementConfig));
			}
			catch (Exception ex) {
			}

			// If replacement functionality is honored
			if(honorReplacementConfig) {
				// Check the new MAMS application for replacement functionality
				try {
					// Parsing only confirms the result is valid JSON; malformed JSON skips
					// replacement. The URL and scheme are read from LocalModel, which
					// setMAMSApplication has just updated.
					JSONObject mams = new JSONObject(mamsApplication);

					// If the MAMS application was parsed
					if (mams != null) {
						String url = LocalModel.getMAMSReplacementAppURL(null);

						// If the MAMS application contains a replacement application URL
						if (!TextUtils.isEmpty(url)) {
							// Set before any dialog so that onPause does not launch MainActivity
							// and the splash timer neither retries nor finishes.
							mReplacementRedirect = true;

							// Get the scheme
							String scheme = LocalModel.getMAMSReplacementAppScheme(null);

							// If a scheme was provided
							try {
								if (!TextUtils.isEmpty(scheme)) {
									// Try to resolve the scheme
									Intent resolveIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
									// The scheme is tried first as a URI handled by another app,
									// then as a package name with a launch intent. Otherwise, or
									// when the handler is this app, the replacement alert is
									// shown.
									ComponentName componentName = resolveIntent.resolveActivity(getBaseContext().getPackageManager());

									// If a resolver was able to handle the scheme
									if (componentName != null) {
										// If the resolver is not this application
										if (!getBaseContext().getPackageName().equals(componentName.getPackageName())) {
											// Redirect directly to the scheme
											redirect(resolveIntent);
											// Returning skips the replacement alert.
											return;
										}
									} else if (!getBaseContext().getPackageName().equals(scheme)) {
										// Try to resolve the scheme as an application package
										Intent redirectIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(scheme);

										// If the application exists
										if(redirectIntent != null) {
											// Start the redirection intent
											redirect(redirectIntent);
											return;
										}
									}
								}
							}
							catch(Exception ex) {
								// If anything fails, finish
								finish();
							}

							// Display the replacement alert
							replace(url);
						}
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	@Override
	public void onMAMSApplicationException(Exception ex) {
		try {General.Log.v();} catch (Exception ex2) {}
		
	}

	public void getPodcasts() {
		try {General.Log.v();} catch (Exception ex) {}
		
		// A missing setting parses as false, so podcasts are then not fetched.
		if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled())) {
			new PodcastModelAdapter(this).get(LibraryActivity.resolveMAMSURL(LocalModel.getContext(), getResources().getString(R.string.applicationPodcastsQuery)));
		}
	}

	@Override
	public void onPodcastResult(String result) {
		try {General.Log.v();} catch (Exception ex) {}
		
		if(result != null) {
			try{
				// Only trickle down podcasts in portal app
				if(LocalModel.getIsPortalApp()) {
					// Images are trickled only when no podcasts were stored before. The check must
					// run before setPodcasts, and any exception skips storing the result.
					String podcasts = LocalModel.getPodcasts();

					// Download icons for podcast objects
					if(podcasts == null) {
						// Download all podcast imagery
						PodcastFragment.trickleDownloadImages(this, result);
					}
				}

				// Set the podcasts
				LocalModel.setPodcasts(result);
			}
			catch(Exception ex) {
			}
		}
	}

	@Override
	public void onPodcastApplicationException(Exception ex) {
		try {General.Log.v();} catch (Exception ex2) {}
		
	}

	private void replace(final String url) {
		try {General.Log.d();} catch (Exception ex) {}

		// Both OK and cancel lead to onReplace, so the activity always finishes once the alert is
		// dismissed.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getResources().getString(R.string.app_replace));
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onReplace(alertDialog, url);
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onReplace(alertDialog, url);
			}
			
		});
		alertDialog.show();
	}

	private void onReplace(AlertDialog alertDialog, String scheme) {
		try {General.Log.d();} catch (Exception ex) {}

		alertDialog.dismiss();

		// Redirect as a replace
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));

		// The URL is opened only if some app handles it. Either way the activity finishes, and
		// with mReplacementRedirect set MainActivity is not started.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}

		finish();
	}

	private void redirect(final Intent intent) {
		try {General.Log.d();} catch (Exception ex) {}

		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getResources().getString(R.string.app_redirect));
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onRedirect(alertDialog, intent);
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onRedirect(alertDialog, intent);
			}
			
		});
		alertDialog.show();
	}

	/**
	 * The intent was resolved before the dialog was shown, so it is started without checking
	 * again.
	 */
	private void onRedirect(AlertDialog alertDialog, Intent intent) {
		try {General.Log.d();} catch (Exception ex) {}

		alertDialog.dismiss();

		// Redirect
		startActivity(intent);

		finish();
	}
}
