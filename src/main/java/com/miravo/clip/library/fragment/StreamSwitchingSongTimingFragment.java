/*
 * Lets the user choose how much of each song plays by moving a start marker and an end marker
 * along nine ticks separated by eight bars. Two offsets from 1 to 7 hold the marker positions.
 * Arrow taps step them one at a time, and three preset buttons jump to 1/1, 2/2 or 4/4, resizing
 * ticks and bars directly. Each change ends in update(), which recolors the arrows, picks a
 * description and, unless suspended, stores both offsets in LocalModel and reports them to the
 * main activity as percentages. onEnable() resets to 1/1 and replays the stored offsets with
 * updates suspended.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;

/**
 * The views and the offsets must stay in step. The start marker is the wide tick at index start
 * offset, and the end marker is the wide tick at index 10 minus end offset. Bars before the start
 * or after the end are short, and the rest are tall. For example, 2/3 widens tick02 and tick07,
 * shortens bar01, bar07 and bar08, and leaves bars 02 to 06 tall.
 */
public class StreamSwitchingSongTimingFragment extends BaseFragment {

    /**
     * True while onEnable() replays stored offsets. During that time update() only redraws the
     * arrows and description, so the replay's intermediate steps are neither written to LocalModel
     * nor reported.
     */
    private boolean mSuspendUpdates = false;
    /**
     * Start marker position, from 1 (tick01, the song start) to 7 (tick07). The start arrows step
     * it by one and the presets set it directly, and start plus end never exceeds 8.
     */
    private int mSongStartOffset = 1;
    /**
     * End marker position counted from the right, from 1 (tick09, the song end) to 7 (tick03). The
     * marker sits on tick 10 minus this value.
     */
    private int mSongEndOffset = 1;
    /**
     * Fallback passed to LocalModel when no start offset is stored; 1 puts the marker at the very
     * start.
     */
    public static final int SONG_START_OFFSET_DEFAULT = 1;
    public static final int SONG_END_OFFSET_DEFAULT = 1;

    private View mView;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mStartMore;
    private TextView mStart;
    private TextView mStartLess;
    /**
     * Ticks 01 to 09 are the marker slots: the two marker ticks are widened to 8dp and the others
     * kept at 1dp.
     */
    private View mTick01;
    /**
     * Bars 01 to 08 lie between consecutive ticks. Bars inside the chosen range are 35dp tall, and
     * those cut off at either end are 10dp.
     */
    private View mBar01;
    private View mTick02;
    private View mBar02;
    private View mTick03;
    private View mBar03;
    private View mTick04;
    private View mBar04;
    private View mTick05;
    private View mBar05;
    private View mTick06;
    private View mBar06;
    private View mTick07;
    private View mBar07;
    private View mTick08;
    private View mBar08;
    private View mTick09;
    private TextView mEndMore;
    private TextView mEnd;
    private TextView mEndLess;
    private TextView mPresets;
    private TextView mButtonFullSong;
    private TextView mButtonContinuousPlayback;
    private TextView mButtonMedley;

	public StreamSwitchingSongTimingFragment () {
		super();
	}

    //region Creation

    public static StreamSwitchingSongTimingFragment create(Bundle arguments) {
        // Builds a new fragment with the given bundle attached as its arguments.
        StreamSwitchingSongTimingFragment fragment;

        fragment = new StreamSwitchingSongTimingFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false: the container only supplies layout params, and the returned view
        // becomes the fragment's root.
        this.mView = inflater.inflate(R.layout.stream_switching_song_timing_fragment, container, false);

        // Must run after mView is set, since every lookup goes through it; it also reads strings
        // and colors through getMainActivity().
        initializeControls();

        return this.mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs once the view hierarchy exists, so the replay in onEnable() can resize the ticks
        // and bars looked up in initializeControls().
        onEnable();
    }

    //endregion

    //region Preferences

    @Override
    protected void onAppPreferencesChanged(String key, String value) {

    }

    //endregion

    //region Controls

