/*
 * Hosts a ViewPager whose pages are child fragments built from a JSON array, with a row of dot
 * indicators that tracks the selected page. Call setViewer after the view exists to supply the
 * class names of the page fragments, then call setItems or addViewerItem to supply the data.
 * FragmentPagingAdapter creates the viewer class for each position, gives it a copy of this
 * fragment's arguments plus that item's JSON under "item", and caches it by position. mPosition
 * holds the selected page and is shared by the page-change listener, the dot highlighting,
 * onEnable and getCurrentItem. Subclasses receive onPageSelected after each selection.
 */
package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.Ifragment.IPagingFragment;
import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PagingFragment extends BaseFragment implements IPagingFragment {

  // -----------------------------------------------------------------------
  // INNER CLASSES
  // -----------------------------------------------------------------------

  @SuppressLint("NewApi")
  public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    /**
     * A position of -1 is one page to the left, 0 is centered and 1 is one page to the right.
     */
    public void transformPage(View view, float position) {

      int pageWidth = view.getWidth();

      if (position < -1) { // [-Infinity,-1)
        // This page is way off-screen to the left.
        view.setAlpha(0);
      } else if (position <= 0) { // [-1,0]
        // Use the default slide transition when moving to the left page
        view.setAlpha(1);
        // Resets any earlier transform, so a page moving left keeps the plain slide.
        view.setTranslationX(0);
        view.setScaleX(1);
        view.setScaleY(1);

      } else if (position <= 1) { // (0,1]
        // Fade the page out.
        view.setAlpha(1 - position);

        // Counteract the default slide transition
        view.setTranslationX(pageWidth * -position);

        // Scale the page down (between MIN_SCALE and 1)
        float scaleFactor = MIN_SCALE
          + (1 - MIN_SCALE) * (1 - Math.abs(position));
        // For example, at position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875, the alpha is 0.5,
        // and the translation of -0.5 * width cancels the slide, so the page shrinks in place
        // behind the incoming one.
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);

      } else { // (1,+Infinity]
        // This page is way off-screen to the right.
        view.setAlpha(0);
      }
    }
  }

  @SuppressLint("NewApi")
  public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();
      int pageHeight = view.getHeight();

      if (position < -1) { // [-Infinity,-1)
        // This page is way off-screen to the left.
        view.setAlpha(0);

      } else if (position <= 1) { // [-1,1]

        // Modify the default slide transition to shrink the page as well
        float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // For example, a 400x800 page at position 0.1 gets scale max(0.85, 0.9) = 0.9, vertMargin
        // 40 and horzMargin 20, so the translation is -20 + 20 = 0 and the alpha is 0.5 + (0.05 /
        // 0.15) * 0.5 ≈ 0.67.
        float vertMargin = pageHeight * (1 - scaleFactor) / 2;
        float horzMargin = pageWidth * (1 - scaleFactor) / 2;
        // Pages on the left shift right and pages on the right shift left, which pulls both toward
        // the center as they shrink.
        if (position < 0) {
          view.setTranslationX(horzMargin - vertMargin / 2);
        } else {
          view.setTranslationX(-horzMargin + vertMargin / 2);
        }

        // Scale the page down (between MIN_SCALE and 1)
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);

        // Fade the page relative to its size.
        view.setAlpha(MIN_ALPHA +
          (scaleFactor - MIN_SCALE) /
            (1 - MIN_SCALE) * (1 - MIN_ALPHA));

      } else { // (1,+Infinity]
        // This page is way off-screen to the right.
        view.setAlpha(0);
      }
    }
  }

  /**
   * Caches fragments by position so the outer class's direct getItem calls for onEnable, onDisable
   * and getCurrentItem return the same instance the pager shows.
   */
  private class FragmentPagingAdapter extends FragmentStatePagerAdapter {
    private final SparseArray<Fragment> fragments;

    public FragmentPagingAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
      try {
        General.Log.v();
      } catch (Exception ex) {
      }

      fragments = new SparseArray<Fragment>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      try {
        General.Log.v(String.valueOf(position));
      } catch (Exception ex) {
      }

      // Once a position is dropped from the cache, the next getItem for it builds a fresh
      // fragment.
      fragments.remove(position);
    }

    @Override
    public Fragment getItem(int position) {
      try {
        General.Log.v(String.valueOf(position));
      } catch (Exception ex) {
      }

      Fragment fragment = null;

      try {
        fragment = fragments.get(position);

        if (fragment == null) {
          // Positions beyond the class list fall back to the first class; with classes [A, B],
          // position 3 gets A.
          if (mFragmentViewerClass.size() > position) {
            fragment = (Fragment) mFragmentViewerClass.get(position).newInstance();
          } else {
            fragment = (Fragment) mFragmentViewerClass.get(0).newInstance();
          }
          // Each page gets its own copy of the arguments, so adding "item" does not change this
          // fragment's bundle.
          Bundle args = (Bundle) getArguments().clone();
          args.putString("item", mItems.getJSONObject(position).toString());
          fragment.setArguments(args);
          fragments.put(position, fragment);
        }
      } catch (Exception ex) {
        // Any failure, such as a class that cannot be instantiated, missing arguments or an index
        // outside the items, returns null, and the outer callers check for null.
        fragment = null;
      }

      return fragment;
    }

    @Override
    public int getCount() {
      // The page count is the number of JSON items, 0 before any are set.
      int count = mItems == null ? 0 : mItems.length();
      try {
        General.Log.v(String.valueOf(count));
      } catch (Exception ex) {
      }

      return mItems == null ? 0 : mItems.length();
    }
  }

  // -----------------------------------------------------------------------
  // MEMBER VARIABLES
  // -----------------------------------------------------------------------

  // VIEW
  private View mPagingView;
  private ViewPager mViewPager;

  private ViewGroup mPagingHorizontalView;

  /**
   * These hold resource ids, not color values; they are resolved when applied.
   */
  private int mPageIndicatorBackgroundColor = R.color.color_black;
  private int mPageIndicatorColor = R.color.color_white;

  // STATES
  private JSONArray mItems;

  /**
   * Created once by initializeState and reused across view recreation; setViewer sets it back to
   * null if a class fails to load.
   */
  private FragmentPagingAdapter mfragmentPagingAdapter;
  /**
   * One fragment class per page position, filled by setViewer and padded by addViewerItem.
   */
  private ArrayList<Class> mFragmentViewerClass;
  /**
   * Index of the last selected page. It starts at 0 and changes in onPageSelected and when the
   * adapter is set again.
   */
  private int mPosition;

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

    mPagingView = inflater.inflate(R.layout.paging_fragment, container, false);
    // Controls must be looked up before initializeState and the setters use mViewPager.
    initializeControls();
    initializeState();
    return mPagingView;
  }

  @Override
  public void onEnable() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // getItem builds the fragment if it is not cached, so enabling can create the current page.
    IBaseFragment fragment = (IBaseFragment) mfragmentPagingAdapter.getItem(mPosition);
    if (fragment != null) {
      fragment.onEnable();
    }
  }

  @Override
  public void onDisable() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    if (mItems != null) {
      for (int i = 0; i < mItems.length(); i++) {
        // Every position is visited, so this also creates pages that were not yet cached in order
        // to disable them.
        IBaseFragment fragment = (IBaseFragment) mfragmentPagingAdapter.getItem(i);
        if (fragment != null)
          fragment.onDisable();
      }
    }
  }

  private void initializeControls() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // VIEW PAGER
    mViewPager = (ViewPager) mPagingView.findViewById(R.id.pager);
    // ViewPager raises any limit below 1 to its default of 1, so neighbouring pages stay loaded.
    mViewPager.setOffscreenPageLimit(0);
    mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        try {
          General.Log.v(String.valueOf(position));
        } catch (Exception ex) {
        }

        // mPosition is updated first so that highlighCurrentPageIndicator brightens the new dot.
        setCurrentItem(position);

        IBaseFragment fragment = (IBaseFragment) mfragmentPagingAdapter.getItem(position);
        if (fragment != null) {
          fragment.onEnable();
          highlighCurrentPageIndicator();
        }

        // The subclass hook runs even when no fragment could be built for the page.
        PagingFragment.this.onPageSelected(position);
      }
    });

    // PAGE INDICATOR
    mPagingHorizontalView = (ViewGroup) mPagingView.findViewById(R.id.page_indicators);
  }

  private void initializeState() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // A non-null adapter is kept, so its fragment cache survives a recreated view.
    if (mfragmentPagingAdapter == null) {
      mfragmentPagingAdapter = new FragmentPagingAdapter(getChildFragmentManager());
    }
  }

  private void initializePageIndicators() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // PAGE INDICATORS
    mPagingHorizontalView.removeAllViews();

    // The dots are rebuilt from scratch, one for each item, so the indicator count always follows
    // mItems.
    for (int i = 0; i < mItems.length(); i++) {
      mPagingHorizontalView.addView(createPageIndicator(i));
    }

    highlighCurrentPageIndicator();
  }

  private View createPageIndicator(final int position) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    ImageView pagingCell = new ImageView(getMainActivity());
    // A fixed 45x45 px cell with weight 0 and 12 px side padding; TableRow.LayoutParams is a
    // LinearLayout.LayoutParams subclass, so the cast holds.
    LinearLayout.LayoutParams layoutParmas = new TableRow.LayoutParams(45, 45, 0);
    layoutParmas.gravity = Gravity.CENTER;
    pagingCell.setLayoutParams(layoutParmas);
    pagingCell.setPadding(12, 0, 12, 0);

    pagingCell.setImageResource(R.drawable.ellipse_closed);
    // The indicator color is read when each dot is created, so a later setPageIndicatorColors
    // affects only dots built after it.
    pagingCell.setColorFilter(getResources().getColor(mPageIndicatorColor));

    pagingCell.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          General.Log.v();
        } catch (Exception ex) {
        }

        // Tapping the dot of the page already shown does nothing.
        if (position != mPosition) {
          mViewPager.setCurrentItem(position, true);
        }
      }
    });

    return pagingCell;
  }

  private void highlighCurrentPageIndicator() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // A single dot is hidden with alpha 0. Otherwise the selected dot is opaque and the rest are
    // at half alpha, and with no dots nothing changes.
    if (mPagingHorizontalView.getChildCount() == 1) {
      // do not show the image if only one item
      ((ImageView) mPagingHorizontalView.getChildAt(0)).setAlpha(0.0f);
    } else {
      for (int i = 0; i < mPagingHorizontalView.getChildCount(); i++) {
        ImageView pagingCell = (ImageView) mPagingHorizontalView.getChildAt(i);

        if (i == mPosition) {
          pagingCell.setAlpha(1.0f);
        } else {
          pagingCell.setAlpha(0.5f);
        }
      }
    }
  }

  private void setCurrentItem(int index) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    mPosition = index;
  }

  public void setItems(JSONArray items) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // A null array becomes an empty one, so counts read 0 instead of failing.
    mItems = items == null ? new JSONArray() : items;

    PagerAdapter pa = mViewPager.getAdapter();
    // Clearing the cache, notifying and then setting the adapter again makes the pager rebuild
    // every page for the new data. This needs a successful setViewer first, since it reads the
    // adapter's cache.
    mfragmentPagingAdapter.fragments.clear();
    mfragmentPagingAdapter.notifyDataSetChanged();
    mViewPager.setAdapter(pa);
    // Syncs mPosition to the pager's index after the reset.
    setCurrentItem(mViewPager.getCurrentItem());

    initializePageIndicators();
  }

  @Override
  public void setViewer(String viewerClass) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // A single class name is wrapped into a one-element array and goes through the array overload.
    String[] viewer = new String[1];
    viewer[0] = viewerClass;
    setViewer(viewer);
  }

  @Override
  public void setViewer(String[] viewerClass) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    try {

      mFragmentViewerClass = new ArrayList<Class>();

      for (int i = 0; i < viewerClass.length; i++) {
        // The first class that fails to load jumps to the catch block, and the list built so far
        // is discarded.
        mFragmentViewerClass.add(Class.forName(viewerClass[i]));
      }
      initializeState();
      // Cached fragments of the old classes are dropped before the adapter is attached again.
      mfragmentPagingAdapter.fragments.clear();
      mViewPager.setAdapter(mfragmentPagingAdapter);
      setCurrentItem(mViewPager.getCurrentItem());
    } catch (Exception ce) {
      // After a failure the pager has no adapter, and the methods that use the adapter need a
      // successful setViewer again.
      mFragmentViewerClass = null;
      mViewPager.setAdapter(null);
      mfragmentPagingAdapter = null;
    }
  }

  /**
   * Add item to the end of a viewer
   */
  public void addViewerItem(String viewerClass, JSONObject item) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    try {
      // A class that fails to load is skipped, but the item is still appended. Its page then falls
      // back to the first class whenever the list is shorter than its position. If setItems was
      // never called, the item starts a new list.
      Class cls = Class.forName(viewerClass);
      // Pads with the first class until the list size equals the item count, so the new class
      // lands at the new item's index. For example, with [A] and 3 items the list becomes [A, A,
      // A] and the new class takes index 3.
      while (mFragmentViewerClass.size() < getItemCount()) {
        mFragmentViewerClass.add(mFragmentViewerClass.get(0));
      }
      mFragmentViewerClass.add(cls);
    } catch (Exception ce) {
    }
    if (mItems == null) {
      mItems = new JSONArray();
    }
    mItems.put(item);
    // Notifying the adapter adds the new page, and the dots are then rebuilt to include it.
    mfragmentPagingAdapter.notifyDataSetChanged();
    initializePageIndicators();
  }

  @Override
  public void setPageTransformer(ViewPager.PageTransformer pageTransformer) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // The true flag makes the pager draw pages from last to first, which transformers that stack
    // pages need.
    mViewPager.setPageTransformer(true, pageTransformer);
  }

  public void setPageIndicatorColors(int backgroundColor, int indicatorColor) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    mPageIndicatorBackgroundColor = backgroundColor;
    mPageIndicatorColor = indicatorColor;

    // The background applies at once; the indicator color waits for the next rebuild of the dots.
    mPagingHorizontalView.setBackgroundResource(mPageIndicatorBackgroundColor);
  }

  public void setPageIndicatorVisibility(boolean isVisible) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    mPagingHorizontalView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  public void setOffscreenPageLimit(int limit) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    mViewPager.setOffscreenPageLimit(limit);
  }

  public IBaseFragment getItem(int index) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    return (IBaseFragment) mfragmentPagingAdapter.getItem(index);
  }

  @Override
  public IBaseFragment getCurrentItem() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // Returns the page at mPosition, building it if it is not cached.
    return this.getItem(mPosition);
  }

  @Override
  public void setCurrentItem(int item, boolean smoothScroll) {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // Skips the current page. For other pages the page-change listener then updates mPosition.
    if (item != mPosition) {
      mViewPager.setCurrentItem(item, smoothScroll);
    }
  }

  public int getItemCount() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    return mItems == null ? 0 : mItems.length();
  }

  public void onPrevious() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // ViewPager clamps the index to the valid range, so on the first page this stays in place.
    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
  }

  public void onNext() {
    try {
      General.Log.v();
    } catch (Exception ex) {
    }

    // Clamped the same way, so on the last page this stays in place.
    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
  }

  // ##################################################
  // # Subclass needs to implement the following methods
  // ##################################################

  @Override
  protected void configureNavigationMenu() {
    // do nothing
  }

  @Override
  protected void onAppPreferencesChanged(String key, String value) {
    // do nothing
  }

  @Override
  protected void onNetworkAvailable() {
    // do nothing
  }

  @Override
  protected void onNetworkUnvailable() {
    // do nothing
  }

  /**
   * Called after mPosition is updated and the selected page, if one was built, has been enabled.
   */
  protected abstract void onPageSelected(int position);
}
