// Stand-in for the MoPub SDK entry point (ad service, not resolvable): initialisation succeeds at once, ads then answer "no fill".
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {
	private static boolean sInitialized = false;

	public static boolean isSdkInitialized() { return sInitialized; }

	/** The listener hears of it on the main looper, as the SDK reports it. */
	public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				sInitialized = true;
				if (listener != null) { listener.onInitializationFinished(); }
			}
		});
	}
}
