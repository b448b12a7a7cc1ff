package com.miravo.clip.library.activity;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part for the stream switching tests: a device hands startService's intent to the
 * service as it was at the call (it is parcelled), while Robolectric keeps the caller's object,
 * whose extras MainActivity removes right after starting the audio service.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceIntentCopy extends ShadowContextImpl {
	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		return super.startService(new Intent(service));
	}
}
