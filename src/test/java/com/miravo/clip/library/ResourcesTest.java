/*
 * Inflates every layout file and the main menu under Robolectric. It checks that the views and
 * menu items the screens look up by id exist and have the types and layout params they are used
 * as.
 */
package com.miravo.clip.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/**
	 * The Robolectric application context, used for resources and inflation.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	// Fragment slots are stood in by plain views carrying their ids, so every other view of each
	// layout is inflated for real.
	private LayoutInflater inflater() {
		// A cloned inflater starts with no factory, so setFactory2 works here without touching the
		// context's shared inflater.
		LayoutInflater inflater = LayoutInflater.from(mContext).cloneInContext(mContext);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				// Returning null lets the inflater build every other tag itself.
				return name.equals("fragment") ? new View(context, attrs) : null;
			}

			public View onCreateView(String name, Context context, AttributeSet attrs) {
				return onCreateView(null, name, context, attrs);
			}
		});
		return inflater;
	}

	@Test
	public void layoutsInflateWithTheViewsTheScreensLookUp() {
		LayoutInflater inflater = inflater();
		// The path is relative to the module directory; each file name without ".xml" is resolved
		// to its layout id.
		for (String file : new File("src/main/res/layout").list()) {
			String name = file.replace(".xml", "");
			// The FrameLayout parent gives root layout params without attaching anything, and the
			// layout name becomes the failure message.
			assertNotNull(name, inflater.inflate(mContext.getResources().getIdentifier(name, "layout", mContext.getPackageName()), new FrameLayout(mContext), false));
		}

		assertTrue(inflater.inflate(R.layout.splash, null).findViewById(R.id.splash_image) instanceof ImageView);

		View main = inflater.inflate(R.layout.main_activity, null);
		assertTrue(main.findViewById(R.id.tabs_frame_container) instanceof RelativeLayout);
		for (int id : new int[] {R.id.tabs, R.id.triton_sync_banner_view, R.id.frame_container, R.id.web_polling_fragment,
				R.id.streaming_fragment, R.id.podcast_fragment, R.id.audio_player_bar_fragment}) {
			// MainActivity parks its panels and the banner through their margins
			assertTrue(main.findViewById(id).getLayoutParams() instanceof ViewGroup.MarginLayoutParams);
		}
	}

	@Test
	public void menuHoldsEveryActionTheActivityPrepares() {
		// A PopupMenu supplies a real Menu instance to inflate into.
		Menu menu = new PopupMenu(mContext, new View(mContext)).getMenu();
		new MenuInflater(mContext).inflate(R.menu.main, menu);
		for (int id : new int[] {R.id.action_clip_list_artist, R.id.action_clip_list, R.id.action_clip_list_overflow,
				R.id.action_open_external, R.id.action_up_artist, R.id.action_up,
				R.id.action_output_radio_to_headphones, R.id.action_output_radio_to_speaker}) {
			assertNotNull(menu.findItem(id));
		}
		// The search item's action view must be a SearchView.
		assertTrue(menu.findItem(R.id.action_search).getActionView() instanceof SearchView);
	}
}
