// Stand-in for Triton Digital's SyncBannerView (ad banner; Triton's ad servers can't be reached here): it keeps the banner's size and shows nothing.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class SyncBannerView extends View {
	private int mWidth = 0;
	private int mHeight = 0;

	public SyncBannerView(Context context, AttributeSet attrs) { super(context, attrs); }

	/** The size is in dp, as the banner's ad is. */
	public void setBannerSize(int width, int height) {
		float density = getResources().getDisplayMetrics().density;
		mWidth = Math.round(width * density);
		mHeight = Math.round(height * density);
		requestLayout();
	}

	/** No ad server to fetch the cue point's banner from, so nothing is drawn. */
	public void loadCuePoint(Bundle cuePoint) { }

	public void release() { }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
	}
}
