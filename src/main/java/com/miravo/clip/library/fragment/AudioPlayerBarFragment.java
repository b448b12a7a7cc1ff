/*
 * Shows a playback bar for the current station: a play/stop glyph, station name, thumbnail,
 * dismiss glyph, and a seek row with elapsed and remaining text. onCreateView inflates the layout,
 * then wires controls and their default state, and onViewCreated starts preference monitoring.
 * Player and station changes arrive as key/value pairs in onAppPreferencesChanged, which
 * dispatches to playerStarted, playerStopped or playerDone and redraws the glyph.
 * mCurrentStreamingStationJSON is the shared state: set when playback starts, cleared on dismiss,
 * and read by the click handlers, the thumbnail and the title code. Tags on mStreaming and
 * mDurationSeek carry one-shot flags between the start path, playerStarted, playerStopped and
 * setAudioProgress.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IAudioPlayerBarFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class AudioPlayerBarFragment extends BaseFragment implements
		IAudioPlayerBarFragment, IImageDownloaderCallback, View.OnTouchListener
{
	/**
	 * Tag on mStreaming meaning playerStarted should resolve the station JSON again; playerStarted
	 * always puts this tag back after it runs.
	 */
	private static final String STREAM_NEW = "STREAM_NEW";
	/**
	 * Tag set when a stream is started from this bar, so the next playerStarted keeps the JSON
	 * already chosen instead of resolving a new one.
	 */
	private static final String STREAM_LAST = "STREAM_LAST";
	private RelativeLayout mBar;
	private ImageView mStationThumbnail;
	private TextView mStreaming;
	private TextView mArtist;
	private TextView mSong;
	private TextView mDismiss;
	private RelativeLayout mDurationSeek;
	private SeekBar mDurationSeekBar;
	private TextView mDurationSeekElapsed;
	private TextView mDurationSeekRemaining;
	private ProgressBar mProgressBar;
	/**
	 * Set by the BACKGROUND player mode and cleared in playerStopped; while true, the next STARTED
	 * event only flips it in playerFromBackground instead of running playerStarted.
	 */
	private boolean mFromBackground = false;
	/**
	 * Set by the RETRYING player mode so the STARTED event that follows a retry does not run
	 * playerStarted again; cleared by STARTED, STOPPED, DONE and dismiss.
	 */
	private boolean mWasRetrying = false;
	/**
	 * Station the bar shows; null means no station, which isCurrentlyActive reports and which
	 * disables the thumbnail click and radio stop path.
	 */
	private JSONObject mCurrentStreamingStationJSON = null;
	/**
	 * These five station fields are filled in playerStarted and playerStopped and passed to
	 * onActionView when the thumbnail is tapped.
	 */
	private String mStationType;
	private String mStationCode;
	private String mStationTheme;
	private String mStationThemeColor;
	private String mStationThemeBackgroundColor;
	/**
	 * Time of the ACTION_DOWN on the seek bar, used with the coordinates below to tell a tap from
	 * a drag in onTouch.
	 */
	private long startClickTime;
	/**
	 * In milliseconds, compared against the difference of two Calendar times.
	 */
	private final int MAX_CLICK_DURATION = 400;
	/**
	 * Compared against the absolute x and y movement in touch coordinates; both must be below it
	 * for a tap.
	 */
	private final int MAX_CLICK_DISTANCE = 5;
	private float x1, y1, x2, y2, dx, dy;
	/**
	 * Mirrors the last audioServicePaused or audioServiceResumed call and picks whether a seek-bar
	 * tap resumes or pauses.
	 */
	private boolean mAudioPaused = false;

	private View mAudioFragmentView;

	/**
	 * Create audio player bar fragment.
	 * 
	 * @param arguments
	 *            Fragment arguments bundle.
	 * @return Instance of audio player bar fragment.
	 */
	public static AudioPlayerBarFragment create(Bundle arguments)
	{
		try
		{
			// Logging is wrapped so that any exception it throws is swallowed and never stops the
			// method; the same pattern repeats throughout.
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		AudioPlayerBarFragment audioBarFragment = new AudioPlayerBarFragment();
		// Arguments go through setArguments so the framework can hand them back if it recreates
		// the fragment.
		audioBarFragment.setArguments(arguments);

		return audioBarFragment;
	}

	/**
	 * Override the default implementation to inflate the fragment's view.
	 * 
	 * @param inflater
	 *            Layout inflater.
	 * @param container
	 *            View group container.
	 * @param savedInstanceState
	 *            Saved instance state bundle.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		mAudioFragmentView = inflater.inflate(
				R.layout.audio_player_bar_fragment, container, false);

		// initializeControls must run before initializeState, since the latter sets listeners and
		// text on the views found here.
		initializeControls();
		initializeState();

		return mAudioFragmentView;
	}

	/**
	 * Override the default implementation to handle view created logic.
	 * 
	 * @param view
	 *            View that was created.
	 * @param savedInstanceState
	 *            Saved instance state bundle.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Monitoring starts only after the view exists, because the preference handler changes
		// views found in initializeControls.
		onEnable();
	}

	/**
	 * Override the default implementation to handle after fragment creation
	 * logic.
	 */
	@Override
	public void onEnable()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Paired with stopMonitoringAppPreferences in onDisable.
		startMonitoringAppPreferences();
	}

	/**
	 * Override the default implementation to handle before fragment destruction
	 * logic.
	 */
	@Override
	public void onDisable()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		stopMonitoringAppPreferences();
	}

	/**
	 * Find and initalize all of the audio player bar control references.
	 */
	private void initializeControls()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		mBar = (RelativeLayout) mAudioFragmentView.findViewById(R.id.bar);

		mProgressBar = (ProgressBar) mAudioFragmentView
				.findViewById(R.id.progress_bar);

		// The spinner stays hidden until a start is in progress; it then replaces the streaming
		// glyph.
		mProgressBar.setVisibility(View.INVISIBLE);

		mStreaming = (TextView) mAudioFragmentView.findViewById(R.id.stream);

		mStreaming.setTypeface(LocalModel.getClipAppTypeface());

		// Default size; initializeState and the preference handler resize it to 35 or 40 depending
		// on the glyph style.
		mStreaming.setTextSize(35);

		mSong = (TextView) mAudioFragmentView.findViewById(R.id.song);

		mSong.setTypeface(LocalModel.getTypefaceBold());
		// Selected state is what lets a TextView scroll as a marquee when the layout asks for
		// marquee ellipsizing; the artist view gets the same.
		mSong.setSelected(true);

		mArtist = (TextView) mAudioFragmentView.findViewById(R.id.artist);

		mArtist.setTypeface(LocalModel.getTypeface());
		mArtist.setSelected(true);

		mStationThumbnail = (ImageView) mAudioFragmentView
				.findViewById(R.id.station_thumbnail);

		// Hidden until the image downloader calls onShouldImageBeShown.
		mStationThumbnail.setVisibility(View.INVISIBLE);

		mDismiss = (TextView) mAudioFragmentView.findViewById(R.id.dismiss);

		mDismiss.setTypeface(LocalModel.getClipAppTypeface());

		mDismiss.setTextSize(30);

		mDurationSeek = (RelativeLayout) mAudioFragmentView
				.findViewById(R.id.duration_seek);

		// Hidden until setAudioProgress reports buffered data.
		mDurationSeek.setVisibility(View.GONE);

		mDurationSeekBar = (SeekBar) mAudioFragmentView
				.findViewById(R.id.duration_seek_bar);

		// Touches on the seek bar reach onTouch first, which decides between pause/resume and
		// seek.
		mDurationSeekBar.setOnTouchListener(this);

		// With a max of 100, progress from setAudioProgress and the value sent by onTouch to
		// seekAudioService are in the range 0 to 100.
		mDurationSeekBar.setMax(100);

		mDurationSeekElapsed = (TextView) mAudioFragmentView
				.findViewById(R.id.duration_seek_elapsed_text);

		mDurationSeekRemaining = (TextView) mAudioFragmentView
				.findViewById(R.id.duration_seek_remaining_text);
	}

	/**
	 * Initialize audio player bar's default state.
	 */
	private void initializeState()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Only logs; giving the bar a listener makes it clickable, so taps on its background are
		// consumed by the bar.
		View.OnClickListener defaultPressedListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					General.Log.v();
				}
				catch (Exception e)
				{
				}
			}
		};

		View.OnClickListener streamingButtonPressedListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					General.Log.v();
				}
				catch (Exception e)
				{
				}

				streamingButtonPressed(v);
			}
		};

		View.OnClickListener stationThumbnailPressedListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					General.Log.v();
				}
				catch (Exception e)
				{
				}

				// Opening the station needs the station fields, so taps do nothing while no
				// station JSON is held.
				if (mCurrentStreamingStationJSON != null)
					getMainActivity().onActionView(
							StationFeedStartSource.START_SOURCE_MORE_STATIONS,
							mStationType, mStationCode, mStationTheme,
							mStationThemeColor, mStationThemeBackgroundColor);
			}
		};

		View.OnClickListener dismissButtonPressedListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					General.Log.v();
				}
				catch (Exception e)
				{
				}

				// Haptic feedback is best effort: a failure is only logged as a warning and the
				// dismiss still runs.
				try
				{
					if (v.isHapticFeedbackEnabled())
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
				catch (Exception e)
				{
					try
					{
						General.Log.w(e.getMessage());
					}
					catch (Exception e2)
					{
					}
				}

				onDismissButtonPressed();
			}
		};

		mBar.setOnClickListener(defaultPressedListener);

		// Two glyph styles: with radio support and isPINStarted false, size 40, a -15 left margin
		// and the stream icons; otherwise size 35, a -10 margin and the big icons. The initial
		// choice of stop or play comes from isFragmentStreaming.
		if (getMainActivity().isRadioSupported()
				&& !getMainActivity().isPINStarted())
		{
			mStreaming.setTextSize(40);
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mStreaming
					.getLayoutParams();
			marginParams.setMargins(-15, 0, 0, 0);
			// Changing the margin fields in place does not trigger a layout pass on its own, so
			// requestLayout is needed for the new margin to apply.
			mStreaming.requestLayout();
			mStreaming
					.setText(getMainActivity().isFragmentStreaming() ? getMainActivity()
							.getResources().getString(
									R.string.icon_stop_stream) : getMainActivity()
							.getResources().getString(R.string.icon_play_stream));
		}
		else
		{
			mStreaming.setTextSize(35);
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mStreaming
					.getLayoutParams();
			marginParams.setMargins(-10, 0, 0, 0);
			mStreaming.requestLayout();
			mStreaming
					.setText(getMainActivity().isFragmentStreaming() ? getMainActivity()
							.getResources().getString(R.string.icon_stop_big) : getMainActivity()
							.getResources().getString(R.string.icon_play_big));
		}

		mStreaming.setOnClickListener(streamingButtonPressedListener);

		// Tapping the song or artist text toggles streaming the same way as the glyph.
		mSong.setOnClickListener(streamingButtonPressedListener);

		mArtist.setOnClickListener(streamingButtonPressedListener);

		mStationThumbnail.setOnClickListener(stationThumbnailPressedListener);

		mDismiss.setText(getMainActivity().getResources().getString(
				R.string.icon_close));

		mDismiss.setOnClickListener(dismissButtonPressedListener);
	}

	/**
	 * Process the streaming button pressed event.
	 * 
	 * @param v
	 *            View that was pressed.
	 */
	@SuppressWarnings("deprecation")
	private void streamingButtonPressed(View v)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		try
		{
			if (v.isHapticFeedbackEnabled())
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		catch (Exception e)
		{
			try
			{
				General.Log.w(e.getMessage());
			}
			catch (Exception e2)
			{
			}
		}

		onStreamingButtonPressed();
	}

	/**
	 * Handle the streaming button pressed system message.
	 */
	private void onStreamingButtonPressed()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Three cases: radio on with a station held presses radio button 0; otherwise, only with a
		// network, an open video player is stopped, or else playback is started or stopped.
		if (getMainActivity().isRadioPoweredOn()
				&& mCurrentStreamingStationJSON != null)
		{
			getMainActivity().onRadioButtonPressed(0);
		}
		else if (getMainActivity().isNetworkConnected())
		{
			if (getMainActivity().getVideoPlayer() != null)
			{
				getMainActivity().stopVideoPlayer();
			}
			else
			{
				String savedFeedStationCode = null;

				if (mCurrentStreamingStationJSON != null)
				{
					// Busy view and spinner replace the glyph while a start is attempted.
					BusyView.Show(getMainActivity(), true, null);

					mProgressBar.setVisibility(View.VISIBLE);

					mStreaming.setVisibility(View.INVISIBLE);

					// When the video player starts, the method returns with the busy state still
					// up; the delayed BusyView.Hide in playerStarted or audioServiceError clears
					// it.
					if (getMainActivity().startVideoPlayer(
							mCurrentStreamingStationJSON))
						return;

					// If the service is already streaming, the call below stops it, so the busy
					// state is undone at once.
					if (getMainActivity().isServiceStreaming())
					{
						BusyView.Hide();

						mProgressBar.setVisibility(View.INVISIBLE);

						mStreaming.setVisibility(View.VISIBLE);
					}
				}

				// Start path: the feed station code is swapped to the station's parent_feed only
				// for the activity call below. Example: saved code A, parent_feed B; the activity
				// runs with B, then A is put back. A saved code of null is not restored.
				if (!getMainActivity().isServiceStreaming()
						&& mCurrentStreamingStationJSON != null)
				{
					BusyView.Show(getMainActivity(), true, null);

					mProgressBar.setVisibility(View.VISIBLE);

					mStreaming.setVisibility(View.INVISIBLE);

					savedFeedStationCode = LocalModel.getFeedStationCode();

					LocalModel.setFeedStationCode(General.getText(
							mCurrentStreamingStationJSON, "parent_feed", null));

					initializeArtistSong(true);

					// Marks this start as coming from the bar, so playerStarted keeps this JSON.
					mStreaming.setTag(STREAM_LAST);
				}

				// Called even when no station is held, in which case null is passed.
				getMainActivity().onStreamingButtonPressed(true,
						mCurrentStreamingStationJSON);

				if (savedFeedStationCode != null)
					LocalModel.setFeedStationCode(savedFeedStationCode);
			}
		}
	}

	/**
	 * Handle the dismiss button pressed system message.
	 */
	private void onDismissButtonPressed()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// The bar is hidden first; each stop action below is posted 250 ms later on a Handler tied
		// to the calling thread's looper.
		getMainActivity().hideAudioPlayerBarFragment();

		if (getMainActivity().isServiceStreaming())
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					getMainActivity().onStreamingButtonPressed(true);
				}
			}, 250);
		}

		if (getMainActivity().isRadioPoweredOn())
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					getMainActivity().onRadioButtonPressed(0);
				}
			}, 250);
		}

		if (getMainActivity().getVideoPlayer() != null)
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					getMainActivity().stopVideoPlayer();
				}
			}, 250);
		}

		// Cleared right away, so clicks and the delayed tasks see no station.
		mCurrentStreamingStationJSON = null;

		mWasRetrying = false;

		// Title and thumbnail are redrawn 250 ms later, after the JSON has been cleared, so they
		// redraw from the cleared state.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				initializeArtistSong(false);

				initializeStationThumbnail();
			}
		}, 250);
	}

	/**
	 * Process app preference changed broadcast messages.
	 * 
	 * @param key
	 *            Preference key (setting name).
	 * @param value
	 *            Preference value (setting value).
	 */
	@SuppressWarnings("deprecation")
	protected void onAppPreferencesChanged(String key, String value)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Player mode values: BACKGROUND marks the flag and returns without redrawing the glyph;
		// STARTED may return early; STOPPED and DONE stop; RETRYING only sets the retry flag.
		// Example: RETRYING then STARTED sets the flag, then skips playerStarted and clears it.
		if (key
				.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE"))
		{
			if (value
					.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_BACKGROUND"))
			{
				playerToBackground();

				return;
			}
			else if (value
					.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED"))
			{
				// A STARTED after BACKGROUND flips mFromBackground back to false and returns, so
				// only the next STARTED runs playerStarted.
				if (mFromBackground)
				{
					playerFromBackground();
					return;
				}

				// While a podcast is started, STARTED is ignored, and the glyph is not redrawn
				// either.
				if (!getMainActivity().isPodcastStarted())
				{
					if (!mWasRetrying)
						playerStarted();

					mWasRetrying = false;
				}
				else
				{
					return;
				}
			}
			else if (value
					.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED"))
			{
				playerStopped();

				mWasRetrying = false;
			}
			else if (value
					.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE"))
			{
				playerDone();

				mWasRetrying = false;
			}
			else if (value
					.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING"))
			{
				mWasRetrying = true;
			}

			// Same glyph styles as initializeState, but the stop or play icon follows
			// isServiceStreaming.
			if (getMainActivity().isRadioSupported()
					&& !getMainActivity().isPINStarted())
			{
				mStreaming.setTextSize(40);
				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mStreaming
						.getLayoutParams();
				marginParams.setMargins(-15, 0, 0, 0);
				mStreaming.requestLayout();
				mStreaming
						.setText(getMainActivity().isServiceStreaming() ? getMainActivity()
								.getResources().getString(
										R.string.icon_stop_stream)
								: getMainActivity().getResources().getString(
										R.string.icon_play_stream));
			}
			else
			{
				mStreaming.setTextSize(35);
				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mStreaming
						.getLayoutParams();
				marginParams.setMargins(-10, 0, 0, 0);
				mStreaming.requestLayout();
				mStreaming
						.setText(getMainActivity().isServiceStreaming() ? getMainActivity()
								.getResources().getString(
										R.string.icon_stop_big)
								: getMainActivity().getResources().getString(
										R.string.icon_play_big));
			}
		}
		else if (key.equals("LibraryActivity.RADIO_STATION_CODE"))
		{
			if (value != null)
			{
				playerStarted();
			}
			else
			{
				playerStopped();
			}

			if (getMainActivity().isRadioSupported()
					&& !getMainActivity().isPINStarted())
			{
				mStreaming.setTextSize(40);
				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mStreaming
						.getLayoutParams();
				marginParams.setMargins(-15, 0, 0, 0);
				mStreaming.requestLayout();
				mStreaming
						.setText(getMainActivity().isRadioPoweredOn() ? getMainActivity()
								.getResources().getString(
										R.string.icon_stop_broadcast)
								: getMainActivity().getResources().getString(
										R.string.icon_play_broadcast));
			}
			else
			{
				mStreaming.setTextSize(35);
				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mStreaming
						.getLayoutParams();
				marginParams.setMargins(-10, 0, 0, 0);
				mStreaming.requestLayout();
				mStreaming
						.setText(getMainActivity().isRadioPoweredOn() ? getMainActivity()
								.getResources().getString(R.string.icon_stop_big)
								: getMainActivity().getResources().getString(
										R.string.icon_play_big));
			}
		}
		else if (key.equals("LibraryActivity.CURRENT_STREAMING_V_STATION_CODE"))
		{
			if (value != null)
			{
				playerStarted();
			}
			else
			{
				playerStopped();
			}

			if (getMainActivity().isRadioSupported()
					&& !getMainActivity().isPINStarted())
			{
				mStreaming.setTextSize(40);
				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mStreaming
						.getLayoutParams();
				marginParams.setMargins(-15, 0, 0, 0);
				mStreaming.requestLayout();
				mStreaming
						.setText(getMainActivity().isRadioPoweredOn() ? getMainActivity()
								.getResources().getString(
										R.string.icon_stop_broadcast)
								: getMainActivity().getResources().getString(
										R.string.icon_play_broadcast));
			}
			else
			{
				mStreaming.setTextSize(35);
				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mStreaming
						.getLayoutParams();
				marginParams.setMargins(-10, 0, 0, 0);
				mStreaming.requestLayout();
				mStreaming
						.setText((value != null) ? getMainActivity()
								.getResources().getString(R.string.icon_stop_big)
								: getMainActivity().getResources().getString(
										R.string.icon_play_big));
			}
		}
	}

	/**
	 * Handle app going from back to fore grounds.
	 */
	private void playerFromBackground()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Flips the flag rather than clearing it, so the result depends on its value at the time
		// of the call.
		mFromBackground = !mFromBackground;
	}

	/**
	 * Handle app going from fore to back grounds.
	 */
	private void playerToBackground()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		mFromBackground = true;
	}

	/**
	 * Handle audio player started system message.
	 */
	private void playerStarted()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Does nothing at all while a podcast is started, not even clearing the busy view.
		if (!getMainActivity().isPodcastStarted())
		{
			String streamingTag = (String) mStreaming.getTag();

			// A null tag or STREAM_NEW re-resolves the station; STREAM_LAST keeps the JSON chosen
			// by onStreamingButtonPressed and only resets the indicators below.
			if (streamingTag == null || streamingTag.equals(STREAM_NEW))
			{
				boolean isStationFeed = false;

				// With the radio on, the station comes from resolveCurrentStationJSON and its code
				// from feed_code.
				if (getMainActivity().isRadioPoweredOn())
				{
					mCurrentStreamingStationJSON = resolveCurrentStationJSON();

					mStationType = General.getText(mCurrentStreamingStationJSON,
							"feed_type", null);

					mStationCode = General.getText(mCurrentStreamingStationJSON,
							"feed_code", null);
				}
				else
				{
					mCurrentStreamingStationJSON = resolveCurrentStreamingStationJSON();

					mStationType = General.getText(mCurrentStreamingStationJSON,
							"feed_type", null);

					// For feed_type STATION the code prefers parent_feed and falls back to
					// feed_code.
					isStationFeed = (mStationType != null) ? mStationType
							.equals("STATION") : false;

					if (isStationFeed)
					{
						mStationCode = General.getText(
								mCurrentStreamingStationJSON, "parent_feed",
								null);

						if (mStationCode == null)
							mStationCode = General.getText(
									mCurrentStreamingStationJSON, "feed_code",
									null);
					}
					else
					{
						mStationCode = General.getText(
								mCurrentStreamingStationJSON, "feed_code", null);

						// For other feed types with a feed_code, the code is stored as the feed
						// menu station code and the held JSON is replaced by
						// resolveStationMenuJSON; without a feed_code the streaming JSON is kept.
						if (mStationCode != null)
						{
							LocalModel.setFeedMenuStationCode(mStationCode);

							mCurrentStreamingStationJSON = resolveStationMenuJSON();
						}
					}
				}

				// Theme fields are read from whichever JSON ended up held, which can be the menu
				// JSON from above.
				mStationTheme = General.getText(mCurrentStreamingStationJSON,
						"layout", null);

				mStationThemeColor = General.getText(
						mCurrentStreamingStationJSON, "theme_color", null);

				mStationThemeBackgroundColor = General.getText(
						mCurrentStreamingStationJSON, "theme_background_color",
						null);

				initializeStationThumbnail();

				initializeArtistSong(true);

			}

			// Reset so the next start resolves the station again unless the bar starts it.
			mStreaming.setTag(STREAM_NEW);

			mProgressBar.setVisibility(View.INVISIBLE);

			mStreaming.setVisibility(View.VISIBLE);

			// Busy view is hidden 750 ms after the start was handled.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					BusyView.Hide();
				}
			}, 750);
		}
	}

	/**
	 * Handle audio player stopped system message.
	 */
	private void playerStopped()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Tag 1 makes setAudioProgress skip one reveal of the seek row after a stop.
		mDurationSeek.setVisibility(View.GONE);

		mDurationSeek.setTag(1);

		mFromBackground = false;

		// Lets the activity react to the bar's size change from the hidden seek row.
		getMainActivity().audioPlayerBarVisibilityChanged();

		if (mCurrentStreamingStationJSON != null)
		{
			String videoURL = General.getText(mCurrentStreamingStationJSON, "video_stream_url", null);
			String streamURL = General.getText(mCurrentStreamingStationJSON, "stream_url", null);

			// A station with a video or stream URL stays shown in stopped state: title and
			// thumbnail are refreshed and station fields recomputed, preferring parent_feed over
			// feed_code whatever the feed type.
			if (!TextUtils.isEmpty(videoURL) || !TextUtils.isEmpty(streamURL))
			{
				initializeStationThumbnail();

				initializeArtistSong(false);

				mStationType = General.getText(mCurrentStreamingStationJSON,
						"feed_type", null);

				mStationCode = General.getText(mCurrentStreamingStationJSON,
						"parent_feed", null);

				if (mStationCode == null)
					mStationCode = General.getText(mCurrentStreamingStationJSON,
							"feed_code", null);

				mStationTheme = General.getText(mCurrentStreamingStationJSON,
						"layout", null);

				mStationThemeColor = General.getText(
						mCurrentStreamingStationJSON, "theme_color", null);

				mStationThemeBackgroundColor = General.getText(
						mCurrentStreamingStationJSON, "theme_background_color",
						null);

				mProgressBar.setVisibility(View.INVISIBLE);

				mStreaming.setVisibility(View.VISIBLE);

				// Video stations keep the bar; stations with only a stream URL, with neither URL,
				// or no station at all fall through to a dismiss 500 ms later.
				if (!TextUtils.isEmpty(videoURL))
					return;
			}
		}

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				onDismissButtonPressed();
			}
		}, 500);
	}

	/**
	 * Handle audio player done system message.
	 */
	private void playerDone()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Done is handled exactly as a stop.
		playerStopped();
	}

	/**
	 * Initialize the current streaming station thumbnail.
	 */
	private void initializeStationThumbnail()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Hidden until the download callback reveals it, so a stale image is not shown while
		// loading.
		mStationThumbnail.setVisibility(View.INVISIBLE);

		// A missing layout counts as classic; basic and basic_featured use small_logo_url, any
		// other layout uses tile_url.
		String layout = General.getText(mCurrentStreamingStationJSON, "layout",
				"classic");

		String thumbnail;

		Boolean isPinnedStation = layout.equals("basic")
				|| layout.equals("basic_featured");

		if (isPinnedStation)
			thumbnail = General.getText(mCurrentStreamingStationJSON,
					"small_logo_url", null);
		else
			thumbnail = General.getText(mCurrentStreamingStationJSON,
					"tile_url", null);

		if (thumbnail == null || thumbnail.isEmpty())
		{
			// No URL clears the image, and the view stays hidden.
			mStationThumbnail.setImageBitmap(null);
		}
		else
		{
			// This fragment is the callback, so onShouldImageBeShown makes the view visible.
			LocalModel.getSharedImageManager().download(thumbnail, -1, -1,
					mStationThumbnail, null, this);
		}
	}

	/**
	 * Downloads the given URL into the thumbnail without hiding it first; null or empty leaves the
	 * current image and visibility as they are.
	 */
	public void initializeStationThumbnail(String thumbnail)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		if (thumbnail == null || thumbnail.isEmpty())
		{
		}
		else
		{
			LocalModel.getSharedImageManager().download(thumbnail, -1, -1,
					mStationThumbnail, null, this);
		}
	}

	public void pressStationThumbnail()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Runs the thumbnail click listener, so it opens the station only while station JSON is
		// held.
		mStationThumbnail.performClick();
	}

	/**
	 * Initialize the current streaming station artist and song.
	 */
	public void initializeArtistSong(boolean isStreamStarting)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Artist is always empty here, so setArtistSong hides the artist line and only the station
		// name shows.
		String artist = "";
		String song = null;

		// For the DJ app type the name comes from LibraryFragment's station menu JSON, otherwise
		// from the held station JSON.
		if (LocalModel.getMAMSAppType("STATION").equals("DJ"))
			song = General.getText(LibraryFragment.resolveStationMenuJSON(),
					"name");
		else
			song = General.getText(mCurrentStreamingStationJSON, "name", null);

		if (song != null && !song.isEmpty())
			setArtistSong(artist, song);
		else
			setArtistSong(artist, "");

		// When a stream is starting, a pinned station (layout basic or basic_featured) from
		// resolveCurrentStationJSON overrides the title, but only with a non-empty name.
		if (isStreamStarting)
		{
			JSONObject station = resolveCurrentStationJSON();

			if (station != null)
			{
				String layout = General.getText(station, "layout", "classic");

				Boolean isPinnedStation = layout.equals("basic")
						|| layout.equals("basic_featured");

				if (isPinnedStation)
				{
					song = General.getText(station, "name", null);

					if (song != null && !song.isEmpty())
						setArtistSong(artist, song);
				}
			}
		}
	}

	public boolean isCurrentlyActive()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// True while a station JSON is held, which playerStarted sets and dismiss clears.
		return mCurrentStreamingStationJSON != null;
	}

	public boolean isDurationSeekVisible()
	{
		return (mDurationSeek.getVisibility() == View.VISIBLE);
	}

	public void setArtistSong(String artist, String song)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Each line is hidden when its text is null or empty. Example: ("", "Morning Show") hides
		// the artist and shows the song.
		mArtist.setVisibility((artist == null || artist.length() == 0) ? View.GONE
				: View.VISIBLE);

		mSong.setVisibility((song == null || song.length() == 0) ? View.GONE
				: View.VISIBLE);

		mArtist.setText((artist == null || artist.length() == 0) ? ""
				: artist);

		mSong.setText((song == null || song.length() == 0) ? "" : song);
	}

	public void setAudioProgress(String elapsedText, int progress,
			int buffered, String remainingText)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// The row is revealed only by an update with buffered greater than 0 while it is hidden.
		// After a stop the tag is 1: the first such update resets it to 0 and stays hidden, and
		// the second reveals it and notifies the activity. An unset tag reveals at once.
		if (mDurationSeek.getVisibility() == View.GONE && buffered > 0)
		{
			Integer tag = (Integer) mDurationSeek.getTag();

			// A tag of 1 means the player was just stopped; skip showing once.
			if (tag != null && tag == 1)
			{
				mDurationSeek.setTag(0);
			}
			else
			{
				mDurationSeek.setVisibility(View.VISIBLE);

				getMainActivity().audioPlayerBarVisibilityChanged();
			}
		}

		mDurationSeekElapsed.setText(elapsedText);

		mDurationSeekRemaining.setText(remainingText);

		// Progress is expected in 0 to 100 to match the max set in initializeControls.
		mDurationSeekBar.setProgress(progress);
	}

	@SuppressWarnings("deprecation")
	public void audioServicePaused()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// While paused the thumb shows the play icon, and while playing the pause icon; bounds are
		// set to the drawable's intrinsic size before it becomes the thumb.
		mAudioPaused = true;

		Drawable dr = getResources().getDrawable(R.drawable.ic_media_play);
		dr.setBounds(new Rect(0, 0, dr.getIntrinsicWidth(), dr
				.getIntrinsicHeight()));

		mDurationSeekBar.setThumb(dr);
		mDurationSeekBar.setThumbOffset(30);
	}

	@SuppressWarnings("deprecation")
	public void audioServiceResumed()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Clearing the flag makes the next seek-bar tap pause.
		mAudioPaused = false;

		Drawable dr = getResources().getDrawable(R.drawable.ic_media_pause);
		dr.setBounds(new Rect(0, 0, dr.getIntrinsicWidth(), dr
				.getIntrinsicHeight()));

		mDurationSeekBar.setThumb(dr);
		mDurationSeekBar.setThumbOffset(30);
	}

	public void startPlaying()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Same path as pressing the streaming glyph, but without haptic feedback.
		onStreamingButtonPressed();
	}

	public void audioServiceError()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Restores the glyph and clears the busy view; the station JSON is kept, so another press
		// can try again.
		mProgressBar.setVisibility(View.INVISIBLE);

		mStreaming.setVisibility(View.VISIBLE);

		BusyView.Hide();
	}

	@Override
	public boolean onShouldImageBeShown(ImageView imageView, Bitmap image)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Reveals the thumbnail hidden by initializeStationThumbnail; returning true lets the
		// downloaded image be shown.
		mStationThumbnail.setVisibility(View.VISIBLE);

		return true;
	}

	@Override
	public void onImageCached(Uri uri, Bitmap image)
	{
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// Only the seek bar, and only while isPINStarted is true, is handled; everything else
		// returns false so the SeekBar keeps its normal touch handling.
		if (v == mDurationSeekBar)
		{
			if (getMainActivity().isPINStarted())
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
				{
					startClickTime = Calendar.getInstance().getTimeInMillis();
					x1 = event.getX();
					y1 = event.getY();
					break;
				}

				case MotionEvent.ACTION_UP:
				{
					long clickDuration = Calendar.getInstance()
							.getTimeInMillis() - startClickTime;
					x2 = event.getX();
					y2 = event.getY();
					dx = x2 - x1;
					dy = y2 - y1;

					// A short tap toggles pause/resume; a drag seeks.
					if (clickDuration < MAX_CLICK_DURATION
							&& Math.abs(dx) < MAX_CLICK_DISTANCE
							&& Math.abs(dy) < MAX_CLICK_DISTANCE)
					{
						if (mAudioPaused)
							getMainActivity().resumeAudioService();
						else
							getMainActivity().pauseAudioService();

						return true;
					}
					else
					{
						// A drag seeks to the bar's progress, in 0 to 100, and then returns false
						// so the SeekBar still handles the event.
						getMainActivity().seekAudioService(
								mDurationSeekBar.getProgress());
					}
					break;
				}
				}
			}
		}
		return false;
	}

	/**
	 * Process network available system message.
	 */
	@Override
	protected void onNetworkAvailable()
	{
	}

	/**
	 * Process network unavailable system message.
	 */
	@Override
	protected void onNetworkUnvailable()
	{
	}

	/**
	 * Create and configure the navigation menu.
	 */
	@Override
	protected void configureNavigationMenu()
	{
		try
		{
			General.Log.v();
		}
		catch (Exception e)
		{
		}

		// An empty list is passed, so this fragment adds no menu items of its own.
		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

		getMainActivity().configureNavigationMenu(menuDrawerItems);
	}
}
