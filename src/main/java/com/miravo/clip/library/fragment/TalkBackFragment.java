/*
 * Records the microphone on a background thread, then returns to the main thread to upload the
 * result. startRecording sets the shared flags, record fills the WAV file until mRecording is
 * cleared or the byte budget runs out, and recorded takes over through a main-looper Handler.
 * recorded then starts a TalkBackTask, which can start a fresh copy of itself from retry.
 * mRecording is the only link between the UI and the recording thread. mWorking is set and cleared
 * only on the main thread, and it blocks a new start until the previous recording has been handed
 * back.
 */
package com.miravo.clip.library.fragment;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.task.ClipTask;
import com.miravo.library.utility.General;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The talkback recorder; the bundle carries url, station_code, max_duration (seconds) and
 * auto_start. It records the microphone into a WAV file in the recorder's private cache (see
 * AudioRecorder) until stopped or max_duration is reached, then uploads it to url with the
 * station code, as ClipTask's audio post.
 */
public class TalkBackFragment extends BaseFragment {
    /**
     * At 8000 samples a second of 16-bit mono, one second of audio is 16000 bytes, which is also
     * the byte rate written into the WAV header.
     */
    private static final int SAMPLE_RATE = 8000;
    /**
     * Kept when max_duration is missing or not a number, because parseInt throws and the catch
     * leaves this value in place.
     */
    private static final int DEFAULT_MAX_DURATION = 60;

    public static TalkBackFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        TalkBackFragment f = new TalkBackFragment();

        f.setArguments(bundle);

