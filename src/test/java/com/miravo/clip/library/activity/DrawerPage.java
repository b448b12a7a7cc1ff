package com.miravo.clip.library.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.MenuDrawerListFragment;
import com.miravo.clip.library.view.MenuDrawerItem;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: the drawer and the tabs of the current screen, as a user taps them. */
public final class DrawerPage {
	private DrawerPage() {
	}

	/** Opens a drawer page as the drawer's application page item for it does. */
	public static void open(MainActivity main, String title, String resourcePath) {
		MenuDrawerItem item = new MenuDrawerItem("", 0, title, 0);
		item.setType(MenuDrawerItem.APPLICATION_TYPE_PAGE);
		item.setResourcePath(resourcePath);
		main.onMenuItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the drawer and returns its list. */
	public static ListView openDrawer(MainActivity main) {
		main.openDrawer();
		ShadowLooper.idleMainLooper();
		return list(main);
	}

	public static ListView list(MainActivity main) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof MenuDrawerListFragment) return (ListView) fragment.getView();
		throw new AssertionError("no drawer list");
	}

	public static List<String> titles(MainActivity main) {
		ListView list = openDrawer(main);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof MenuDrawerItem) titles.add(((MenuDrawerItem) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	/** Taps a tab of the current screen's tabs (StationSearchFragment.TAB_...). */
	public static void tapTab(MainActivity main, int tab) {
		ViewGroup tabs = ((Fragment) main.getCurrentFragment()).getView().findViewById(R.id.tabs);
		tabs.getChildAt(tab).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the drawer item with this title. */
	public static void tap(MainActivity main, String title) {
		tap(openDrawer(main), title);
	}

	public static void tap(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof MenuDrawerItem && title.equals(((MenuDrawerItem) list.getAdapter().getItem(i)).getTitle())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no drawer item " + title);
	}
}
