/*
 * Follows a streaming start whose station pre-roll is an image. MainActivity starts
 * InterstitialImageActivity for a result, and the activity loads the served image. A tap on the
 * image finishes the activity with a result. Handing that result back to MainActivity opens the
 * click-through page and then starts AudioPlayerService.
 */
package com.miravo.clip.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A station whose pre-roll is an image: InterstitialImageActivity shows it, a tap opens its click-through and the stream starts. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialImageActivityTest {
	@Test
	public void theServedImageIsShownAndItsClickThroughOpens() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			ShadowActivity shadow = shadowOf(main);
			// Clears the services the start left, so the service checked at the end is the one
			// this stream start produces.
			shadow.clearStartedServices();
			LocalModel.setFeedStationCode("WAVE");
			main.onStreamingButtonPressed(false);
			// The image is shown 2 s after the station's pre-roll answer.
			LocalServer.waitFor(() -> {
				// Each poll moves the main looper's clock on by 100 ms, so the 2 s delay has
				// passed after about 20 polls.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return shadow.peekNextStartedActivityForResult().requestCode == 100;
			});
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();

			InterstitialImageActivity interstitial = Robolectric.buildActivity(InterstitialImageActivity.class, started.intent).setup().get();
			ImageView image = interstitial.findViewById(R.id.interstitial_image);
			// Waits until the image view holds a bitmap drawable with a bitmap before the image is
			// tapped.
			LocalServer.waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
			String clickThrough = backend.url() + "/index.html";
			// Registers an activity for the click-through's ACTION_VIEW intent, so the view intent
			// the app starts resolves to a handler.
			ResolveInfo browser = new ResolveInfo();
			browser.activityInfo = new ActivityInfo();
			browser.activityInfo.packageName = "browser";
			browser.activityInfo.name = "Browser";
			shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough)), browser);
			image.performClick();
			assertTrue(interstitial.isFinishing());

			// Robolectric does not pass results between activities by itself, so this hands
			// MainActivity the interstitial's result code and intent as the host would.
			shadow.receiveResult(started.intent, shadowOf(interstitial).getResultCode(), shadowOf(interstitial).getResultIntent());
			assertEquals(Uri.parse(clickThrough), shadow.getNextStartedActivity().getData());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(AudioPlayerService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		} finally {
			backend.stop();
		}
	}
}
