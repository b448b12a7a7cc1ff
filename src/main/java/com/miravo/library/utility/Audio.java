/*
 * Runs FFmpeg commands for format conversion and volume detection one at a time through a static
 * queue. Each request is queued as a Runnable in Jobs. Next starts the head of the queue only once
 * the binary is loaded and no job is active. The singleton constructor loads the binary and starts
 * the queue on success; on failure it sets Jobs to null, so later requests are ignored. Completion
 * callbacks in Execute call Next(true) to clear the finished job and start the following one.
 */
package com.miravo.library.utility;

import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.miravo.library.LocalModel;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Audio {
	/**
	 * The job currently running; while it is non-null, Next starts nothing new.
	 */
	private static Runnable Job = null;
	/**
	 * Synchronized so that each add and remove is atomic; null means the binary failed to load.
	 */
	private static List<Runnable> Jobs = Collections.synchronizedList(new ArrayList<>());
	private static boolean Loaded = false;
	private static final Audio Instance = new Audio();

	public static Audio getInstance() { return Instance; }

	private Audio() {
		try {
			FFmpeg.getInstance(LocalModel.getContext()).loadBinary(new FFmpegLoadBinaryResponseHandler() {
				@Override
				public void onStart() { }

				@Override
				public void onSuccess() { Loaded = true; Next(false); }

				@Override
				public void onFailure() { Jobs = null; }

				@Override
				public void onFinish() { }
			});
		} catch (Exception e) {
			Jobs = null;
		}
	}

	public interface IAudioCallback {
		void	onSuccess	(File audioFile, String message);
		void	onFailure	(Exception e);
	}

	private static boolean isLoaded () { return Loaded; }

	private static void Next(boolean call) {
		try {
			if (isLoaded()) {
				// Only completion paths pass true; enqueue and load pass false so a running job is
				// not displaced.
				if (call) { Job = null; }
				// Job is assigned before run, so any Next call made during or after the run sees
				// the correct current job.
				if ((Job == null) && (Jobs.size() > 0)) { (Job = Jobs.remove(0)).run(); }
			}
		} catch (Exception ce) { }
	}
	
	public static class PowerLevel {
		public String					mAverage				= null;
		public String					mPeak					= null;
	}

	public void convert(File mediaFile, AudioFormat mediaFormat, IAudioCallback callback) {
		try {
			if (Jobs == null) { return; }
			Jobs.add(new Runnable() {
				@Override public void run() {
					File convertedFile =	GetConvertedFile(mediaFile, mediaFormat);
					// "-y" lets FFmpeg overwrite the output, which is named as the input path plus
					// "." and the format name.
					String[] param =		new String[] { "-y", "-i", mediaFile.getPath(), convertedFile.getPath() };
					Execute(param, convertedFile, callback);
				}
			});
			Next(false);
		} catch (Exception ce) { }
	}

	public void detectVolumeLevel(File mediaFile, IAudioCallback callback) {
		try {
			if (Jobs == null) { return; }
			Jobs.add(new Runnable() {
				@Override public void run() {
					// volumedetect only reports levels in the FFmpeg output text, and the audio
					// itself is discarded to /dev/null; parseVolumeLevel reads that text.
					String[] param = new String[] { "-i", mediaFile.getPath(), "-filter:a", "volumedetect", "-f", "null", "/dev/null" };
					Execute(param, mediaFile, callback);
				}
			});
			Next(false);
		} catch (Exception ce) { }
	}

	private static File GetConvertedFile (File mediaFile, AudioFormat mediaFormat) {
		return new File(String.format("%s.%s", mediaFile.getPath(), mediaFormat.getFormat()));
	}

	private static void Execute (String[] command, File mediaFile, IAudioCallback callback) {
		try {
			FFmpeg.getInstance(LocalModel.getContext()).execute(command, new FFmpegExecuteResponseHandler() {
				@Override public void onStart() { }
				@Override public void onProgress(String message) { }
				@Override public void onSuccess(String message) {
					callback.onSuccess(mediaFile, message);
					Next(true);
				}
				@Override public void onFailure(String message) {
					callback.onFailure(new IOException(message));
					Next(true);
				}
				@Override public void onFinish() { }
			});
		} catch (Exception ce) {
			// A synchronous failure is reported and the queue is advanced so it does not stall.
			callback.onFailure(ce);
			Next(true);
		}
	}

	/**
	 * Takes the text between the first colon and "dB" on the mean and max lines, e.g.
	 * "mean_volume: -20.5 dB" gives "-20.5". A field stays null when its line is missing, and
	 * parse errors are swallowed.
	 */
	static PowerLevel parseVolumeLevel(String message) {
		final PowerLevel powerLevel = new PowerLevel();
		try {
			String[] splits = message.split("\n");
			for (String split : splits) {
				if (split.contains("mean_volume:"))	{ powerLevel.mAverage = split.split(":")[1].split("dB")[0].trim(); }
				else if (split.contains("max_volume:"))	{ powerLevel.mPeak = split.split(":")[1].split("dB")[0].trim(); }
			}
		} catch(Exception ce) { }
		return powerLevel;
	}
}
