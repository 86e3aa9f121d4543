/*
 * Starts the stub server on a free port over the shipped data, points Utils at it and builds
 * MainActivity against it. The looper is then advanced in fixed rounds with short real sleeps, so
 * the startup requests can finish. Finally the window's decor view is drawn into a bitmap and
 * saved as a PNG. Native graphics mode makes that drawing produce real pixels. Nothing is
 * asserted.
 */
package com.dorbelio.cocbase;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lib.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServer;

/**
 * The start: the stub server with its shipped data, then MainActivity under Robolectric against it.
 * Run with mvn -q test -Dtest=Launch; it prints the title and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Launch {
	@Test
	public void Start() throws Exception {
		StubServer server = new StubServer(new File("stubs/data"), 0);
		Utils.IsLocalServer = true;
		Utils.LocalServer = "127.0.0.1:" + server.Port();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A fixed 20 rounds of 50 ms looper time and 10 ms sleep, with no condition. Any answer
		// slower than that is absent from the screenshot.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		System.out.println("Title: " + activity.getActionBar().getTitle());
		View window = activity.getWindow().getDecorView();
		// Sized from the decor view, which setup already laid out on the 400 by 700 dp screen from
		// the qualifiers.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
		server.Stop();
	}
}
