/*
 * Checks that an image announcement in the served configuration makes the first screen an
 * AnnouncementFragment showing the image fetched from the backend. The test copies the stub
 * backend data into a temporary directory, edits that copy's application.json, runs a Backend on
 * the copy, and deletes the copy at the end so the shared stub data stays unchanged.
 */
package com.miravo.clip.library.fragment;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.activity.AppStart;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.task.LocalServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementFragmentTest {
	@Test
	public void anImageAnnouncementInTheConfigurationShowsTheServedImage() throws Exception {
		// The served data with an image announcement added to the configuration.
		Path source = Paths.get("stubs", "backend", "data");
		Path data = Files.createTempDirectory("backend");
		// Files.walk yields the source root first and each directory before its contents, so every
		// directory is copied as an empty directory before its files; REPLACE_EXISTING lets the
		// root land on the temp directory already created.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, data.resolve(source.relativize(file).toString()), REPLACE_EXISTING);
		}
		Path configuration = data.resolve("application.json");
		// replaceFirst puts the announcements array right after the first opening brace, as the
		// first key of the top-level object; the trailing comma keeps the original first key
		// valid. The {host} text is written unchanged.
		Files.writeString(configuration, Files.readString(configuration).replaceFirst("\\{",
				"{\"announcements\": [{\"id\": \"7\", \"message_type\": \"IMAGE\", \"url\": \"{host}/images/announcement.png\"}],"));

		Backend backend = new Backend(data);
		try {
			MainActivity main = AppStart.start(backend).get();
			ImageView image = (ImageView) ((AnnouncementFragment) main.getCurrentFragment()).getView();
			// Passes only once the view holds a BitmapDrawable with a decoded bitmap 360 pixels
			// wide; an empty or placeholder drawable keeps it polling.
			LocalServer.waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 360);
		} finally {
			backend.stop();
			try (Stream<Path> files = Files.walk(data)) {
				// Reverse order puts each child path before its parent, so files go before their
				// directories, which File.delete removes only when empty.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}
}