        return f;
    }

    private TextView mStatus;
    private Button mRecord;
    /**
     * Volatile because the recording thread polls it in its read loop, while the button and
     * onDestroyView clear it on the main thread.
     */
    private volatile boolean mRecording = false;
    /**
     * Stays true from startRecording until recorded runs, so a press after stopping but before the
     * file is finalized starts nothing.
     */
    private boolean mWorking = false;
    private String mURL, mStationCode;
    private int mMaxDuration = DEFAULT_MAX_DURATION;

    public TalkBackFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.talk_back_fragment, container, false);

        Bundle arguments = getArguments();
        mURL = arguments.getString("url");
        mStationCode = arguments.getString("station_code");
        try {
            // A null or non-numeric string makes parseInt throw, and the default of 60 seconds
            // stays in effect.
            mMaxDuration = Integer.parseInt(arguments.getString("max_duration"));
        } catch (Exception ex) {}

        mStatus = (TextView) view.findViewById(R.id.status);
        mStatus.setText(getResources().getString(R.string.talkback_max_duration, mMaxDuration));
        mRecord = (Button) view.findViewById(R.id.record);
        mRecord.setText(R.string.talkback_record);
        mRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While recording, a press only clears the flag; the loop then ends after its
                // current read and the header is still written, so the clip is sent.
                if (mRecording)
                    mRecording = false;
                else if (!mWorking)
                    startRecording();
            }
        });

        // Boolean.valueOf gives true only for "true" in any letter case, so a missing argument
        // does not start a recording.
        if (Boolean.valueOf(arguments.getString("auto_start"))) startRecording();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onEnable();
    }

    @Override
    public void onEnable() {
        configureActionBar();
        configureNavigationMenu();
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag ends the background read loop, so the recorder does not keep capturing
        // after the view is gone.
        mRecording = false;
        super.onDestroyView();
    }

    private void startRecording() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // The name is fixed and record truncates the file, so each recording replaces the last
        // one.
        final File file = new File(getActivity().getExternalFilesDir("private/recording"), "talkback.wav");
        // Bound to the main looper so that recorded, which touches views, runs on the UI thread
        // and not on the recording thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        mRecording = true;
        mWorking = true;
        mRecord.setText(R.string.talkback_stop);
        mStatus.setText(R.string.talkback_recording);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until the loop ends; false means any failure, and
                // recorded turns that into a null file.
                boolean recorded = record(file);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recorded(recorded ? file : null);
                    }
                });
            }
        }).start();
    }

    /** 16-bit mono PCM until stopped or max_duration worth of samples, as a WAV file. */
    private boolean record(File file) {
        AudioRecord audioRecord = null;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The minimum buffer size serves both as the recorder's buffer and as the size of each
            // read.
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();

            out.setLength(0);
            // Reserves 44 zero bytes for the WAV header, which is filled in only after the data
            // length is known.
            out.write(new byte[44]);
            byte[] buffer = new byte[bufferSize];
            // The budget is in bytes; for example, 60 seconds gives 60 * 8000 * 2 = 960000.
            long remaining = (long) mMaxDuration * SAMPLE_RATE * 2;
            while (mRecording && remaining > 0) {
                // Capping the read at the remaining budget keeps the last chunk from overshooting
                // it; a negative count is an error code and abandons the file.
                int read = audioRecord.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) return false;
                out.write(buffer, 0, read);
                remaining -= read;
            }

            // Counts only the audio bytes; for example, 960000 data bytes give a RIFF size of 36 +
            // 960000 = 960036.
            int length = (int) out.length() - 44;
            out.seek(0);
            // RandomAccessFile writes big-endian, so each number is byte-reversed to get WAV's
            // little-endian fields: fmt size 16, format 1, 1 channel, the rate, byte rate 16000,
            // block align 2 and 16 bits.
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + length));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(length));
            return true;
        } catch (Exception ex) {
            try {
                General.Log.w(ex.getMessage());
            } catch (Exception e) {}
            return false;
        } finally {
            // Runs on every exit, success or failure, so the button never stays in the recording
            // state; mWorking is cleared later, in recorded.
            mRecording = false;
            if (audioRecord != null) audioRecord.release();
        }
    }

    private void recorded(File file) {
        mWorking = false;
        // Once the fragment is detached, the views are not touched and nothing is uploaded.
        if (getActivity() == null) return;

        mRecord.setText(R.string.talkback_record);
        if (file == null) {
            mStatus.setText(R.string.talkback_not_sent);
            return;
        }
        mStatus.setText(R.string.talkback_sending);
        // The first attempt passes a retry count of "0"; retry passes ClipTask's own count
        // instead.
        new TalkBackTask().execute(String.valueOf(0), mURL, mStationCode, file.getPath());
    }

    /** Params: the retry count, the talkback URL, the station code and the recording's path. */
    private class TalkBackTask extends ClipTask<Boolean> {
        /**
         * Kept so that retry can start a new task with the same URL, station code and file.
         */
        private String[] mParams;

        @Override
        protected Boolean doInBackground(String... params) {
            super.doInBackground(params);
            mParams = params;

            boolean result = false;
            try {
                // Adds station_code with "?" when the URL has no query yet and with "&" when it
                // does; a null code is sent as an empty value.
                String url = String.format("%s%sstation_code=%s", params[1], params[1].contains("?") ? "&" : "?", URLEncoder.encode(params[2] == null ? "" : params[2], "UTF-8"));
                // The audio is posted only when the connection was prepared, and any exception
                // leaves the result false.
                result = prepareHttpURLConnection(url, "POST", false) && getAudioPostRequest(params[3]);
            } catch (Exception ex) {
                try {
                    General.Log.w(ex.getMessage());
                } catch (Exception e) {}
            } finally {
                // Closes the connection after success and after an exception alike.
                closeConnection();
            }
            return result;
        }

        @Override
        protected void retry() throws Exception {
            // Starts a new task only when ClipTask reports the request as authorized and
            // retryable.
            if (isAuthorized() && isRetryable())
                new TalkBackTask().execute(String.valueOf(getRetryCount()), mParams[1], mParams[2], mParams[3]);
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // The result is shown only while the fragment is attached, because the upload can
            // finish after it has left.
            if (getActivity() != null) mStatus.setText(sent ? R.string.talkback_sent : R.string.talkback_not_sent);
        }
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
