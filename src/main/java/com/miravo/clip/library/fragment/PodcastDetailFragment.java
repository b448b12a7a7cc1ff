/*
 * Shows one podcast episode's details, taken from the fragment's argument bundle, and starts or
 * toggles its playback through the main activity. onCreateView inflates the layout and wires the
 * controls. onViewCreated then copies the bundle into fields and views and calls onEnable, which
 * sets up the action bar and starts playback when no podcast is started yet. The stream button
 * either starts the podcast from the stored fields or pauses and resumes it. The button icon and
 * mPodcastPaused change only when a player-mode preference change arrives while monitoring is on.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class PodcastDetailFragment extends BaseFragment
{
	//region Private Members

	private View mPodcastFragmentView;

	private TextView mActionBarTitle;

	private ImageView mThumbnail;
	private TextView mStreaming;
	private TextView mTitle;
	private TextView mSubtitle;
	private TextView mDescription;

	private ProgressBar mProgressBar;

	/**
	 * The fields from here through mShowURL are filled by loadPayload from matching bundle keys
	 * and passed to startPodcast. Each stays null when its key is absent.
	 */
	private String mShowID = null;

	private String mCategory = null;

	private String mFeedCode = null;

	private String mImage = null;

	/**
	 * Both colors are kept with a leading '#' so Color.parseColor can read them. Null means the
	 * layout and action bar defaults stay in place.
	 */
	private String mBackgroundColor = null;
	private String mTextColor = null;

	private String mPubDate = null;

	private String mURL = null;

	private String mShowURL = null;

	/**
	 * Starts true and is changed only by onAppPreferencesChanged. The stream button reads it to
	 * choose between resume and pause.
	 */
	private boolean mPodcastPaused = true;

	private boolean mProminentContent = false;

	//endregion

	//region Public Members

	public static PodcastDetailFragment create(final Bundle bundle)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		final PodcastDetailFragment fragment = new PodcastDetailFragment();
		fragment.setArguments(bundle);

		return fragment;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		try { General.Log.v(); } catch (Exception ex) {}

		mPodcastFragmentView = inflater.inflate( R.layout.podcast_detail_fragment, container, false );

		// Initialize Controls

		initializeControls();

		return mPodcastFragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		try { General.Log.v(); } catch (Exception ex) {}

		// Must run after onCreateView, because it writes into the views and the root view that
		// initializeControls set up.
		loadPayload();

		// Calls onEnable on first display, after loadPayload, so configureActionBar already sees
		// the category and colors.
		onEnable();
	}

	@Override
	public void onEnable()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		hideAudioPlayerBar();

		configureActionBar();

		configureNavigationMenu();

		// Acts as a tap only when no podcast is started, so this one starts at once; a podcast
		// already started is left playing or paused as it is.
		if (!getMainActivity().isPodcastStarted())
			mStreaming.performClick();

		// Lets onAppPreferencesChanged receive player-mode changes until onDisable stops the
		// monitoring.
		startMonitoringAppPreferences();
	}

	@Override
	public void onDisable()
	{
		try { General.Log.v();} catch (Exception ex) {}

		stopMonitoringAppPreferences();
	}

	private void loadPayload()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		final Bundle bundle = getArguments();

		// Without arguments, every field keeps its null default and the views keep their layout
		// text.
		if(bundle != null)
		{
			String property = bundle.getString("item");
			if(property != null && property.trim().length() > 0)
				mProminentContent = true;

			property = bundle.getString("show_id");
			if(property != null)
				mShowID = property;

			property = bundle.getString("category");
			if(property != null)
				mCategory = property;

			property = bundle.getString("feed_code");
			if(property != null)
				mFeedCode = property;

			property = bundle.getString("title");
			if(property != null)
				mTitle.setText(property);

			property = bundle.getString("subtitle");
			if(property != null)
				mSubtitle.setText(property);

			property = bundle.getString("description");
			if(property != null)
				mDescription.setText(property);

			// Unlike the other keys, this one is assigned even when it is missing. The thumbnail
			// download starts only when a value is present.
			mImage = bundle.getString("image");
			if(mImage != null)
				LocalModel.getPrivateImageManager().download(mImage, -1, -1, mThumbnail, null, null);

			property = bundle.getString("background_color");
			if(property != null && property.trim().length() > 0)
			{
				// Adds the '#' prefix when it is missing: "ff8800" becomes "#ff8800", and
				// "#ff8800" stays as it is. Color.parseColor throws IllegalArgumentException for a
				// string it cannot read.
				if(!property.contains("#"))
					property = String.format("#%s",property);

				mBackgroundColor = property;

				mPodcastFragmentView.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
			}

			property = bundle.getString("text_color");
			if(property != null && property.trim().length() > 0)
			{
				if(!property.contains("#"))
					property = String.format("#%s",property);

				mTextColor = property;

				// The text color goes to the four content views here. The action bar title gets it
				// later, in configureActionBar.
				mStreaming.setTextColor(Color.parseColor(mTextColor));
				mTitle.setTextColor(Color.parseColor(mTextColor));
				mSubtitle.setTextColor(Color.parseColor(mTextColor));
				mDescription.setTextColor(Color.parseColor(mTextColor));
			}

			property = bundle.getString("pubdate");
			if(property != null)
				mPubDate = property;

			property = bundle.getString("url");
			if(property != null)
				mURL = property;

			property = bundle.getString("show_url");
			if(property != null)
				mShowURL = property;

		}
	}

	@Override
	public boolean onBackPressed(boolean fromSoftButton)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		// Stops playback before the default back handling runs.
		getMainActivity().stopPodcast();

		return super.onBackPressed(fromSoftButton);
	}

	//endregion

	//region Private Methods

	private void initializeControls()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		mThumbnail = (ImageView)mPodcastFragmentView.findViewById(R.id.thumbnail);

		mStreaming = (TextView)mPodcastFragmentView.findViewById(R.id.stream);
		mStreaming.setTypeface(LocalModel.getClipAppTypeface());
		// The button starts with the play icon, drawn in the icon typeface.
		// onAppPreferencesChanged swaps it for the pause icon.
		mStreaming.setText(getMainActivity().getResources().getString(R.string.icon_play));
		mStreaming.setTextSize(60);
		mStreaming.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try { General.Log.v(); } catch (Exception ex) {}

				if(v.isHapticFeedbackEnabled())
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				// With no podcast started, a tap starts this one. Otherwise the progress bar shows
				// until the next player-mode change hides it, and the tap resumes or pauses
				// depending on the last reported state.
				if (!getMainActivity().isPodcastStarted())
					initializeState();
				else
				{
					mProgressBar.setVisibility(View.VISIBLE);

					if (mPodcastPaused)
						getMainActivity().resumeAudioService();
					else
						getMainActivity().pauseAudioService();
				}
			}
		});

		mTitle = (TextView)mPodcastFragmentView.findViewById(R.id.feed_title);
		mTitle.setTypeface(LocalModel.getTypeface());
		// Selecting the view lets marquee scrolling run, if the layout enables it. The same
		// applies to subtitle and description.
		mTitle.setSelected(true);

		mSubtitle = (TextView)mPodcastFragmentView.findViewById(R.id.feed_subtitle);
		mSubtitle.setTypeface(LocalModel.getTypeface());
		mSubtitle.setSelected(true);

		mDescription = (TextView)mPodcastFragmentView.findViewById(R.id.feed_description);
		mDescription.setTypeface(LocalModel.getTypeface());
		mDescription.setSelected(true);

		mProgressBar = (ProgressBar)mPodcastFragmentView.findViewById(R.id.progress_bar);
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	private void initializeState()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		mProgressBar.setVisibility(View.VISIBLE);
		// The busy view stays up until a started, resumed or retrying mode arrives in
		// onAppPreferencesChanged.
		BusyView.Show(getMainActivity(), true, null);
		// Title and subtitle are read back from the text views, so they carry the bundle values
		// set in loadPayload, or the layout text when those keys were missing.
		getMainActivity().startPodcast(mURL, mShowURL, mShowID, mCategory, mFeedCode, String.valueOf(mTitle.getText()), String.valueOf(mSubtitle.getText()), mPubDate, mImage);
	}

	//endregion

	//region BaseFragment Overrides

	@Override
	protected void onAppPreferencesChanged(final String key, String value)
	{
		try { General.Log.v(); } catch (Exception ex) {}

		// Only the audio player's mode key is handled. Any other preference key is ignored.
		if(key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE"))
		{
			mProgressBar.setVisibility(View.INVISIBLE);

			// Started, resumed and retrying all count as playing. Any other mode value marks
			// playback as paused and restores the play icon.
			if (value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") || value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED") || value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING"))
			{
				mPodcastPaused = false;

				mStreaming.setText(getMainActivity().getResources().getString(R.string.icon_pause));

				if(BusyView.isShowing())
					BusyView.Hide();
			}
			else
			{
				mPodcastPaused = true;

				mStreaming.setText(getMainActivity().getResources().getString(R.string.icon_play));
			}
		}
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

	//region Action Bar Support

	@Override
	protected void configureActionBar()
	{
		super.configureActionBar();

		try { General.Log.v(); } catch (Exception ex) {}

		getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		// White is the default background. The payload background color replaces it below when one
		// was supplied.
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));

		getActionbar().setCustomView(R.layout.podcast_action_bar);
		mActionBarTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
		mActionBarTitle.setTypeface(LocalModel.getTypefaceBold());

		// Falls back to the fixed title "Podcasts" when the bundle had no category.
		if(mCategory != null)
			mActionBarTitle.setText(mCategory);
		else
			mActionBarTitle.setText("Podcasts");

		mActionBarTitle.setSelected(true);

		if(mBackgroundColor != null)
		{
			getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(mBackgroundColor)));
			mActionBarTitle.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
		}

		if(mTextColor != null)
			mActionBarTitle.setTextColor(Color.parseColor(mTextColor));

		// Turns off the activity's other actions while this screen is shown.
		getMainActivity().setClipListActionEnabled(false);

		getMainActivity().setSearchActionEnabled(false);

		getMainActivity().setOpenExternalActionEnabled(false);

		getMainActivity().setUpActionEnabled(false);
		getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
		getMainActivity().setOutputRadioToSpeakerActionEnabled(false);

		getActionbar().show();
	}

	@Override
	protected void configureNavigationMenu()
	{
		try { General.Log.v(); } catch (Exception ex) {}

		// An empty list is passed, so this screen contributes no navigation items.
		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();

		getMainActivity().configureNavigationMenu(menuDrawerItems);
	}

	//endregion

	//endregion
}
