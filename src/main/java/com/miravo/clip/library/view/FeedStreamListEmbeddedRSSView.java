/*
 * Renders one feed cell that shows a stream's embedded RSS feeds as tabs and shows the selected
 * feed's items as grid rows or as a carousel. Selecting a tab cancels the pending timers, shows a
 * loading cell when the feed changes, and starts an RSS fetch whose callback is rendered only if
 * that feed is still selected. After a non-empty render the cell schedules an optional
 * auto-refresh taken from the feed's refresh_interval, and grid renders also start a one-second
 * impression poll. The poll reads items back from view tags and writes their row fields into the
 * shared mStream before each report. Carousel views are cached per content_url so switching tabs
 * reuses them.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.adapter.IRSSCallback;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.RSS;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedStreamListEmbeddedRSSView extends BaseCell implements IRSSCallback, IImageDownloaderCallback {
	/**
	 * Because inflate is given this cell as root, the result assigned here is the cell itself;
	 * carousel rendering repaints its background.
	 */
	private RelativeLayout mBorder = null;
	private RelativeLayout mLayout = null;
	private TabsView mTabs = null;
	private LinearLayout mContent = null;
	private FeedStreamJSONObject mStream = null;
	private JSONObject mFeed = null;
	private JSONObject mStyle = null;
	/**
	 * Either "grid" (the default) or "carousel", read from the style in setLayout; getItemRowCount
	 * and the render paths need setLayout to have run first.
	 */
	private String mRSSLayout = null;
	/**
	 * Both handlers double as "still scheduled" flags: the cancel methods set them to null, and
	 * the posted runnables check for null before doing work or rescheduling.
	 */
	private Handler mAutomaticRefreshHandler = null;
	private Handler mImpressionsHandler = null;
	private FeedFragment mFragment = null;
	private ArrayAdapter<JSONObject> mFeedViewAdapter = null;
	private Context mContext = null;
	/**
	 * Row position of this cell in the enclosing list, passed along with every impression and
	 * selection report.
	 */
	private int mPosition;
	/**
	 * Number of content rows currently added to mContent; reset by clearTabContent and incremented
	 * once per grid row, so two paired half-width items count as one.
	 */
	private int mRows;
	/**
	 * One-based index of the selected tab (the first tab is 1), reported as sub_group_number.
	 */
	private int mTabIndex;
	private int mTabTotal;
	/**
	 * Carousel views keyed by the feed's content_url, so returning to a tab resumes its carousel
	 * instead of rebuilding it.
	 */
	private Map<String, View> mCarouselViews;

	public FeedStreamListEmbeddedRSSView(Context context, ArrayAdapter<JSONObject> feedViewAdapter, FeedFragment fragment) {
		super(context);
		mContext = context;
		mFeedViewAdapter = feedViewAdapter;
		mFragment = fragment;
		configureView();
	}
	
	/**
	 * Inflates the cell layout into this view and styles the tab strip; the constructor calls this
	 * once before any setLayout.
	 */
	private void configureView() {
		mBorder = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.feed_cell_embedded_rss_stream, this);
		mLayout = (RelativeLayout)findViewById(R.id.layout);
		mTabs = (TabsView)findViewById(R.id.tabs);
		mTabs.setTextSize(17.0f);
		mTabs.setTextTypeface(LocalModel.getClipAppTypeface());
		mTabs.setBorderColor(getResources().getString(R.color.color_gray));
		mContent = (LinearLayout)findViewById(R.id.content);
	}
	
	/**
	 * Resets the cell for reuse: stops both timers, lets each cached carousel clean itself up,
	 * then drops the cache so the next carousel render starts empty.
	 */
	public void initialize() {
		cancelRecordImpressions();
		cancelAutomaticallyRefresh();
		if (mCarouselViews != null) {
			for (Map.Entry<String, View> entry : mCarouselViews.entrySet()) {
				FeedStreamListEmbeddedRSSCarouselView carouselView = (FeedStreamListEmbeddedRSSCarouselView)entry.getValue();
				carouselView.initialize();
			}
		}
		mCarouselViews = null;
	}
	
	/**
	 * A carousel always occupies a single row; a grid reports the rows built by the last render,
	 * for example 3 for one full-width row plus two half-width rows.
	 */
	public int getItemRowCount() {
		return mRSSLayout.equals("carousel") ? 1 : mRows;
	}
	
	public void setPosition(int position) {
		mPosition = position;
	}
	
	/**
	 * Entry point for binding a stream; any exception, such as a missing style or embedded_rss
	 * array, silently ends configuration part way.
	 */
	public void setLayout(FeedStreamJSONObject stream, int position) {
		mStream = stream;
		setPosition(position);
		try {
			mStyle = stream.getJSONObject("style");
			if (mStyle != null) {
				mRSSLayout = General.getText(mStyle, "rss-layout", "grid");
				configureTabs();
				// The feeds are read from a reparsed copy of the stream, so the feed objects held
				// by the tab callbacks are separate objects from those inside mStream, which later
				// has fields written into it.
				JSONObject streamCopy = new JSONObject(stream.toString());
				configureTabContent(streamCopy.getJSONArray("embedded_rss"));
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Selected and unselected colours are applied only as pairs; if either the background or the
	 * text colour is empty the tab strip keeps its defaults for that state.
	 */
	private void configureTabs() {
		try {
			String backgroundSelectedColor = General.getText(mStyle, "highlighted-background-color");
			String textSelectedColor = General.getText(mStyle, "highlighted-text-color");
			if (!TextUtils.isEmpty(backgroundSelectedColor) && !TextUtils.isEmpty(textSelectedColor)) {
				mTabs.setTabSelectedColors(backgroundSelectedColor, textSelectedColor);
			}
			String backgroundUnselectedColor = General.getText(mStyle, "unhighlighted-background-color");
			String textUnselectedColor = General.getText(mStyle, "unhighlighted-text-color");
			if (!TextUtils.isEmpty(backgroundUnselectedColor) && !TextUtils.isEmpty(textUnselectedColor)) {
				mTabs.setTabUnselectedColors(backgroundUnselectedColor, textUnselectedColor);
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Handles both a user tab tap and the initial or refresh selection; it stops timers first so a
	 * pending refresh or impression pass cannot run against the old feed.
	 */
	private void onTabClick(JSONObject feed, int tabIndex) {
		cancelRecordImpressions();
		cancelAutomaticallyRefresh();
		// Clicking the tab already shown keeps its current content on screen until the new result
		// replaces it; a different feed, or none yet, gets the loading cell.
		if (mFeed == null || !mFeed.equals(feed)) {
			initializeTabContent(true);
		}
		mFeed = feed;
		mTabIndex = tabIndex;
		final JSONObject requestFeed = feed;
		final RSS rss = new RSS(new IRSSCallback() {
			@Override
			public void onRSS(Vector<JSONObject> rssFeedItems) {
				// Only the result for the currently selected feed is rendered.
				if (mFeed == requestFeed) {
					FeedStreamListEmbeddedRSSView.this.onRSS(rssFeedItems);
				}
			}
		});
		// Fetches the feed's content_url through the RSS helper, capped by maximum_items or "10"
		// when the feed gives none; results arrive through the anonymous callback above.
		rss.fetchRSS(mContext, getResources().getString(R.string.rssAdapterName), General.getText(feed, "content_url"), General.getText(feed, "maximum_items", "10"));
	}
	
	/**
	 * Rebuilds the tab strip from the embedded_rss array and selects the first feed; an empty
	 * array leaves no tabs and starts no fetch.
	 */
	private void configureTabContent(JSONArray embeddedRSSArray) {
		try {
			mTabs.clearTabs();
			mTabTotal = 0;
			if (embeddedRSSArray.length() > 0) {
				for (int i = 0; i < embeddedRSSArray.length(); i++) {
					final JSONObject feed = embeddedRSSArray.getJSONObject(i);
					final int index = i;
					// Only the first tab is added in the selected state, and titles are
					// upper-cased for display.
					mTabs.addTab(i == 0, General.getText(feed, "title").toUpperCase(), new TabsView.ITabsCallbackInterface() {
						
						@Override
						public void onClick() {
							// Tabs report a one-based index, so the third feed in the array
							// becomes sub_group 3.
							onTabClick(feed, index + 1);
						}
					});
					++mTabTotal;
				}
				// Immediately loads the first feed so the cell shows content without a tap.
				onTabClick(embeddedRSSArray.getJSONObject(0), 1);
			}
		} catch (Exception ex) {
			
		}
	}
	
	private void clearTabContent() {
		mContent.removeAllViews();
		mRows = 0;
	}
	
	/**
	 * Replaces the content with a single placeholder cell for the current layout: true shows the
	 * progress spinner with the message hidden (loading), false shows the message with the spinner
	 * hidden (no items). Layouts other than grid or carousel get no placeholder.
	 */
	private void initializeTabContent(boolean applyMessage) {
		clearTabContent();
		LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mRSSLayout.equals("grid")) {
			RelativeLayout cell = (RelativeLayout)layoutInflater.inflate(R.layout.feed_cell_embedded_rss_stream_grid_loading, null);
	        TextView textView = (TextView)cell.findViewById(R.id.message);
	        textView.setVisibility(applyMessage ? View.INVISIBLE : View.VISIBLE);
	        ProgressBar progressBar = (ProgressBar)cell.findViewById(R.id.progress);
	        progressBar.setVisibility(applyMessage ? View.VISIBLE : View.INVISIBLE);
	        mContent.addView(cell);
		} else if (mRSSLayout.equals("carousel")) {
			RelativeLayout cell = (RelativeLayout)layoutInflater.inflate(R.layout.feed_cell_embedded_rss_stream_carousel_loading, null);
	        TextView textView = (TextView)cell.findViewById(R.id.message);
	        textView.setVisibility(applyMessage ? View.INVISIBLE : View.VISIBLE);
	        ProgressBar progressBar = (ProgressBar)cell.findViewById(R.id.progress);
	        progressBar.setVisibility(applyMessage ? View.VISIBLE : View.INVISIBLE);
	        mContent.addView(cell);
		}
	}

	/**
	 * Reports a tapped item; the work is posted to a new Handler on the current thread's looper,
	 * so it runs after the click handling that opened the web view has returned.
	 */
	private void recordItemSelected(final JSONObject item) {
		try {
			General.Log.v();
		}
		catch (Exception ex) {
			
		}
		new Handler().post(new Runnable() {
			public void run() {
				String clipID = General.getText(mStream, "clip-id");
				// Numeric fields default to "0" when absent, so an item never tagged by the grid
				// reports 0 for its row fields.
				int groupNumber = Integer.valueOf(General.getText(mStream, "group_number", String.valueOf(0)));
				int groupRow = Integer.valueOf(General.getText(item, "group_row", String.valueOf(0)));
				int groupRowColumn = Integer.valueOf(General.getText(item, "group_row_column", String.valueOf(0)));
				int groupRowColumnTotal = Integer.valueOf(General.getText(item, "group_row_column_total", String.valueOf(0)));
				String feedTitle = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE");
				String feedUrl = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL");
				int feedRow = Integer.valueOf(General.getText(item, "row", String.valueOf(0)));
				// The feed title and URL come from mFeed at the time the posted task runs, that
				// is, the selected feed.
				String title = General.getText(mFeed, "title");
				String url = General.getText(mFeed, "content_url");
				String subGroupName = General.getText(item, "sub_group_name");
				int subGroupNumber = Integer.valueOf(General.getText(item, "sub_group_number", String.valueOf(0)));
				int subGroupTotal = Integer.valueOf(General.getText(item, "sub_group_total", String.valueOf(0)));			
				FeedFragment.flushRSSItemSelectedImpression(FeedStreamListEmbeddedRSSView.this.getResources(), clipID, groupNumber, groupRow, groupRowColumn, groupRowColumnTotal, feedTitle, 
						feedUrl, mPosition, feedRow, title, url, subGroupName, subGroupNumber, subGroupTotal);
			}
		});
	}
	
	/**
	 * Adds one full-width horizontal row; includeImage false hides the thumbnail, shows the
	 * divider and gives the title 30 px top padding instead of 0.
	 */
	private void configureHorizontalFullWidth(final JSONObject item, boolean is4By3, boolean includeImage) {
		try {
			LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(is4By3 ? R.layout.feed_cell_embedded_rss_stream_grid_horizontal_full_width_4x3 : R.layout.feed_cell_embedded_rss_stream_grid_horizontal_full_width, null);
			View divider = view.findViewById(R.id.divider);
			divider.setVisibility(includeImage ? View.GONE : View.VISIBLE);
			ImageView imageView = (ImageView)view.findViewById(R.id.thumbnail);
			String url = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
			if (TextUtils.isEmpty(url) || !includeImage) {
				imageView.setVisibility(View.GONE);
			}
			else {
				// Requests the thumbnail at 320 by 320 with this cell as callback, so
				// onShouldImageBeShown picks its scaling once the bitmap is ready.
				LocalModel.getSharedImageManager().download(url, 320, 320, imageView, null, this);
			}
			TextView textView = (TextView)view.findViewById(R.id.title);
			textView.setText(General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
			textView.setPadding(10, includeImage ? 0 : 30, 0, 0);
			// Tapping opens the item's episode URL externally through the main activity and then
			// records the selection.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Bundle params = new Bundle();
					params.putString("title", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
					params.putString("open_external", String.valueOf(true));
					params.putString("url", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"));
					((MainActivity)mContext).displayWebViewFragment(params);
					recordItemSelected(item);
				}
			});
			// The item is stored on the row view so the impression poll can read its row fields
			// back later.
			view.setTag(R.id.TAG_RSS_JSON, item);
			mContent.addView(view);
		}
		catch (Exception ex) {
			
		}
	}
	
	/**
	 * Adds one full-width vertical row, choosing the 4:3 layout when requested; the thumbnail is
	 * hidden when the item has no image URL.
	 */
	private void configureVerticleFullWidth(final JSONObject item, boolean is4By3) {
		try {
			LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(is4By3 ? R.layout.feed_cell_embedded_rss_stream_grid_verticle_full_width_4x3 : R.layout.feed_cell_embedded_rss_stream_grid_verticle_full_width, null);
			ImageView imageView = (ImageView)view.findViewById(R.id.thumbnail);
			String url = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
			if (TextUtils.isEmpty(url)) {
				imageView.setVisibility(View.GONE);
			}
			else {
				LocalModel.getSharedImageManager().download(url, 320, 320, imageView, null, this);
			}
			TextView textView = (TextView)view.findViewById(R.id.title);
			textView.setText(General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Bundle params = new Bundle();
					params.putString("title", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
					params.putString("open_external", String.valueOf(true));
					params.putString("url", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"));
					((MainActivity)mContext).displayWebViewFragment(params);
					recordItemSelected(item);
				}
			});
			view.setTag(R.id.TAG_RSS_JSON, item);
			mContent.addView(view);
		}
		catch (Exception ex) {
			
		}
	}
	
	/**
	 * Adds one row with two equal half-width cells; itemNext null means an odd trailing item, and
	 * its slot is filled by an invisible cell so the first item keeps half the width.
	 */
	private void configureVerticleHalfWidth(final JSONObject item, final JSONObject itemNext, boolean is4By3) {
		try {
			LinearLayout layout = new LinearLayout(mContext);
			layout.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			// Both cells share these params, each weighted 0.5, so the row splits evenly.
			params.weight = 0.5f;
			LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(is4By3 ? R.layout.feed_cell_embedded_rss_stream_grid_verticle_half_width_4x3 : R.layout.feed_cell_embedded_rss_stream_grid_verticle_half_width, null);
			view.setLayoutParams(params);
			ImageView imageView = (ImageView)view.findViewById(R.id.thumbnail);
			String url = General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
			if (TextUtils.isEmpty(url)) {
				imageView.setVisibility(View.GONE);
			}
			else {
				LocalModel.getSharedImageManager().download(url, 320, 320, imageView, null, this);
			}
			TextView textView = (TextView)view.findViewById(R.id.title);
			textView.setText(General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Bundle params = new Bundle();
					params.putString("title", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
					params.putString("open_external", String.valueOf(true));
					params.putString("url", General.getText(item, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"));
					((MainActivity)mContext).displayWebViewFragment(params);
					recordItemSelected(item);
				}
			});
			// Only the inner cells carry item tags; the wrapping LinearLayout has none, which is
			// how the impression poll recognises a paired row.
			view.setTag(R.id.TAG_RSS_JSON, item);
			layout.addView(view);
			// The second half of the row stays as an invisible placeholder when there is no next item
			view = layoutInflater.inflate(is4By3 ? R.layout.feed_cell_embedded_rss_stream_grid_verticle_half_width_4x3 : R.layout.feed_cell_embedded_rss_stream_grid_verticle_half_width, null);
			view.setLayoutParams(params);
			if (itemNext == null) {
				view.setVisibility(View.INVISIBLE);
			}
			else {
				imageView = (ImageView)view.findViewById(R.id.thumbnail);
				String urlString = General.getText(itemNext, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE");
				if (TextUtils.isEmpty(urlString)) {
					imageView.setVisibility(View.GONE);
				}
				else {
					// The second cell's thumbnail is requested with -1, -1 dimensions rather than
					// 320 by 320.
					LocalModel.getSharedImageManager().download(urlString, -1, -1, imageView, null, this);
				}
				textView = (TextView)view.findViewById(R.id.title);
				textView.setText(General.getText(itemNext, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Bundle params = new Bundle();
						params.putString("title", General.getText(itemNext, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE"));
						params.putString("open_external", String.valueOf(true));
						params.putString("url", General.getText(itemNext, "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"));
						((MainActivity)mContext).displayWebViewFragment(params);
						recordItemSelected(itemNext);
					}
				});
			}
			// When itemNext is null this stores null, so the impression poll reports nothing for
			// the placeholder.
			view.setTag(R.id.TAG_RSS_JSON, itemNext);
			layout.addView(view);
			mContent.addView(layout);
		}
		catch (Exception ex) {
			
		}
	}

	/**
	 * Returns the layout name for the item at index from style item-layouts; indices past the end
	 * reuse the last entry, and a missing or empty array gives "horizontal". With
	 * ["horizontal","verticalhalfwidth"], index 0 gives horizontal and index 5 gives
	 * verticalhalfwidth.
	 */
	private String getGridLayout(int index) {
		String type = "horizontal";
		try {
			JSONArray itemLayouts = mStyle.getJSONArray("item-layouts");
			if (itemLayouts != null && itemLayouts.length() > 0) {
				type = index < itemLayouts.length() ? itemLayouts.getString(index) : itemLayouts.getString(itemLayouts.length() - 1);
			}
		} catch (Exception ex) {
		}
		return type;
	}
	
	/**
	 * Walks the items in order, tags each with its row and sub-group fields, and builds one row
	 * per item, except that two consecutive half-width items share a row. Example with layouts
	 * [horizontal, verticalhalfwidth, verticalhalfwidth, verticalhalfwidth] and four items: row 1
	 * horizontal, row 2 items two and three as columns 1 and 2, row 3 item four alone with column
	 * total 1; mRows ends at 3.
	 */
	private void onRSSGrid(Vector<JSONObject> rssFeedItems) {
		int rowNumber = 0;
		try {
			int index = -1;
			for (Iterator<JSONObject> rssFeedItemIterator = rssFeedItems.iterator(); rssFeedItemIterator.hasNext();) {
				JSONObject rssFeedItem = rssFeedItemIterator.next();
				++index;
				String type = getGridLayout(index).toLowerCase();
				++rowNumber;
				rssFeedItem.put("row", rowNumber);
				rssFeedItem.put("group_row", rowNumber);
				rssFeedItem.put("sub_group_name", General.getText(mFeed, "title").toUpperCase());
				rssFeedItem.put("sub_group_number", mTabIndex);
				rssFeedItem.put("sub_group_total", mTabTotal);
				// Layout names are compared lower-cased; an unrecognised name builds no row, yet
				// the item still consumes a row number.
				if (type.equals("horizontal") || type.equals("horizontalnoimage") || type.equals("horizontal4by3")) {
					++mRows;
					rssFeedItem.put("group_row_column", 1);
					rssFeedItem.put("group_row_column_total", 1);
					configureHorizontalFullWidth(rssFeedItem, type.equals("horizontal4by3"), !type.equals("horizontalnoimage"));
				}
				else if (type.equals("verticalfullwidth") || type.equals("verticalfullwidth4by3")) {
					++mRows;
					rssFeedItem.put("group_row_column", 1);
					rssFeedItem.put("group_row_column_total", 1);
					configureVerticleFullWidth(rssFeedItem, type.equals("verticalfullwidth4by3"));
				}
				else if (type.equals("verticalhalfwidth") || type.equals("verticalhalfwidth4by3")) {
					JSONObject rssFeedItemNext = null;
					rssFeedItem.put("group_row_column_total", 1);
					// Two consecutive half-width items share one row
					if (rssFeedItemIterator.hasNext()) {
						String typeNext = getGridLayout(index + 1).toLowerCase();
						if (typeNext.equals(type)) {
							rssFeedItem.put("group_row_column_total", 2);
							rssFeedItemNext = rssFeedItemIterator.next();
							rssFeedItemNext.put("row", rowNumber);
							rssFeedItemNext.put("group_row", rowNumber);
							rssFeedItemNext.put("group_row_column", 2);
							rssFeedItemNext.put("group_row_column_total", 2);
							rssFeedItemNext.put("sub_group_name", General.getText(mFeed, "title").toUpperCase());
							rssFeedItemNext.put("sub_group_number", mTabIndex);
							rssFeedItemNext.put("sub_group_total", mTabTotal);
							// Advances index past the consumed item so the following item gets its
							// own layout entry.
							++index;
						}
					}
					++mRows;
					rssFeedItem.put("group_row_column", 1);
					configureVerticleHalfWidth(rssFeedItem, rssFeedItemNext, type.equals("verticalhalfwidth4by3"));
				}
			}
			// Impressions are polled only after a grid render; a carousel render does not start
			// the poll here.
			scheduleRecordImpressions();
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Dropping the selected feed's cached carousel forces the next render to build a fresh one
	 * from the refreshed items.
	 */
	private void removeCachedCarouselView() {
		if (mCarouselViews != null) {
			mCarouselViews.remove(General.getText(mFeed, "content_url"));
		}
	}
	
	/**
	 * Pauses every cached carousel, then resumes the one for the selected feed or builds and
	 * caches a new one; in both cases it is added to the freshly cleared content.
	 */
	private void onRSSCarousel(Vector<JSONObject> rssFeedItems) {
		FeedStreamListEmbeddedRSSCarouselView carouselView;
		String url;
		if (mCarouselViews == null) {
			mCarouselViews = new HashMap<String, View>();
		} else {
			for (Map.Entry<String, View> entry : mCarouselViews.entrySet()) {
				carouselView = (FeedStreamListEmbeddedRSSCarouselView)entry.getValue();
				carouselView.pauseScrolling();
			}
		}
		url = General.getText(mFeed, "content_url");
		if (mCarouselViews.containsKey(url)) {
			carouselView = (FeedStreamListEmbeddedRSSCarouselView)mCarouselViews.get(url);
			carouselView.resumeScrolling();
		} else {
			carouselView = new FeedStreamListEmbeddedRSSCarouselView(mContext,
					mFragment);
			// Null entries in the result are skipped rather than added to the carousel.
			for (final JSONObject rssFeedItem : rssFeedItems) {
				if (rssFeedItem == null) {
					continue;
				}
				carouselView.add(rssFeedItem);
			}
			try {
				// The carousel receives mStream itself with the feed's position and sub-group
				// fields written in, so these values overwrite whatever the previous tab or
				// impression pass left there.
				mStream.put("position", mPosition);
				mStream.put("sub_group_name", General.getText(mFeed, "title").toUpperCase());
				mStream.put("sub_group_number", mTabIndex);
				mStream.put("sub_group_total", mTabTotal);
				mStream.put("title", General.getText(mFeed, "title"));
				mStream.put("content_url", General.getText(mFeed, "content_url"));
			} catch (Exception ex) {
			}
			carouselView.notifyDataSetChanged(mStream);
			mCarouselViews.put(url, carouselView);
		}
		mContent.addView(carouselView);
		// The carousel presentation uses a gray border background and removes the inner layout
		// padding.
		mBorder.setBackgroundResource(R.color.color_medium_gray);
		mLayout.setPadding(0, 0, 0, 0);
	}
	
	@Override
	public void onRSS(Vector<JSONObject> rssFeedItems) {
		// A null or empty result shows the "no items" message and clears mFeed, which also means
		// no auto-refresh is scheduled and a later callback for the old request is ignored.
		if (rssFeedItems == null || rssFeedItems.size() == 0) {
			initializeTabContent(false);
			mFeed = null;
		} else {
			// The loading placeholder is removed before rendering, so mRows restarts from 0 for
			// the new items.
			clearTabContent();
			if (mRSSLayout.equals("grid")) {
				onRSSGrid(rssFeedItems);
			} else if (mRSSLayout.equals("carousel")) {
				onRSSCarousel(rssFeedItems);
			}
			scheduleAutomaticallyRefresh();
		}
	}
	
	/**
	 * Every 1000 ms checks each content row against the fragment's hit rect: a visible row not yet
	 * marked sent reports one impression per item, and a row that is off screen has its mark reset
	 * to false so it counts again when it returns. The pass reschedules itself until cancelled.
	 */
	private void recordImpressions() {
		mImpressionsHandler = new Handler();
		mImpressionsHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					Rect r = mFragment.getHitRect();
					for (int i = 0; i < mContent.getChildCount(); i++) {
						// Once cancellation has nulled the handler, the remaining rows of this
						// pass are skipped.
						if (mImpressionsHandler == null) {
							continue;
						}
						View v = mContent.getChildAt(i);
						if (v.isShown() && v.getLocalVisibleRect(r)) {
							if (v.getTag(R.id.TAG_IMPRESSION_SENT) == null || !((Boolean)v.getTag(R.id.TAG_IMPRESSION_SENT)).booleanValue()) {
								String clipID = General.getText(mStream, "clip-id");
								JSONObject rssFeedItem = (JSONObject)v.getTag(R.id.TAG_RSS_JSON);
								if (rssFeedItem == null) {
									// Half-width rows are wrapped in a LinearLayout whose children carry the items
									if (v instanceof LinearLayout) {
										View child = ((LinearLayout)v).getChildAt(0);
										rssFeedItem = (JSONObject)child.getTag(R.id.TAG_RSS_JSON);
										if (rssFeedItem != null) {
											// Each report copies the item's row fields into
											// mStream before handing it to the fragment, so
											// mStream always holds the most recently reported
											// item.
											mStream.put("row", Integer.valueOf(General.getText(rssFeedItem, "row", String.valueOf(0))));
											mStream.put("group_row", Integer.valueOf(General.getText(rssFeedItem, "group_row", String.valueOf(0))));
											mStream.put("group_row_column", Integer.valueOf(General.getText(rssFeedItem, "group_row_column", String.valueOf(0))));
											mStream.put("group_row_column_total", Integer.valueOf(General.getText(rssFeedItem, "group_row_column_total", String.valueOf(0))));
											mStream.put("sub_group_name", General.getText(rssFeedItem, "sub_group_name"));
											mStream.put("sub_group_number", Integer.valueOf(General.getText(rssFeedItem, "sub_group_number", String.valueOf(0))));
											mStream.put("sub_group_total", Integer.valueOf(General.getText(rssFeedItem, "sub_group_total", String.valueOf(0))));
											mFragment.collectFeedImpression(clipID, mStream, mPosition);
										}
										child = ((LinearLayout)v).getChildAt(1);
										rssFeedItem = (JSONObject)child.getTag(R.id.TAG_RSS_JSON);
										if (rssFeedItem != null) {
											mStream.put("row", Integer.valueOf(General.getText(rssFeedItem, "row", String.valueOf(0))));
											mStream.put("group_row", Integer.valueOf(General.getText(rssFeedItem, "group_row", String.valueOf(0))));
											mStream.put("group_row_column", Integer.valueOf(General.getText(rssFeedItem, "group_row_column", String.valueOf(0))));
											mStream.put("group_row_column_total", Integer.valueOf(General.getText(rssFeedItem, "group_row_column_total", String.valueOf(0))));
											mStream.put("sub_group_name", General.getText(rssFeedItem, "sub_group_name"));
											mStream.put("sub_group_number", Integer.valueOf(General.getText(rssFeedItem, "sub_group_number", String.valueOf(0))));
											mStream.put("sub_group_total", Integer.valueOf(General.getText(rssFeedItem, "sub_group_total", String.valueOf(0))));
											mFragment.collectFeedImpression(clipID, mStream, mPosition);
										}
										// A paired row is marked sent as a whole after both its
										// columns are reported.
										v.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.valueOf(true));
									}
								}
								else {
									mStream.put("row", Integer.valueOf(General.getText(rssFeedItem, "row", String.valueOf(0))));
									mStream.put("group_row", Integer.valueOf(General.getText(rssFeedItem, "group_row", String.valueOf(0))));
									mStream.put("group_row_column", Integer.valueOf(General.getText(rssFeedItem, "group_row_column", String.valueOf(0))));
									mStream.put("group_row_column_total", Integer.valueOf(General.getText(rssFeedItem, "group_row_column_total", String.valueOf(0))));
									mStream.put("sub_group_name", General.getText(rssFeedItem, "sub_group_name"));
									mStream.put("sub_group_number", Integer.valueOf(General.getText(rssFeedItem, "sub_group_number", String.valueOf(0))));
									mStream.put("sub_group_total", Integer.valueOf(General.getText(rssFeedItem, "sub_group_total", String.valueOf(0))));
									mFragment.collectFeedImpression(clipID, mStream, mPosition);
									v.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.valueOf(true));
								}
							}
						}
						else {
							// Rows that are hidden or scrolled out of view lose their sent mark,
							// so later visibility produces a fresh impression.
							v.setTag(R.id.TAG_IMPRESSION_SENT, Boolean.valueOf(false));
						}
					}
					// Reschedules only if nothing cancelled polling during this pass.
					if (mImpressionsHandler != null) {
						recordImpressions();
					}
				} catch (Exception ex) {
					
				}
			}	
		}, 1000);
    }
	
	private void cancelRecordImpressions() {
		if (mImpressionsHandler != null) {
			mImpressionsHandler.removeMessages(0);
			mImpressionsHandler = null;
		}
	}
	
	private void scheduleRecordImpressions() {
		cancelRecordImpressions();
		recordImpressions();
	}
	
	/**
	 * Schedules one reload of the selected feed after refresh_interval seconds, for example "30"
	 * gives a 30000 ms delay; a missing or zero interval schedules nothing. Each successful reload
	 * calls onRSS, which schedules the next.
	 */
	private void automaticallyRefresh() {
		if (mFeed != null) {
			final long refreshInterval = Integer.valueOf(General.getText(mFeed, "refresh_interval", String.valueOf(0))).intValue();
			if (refreshInterval > 0L) {
				mAutomaticRefreshHandler = new Handler();
				mAutomaticRefreshHandler.postDelayed(new Runnable() {
					public void run() {
						if (mAutomaticRefreshHandler != null) {
							if (mRSSLayout.equals("carousel")) {
								// For carousels the cached view is dropped first, otherwise the
								// reload would just resume the old carousel with stale items.
								removeCachedCarouselView();
							}
							// Reloads through onTabClick with the same feed and tab index, so the
							// current content stays visible until new items arrive.
							onTabClick(mFeed, mTabIndex);	
						}
					}	
				}, refreshInterval * 1000);
			}
		}
    }
	
	private void cancelAutomaticallyRefresh() {
		if (mAutomaticRefreshHandler != null) {
			mAutomaticRefreshHandler.removeMessages(0);
			mAutomaticRefreshHandler = null;
		}
	}
	
	private void scheduleAutomaticallyRefresh() {
		cancelAutomaticallyRefresh();
		automaticallyRefresh();
	}
	
	@Override
	public void onImageCached(Uri url,	Bitmap bitmap) { }

	/**
	 * Chooses how a downloaded thumbnail is scaled: images more than twice as wide as tall are
	 * fitted whole without a border (640x240, ratio 2.67), all others are cropped to fill with a
	 * border (640x320, ratio exactly 2). It always allows the image to be shown.
	 */
	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap bitmap) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		float ratio = width / height;
		if (ratio > 2) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setBackgroundResource(0);
		}
		else {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundResource(R.drawable.border);
		}
		return true;
	}
}
