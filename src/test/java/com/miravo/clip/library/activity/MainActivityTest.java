/*
 * Each test starts the program through AppStart against its own backend replacement and stops that
 * backend in finally. Screens are reached through the drawer that FeedFragment's menu fills, which
 * is opened and closed over about a second of drawn frames. The tests cover page navigation and
 * Back, the email and developer dialogs and the restart one of them causes, event posting with
 * offline caching, and giving up audio focus on leaving.
 */
package com.miravo.clip.library.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.MenuDrawerListFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity as the program starts it: the drawer with the feed menu of the served
 * configuration (the drawer a feed screen shows), the screens its items open, Back, the general
 * dialogs, and the events posted to the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Runs the main looper's work that falls due within this span of simulated time, and moves its
	 * clock on by that amount.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A second of frames: the drawer slides as it is drawn, and Robolectric draws nothing itself. */
	private static void frames(MainActivity main) {
		// Sixty frames of 16 ms move the clock on 960 ms, and drawing the decor view at each frame
		// lets the drawer advance one step.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			idle(16);
			main.getWindow().getDecorView().draw(canvas);
		}
	}

	/** Fills the drawer the way a feed screen does, opens it and returns its list. */
	private static ListView openFeedDrawer(MainActivity main) {
		FeedFragment.configureNavigationMenu(main, false);
		main.openDrawer();
		frames(main);
		assertTrue(main.isDrawerOpen());
		// The drawer's list is the view of its MenuDrawerListFragment, found among the activity's
		// fragments.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof MenuDrawerListFragment) return (ListView) fragment.getView();
		throw new AssertionError("no drawer list");
	}

	private static void choose(MainActivity main, String title) {
		ListView list = openFeedDrawer(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each item of the feed drawer is cast to MenuDrawerItem here, and the first item
			// whose title matches is clicked.
			if (((MenuDrawerItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				frames(main);
				return;
			}
		}
		throw new AssertionError("no drawer item " + title);
	}

	@Test
	public void drawerItemsOpenTheirScreensAndBackReturns() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();

			choose(main, "Station Website");
			WebViewFragment page = (WebViewFragment) main.getCurrentFragment();
			assertEquals(backend.url() + "/index.html", shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
			assertFalse(main.isDrawerOpen());
			// Opening the page added one back stack entry, and the second Back below pops that
			// entry.
			assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
			// Back closes an open drawer first, then leaves the page.
			openFeedDrawer(main);
			// With the drawer open, this Back only closes the drawer, and the page stays current.
			main.onBackPressed();
			frames(main);
			assertFalse(main.isDrawerOpen());
			assertTrue(main.getCurrentFragment() instanceof WebViewFragment);
			main.onBackPressed();
			// A second of looper time lets the back stack pop finish before the current fragment
			// is read.
			idle(1000);
			assertTrue(main.getCurrentFragment() instanceof PortalFragment);

			// The portal page from a web page: the back stack is cleared.
			choose(main, "Station Website");
			choose(main, "Home");
			assertTrue(main.getCurrentFragment() instanceof PortalFragment);
			// Home from a web page returns to the portal with an empty back stack; it does not
			// push another entry.
			assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

			choose(main, "Email Support");
			Intent email = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, email.getAction());
			assertArrayEquals(new String[] {"support@radio.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
			assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Support for Clip Radio"));

			// No mail app: the general error dialog, closed by its button.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			choose(main, "Email Support");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Email Error", shadowOf(dialog).getTitle().toString());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle(100);
			assertFalse(dialog.isShowing());
		} finally {
			backend.stop();
		}
	}

	@Test
	public void debugPageStoresTheCustomConfigurationURLAndRestarts() throws Exception {
		Backend backend = Backend.start();
		SecurityManager system = System.getSecurityManager();
		try {
			MainActivity main = AppStart.start(backend).get();
			choose(main, "Developer Options");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("MAMS URL", shadowOf(dialog).getTitle().toString());
			// The dialog's view is the EditText, prefilled with the current custom URL, which
			// AppStart set to the backend's URL.
			EditText url = (EditText) shadowOf(dialog).getView();
			assertEquals(backend.url(), url.getText().toString());
			url.setText("http://127.0.0.1:9");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(100);
			assertEquals("Restarting ...", ShadowToast.getTextOfLatestToast());

			// The restart ends the process (System.exit): here it ends the looper run instead.
			System.setSecurityManager(new SecurityManager() {
				// Allows every permission check, so the test can go on running with this manager
				// installed.
				@Override
				public void checkPermission(Permission permission) {
				}

				@Override
				public void checkExit(int status) {
					// The exception propagates out of System.exit and then out of idle, so the
					// looper run ends at the restart.
					throw new SecurityException("exit");
				}
			});
			try {
				idle(3000);
				// This line is reached only if 3 s of looper time pass with no exit call.
				throw new AssertionError("no restart");
			} catch (SecurityException expected) {
			}
			// The new URL was stored before the exit, so it is the URL the next start would read.
			assertEquals("http://127.0.0.1:9", LibraryActivity.resolveMAMSURL(main));
			AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
			// The restart is an alarm whose pending intent starts SplashActivity.
			assertEquals(SplashActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		} finally {
			// Restores the previous manager even when an assertion fails, so that later tests run
			// under it.
			System.setSecurityManager(system);
			backend.stop();
		}
	}

	@Test
	public void eventsReachTheBackendAndOfflineOnesAreSentWithTheNextStart() throws Exception {
		Backend backend = Backend.start();
		Backend later = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			LocalServer.waitFor(() -> backend.events.stream().anyMatch(event -> event[0].equals("mobile/events/app_start")));

			// With the backend stopped, the menu_open event cannot be posted and ends up among the
			// cached events.
			backend.stop();
			main.openDrawer();
			frames(main);
			LocalServer.waitFor(() -> LocalModel.getCachedEvents() != null && LocalModel.getCachedEvents().contains("menu_open"));

			// The next start, against a backend that answers; the stored configuration still names the stopped one.
			LocalModel.setSharedPreference(LocalModel.MAMS_APPLICATION, null);
			// With the stored configuration cleared, AppStart waits until later has served a new
			// one.
			AppStart.start(later);
			// The cache becomes null once its events are sent, here to later as one
			// mobile/events/cached event.
			LocalServer.waitFor(() -> LocalModel.getCachedEvents() == null);
			assertTrue(later.events.stream().anyMatch(event -> event[0].equals("mobile/events/cached") && event[1].contains("menu_open")));
		} finally {
			backend.stop();
			later.stop();
		}
	}

	@Test
	public void leavingTheAppWithNothingPlayingGivesUpAudioFocus() throws Exception {
		Backend backend = Backend.start();
		try {
			ActivityController<MainActivity> controller = AppStart.start(backend);
			// Pausing and stopping stands for leaving the app. Nothing was started playing, so no
			// focus request was recorded, but a focus listener was abandoned.
			controller.pause().stop();
			ShadowAudioManager audio = shadowOf((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE));
			assertNull(audio.getLastAudioFocusRequest());
			assertNotNull(audio.getLastAbandonedAudioFocusListener());
		} finally {
			backend.stop();
		}
	}
}
