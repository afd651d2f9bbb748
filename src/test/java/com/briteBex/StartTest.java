/*
 * Starts a single activity through Host, prints the titles it lists, and saves a PNG of its
 * window. Native graphics mode makes drawing produce real pixels.
 */
package com.briteBex;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): opens the launcher screen, or the one named by -Dscreen, runs
 * the services it starts, prints the tracks it lists and writes a PNG of it to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void start() throws Exception {
		Host.reset();
		String name = System.getProperty("screen", "");
		// An empty screen property falls back to the package's launch intent; otherwise
		// -Dscreen=Name targets com.briteBex.Name.
		Intent intent = name.isEmpty()
				? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.briteBex")
				: new Intent().setClassName("com.briteBex", "com.briteBex." + name);
		// The component's class is loaded by name, and asSubclass throws ClassCastException if it
		// is not an Activity.
		Activity screen = Host.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class)).get();
		List<String> titles = Host.titles(screen);
		System.out.println(screen.getClass().getSimpleName() + " lists:");
		for (String title : titles) {
			System.out.println("  " + title);
		}
		// The titles are printed first, so an empty list still shows its heading before failing.
		assertFalse(titles.isEmpty());
		View decor = screen.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size. The target directory must already
		// exist, or FileOutputStream fails. PNG is lossless, so the quality of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", screen.getClass().getSimpleName() + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png);
	}
}
