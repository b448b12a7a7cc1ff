/*
 * Builds the navigation drawer menu as a ListView with a non-selectable footer and a
 * MenuListViewAdapter, and passes each tapped row's position to the main activity. onCreateView
 * must run first: it inflates the list, styles it from the LocalModel app flags, and creates the
 * footer view and the adapter that the other methods read. setMenuDrawerItems and
 * refreshMenuDrawer do nothing while the adapter is still null. customizeMenuDrawerFooter swallows
 * any exception, so a footer that was never inflated leaves it without effect. Instances come from
 * create, which attaches the given bundle as the fragment's arguments.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IMenuDrawerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.MenuListViewAdapter;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class MenuDrawerListFragment extends BaseFragment implements IMenuDrawerFragment {

  // -----------------------------------------------------------------------
  // INNER CLASSES
  // -----------------------------------------------------------------------

  private class SlideMenuClickListener implements AdapterView.OnItemClickListener {
    /* The click listener for ListView in the navigation drawer */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      try {
        General.Log.v();
      } catch (Exception ex) {
      }

      // No header views are added, so the ListView position equals the item's index in the
      // adapter. The footer was added as not selectable, so its clicks should not reach this
      // listener.
      getMainActivity().onMenuItemSelected(position);
    }
  }

  // -----------------------------------------------------------------------
  // MEMBER VARIABLES
  // -----------------------------------------------------------------------

  // VIEW
  private ListView mMenuDrawerList;
  /**
   * Set only in menuDrawerAdapter during onCreateView and null before that, which is why the
   * setters check it.
   */
  private MenuListViewAdapter mMenuDrawerAdapter;
  /**
   * Kept so customizeMenuDrawerFooter can find the footer's child views after the list owns it.
   */
  private View mMenuDrawerFooter;

  // -----------------------------------------------------------------------
  // STATES
  // -----------------------------------------------------------------------

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // INITIALIZE VIEWS AND STATES
    mMenuDrawerList = (ListView) inflater.inflate(R.layout.menu_drawer_list_fragment, container, false);
    // Stream-switching builds get a solid background and no row dividers: light gray from
    // resources for the Pulse TV variant, black otherwise.
    if (LocalModel.getIsStreamSwitchingApp()) {
      if (LocalModel.getIsPulseTVApp()) {
        mMenuDrawerList.setBackgroundColor(getMainActivity().getColor(R.color.color_pulse_tv_light_gray));
      } else {
        mMenuDrawerList.setBackgroundColor(Color.BLACK);
      }
      mMenuDrawerList.setDividerHeight(0);
    }

    // Added before setAdapter, since older Android versions reject footer views added after the
    // adapter is set. The false flag keeps the footer out of item selection and clicks.
    mMenuDrawerList.addFooterView(menuDrawerFooter(inflater), null, false);
    mMenuDrawerList.setFooterDividersEnabled(true);
    mMenuDrawerList.setSmoothScrollbarEnabled(true);
    // ADD LISTENERS
    mMenuDrawerList.setOnItemClickListener(new SlideMenuClickListener());
    // The adapter starts without items; they arrive later through setMenuDrawerItems.
    mMenuDrawerList.setAdapter(menuDrawerAdapter());

    return mMenuDrawerList;
  }

  // -----------------------------------------------------------------------
  // PRIVATE METHODS
  // -----------------------------------------------------------------------

  private View menuDrawerFooter(LayoutInflater inflater) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // Inflated with no parent, and stored in the field so customizeMenuDrawerFooter can restyle
    // the same view that was added to the list.
    mMenuDrawerFooter = inflater.inflate(R.layout.menu_drawer_list_footer, null);

    return mMenuDrawerFooter;
  }

  private MenuListViewAdapter menuDrawerAdapter() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // Built with the main activity as context; assigning the field here is what lets the interface
    // methods reach the adapter.
    mMenuDrawerAdapter = new MenuListViewAdapter(getMainActivity());

    return mMenuDrawerAdapter;
  }

  @Override
  public void setMenuDrawerItems(final ArrayList<MenuDrawerItem> menuDrawerItems) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // Items passed before onCreateView are dropped, not held for later.
    if (mMenuDrawerAdapter != null) {
      mMenuDrawerAdapter.setMenuDrawerItems(menuDrawerItems);
    }
  }

  @Override
  public MenuDrawerItem getMenuDrawerItem(int position) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // Depends on onCreateView having run, because the adapter field is only assigned there.
    return (MenuDrawerItem) mMenuDrawerAdapter.getItem(position);
  }

  @Override
  public void refreshMenuDrawer() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    if (mMenuDrawerAdapter != null) {
      // Redraws the list from whatever item list the adapter currently holds.
      mMenuDrawerAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void customizeMenuDrawerFooter(boolean footerVersion) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // Everything runs inside one try block, so a missing view stops the styling at that point and
    // keeps the changes already made.
    try {
      TextView poweredByText = (TextView) mMenuDrawerFooter.findViewById(R.id.title_powered_by);
      poweredByText.setTypeface(LocalModel.getTypeface());
      // footerVersion true hides the powered-by line and shows the version row; false does the
      // reverse.
      poweredByText.setVisibility(footerVersion ? View.GONE : View.VISIBLE);

      TextView clipRadioText = (TextView) mMenuDrawerFooter.findViewById(R.id.title);
      clipRadioText.setTypeface(LocalModel.getTypeface());
      if (LocalModel.getIsStreamSwitchingApp()) {
        if (LocalModel.getIsPulseTVApp()) {
          clipRadioText.setTextColor(getMainActivity().getColor(R.color.color_black));
        } else {
          clipRadioText.setTextColor(Color.LTGRAY);
        }
      }

      // Portal apps and the non-version footer show the main title string; only a non-portal app
      // with footerVersion true shows app_name.
      if (LocalModel.getIsPortalApp() || !footerVersion) {
        clipRadioText.setText(getMainActivity().getResources().getString(R.string.action_bar_title_main));
      } else {
        clipRadioText.setText(R.string.app_name);
      }

      View version = (View) mMenuDrawerFooter.findViewById(R.id.title_version);
      version.setVisibility(footerVersion ? View.VISIBLE : View.GONE);

      TextView versionLeftText = (TextView) version.findViewById(R.id.title_version_left);
      versionLeftText.setTypeface(LocalModel.getTypeface());
      if (LocalModel.getIsStreamSwitchingApp()) {
        if (LocalModel.getIsPulseTVApp()) {
          versionLeftText.setTextColor(getMainActivity().getColor(R.color.color_black));
        } else {
          versionLeftText.setTextColor(Color.LTGRAY);
        }
      }

      TextView versionText = (TextView) version.findViewById(R.id.title_version_text);
      // The version text is set back to what the layout already holds, so only its typeface and
      // color change here.
      String versionString = versionText.getText().toString();
      versionText.setText(versionString);
      versionText.setTypeface(LocalModel.getTypeface());
      if (LocalModel.getIsStreamSwitchingApp()) {
        if (LocalModel.getIsPulseTVApp()) {
          versionText.setTextColor(getMainActivity().getColor(R.color.color_black));
        } else {
          versionText.setTextColor(Color.LTGRAY);
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Factory for the fragment; the bundle becomes its arguments before the system attaches it.
   */
  public static MenuDrawerListFragment create(Bundle bundle) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }
    MenuDrawerListFragment menuDrawerFragment = new MenuDrawerListFragment();
    menuDrawerFragment.setArguments(bundle);
    return menuDrawerFragment;
  }

  // ##################################################
  // # Subclass needs to implement the following methods
  // ##################################################

  @Override
  protected void configureNavigationMenu() {
    // do nothing
  }

  /**
   * Network and preference changes do not affect the menu, so these hooks stay empty.
   */
  @Override
  protected void onNetworkAvailable() {
    // do nothing
  }

  @Override
  protected void onNetworkUnvailable() {
    // do nothing
  }

  @Override
  protected void onAppPreferencesChanged(String key, String value) {
    // do nothing
  }
}
