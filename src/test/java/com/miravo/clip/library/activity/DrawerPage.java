package com.miravo.clip.library.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miravo.clip.library.view.MenuDrawerItem;

/** Test helper: opens a drawer page as the drawer's application page item for it does. */
public final class DrawerPage {
	private DrawerPage() {
	}

	public static void open(MainActivity main, String title, String resourcePath) {
		MenuDrawerItem item = new MenuDrawerItem("", 0, title, 0);
		item.setType(MenuDrawerItem.APPLICATION_TYPE_PAGE);
		item.setResourcePath(resourcePath);
		main.onMenuItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
