package com.miravo.clip.library.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The busy overlay: a spinner (and an optional message) laid over the activity's content. Only
 * one shows at a time; a modal one takes the touches meant for the views below it.
 */
public class BusyView {
	private static FrameLayout sOverlay = null;

	public static void Show(Activity activity, boolean modal, String message) {
		Hide();
		LinearLayout busy = new LinearLayout(activity);
		busy.setOrientation(LinearLayout.VERTICAL);
		busy.setGravity(Gravity.CENTER_HORIZONTAL);
		busy.addView(new ProgressBar(activity));
		if (message != null) {
			TextView text = new TextView(activity);
			text.setText(message);
			text.setTextColor(Color.WHITE);
			busy.addView(text);
		}
		sOverlay = new FrameLayout(activity);
		sOverlay.setBackgroundColor(Color.parseColor("#66000000"));
		sOverlay.setClickable(modal);
		sOverlay.addView(busy, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		((ViewGroup)activity.findViewById(android.R.id.content)).addView(sOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static void Hide() {
		if (sOverlay != null) {
			ViewGroup parent = (ViewGroup)sOverlay.getParent();
			if (parent != null) {
				parent.removeView(sOverlay);
			}
			sOverlay = null;
		}
	}

	public static boolean isShowing() {
		return sOverlay != null;
	}
}
