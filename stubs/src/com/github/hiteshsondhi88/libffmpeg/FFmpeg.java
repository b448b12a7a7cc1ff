/*
 * Stand-in for the libffmpeg Android wrapper (com.github.hiteshsondhi88.libffmpeg), whose served
 * package ships only Android executables. It hands each command on to the machine's own ffmpeg
 * (Debian's package), one command at a time, reporting through the handlers as the wrapper does:
 * start, each output line as progress, then success or failure with the whole output, and finish.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
	private static FFmpeg sInstance;
	private String mBinary;
	private AsyncTask<Void, String, Boolean> mRunning;

	private FFmpeg() { }

	public static synchronized FFmpeg getInstance(Context context) {
		if (sInstance == null) { sInstance = new FFmpeg(); }
		return sInstance;
	}

	/** Finds ffmpeg on the PATH; onFailure when the machine has none. */
	public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
		handler.onStart();
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			File binary = new File(dir, "ffmpeg");
			if (binary.canExecute()) { mBinary = binary.getPath(); }
		}
		if (mBinary != null) { handler.onSuccess(); } else { handler.onFailure(); }
		handler.onFinish();
	}

	public void execute(String[] command, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
		if (mRunning != null && mRunning.getStatus() != AsyncTask.Status.FINISHED) {
			throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
		}
		final List<String> process = new ArrayList<>();
		process.add(mBinary == null ? "ffmpeg" : mBinary);
		process.add("-hide_banner");
		process.addAll(Arrays.asList(command));
		mRunning = new AsyncTask<Void, String, Boolean>() {
			private final StringBuilder mOutput = new StringBuilder();

			@Override
			protected void onPreExecute() { handler.onStart(); }

			@Override
			protected Boolean doInBackground(Void... nothing) {
				try {
					Process ffmpeg = new ProcessBuilder(process).redirectErrorStream(true).start();
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(ffmpeg.getInputStream()))) {
						for (String line; (line = reader.readLine()) != null; ) {
							mOutput.append(line).append('\n');
							publishProgress(line);
						}
					}
					return ffmpeg.waitFor() == 0;
				} catch (Exception e) {
					mOutput.append(e.getMessage());
					return false;
				}
			}

			@Override
			protected void onProgressUpdate(String... lines) { handler.onProgress(lines[0]); }

			@Override
			protected void onPostExecute(Boolean success) {
				// The process has ended, so a handler may start the next command at once.
				mRunning = null;
				if (success) { handler.onSuccess(mOutput.toString()); } else { handler.onFailure(mOutput.toString()); }
				handler.onFinish();
			}
		}.execute();
	}
}
