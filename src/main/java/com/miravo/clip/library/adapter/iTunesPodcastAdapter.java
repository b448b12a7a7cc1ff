/*
 * Parses a podcast RSS feed that uses iTunes tags into episode JSONObjects, one per <item>,
 * stopping after 200 items or at the end of the document. Tags outside items fill channel-level
 * description and image values that last for the whole document. Per-episode description, duration
 * and image are held in locals until </item>. At each </item> the episode values are written and
 * cleared, the channel values serve as fallbacks, and the item is added whether or not it has a
 * URL. An exception is printed and the items gathered so far are returned.
 */
package com.miravo.clip.library.adapter;

import com.miravo.library.utility.General;

import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class iTunesPodcastAdapter extends PodcastAdapter implements IPodcastAdapter {
	
	
	/**************************************************************************
	 * INTERFACE METHODS
	 **************************************************************************/
	
	public Vector<JSONObject> parsePodcasts(InputStream rawPodcasts) {
		
		try { General.Log.d(); } catch (Exception e) { }

		Vector<JSONObject> podcasts = new Vector<JSONObject>();
		
		if (rawPodcasts != null) {
			
			try {
				
				XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
	
				xmlPullParser.setInput(rawPodcasts, "UTF-8");
	
		        JSONObject item = null;
		        
		        // Channel values are never cleared, so every later item can fall back to them.
		        // Episode values are reset at each </item> once written.
		        String podcastDescription = null, podcastImage = null;
		        
		        String episodeDescription = null, episodeDuration = null, episodeImage = null;
		        
		        String url;
				
				int eventType = xmlPullParser.getEventType();
				
		        // The 200-item cap is checked before each event, so parsing stops right after the
		        // 200th item is added.
		        while (eventType != XmlPullParser.END_DOCUMENT && podcasts.size() < 200) {
					
					if (eventType == XmlPullParser.START_TAG) { // Item Start
						
						if (xmlPullParser.getName().equalsIgnoreCase("item")) { // Episode
							
							item = new JSONObject();
						
						} else if (item == null) { // Podcast
							
							// itunes:summary always replaces the channel description, while
							// <description> is read only when none is set. The summary therefore
							// wins regardless of order, and blank text is stored as null.
							if (xmlPullParser.getName().equalsIgnoreCase("itunes:summary")) { // Podcast summary
								
								podcastDescription = xmlPullParser.nextText().trim();
								
								if (podcastDescription.length() == 0) {
									
									podcastDescription = null;
									
								}
								
							} else if (xmlPullParser.getName().equalsIgnoreCase("description")) { // Podcast description
								
								if (podcastDescription == null) {
									
									podcastDescription = xmlPullParser.nextText().trim();
									
									if (podcastDescription.length() == 0) {
										
										podcastDescription = null;
										
									}
								
								}
								
							} else if (xmlPullParser.getName().equalsIgnoreCase("itunes:image")) { // Podcast image
								
								Map<String, String> itunesAttributes = getAttributes(xmlPullParser);
								
								if (itunesAttributes != null && itunesAttributes.containsKey("href")) {
								    
									url = itunesAttributes.get("href");
									
									// An itunes:image href replaces the channel image each time
									// one is seen, provided it starts with "http".
									if (url != null && url.length() > 0 && url.startsWith("http") && !url.equals("false")) {
										
										podcastImage = url.trim();
									
										if (podcastImage.length() == 0) {
											
											podcastImage = null;
											
										}
										
									}
									
								}
								
							} else if (xmlPullParser.getName().equalsIgnoreCase("image")) { // Podcast default image
								
								// The <image> block is scanned for its <url> only while no channel
								// image is set, so an earlier itunes:image takes precedence; the
								// scan also ends at </image>. If the loop is skipped, the block's
								// children reach the main loop, which ignores them.
								while (podcastImage == null) {
									
									int nextEventType = xmlPullParser.next();
									
									if (nextEventType == XmlPullParser.START_TAG) {
										
										if (xmlPullParser.getName().equalsIgnoreCase("url")) {
											
											podcastImage = xmlPullParser.nextText().trim();
											
											if (podcastImage.length() == 0) {
												
												podcastImage = null;
												
											}
											
										}
										
									} else if (nextEventType == XmlPullParser.END_TAG) {
										
										if (xmlPullParser.getName().equalsIgnoreCase("image")) {
											
											break;
											
										}
										
									}
									
								}
								
							}
							
						} else { // Episode
							
							// Unlike parseRSS in RSSAdapter, <title> fills EPISODE_TITLE here and
							// the formatted pubDate fills EPISODE_SUBTITLE.
							if (xmlPullParser.getName().equalsIgnoreCase("title")) { // Episode title
								
								item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE", xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equalsIgnoreCase("pubDate")) { // Episode subtitle
								
								String pubDate = xmlPullParser.nextText();
								
								if (pubDate != null) {
									
									item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_PUB_DATE", pubDate);
									
									item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE", PodcastAdapter.formatPubDateToLocal(pubDate));
									
								}
							
							} else if (xmlPullParser.getName().equalsIgnoreCase("itunes:summary")) { // Episode description
								
								// The same precedence as at channel level applies: the summary
								// always replaces, and <description> only fills an empty slot.
								episodeDescription = xmlPullParser.nextText().trim();
								
								if (episodeDescription.length() == 0) {
									
									episodeDescription = null;
									
								}
								
							} else if (xmlPullParser.getName().equalsIgnoreCase("description")) { // Episode description
								
								if (episodeDescription == null) {
									
									episodeDescription = xmlPullParser.nextText().trim();
									
									if (episodeDescription.length() == 0) {
										
										episodeDescription = null;
										
									}
									
								}
								
							} else if (xmlPullParser.getName().equalsIgnoreCase("itunes:duration")) { // Episode duration
								
								episodeDuration = xmlPullParser.nextText().trim();
								
								if (episodeDuration.length() == 0) {
									
									episodeDuration = null;
									
								}
							
							} else if (xmlPullParser.getName().equalsIgnoreCase("itunes:image")) { // Episode Image
								
								Map<String, String> itunesAttributes = getAttributes(xmlPullParser);
								
								if (itunesAttributes != null && itunesAttributes.containsKey("href")) {
								    
									url = itunesAttributes.get("href");
									
									if (url != null && url.length() > 0 && url.startsWith("http") && !url.equals("false")) {
										
										episodeImage = url.trim();
									
										if (episodeImage.length() == 0) {
											
											episodeImage = null;
											
										}
										
									}
									
								}
								
							} else if (xmlPullParser.getName().equalsIgnoreCase("image")) { // Episode default image
								
								// Unlike the channel case, this loop always runs to </image>. The
								// <url> text is read only when no episode image exists, so an
								// itunes:image seen earlier in the item is kept.
								while (true) {
									
									int nextEventType = xmlPullParser.next();
									
									if (nextEventType == XmlPullParser.START_TAG) {
										
										if (xmlPullParser.getName().equalsIgnoreCase("url")) {
											
											episodeImage = (episodeImage != null) ? episodeImage : xmlPullParser.nextText().trim();
											
											if (episodeImage.length() == 0) {
												
												episodeImage = null;
												
											}
											
										}
										
									} else if (nextEventType == XmlPullParser.END_TAG) {
										
										if (xmlPullParser.getName().equalsIgnoreCase("image")) {
											
											break;
											
										}
										
									}
									
								}
								
							} else if (xmlPullParser.getName().equalsIgnoreCase("guid")) { // Episode guid
								
								// The guid text is taken as the episode URL only when
								// getAttributes returns null and the text starts with "http".
								Map<String, String> guidAttributes = getAttributes(xmlPullParser);
								
								if (guidAttributes == null) {
									
									url = xmlPullParser.nextText();
								
									if (url != null && url.length() > 0 && url.startsWith("http") && !url.equals("false")) {
										
										item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL", url);
										
									}
									
								}
								
							} else if (xmlPullParser.getName().equalsIgnoreCase("enclosure")) {  // Episode url
								
								// EPISODE_URL is replaced by put, so whichever of <guid> and
								// <enclosure> comes later wins. Spaces become "%20"; for example, "a
								// b.mp3" gives "a%20b.mp3".
								Map<String, String> enclosureAttributes = getAttributes(xmlPullParser);
								
								if (enclosureAttributes != null && enclosureAttributes.containsKey("url")) {
									
									url = enclosureAttributes.get("url");
								
									if (url != null && url.length() > 0 && url.startsWith("http") && !url.equals("false")) {
										
										item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL", url.replaceAll(" ", "%20"));
										
									}
									
								}
								
							}
							
						}
						
					} else if (eventType == XmlPullParser.END_TAG) { // Episode End
						
						// The item != null check ignores an </item> that has no matching open
						// item.
						if (xmlPullParser.getName().equalsIgnoreCase("item") && item != null) {
							
							// Episode values are cleared after use so they do not carry into the
							// next item, while the channel fallbacks stay as they are.
							if (episodeDescription != null) {
								
								item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DESCRIPTION", episodeDescription);
								
								episodeDescription = null;
								
							} else if (podcastDescription != null) {
								
								item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DESCRIPTION", podcastDescription);
								
							}
							
							if (episodeDuration != null) {
								
								item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_DURATION", episodeDuration);
								
								episodeDuration = null;
								
							}
							
							if (episodeImage != null) {
								
								item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE", episodeImage);
								
								episodeImage = null;
								
							} else if (podcastImage != null) {
								
								item.put("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE", podcastImage);
								
							}
							
							// Every closed item is added, even one without EPISODE_URL.
							podcasts.add(item);
							
							item = null;
							
						}
						
					}
					
				    eventType = xmlPullParser.next();
					
		        }
		        
			} catch (Exception e) {
				
				// Parsing errors are printed, and the partial list is returned.
				e.printStackTrace();
				
			}
			
		}
		
		return(podcasts);
		
	}
	
}
