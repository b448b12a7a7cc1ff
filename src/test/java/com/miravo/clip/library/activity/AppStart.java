package com.miravo.clip.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miravo.backend.Backend;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the program's start against the backend replacement, SplashActivity then the MainActivity it starts. */
public final class AppStart {
	private AppStart() {
	}

	public static ActivityController<MainActivity> start(Backend backend) throws Exception {
		// A new process, as each start on a device is: the support library's local broadcasts are a
		// process-wide singleton, which would keep the receivers an earlier test's screens left.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		LocalModel.setSharedPreference(LibraryActivity.MAMS_CUSTOM_URL, backend.url());
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		LocalServer.waitFor(LocalModel::hasMAMSApplication);
		assertEquals("Clip Radio", LocalModel.getMAMSApplication().getString("name"));
		// The splash display time, then the host pauses the finished activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(splash.get().isFinishing());
		splash.pause().stop().destroy();

		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main;
	}
}
