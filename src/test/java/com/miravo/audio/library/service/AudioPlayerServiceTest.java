/*
 * Each test serves content from a LocalServer and registers that URL's media info with
 * ShadowMediaPlayer before it starts the service, since Robolectric's MediaPlayer needs both. It
 * then observes the service from outside. A receiver records mode names and error messages from
 * its broadcasts, and a create listener records each MediaPlayer it makes. Waiting works by
 * advancing the main looper in 100 ms steps until a condition on those lists holds.
 */
package com.miravo.audio.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import com.miravo.library.LocalModel;
import com.miravo.library.task.LocalServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the service with the extras the app sends, against a local server. Robolectric's
 * MediaPlayer plays a source only once the test registers it, as a device would play the bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {
	/**
	 * Action, extra and preference names all begin with the service's full class name and a dot.
	 */
	private static final String SERVICE = "com.miravo.audio.library.service.AudioPlayerService.";
	/**
	 * A mode arrives as an extra key such as MODE + "STARTED", and the receiver stores only the
	 * part after this prefix.
	 */
	private static final String MODE = SERVICE + "PLAYER_MODE_";

	/**
	 * The receiver and the create listener fill these lists while the service runs, and the waits
	 * and assertions read them; copy-on-write lists allow reads while they grow.
	 */
	private final List<String> mModes = new CopyOnWriteArrayList<>();
	private final List<String> mErrors = new CopyOnWriteArrayList<>();
	private final List<MediaPlayer> mPlayers = new CopyOnWriteArrayList<>();
	/**
	 * A fresh server for each test, stopped in tearDown.
	 */
	private LocalServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new LocalServer();
		// Records every MediaPlayer the service creates, in order, so mPlayers.get(0) is the first
		// one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		// One receiver listens for both mode broadcasts and error broadcasts.
		IntentFilter filter = new IntentFilter(SERVICE + "ACTION_PLAYER_MODE");
		filter.addAction(SERVICE + "ACTION_ERROR");
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra(SERVICE + "ERROR_MESSAGE")) { mErrors.add(intent.getStringExtra(SERVICE + "ERROR_MESSAGE")); }
				// Every extra key of the intent that carries the mode prefix adds one name to
				// mModes.
				for (String key : intent.getExtras().keySet()) { if (key.startsWith(MODE)) mModes.add(key.substring(MODE.length())); }
			}
		}, filter);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void aStationPlaysThroughExoPlayerUntilTheServiceStops() throws Exception {
		String station = serve("/station", "audio/mpeg", "ID3");
		// start takes name and value pairs, so the empty string is the value of the NO_PAUSE
		// extra.
		ServiceController<AudioPlayerService> service = start(SERVICE + "AUDIO_PLAYER_URL", station, SERVICE + "AUDIO_PLAYER_NO_PAUSE", "");
		waitFor(() -> mModes.contains("STARTED"));
		// The service also keeps the last mode, under its full key, as a shared preference named
		// after the mode action.
		assertEquals(MODE + "STARTED", LocalModel.getSharedPreference(SERVICE + "ACTION_PLAYER_MODE", null));
		ShadowMediaPlayer player = shadowOf(mPlayers.get(0));
		assertEquals(DataSource.toDataSource(station), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(0.9f, player.getLeftVolume(), 0.001f);

		service.destroy();
		idle();
		// The first STOPPED is broadcast before playback starts, and the last one comes from the
		// destroy.
		assertEquals(Arrays.asList("STOPPED", "STARTED", "STOPPED"), mModes);
		assertEquals(MODE + "STOPPED", LocalModel.getSharedPreference(SERVICE + "ACTION_PLAYER_MODE", null));
		// A released player ends in the END state.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	/** Pausable audio, as the alarm sends it, goes to MediaPlayer, which loads it paused. */
	@Test
	public void aPlaylistPlaysItsFirstEntry() throws Exception {
		String first = serve("/first", "audio/mpeg", "ID3");
		String second = serve("/second", "audio/mpeg", "ID3");
		// A two-entry .pls playlist; only its first entry should be fetched.
		start(SERVICE + "AUDIO_PLAYER_PLAYLIST", serve("/list.pls", "audio/x-scpls", "[playlist]\nFile1=" + first + "\nFile2=" + second + "\n"));
		waitFor(() -> mModes.contains("STARTED"));
		// The server saw exactly the playlist request and then the first entry, and the second
		// entry was never requested.
		assertEquals(Arrays.asList("/list.pls", "/first"), mServer.requests.stream().map(request -> request.uri).collect(Collectors.toList()));
		ShadowMediaPlayer player = shadowOf(mPlayers.get(0));
		assertEquals(DataSource.toDataSource(first), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
	}

	/** Even pausable, an HLS stream streams through ExoPlayer, which plays at once. */
	@Test
	public void anHLSStreamGoesThroughExoPlayer() throws Exception {
		start(SERVICE + "AUDIO_PLAYER_URL", serve("/live.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nsegment.aac\n"));
		waitFor(() -> mModes.contains("STARTED"));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mPlayers.get(0)).getState());
	}

	@Test
	public void aTextAnswerEndsWithAnError() throws Exception {
		// A text/html answer, unlike the audio types, is refused.
		start(SERVICE + "AUDIO_PLAYER_URL", serve("/offline", "text/html", "<html>Offline</html>"), SERVICE + "AUDIO_PLAYER_NO_PAUSE", "");
		waitFor(() -> !mErrors.isEmpty());
		assertEquals(Arrays.asList("The audio is currently unavailable"), mErrors);
		// The refusal runs through DONE and STOP_REQUEST before the final STOPPED, and it creates
		// no player.
		assertEquals(Arrays.asList("STOPPED", "DONE", "STOP_REQUEST", "STOPPED"), mModes);
		assertTrue(mPlayers.isEmpty());
	}

	/** Answers the path with the content and makes its address playable. */
	private String serve(String path, String contentType, String content) {
		// The last two arguments are a header name and its value.
		mServer.reply(path, 200, content, "Content-Type", contentType);
		String url = mServer.url(path);
		// A duration of 600000 ms and no preparation delay, so prepare completes without the test
		// waiting for it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
		return url;
	}

	/** The intent the app builds: its package and activity, the station's title and the given extras. */
	private static ServiceController<AudioPlayerService> start(String... extras) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, AudioPlayerService.class)
				.putExtra(SERVICE + "AUDIO_PLAYER_PACKAGE", context.getPackageName())
				.putExtra(SERVICE + "AUDIO_PLAYER_ACTIVITY", "com.miravo.clip.library.activity.MainActivity")
				.putExtra(SERVICE + "AUDIO_PLAYER_TITLE", "Test Station")
				.putExtra(SERVICE + "AUDIO_PLAYER_APP_NAME", "Now Playing");
		// Extras are read in pairs, and a trailing name without a value is ignored; four strings
		// give two extras, at i = 0 and i = 2.
		for (int i = 0; i + 1 < extras.length; i += 2) { intent.putExtra(extras[i], extras[i + 1]); }
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would.
		return Robolectric.buildService(AudioPlayerService.class, intent).create().startCommand(0, 1);
	}

	private static void idle() {
		// Advances the paused main looper's clock by 100 ms, which runs every task posted or
		// delayed into that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** LocalServer.waitFor, letting the main looper's clock run for the service's delayed starts. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Every poll moves the clock on by another 100 ms, so the service's delayed starts come
		// due across polls.
		LocalServer.waitFor(() -> {
			idle();
			return done.getAsBoolean();
		});
	}
}
