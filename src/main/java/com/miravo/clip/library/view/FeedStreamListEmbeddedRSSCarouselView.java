package com.miravo.clip.library.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The carousel layout of an embedded RSS feed card: the feed's items side by side, scrolling on
 * their own until paused (see FeedStreamListEmbeddedRSSView). The items make one row of the card;
 * each is a column of it for impressions and selections.
 */
public class FeedStreamListEmbeddedRSSCarouselView extends HorizontalScrollView {
	private static final int SCROLL_INTERVAL = 3000;

	private final FeedFragment mFragment;
	private final LinearLayout mItems;
	private final ArrayList<JSONObject> mRSSFeedItems = new ArrayList<JSONObject>();
	private FeedStreamJSONObject mStream = null;
	private Handler mScrollingHandler = null;
	private Handler mImpressionsHandler = null;

	public FeedStreamListEmbeddedRSSCarouselView(Context context, FeedFragment fragment) {
		super(context);
		mFragment = fragment;
		mItems = new LinearLayout(context);
		addView(mItems);
	}

	/** Stops scrolling and impressions before the carousel is dropped. */
	public void initialize() {
		pauseScrolling();
		if (mImpressionsHandler != null) {
			mImpressionsHandler.removeCallbacksAndMessages(null);
			mImpressionsHandler = null;
		}
	}

	public void pauseScrolling() {
		if (mScrollingHandler != null) {
			mScrollingHandler.removeCallbacksAndMessages(null);
			mScrollingHandler = null;
		}
	}

	/** Moves on one item every three seconds, back to the first once the last is in view. */
	public void resumeScrolling() {
		pauseScrolling();
		mScrollingHandler = new Handler();
		mScrollingHandler.postDelayed(new Runnable() {
			public void run() {
				if (mItems.getChildCount() > 0) {
					if (getScrollX() + getWidth() >= mItems.getWidth()) {
						smoothScrollTo(0, 0);
					} else {
						smoothScrollBy(mItems.getChildAt(0).getWidth(), 0);
					}
				}
				if (mScrollingHandler != null) {
					mScrollingHandler.postDelayed(this, SCROLL_INTERVAL);
				}
			}
		}, SCROLL_INTERVAL);
	}

	public void add(JSONObject rssFeedItem) {
		mRSSFeedItems.add(rssFeedItem);
	}

	/** Lays out the added items; the stream carries the card's group and sub-group fields. */
	public void notifyDataSetChanged(FeedStreamJSONObject stream) {
		try{General.Log.v();}catch(Exception ce){}
		mStream = stream;
		mItems.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Two and a half items to a screen width, so that the next one shows there is more.
		int width = getResources().getDisplayMetrics().widthPixels * 2 / 5;
		for (int i = 0; i < mRSSFeedItems.size(); i++) {
			final JSONObject item = mRSSFeedItems.get(i);
			final int column = i + 1;
			View view = inflater.inflate(R.layout.feed_cell_embedded_rss_stream_grid_verticle_half_width, mItems, false);
			view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			ImageView imageView = (ImageView)view.findViewById(R.id.thumbnail);
			String url = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
			if (TextUtils.isEmpty(url)) {
				imageView.setVisibility(View.GONE);
			} else {
				LocalModel.getSharedImageManager().download(url, 320, 320, imageView, null, null);
			}
			((TextView)view.findViewById(R.id.title)).setText(General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String title = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE");
					String url = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
					Bundle params = new Bundle();
					params.putString("title", title);
					params.putString("open_external", String.valueOf(true));
					params.putString("url", url);
					((MainActivity)getContext()).displayWebViewFragment(params);
					FeedFragment.flushRSSItemSelectedImpression(getResources(), General.getText(mStream, "clip-id"), mStream.optInt("group_number"), 1, column, mRSSFeedItems.size(),
							title, url, mStream.optInt("position"), 1, General.getText(mStream, "title"), General.getText(mStream, "content_url"),
							General.getText(mStream, "sub_group_name"), mStream.optInt("sub_group_number"), mStream.optInt("sub_group_total"));
				}
			});
			mItems.addView(view);
		}
		resumeScrolling();
		recordImpressions();
	}

	/**
	 * Once a second, reports each item that has come into view since the last pass; an item that
	 * leaves the view is reported again when it comes back.
	 */
	private void recordImpressions() {
		if (mImpressionsHandler != null) {
			mImpressionsHandler.removeCallbacksAndMessages(null);
		}
		mImpressionsHandler = new Handler();
		mImpressionsHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < mItems.getChildCount() && mImpressionsHandler != null; i++) {
						View view = mItems.getChildAt(i);
						if (view.isShown() && view.getLocalVisibleRect(mFragment.getHitRect())) {
							if (view.getTag(R.id.TAG_IMPRESSION_SENT) == null) {
								FeedStreamJSONObject impression = mFragment.feedStreamJSONObject(mStream);
								impression.put("row", 1);
								impression.put("group_row", 1);
								impression.put("group_row_column", i + 1);
								impression.put("group_row_column_total", mItems.getChildCount());
								mFragment.collectFeedImpression(General.getText(mStream, "clip-id"), impression, mStream.optInt("position"));
								view.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.TRUE);
							}
						} else {
							view.setTag(R.id.TAG_IMPRESSION_SENT, null);
						}
					}
				} catch (Exception e) {
					try{General.Log.w(e.getMessage());}catch(Exception ce){}
				}
				if (mImpressionsHandler != null) {
					mImpressionsHandler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}
}
