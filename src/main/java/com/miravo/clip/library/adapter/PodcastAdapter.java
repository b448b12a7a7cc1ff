/*
 * Loads and parses podcast data. fetchCategories reads JSON text from the app's assets when the
 * name ends in .json, or over HTTP otherwise, and parseCategories turns each array entry into a
 * JSONObject keyed by this class's constants. fetchPodcasts opens an HTTP stream and follows
 * redirects by calling itself, and parsePodcasts reads the stream's XML item elements into episode
 * objects. formatPubDateToLocal turns a feed date into a short display string. Failures are
 * printed or logged and come back as null or empty results instead of being thrown.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;

import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PodcastAdapter implements IPodcastAdapter {

	/**
	 * Keys of the JSON objects produced here; the FEED_ values from FEED_TITLE on end in EPISODE_
	 * names, so stored keys do not match the constant names.
	 */
	public static final String CATEGORY_TITLE = "com.miravo.clip.library.adapter.PodcastAdapter.CATEGORY_TITLE";
	public static final String CATEGORY_SUBTITLE = "com.miravo.clip.library.adapter.PodcastAdapter.CATEGORY_SUBTITLE";
	public static final String PODCAST_URL = "com.miravo.clip.library.adapter.PodcastAdapter.PODCAST_URL";

	public static final String FEED_CATEGORY = "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CATEGORY";
	public static final String FEED_CODE = "com.miravo.clip.library.adapter.PodcastAdapter.FEED_CODE";
	public static final String FEED_TITLE = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE";
	public static final String FEED_SUBTITLE = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE";
	public static final String FEED_URL = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL";
	public static final String FEED_IMAGE = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE";
	public static final String FEED_PUB_DATE = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_PUB_DATE";
	public static final String FEED_DURATION = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DURATION";
	public static final String FEED_DESCRIPTION = "com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DESCRIPTION";

	@Override
	public String fetchCategories(Context context, String CategoryURLString){
		try{General.Log.d();}catch(Exception e){}
		String rawCategories = null;
		// The suffix test ignores case and surrounding whitespace, but the asset is opened by the
		// name exactly as passed.
		if (CategoryURLString.trim().toLowerCase().endsWith(".json"))
			try {
				rawCategories = Network.fetch(context.getAssets().open(CategoryURLString));
			} catch (Exception e) {
				e.printStackTrace();
			}
		else
			try {
				HttpURLConnection urlConnection = Network.getURLConnection(CategoryURLString);
				int responseCode = urlConnection.getResponseCode();
				// 200 and 204 read the body. 301, 302 and 303 fetch the Location header as a URL.
				// Any other code returns null.
				if (responseCode == HttpURLConnection.HTTP_OK
						|| responseCode == HttpURLConnection.HTTP_NO_CONTENT)
					rawCategories = Network.fetch(urlConnection.getInputStream());
				else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
						|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
						|| responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
					// Follow the redirect target
					String newUrl = urlConnection.getHeaderField("Location");
					urlConnection.disconnect();
					// A missing Location makes the fetch fail and leaves the result null.
					InputStream redirected = fetchPodcasts(context, newUrl);
					if (redirected != null)
						rawCategories = Network.fetch(redirected);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		// Null on an unhandled response code, a failed read or any exception.
		return rawCategories;
	}

	@Override
	public Vector<JSONObject> parseCategories(String rawCategories){
		try{General.Log.d(rawCategories);}catch(Exception e){}
		Vector<JSONObject> categories = new Vector<>();
		if (rawCategories != null) {
			try {
				JSONArray rawCategoriesJSONArray = new JSONArray(rawCategories);
				for (int i=0; i < rawCategoriesJSONArray.length(); i++) {
					try {
						JSONObject rawCategory = rawCategoriesJSONArray.getJSONObject(i);
						JSONObject category = new JSONObject();
						try {
							General.Log.v(rawCategory.getString("show_title"));
						} catch (Exception e) {
						}
						try {
							// get keeps the source value's JSON type instead of forcing a string.
							category.put(CATEGORY_TITLE,rawCategory.get("show_title"));
						} catch (Exception e) {
						}
						try {
							General.Log.v(rawCategory.getString("show_subtitle"));
						} catch (Exception e) {
						}
						try {
							category.put(CATEGORY_SUBTITLE,rawCategory.get("show_subtitle"));
						} catch (Exception e) {
						}
						try {
							General.Log.v(rawCategory.getString("podcasts_url"));
						} catch (Exception e) {
						}
						try {
							category.put(PODCAST_URL,rawCategory.get("podcasts_url"));
						} catch (Exception e) {
						}
						try {
							categories.add(category);
						} catch (Exception e) {
						}
					} catch (Exception e){}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return categories;
	}

	@Override
	public InputStream fetchPodcasts(Context context, String PodcastURLString) {
		try{General.Log.d();}catch(Exception e){}
		InputStream			rawPodcasts		= null;
		try {
			HttpURLConnection urlConnection = Network.getURLConnection(PodcastURLString);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK
					|| responseCode == HttpURLConnection.HTTP_NO_CONTENT)
				rawPodcasts = urlConnection.getInputStream();
			else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
				// Follow the redirect target
				String newUrl = urlConnection.getHeaderField("Location");
				urlConnection.disconnect();
				rawPodcasts = fetchPodcasts(context,newUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rawPodcasts;
	}

	@Override
	public Vector<JSONObject> parsePodcasts(InputStream rawPodcasts) {
		try{General.Log.d();}catch(Exception e){}

		Vector<JSONObject>  episodes        = new Vector<>();

		if (rawPodcasts == null)
			return episodes;

		String feedKey 			= null;
		String title            = "";
		String subtitle         = "";
		String pubDate          = "";
		String url              = "";
		String attribute		= null;
		JSONObject episode  	= null;
		try {
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser myParser = xmlFactoryObject.newPullParser();

			myParser.setInput(rawPodcasts, "UTF-8");
			// Parsing stops once 200 episodes are collected, even mid-document.
			for (int eventType = myParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && episodes.size() < 200; eventType = myParser.next()) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						feedKey = myParser.getName();
						if (feedKey.equalsIgnoreCase("item")) {
							episode = new JSONObject();
						} else if (episode != null) {
							feedKey = myParser.getName();
							if (feedKey.equalsIgnoreCase("title")) {
								// The item's title text is stored under FEED_SUBTITLE.
								subtitle = myParser.nextText();
                                try{General.Log.v(subtitle);}catch (Exception e){}
								try {
									episode.put(FEED_SUBTITLE,subtitle);
								} catch (JSONException e) {}
							} else
							if (feedKey.equalsIgnoreCase("pubDate")) {
								pubDate = myParser.nextText();
								if (pubDate != null) {
									try {episode.put(FEED_PUB_DATE,pubDate);} catch (JSONException e) {}
									// Splits on single spaces and keeps the first four parts.
									// Example: "Day, DD Mon YYYY HH:MM:SS +ZZZZ" becomes "Day, DD,
									// Mon, YYYY", stored under FEED_TITLE. A date with fewer than
									// four parts sets no FEED_TITLE.
									String e[] = pubDate.split(" ");
									if (e.length > 3) {
										title = String.format("%s %s, %s, %s",e[0],e[1],e[2],e[3]);
                                        try{General.Log.v(title);}catch (Exception ee){}
										try {episode.put(FEED_TITLE, title);} catch (JSONException ee) {}
									}
								}
							} else
							if (feedKey.equalsIgnoreCase("enclosure")) {
								// Stores the first attribute named exactly "url", overwriting any
								// URL taken earlier from link or guid.
								int count = myParser.getAttributeCount();
								if (count != -1) {
									for (int x=0; x < count; x++) {
										attribute = myParser.getAttributeName(x);
										if (attribute.equals("url")) {
											url = myParser.getAttributeValue(x);
											try{General.Log.v(url);}catch(Exception e){}
											try{episode.put(FEED_URL,url);}catch(JSONException e){}
											break;
										}
									}
								}
							} else
							if (feedKey.equalsIgnoreCase("link")) {
								// Only used when no enclosure URL was found
								try {
									// get throws JSONException when FEED_URL is absent, so the
									// catch branch reads the URL only when none is stored yet.
									episode.get(FEED_URL);
								} catch (JSONException e) {
									url = myParser.nextText();
                                    try{General.Log.v(url);}catch(Exception ee){}
									try{episode.put(FEED_URL,url);}catch(JSONException ee){}
								}
							} else
							if (feedKey.equalsIgnoreCase("guid")) {
								try {episode.get(FEED_URL);} catch (JSONException e) {
									url = myParser.nextText();
                                    try{General.Log.v(url);}catch(Exception ee){}
									try{episode.put(FEED_URL,url);}catch(JSONException ee){}
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						feedKey = myParser.getName();
						if (feedKey.equalsIgnoreCase("item")) {
							// The finished episode is added when its closing item tag is reached.
							episodes.add(episode);
							episode = null;
						}
						break;
				}
                try{General.Log.d(feedKey);}catch(Exception e){}
                try{General.Log.d(attribute);}catch(Exception e){}
			}
		} catch (Exception e) {e.printStackTrace();}

		return episodes;
	}
	
	/**
	 * Maps every attribute of the current tag by name; returns null when the parser is not on a
	 * start tag, where the count is -1.
	 */
	protected Map<String,String> getAttributes(XmlPullParser parser) {
		try{General.Log.d();}catch(Exception e){}
		Map<String,String> attributes = null;
		int count = parser.getAttributeCount();
		if (count == -1)
			return attributes;
		attributes = new HashMap<String,String>(count);
		for (int x=0; x < count; x++)
			attributes.put(parser.getAttributeName(x), parser.getAttributeValue(x));
		return attributes;
	}

	/**
	 * Tries the pattern with seconds, then without, using the US locale for names. The result is
	 * shown in the Calendar's default time zone as "M/D h:mm" plus the period string. Example: a
	 * time of 14:05 gives hour 2, minute "05" and AM_PM 1. Calendar.MONTH counts from 0, hence the
	 * +1, and hour 0 is shown as 12.
	 */
	public static String formatPubDateToLocal(String pubDate) {
		try{General.Log.d();}catch(Exception e){}
		String datePretty = null;
		SimpleDateFormat originalSdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		SimpleDateFormat originalSdf2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm Z", Locale.US);
		Calendar calendar = Calendar.getInstance();
		try {
			try {
				calendar.setTime(originalSdf.parse(pubDate));
			} catch (Exception e) {
				calendar.setTime(originalSdf2.parse(pubDate));
			}
			String month = String.valueOf(calendar.get(Calendar.MONTH)+1);
			String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			String hour = String.valueOf(calendar.get(Calendar.HOUR));
			if (hour.equals("0"))
				hour = "12";
			String minute = String.valueOf(calendar.get(Calendar.MINUTE));
			if (minute.length() == 1)
				minute = String.format("0%s",minute);
			int amPm = calendar.get(Calendar.AM_PM);
			String AMPM = General.PeriodNumberToPeriodString(amPm);
			datePretty = String.format("%s/%s %s:%s %s",month,day,hour,minute,AMPM);
		} catch (Exception e) {
            try{General.Log.d(e.toString());}catch(Exception ee){}
        }
		// Fall back to the raw date parts when parsing fails
		if (datePretty == null) {
			// Four or more parts join the first four with spaces and one part is returned as is;
			// two or three parts leave the result null.
			String E[] = pubDate.split(" ");
			if (E.length > 3)
				datePretty = String.format("%s %s %s %s",E[0],E[1],E[2],E[3]);
			else if (E.length == 1)
				datePretty = E[0];
		}
		
		return datePretty;
	}

}
