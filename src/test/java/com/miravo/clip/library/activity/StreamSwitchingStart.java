package com.miravo.clip.library.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.BaseWebPollingFragment;
import com.miravo.clip.library.fragment.StreamSwitchingDetailPagingFragment;
import com.miravo.clip.library.fragment.StreamSwitchingFragment;
import com.miravo.clip.library.fragment.StreamSwitchingGenresFragment;
import com.miravo.clip.library.fragment.WebViewFragment;
import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: the stream switching app's start as a new subscriber goes through it (the intro
 * page, Back to the genres picker, the genres, Done, the main screen), with the host's parts: the
 * audio service the app starts, and the hidden polling page's clip-api: links.
 */
public final class StreamSwitchingStart implements AutoCloseable {
	public static final String PLAYER = "com.miravo.audio.library.service.AudioPlayerService.";
	private static final String PLAYER_MODE = PLAYER + "ACTION_PLAYER_MODE";
	public final Backend backend;
	public final MainActivity main;
	/** The intent the audio service last played. */
	public Intent playing;
	private ServiceController<AudioPlayerService> mService;
	private int mStarts;
	/** The players the audio service reported started. */
	private final AtomicInteger mPlayers = new AtomicInteger();

	private StreamSwitchingStart(Backend backend, MainActivity main) {
		this.backend = backend;
		this.main = main;
		main.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra(PLAYER + "PLAYER_MODE_STARTED")) mPlayers.incrementAndGet();
			}
		}, new IntentFilter(PLAYER_MODE));
	}

	/** The program's start for a subscribed device, against a new backend replacement; the first screen is the intro page. */
	public static StreamSwitchingStart intro() throws Exception {
		// The device plays whatever stream it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Backend backend = Backend.start();
		try {
			backend.setRegistrationStatus(LocalModel.getDeviceId_2(), "SUBSCRIBED");
			StreamSwitchingStart app = new StreamSwitchingStart(backend, AppStart.start(backend).get());
			// Frames come as the clock goes, as on a device: otherwise each frame of the main screen's
			// endless logo animation moves Robolectric's clock on, and its timers fire early.
			ShadowChoreographer.setPaused(true);
			app.deliver();
			until(() -> app.main.getCurrentFragment() instanceof WebViewFragment);
			return app;
		} catch (Exception | AssertionError ex) {
			backend.stop();
			throw ex;
		}
	}

	/** Starts, picks the genres by label and plays the startup song. */
	public static StreamSwitchingStart start(String... genres) throws Exception {
		StreamSwitchingStart app = intro();
		try {
			app.genres();
			for (String genre : genres) app.tap(genre);
			app.done();
			app.serve();
			return app;
		} catch (Exception | AssertionError ex) {
			app.close();
			throw ex;
		}
	}

	@Override
	public void close() {
		backend.stop();
	}

	/** Back from the intro page: the main screen opens the genres picker and asks with a dialog, which OK closes. */
	public void genres() throws InterruptedException {
		String ask = "Select one or more genres to customize your audio expierience!";
		main.onBackPressed();
		until(() -> dialog(ask) != null && main.getCurrentFragment() instanceof StreamSwitchingGenresFragment);
		dialog(ask).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(100);
	}

	/** The shown dialog with this message, or null. */
	public static AlertDialog dialog(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) return (AlertDialog) dialog;
		return null;
	}

	/** Taps the genre row with this label. */
	public void tap(String label) {
		ListView list = ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.genres_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (label.equals(((TextView) row.findViewById(R.id.genre)).getText().toString())) {
				list.performItemClick(row, i, i);
				idle(100);
				return;
			}
		}
		throw new AssertionError("no genre " + label);
	}

	public void done() {
		((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.done).performClick();
		idle(1000);
	}

	public StreamSwitchingFragment screen() {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof StreamSwitchingFragment) return (StreamSwitchingFragment) fragment;
		throw new AssertionError("no main screen");
	}

	public View view(int id) {
		return screen().getView().findViewById(id);
	}

	public String song() {
		return ((TextView) view(R.id.song)).getText().toString();
	}

	/** The host's part: a stopped audio service ends, and it gets the intents the app started it with, in order; returns the last. */
	public Intent deliver() {
		if (shadowOf(main).getNextStoppedService() != null && mService != null) {
			mService.destroy();
			mService = null;
		}
		Intent intent = null;
		for (Intent next; (next = shadowOf(main).getNextStartedService()) != null; ) {
			intent = next;
			assertEquals(AudioPlayerService.class.getName(), intent.getComponent().getClassName());
			mService = mService == null ? Robolectric.buildService(AudioPlayerService.class, intent).create() : mService.withIntent(intent);
			mService.startCommand(0, ++mStarts);
		}
		return intent;
	}

	/** Waits for the app to start the audio service, delivers its intents and waits until the player has started; returns the last intent. */
	public Intent serve() throws InterruptedException {
		until(() -> shadowOf(main).peekNextStartedService() != null);
		int players = mPlayers.get();
		Intent intent = deliver();
		until(() -> mPlayers.get() > players);
		idle(1000);
		return playing = intent;
	}

	/**
	 * The host WebView's part for the hidden polling page: it loads the page the main screen asked
	 * for, whose frames hand each clip-api: link on to the WebView's client.
	 */
	public void poll() throws Exception {
		Field field = BaseWebPollingFragment.class.getDeclaredField("mWebView");
		field.setAccessible(true);
		WebView page = (WebView) field.get(screen());
		String html = new String(new URL(shadowOf(page).getLastLoadedUrl()).openStream().readAllBytes(), UTF_8);
		List<String> links = new ArrayList<>();
		for (Matcher link = Pattern.compile("href=\"(clip-api:[^\"]*)\"").matcher(html); link.find(); ) links.add(link.group(1).replace("&amp;", "&"));
		// A link its client does not take is one the WebView then loads in place of the page.
		for (String link : links) assertTrue(link, shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		idle(1000);
	}

	/** The song detail pager once it holds its pages. */
	public ViewPager pager() throws InterruptedException {
		until(() -> main.getCurrentFragment() instanceof StreamSwitchingDetailPagingFragment
				&& ((Fragment) main.getCurrentFragment()).getView().<ViewPager>findViewById(R.id.pager).getAdapter() != null);
		return ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.pager);
	}

	/** The pager's current page. */
	public static Fragment page(ViewPager pager) {
		return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
	}

	/** Opens the drawer with the main screen's menu button and taps the item with this title. */
	public void menu(String title) {
		screen().getView().findViewById(R.id.menu).performClick();
		frames();
		DrawerPage.tap(DrawerPage.list(main), title);
		frames();
	}

	/** A second of frames: the drawer slides as it is drawn, and Robolectric draws nothing itself. */
	private void frames() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			idle(16);
			main.getWindow().getDecorView().draw(canvas);
		}
	}

	/** Lets time go on, on the clock as for the network, until done holds (15 s at most). */
	public static void until(BooleanSupplier done) throws InterruptedException {
		until(done, 15);
	}

	public static void until(BooleanSupplier done, int seconds) throws InterruptedException {
		LocalServer.waitFor(() -> {
			idle(20);
			return done.getAsBoolean();
		}, seconds);
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
