/*
 * Builds the drawer layout in code around whatever content the subclass passes to saveContentView,
 * puts a menu drawer list fragment in its start drawer, and after rebuilding the options menu
 * reports open and close through the abstract drawer hooks. Screens in R.id.frame_container are
 * stacked with hide-and-add transactions, so Back returns to the hidden one, and the whole stack
 * can be popped back to its base. The search view in the options menu forwards its text to the
 * subclass's abstract query methods, and a hint set before the menu exists is stored and applied
 * when the menu is created. The long run of drawer item predicates compares an item's type or
 * resource path with the constants of MenuDrawerItem.
 */
package com.miravo.clip.library.activity;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SearchView;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.MenuDrawerListFragment;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * Base of the main activity: the navigation drawer around the content, the fragment back stack in
 * R.id.frame_container, the options menu with its search view, and the drawer item accessors.
 */
public abstract class BaseActivity extends LibraryActivity {

	/**
	 * Set only by saveContentView; every drawer method below dereferences it, so saveContentView
	 * must run first.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * The start drawer frame; open, close and isDrawerOpen act on this view, not on a gravity.
	 */
	private View mDrawerView;
	/**
	 * Created in saveContentView; the navigation menu methods and getMenuDrawerItem delegate to it
	 * and fail while it is still null.
	 */
	private MenuDrawerListFragment mMenuDrawerFragment;
	/**
	 * Both this and mSearchView stay null until onCreateOptionsMenu runs; the search setters check
	 * for null and otherwise do nothing.
	 */
	private MenuItem mSearchItem;
	private SearchView mSearchView;
	/**
	 * Kept so that a hint given before the menu exists still reaches the search view when
	 * onCreateOptionsMenu creates it.
	 */
	private String mSearchHint;

	/**
	 * Called from the drawer listener after the options menu has been invalidated, as is
	 * onMenuDrawerClosed.
	 */
	protected abstract void onMenuDrawerOpened();

	protected abstract void onMenuDrawerClosed();

	public abstract ArrayList<MenuDrawerItem> configureNavigationMenu(boolean clear);

	/**
	 * Also reached from onMenuItemSelected(int) once the position has been turned into its item.
	 */
	public abstract void onMenuItemSelected(MenuDrawerItem menuDrawerItem);

	/**
	 * The search view's listener returns whatever these two return, so true tells the search view
	 * the query was handled.
	 */
	public abstract boolean onQueryTextChange(String query);

	public abstract boolean onQueryTextSubmit(String query);

	/** The action bar shows the custom view the activity sets. */
	protected void initializeControls() {
		// A verbose trace of the call, wrapped so that an exception from logging is swallowed and
		// never stops the method.
		try { General.Log.v(); } catch (Exception ex) {}

		ActionBar actionBar = getActionBar();
		// setDisplayOptions replaces every display flag, so only the custom view shows; the title
		// and home icon are hidden. Nothing happens when the activity has no action bar.
		if (actionBar != null) actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	// Drawer

	/**
	 * Wraps the content in a drawer layout whose start drawer holds the menu drawer list; returns
	 * the layout to set as the content view.
	 */
	public View saveContentView(View content) {
		try { General.Log.v(); } catch (Exception ex) {}

		mDrawerLayout = new DrawerLayout(this);
		// The content goes in first and fills the layout, because DrawerLayout takes its first
		// child without a gravity as the main content.
		mDrawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout drawer = new FrameLayout(this);
		// The generated id lets the frame serve as the container of the fragment transaction
		// below.
		drawer.setId(View.generateViewId());
		drawer.setBackgroundColor(Color.WHITE);
		// The width is 280 density-independent pixels converted to pixels and truncated: density
		// 2.0 gives 560 px and 1.5 gives 420. GravityCompat.START makes this child the drawer.
		mDrawerLayout.addView(drawer, new DrawerLayout.LayoutParams((int) (280 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));
		mDrawerView = drawer;

		mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				// The menu is invalidated before the subclass hook runs, so the options menu is
				// rebuilt for the new drawer state; the close path below keeps the same order.
				invalidateOptionsMenu();
				onMenuDrawerOpened();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				invalidateOptionsMenu();
				onMenuDrawerClosed();
			}
		});

