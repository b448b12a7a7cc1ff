/*
 * Follows a push message from receipt to display. The messaging service starts
 * NotificationActivity from the application, and its dialog shows the message text. OK finishes
 * the activity and starts MainActivity with the page. Handing that intent to the running
 * MainActivity then loads the page in a WebViewFragment.
 */
package com.miravo.clip.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.service.FirebaseMessagingServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A push message: FirebaseMessagingServiceImpl opens NotificationActivity, whose OK shows the shared page in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
	@Test
	public void aPushedMessageOpensItsSharedPageInTheMainScreen() throws Exception {
		Backend backend = Backend.start();
		try {
			ActivityController<MainActivity> main = AppStart.start(backend);
			String page = backend.url() + "/index.html";
			// The message carries only two data entries, message and url: the first becomes the
			// dialog text and the second the loaded page.
			Robolectric.setupService(FirebaseMessagingServiceImpl.class).onMessageReceived(
					new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "A new page").addData("url", page).build());
			// The service starts the activity through the application context, so the started
			// intent is read from the application's shadow, not from MainActivity's.
			Intent pushed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(NotificationActivity.class.getName(), pushed.getComponent().getClassName());

			NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, pushed).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("A new page", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(notification.isFinishing());

			// newIntent delivers the intent to the MainActivity that is already running. No second
			// MainActivity is built.
			main.newIntent(shadowOf(notification).getNextStartedActivity());
			shadowOf(Looper.getMainLooper()).idle();
			WebViewFragment fragment = (WebViewFragment) main.get().getCurrentFragment();
			// The WebView loads the page URL exactly as it was sent in the message.
			assertEquals(page, shadowOf((WebView) fragment.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
		} finally {
			backend.stop();
		}
	}
}