    private void initializeControls() {
        // All (Title)
        this.mTitle = (TextView) this.mView.findViewById(R.id.title);
        this.mTitle.setTypeface(LocalModel.getTypefaceBold());

        // All (Description)
        this.mDescription = (TextView) this.mView.findViewById(R.id.description);
        this.mDescription.setTypeface(LocalModel.getTypeface());

        // All (Start More)
        this.mStartMore = (TextView) this.mView.findViewById(R.id.start_more);
        this.mStartMore.setTypeface(LocalModel.getClipAppTypeface());
        // The arrow glyph comes from a string resource and only renders as an icon with the clip
        // app typeface set just above.
        this.mStartMore.setText(this.getMainActivity().getResources().getString(R.string.icon_more));
        // The start more arrow lowers the start offset, moving the start marker left so more of
        // the song's beginning plays.
        this.mStartMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                incrementStart();
            }
        });

        // All (Start)
        this.mStart  = (TextView) this.mView.findViewById(R.id.start);
        this.mStart.setTypeface(LocalModel.getTypeface());

        // All (Start Less)
        this.mStartLess = (TextView) this.mView.findViewById(R.id.start_less);
        this.mStartLess.setTypeface(LocalModel.getClipAppTypeface());
        this.mStartLess.setText(this.getMainActivity().getResources().getString(R.string.icon_less));
        // The start less arrow raises the start offset, moving the marker right; at 7 it changes
        // nothing.
        this.mStartLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decrementStart();
            }
        });

        // All (Tick 01)
        this.mTick01 = (View) this.mView.findViewById(R.id.tick_01);

        // All (Bar 01)
        this.mBar01 = (View) this.mView.findViewById(R.id.bar_01);

        // All (Tick 02)
        this.mTick02 = (View) this.mView.findViewById(R.id.tick_02);

        // All (Bar 02)
        this.mBar02 = (View) this.mView.findViewById(R.id.bar_02);

        // All (Tick 03)
        this.mTick03 = (View) this.mView.findViewById(R.id.tick_03);

        // All (Bar 03)
        this.mBar03 = (View) this.mView.findViewById(R.id.bar_03);

        // All (Tick 04)
        this.mTick04 = (View) this.mView.findViewById(R.id.tick_04);

        // All (Bar 04)
        this.mBar04 = (View) this.mView.findViewById(R.id.bar_04);

        // All (Tick 05)
        this.mTick05 = (View) this.mView.findViewById(R.id.tick_05);

        // All (Bar 05)
        this.mBar05 = (View) this.mView.findViewById(R.id.bar_05);

        // All (Tick 06)
        this.mTick06 = (View) this.mView.findViewById(R.id.tick_06);

        // All (Bar 06)
        this.mBar06 = (View) this.mView.findViewById(R.id.bar_06);

        // All (Tick 07)
        this.mTick07 = (View) this.mView.findViewById(R.id.tick_07);

        // All (Bar 07)
        this.mBar07 = (View) this.mView.findViewById(R.id.bar_07);

        // All (Tick 08)
        this.mTick08 = (View) this.mView.findViewById(R.id.tick_08);

        // All (Bar 08)
        this.mBar08 = (View) this.mView.findViewById(R.id.bar_08);

        // All (Tick 09)
        this.mTick09 = (View) this.mView.findViewById(R.id.tick_09);

        // All (End More)
        this.mEndMore = (TextView) this.mView.findViewById(R.id.end_more);
        this.mEndMore.setTypeface(LocalModel.getClipAppTypeface());
        this.mEndMore.setText(this.getMainActivity().getResources().getString(R.string.icon_more));
        // The end more arrow lowers the end offset, moving the end marker right toward tick09.
        this.mEndMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                incrementEnd();
            }
        });

        // All (End)
        this.mEnd  = (TextView) this.mView.findViewById(R.id.end);
        this.mEnd.setTypeface(LocalModel.getTypeface());

        // All (End Less)
        this.mEndLess = (TextView) this.mView.findViewById(R.id.end_less);
        this.mEndLess.setTypeface(LocalModel.getClipAppTypeface());
        this.mEndLess.setText(this.getMainActivity().getResources().getString(R.string.icon_less));
        // The end less arrow raises the end offset, moving the end marker left, and may pull the
        // start marker back to keep two tall bars.
        this.mEndLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decrementEnd();
            }
        });

        // All (Presets)
        this.mPresets = (TextView) this.mView.findViewById(R.id.presets);
        this.mPresets.setTypeface(LocalModel.getTypefaceBold());

        // All (Button Full Song)
        this.mButtonFullSong = (TextView) this.mView.findViewById(R.id.button_full_song);
        this.mButtonFullSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping while already at 1/1 does nothing, so the same preset is not stored or
                // reported again.
                if (mSongStartOffset != 1 || mSongEndOffset != 1) {
                    // update() then runs with updates enabled, so the preset is saved and reported.
                    setFullSongTiming();

                    update();
                }
            }
        });

        // All (Button Continuous Playback)
        this.mButtonContinuousPlayback = (TextView) this.mView.findViewById(R.id.button_continuous_playback);
        this.mButtonContinuousPlayback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets 2/2: ticks 02 and 08 wide, bars 01 and 08 short, bars 02 to 07 tall. All
                // seventeen tick and bar views are set because the previous state can be any
                // reachable pair.
                if (mSongStartOffset != 2 || mSongEndOffset != 2) {
                    shrinkTick(mTick01);
                    shrinkBar(mBar01);
                    growTick(mTick02);
                    growBar(mBar02);
                    shrinkTick(mTick03);
                    growBar(mBar03);
                    shrinkTick(mTick04);
                    growBar(mBar04);
                    shrinkTick(mTick05);
                    growBar(mBar05);
                    shrinkTick(mTick06);
                    growBar(mBar06);
                    shrinkTick(mTick07);
                    growBar(mBar07);
                    growTick(mTick08);
                    shrinkBar(mBar08);
                    shrinkTick(mTick09);

                    // The offsets are assigned after the views and before update(), which reads
                    // them for the arrows, the description and the stored values.
                    mSongStartOffset = 2;
                    mSongEndOffset = 2;

                    update();
                }
            }
        });

        // All (Button Medley)
        this.mButtonMedley = (TextView) this.mView.findViewById(R.id.button_medley);
        this.mButtonMedley.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets 4/4: only ticks 04 and 06 are wide and only bars 04 and 05 are tall, the
                // narrowest range the two-bar rule allows.
                if (mSongStartOffset != 4 || mSongEndOffset != 4) {
                    shrinkTick(mTick01);
                    shrinkBar(mBar01);
                    shrinkTick(mTick02);
                    shrinkBar(mBar02);
                    shrinkTick(mTick03);
                    shrinkBar(mBar03);
                    growTick(mTick04);
                    growBar(mBar04);
                    shrinkTick(mTick05);
                    growBar(mBar05);
                    growTick(mTick06);
                    shrinkBar(mBar06);
                    shrinkTick(mTick07);
                    shrinkBar(mBar07);
                    shrinkTick(mTick08);
                    shrinkBar(mBar08);
                    shrinkTick(mTick09);

                    mSongStartOffset = 4;
                    mSongEndOffset = 4;

                    update();
                }
            }
        });

        // All (Pulse)
        if (LocalModel.getIsPulseTVApp()) {
            this.mView.setBackgroundColor(this.getMainActivity().getColor(R.color.color_pulse_tv_light_gray));
            this.mTitle.setTextColor(this.getMainActivity().getColor(R.color.color_black));
            this.mDescription.setTextColor(this.getMainActivity().getColor(R.color.color_black));
            this.mStart.setTextColor(this.getMainActivity().getColor(R.color.color_black));
            this.mTick01.setBackgroundColor(this.getMainActivity().getColor(R.color.color_black));
            this.mBar01.setBackgroundColor(this.getMainActivity().getColor(R.color.color_dark_gray));
            this.mTick02.setBackgroundColor(this.getMainActivity().getColor(R.color.color_black));
            this.mBar02.setBackgroundColor(this.getMainActivity().getColor(R.color.color_dark_gray));
            this.mTick03.setBackgroundColor(this.getMainActivity().getColor(R.color.color_black));
            this.mBar03.setBackgroundColor(this.getMainActivity().getColor(R.color.color_dark_gray));
            this.mTick04.setBackgroundColor(this.getMainActivity().getColor(R.color.color_black));
            this.mBar04.setBackgroundColor(this.getMainActivity().getColor(R.color.color_dark_gray));
            this.mTick05.setBackgroundColor(this.getMainActivity().getColor(R.color.color_black));
            this.mBar05.setBackgroundColor(this.getMainActivity().getColor(R.color.color_dark_gray));
            this.mTick06.setBackgroundColor(this.getMainActivity().getColor(R.color.color_black));
            this.mBar06.setBackgroundColor(this.getMainActivity().getColor(R.color.color_dark_gray));
            this.mTick07.setBackgroundColor(this.getMainActivity().getColor(R.color.color_black));
            this.mBar07.setBackgroundColor(this.getMainActivity().getColor(R.color.color_dark_gray));
            this.mTick08.setBackgroundColor(this.getMainActivity().getColor(R.color.color_black));
            this.mBar08.setBackgroundColor(this.getMainActivity().getColor(R.color.color_dark_gray));
            this.mTick09.setBackgroundColor(this.getMainActivity().getColor(R.color.color_black));
            this.mEnd.setTextColor(this.getMainActivity().getColor(R.color.color_black));
            this.mPresets.setTextColor(this.getMainActivity().getColor(R.color.color_black));
            this.mButtonFullSong.setBackgroundResource(R.drawable.audio_player_bar_background_fill);
            this.mButtonFullSong.setTextColor(this.getMainActivity().getColor(R.color.color_black));
            this.mButtonContinuousPlayback.setBackgroundResource(R.drawable.audio_player_bar_background_fill);
            this.mButtonContinuousPlayback.setTextColor(this.getMainActivity().getColor(R.color.color_black));
            this.mButtonMedley.setBackgroundResource(R.drawable.audio_player_bar_background_fill);
            this.mButtonMedley.setTextColor(this.getMainActivity().getColor(R.color.color_black));
        }
    }

    //endregion

    //region Events

    @Override
    protected void onNetworkAvailable() {

    }

    /**
     * Empty, like onNetworkAvailable(): connectivity changes leave the timing controls as they
     * are.
     */
    @Override
    protected void onNetworkUnvailable() {

    }

    @Override
    public void onEnable() {
        // Set first, so the step methods below only redraw when they call update(), and nothing is
        // stored or reported.
        this.mSuspendUpdates = true;

        // Return the ticks, bars and offsets to the 1/1 state before replaying.
        setFullSongTiming();

        // Offsets are stored as strings. Integer.valueOf throws NumberFormatException if the
        // stored text is not an integer.
        String songStartOffset = LocalModel.getSongStartOffset(String.valueOf(SONG_START_OFFSET_DEFAULT));

        // Replays the start as single steps from 1, so ticks and bars are resized exactly as by
        // taps. For example, a stored 4 calls decrementStart() three times: 1 to 2, 2 to 3, 3 to
        // 4. The string is parsed again on every pass, and values above 7 stop at 7 because
        // further calls return early.
        for (int i = 1; i < Integer.valueOf(songStartOffset); i++) {
            decrementStart();
        }

        // The end is replayed after the start, with the start already at its stored value, so
        // decrementEnd()'s two-bar rule may move the start back. For example, stored 4 and 5 reach
        // end 5 with a sum of 9, and the start drops to 3.
        String songEndOffset = LocalModel.getSongEndOffset(String.valueOf(SONG_END_OFFSET_DEFAULT));

        for (int i = 1; i < Integer.valueOf(songEndOffset); i++) {
            decrementEnd();
        }

        // Still suspended here, so this only refreshes the arrows and description; the stored
        // strings stay as they were read.
        this.update();

        // From here on, taps and presets store and report every change.
        this.mSuspendUpdates = false;
    }

    //endregion

    //region Actions

    private void updateDescription() {
        // Every reachable pair has start plus end at most 8. Each of those 28 pairs matches
        // exactly one branch below, and any other pair would leave the previous text in place.
        if (mSongStartOffset == 1 && mSongEndOffset == 1) {
            mDescription.setText("We will try to play the whole song for you, but you may sometimes hear DJs talking or ads that we can't detect near the start and end of songs. You can adjust the timing below to avoid these cases, but doing so may cause you to miss the start or end of a song.");
        } else if (mSongStartOffset == 3 && mSongEndOffset == 3) {
            mDescription.setText("We will play a selection of music from the middle of each song, avoiding the start and end to minimize DJs talking and ads. You can adjust the timing below.");
        } else if (mSongStartOffset == 1 && mSongEndOffset == 7 || mSongStartOffset == 2 && mSongEndOffset == 6) {
            // Start and end pairs that leave two tall bars at the left edge of the row.
            mDescription.setText("We will play a short selection near the start of a song, quickly fading into a new song before the current one ends, resulting in a medley of music. You may hear ads or DJs talking before the actual start of the song, so you can adjust the timing below.");
        }
        else if (mSongStartOffset == 4 && mSongEndOffset == 4 || mSongStartOffset == 3 && mSongEndOffset == 5 || mSongStartOffset == 5 && mSongEndOffset == 3 || mSongStartOffset == 3 && mSongEndOffset == 4 || mSongStartOffset == 4 && mSongEndOffset == 3) {
            mDescription.setText("We will fade into songs well after they have started and fade away well before they end, resulting in a continuous medley of music discovery! You can adjust the timing below.");
        } else if (mSongStartOffset == 7 && mSongEndOffset == 1 || mSongStartOffset == 6 && mSongEndOffset == 2) {
            mDescription.setText("We will fade into a song long after it has started, playing a short selection near the end, resulting in a medley of music. You may hear ads or DJs talking after end of the song, so you can adjust the timing below.");
        }

        else if (mSongStartOffset == 2 && mSongEndOffset == 3 || mSongStartOffset == 3 && mSongEndOffset == 2 || mSongStartOffset == 2 && mSongEndOffset == 2) {
            mDescription.setText("We will fade into songs after they have started and fade away before they end, with a lower risk of DJs and ads. If you still hear DJs or ads, you can adjust the timing below.");
        } else if (mSongStartOffset == 1 && mSongEndOffset == 6 || mSongStartOffset == 2 && mSongEndOffset == 5 || mSongStartOffset == 1 && mSongEndOffset == 5 || mSongStartOffset == 2 && mSongEndOffset == 4 || mSongStartOffset == 1 && mSongEndOffset == 4) {
            mDescription.setText("We will focus on the earlier parts of a song, fading away from songs well before they end, but you may hear ads or DJs near the start of the song. You can adjust the timing below.");
        } else if (mSongStartOffset == 6 && mSongEndOffset == 1 || mSongStartOffset == 5 && mSongEndOffset == 2 || mSongStartOffset == 5 && mSongEndOffset == 1 || mSongStartOffset == 4 && mSongEndOffset == 2 || mSongStartOffset == 4 && mSongEndOffset == 1) {
            mDescription.setText("We will focus on the later parts of a song, fading into songs well after they have started, but you may hear ads or DJs near the end of the song. You can adjust the timing below.");
        }

        else if (mSongStartOffset == 2 && mSongEndOffset == 1 || mSongStartOffset == 3 && mSongEndOffset == 1) {
            mDescription.setText("We will try to play most of the song including the end, but we will fade into the next song a bit after it starts to avoid DJs talking. You may hear ads or DJs at the end of the song, so you can adjust the timing below.");
        } else if (mSongStartOffset == 1 && mSongEndOffset == 2 || mSongStartOffset == 1 && mSongEndOffset == 3) {
            mDescription.setText("We will try to play most of the song including the start, but we will fade away from the current song a bit before it ends to avoid ads. You may hear ads or DJs at the start of the song, so you can adjust the timing below.");
        }
    }

    /**
     * Grays an arrow whose offset sits at the limit it moves toward: start more at 1, start less
     * at 7, and the same for end. Only the color changes. A tap at the limit still reaches the
     * step method, which returns without changes.
     */
    private void updateButtons() {
        if (mSongStartOffset == 1) {
            this.mStartMore.setTextColor(this.getMainActivity().getColor(R.color.color_gray));
        } else {
            this.mStartMore.setTextColor(this.getMainActivity().getColor(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        }
        if (mSongStartOffset == 7) {
            this.mStartLess.setTextColor(this.getMainActivity().getColor(R.color.color_gray));
        } else {
            this.mStartLess.setTextColor(this.getMainActivity().getColor(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        }
        if (mSongEndOffset == 1) {
            this.mEndMore.setTextColor(this.getMainActivity().getColor(R.color.color_gray));
        } else {
            this.mEndMore.setTextColor(this.getMainActivity().getColor(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        }
        if (mSongEndOffset == 7) {
            this.mEndLess.setTextColor(this.getMainActivity().getColor(R.color.color_gray));
        } else {
            this.mEndLess.setTextColor(this.getMainActivity().getColor(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        }
    }

    /**
     * Shared refresh after every offset change. Redrawing always happens; storing and the activity
     * event only happen when not suspended.
     */
    private void update() {
        this.updateButtons();
        this.updateDescription();

        if (!this.mSuspendUpdates) {
            // Update the local model
            LocalModel.setSongStartOffset(String.valueOf(this.mSongStartOffset));
            LocalModel.setSongEndOffset(String.valueOf(this.mSongEndOffset));

            // Converts an offset to the share of the song skipped, in percent, with each of the
            // eight bars worth 12.5%. So 1 gives 0.0, 2 gives 12.5, 4 gives 37.5 and 7 gives 75.0.
            double songStartOffset = (((double) mSongStartOffset) - 1.0) / 8.0;

            songStartOffset *= 100;
            double songEndOffset = (((double) mSongEndOffset) - 1.0) / 8.0;
            songEndOffset *= 100;

            // Both values go out as double strings such as 37.5 or 0.0, the start value first.
            this.getMainActivity().eventStreamSwitchingSelectMedlyMode(String.valueOf(songStartOffset), String.valueOf(songEndOffset));
        }
    }

    /**
     * Sets a tick's width in dp by converting it to pixels with the screen density; the tick keeps
     * its other layout params.
     */
    private void changeTick(View tick, int width) {
        final float scale = this.getMainActivity().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 8dp at density
        // 2.625 gives 21.0 + 0.5 = 21.5, stored as 21; 1dp at 1.5 gives 2.0, stored as 2.
        int pixels = (int) (width * scale + 0.5f);
        ViewGroup.LayoutParams layoutParams = tick.getLayoutParams();
        // The params object is changed in place and set back; setLayoutParams is what makes the
        // view lay itself out again.
        layoutParams.width = pixels;
        tick.setLayoutParams(layoutParams);
    }

    /**
     * The whole song, 1/1: the markers on the outer ticks and every bar grown. The offsets are set
     * after the views.
     */
    private void setFullSongTiming() {
        growTick(mTick01);
        growBar(mBar01);
        shrinkTick(mTick02);
        growBar(mBar02);
        shrinkTick(mTick03);
        growBar(mBar03);
        shrinkTick(mTick04);
        growBar(mBar04);
        shrinkTick(mTick05);
        growBar(mBar05);
        shrinkTick(mTick06);
        growBar(mBar06);
        shrinkTick(mTick07);
        growBar(mBar07);
        shrinkTick(mTick08);
        growBar(mBar08);
        growTick(mTick09);

        // Both callers, onEnable() and the full song preset, rely on this reset to start from a
        // known 1/1 state.
        mSongStartOffset = 1;
        mSongEndOffset = 1;
    }

    /**
     * 1dp: a thin tick that marks nothing.
     */
    private void shrinkTick(View tick) {
        changeTick(tick, 1);
    }

    /**
     * 8dp: a wide tick marking the start or end position.
     */
    private void growTick(View tick) {
        changeTick(tick, 8);
    }

    /**
     * Same dp-to-pixel rounding as changeTick(), applied to height instead of width.
     */
    private void changeBar(View bar, int height) {
        final float scale = this.getMainActivity().getResources().getDisplayMetrics().density;
        int pixels = (int) (height * scale + 0.5f);
        ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();
        layoutParams.height = pixels;
        bar.setLayoutParams(layoutParams);
    }

    /**
     * 10dp: a bar outside the selected range.
     */
    private void shrinkBar(View bar) {
        changeBar(bar, 10);
    }

    /**
     * 35dp: a bar inside the selected range.
     */
    private void growBar(View bar) {
        changeBar(bar, 35);
    }

    /**
     * Moves the start marker one tick left and lowers the offset, making the bar just before the
     * old marker tall again. For example, from 3: tick03 thin, bar02 tall, tick02 wide, offset 2.
     * At 1 the default branch returns before update(), so nothing is redrawn or stored. It widens
     * the range, so it needs no two-bar check.
     */
    private void incrementStart() {
        switch (mSongStartOffset) {
            case 2:
                mSongStartOffset--;
                shrinkTick(mTick02);
                growBar(mBar01);
                growTick(mTick01);
                break;

            case 3:
                mSongStartOffset--;
                shrinkTick(mTick03);
                growBar(mBar02);
                growTick(mTick02);
                break;

            case 4:
                mSongStartOffset--;
                shrinkTick(mTick04);
                growBar(mBar03);
                growTick(mTick03);
                break;

            case 5:
                mSongStartOffset--;
                shrinkTick(mTick05);
                growBar(mBar04);
                growTick(mTick04);
                break;

            case 6:
                mSongStartOffset--;
                shrinkTick(mTick06);
                growBar(mBar05);
                growTick(mTick05);
                break;

            case 7:
                mSongStartOffset--;
                shrinkTick(mTick07);
                growBar(mBar06);
                growTick(mTick06);
                break;

            default:
                return;
        }

        this.update();


    }

    /**
     * Moves the start marker one tick right and raises the offset, shortening the bar the marker
     * leaves. For example, from 1: tick01 thin, bar01 short, tick02 wide, offset 2. At 7 it
     * returns at once without update().
     */
    private void decrementStart() {
        switch (mSongStartOffset) {
            case 1:
                mSongStartOffset++;
                shrinkTick(mTick01);
                shrinkBar(mBar01);
                growTick(mTick02);
                break;

            case 2:
                mSongStartOffset++;
                shrinkTick(mTick02);
                shrinkBar(mBar02);
                growTick(mTick03);
                break;

            case 3:
                mSongStartOffset++;
                shrinkTick(mTick03);
                shrinkBar(mBar03);
                growTick(mTick04);
                break;

            case 4:
                mSongStartOffset++;
                shrinkTick(mTick04);
                shrinkBar(mBar04);
                growTick(mTick05);
                break;

            case 5:
                mSongStartOffset++;
                shrinkTick(mTick05);
                shrinkBar(mBar05);
                growTick(mTick06);
                break;

            case 6:
                mSongStartOffset++;
                shrinkTick(mTick06);
                shrinkBar(mBar06);
                growTick(mTick07);
                break;

            default:
                return;
        }

        // Keep at least two bars between the start and end markers
        if (9 - mSongStartOffset == mSongEndOffset) {
            if (9 - mSongEndOffset == mSongStartOffset) {
                // incrementEnd() calls update() itself, so in this case update() runs twice: once
                // there and once below.
                incrementEnd();
            }
        }

        this.update();
    }

    /**
     * Moves the end marker one tick right and lowers the offset, making the bar after the old
     * marker tall. For example, from 3: tick08 wide, bar07 tall, tick07 thin, offset 2. At 1 it
     * returns without update().
     */
    private void incrementEnd() {
        switch (mSongEndOffset) {
            case 2:
                mSongEndOffset--;
                growTick(mTick09);
                growBar(mBar08);
                shrinkTick(mTick08);
                break;

            case 3:
                mSongEndOffset--;
                growTick(mTick08);
                growBar(mBar07);
                shrinkTick(mTick07);
                break;

            case 4:
                mSongEndOffset--;
                growTick(mTick07);
                growBar(mBar06);
                shrinkTick(mTick06);
                break;

            case 5:
                mSongEndOffset--;
                growTick(mTick06);
                growBar(mBar05);
                shrinkTick(mTick05);
                break;

            case 6:
                mSongEndOffset--;
                growTick(mTick05);
                growBar(mBar04);
                shrinkTick(mTick04);
                break;

            case 7:
                mSongEndOffset--;
                growTick(mTick04);
                growBar(mBar03);
                shrinkTick(mTick03);
                break;

            default:
                return;
        }

        this.update();
    }

    /**
     * Moves the end marker one tick left and raises the offset, shortening the bar the marker
     * leaves. For example, from 1: tick08 wide, bar08 short, tick09 thin, offset 2. At 7 it
     * returns at once without update().
     */
    private void decrementEnd() {
        switch (mSongEndOffset) {
            case 1:
                mSongEndOffset++;
                growTick(mTick08);
                shrinkBar(mBar08);
                shrinkTick(mTick09);
                break;

            case 2:
                mSongEndOffset++;
                growTick(mTick07);
                shrinkBar(mBar07);
                shrinkTick(mTick08);
                break;

            case 3:
                mSongEndOffset++;
                growTick(mTick06);
                shrinkBar(mBar06);
                shrinkTick(mTick07);
                break;

            case 4:
                mSongEndOffset++;
                growTick(mTick05);
                shrinkBar(mBar05);
                shrinkTick(mTick06);
                break;

            case 5:
                mSongEndOffset++;
                growTick(mTick04);
                shrinkBar(mBar04);
                shrinkTick(mTick05);
                break;

            case 6:
                mSongEndOffset++;
                growTick(mTick03);
                shrinkBar(mBar03);
                shrinkTick(mTick04);
                break;

            default:
                return;
        }

        // Keep at least two bars between the start and end markers
        if (9 - mSongEndOffset == mSongStartOffset) {
            if (9 - mSongStartOffset == mSongEndOffset) {
                incrementStart();
            }
        }

        this.update();
    }

    //endregion

    //region Menus

    @Override
    protected void configureNavigationMenu() {

    }

    //endregion
}
