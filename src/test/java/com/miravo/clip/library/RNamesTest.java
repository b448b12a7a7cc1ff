package com.miravo.clip.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Color;

import com.miravo.library.LocalModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNamesTest {
	private static final Pattern USE = Pattern.compile("(?<![\\w.])((?:com\\.miravo\\.[a-z.]+\\.)?)R\\.(\\w+)\\.(\\w+)");
	private static final Pattern IMPORT = Pattern.compile("import\\s+(com\\.miravo[\\w.]*)\\.R;");
	private static final Pattern PACKAGE = Pattern.compile("package\\s+([\\w.]+);");

	@Test
	public void everyResourceTheCodeNamesExists() throws Exception {
		TreeSet<String> missing = new TreeSet<>();
		List<Path> files = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
			walk.filter(p -> p.toString().endsWith(".java")).forEach(files::add);
		}
		for (Path file : files) {
			String code = new String(Files.readAllBytes(file), "UTF-8");
			Matcher imported = IMPORT.matcher(code);
			String own = imported.find() ? imported.group(1) : rPackage(PACKAGE.matcher(code).results().findFirst().get().group(1));
			Matcher use = USE.matcher(code);
			while (use.find()) {
				String r = use.group(1).isEmpty() ? own : use.group(1).substring(0, use.group(1).length() - 1);
				try {
					Class.forName(r + ".R$" + use.group(2)).getField(use.group(3));
				} catch (ReflectiveOperationException e) {
					missing.add(r + ".R." + use.group(2) + "." + use.group(3));
				}
			}
		}
		assertEquals("missing resources", "[]", missing.toString());
	}

	/** The nearest enclosing package that has an R class: the one a bare R in that package reaches. */
	private static String rPackage(String name) {
		for (; name.contains("."); name = name.substring(0, name.lastIndexOf('.'))) {
			try {
				Class.forName(name + ".R");
				return name;
			} catch (ClassNotFoundException e) {
			}
		}
		return name;
	}

	@Test
	public void valuesReadAsTextParseAndFontsLoad() {
		Resources resources = LocalModel.getContext().getResources();
		// colours the code reads with getString and hands to Color.parseColor
		assertEquals(Color.BLACK, Color.parseColor(resources.getString(R.color.color_black)));
		assertEquals(0xD9000000, Color.parseColor(resources.getString(R.color.color_black_85_percent_opaque)));
		// a colour rebuilt as "#" + Integer.toHexString(getColor(..)) must keep its alpha digits
		int gray = resources.getColor(R.color.color_pulse_tv_light_gray, null);
		assertEquals(gray, Color.parseColor("#" + Integer.toHexString(gray)));
		// the default subscription product is the array's first id
		assertTrue(resources.getStringArray(R.array.stream_switching_subscriptions_product_id_array).length > 0);
		assertNotNull(LocalModel.getTypeface());
		assertNotNull(LocalModel.getTypefaceBold());
		assertNotNull(LocalModel.getTypefaceItalic());
		assertNotNull(LocalModel.getArtistTypeface());
		assertNotNull(LocalModel.getArtistTypefaceBold());
		assertNotNull(LocalModel.getClipAppTypeface());
	}
}
