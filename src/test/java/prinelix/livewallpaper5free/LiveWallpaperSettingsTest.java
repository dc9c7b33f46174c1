/*
 * Opens the wallpaper's settings screen the way the wallpaper picker does, from the service's
 * meta-data, and checks that it works on the same shared preferences as the running engine. It
 * first compares each stored default and each list's entry values with LISTS and checks that the
 * four switches are stored as false. Then it picks the first snow entry and counts flakes after
 * five seconds, and switches music through the screen, expecting playing music to stop and a later
 * centre tap to stay silent. choose performs the clicks; WallpaperSystem drives the engine.
 */
package prinelix.livewallpaper5free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import host.WallpaperSystem;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperSettingsTest {
	/** Each list: its key, the engine's default, then the values that the engine tests for. */
	private static final String[][] LISTS = {
			{"livewallpaper_nieve", "average", "low", "average", "high"},
			{"livewallpaper_nieve2", "1", "1", "2", "3"},
			{"livewallpaper_viento", "average", "low", "average", "high"},
			{"livewallpaper_tree", "1", "1", "2", "3", "4"},
			{"livewallpaper_town", "6", "1", "2", "3", "4", "5", "6", "7"},
			{"livewallpaper_santa", "1", "1", "2", "3", "4"}};

	@Test
	public void settingsScreenChangesTheRunningWallpaper() throws Exception {
		WallpaperSystem system = new WallpaperSystem(LiveWallpaper.class);
		PreferenceActivity settings = openAsThePicker(system.service);
		SharedPreferences prefs = system.service.getSharedPreferences(LiveWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		for (String[] list : LISTS) {
			// With null as the fallback, the check fails unless the key already holds a stored
			// value.
			assertEquals(list[0], list[1], prefs.getString(list[0], null));
			// Dropping the key and the default leaves the entry values, e.g. "1" to "7" for
			// livewallpaper_town, which must match the screen's list in order.
			assertArrayEquals(list[0], Arrays.copyOfRange(list, 2, list.length), ((ListPreference) settings.findPreference(list[0])).getEntryValues());
		}
		// The fallback is true, so each check passes only if false is stored for the key.
		for (String key : new String[] {"livewallpaper_music", "livewallpaper_gifts", "livewallpaper_stars", "livewallpaper_clouds"})
			assertFalse(key, prefs.getBoolean(key, true));

		// Entry 0 is "low", the first of the snow list's values.
		choose(settings, "livewallpaper_nieve", 0);
		system.run(5000);
		int flakes = LiveWallpaperTest.created(((LiveWallpaper.TestPatternEngine) system.engine).particula);
		// With little snow the test accepts 11 to 20 flakes in use.
		assertTrue("flakes with little snow: " + flakes, flakes > 10 && flakes <= 20);

		float x = system.width / 2f, y = system.height / 2f;
		system.tap(x, y);
		assertEquals("jingle", system.playing());
		// An entry of -1 only clicks the preference, with no dialog to answer.
		choose(settings, "livewallpaper_music", -1);
		assertTrue(prefs.getBoolean("livewallpaper_music", false));
		assertNull("a change stops the music", system.playing());
		system.tap(x, y);
		assertNull("music is off", system.playing());
	}

	/** Opens the settings activity that the wallpaper's meta-data names, as the wallpaper picker does. */
	private static PreferenceActivity openAsThePicker(Context context) throws Exception {
		PackageManager packages = context.getPackageManager();
		// Takes the first service that answers the wallpaper interface; none makes get(0) throw.
		WallpaperInfo info = new WallpaperInfo(context, packages.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
		Intent intent = new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());
		// asSubclass throws if the named class is not an Activity.
		Class<? extends Activity> screen = Class.forName(info.getSettingsActivity()).asSubclass(Activity.class);
		return (PreferenceActivity) Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Clicks the setting on the screen and, for a list, the entry of the dialog that it opens. */
	private static void choose(PreferenceActivity settings, String key, int entry) {
		// The preference's order serves as its row in the list view.
		int position = settings.findPreference(key).getOrder();
		shadowOf(settings.getListView()).performItemClick(position);
		// Runs the click's queued work so the dialog exists before an entry is picked.
		ShadowLooper.idleMainLooper();
		if (entry >= 0) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
			// Idles again so the choice is stored and the engine's listener has run before the
			// caller checks.
			ShadowLooper.idleMainLooper();
		}
	}
}
