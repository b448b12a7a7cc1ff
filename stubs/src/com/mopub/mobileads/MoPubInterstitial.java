// Stand-in for MoPub's MoPubInterstitial (ad service, not resolvable): never ready, shows nothing; each load answers "no fill" on the main looper.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener mListener;

	public MoPubInterstitial(Activity activity, String adUnitId) { }

	/** Keywords only target ads, and none are served. */
	public void setKeywords(String keywords) { }

	public void setInterstitialAdListener(InterstitialAdListener listener) { mListener = listener; }

	public void load() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) { mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL); }
			}
		});
	}

	public boolean isReady() { return false; }

	/** Nothing was loaded, so nothing is shown. */
	public boolean show() { return false; }

	/** A destroyed interstitial reports nothing more. */
	public void destroy() {
		mListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}
}
