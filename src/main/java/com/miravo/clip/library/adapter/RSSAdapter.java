/*
 * Fetches an RSS feed over HTTP and turns its <item> elements into episode JSONObjects keyed by
 * PodcastAdapter constant names. fetchRSS follows 301, 302 and 303 redirects recursively and hands
 * back the open response stream, or null. parseRSS walks that stream with a pull parser, keeps the
 * channel <image><url> as a fallback image, and collects candidate images for each item. At each
 * </item>, bestImage picks one candidate, and the item is kept only if it carries an episode URL.
 * Parsing stops at the limit, at the end of the document, or at an exception that escapes the
 * per-item handling.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSAdapter implements IRSSAdapter {

	
	/**************************************************************************
	 * INTERFACE METHODS
	 **************************************************************************/
	
	public InputStream fetchRSS(Context context, String rssURL) {
		
		try { General.Log.d(); } catch (Exception e) { }
		
		InputStream rawRSS = null;
		 
		// The URL is URL-decoded before connecting, so a percent-encoded feed address becomes a
		// plain one. The same decoding is applied to each redirect target passed back in through
		// the recursive call.
		try {
			
			// Get RSS
			
			HttpURLConnection connection = Network.getURLConnection(URLDecoder.decode(rssURL, "UTF-8"));
			
			int response = connection.getResponseCode();
			
			// Statuses of 400 and above disconnect here and then match neither branch below, so
			// the method returns null.
			if (response >= HttpURLConnection.HTTP_BAD_REQUEST) {
				connection.disconnect();
			}
			
			// A 204 is treated like a 200 and its stream is returned. Any status not handled
			// below, such as 304, yields null.
			if (response == HttpURLConnection.HTTP_OK || 
				response == HttpURLConnection.HTTP_NO_CONTENT) {
				
				// The connection stays open while the caller reads this stream, and closing it is
				// left to the caller.
				rawRSS = connection.getInputStream();
			
			} else if (response == HttpURLConnection.HTTP_MOVED_TEMP || 
					   response == HttpURLConnection.HTTP_MOVED_PERM || 
					   response == HttpURLConnection.HTTP_SEE_OTHER) {
					
				// The redirect target comes from the Location header and is fetched by a recursive
				// call, so each level of a redirect chain costs one call.
				String newURL = connection.getHeaderField("Location");
				connection.disconnect();
				rawRSS = fetchRSS(context, newURL);
				
			}
			
		} catch (Exception e) {
			
			// Any failure here, such as a malformed URL or an I/O error, is printed and results in
			// null.
			e.printStackTrace();
			
        }
		
		return(rawRSS);
		
	}
	
	/**
	 * Returns at most limit episodes; a null stream or a limit of zero gives an empty vector. Loop
	 * state carries across events: item and images are non-null only between <item> and </item>,
	 * while episodeImage holds the channel image for the whole document.
	 */
	public Vector<JSONObject> parseRSS(InputStream rawRSS, int limit) {
		
		try { General.Log.d(); } catch (Exception e) { }
		
		Vector<JSONObject> podcasts = new Vector<JSONObject>();
		
		if (rawRSS != null) {
			
			try {
				
				XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
	
				xmlPullParser.setInput(rawRSS, "UTF-8");
	
		        JSONObject item = null;
		        
		        Vector<JSONObject> images = null;
				
				int eventType = xmlPullParser.getEventType();
		        
		        String episodeImage = null;
		        
		        String name = null;
		        
		        String attributeName = null;
		        
		        String text = null;
		        
		        // The size check runs before each event, so parsing ends as soon as the limit-th
		        // kept item is added, without reading the rest of the feed.
		        while (eventType != XmlPullParser.END_DOCUMENT && podcasts.size() < limit) {
					
					if (eventType == XmlPullParser.START_TAG) { // Item Start
						
						name = xmlPullParser.getName();
						
						if (name.equalsIgnoreCase("item")) { // Episode
							
							// A new <item> resets both item and images. images collects every
							// candidate found inside the item until bestImage chooses one at
							// </item>.
							item = new JSONObject();
							images = new Vector<JSONObject>();
						
						} else if (item == null) { // Podcast
							
							// Outside any item, <image> marks that the next <url> belongs to the
							// channel. Its text becomes the fallback used when an item yields no
							// image of its own.
							if (name.equalsIgnoreCase("image")) {
								
								episodeImage = "";
								
							} else if ((name.equalsIgnoreCase("url")) && (episodeImage == "")) {
								
								episodeImage = xmlPullParser.nextText();
								
							}
							
						} else { // Episode
							
							if (name.equalsIgnoreCase("pubDate")) { // Episode title
								
								// The raw pubDate is stored, and its local formatting fills
								// EPISODE_TITLE. The <title> text below goes to EPISODE_SUBTITLE
								// instead.
								String pubDate = xmlPullParser.nextText();
								
								if (pubDate != null) {
									
									item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_PUB_DATE", pubDate);
									
									item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE", PodcastAdapter.formatPubDateToLocal(pubDate));
									
								}
								
							} else if (name.equalsIgnoreCase("title")) { // Episode subtitle
								
								text = xmlPullParser.nextText();
								
								try { General.Log.v(text); } catch (Exception e) { }

								item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE", General.cleanText(text, false));
								
							} else if (name.equalsIgnoreCase("link")) { // Episode URL
								
								text = xmlPullParser.nextText();
								
								try { General.Log.v(text); } catch (Exception e) { }
								
								// Only values starting with "http" are accepted. Because put
								// replaces, a <link> overrides any URL taken earlier from a
								// description or media:content.
								if ((text != null) && (text.startsWith("http"))) {
									
									item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL", text);
									
								}
								
							} else if (name.equalsIgnoreCase("description")) { // srcset
								
								text = xmlPullParser.nextText();
								
								try { General.Log.v(text); } catch (Exception e) { }
								
								String rawText = text;
								
								// Episode URL from html content
								
								int start = text.lastIndexOf("http");
								
								if (start != -1) {
									
									text = text.substring(start);
									
									if (text != null) {
										
										int end = text.indexOf("\">");
										
										if (end != -1) {
											
											text = text.substring(0, end);
											
											if ((text != null) && (!item.has("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"))) {
												
												item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL", text);
												
											}
											
										}
										
									}
									
								}

								// Episode images from srcset
								
								try { // html type of content
									
									final String SRCSET = "srcset=\"";
									
									int srcsetStart = rawText.lastIndexOf(SRCSET);
									
									if (srcsetStart != -1) {
										
										rawText = rawText.substring(srcsetStart + SRCSET.length());
										
										if (rawText != null) {
											
											int end = rawText.indexOf("\"");
											
											if (end != -1) {
												
												rawText = rawText.substring(0, end);
												
												if (rawText != null) {
													
													JSONObject image = null;
													
													String[] texts = rawText.split(" ");
													
													for (String curText : texts) {
														
														if (curText.startsWith("http")) {
															
															if (image != null) {
																
																images.add(image);
																
															}
																
															image = new JSONObject();
															
															image.put("url", (String)curText);
															
														} else if ((image != null) && (curText.contains("w"))) {
															
															String[] tempTexts = curText.split("w");
															image.put("width", tempTexts[0]);
															
														} else if ((image != null) && (curText.contains("h"))) {
															
															String[] tempTexts = curText.split("h");
															image.put("height", tempTexts[0]);
															
														}
														
													}
													
													// The last image is added here, since no later
													// "http" token follows to flush it.
													if ((image != null) && (image.has("url"))) {
														
														images.add(image);
														
													}
													
												}
												
											}
											
										}
										
									}
									
								} catch (Exception e) { }
								
							} else if (name.equalsIgnoreCase("enclosure")) { // Episode Image
								
								String type = xmlPullParser.getAttributeValue(null, "type");
								
								// An enclosure counts as an image when its type is empty or starts
								// with "image", so audio enclosures are skipped. Absent width or
								// height attributes put null, which leaves those keys out of the
								// image.
								if ((TextUtils.isEmpty(type)) || (type.toLowerCase().startsWith("image"))) {
									
									text = xmlPullParser.getAttributeValue(null, "url");
									
									if (text != null) {
										
										try { General.Log.v(text); } catch (Exception e) { }
										
										JSONObject image = new JSONObject();
										
										image.put("url", text);
										
										image.put("width", xmlPullParser.getAttributeValue(null, "width"));
										image.put("height", xmlPullParser.getAttributeValue(null, "height"));
										
										images.add(image);
										
									}
									
								}
								
							} else if (name.equalsIgnoreCase("media:thumbnail")) { // Episode Image
								
								text = xmlPullParser.getAttributeValue(null, "url");
								
								if (text != null) {
									
									try { General.Log.v(text); } catch (Exception e) { }
									
									JSONObject image = new JSONObject();
									
									image.put("url", text);
									
									image.put("width", xmlPullParser.getAttributeValue(null, "width"));
									image.put("height", xmlPullParser.getAttributeValue(null, "height"));
									
									images.add(image);
									
								}
								
							} else if (name.equalsIgnoreCase("media:content")) { // Episode Video or Image
								
								String medium = xmlPullParser.getAttributeValue(null, "medium");
								
								// A video media:content supplies the episode URL only if none is
								// set yet. Image or untyped media:content becomes an image
								// candidate with the same type filter as enclosure.
								if ((medium != null) && (medium.equals("video"))) {

									text = xmlPullParser.getAttributeValue(null, "url");
									
									if ((text != null) && (!item.has("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL"))) {
										
										try { General.Log.v(text); } catch (Exception e) { }
										
										item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL", text);
										
									}
									
								} else if ((medium == null) || (medium.equals("image"))) {
									
									String type = xmlPullParser.getAttributeValue(null, "type");
									
									if ((TextUtils.isEmpty(type)) || (type.toLowerCase().startsWith("image"))) {
										
										text = xmlPullParser.getAttributeValue(null, "url");
										
										if (text != null) {
											
											try { General.Log.v(text); } catch (Exception e) { }
											
											JSONObject image = new JSONObject();
											
											image.put("url", text);
											
											image.put("width", xmlPullParser.getAttributeValue(null, "width"));
											image.put("height", xmlPullParser.getAttributeValue(null, "height"));
											
											images.add(image);
											
										}
										
									}
									
								}
								
							}
							
						}
						
					} else if (eventType == XmlPullParser.END_TAG) { // Item End
						
						name = xmlPullParser.getName();
						
						if (name.equalsIgnoreCase("item")) { // Item End
							
							try {
								
								// The best candidate under 800000 pixels and close to 16:9 becomes
								// EPISODE_IMAGE. Otherwise the channel image is used, if one was
								// found.
								text = bestImage(images, 800000, 16F / 9F);
								
								if (TextUtils.isEmpty(text)) {
									
									if (!TextUtils.isEmpty(episodeImage)) {
										
										item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE", episodeImage);
										
									}
									
								} else {
									
									item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE", text);
									
								}
								
								// JSONObject.get throws JSONException for a missing key, so an
								// item without EPISODE_URL falls into the catch and is dropped
								// rather than added.
								if (item.get("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") != null) {
									
									podcasts.add(item);
									
								}
								
							} catch (JSONException e) { }
							
							// Clearing item sends later tags back to channel handling until the
							// next <item>.
							item = null;
							
							images = null;
							
						}
						
					}
					
					try { General.Log.d(name); } catch (Exception e) { }
					
					try { General.Log.d(attributeName); } catch (Exception e) { }
					
				    eventType = xmlPullParser.next();
					
		        }
		        
			} catch (Exception e) {
				
			}
			
		}
		
		// Items collected before an exception are still returned.
		return(podcasts);
		
	}
	
	/**
	 * Among candidates with a pixel area below number, chooses the one with the largest area whose
	 * aspect ratio stays within 0.65 of ratio, measured as the smaller ratio over the larger. With
	 * ratio 16/9, 1024x576 (589824 pixels, exact match) qualifies, 1280x720 (921600) is too large,
	 * and 600x600 scores 0.5625 and is rejected. If none qualifies, the last candidate's URL is
	 * used, and an empty list gives null.
	 */
	private String bestImage(Vector<JSONObject> images, float number, float ratio) {
		
		try { General.Log.d(); } catch (Exception e) { }
		
		String bestImage = null;
		
		float bestWeight = 0, weight;
		
		for (JSONObject image : images) {
			
			float width, height, quotient;
			
			if (image != null) {
				
				// A zero width or height makes width/height zero, infinite or NaN. percentOver
				// then fails the test, so such an image can only be reached through the fallback.
				width = Float.valueOf(General.getText(image, "width", "0"));
				
				height = Float.valueOf(General.getText(image, "height", "0"));
				
				weight = width * height;
				
				if (weight < number) {
					
					float imageRatio = Math.min(ratio, width / height);
	
					float largeRatio = Math.max(ratio, width / height);
					
					float percentOver = (float)(largeRatio > 0 ? imageRatio / largeRatio : 0);
					
					// Area must be strictly greater than the best so far. Among equal areas the
					// first qualifying image wins, and an area of zero never wins.
					if (percentOver > 0.65 && weight > bestWeight) {
						
						bestWeight = weight;
						
						bestImage = General.getText(image, "url");
						
					}
					
				}
				
			}
			
		}
		
		if (bestImage == null && images.size() > 0) {
			
			bestImage = General.getText(images.get(images.size() - 1), "url");
			
		}
		
		return(bestImage);
		
	}
	
}
