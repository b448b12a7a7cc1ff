/*
 * Keeps a list of tab TextViews in step with its child views, plus the selected index, text size,
 * typeface and four color strings. Each setter stores its value so later addTab calls use it, and
 * also applies it to the tabs already present. colorTabs repaints every tab from mSelected and the
 * stored colors whenever the selection or the colors change, so those setters work in any order,
 * before or after tabs are added.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row of equal-width text tabs inside a one-pixel border. Tapping a tab selects it and calls its
 * callback; tabSelected only changes which tab shows as selected.
 */
public class TabsView extends LinearLayout {

	/**
	 * Gets no tab index; by the time it runs, the click handler has already moved the selection to
	 * the tapped tab.
	 */
	public interface ITabsCallbackInterface {
		void onClick();
	}

	private final ArrayList<TextView> mTabs = new ArrayList<>();
	/**
	 * -1 means no tab is selected, and colorTabs then paints every tab with the unselected colors.
	 */
	private int mSelected = -1;
	private float mTextSize = 14.0f;
	private Typeface mTypeface = null;
	/**
	 * Colors are kept as strings and parsed by Color.parseColor on each repaint, so a malformed
	 * value throws when colorTabs runs, not when it is stored.
	 */
	private String mSelectedBackgroundColor = "#000000";
	private String mSelectedTextColor = "#FFFFFF";
	private String mUnselectedBackgroundColor = "#FFFFFF";
	private String mUnselectedTextColor = "#000000";

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// The one-pixel padding lets this layout's own background, set by setBorderColor, show
		// around the tabs as the border.
		setPadding(1, 1, 1, 1);
	}

	public void setTextSize(float size) {
		mTextSize = size;
		// Sizes are in sp, here and in addTab.
		for (TextView tab : mTabs) tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setTextTypeface(Typeface typeface) {
		mTypeface = typeface;
		for (TextView tab : mTabs) tab.setTypeface(typeface);
	}

	public void setBorderColor(String color) {
		// The border color is this layout's background, visible through the padding and the
		// one-pixel gaps between tabs.
		setBackgroundColor(Color.parseColor(color));
	}

	public void setTabSelectedColors(String backgroundColor, String textColor) {
		mSelectedBackgroundColor = backgroundColor;
		mSelectedTextColor = textColor;
		colorTabs();
	}

	public void setTabUnselectedColors(String backgroundColor, String textColor) {
		mUnselectedBackgroundColor = backgroundColor;
		mUnselectedTextColor = textColor;
		colorTabs();
	}

	public int getTabCount() {
		return mTabs.size();
	}

	/**
	 * The index is not checked; any value outside 0 to count-1 leaves every tab unselected.
	 */
	public void tabSelected(int index) {
		mSelected = index;
		colorTabs();
	}

	/**
	 * Colors, text size and typeface are kept, so tabs added afterwards look like the old ones.
	 */
	public void clearTabs() {
		removeAllViews();
		mTabs.clear();
		mSelected = -1;
	}

	public void addTab(boolean selected, String title, final ITabsCallbackInterface callback) {
		final TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine(true);
		tab.setPadding(8, 16, 8, 16);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		if (mTypeface != null) tab.setTypeface(mTypeface);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tab's position is looked up at click time, not captured when the tab was
				// created.
				tabSelected(mTabs.indexOf(tab));
				if (callback != null) callback.onClick();
			}
		});
		// Width 0 with weight 1 gives every tab an equal share of the row, whatever the title
		// length.
		LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		// Every tab after the first gets a one-pixel gap on its left, where the border color shows
		// as a divider.
		if (!mTabs.isEmpty()) params.leftMargin = 1;
		addView(tab, params);
		mTabs.add(tab);
		// false keeps the current selection; adding tabs with true, false, true selects index 2.
		if (selected) mSelected = mTabs.size() - 1;
		colorTabs();
	}

	private void colorTabs() {
		for (int i = 0; i < mTabs.size(); i++) {
			boolean selected = i == mSelected;
			mTabs.get(i).setBackgroundColor(Color.parseColor(selected ? mSelectedBackgroundColor : mUnselectedBackgroundColor));
			mTabs.get(i).setTextColor(Color.parseColor(selected ? mSelectedTextColor : mUnselectedTextColor));
		}
	}
}
