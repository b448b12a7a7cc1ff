package com.miravo.clip.library.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.miravo.backend.Backend;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.WebViewFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The stream switching app's start, as the README's command for it runs it (built with
 * -Dapp.key=STANDALONE_APP_KEY_8): the backend replacement, SplashActivity, then the MainActivity
 * it starts, whose first screen for a new user is the intro page. It prints the texts of that
 * screen and draws it to target/stream-switching-start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamSwitchingStartTest {
	@Test
	public void aNewUserSeesTheIntroPageFirst() throws Exception {
		Backend backend = Backend.start();
		try {
			MainActivity main = StreamSwitchingStart.intro(backend).main;

			WebView intro = ((WebViewFragment) main.getCurrentFragment()).getView().findViewById(R.id.web_view);
			assertEquals(backend.url() + "/index.html", shadowOf(intro).getLastLoadedUrl());
			View screen = main.getWindow().getDecorView();
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			StringBuilder texts = new StringBuilder();
			collectTexts(screen, texts);
			System.out.println("First screen: " + shadowOf(intro).getLastLoadedUrl() + texts);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			screen.draw(new android.graphics.Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/stream-switching-start-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			backend.stop();
		}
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
