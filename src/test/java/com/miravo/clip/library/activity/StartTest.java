package com.miravo.clip.library.activity;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.fragment.PortalFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start, as the README's start command runs it: the backend replacement, the custom
 * configuration URL pointing at it, SplashActivity, then the MainActivity it starts. It prints the
 * texts of the first screen and draws it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void splashFetchesTheConfigurationAndMainActivityShowsItsFirstScreen() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = AppStart.start(backend).get();

			assertTrue(main.getCurrentFragment() instanceof PortalFragment);
			System.out.println("First screen:" + draw(main, "target/start-screen.png"));
		} finally {
			backend.stop();
		}
	}

	/** Lays the activity's window out at 480x800, draws it to the PNG file and returns its shown texts. */
	static String draw(MainActivity main, String png) throws Exception {
		View screen = main.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
