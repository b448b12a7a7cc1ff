// Stand-in for MoPub's banner MoPubView (ad service, not resolvable): shows nothing; each load answers "no fill" on the main looper.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAdUnitId;
	private BannerAdListener mListener;

	public MoPubView(Context context, AttributeSet attrs) { super(context, attrs); }

	public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }

	public String getAdUnitId() { return mAdUnitId; }

	/** Keywords only target ads, and none are served. */
	public void setKeywords(String keywords) { }

	public void setBannerAdListener(BannerAdListener listener) { mListener = listener; }

	public void loadAd() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) { mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL); }
			}
		});
	}

	/** A destroyed banner reports nothing more. */
	public void destroy() {
		mListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}
}
