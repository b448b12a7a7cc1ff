/*
 * Drives the location drawer page in a Robolectric run against a started Backend. It simulates a
 * device fix, saves a manual choice and then an automatic one, and after each save checks that
 * ClipTask.getLatitued and getLongitued return the coordinates of that choice. The page is
 * reopened through the drawer between the two saves, so the test also checks that the saved choice
 * comes back.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.DrawerPage;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.task.ClipTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The location drawer page: the manual or automatic choice it saves gives the coordinates ClipTask sends. */
@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest {
	@Test
	public void savedChoiceGivesClipTasksCoordinates() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();
			// The simulated fix (40.5, -73.25) differs from the typed manual values (51.5, -0.12),
			// so each pair of assertions shows which source was used.
			Location known = new Location(LocationManager.GPS_PROVIDER);
			known.setLatitude(40.5);
			known.setLongitude(-73.25);
			shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(known);

			View page = openLocationPage(main);
			((RadioGroup) page.findViewById(R.id.choice)).check(R.id.manual);
			((EditText) page.findViewById(R.id.latitude)).setText("51.5");
			((EditText) page.findViewById(R.id.longitude)).setText("-0.12");
			page.findViewById(R.id.save).performClick();
			// Idling the main looper runs the work the save posted; after it the activity must be
			// back on the PortalFragment.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(main.getCurrentFragment() instanceof PortalFragment);
			assertEquals("51.5", ClipTask.getLatitued("0"));
			assertEquals("-0.12", ClipTask.getLongitued("0"));

			// Opened again it shows the manual choice; automatic takes the device's location.
			page = openLocationPage(main);
			// The reopened page must show the manual button checked, so the choice outlives the
			// fragment that saved it.
			assertEquals(R.id.manual, ((RadioGroup) page.findViewById(R.id.choice)).getCheckedRadioButtonId());
			((RadioGroup) page.findViewById(R.id.choice)).check(R.id.automatic);
			page.findViewById(R.id.save).performClick();
			// No looper idle follows this save; the device fix must be readable through ClipTask
			// right after the click.
			assertEquals("40.5", ClipTask.getLatitued("0"));
			assertEquals("-73.25", ClipTask.getLongitued("0"));
		} finally {
			// Stopped in finally so the backend shuts down even when an assertion fails.
			backend.stop();
		}
	}

	/**
	 * Opens the page through the drawer's Location item and returns the view of the fragment then
	 * current; the cast fails if anything but a LocationFragment is shown.
	 */
	private static View openLocationPage(MainActivity main) {
		DrawerPage.open(main, "Location", MenuDrawerItem.RESOURCE_PAGE_LOCATION);
		return ((LocationFragment) main.getCurrentFragment()).getView();
	}
}
