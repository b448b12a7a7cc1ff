/*
 * The calls a host makes on a menu drawer list: set its items, read one by position, refresh it,
 * and choose its footer.
 */
package com.miravo.clip.library.Ifragment;

import com.miravo.clip.library.view.MenuDrawerItem;

import java.util.ArrayList;

public interface IMenuDrawerFragment {
	public void setMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems);
	public MenuDrawerItem getMenuDrawerItem(int position);
	public void refreshMenuDrawer();
	public void customizeMenuDrawerFooter(boolean footerVersion);
}
