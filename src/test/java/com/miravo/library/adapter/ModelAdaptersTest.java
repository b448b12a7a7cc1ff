package com.miravo.library.adapter;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.miravo.backend.Backend;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.R;
import com.miravo.library.task.LocalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model adapters' rules no screen test reaches: what each does without a feed code or station. */
@RunWith(RobolectricTestRunner.class)
public class ModelAdaptersTest {
	private Backend backend;
	/** What the callbacks receive, in order, as text. */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	private final Callbacks callbacks = new Callbacks();

	private class Callbacks implements IOnAirScheduleModelCallback, IPrerollModelCallback {
		@Override public void onOnAirScheduleResult(String calendar) { calls.add(String.valueOf(calendar)); }
		@Override public void onOnAirScheduleException(Exception e) { calls.add("exception"); }
		@Override public void onPrerollResult(String result) { calls.add(String.valueOf(result)); }
		@Override public void onPrerollException(Exception e) { calls.add("exception"); }
	}

	@Before
	public void start() throws Exception { backend = Backend.start(); }

	@After
	public void stop() { backend.stop(); }

	/** The backend's address and the app's own template, as the screens resolve them. */
	private String url(int template) {
		return backend.url() + LocalModel.getContext().getString(template);
	}

	private void waitForCalls(int count) throws InterruptedException {
		LocalServer.waitFor(() -> calls.size() >= count);
	}

	/** A failed attempt is not retried: the retry check throws at once. */
	private static void airplaneMode() {
		Settings.Global.putInt(LocalModel.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
	}

	@Test
	public void onAirScheduleOfAStationWithoutFeedCode() throws Exception {
		// Without a feed code the request is still made, and the backend knows no such schedule.
		airplaneMode();
		new OnAirScheduleModelAdapter(callbacks).get(url(R.string.mobileOnAirScheduleQuery), null);
		waitForCalls(2);
		assertEquals(Arrays.asList("exception", "null"), calls);
	}

	@Test
	public void noPrerollRequestWithoutStation() throws Exception {
		// A request made now would fail at once and report an exception before its null result.
		backend.stop();
		airplaneMode();
		new PrerollModelAdapter(callbacks).get(url(R.string.mobilePrerollQuery), null);
		waitForCalls(1);
		assertEquals(Arrays.asList("null"), calls);
	}
}
