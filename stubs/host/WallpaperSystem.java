/*
 * Stand-in for Android's wallpaper system, which Robolectric does not play: it binds a live
 * wallpaper service, asks it for its engine, attaches the engine to a surface (an ImageReader the
 * display's size, whose images are the frames), drives the engine's life cycle, passes on touches
 * and shows or hides it. It also stands in for the device's media decoder, so that MediaPlayer
 * knows the tunes in res/raw and their lengths.
 */
package host;

import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class WallpaperSystem {
	public final WallpaperService service;
	public final WallpaperService.Engine engine;
	public final int width, height;
	/** Every MediaPlayer that the wallpaper created, oldest first. */
	public final List<MediaPlayer> players = new ArrayList<>();
	/** How many frames the engine has posted, and the newest of them. */
	public int frames;
	public Bitmap frame;
	private final ImageReader reader;
	private final SurfaceHolder holder;
	private long downTime;

	/** Binds the service, creates its engine on a surface the display's size and shows it. */
	public WallpaperSystem(Class<? extends WallpaperService> serviceClass) throws Exception {
		service = Robolectric.setupService(serviceClass);
		decodeTunes(service);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 4);
		reader.setOnImageAvailableListener(this::takeFrame, new Handler(Looper.getMainLooper()));

		engine = service.onCreateEngine();
		holder = engine.getSurfaceHolder();
		((BaseSurfaceHolder) holder).mSurface = reader.getSurface();
		field("mDrawingAllowed").setBoolean(engine, true);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		setVisible(true);
	}

	public void setVisible(boolean visible) {
		engine.onVisibilityChanged(visible);
	}

	/** Takes the surface away and destroys the engine, as when another wallpaper is set. */
	public void destroy() {
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
	}

	/** Lets the main looper run for the given time, in which the frame loop draws. */
	public void run(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Takes a frame off the surface as the engine posts it. */
	private void takeFrame(ImageReader surface) {
		try (Image image = surface.acquireNextImage()) {
			Image.Plane plane = image.getPlanes()[0];
			Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
			rows.copyPixelsFromBuffer(plane.getBuffer());
			frame = Bitmap.createBitmap(rows, 0, 0, width, height);
			frames++;
		}
	}

	/** Passes a touch on to the engine, as the system does once the engine has enabled touch events. */
	public void touch(int action, float x, float y) throws Exception {
		if ((field("mWindowFlags").getInt(engine) & FLAG_NOT_TOUCHABLE) != 0)
			return;
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	public void tap(float x, float y) throws Exception {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A drag from one point to another in ten moves. */
	public void drag(float fromX, float fromY, float toX, float toY) throws Exception {
		touch(MotionEvent.ACTION_DOWN, fromX, fromY);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	/** The resource name of the tune that plays now, or null when none does. */
	public String playing() {
		for (MediaPlayer player : players)
			if (player.isPlaying())
				return service.getResources().getResourceEntryName(shadowOf(player).getSourceResId());
		return null;
	}

	/**
	 * The device's decoder: MediaPlayer.create(context, id) plays "android.resource://package/id";
	 * each Ogg Vorbis tune in res/raw is known with its length, the last page's granule position
	 * (samples) over the sample rate of the identification header.
	 */
	private static void decodeTunes(Context context) throws Exception {
		for (Field tune : Class.forName(context.getPackageName() + ".R$raw").getFields()) {
			int id = tune.getInt(null);
			byte[] ogg;
			try (InputStream in = context.getResources().openRawResource(id)) {
				ogg = in.readAllBytes();
			}
			String text = new String(ogg, StandardCharsets.ISO_8859_1);
			ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
			long samples = bytes.getLong(text.lastIndexOf("OggS") + 6);
			int rate = bytes.getInt(text.indexOf("\u0001vorbis") + 12);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
					new ShadowMediaPlayer.MediaInfo((int) (samples * 1000 / rate), 0));
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field field = WallpaperService.Engine.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
