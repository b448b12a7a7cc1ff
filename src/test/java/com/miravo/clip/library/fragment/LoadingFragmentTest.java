/*
 * Builds MainActivity with no Backend started and checks that its first fragment is
 * LoadingFragment, whose root view's first child is a ProgressBar.
 */
package com.miravo.clip.library.fragment;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.miravo.clip.library.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity opens on the loading spinner, which stays while no configuration is stored. */
@RunWith(RobolectricTestRunner.class)
public class LoadingFragmentTest {
	@Test
	public void withoutAConfigurationTheLoadingScreenStays() {
		// setup() runs the activity through create, start and resume before the fragment is read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.getCurrentFragment() instanceof LoadingFragment);
		assertTrue(((ViewGroup) ((LoadingFragment) main.getCurrentFragment()).getView()).getChildAt(0) instanceof ProgressBar);
	}
}
