/*
 * The start command of the README (mvn -q test -Dtest=ShowWallpaper): the wallpaper system's
 * stand-in shows the live wallpaper on Robolectric, lets it run, passes on a drag and taps in the
 * centre, and hides it. It writes some frames as PNG files and prints what the media player did.
 */
package host;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import prinelix.livewallpaper5free.LiveWallpaper;

@RunWith(RobolectricTestRunner.class)
public class ShowWallpaper {
	@Test
	public void show() throws Exception {
		File frames = new File("target/frames");
		frames.mkdirs();
		System.out.println("Frames go to " + frames.getAbsolutePath());
		WallpaperSystem system = new WallpaperSystem(LiveWallpaper.class);
		float x = system.width / 2f, y = system.height / 2f;
		system.run(1000);
		save(system.frame, frames, "1-shown.png");
		system.drag(x, y, x + system.width / 3f, y - system.height / 5f);
		system.run(1000);
		save(system.frame, frames, "2-after-drag.png");
		for (int i = 1; i <= 3; i++) {
			system.tap(x, y);
			System.out.println("Centre tap " + i + ": " + (system.playing() == null ? "music stopped" : "plays " + system.playing()));
		}
		system.run(1000);
		save(system.frame, frames, "3-with-music.png");
		System.out.println("Frames drawn while shown: " + system.frames);
		system.setVisible(false);
		int shown = system.frames;
		system.run(1000);
		System.out.println("Hidden: " + (system.playing() == null ? "music stopped" : "plays " + system.playing())
				+ ", frames drawn in the next second: " + (system.frames - shown));
		system.destroy();
	}

	private static void save(Bitmap frame, File folder, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + name);
	}
}
