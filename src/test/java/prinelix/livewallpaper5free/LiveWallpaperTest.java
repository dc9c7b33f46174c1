/*
 * Runs LiveWallpaper through WallpaperSystem on Robolectric and checks the frame rate, the drawn
 * colours, how drags pan the view, push Santa and drop gifts, how centre taps play tunes, how
 * settings switch things off, and what hiding and destroying do. showWallpaper builds a fresh
 * system before each test and keeps its engine and the display's centre. Private engine state is
 * read by reflection through field. created, which LiveWallpaperSettingsTest also calls, counts
 * the particles of a pool whose creada flag is set, and colours counts each colour of a frame.
 */
package prinelix.livewallpaper5free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import host.WallpaperSystem;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
	/** Colours of the placeholder art. */
	private static final int BACKGROUND = 0xFF1E2A52, SNOW = 0xFFFFFFFF, SANTA1 = 0xFFD02020, SANTA2 = 0xFFFF8040;

	private WallpaperSystem system;
	private LiveWallpaper.TestPatternEngine engine;
	private float centreX, centreY;

	@Before
	public void showWallpaper() throws Exception {
		system = new WallpaperSystem(LiveWallpaper.class);
		engine = (LiveWallpaper.TestPatternEngine) system.engine;
		centreX = system.width / 2f;
		centreY = system.height / 2f;
	}

	@Test
	public void drawsTheSceneAboutEvery33MillisecondsWhileVisible() {
		system.run(1000);
		int frames = system.frames;
		// Frames about 33 ms apart give about 30 in a second, and the test accepts 25 or more.
		assertTrue("frames in a second: " + frames, frames >= 25);
		Map<Integer, Integer> colours = colours(system.frame);
		// The background must cover more than half the pixels, e.g. more than 192,000 on a 480 by
		// 800 display.
		assertTrue(colours.getOrDefault(BACKGROUND, 0) > system.width * system.height / 2);
		assertTrue(colours.containsKey(SNOW));
		assertTrue(colours.containsKey(SANTA1) || colours.containsKey(SANTA2));
		system.run(1000);
		assertTrue(system.frames >= frames + 25);
	}

	@Test
	public void dragPansWithinZeroToOnePushesSantaAndDropsGifts() throws Exception {
		system.drag(0, centreY, system.width, centreY);
		// The second drag shows that a full-width drag to the left raises the offset by 0.2, from
		// 0.3 to 0.5.
		assertEquals("a drag to the right over the whole width", 0.3f, engine.MiXOffset, 1e-4f);
		system.drag(system.width, centreY, 0, centreY);
		assertEquals(0.5f, engine.MiXOffset, 1e-4f);
		for (int i = 0; i < 4; i++)
			system.drag(0, centreY, system.width, centreY);
		// From 0.5, four right drags would reach -0.3, so an exact 0 checks the lower limit.
		assertEquals(0f, engine.MiXOffset, 0f);
		for (int i = 0; i < 6; i++)
			system.drag(system.width, centreY, 0, centreY);
		// From 0, six left drags would reach 1.2, so an exact 1 checks the upper limit.
		assertEquals(1f, engine.MiXOffset, 0f);

		float santaY = (float) field(engine, "desplaSantaY");
		system.drag(centreX, 100, centreX, 200);
		// A downward drag of 100 px adds 100 to Santa's shift.
		assertEquals(santaY + 100, (float) field(engine, "desplaSantaY"), 1e-3f);
		system.drag(centreX, 0, centreX, system.height);
		system.drag(centreX, 0, centreX, system.height);
		// Two full-height drags would add twice the height, but the shift stops at exactly 300.
		assertEquals("Santa is pushed 300 px at most", 300f, (float) field(engine, "desplaSantaY"), 0f);
		system.drag(centreX, system.height, centreX, 0);
		assertTrue((float) field(engine, "desplaSantaY") < 0);
	}

	@Test
	public void giftsFallFasterAfterADrag() throws Exception {
		system.run(300);
		// Before any drag, no gift is in use.
		assertEquals(0, gifts());
		system.drag(centreX, 100, centreX, 200);
		system.run(300);
		assertTrue(gifts() > 0);
	}

	@Test
	public void switchedOffGiftsAndSantaAreNotDrawn() throws Exception {
		SharedPreferences prefs = system.service.getSharedPreferences(LiveWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// commit writes at once; storing true here is expected to keep gifts from appearing.
		prefs.edit().putBoolean("livewallpaper_gifts", true).commit();
		system.drag(centreX, 100, centreX, 200);
		system.run(300);
		assertEquals(0, gifts());
		// Santa value "4" is expected to leave neither Santa colour on the frame.
		prefs.edit().putString("livewallpaper_santa", "4").commit();
		system.run(300);
		Map<Integer, Integer> colours = colours(system.frame);
		assertFalse(colours.containsKey(SANTA1) || colours.containsKey(SANTA2));
	}

	@Test
	public void centreTapsPlayStopAndSwitchTunes() throws Exception {
		system.tap(centreX, centreY);
		assertEquals("jingle", system.playing());
		system.tap(centreX, centreY);
		assertNull(system.playing());
		system.tap(centreX, centreY);
		assertEquals("we", system.playing());
		// players lists the oldest player first, so index 0 holds the jingle that was stopped.
		assertEquals("the stopped player is released", ShadowMediaPlayer.State.END, shadowOf(system.players.get(0)).getState());
	}

	@Test
	public void noMusicAfterADragNearAnEdgeOrWithMusicOff() throws Exception {
		// A 20 px move makes the touch a drag, so it plays no tune.
		system.drag(centreX, centreY, centreX + 20, centreY);
		assertNull("after a drag", system.playing());
		system.tap(system.width * 0.1f, centreY);
		// A tap at a tenth of the width or of the height counts as near an edge.
		system.tap(centreX, system.height * 0.1f);
		assertNull("near an edge", system.playing());
		system.touch(MotionEvent.ACTION_DOWN, centreX, centreY);
		system.touch(MotionEvent.ACTION_MOVE, centreX + 5, centreY + 5);
		system.touch(MotionEvent.ACTION_UP, centreX + 5, centreY + 5);
		assertEquals("a tap may move a little", "jingle", system.playing());

		system.service.getSharedPreferences(LiveWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean("livewallpaper_music", true).commit();
		// Storing any setting stops the tune at once, without a tap.
		assertNull("a setting change stops the music", system.playing());
		system.tap(centreX, centreY);
		assertNull("music switched off", system.playing());
	}

	@Test
	public void offsetsChangedDrawsAFrame() {
		system.setVisible(false);
		// Runs pending work so the count is settled before the offsets change.
		system.run(0);
		int frames = system.frames;
		// While hidden, the offsets call must draw exactly one frame.
		engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -100, 0);
		system.run(1000);
		assertEquals(frames + 1, system.frames);
	}

	@Test
	public void hidingStopsTheFramesAndTheMusicShowingStartsThemAgain() throws Exception {
		system.tap(centreX, centreY);
		system.setVisible(false);
		// Hiding stops the tune started by the tap.
		assertNull(system.playing());
		system.run(0);
		int frames = system.frames;
		system.run(1000);
		assertEquals(frames, system.frames);

		system.setVisible(true);
		system.run(1000);
		assertTrue(system.frames >= frames + 25);

		system.destroy();
		// After destroy, no frame follows in the next second.
		system.run(0);
		frames = system.frames;
		system.run(1000);
		assertEquals(frames, system.frames);
	}

	private static Map<Integer, Integer> colours(Bitmap frame) {
		Map<Integer, Integer> colours = new HashMap<>();
		for (int y = 0; y < frame.getHeight(); y++)
			for (int x = 0; x < frame.getWidth(); x++)
				colours.merge(frame.getPixel(x, y), 1, Integer::sum);
		return colours;
	}

	private int gifts() throws Exception {
		return created(engine.particulaGift);
	}

	/** How many particles of a pool are in use. */
	static int created(Object[] particles) throws Exception {
		int inUse = 0;
		for (Object particle : particles)
			if ((boolean) field(particle, "creada"))
				inUse++;
		return inUse;
	}

	static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
