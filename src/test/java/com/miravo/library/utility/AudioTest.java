/*
 * Builds a real MP3 with the ffmpeg command, converts it to WAV through Audio's singleton, and
 * starts volume detection from the conversion's success callback. It then checks the WAV's name,
 * its RIFF header and the measured levels. A second test checks that converting a missing file
 * ends in onFailure with the file's path in the message. Every callback stores its outcome in an
 * AtomicReference. The test polls with LocalServer.waitFor until one is set, because the results
 * arrive on the main looper.
 */
package com.miravo.library.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.miravo.library.task.LocalServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void convertsToWavThenMeasuresItsVolume() throws Exception {
		// a downloaded audio file is named by its audio id, with no extension: 1 s of a 440 Hz sine
		// at 1/8 of full scale as MP3 (peak about -18.5 dB, mean about -21.5 dB once encoded)
		File download = new File(mFolder.getRoot(), "12345");
		// The lavfi sine source is encoded as MP3 into a file with no extension, written under the
		// temporary folder.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-f", "mp3", download.getPath()).start();
		// A non-zero exit, for example when ffmpeg is not installed, stops the test here before
		// Audio is ever called.
		assertEquals(0, ffmpeg.waitFor());

		// as StreamTopicDownloader does: convert, then detect the volume of the converted file
		final AtomicReference<File> converted = new AtomicReference<>();
		// This holds either a PowerLevel or an Exception. A failure in either step sets it, so the
		// wait below ends in every case.
		final AtomicReference<Object> measured = new AtomicReference<>();
		Audio.getInstance().convert(download, AudioFormat.WAV, new Audio.IAudioCallback() {
			@Override public void onSuccess(File convertedFile, String message) {
				converted.set(convertedFile);
				Audio.getInstance().detectVolumeLevel(convertedFile, new Audio.IAudioCallback() {
					@Override public void onSuccess(File file, String message) { measured.set(Audio.parseVolumeLevel(message)); }
					@Override public void onFailure(Exception e) { measured.set(e); }
				});
			}
			@Override public void onFailure(Exception e) { measured.set(e); }
		});
		// FFmpeg reports on the main looper.
		LocalServer.waitFor(() -> measured.get() != null);

		// The converted file sits beside the input and keeps its full name with ".wav" added:
		// "12345" becomes "12345.wav".
		assertEquals(new File(download.getPath() + ".wav"), converted.get());
		try (InputStream wav = new FileInputStream(converted.get())) {
			byte[] riff = new byte[4];
			assertEquals(4, wav.read(riff));
			// A WAV file starts with the four ASCII bytes "RIFF".
			assertEquals("RIFF", new String(riff, "US-ASCII"));
		}
		// The value goes in the failure message, so an exception that arrives instead of a level
		// shows up in the report.
		assertTrue(String.valueOf(measured.get()), measured.get() instanceof Audio.PowerLevel);
		Audio.PowerLevel powerLevel = (Audio.PowerLevel) measured.get();
		// mAverage and mPeak are text. Each is parsed and must fall within 1 dB of the level the
		// encoded sine should have.
		assertEquals(-21.5, Double.parseDouble(powerLevel.mAverage), 1.0);
		assertEquals(-18.5, Double.parseDouble(powerLevel.mPeak), 1.0);
	}

	@Test
	public void missingFileReachesOnFailure() throws Exception {
		final AtomicReference<Object> outcome = new AtomicReference<>();
		File missing = new File(mFolder.getRoot(), "missing");
		Audio.getInstance().convert(missing, AudioFormat.WAV, new Audio.IAudioCallback() {
			@Override public void onSuccess(File convertedFile, String message) { outcome.set(convertedFile); }
			@Override public void onFailure(Exception e) { outcome.set(e); }
		});
		LocalServer.waitFor(() -> outcome.get() != null);

		assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof Exception);
		// The failure must name the missing input, not just report that something went wrong.
		assertTrue(((Exception) outcome.get()).getMessage().contains(missing.getPath()));
	}
}