		// The transaction runs once the layout is the content view.
		mMenuDrawerFragment = MenuDrawerListFragment.create(new Bundle());
		// commitAllowingStateLoss lets the commit go through even after the state has been saved;
		// the commit itself is asynchronous.
		getSupportFragmentManager().beginTransaction().replace(drawer.getId(), mMenuDrawerFragment).commitAllowingStateLoss();

		// The caller must set this as the content view; the drawer methods then work on it.
		return mDrawerLayout;
	}

	/**
	 * isDrawerOpen, openDrawer and closeDrawer all need saveContentView to have run, since both
	 * fields are null before it.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mDrawerView);
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(mDrawerView);
	}

	/**
	 * With animate false the drawer shuts at once, without the slide.
	 */
	public void closeDrawer(boolean animate) {
		mDrawerLayout.closeDrawer(mDrawerView, animate);
	}

	public void configureNavigationMenu(ArrayList<MenuDrawerItem> menuDrawerItems) {
		// footerVersion defaults to false.
		configureNavigationMenu(menuDrawerItems, false);
	}

	/** footerVersion shows the version row in the drawer footer instead of "powered by". */
	public void configureNavigationMenu(ArrayList<MenuDrawerItem> menuDrawerItems, boolean footerVersion) {
		try { General.Log.v(); } catch (Exception ex) {}

		// The items are set before the footer is chosen.
		mMenuDrawerFragment.setMenuDrawerItems(menuDrawerItems);
		mMenuDrawerFragment.customizeMenuDrawerFooter(footerVersion);
	}

	/** MenuDrawerListFragment derives the footer's title and "powered by" from footerVersion. */
	public void configureNavigationMenu(ArrayList<MenuDrawerItem> menuDrawerItems, String footerTitle, boolean footerPoweredBy, boolean footerVersion) {
		// Only footerVersion is passed on; footerTitle and footerPoweredBy are not read here.
		configureNavigationMenu(menuDrawerItems, footerVersion);
	}

	public MenuDrawerItem getMenuDrawerItem(int position) {
		return mMenuDrawerFragment.getMenuDrawerItem(position);
	}

	public void onMenuItemSelected(int position) {
		// The drawer fragment resolves the position, and the subclass's item handler gets the
		// resulting item.
		onMenuItemSelected(getMenuDrawerItem(position));
	}

	// Fragments

	public Fragment getFragmentById(int id) {
		// Null when that container holds no fragment.
		return getSupportFragmentManager().findFragmentById(id);
	}

	/** The screen fragment in R.id.frame_container, or null. */
	public IBaseFragment getCurrentFragment() {
		Fragment fragment = getFragmentById(R.id.frame_container);
		// A fragment that does not implement IBaseFragment also gives null, so callers only need
		// to check for null.
		return fragment instanceof IBaseFragment ? (IBaseFragment) fragment : null;
	}

	public void addToFragmentBackStack(Fragment fragment, boolean animate) {
		try { General.Log.v(); } catch (Exception ex) {}

		// Added on top: the earlier fragment is hidden and keeps its view until Back shows it again.
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setTransition(animate ? android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN : android.support.v4.app.FragmentTransaction.TRANSIT_NONE);
		Fragment current = getFragmentById(R.id.frame_container);
		// With an empty container there is nothing to hide, so only the add takes place.
		if (current != null) transaction.hide(current);
		// addToBackStack(null) records the hide and the add as one entry, so a single Back undoes
		// both.
		transaction.add(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
	}

	public void replaceFragmentInBackStack(int containerId, Fragment fragment) {
		try { General.Log.v(); } catch (Exception ex) {}

		// The replace is not added to the back stack, so Back does not undo it; every fragment
		// currently added to containerId is removed.
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
	}

	/** Pops every back stack entry, down to the fragment the stack started from. */
	public void clearFragmentBackStack() {
		try { General.Log.v(); } catch (Exception ex) {}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Skipped when the stack is empty. Popping by the first entry's id with
		// POP_BACK_STACK_INCLUSIVE removes that entry and all above it: with three stacked screens
		// all three go and the base screen shows. The pop is asynchronous, and
		// executePendingTransactions applies it at once.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public void executePendingTransactions() {
		// Runs queued commits now, for example after clearFragmentBackStack, so that
		// getCurrentFragment sees the result.
		getSupportFragmentManager().executePendingTransactions();
	}

	// Options menu and search

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try { General.Log.v(); } catch (Exception ex) {}

		getMenuInflater().inflate(R.menu.main, menu);
		// The main menu must contain action_search with a SearchView as its action view, because
		// the next lines cast and use it.
		mSearchItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) mSearchItem.getActionView();
		// Applies a hint stored by setSearchHint before the menu existed.
		mSearchView.setQueryHint(mSearchHint);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return BaseActivity.this.onQueryTextSubmit(query);
			}

			@Override
			public boolean onQueryTextChange(String query) {
				return BaseActivity.this.onQueryTextChange(query);
			}
		});
		// Returning true lets the menu be shown.
		return true;
	}

	public void setSearchHint(String hint) {
		mSearchHint = hint;
		// The view exists only after onCreateOptionsMenu; until then the hint is only stored.
		if (mSearchView != null) mSearchView.setQueryHint(hint);
	}

	/** Without search the open search view is closed. */
	public void setSearchSupported(boolean supported) {
		// Passing true does nothing; the item is not expanded or shown again.
		if (!supported && mSearchItem != null) mSearchItem.collapseActionView();
	}

	public void setSearchQuery(String query, boolean submit) {
		// Does nothing before the menu is created. Changing the text reaches onQueryTextChange,
		// and with submit true a non-blank query also goes to onQueryTextSubmit.
		if (mSearchView != null) mSearchView.setQuery(query, submit);
	}

	public void clearSearchQuery(boolean submit) {
		// With submit true the empty query is still not passed to onQueryTextSubmit, because
		// SearchView submits only non-blank text.
		setSearchQuery("", submit);
	}

	// Drawer items

	public String getTitle(MenuDrawerItem item) { return item.getTitle(); }

	public String getResourceValue(MenuDrawerItem item) { return item.getResourceValue(); }

	public String getLocalyticsEvent(MenuDrawerItem item) { return item.getLocalyticsEvent(); }

	/**
	 * equals is called on the given constant, so an item whose type is null yields false instead
	 * of throwing; isResource does the same for the resource path.
	 */
	private static boolean isType(MenuDrawerItem item, String type) { return type.equals(item.getType()); }

	private static boolean isResource(MenuDrawerItem item, String resourcePath) { return resourcePath.equals(item.getResourcePath()); }

	/**
	 * Each type predicate is an exact, case-sensitive match of the item's type against one
	 * MenuDrawerItem constant.
	 */
	public boolean getIsTypeApplicationPage(MenuDrawerItem item) { return isType(item, MenuDrawerItem.APPLICATION_TYPE_PAGE); }

	public boolean getIsTypeInAppSite(MenuDrawerItem item) { return isType(item, MenuDrawerItem.APPLICATION_TYPE_IN_APP_SITE); }

	public boolean getIsTypeEmail(MenuDrawerItem item) { return isType(item, MenuDrawerItem.APPLICATION_TYPE_EMAIL); }

	/** An OS app site opens like an external site. */
	public boolean getIsTypeExternalSite(MenuDrawerItem item) { return isType(item, MenuDrawerItem.APPLICATION_TYPE_EXTERNAL_SITE) || isType(item, MenuDrawerItem.APPLICATION_TYPE_OS_APP_SITE); }

	public boolean getIsTypeInternalSite(MenuDrawerItem item) { return isType(item, MenuDrawerItem.APPLICATION_TYPE_INTERNAL_SITE); }

	public boolean getIsTypeRegistrationStatusSite(MenuDrawerItem item) { return isType(item, MenuDrawerItem.APPLICATION_TYPE_REG_STATUS_SITE); }

	public boolean getIsTypeResetRegistrationStatus(MenuDrawerItem item) { return isType(item, MenuDrawerItem.APPLICATION_TYPE_RESET_REG_STATUS); }

	public boolean getIsTypePhone(MenuDrawerItem item) { return isType(item, MenuDrawerItem.APPLICATION_TYPE_PHONE); }

	public boolean getIsTypeRSS(MenuDrawerItem item) { return isType(item, MenuDrawerItem.APPLICATION_TYPE_RSS_FEED); }

	public boolean getIsTypeSMS(MenuDrawerItem item) { return isType(item, MenuDrawerItem.APPLICATION_TYPE_SMS); }

	/**
	 * Each resource predicate is an exact, case-sensitive match of the item's resource path
	 * against one constant; the type is not checked, so an item of any type can match.
	 */
	public boolean getIsResourceDebugPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_DEBUG); }

	public boolean getIsResourceAccountSettingsPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_ACCOUNT_SETTINGS); }

	public boolean getIsResourceAlarmClockPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_ALARM_CLOCK); }

	public boolean getIsResourceArtistFeedPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_ARTIST_FEED); }

	public boolean getIsResourceClipListPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_CLIP_LIST); }

	public boolean getIsResourceLocationPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_LOCATION); }

	public boolean getIsResourceOnAirSchedule(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_ON_AIR_SCHEDULE); }

	public boolean getIsResourceFavoriteOnPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_FAVORITE_ON); }

	public boolean getIsResourceFavoriteOffPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_FAVORITE_OFF); }

	public boolean getIsResourceFavoriteGenreTogglePage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_FAVORITE_GENRE_TOGGLE); }

	public boolean getIsResourceFavoriteSongsPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_FAVORITE_SONGS); }

	public boolean getIsResourceSongTimingPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_SONG_TIMING); }

	public boolean getIsResourcePodcastsPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_PODCASTS); }

	public boolean getIsResourcePortalPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_PORTAL); }

	public boolean getIsResourceTalkBackPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_TALK_BACK); }

	public boolean getIsResourcePrivacyPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_PRIVACY_POLICY); }

	public boolean getIsResourceNielsenMeasurementPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_NIELSEN_MEASUREMENT); }

	public boolean getIsResourceQuantcastPage(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_PAGE_QUANTCAST); }

	public boolean getIsResourceApplicationFacebook(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_APPLICATION_FACEBOOK_URL); }

	public boolean getIsResourceFeedFacebook(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_FEED_FACEBOOK_URL); }

	public boolean getIsResourceApplicationTwitter(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_APPLICATION_TWITTER_URL); }

	public boolean getIsResourceFeedTwitter(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_FEED_TWITTER_URL); }

	public boolean getIsResourceApplicationContactEmail(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_APPLICATION_CONTACT_EMAIL); }

	public boolean getIsResourceFeedContactEmail(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_FEED_CONTACT_EMAIL); }

	public boolean getIsResourceApplicationSupportEmail(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_APPLICATION_SUPPORT_EMAIL); }

	public boolean getIsResourceFeedSupportEmail(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_FEED_SUPPORT_EMAIL); }

	public boolean getIsResourceFeedWebsite(MenuDrawerItem item) { return isResource(item, MenuDrawerItem.RESOURCE_FEED_WEBSITE_URL); }
}
