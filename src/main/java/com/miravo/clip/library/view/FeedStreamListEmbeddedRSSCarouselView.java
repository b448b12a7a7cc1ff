package com.miravo.clip.library.view;

import android.content.Context;
import android.widget.HorizontalScrollView;

import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;

import org.json.JSONObject;

/**
 * The carousel layout of an embedded RSS feed card: the feed's items side by side, scrolling on
 * their own until paused (see FeedStreamListEmbeddedRSSView).
 */
public class FeedStreamListEmbeddedRSSCarouselView extends HorizontalScrollView {
	private final FeedFragment mFragment;

	public FeedStreamListEmbeddedRSSCarouselView(Context context, FeedFragment fragment) {
		super(context);
		mFragment = fragment;
	}

	/** Stops scrolling and impressions before the carousel is dropped. */
	public void initialize() {
		throw new UnsupportedOperationException("pending");
	}

	public void pauseScrolling() {
		throw new UnsupportedOperationException("pending");
	}

	public void resumeScrolling() {
		throw new UnsupportedOperationException("pending");
	}

	public void add(JSONObject rssFeedItem) {
		throw new UnsupportedOperationException("pending");
	}

	/** Lays out the added items; the stream carries the card's group and sub-group fields. */
	public void notifyDataSetChanged(FeedStreamJSONObject stream) {
		throw new UnsupportedOperationException("pending");
	}
}
