/*
 * Shows a feedback screen where the user reports a problem with the current audio or with the app
 * by tapping one of up to five option buttons. onCreateView inflates the layout, styles all five
 * buttons and hides them, then initializeState labels and shows either five audio-related options
 * or two app-failure options, each tagged with a numeric error code. onViewCreated then reads the
 * feed, audio, start time and downloaded values from the arguments bundle into fields. A tap sends
 * those fields with the tapped button's code and label to the main activity, thanks the user and
 * leaves the screen.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;

public class StreamSwitchingReportErrorFragment extends BaseFragment {

    private View mView;

    private TextView mButton1;

    private TextView mButton2;

    private TextView mButton3;

    private TextView mButton4;

    private TextView mButton5;

    /**
     * Payload fields stay null, and mDownloaded false, when the fragment has no arguments; they
     * are passed to the report unchanged.
     */
    private String mFeedCode = null;

    private String mAudioId = null;

    private String mStartTime = null;

    private boolean mDownloaded = false;

    /**
     * Report codes stored in the button tags and sent as decimal text, so a tap on the ad-break
     * button reports "400".
     */
    private static final int ERROR_INCORRECT_AUDIO = 100;

    private static final int ERROR_INCORRECT_GENRE = 200;

    private static final int ERROR_AUDIO_QUALITY = 300;

    private static final int ERROR_AD_BREAK = 400;

    private static final int ERROR_DJ_BREAK = 500;

    private static final int ERROR_STARTING = 600;

    private static final int ERROR_STOPPED_WORKING = 700;

	/**
	 * The payload becomes the fragment arguments, which loadPayload reads once the view exists.
	 */
	public static StreamSwitchingReportErrorFragment create(Bundle payload) {

        StreamSwitchingReportErrorFragment fragment = new StreamSwitchingReportErrorFragment();

        fragment.setArguments(payload);

        return fragment;
	}
	
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState)
    {
        super.onCreateView(inflater, container, onSavedInstanceState);
        // The layout is not attached here because the container adds it.
        mView = inflater.inflate(R.layout.stream_switching_report_error_fragment, container, false);
        // Controls must be set up before state, because initializeState uses the button fields
        // that initializeControls assigns.
        initializeControls();
        initializeState();
        return mView;
    }

    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated (view, savedInstanceState);
        onEnable();
    }

    private void initializeControls() {

        // getIsPulseTVApp() switches to a light background, which is why the title and subtitle
        // below change to black text in that case.
        if (LocalModel.getIsPulseTVApp()) {
            mView.setBackgroundColor(getMainActivity().getColor(R.color.color_pulse_tv_light_gray_95_percent_opaque));
        }

        TextView title = mView.findViewById(R.id.title);
        title.setTypeface(LocalModel.getTypefaceBold());
        title.setTextSize(18);
        title.setTextColor(getMainActivity().getColor(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        TextView subtitle = mView.findViewById(R.id.sub_title);
        subtitle.setTypeface(LocalModel.getTypeface());
        subtitle.setTextSize(18);
        subtitle.setTextColor(getMainActivity().getColor(LocalModel.getIsPulseTVApp() ? R.color.color_black : R.color.color_white));
        subtitle.setText(String.format("Help us improve %s by reporting audio that is mislabeled or isn't actually music.", LocalModel.getAppName()));

        mButton1 = mView.findViewById(R.id.button_1);
        mButton1.setTypeface(LocalModel.getTypeface());
        mButton1.setTextSize(18);
        mButton1.setTextColor(getMainActivity().getColor(R.color.color_black));
        // Every button starts with tag 0 and hidden; in the non-streaming branch of
        // initializeState buttons 3 to 5 keep this state and cannot be tapped.
        mButton1.setTag(0);
        mButton1.setVisibility(View.INVISIBLE);
        mButton1.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View View)
            {
                buttonPressed(mButton1);
            }
        });

        mButton2 = mView.findViewById(R.id.button_2);
        mButton2.setTypeface(LocalModel.getTypeface());
        mButton2.setTextSize(18);
        mButton2.setTextColor(getMainActivity().getColor(R.color.color_black));
        mButton2.setTag(0);
        mButton2.setVisibility(View.INVISIBLE);
        mButton2.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View View)
            {
                buttonPressed(mButton2);
            }
        });

        mButton3 = mView.findViewById(R.id.button_3);
        mButton3.setTypeface(LocalModel.getTypeface());
        mButton3.setTextSize(18);
        mButton3.setTextColor(getMainActivity().getColor(R.color.color_black));
        mButton3.setTag(0);
        mButton3.setVisibility(View.INVISIBLE);
        mButton3.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View View)
            {
                buttonPressed(mButton3);
            }
        });

        mButton4 = mView.findViewById(R.id.button_4);
        mButton4.setTypeface(LocalModel.getTypeface());
        mButton4.setTextSize(18);
        mButton4.setTextColor(getMainActivity().getColor(R.color.color_black));
        mButton4.setTag(0);
        mButton4.setVisibility(View.INVISIBLE);
        mButton4.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View View)
            {
                buttonPressed(mButton4);
            }
        });

        mButton5 = mView.findViewById(R.id.button_5);
        mButton5.setTypeface(LocalModel.getTypeface());
        mButton5.setTextSize(18);
        mButton5.setTextColor(getMainActivity().getColor(R.color.color_black));
        mButton5.setTag(0);
        mButton5.setVisibility(View.INVISIBLE);
        mButton5.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View View)
            {
                buttonPressed(mButton5);
            }
        });
    }

    private void initializeState() {
        // The main activity's streaming flag chooses the option set: five labels about the playing
        // audio, or two labels built from the app name such as "<app name> Won't Start".
        if (getMainActivity().isFragmentStreaming()) {
            mButton1.setTag(ERROR_INCORRECT_AUDIO);
            mButton1.setText("Incorrect Song");
            mButton1.setVisibility(View.VISIBLE);
            mButton2.setTag(ERROR_AD_BREAK);
            mButton2.setText("This is an Ad Break");
            mButton2.setVisibility(View.VISIBLE);
            mButton3.setTag(ERROR_DJ_BREAK);
            mButton3.setText("This is a DJ Break");
            mButton3.setVisibility(View.VISIBLE);
            mButton4.setTag(ERROR_AUDIO_QUALITY);
            mButton4.setText("Poor Audio Quality");
            mButton4.setVisibility(View.VISIBLE);
            mButton5.setTag(ERROR_INCORRECT_GENRE);
            mButton5.setText("Wrong Music Genre");
            mButton5.setVisibility(View.VISIBLE);
        }
        else {
            mButton1.setTag(ERROR_STARTING);
            mButton1.setText(String.format("%s Won't Start", LocalModel.getAppName()));
            mButton1.setVisibility(View.VISIBLE);
            mButton2.setTag(ERROR_STOPPED_WORKING);
            mButton2.setText(String.format("%s Stopped Working", LocalModel.getAppName()));
            mButton2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the arguments into the payload fields; it runs from onViewCreated, so the fields are
     * set before any button can be tapped.
     */
    public void onEnable () {

        loadPayload();
    }

    private void loadPayload () {

        Bundle payload = getArguments();

        if (payload != null) {

            mFeedCode = payload.getString("feed_code");
            mAudioId = payload.getString("audio_id");
            mStartTime = payload.getString("start_time");
            // getBoolean gives false when the key is absent.
            mDownloaded = payload.getBoolean("downloaded");
        }
    }

    private void buttonPressed(View button) {
        // With no network connection a tap does nothing: no report, no toast, and the screen stays
        // open.
        if (getMainActivity().isNetworkConnected()) {
            try {
                // The finally block shows the thank-you toast and closes the screen even if the
                // cast or the report call throws; that exception still propagates afterwards.
                TextView tab = (TextView) button;
                // String.valueOf turns the Integer tag into text, e.g. 600 becomes "600", and the
                // visible label is sent alongside it.
                getMainActivity().eventStreamSwitchingIncorrectAudio(mFeedCode, mAudioId, mStartTime, String.valueOf(tab.getTag()), tab.getText().toString(), mDownloaded);
            }
            finally {
                getMainActivity().showToast("Thanks for your feedback!", false);
                getMainActivity().onBackPressed();
            }
        }
    }

    /**
     * Base-class hooks that need no handling on this screen.
     */
    protected void onNetworkAvailable () { }

    protected void onNetworkUnvailable () { }

    protected void configureNavigationMenu () { }

    protected void onAppPreferencesChanged (String name, String value) { }

}
