package com.miravo.clip.library.activity;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.Ifragment.IBaseFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ClipDetailWebFragment;
import com.miravo.clip.library.fragment.ClipListFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.fragment.ProminentContentPagingFeedFragment;
import com.miravo.clip.library.fragment.SignInWebFragment;
import com.miravo.clip.library.fragment.StreamingPlayerFragment;
import com.miravo.clip.library.utility.AudioStopReason;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.mopub.mobileads.MoPubInterstitial;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("Convert2Diamond")
public class MainActivity extends BaseActivity
	implements
		AudioManager.OnAudioFocusChangeListener,
		ExoPlayer.EventListener,
		MoPubInterstitial.InterstitialAdListener,
		IClipStreamModelCallback,
		IClipStreamModelPostCallback,
		General.IFadeViewCallback,
		IFavoritesModelDeleteCallback,
		IFavoritesModelGetCallback,
		IFavoritesModelPostCallback,
		IFMRadioEventListener,
		LibraryActivity.IGeneralEditTextDialogCallback,
		IOnAirScheduleModelCallback,
		IPrerollModelCallback,
		General.ISlideViewCallback,
		ISummaryModelCallback,
		SkuDetailsResponseListener
{

	//
	//  CLASS MEMBERS
	//

	private						boolean									mClipListArtistActionEnabled		= false;
	private						boolean									mArtistListActionEnabled			= false;
	private						boolean									mClipListActionEnabled				= false;
	private						boolean									mClipListActionOverflow				= false;
	private						boolean									mSearchActionEnabled				= false;
	private						boolean									mCanAutoDismissDialog				= false;
	private						boolean									mAnnouncementsShown					= false;
	private						boolean									mStreamingPlayerVisible				= false;
	private						StreamingPlayerFragment					mStreamingFragment					= null;
	private						ArrayList<JSONObject>					mClipList							= null;
	private						boolean									mDefaultAlarm						= false;
	private						boolean									mNetworkConnectivity				= true;

	//
	//  CLASS METHODS
	//

	private void displayAnnouncements()
	{
		try { General.Log.v (); } catch (Exception e) {}

		if (!mAnnouncementsShown)
		{
			// Auto-dismiss is allowed unless a text announcement dialog is open. It is cleared
			// below when the dialog opens and set again by its OK button.
			mCanAutoDismissDialog = true;

			String	messages	= LocalModel.getMAMSAnnouncements (null);
			if (messages != null && !messages.isEmpty ())
			{
				try
				{
					JSONArray	messageArray			= new JSONArray (messages);
					for (int i = 0; i < messageArray.length (); i++)
					{
						JSONObject	message				= messageArray.getJSONObject (i);
						String		messageType			= General.getText (message, "message_type", null);
						// Entries without a message_type are skipped. They neither hide the splash
						// screen nor record an id.
						if (messageType != null)
						{
							// HIDE THE SPLASH SCREEN IF THIS MESSAGE NEEDS TO DISPLAY
							BusyView.Hide ();

							String	messageId	= General.getText (message, "id", null);
							if (messageType.equals ("TEXT"))
							{
								// TEXT
								final String	text	= General.getText (message, "text", null);
								if (text != null && !text.isEmpty ())
								{
									mCanAutoDismissDialog = false;
									onGeneralDialog (false, null, "Announcement", text, null, null, false, false, null, getResources ().getString (R.string.action_ok), new View.OnClickListener ()
									{
										@Override
										public void onClick (View v)
										{
											try { General.Log.v (); } catch (Exception e) {}
											mCanAutoDismissDialog = true;
										}
									}
									);
									// The id is recorded only after the dialog is shown. It may be
									// null if the entry has no "id".
									LocalModel.setAnnouncementsLastTextId (messageId);
								}
							}
							else if (messageType.equals ("IMAGE"))
							{
								// IMAGE
								String	imageUrl	= General.getText (message, "url", null);
								if (imageUrl != null && !imageUrl.isEmpty ())
								{
									Bundle	bundle	= new Bundle ();
									bundle.putString ("url", imageUrl);
									displayAnnouncementFragment (bundle);
									LocalModel.setAnnouncementsLastImageId (messageId);
								}
							}
						}
					}
				}
				catch (JSONException e) {try {General.Log.w (e.getMessage ());} catch (Exception f){}}
			}
			// The guard above means this always sets the flag to true, so announcements are
			// processed at most once per activity instance. This holds even when the list was
			// empty or failed to parse.
			mAnnouncementsShown = !mAnnouncementsShown;
		}
	}


	//
	// Events
	//

	@Override
	public void onBackPressed ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		// CLOSE DRAWER IF OPEN
		if (isDrawerOpen ())
			closeDrawer (true);
		// HIDE STREAMING PLAYER IF VISIBLE
		else if (mStreamingPlayerVisible)
			hideStreamingPlayerFragment ();
		// GO BACK
		else
		{
			IBaseFragment	fragment	= getCurrentFragment ();
			if (fragment != null)
			{
				// A false return means the fragment handled the back press itself. The activity
				// then does nothing more, including the default pop.
				if (!fragment.onBackPressed (false))
					return;

				// The outgoing fragment is disabled before the default back behavior pops it. Only
				// these three fragment types also drop the PIN registration.
				disableFragment (fragment);

				String	className	= fragment.getClass ().getName ();
				if	(className.equals (ProminentContentPagingFeedFragment.class.getName ()) ||
					 className.equals (FeedFragment.class.getName ()) ||
					 className.equals (ClipDetailWebFragment.class.getName ()))
				{
					unRegisterPINFragment ();
				}
			}

			// DO DEFAULT BEHAVIOR
			try { super.onBackPressed (); } catch (Exception e) {}

			// Read after the default behavior, so this is true only when this back press closed
			// the activity. In that case audio and radio are shut down.
			if (isFinishing ())
			{
				// STOP AUDIO
				shutdownAudioService (AudioStopReason.STOP_REASON_EXIT);
				// STOP RADIO
				stopRadioService ();
			}
			else
			{
				boolean				showBusyView					= false;

				IBaseFragment		currentFragment					= getCurrentFragment ();

				if (	currentFragment != null	&&
						(currentFragment.getClass ().getName ().equals (ProminentContentPagingFeedFragment.class.getName ()) ||
						 currentFragment.getClass ().getName ().equals (FeedFragment.class.getName ()) ||
						 currentFragment.getClass ().getName ().equals (PortalFragment.class.getName ()))
					)
				{
					showBusyView = true;
				}

				if (showBusyView)
				{
					BusyView.Show (this, true, null);
				}


				// Copied into a final local so the anonymous Runnable can capture it.
				final boolean	C_showBusyView	= showBusyView;
				// The current fragment is read again inside this callback, 100 ms later, rather
				// than reusing currentFragment. The busy view is hidden a further 500 ms after
				// that, about 600 ms after the press.
				new Handler ().postDelayed (new Runnable ()
				{
					@Override
					public void run ()
					{
						// NOT AUTHENTICATED: SAVE GUEST SIGN-IN STATE
						if (LocalModel.getSharedPreference ("authentication_token", null) == null)
						{
							SignInWebFragment.saveSigninState (MainActivity.this, null, "guest");

							// LOCALYTICS TAG REGISTER GUEST
							tagLocalyticsEvent (getResources ().getString (R.string.localyticsEventRegisterGuest));
						}
						enableFragment (getCurrentFragment ());

						if (C_showBusyView)
						{
							new Handler ().postDelayed (new Runnable ()
							{
								@Override
								public void run ()
								{
									BusyView.Hide ();
								}
							}, 500);
						}
					}
				}
				, 100);
			}
		}
	}

	private void registerBroadcastRecievers ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		IntentFilter filter = new IntentFilter ();
		filter.addAction ("com.miravo.audio.library.service.AudioPlayerService.ACTION_PROGRESS");
		filter.addAction ("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE");
		filter.addAction ("com.miravo.audio.library.service.AudioPlayerService.ACTION_ARTIST_SONG");
		filter.addAction ("com.miravo.audio.library.service.AudioPlayerService.ACTION_TRITON_CUE_POINT");
		filter.addAction ("com.miravo.audio.library.service.AudioPlayerService.ACTION_ERROR");
		filter.addAction (AudioManager.ACTION_HEADSET_PLUG);
		filter.addAction (ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver (mBroadcastReceiver, filter);
	}

	private void unregisterBroadcastRecievers ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		// unregisterReceiver throws if the receiver is not registered, so a second call or a call
		// before registration is ignored.
		try {unregisterReceiver (mBroadcastReceiver);} catch (Exception e) {}
	}

	private void networkConnectivityChanged ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		// Acts only when the state really changes. Repeated broadcasts with the same state do
		// nothing. Because the field starts true, a first broadcast while connected is ignored.
		if (mNetworkConnectivity != LocalModel.isNetworkConnected ())
		{
			mNetworkConnectivity = !mNetworkConnectivity;
			if (mNetworkConnectivity)
			{
				getMAMSApplication (this);

				// RE-ENABLE PLAYER
				if (mStreamingFragment != null)
					mStreamingFragment.setEnabled (true);
			}
			else
			{
				// Podcast playback keeps the player enabled when the network drops.
				if (!isPodcastStarted ())
				{
					// DISABLE THE PLAYER IF NOT PLAYING LOCAL CONTENT
					if (mStreamingFragment != null)
						mStreamingFragment.setEnabled (false);

					// STOP THE PLAYER IF IN AIRPLANE MODE UNLESS PLAYING THE DEFAULT ALARM
					if (LocalModel.isAirplaneModeOn () && !mDefaultAlarm)
					{
						// STOP PLAYING
						stopAudioService ();
					}
				}

				// REPORT NETWORK ERROR
				eventAppError ("ERROR_CODE_NETWORK", "ERROR_REASON_UNAVAILABLE");
			}
		}
	}

	/**
	 * Has side effects when offline: the streaming status is reset and the connection error dialog
	 * is shown, so callers need not show their own.
	 */
	public boolean isNetworkConnected ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		boolean	isNetworkConnected	= false;

		if (LocalModel.isNetworkConnected ())
		{
			isNetworkConnected = true;
		}
		else
		{
			updateStreamingStatus (false, false, false);
			onGeneralConnectionErrorDialog ();
		}

		return isNetworkConnected;
	}

	public void signOut ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		// Radio and audio are stopped before the session is signed out. The sign-in screen and the
		// expired-session warning come last.
		stopRadioService ();

		stopAudioService ();

		new SessionModelAdapter (null).signOut (false);

		signedOut ();

		displaySignInWebFragment (new Bundle (), false, true);

		generalWarning (getResources ().getString (R.string.general_warning_session_expired_title), getResources ().getString (R.string.general_warning_session_expired_message));
	}

	/**
	 * Clears the cached clip list, then starts a new session sign-in against the devices configure
	 * host.
	 */
	public void signedOut ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		mClipList = null;

		new SessionModelAdapter (null).signIn (resolveMAMSAppDevicesHost (getBaseContext ().getResources ().getString (R.string.mobileDevicesConfigureQuery)));
	}

	public boolean doesClipExist (String clipIdToFind)
	{
		try { General.Log.v (); } catch (Exception e) {}

		boolean	doesClipExist	= false;

		if (mClipList != null)
		{
			// Linear scan that stops at the first matching clip-id. A null list gives false.
			for (int i = 0; i < mClipList.size (); i++)
			{
				String	clipId	= General.getText (mClipList.get (i), "clip-id");
				if (clipId.equals (clipIdToFind))
				{
					doesClipExist = true;
					break;
				}
			}
		}

		return doesClipExist;
	}

	public void webviewScrolledVerticle (boolean scrolled)
	{
		try { General.Log.v (); } catch (Exception e) {}

		IBaseFragment	fragment	= getCurrentFragment ();
		if (fragment != null && fragment.getClass ().getName ().equals (ClipListFragment.class.getName ()))
		{
			ClipListFragment	clipListFragment	= (ClipListFragment) fragment;
			clipListFragment.webviewScrolledVerticle (scrolled);
		}
	}

	private JSONObject getPrimaryMaterializedClip (JSONArray materializedClips)
	{
		try { General.Log.v (); } catch (Exception e) {}

		JSONObject   primaryMaterializedClip    = null;
		// The last element is treated as the primary clip. An empty array makes getJSONObject(-1)
		// throw, which yields null.
		try { primaryMaterializedClip = materializedClips.getJSONObject (materializedClips.length () - 1); } catch (JSONException e) {}

		return primaryMaterializedClip;
	}

	/**
	 * A true result means the clip's on-click-custom-url was opened, and processClips then skips
	 * the clip detail view.
	 */
	private boolean processCustomClip (JSONObject primaryMaterializedClip)
	{
		try { General.Log.v (); } catch (Exception e) {}

		boolean	didProcess	= false;

		if (primaryMaterializedClip != null)
		{
			// CHECK FOR A CUSTOM COMMAND
			String	customURL	= General.getText (primaryMaterializedClip, "on-click-custom-url");
			didProcess = openCustomURL (StationFeedStartSource.START_SOURCE_FEED, customURL, true);
		}

		return didProcess;
	}

	/**
	 * Returns false for a null or empty URL, an unparsable command or an unrecognised command.
	 * Commands are matched by substring in this order, so one containing both "open-feed" and
	 * another keyword opens a feed.
	 */
	public boolean openCustomURL (StationFeedStartSource source, String customURL, boolean animate)
	{
		try { General.Log.v (); } catch (Exception e) {}

		if (customURL != null && customURL.length () > 0)
		{
			// Decoded once here, before the command and its arguments are parsed.
			customURL = URLDecoder.decode (customURL);

			String	customURLCommand	= Network.parseURLCommand (customURL);
			if (customURLCommand != null)
			{
				// CUSTOM FEED COMMAND?
				if (customURLCommand.contains ("open-feed"))
				{
					openCustomURLCommandCustomFeed (source, customURLCommand, customURL, animate);
					return true;
				}

				// CUSTOM ARTIST MUSIC COMMAND
				if (customURLCommand.contains ("open-artist-music-screen"))
				{
					openCustomURLCommandArtistMusic (source, customURLCommand, customURL, animate);
					return true;
				}

				// CUSTOM OPEN PODCASTS COMMAND
				if (customURLCommand.contains ("open-podcasts"))
				{
					openCustomURLCommandPodcasts (customURL);
					return true;
				}

			}
		}
		return false;
	}

	public void openCustomURLCommandCustomFeed (StationFeedStartSource source, String customURLCommand, String customURL, boolean animate)
	{
		try { General.Log.v (); } catch (Exception e) {}

		try
		{
			// STATION
			String	station		= customURLCommand.split ("/")[1];
			// ARGUMENTS
			Map<String, String>	arguments	= Network.parseAndDecodeURLArguments (customURL);
			String				launchSourceString		= arguments.get ("launch_source");
			String				feedType	= arguments.get ("feed_type");
			String				title		= arguments.get ("title");
			String				autoStart	= arguments.get ("autoplay");
			String				onlyNowPlaying		= arguments.get ("only_now_playing");
			String				streaming		= arguments.get ("streaming");
			String				playlistFeedCode	= arguments.get ("playlist_feed_code");
			String				layout		= arguments.get ("layout");
			String				themeColor	= arguments.get ("theme_color");
			String				themebackgroundColor	= arguments.get ("theme_background_color");


			// Unknown or missing launch_source values keep the source passed in by the caller.
			if (launchSourceString != null && !launchSourceString.isEmpty ())
			{
				if (launchSourceString.equals ("LOOK"))
					source = StationFeedStartSource.START_SOURCE_URL_LOOK;
				else if (launchSourceString.equals ("LISTEN_NOW_PLAYING"))
					source = StationFeedStartSource.START_SOURCE_URL_LISTEN_NOW_PLAYING;
				else if (launchSourceString.equals ("LISTEN_LOCAL"))
					source = StationFeedStartSource.START_SOURCE_URL_LISTEN_LOCAL;
				else if (launchSourceString.equals ("LISTEN_TOP_STATIONS"))
					source = StationFeedStartSource.START_SOURCE_URL_LISTEN_TOP_STATIONS;
				else if (launchSourceString.equals ("SIMILAR_ARTISTS"))
					source = StationFeedStartSource.START_SOURCE_URL_SIMILAR_ARTISTS;

			}

			Bundle	bundle	= new Bundle ();
			bundle.putSerializable ("source", source);
			bundle.putString ("station", station);

			// Only arguments present in the URL are added. Several are renamed for the fragment:
			// autoplay becomes auto_start and theme_color becomes themeColor.
			if (feedType != null)
				bundle.putString ("type", feedType);
			if (title != null)
				bundle.putString ("title", title);
			if (autoStart != null)
				bundle.putString ("auto_start", autoStart);
			if (onlyNowPlaying != null)
				bundle.putString ("only_now_playing", onlyNowPlaying);
			if (streaming != null)
				bundle.putString ("streaming", streaming);
			if (playlistFeedCode != null)
				bundle.putString ("playlist_feed_code", playlistFeedCode);
			if (layout != null)
				bundle.putString ("layout", layout);
			if (themeColor != null)
				bundle.putString ("themeColor", themeColor);
			if (themebackgroundColor != null)
				bundle.putString ("themeBackgroundColor", themebackgroundColor);

			displayProminentContentPagingFeedFragment (bundle, true, animate);
		}
		catch (Exception e)
		{
		}
	}

	public void openCustomURLCommandArtistMusic (StationFeedStartSource source, String customURLCommand, String customURL, boolean animate)
	{
		try { General.Log.v (); } catch (Exception e) {}

		try
		{
			// STATION
			String	station		= customURLCommand.split ("/")[1];

			Bundle	bundle	= new Bundle ();
			bundle.putString ("station", station);

			displayCatalogFragment (bundle);
		}
		catch (Exception e)
		{
		}
	}

	public void openCustomURLCommandOpenSite (String URL, String title, boolean openExternal, boolean allowOpenExternal)
	{
		try { General.Log.v (); } catch (Exception e) {}

		if (openExternal)
		{
			openExternalURL (URL, false);
		}
		else
		{
			Bundle	bundle	= new Bundle ();
			// Stored as the string "true" or "false", not as a boolean extra.
			bundle.putString ("open_external", String.valueOf (allowOpenExternal));
			bundle.putString ("url", URL);
			if (title != null)
				bundle.putString ("title", title);
			displayWebViewFragment (bundle);
		}
	}

	public void openCustomURLCommandPodcasts (String customURL)
	{
		try { General.Log.v (); } catch (Exception e) {}

		// ARGUMENTS
		Map<String, String>	arguments	= Network.parseAndDecodeURLArguments (customURL);
		String				title		= arguments.get ("title");
		String				categoryURL	= arguments.get ("url");
		String				backgroundColor	= arguments.get ("background_color");
		String				textColor	= arguments.get ("text_color");

		// The url argument is decoded again on top of the whole URL's decoding in openCustomURL.
		if (categoryURL != null)
			categoryURL = URLDecoder.decode (categoryURL);
		Bundle	bundle	= new Bundle ();
		if (title != null)
			bundle.putString ("title", title);
		if (categoryURL != null)
			bundle.putString ("url", categoryURL);
		if (backgroundColor != null)
			bundle.putString ("background_color", backgroundColor);
		if (textColor != null)
			bundle.putString ("text_color", textColor);

		displayPodcastCategoryFragment (bundle);
	}

	public void processClips (String clipId, JSONArray materializedClips, String showFeedCode, String feedTitle)
	{
		try { General.Log.v (); } catch (Exception e) {}

		// CHECK FOR CUSTOM CLIP
		JSONObject	primaryMaterializedClip	= getPrimaryMaterializedClip (materializedClips);
		boolean	useBuiltInPlayer	= processCustomClip (primaryMaterializedClip);

		if (!useBuiltInPlayer)
		{
			// DISPLAY THE CLIP WEB FRAGMENT
			Bundle	bundle	= new Bundle ();
			displayClipDetailWebFragment (bundle);
			// Forces the pending transaction to run, so the fragment just displayed is the current
			// one when read next.
			executePendingTransactions ();

			// CLIP WEB FRAGMENT
			IBaseFragment	fragment	= getCurrentFragment ();
			// Exact class-name match: a subclass of ClipDetailWebFragment would not receive the
			// clips.
			if (fragment != null && fragment.getClass ().getName ().equals (ClipDetailWebFragment.class.getName ()))
			{
				ClipDetailWebFragment	clipWebFragment	= (ClipDetailWebFragment) fragment;
				clipWebFragment.viewMaterializedClips (materializedClips, clipId, showFeedCode, feedTitle);
			}
		}
	}

	public void processSharedClip (String shareClipId)
	{
		try { General.Log.v (); } catch (Exception e) {}

		// DISPLAY THE CLIP WEB FRAGMENT
		Bundle	bundle	= new Bundle ();
		displayClipDetailWebFragment (bundle);
		executePendingTransactions ();

		// CLIP WEB FRAGMENT
		IBaseFragment	fragment	= getCurrentFragment ();
		if (fragment != null && fragment.getClass ().getName ().equals (ClipDetailWebFragment.class.getName ()))
		{
			ClipDetailWebFragment	clipWebFragment	= (ClipDetailWebFragment) fragment;
			clipWebFragment.viewSharedClip (shareClipId);
		}
	}

	//
	//  ACTIONS
	//

	//
	// Menu
	//

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		try { General.Log.v (); } catch (Exception e) {}

		boolean	isDrawerOpen	= isDrawerOpen ();

		// Every action needs the drawer closed. The clip list shows either the inline or the
		// overflow item, never both, and up and up-artist are mutually exclusive through the
		// artist-list flag.
		MenuItem	actionClipListArtist	= menu.findItem (R.id.action_clip_list_artist);
		actionClipListArtist.setVisible (isClipListArtistActionEnabled () && !isDrawerOpen);
		MenuItem	actionClipList	= menu.findItem (R.id.action_clip_list);
		actionClipList.setVisible (isClipListActionEnabled () && !mClipListActionOverflow && !isDrawerOpen);
		actionClipList = menu.findItem (R.id.action_clip_list_overflow);
		actionClipList.setVisible (isClipListActionEnabled () && mClipListActionOverflow && !isDrawerOpen);
		MenuItem	actionSearch	= menu.findItem (R.id.action_search);
		actionSearch.setVisible (isSearchActionEnabled () && !isDrawerOpen);
		MenuItem	actionOpenExternal	= menu.findItem (R.id.action_open_external);
		actionOpenExternal.setVisible (isOpenExternalActionEnabled () && !isDrawerOpen);
		MenuItem	actionUpArtist	= menu.findItem (R.id.action_up_artist);
		actionUpArtist.setVisible (isUpActionEnabled () && isArtistListActionEnabled () && !isDrawerOpen);
		MenuItem	actionUp		= menu.findItem (R.id.action_up);
		actionUp.setVisible (isUpActionEnabled () && !isArtistListActionEnabled () && !isDrawerOpen);
		MenuItem	outputHeadphone		= menu.findItem (R.id.action_output_radio_to_headphones);
		outputHeadphone.setVisible (isOutputRadioToHeadphonesActionEnabled () && !isDrawerOpen);
		MenuItem	outputSpeaker		= menu.findItem (R.id.action_output_radio_to_speaker);
		outputSpeaker.setVisible (isOutputRadioToSpeakerActionEnabled () && !isDrawerOpen);
		return super.onPrepareOptionsMenu (menu);
	}

	public boolean isClipListArtistActionEnabled ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		return mClipListArtistActionEnabled;
	}

	public boolean isClipListActionEnabled ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		return mClipListActionEnabled;
	}

	public void setClipListArtistActionEnabled (boolean enabled)
	{
		try { General.Log.v (); } catch (Exception e) {}

		mClipListArtistActionEnabled = enabled;

		invalidateOptionsMenu ();
	}

	/**
	 * The single-argument form also sets the artist clip-list action and always puts the clip-list
	 * action in the overflow.
	 */
	public void setClipListActionEnabled (boolean enabled)
	{
		try { General.Log.v (); } catch (Exception e) {}

		setClipListArtistActionEnabled (enabled);
		setClipListActionEnabled (enabled, true);
	}

	public void setClipListActionEnabled (boolean enabled, boolean overflow)
	{
		try { General.Log.v (); } catch (Exception e) {}

		mClipListActionEnabled = enabled;
		mClipListActionOverflow = overflow;

		invalidateOptionsMenu ();
	}

	public boolean isArtistListActionEnabled ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		return mArtistListActionEnabled;
	}

	public void setArtistListActionEnabled (boolean enabled)
	{
		try { General.Log.v (); } catch (Exception e) {}

		mArtistListActionEnabled = enabled;

		invalidateOptionsMenu ();
	}

	public boolean isSearchActionEnabled ()
	{
		try { General.Log.v (); } catch (Exception e) {}

		return mSearchActionEnabled;
	}

	public void setSearchActionEnabled (boolean enabled)
	{
		try { General.Log.v (); } catch (Exception e) {}

		mSearchActionEnabled = enabled;

		// The search flag is also passed on through setSearchSupported before the menu is rebuilt.
		setSearchSupported (enabled);

		invalidateOptionsMenu ();
	}

}
