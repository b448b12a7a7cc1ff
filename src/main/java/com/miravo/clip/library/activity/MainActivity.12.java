package com.miravo.clip.library.activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.AudioPlayerBarFragment;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.WebPollingFragment;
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
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.PrerollModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.radioadapters.IFMRadioEventListener;
import com.miravo.radioadapters.IFmRadioAdapter;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.mopub.mobileads.MoPubInterstitial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
		AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener,
		MoPubInterstitial.InterstitialAdListener, IClipStreamModelCallback,
		IClipStreamModelPostCallback, General.IFadeViewCallback,
		IFavoritesModelDeleteCallback, IFavoritesModelGetCallback,
		IFavoritesModelPostCallback, IFMRadioEventListener,
		LibraryActivity.IGeneralEditTextDialogCallback,
		IOnAirScheduleModelCallback, IPrerollModelCallback,
		General.ISlideViewCallback, ISummaryModelCallback,
		SkuDetailsResponseListener {
	private WebPollingFragment mWebPollingFragment = null;
	private AudioPlayerBarFragment mAudioPlayerBarFragment = null;

	private boolean mInterstitialPlaying = false;

	private BaseFragment mPINBaseFragment = null;
	private String mPINUniqueID = null;
	private String mPINClipID = null;
	private String mPINPlaylistID = null;
	private String mPINAudioType = null;
	private String mPINURL = null;

	/*
	 * Video Player Methods, Classes & Properties
	 */
	private SimpleExoPlayer mVideoPlayer = null;

	public boolean startVideoPlayer(JSONObject stationJSON) {
		boolean result = false;

		// Returns false, with the current player left running, when the station is null, audio
		// focus is refused or there is no video_stream_url.
		if (stationJSON != null) {
			// Acquire audio focus
			if (requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
				// Resolve video stream URL
				String videoStreamURL = General.getText(stationJSON,
						"video_stream_url");

				if (!TextUtils.isEmpty(videoStreamURL)) {
					// When a fragment is already streaming, its player bar is hidden before video
					// begins.
					if (isFragmentStreaming()) {
						hideAudioPlayerBarFragment();
						onStreamingButtonPressed(true);
					}

					// Stop current playing station
					stopVideoPlayer();

					// Initialize SimpleExoPlayer
					TrackSelection.Factory adaptiveTrackSelection = new AdaptiveTrackSelection.Factory(
							new DefaultBandwidthMeter());
					TrackSelector trackSelector = new DefaultTrackSelector(
							adaptiveTrackSelection);
					SimpleExoPlayer player = ExoPlayerFactory
							.newSimpleInstance(LocalModel.getContext(),
									trackSelector);
					player.setPlayWhenReady(true);

					// Produces DataSource instances
					DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
							LocalModel.getContext(), Util.getUserAgent(
									LocalModel.getContext(), getResources()
											.getString(com.miravo.audio.library.R.string.app_name)),
							new DefaultBandwidthMeter());

					// Build the media source for the stream type
					MediaSource mediaSource = null;
					// A case-insensitive ".m3u8" suffix selects HLS. A URL with a query string
					// after it goes to the extractor path.
					if (videoStreamURL.toLowerCase().endsWith("m3u8")) {
						// This is the MediaSource representing the media to be
						// played
						mediaSource = new HlsMediaSource(
								Uri.parse(videoStreamURL), dataSourceFactory,
								null, null);
					} else {
						ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

						mediaSource = new ExtractorMediaSource(
								Uri.parse(videoStreamURL), dataSourceFactory,
								extractorsFactory, null, null);
					}

					// Prepare SimpleExoPlayer
					setVideoPlayer(player);
					player.prepare(mediaSource);

					result = true;
				}
			}
		}

		return result;
	}

	public boolean stopVideoPlayer() {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		boolean result = false;

		// Safe to call repeatedly. Returns true only when a player existed. The listener is
		// removed before release so the released player sends no more callbacks.
		if (mVideoPlayer != null) {
			mVideoPlayer.removeListener(this);
			mVideoPlayer.stop();
			mVideoPlayer.release();
			mVideoPlayer = null;

			LocalModel.setCurrentStreamingVideoStationCode(null);

			result = true;
		}

		return result;
	}

	public SimpleExoPlayer getVideoPlayer() {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		return mVideoPlayer;
	}

	public void setVideoPlayer(SimpleExoPlayer newVideoPlayer) {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		mVideoPlayer = newVideoPlayer;
		// newVideoPlayer must be non-null.
		mVideoPlayer.addListener(this);
	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {
	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups,
			TrackSelectionArray trackSelections) {
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		// STATE_READY can fire more than once, for example after rebuffering, and each time
		// re-records the station code. With no current station, or a station without feed_code,
		// playback is treated as failed.
		if (playbackState == ExoPlayer.STATE_READY) {
			JSONObject currentStationJSON = LibraryFragment
					.resolveCurrentStationJSON();
			if (currentStationJSON != null) {
				String streamingStationCode = General.getText(
						currentStationJSON, "feed_code", null);
				
				if(streamingStationCode!=null)
				{
					LocalModel
						.setCurrentStreamingVideoStationCode(streamingStationCode);
				
					// Show audio player bar in portrait orientation
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// Show audio player bar
						displayAudioPlayerBarFragment();
					}
					
					return;
				}
			}
			
			// onPlayerError accepts a null error. It shows the dialog and stops the player.
			onPlayerError(null);
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		// Show error message
		final AlertDialog alertDialog;

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alertDialog = alert.create();
		alertDialog.setMessage("Unable to play video.");
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources()
				.getString(R.string.action_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();

		// The message view exists only after show(), so gravity is set afterwards.
		TextView messageText = (TextView) alertDialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

		// Stop playing video
		stopVideoPlayer();
		BusyView.Hide();
	}

	@Override
	public void onPositionDiscontinuity() {
	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
	}

	/*
	 * Warning Dialog Methods
	 */
	public void networkWarning(String title, String message,
			boolean networkRetryable) {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		alertDialog(title, message, R.drawable.warning, networkRetryable, 0);
	}

	public void generalWarning(String title, String message) {
		try {
			General.Log.w();
		} catch (Exception e) {
		}

		alertDialog(title, message, R.drawable.warning, false, 0);
	}

	/*
	 * Feed Expiration Methods
	 */
	public void onFeedExpiringSoon(int tag, Long timeLeft) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Optimize Radio Streaming with Feed Code
				IFmRadioAdapter service = getRadioServiceAdapter();
				// While the radio service runs, the clip stream is queried for the radio station
				// code rather than the current streaming station.
				if (service != null && service.getIsStarted()) {
					getClipStream(LocalModel.getRadioStationCode());
				} else {
					getClipStream();
				}
			}
		}, timeLeft);
	}

	public void onFeedExpired(String[] feedCodes) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Optimize Radio Streaming with Feed Code
		IFmRadioAdapter service = getRadioServiceAdapter();
		if (service != null && service.getIsStarted()) {
			getClipStream(LocalModel.getRadioStationCode());
		} else {
			getClipStream();
		}
	}

	/*
	 * IClipStreamModelCallback Interface Methods & Related
	 */
	protected void getClipStream() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		getClipStream(LibraryFragment.resolveCurrentStreamingStationCode());
	}

	protected void getClipStream(String feedCode) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Without network the request is skipped and no callback follows.
		if (LocalModel.isNetworkAvailable()) {
			ClipStreamModelAdapter adapter = new ClipStreamModelAdapter(this);

			adapter.get(LibraryActivity
					.resolveMAMSAppContentHost(getResources().getString(
							R.string.mobileStreamQuery)), feedCode, "",
					String.valueOf(false), String.valueOf(false));
		}
	}

	@Override
	public void onClipStreamResult(String code, String result,
			boolean showFeedback) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Results flagged showFeedback are ignored.
		if (result != null && !showFeedback) {
			try {
				// Update Clips
				JSONArray clipsJSON = (new JSONObject(result))
						.getJSONArray("chits");
				JSONObject nowPlayingJSON = null;

				// The first clip flagged now_playing or default_now_playing wins. Only the text
				// "true", in any case, sets a flag.
				for (int i = 0; i < clipsJSON.length(); i++) {
					JSONObject clipJSON = clipsJSON.getJSONObject(i);

					if (clipJSON != null) {
						boolean nowPlaying = Boolean
								.valueOf(General.getText(clipJSON,
										"now_playing", "false"));
						boolean nowPlayingDefault = Boolean
								.valueOf(General.getText(clipJSON,
										"default_now_playing", "false"));

						if (nowPlaying || nowPlayingDefault) {
							nowPlayingJSON = clipJSON;
							break;
						}
					}
				}

				// Download Now Playing
				if (nowPlayingJSON != null && mPINURL == null) {
					String nowPlayingSong = General.getText(nowPlayingJSON,
							"clip-title");
					String nowPlayingArtist = General.getText(nowPlayingJSON,
							"clip-subtitle");
					String nowPlayingImage = General.getText(nowPlayingJSON,
							"thumbnail-image");

					// Refresh Audio Player Bar Metadata
					setArtistSong(nowPlayingArtist, nowPlayingSong,
							nowPlayingImage);

					// Start now playing refresh automatically
					mWebPollingFragment.startMonitoringExpiringSoon(
							LibraryFragment.resolveCurrentStationJSON(),
							nowPlayingJSON);
				} else {
					// Refresh Audio Player Bar Metadata
					if (mPINURL == null) {
						// Go back to station tile image
						JSONObject currentStationJSON = LibraryFragment
								.resolveCurrentStationJSON(code);
						refreshAudioService("Now Playing",
								General.getText(currentStationJSON,
										"tile_url"));
						mAudioPlayerBarFragment.initializeArtistSong(true);
					}
				}
			} catch (JSONException e) {
				try {
					General.Log.w(e.getMessage());
				} catch (Exception e2) {
				}
			}
		}
	}

	@Override
	public void onClipStreamException(Exception exception) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}
	}

	/*
	 * IClipStreamModelPostCallback Interface Methods
	 */
	@Override
	public void onClipStreamPostResult(String context, JSONObject result) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		try {
			// An empty result, or one without url, clears all Play It Now state so later clip
			// stream results may update metadata again.
			if (result == null || result.length() <= 0
					|| General.getText(result, "url", null) == null) {
				mPINBaseFragment = null;
				mPINURL = null;
				mPINUniqueID = null;
				mPINClipID = null;
				mPINPlaylistID = null;
				mPINAudioType = null;

				onGeneralErrorDialog(getResources().getString(
						R.string.general_sorry_title), getResources()
						.getString(R.string.general_warning_song_error_message));
				BusyView.Hide();
			} else {
				// context is the clip's JSON text. If it does not parse, the oops dialog is shown
				// instead.
				JSONObject clibJSON = new JSONObject(context);
				String nowPlayingSong = General.getText(clibJSON, "clip-title");
				String nowPlayingArtist = General.getText(clibJSON,
						"clip-subtitle");

				// Start Play It Now
				startPIN(result, LibraryFragment.resolveCurrentStationName(),
						nowPlayingSong, nowPlayingArtist,
						FeedFragment.resolveArtistSong(nowPlayingSong,
								nowPlayingArtist),
						General.getText(clibJSON, "thumbnail-image"));
			}
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception e2) {
			}

			onGeneralErrorDialog(
					getResources().getString(R.string.general_oops_title),
					getResources().getString(R.string.general_oops_message));
			BusyView.Hide();
		}
	}

	@Override
	public void onClipStreamPostException(Exception exception) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}
	}

	/*
	 * Pre-roll Methods, Classes & Properties
	 */
	private boolean mAlarmIntent = false;

	protected boolean getPreroll() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		boolean result = false;

		// Returns true only when a request was sent. The answer arrives in onPrerollResult or
		// onPrerollException. Alarm-started playback never requests a pre-roll.
		if (LocalModel.isNetworkAvailable()
				&& LibraryFragment.resolveCurrentStreamingStationPrerollEnabled()
				&& !mAlarmIntent) {
			PrerollModelAdapter adapter = new PrerollModelAdapter(this);

			adapter.get(LibraryActivity
					.resolveMAMSAppContentHost(getResources().getString(
							R.string.mobilePrerollQuery)),
					LocalModel.getCurrentStreamingStationCode());

			result = true;
		}

		return result;
	}

	/*
	 * IPrerollModelCallback Interface Methods & Related
	 */
	@Override
	public void onPrerollResult(String result) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		// In car UI mode the pre-roll result is ignored and audio is not started from here.
		if (!isCarUIMode(getBaseContext())) {
			if (result == null) {
				startAudioService();
			} else {
				try {
					// Fetch pre-rolls
					JSONObject prerollJSON = new JSONObject(result);
					// A missing pre_rolls array yields null, so no MP4 is found and the
					// interstitial path is taken.
					JSONArray prerolls = fetchPrerolls(prerollJSON);

					// Fetch pre-roll MP4 video; else fetch interstitial ad
					JSONObject mp4Preroll = fetchMP4Preroll(prerolls);
					if (mp4Preroll == null) {
						showInterstitialAd(prerollJSON);
					} else {
						// Start pre-roll activity
						Intent intent = new Intent(this, PrerollActivity.class);

						// PrerollActivity receives a single pre_roll object (the first MP4 entry)
						// in place of the pre_rolls array.
						prerollJSON.remove("pre_rolls");
						prerollJSON.put("pre_roll", mp4Preroll);
						intent.putExtra("preroll", prerollJSON.toString());

						// Request code 1. mInterstitialPlaying stays true until
						// onPrerollActivityResult clears it.
						startActivityForResult(intent, 1);
						mInterstitialPlaying = true;
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	private void onPrerollActivityResult(int resultCode, Intent data) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		mInterstitialPlaying = false;

		// With no extras there is nothing to report, so audio just starts.
		if (data == null || data.getExtras() == null) {
			startAudioService();
		} else {
			String mp4PrerollAdID = data.getExtras().getString("ad_id");
			String mp4PrerollProvider = data.getExtras().getString(
					"stream_provider");
			String mp4PrerollClickThroughURL = data.getExtras().getString(
					"click_through_url");

			final String finalStationCode = LocalModel
					.getCurrentStreamingStationCode();

			// Resolve result codes
			if (resultCode == 1) // Posted directly from PrerollActivity, pre
									// click-through
			{
				// Start audio player
				startAudioService();
				// Save event play
				eventPrerollPlayed(finalStationCode, mp4PrerollProvider,
						mp4PrerollAdID, true);
			} else if (resultCode == 0) // Posted directly from PrerollActivity,
										// pre click-through
			{
				boolean completed = false;

				// Save event complete
				try {
					// A missing or unparseable "completed" extra counts as not completed, since
					// Boolean.valueOf(null) is false.
					completed = Boolean.valueOf(data.getExtras().getString(
							"completed"));
				} catch (Exception e) {
				}

				if (completed) {
					// Start audio player
					startAudioService();
				} else {
					// Stop audio player
					audioServiceStopped(false);
					// Shouldn't show the play button
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							LocalModel
									.setCurrentStreamingStationCode(finalStationCode);

							LocalModel
									.setSharedPreference(
											"com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE",
											"com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED");
						}
					}, 1000);
				}

				// Save event expired
				eventPrerollPlayed(finalStationCode, mp4PrerollProvider,
						mp4PrerollAdID, completed);
			} else if (resultCode == 3) // Posted directly from PrerollActivity,
										// exception
			{
				// Start audio player
				startAudioService();
				// Save event complete
				eventPrerollPlayed(finalStationCode, mp4PrerollProvider,
						mp4PrerollAdID, false);
			} else if (resultCode == 2) // Posted directly from PrerollActivity,
										// post click-through
			{
				BusyView.Hide();

				// Start audio player
				startAudioService();

				// Save event click-through
				eventPrerollClickThrough(finalStationCode, mp4PrerollProvider,
						mp4PrerollAdID, mp4PrerollClickThroughURL);

				// Open click-through URL in the web view fragment
				final String clickThrouURL = mp4PrerollClickThroughURL;
				// A zero delay still defers the web view until this result handling has returned.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putString("url", clickThrouURL);
						displayWebViewFragment(bundle);
					}
				}, 0);
			}
		}
	}

	private JSONArray fetchPrerolls(JSONObject preroll) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		JSONArray result = null;

		if (preroll != null) {
			try {
				result = preroll.getJSONArray("pre_rolls");
			} catch (JSONException je) {
			}
		}

		return result;
	}

	/**
	 * Returns the first entry whose format is MP4, compared in upper case so "mp4" also matches.
	 * Returns null for a null or empty array.
	 */
	private JSONObject fetchMP4Preroll(JSONArray prerolls) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		JSONObject result = null;

		if (prerolls != null) {
			try {
				for (int i = 0; i < prerolls.length(); i++) {
					if (fetchPrerollFormat(prerolls.getJSONObject(i), "MP4")) {
						result = prerolls.getJSONObject(i);
						break;
					}
				}
			} catch (JSONException je) {
			}
		}

		return result;
	}

	private boolean fetchPrerollFormat(JSONObject preroll, String format) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		boolean result = false;

		if (preroll != null) {
			String currentFormat = General.getText(preroll, "format", null);

			if ((currentFormat != null)
					&& (currentFormat.toUpperCase().equals(format))) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public void onPrerollException(Exception je) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		// A failed pre-roll request still starts audio.
		startAudioService();
	}

	/*
	 * Interstitial Methods, Classes & Properties
	 */
	private int mInterstitialProviderIndex = -1;
	private JSONObject mInterstitialProviders = null;
	private JSONObject mInterstitial = null;
	private String mInterstitialProvider = null;
	private String mInterstitialFeedCode = null;
	private String mInterstitialAdUnitId = null;
	private String mInterstitialKeywords = null;

	private void initializeInterstitial() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		mInterstitialPlaying = false;
		mInterstitialProviderIndex = -1;
		mInterstitialProviders = null;
		mInterstitial = null;
		mInterstitialProvider = null;
		mInterstitialFeedCode = null;
		mInterstitialAdUnitId = null;
		mInterstitialKeywords = null;
	}

	private void initializeInterstitialProviders() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Initialize interstitials
		initializePublisherInterstitial();
		initializeMoPubInterstitial();
	}

	private void showInterstitialAd(JSONObject preroll) {
		try {
			General.Log.e();
		} catch (Exception e) {
		}

		if (preroll != null) {
			try {
				// Traverse interstitial ad providers
				if (mInterstitialProviders == null) {
					mInterstitialProviders = preroll;
					mInterstitial = new JSONObject(preroll.toString());
					mInterstitial.remove("fallback_providers");
				} else {
					JSONArray interstitialFallbackProviders = mInterstitialProviders
							.getJSONArray("fallback_providers");

					// Pre-increment: the index starts at -1, so the first fallback call reads
					// entry 0. Each later call moves one step further. When the index runs past
					// the end, mInterstitial becomes null and the code falls through to starting
					// audio. initializeInterstitial resets the index to -1.
					if (interstitialFallbackProviders.length() > ++mInterstitialProviderIndex) {
						mInterstitial = interstitialFallbackProviders
								.getJSONObject(mInterstitialProviderIndex);

						// A fallback entry without its own feed_code takes the primary's
						// feed_code.
						if (!mInterstitial.has("feed_code")) {
							mInterstitial.put("feed_code",
									mInterstitialProviders
											.getString("feed_code"));
						}
					} else {
						mInterstitial = null;
					}
				}

				// Show interstitial ad
				if (mInterstitial != null) {
					// Fetch interstitial properties
					mInterstitialProvider = General.getText(mInterstitial,
							"interstitial_ad_provider");

					if (!TextUtils.isEmpty(mInterstitialProvider)) {
						// A provider other than GOOGLE_DFP or MOPUB gets no image attempt. It
						// drops through to starting audio.
						if (mInterstitialProvider.equals("GOOGLE_DFP")) {
							loadPublisherInterstitial();
							return;
						} else if (mInterstitialProvider.equals("MOPUB")) {
							loadMoPubInterstitial();
							return;
						}
					}
					// Image interstitial when no ad provider is given
					else {
						// getString throws when image_url is absent. The catch below then routes
						// to starting audio.
						String interstitialImageURL = mInterstitial
								.getString("image_url");

						if (!TextUtils.isEmpty(interstitialImageURL)) {
							loadImageInterstitial();
							return;
						}
					}
				}
			} catch (Exception e) {
			}
		}

		// Enable interstitials
		if (mInterstitialPlaying) {
			BusyView.Hide();
		}
		initializeInterstitialProviders();

		// Start the audio service
		startAudioService();
	}

	private void restartInterstitialStream() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Avoids stacking a second busy view.
		if (!BusyView.isShowing()) {
			BusyView.Show(this, true, null);
		}

		// Runs on the main looper. If audio is already streaming, only the busy view is cleared.
		// Otherwise the busy view is cleared too when prepareToStartAudioService refuses.
		new Handler(getBaseContext().getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						if (isServiceStreaming()) {
							BusyView.Hide();
						} else if (prepareToStartAudioService(null)) {
							startAudioService();
						} else {
							BusyView.Hide();
						}
					}
				});
	}
}
