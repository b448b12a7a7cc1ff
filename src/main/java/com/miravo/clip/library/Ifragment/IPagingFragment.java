/*
 * Pager screen controls: viewer class names for its pages, the page transformer, and reading or
 * moving the current page.
 */
package com.miravo.clip.library.Ifragment;

import android.support.v4.view.ViewPager;

public interface IPagingFragment {
	public void setViewer(String viewerClass);
	public void setViewer(String[] viewerClass);
	public void setPageTransformer(ViewPager.PageTransformer pageTransformer);
	public IBaseFragment getCurrentItem();
	public void setCurrentItem(int item, boolean smoothScroll);
}
