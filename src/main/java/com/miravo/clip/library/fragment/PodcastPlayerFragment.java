/*
 * Shows a podcast player bar whose state is pushed in by the main activity through the
 * IPodcastPlayerFragment callbacks, and whose controls send seek, pause, resume, skip and stop
 * back. The podcast_app string resource decides whether the dismiss/title row and the skip/play
 * row are shown and wired. Otherwise only position, seek bar and duration are reset.
 * initializeState runs once the views exist and again on audioServiceInitialized to clear the
 * display. mPodcastPaused is set only by the pause and resume callbacks and is read by the play
 * button and isAudioServicePaused.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IPodcastPlayerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class PodcastPlayerFragment extends BaseFragment implements IPodcastPlayerFragment, View.OnTouchListener
{
	//region Private Members

	private View mPodcastFragmentView;

	private View mTopRow;

	private TextView mDismiss;
	private TextView mTitle;

	private TextView mPodcastPositionText;
	private SeekBar mPodcastSeekBar;
	private TextView mPodcastDurationText;

	private View mBottomRow;

	private TextView mSkipBack30Seconds;
	private TextView mPlay;
	private TextView mSkipForward30Seconds;

	private boolean mPodcastPaused = false;

	/**
	 * Boolean.valueOf gives true only for the string "true", ignoring case. Any other value, or a
	 * failed lookup, leaves it false.
	 */
	private boolean mPodcastApp = false;

	//endregion

	//region Public Members

	public static PodcastPlayerFragment create(final Bundle bundle)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		final PodcastPlayerFragment fragment = new PodcastPlayerFragment();

		fragment.setArguments(bundle);

		return fragment;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		try { General.Log.v(); } catch (Exception ex) {}

		mPodcastFragmentView = inflater.inflate( R.layout.podcast_player_fragment, container, false );

		try
		{
			mPodcastApp = Boolean.valueOf(getResources().getString(R.string.podcast_app));
		}
		catch (Exception ex)
		{
		}

		// Initialize Controls

		initializeControls();

		// Runs after initializeControls because it writes into the views found there.
		initializeState();

		return mPodcastFragmentView;
	}

	@Override
	public void onEnable()
	{
		try { General.Log.v(); } catch (Exception ex) {}
	}

	@Override
	public void onDisable()
	{
		try { General.Log.v();} catch (Exception ex) {}
	}

	@Override
	public boolean onBackPressed(boolean fromSoftButton)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		getMainActivity().stopPodcast();

		return super.onBackPressed(fromSoftButton);
	}

	//endregion

	//region Private Methods

	private void initializeControls()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		mTopRow = mPodcastFragmentView.findViewById(R.id.top_row);

		mDismiss = (TextView)mPodcastFragmentView.findViewById(R.id.dismiss);
		mDismiss.setTypeface(LocalModel.getClipAppTypeface());
		mDismiss.setTextSize(20);

		mTitle = (TextView)mPodcastFragmentView.findViewById(R.id.title);
		mTitle.setTypeface(LocalModel.getTypeface());
		mTitle.setSelected(true);
		mTitle.setTextSize(12);

		mPodcastPositionText = (TextView)mPodcastFragmentView.findViewById(R.id.podcast_position_text);

		mPodcastSeekBar = (SeekBar)mPodcastFragmentView.findViewById(R.id.podcast_seek_bar);
		// Touch events reach onTouch, which turns a finished drag into a seek.
		mPodcastSeekBar.setOnTouchListener(this);
		// Progress values from audioServiceProgress and the value sent to seekAudioService both
		// use this 0–100 scale.
		mPodcastSeekBar.setMax(100);

		mPodcastDurationText = (TextView)mPodcastFragmentView.findViewById(R.id.podcast_duration_text);

		mBottomRow = mPodcastFragmentView.findViewById(R.id.bottom_row);

		mSkipBack30Seconds = (TextView)mPodcastFragmentView.findViewById(R.id.skip_back_30_seconds);
		mSkipBack30Seconds.setTypeface(LocalModel.getClipAppTypeface());
		mSkipBack30Seconds.setTextSize(30);

		mPlay = (TextView)mPodcastFragmentView.findViewById(R.id.play);
		mPlay.setTypeface(LocalModel.getClipAppTypeface());
		mPlay.setTextSize(35);

		mSkipForward30Seconds = (TextView)mPodcastFragmentView.findViewById(R.id.skip_forward_30_seconds);
		mSkipForward30Seconds.setTypeface(LocalModel.getClipAppTypeface());
		mSkipForward30Seconds.setTextSize(30);
	}

	private void initializeState()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		if(mPodcastApp)
		{
			mTopRow.setVisibility(View.VISIBLE);

			mDismiss.setText(getMainActivity().getResources().getString(R.string.icon_cancel_circle));
			mDismiss.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						General.Log.v();
					}
					catch (Exception ex)
					{
					}

					// Playback stops at once. The whole player view is hidden 500 ms later by a
					// Handler on the thread that handled the click.
					getMainActivity().stopPodcast();

					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							mPodcastFragmentView.setVisibility(View.INVISIBLE);
						}
					}, 500);
				}
			});

			// Cleared here; audioServiceResumed fills it with the playing title.
			mTitle.setText("");
		}


		mPodcastPositionText.setText("");

		mPodcastSeekBar.setProgress(0);
		// Resetting secondary progress to 0 lets audioServiceProgress raise it again for the new
		// podcast.
		mPodcastSeekBar.setSecondaryProgress(0);

		mPodcastDurationText.setText("");

		if(mPodcastApp)
		{
			mBottomRow.setVisibility(View.VISIBLE);

			mSkipBack30Seconds.setText(getMainActivity().getResources().getString(R.string.icon_30_seconds_back));
			mSkipBack30Seconds.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						General.Log.v();
					}
					catch (Exception ex)
					{
					}

					// Seeks 30 seconds back from the current position. The forward button below
					// passes +30.
					getMainActivity().seekAudioServiceSeconds(-30);
				}
			});

			mPlay.setVisibility(View.VISIBLE);
			// Starts with the play arrow. audioServicePaused and audioServiceResumed swap the icon
			// later.
			mPlay.setText(getResources().getString(R.string.icon_right_arrow));
			mPlay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						General.Log.v();
					}
					catch (Exception ex)
					{
					}

					// The icon is not changed here. It changes only when the service reports back
					// through audioServicePaused or audioServiceResumed.
					if (mPodcastPaused)
						getMainActivity().resumeAudioService();
					else
						getMainActivity().pauseAudioService();
				}
			});

			mSkipForward30Seconds.setText(getMainActivity().getResources().getString(R.string.icon_30_seconds_forward));
			mSkipForward30Seconds.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						General.Log.v();
					}
					catch (Exception ex)
					{
					}

					getMainActivity().seekAudioServiceSeconds(30);
				}
			});
		}




	}

	//endregion

	//region BaseFragment Overrides

	@Override
	protected void onAppPreferencesChanged(final String key, String value)
	{
	}

	@Override
	protected void onNetworkAvailable()
	{
	}

	@Override
	protected void onNetworkUnvailable()
	{

	}

	//endregion

	//region BaseFragment Portrait Mode Overrides

	@Override
	protected void configureNavigationMenu()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

		getMainActivity().configureNavigationMenu(menuDrawerItems);
	}

	//endregion

	//region OnTouchListener Overrides

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		try
		{
			General.Log.v();
		}
		catch (Exception ex)
		{
		}

		// If the seekbar was touched and a podcast has been started
		if (view == mPodcastSeekBar && getMainActivity().isPodcastStarted())
		{
			switch (motionEvent.getAction())
			{
				// Seek to the released position
				case MotionEvent.ACTION_UP:
					// Seeks to the progress the bar holds when the finger lifts, which earlier
					// move events have already updated.
					getMainActivity().seekAudioService(mPodcastSeekBar.getProgress());
					break;
			}
		}

		// Returning false lets the SeekBar handle every event itself, so the thumb still follows
		// the drag.
		return false;
	}

	//endregion

	//region IPodcastPlayerFragment Methods

	@Override
	public boolean isAudioServicePaused()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		return mPodcastPaused;
	}

	@Override
	public void audioServicePaused()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		mPodcastPaused = true;
		mPlay.setText(getResources().getString(R.string.icon_right_arrow));
	}

	@Override
	public void audioServiceResumed(String title)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		mPodcastPaused = false;
		// A null title is shown as empty text.
		mTitle.setText(title == null ? "" : title);
		mPlay.setText(getResources().getString(R.string.icon_pause_3));
	}

	@Override
	public void audioServiceInitialized()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		// Clears position, seek bar and duration before a new podcast reports progress.
		initializeState();
	}

	@Override
	public void audioServiceProgress(String position, String progress, String secondary_progress, String duration)
	{
		try { General.Log.v(String.format("Position: %s Progress: %s Secondary Progress: %s Duration: %s", position, progress, secondary_progress, duration)); } catch (Exception ex) {}

		mPodcastPositionText.setText(position);

		// The progress strings must hold integers, because Integer.valueOf throws
		// NumberFormatException otherwise.
		mPodcastSeekBar.setProgress(Integer.valueOf(progress));
		// Secondary progress only grows: with 40 shown, an incoming 35 keeps 40 and an incoming 60
		// sets 60. Only initializeState lowers it, back to 0.
		if (mPodcastSeekBar.getSecondaryProgress() < Integer.valueOf(secondary_progress))
			mPodcastSeekBar.setSecondaryProgress(Integer.valueOf(secondary_progress));

		mPodcastDurationText.setText(duration);
	}

	//endregion
}
