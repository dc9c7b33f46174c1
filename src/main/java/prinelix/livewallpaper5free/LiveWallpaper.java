/*
 * Runs an animated winter-town live wallpaper: the service hands out engines, and each engine
 * loads its sprite bitmaps, reads its settings and redraws itself on a Handler loop while visible.
 * Each frame measures the display, paints the background with stars, tree and town lights, gifts,
 * clouds and Santa, then adds, moves and draws snow on top. Touch drags pan the scene, push Santa
 * and build up his gift counter, and a short tap in the centre toggles one of two music tracks.
 * Settings changes are decoded into integer modes and flags that the painting code reads on the
 * next frame. All sprite drawing goes through the engineCanvas field, so it only works between the
 * lock and unlock in drawFrame.
 */
package prinelix.livewallpaper5free;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Date;

public class LiveWallpaper extends WallpaperService {
	
	/**
	 * Name of the SharedPreferences file the engine constructor opens; settings must be written to
	 * this file for onSharedPreferenceChanged to see them.
	 */
	public final static String SHARED_PREFS_NAME="livewallpapersettings";
	
	public void onCreate() {
		super.onCreate();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	
	@Override
	public Engine onCreateEngine() {
		// Each call builds a fresh engine with its own bitmaps, particles and preference listener.
		return new TestPatternEngine();
	}
	/**
	 * Holds all per-wallpaper state and listens for settings changes; the frame loop, touch
	 * handling and sprite helpers all share the same fields and the same FiltroSprite paint.
	 */
	class TestPatternEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		//Índices de sprites
		public static final int Grafico_casitas = 0;
		/**
		 * Sprite slots index into Sprites, and several effects count up from a base slot: snow
		 * uses Grafico_nieve + snowShape (3 to 5) and gifts use Grafico_gift + i % 4 (15 to 18),
		 * so the slots after each base must stay filled.
		 */
		public static final int Grafico_gift = 15;
		public static final int Grafico_humo = 10;
		public static final int Grafico_luz = 11;
		public static final int Grafico_nieve = 3;
		public static final int Grafico_nubes = 14;
		public static final int Grafico_santa = 6;
		//Posiciones de anclaje para drawSprite
		public static final int POS_CENTER = 4;
		/**
		 * Anchor codes read by the four-argument drawSprite; POS_UP_LEFT falls to the default case
		 * and draws at the given point unchanged.
		 */
		public static final int POS_DOWN_CENTER = 6;
		public static final int POS_DOWN_LEFT = 2;
		public static final int POS_DOWN_RIGHT = 3;
		public static final int POS_UP_CENTER = 5;
		public static final int POS_UP_LEFT = 0;
		public static final int POS_UP_RIGHT = 1;
		GradientDrawable mGradient;
		/**
		 * Handler() binds to the looper of the thread that builds the engine, and mDrawPattern is
		 * posted on it to run the next drawFrame.
		 */
		private final Handler mHandler = new Handler();
		private final Runnable mDrawPattern = new Runnable() {
		    @Override
		    public void run() {
				drawFrame();
		    }
		    
		};
		/**
		 * drawFrame only reschedules itself while this is true, so clearing it ends the loop after
		 * the current frame.
		 */
		private boolean mVisible;
		private boolean mHorizontal = false;

		//Variables de Musica
		private int[] Music = new int[5];
		/**
		 * Holds a live player only while musicplaying is true; playMusic and stopMusic release it
		 * before replacing it or clearing the flag.
		 */
		private MediaPlayer mPlayer;
		private boolean musicplaying = false;
		/**
		 * Flips between 0 and 1 on each tap that starts music, and the slot played is nMusic + 1,
		 * so from the initial 1 the first tap plays slot 1 and the next plays slot 2.
		 */
		private int nMusic = 1;
		//Variables Temporales
		long nowTiempo = 0;
		/**
		 * Times are wall-clock milliseconds; contadorCiclos counts frames and drives most
		 * animation, so those speeds are per frame and change with frame rate.
		 */
		long lastTiempo = 0;
		long efectoTiempo = 0;
		long contadorCiclos = 0;
		/**
		 * Time of day at about 1000 units per hour, set in pintarWallpaper.
		 */
		int horaDelDia1000 = 0;
		/**
		 * Screen width and enlarged height, refreshed by initFrameParams before each frame; the
		 * placeholder 100s only matter before the first refresh.
		 */
		int AnchoDevice = 100;
		int AltoDevice = 100;
		int MaxDevice = 100;
		int MinDevice = 100;
		//Variables de control
		private Boolean primeraVezYActualiza = true;
		private int repiteEfecto[] = {3,1,4,1};
		//Valores de Preferencias
		private String cantidadNieve = "low";
		/**
		 * Raw strings read from settings; the int and float fields below hold the modes decoded
		 * from them.
		 */
		private String cantidadViento = "low";
		private String tipoNieve = "1";
		private String tipoArbol = "1";
		private String tipoCiudad = "6";
		private String tipoSanta = "1";
		private Boolean haveMusic = false;
		//Variables de la animación
		private Boolean diaNocheReal = true;
		private Boolean gifts = true;
		private Boolean stars = true;
		private Boolean clouds = true;
		private int snowShape = 0;
		private int treeLights = 0;
		private int townLights = 5;
		private int santaPos = 0;
		private int recorridoDedo = 0;
		//Data para control de Santa
		private float lastX = 0.0f, lastY = 0.0f, desplaSantaX = 0.0f, desplaSantaY = 0.0f, santaDireccion = -1.0f;
		/**
		 * Gift budget: drags and each Santa frame add to it, and each gift spends 2000.
		 */
		private int frecuenciaLanzaRegalo = 0;
		
		private int EngineInDensity = 240; //Densidad de destino al cargar los sprites

		private static final int MaxSprites = 100;
		/**
		 * Bitmaps indexed by the sprite constants; slots never loaded stay null.
		 */
		private Bitmap[] Sprites = new Bitmap[MaxSprites];

		/**
		 * When true the launcher page offset from onOffsetsChanged drives panning; when false
		 * horizontal drags in onTouchEvent do.
		 */
		public volatile boolean usaOldOffset = false;
		public volatile float MiXOffset = 0.5f; //Variable de desplazamiento para la imagen del fondo
		/**
		 * MiXOffsetAux trails MiXOffset by 10% per frame in pintarFondo1, so panning eases instead
		 * of jumping.
		 */
		public volatile float MiXOffsetAux = 0.5f; //Variable de suavización del desplazamiento del fondo.

		/**
		 * fuerzaViento is 0.12, 0.4 or 1.0 from settings; vientoNieve is a sum of three sines, so
		 * it stays within -3 to 3.
		 */
		private float fuerzaViento = 0.5f; //Cantidad de viento
		private float vientoNieve = 0.0f;  //Fuerza instantanea del viento con los sin(t)
		/**
		 * One reusable slot for snow, smoke or gifts: creada marks it in use, tiempo counts frames
		 * lived, sizeH is a base scale, and giro and vgiro are a rotation in degrees and its
		 * change per frame.
		 */
		private class Particula {
			float x,y;
			float vx,vy;
			float giro,vgiro;
			float sizeH;
			int tiempo;
			boolean creada = false;
		}
		public final static int MAXIMO_PARTICULAS = 100; //Máximo de partículas en nieve
		public final static int MAXIMO_PARTICULAS2 = 40; //Máximo de partículas Efecto1 y Gifts
		Particula[] particula = new Particula[MAXIMO_PARTICULAS];
		Particula[] particulaHumo = new Particula[MAXIMO_PARTICULAS2];
		Particula[] particulaGift = new Particula[MAXIMO_PARTICULAS2];
		/**
		 * Only the first numeroParticulasActual snow slots are created, moved and drawn (20, 50 or
		 * 100); slots above it keep their state but are skipped until the count rises again.
		 */
		private int numeroParticulasActual = MAXIMO_PARTICULAS; //Número de particulas de nieve //Number of partícules of snow

		/**
		 * Sixteen tree-light positions in the 1024x768 artwork space; luzRGB gives each light's
		 * tint by the same index, and the loop bound comes from luzX.length, so the three arrays
		 * must have equal length.
		 */
		private int[] luzX = { 653,  640, 660,  633,  663,  682,  668,  656,  635,  610,  632,  650,  684, 667,  640,  605};
		private int[] luzY = { 145, 171, 191, 227,  240,  253,  275,  300,  314,  333,  350,  363,  385,  398,  410, 410};
		private int[] luzRGB ={0xFFFF5555,0xFFFF7755,0xFF55BB55,0xFFDD55FF,0xFF88BB55,0xFFFF5555,0xFFFF7755,0xFF55BB55,0xFFDD55FF,0xFF88BB55,0xFFFF5555,0xFFFF7755,0xFF55BB55,0xFFDD55FF,0xFF88BB55,0xFFFF5555};
		/**
		 * Five tints chosen by i % 5 for town-light modes 2 and 5.
		 */
		private int[] luzMulticolor ={0xFFFF9999,0xFFFFAA88,0xFF88BB88,0xFFDD99FF,0xFF99BB77};
		/**
		 * Pairs of x and y in artwork coordinates, so six stars, all pulsing with one shared
		 * alpha.
		 */
		private int[] starData = {35,358,136,209,489,238,497,73,744,12,917,244}; //data de los destellos de las estrellas
		//x, y, tamaño (%), ciclo de encendido
		private int[] luzData = {263, 53, 40, 1, 260, 67, 40, 2, 256, 79, 40, 3, 247, 99, 40, 4, 242, 114, 40, 5, 236, 127, 40, 6, 230, 141, 40, 7, 224, 152, 40, 8, 219, 165, 40, 9, 211, 182, 40, 10, 204, 196, 40, 11, 194, 211, 40, 12, 185, 228, 40, 13, 174, 247, 40, 14,
				272,83, 40,1, 280,95, 40, 2, 287,109,40,3, 297,123,40,4 , 307,140,40,5 , 317,157,40,6 , 328,171,40,7 , 337,184,40,8 , 349,198,40,9 , 359,212,40,10, 372,227,40,11, 382,239,40,12,
				134,288,30,15,139,290,30,16,142,294,30,17, 146,295,30,18,150,294,30,19, 156,289,30,20,160,283,30,21,165,278,30,22, 181,283,30,23,189,285,30,24,
				197,280,30,25,203,272,30,26,211,265,30,27,219,266,30,28,228,275,30,29,238,281,30,30,248,281,30,31,260,278,30,32,270,268,30,33,279,260,30,34,289,253,30,35,298,256,30,36,313,262,30,37,327,368,30,38,340,272,30,39,357,270,30,40,373,264,30,41,382,257,30,42,393,248,30,43,408,276,40,44,431,288,40,46,462,300,40,48,507,304,40,50,552,304,40,52,581,294,40,54,600,277,40,56,
				637,97,40,2,646,103,40,4,661,110,40,6,677,120,40,8,706,124,40,10,737,121,40,12,763,114,40,14,788,109,40,16,805,98,40,18,
				662,135,30,20, 670,151,30,21, 679,166,30,22, 692,187,30,23, 706,211,30,24, 722,239,30,26,  717,248,30,27, 711,258,30,28,  702,268,30,29, 692,274,30,20,
				742,246,30,26, 747,255,30,27, 751,261,30,28,  756,268,30,29, 762,274,30,30, 769,282,30,31,  777,290,30,32, 782,301,30,38, 778,311,30,39, 777,317,30,40,
				775,322,30,41,  773,328,30,42, 769,335,30,43, 766,342,30,44, 760,357,30,45, 827,300,30,38,  829,308,30,39, 830,314,30,40,  832,322,30,41,
				834,331,30,42,  837,339,30,43, 839,349,30,44, 842,356,30,45, 845,365,30,46, 803,305,30,38,  802,313,30,39, 802,318,30,40,
				800,324,30,41,  799,329,30,42, 798,335,30,43, 797,342,30,44, 795,351,30,45, 794,359,30,46,
				792,366,30,47, 790,375,30,48,  788,383,30,49, 786,394,30,50, 784,405,30,51, 781,413,30,52,
				778,422,30,53, 776,430,30,54,  775,439,30,55, 850,386,30,48, 848,396,30,49, 843,409,30,50,
				840,416,30,51,  834,421,30,52, 829,423,30,53, 522,403,20,1,  515,409,20,2,  508,414,20,3,
				503,416,20,4, 496,416,20,5, 492,415,20,6,  486,414,20,7, 481,413,20,8,  438,464,20,9,
				445,472,20,10, 452,476,20,11, 462,480,20,12, 472,483,20,13, 482,483,20,14,  492,480,20,15,
				500,475,20,16, 509,468,20,17, 515,463,20,18, 521,457,20,19, 528,450,20,20, 536,457,20,21,
				540,462,20,22, 545,469,20,23, 550,473,20,24, 556,474,20,25, 562,472,20,26, 568,468,20,27};

		/**
		 * Shared by every draw3DSpriteTr call, which rebuilds the matrix each time.
		 */
		Camera mCamera = new Camera();
		Matrix mMatrix = new Matrix();
		/**
		 * MiColor paints plain rectangles through setColor; FiltroSprite paints every bitmap and
		 * keeps its color filter and alpha from one draw to the next until reset.
		 */
		private Paint MiColor, FiltroSprite;
		private SharedPreferences mPreferences;                   //Preferences Settings

		TestPatternEngine() {
			MiColor = new Paint();
			MiColor.setAntiAlias(true);
			MiColor.setTextSize(10);
			MiColor.setARGB(0xff, 0xff, 0xff, 0xff);
			FiltroSprite = new Paint();
			FiltroSprite.setAntiAlias(true);
			FiltroSprite.setARGB(0xff, 0xff, 0xff, 0xff);

			loadSprite(Grafico_casitas, R.drawable.background);
			loadSprite(Grafico_nieve, R.drawable.nieve2);
			loadSprite(4, R.drawable.nieve3);
			loadSprite(5, R.drawable.nieve4);
			// Slots 6 to 9 alternate a1 and a2, so the four-step cycle in pintaSanta1 shows each
			// image twice.
			loadSprite(Grafico_santa, R.drawable.a1);
			loadSprite(7, R.drawable.a2);
			loadSprite(8, R.drawable.a1);
			loadSprite(9, R.drawable.a2);
			loadSprite(Grafico_humo, R.drawable.particulahumo3);
			loadSprite(Grafico_luz, R.drawable.luz);
			loadSprite(12, R.drawable.luz2);
			loadSprite(13, R.drawable.luz3);
			loadSprite(Grafico_nubes, R.drawable.nubes);
			loadSprite(Grafico_gift, R.drawable.gift1);
			loadSprite(16, R.drawable.gift2);
			loadSprite(17, R.drawable.gift3);
			loadSprite(18, R.drawable.gift4);
			// Resource ids for slots 1 and 2, the only two the tap toggle can play.
			loadMusic(1,R.raw.jingle);
			loadMusic(2,R.raw.we);

			// Every slot is allocated once here; afterwards particles only toggle creada, so
			// frames allocate no particle objects.
			for(int i=0;i<MAXIMO_PARTICULAS;i++){
				particula[i] = new Particula();
			}
			for(int i=0;i<MAXIMO_PARTICULAS2;i++){
				particulaHumo[i] = new Particula();
				particulaGift[i] = new Particula();
			}
			//Preferences Settings
			mPreferences = LiveWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			// The direct call with a null key applies the stored settings before the first frame;
			// the method reads every key and never looks at the key argument.
			mPreferences.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPreferences,null);
		}

		/**
		 * Any value not matched falls to the last branch: snow amounts other than low or average
		 * give all 100 slots, and a town value outside 1 to 6 gives mode 6, which draws no town
		 * lights.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			cantidadNieve = prefs.getString("livewallpaper_nieve","average"); //"livewallpaper_nieve" es el nombre de la propiedad,
			if (cantidadNieve.compareToIgnoreCase("low")==0){
				numeroParticulasActual = MAXIMO_PARTICULAS/5;
			}else if (cantidadNieve.compareToIgnoreCase("average")==0) {
				numeroParticulasActual = MAXIMO_PARTICULAS/2;
			}else{
				numeroParticulasActual = MAXIMO_PARTICULAS;
			}
			tipoNieve = prefs.getString("livewallpaper_nieve2","1");
			if (tipoNieve.compareToIgnoreCase("1")==0){
				snowShape = 0;
			}else if (tipoNieve.compareToIgnoreCase("2")==0){
				snowShape = 1;
			}else {
				snowShape = 2;
			}

			tipoArbol = prefs.getString("livewallpaper_tree","1");
			if (tipoArbol.compareToIgnoreCase("1")==0){
				treeLights = 0;
			}else if (tipoArbol.compareToIgnoreCase("2")==0){
				treeLights = 1;
			}else if (tipoArbol.compareToIgnoreCase("3")==0){
				treeLights = 2;
			}else {
				treeLights = 3;
			}
			tipoCiudad = prefs.getString("livewallpaper_town","6");
			if (tipoCiudad.compareToIgnoreCase("1")==0){
				townLights = 0;
			}else if (tipoCiudad.compareToIgnoreCase("2")==0){
				townLights = 1;
			}else if (tipoCiudad.compareToIgnoreCase("3")==0){
				townLights = 2;
			}else if (tipoCiudad.compareToIgnoreCase("4")==0){
				townLights = 3;
			}else if (tipoCiudad.compareToIgnoreCase("5")==0){
				townLights = 4;
			}else if (tipoCiudad.compareToIgnoreCase("6")==0){
				townLights = 5;
			}else {
				townLights = 6;
			}

			tipoSanta = prefs.getString("livewallpaper_santa","1");
			if (tipoSanta.compareToIgnoreCase("1")==0){
				santaPos = 0;
			}else if (tipoSanta.compareToIgnoreCase("2")==0){
				santaPos = 1;
			}else if (tipoSanta.compareToIgnoreCase("3")==0){
				santaPos = 2;
			}else {
				santaPos = 3;
			}

			cantidadViento = prefs.getString("livewallpaper_viento","average");
			if (cantidadViento.compareToIgnoreCase("low")==0){
				fuerzaViento = 0.12f;
			}else if (cantidadViento.compareToIgnoreCase("average")==0) {
				fuerzaViento = 0.4f;
			}else{
				fuerzaViento = 1.0f;
			}

			// These four booleans are read inverted: a stored true turns the feature off, and a
			// missing key leaves it on.
			haveMusic = ! prefs.getBoolean("livewallpaper_music",false);

			gifts = ! prefs.getBoolean("livewallpaper_gifts",false);
			stars = ! prefs.getBoolean("livewallpaper_stars",false);
			clouds = ! prefs.getBoolean("livewallpaper_clouds",false);

			primeraVezYActualiza = true; //Fuerza el que se actualicen los cambios al menos para un fondo.
			// Any settings change also stops a playing track.
			if (musicplaying){
				stopMusic();
			}
		}


		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this onTouchEvent receives no drags or taps.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Dropping the pending frame and the listener keeps the handler and the settings file
			// from calling into a destroyed engine.
			mHandler.removeCallbacks(mDrawPattern);
			mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			// Music stops on every visibility change, whether shown or hidden.
			if (musicplaying){
				stopMusic();
			}
			if (visible) {
				// Drawing at once restarts the self-posting loop; hiding drops the pending frame
				// so nothing draws in the background.
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawPattern);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Re-measures the display so the first frame after a rotation uses the new size.
			initFrameParams();
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// With mVisible false drawFrame stops reposting, since this surface can no longer be
			// locked.
			mVisible = false;
			mHandler.removeCallbacks(mDrawPattern);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			if (usaOldOffset) {
				MiXOffset = xOffset; //Dejamos de usar el onTouchEvent() y ahora usamos este desplazamiento
			}
			// Every offset change draws a frame at once, which also restarts the frame timer.
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			float nowX = event.getX();
			float nowY = event.getY();
			// The music toggle zone is the central 60% of width and height of the last measured
			// size.
			float zonaX1 = AnchoDevice * 0.20f;
			float zonaX2 = AnchoDevice * 0.80f;
			float zonaY1 = AltoDevice * 0.20f;
			float zonaY2 = AltoDevice * 0.80f;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Path length restarts at each touch down, so each gesture is judged on its own.
				recorridoDedo = 0;
				lastX = nowX;
				lastY = nowY;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (!usaOldOffset) {
					// Dragging right lowers the offset and shifts the scene right: on a 1080 px
					// wide screen a 540 px drag changes MiXOffset by 0.5 × 0.2 = 0.1, so a full
					// pan from 0 to 1 takes ten screen widths of dragging.
					MiXOffset = MiXOffset - ((nowX - lastX) / AnchoDevice) * 0.2f;
					if (MiXOffset < 0) {
						MiXOffset = 0;
					}
					if (MiXOffset > 1) {
						MiXOffset = 1;
					}
				}

				// Sum of x and y movement in pixels over the whole gesture; under 15 px at lift
				// counts as a tap.
				recorridoDedo += (int) (Math.abs(nowX - lastX)+Math.abs(nowY - lastY));

				// Horizontal drags go straight into Santa's patrol position, so a push can carry
				// him past the ±1000 turn points early.
				desplaSantaX = desplaSantaX + (nowX - lastX);
				desplaSantaY = desplaSantaY + (nowY - lastY);
				//Los regalos se aceptan en cualquier dirección del arrastre
				frecuenciaLanzaRegalo = frecuenciaLanzaRegalo + (int) (Math.abs((nowX - lastX)*25.0f)) + (int) (Math.abs((nowY - lastY)*25.0f));
				// Vertical push is clamped to ±300 px here and bled off 3 px per frame in
				// pintaSanta1.
				if (desplaSantaY > 300.0f) {
					desplaSantaY = 300.0f;
				}else if (desplaSantaY < -300.0f) {
					desplaSantaY = -300.0f;
				}

				// Saving the point after each move makes every delta incremental rather than
				// measured from the touch down.
				lastX = nowX;
				lastY = nowY;

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				//Un toque corto en la zona central alterna la música
				if (recorridoDedo<15 && haveMusic && nowX>zonaX1 && nowX<zonaX2 && nowY>zonaY1 && nowY<zonaY2) {
					// A tap while playing stops the track; otherwise it switches to the other slot
					// and starts it.
					if(musicplaying){
						stopMusic();
					}else{
						nMusic = (nMusic+1) % 2;
						playMusic(nMusic+1,false,255);
					}
				}
			}
			super.onTouchEvent(event);
		}

		void drawFrame() {
			// Re-measures the display every frame, so size changes are picked up even between
			// surface callbacks.
			initFrameParams(); //inicializar
			final SurfaceHolder holder = getSurfaceHolder();
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//Nuevo método para versiones Oreo
				engineCanvas = null;
				// The locked canvas goes into the engineCanvas field because every sprite helper
				// draws through that field, not through the parameter pintarWallpaper receives;
				// unlocking only when the lock succeeded avoids posting a canvas that was never
				// obtained.
				try {
					engineCanvas = holder.lockHardwareCanvas();
					if (engineCanvas != null) {
						pintarWallpaper(engineCanvas);
					}
				} finally {
					try {
						if (engineCanvas != null) {
							holder.unlockCanvasAndPost(engineCanvas);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Removing before posting keeps at most one pending frame even though offset,
				// surface and visibility callbacks also call drawFrame; otherwise each extra call
				// would start another loop and speed up the animation.
				mHandler.removeCallbacks(mDrawPattern);
				if (mVisible) {
					mHandler.postDelayed(mDrawPattern, 1000/30); //32-33ms=30fps (40-41ms=25fps)
				}
			}else{
				//Método de Pintura antiguo
				engineCanvas = null;
				// Older releases use the software canvas and a 20 ms delay, about 50 frames per
				// second.
				try {
					engineCanvas = holder.lockCanvas();
					if (engineCanvas != null) {
						pintarWallpaper(engineCanvas);
					}
				} finally {
					try {
						if (engineCanvas != null) {
							holder.unlockCanvasAndPost(engineCanvas);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				mHandler.removeCallbacks(mDrawPattern);
				if (mVisible) {
					mHandler.postDelayed(mDrawPattern, 20);
				}

			}

		}

		/**
		 * Canvas of the frame in progress, valid only between the lock and unlock in drawFrame.
		 */
		public Canvas engineCanvas;

		void pintarWallpaper(Canvas engineCanvas) {
			lastTiempo = nowTiempo;         //Take current time as last time
			nowTiempo = System.currentTimeMillis();   //Take current time as now time
			contadorCiclos = contadorCiclos +1;

			// Real time maps 13:30:45 to 13000 + 510 + 15 = 13525; the other branch sweeps 0 to
			// 23999 every 240 seconds.
			if (diaNocheReal){
				Date horaActual = new Date();
				horaDelDia1000 = horaActual.getHours() * 1000;
				horaDelDia1000 += horaActual.getMinutes() * 17; //1000/60=16.6 (unidad mínimo: 60s)
				horaDelDia1000 += horaActual.getSeconds()/3;
			}else{
				horaDelDia1000 = (int) ((nowTiempo/10l) % 24000l); // = 24*1000
			}

			// Paired with the restore at the end so canvas state set during the frame does not
			// carry into the next.
			engineCanvas.save();

			// This only clears the refresh flag set by settings changes.
			if (nowTiempo>efectoTiempo+6000 || primeraVezYActualiza){
				primeraVezYActualiza =false;
			}

			// Sines with periods of about 5.7, 9.0 and 12.6 seconds add into a gust value that
			// drifts irregularly between -3 and 3.
			vientoNieve = 0.0f; //Mi actualización de ventos
			double t1 = nowTiempo;
			vientoNieve += (float) Math.sin(0.0011f*t1);
			vientoNieve += (float) Math.sin(0.0007f*t1);
			vientoNieve += (float) Math.sin(0.0005f*t1);

			// Paint order sets the layering: background, lights, gifts, clouds and Santa first,
			// then snow over everything.
			pintarFondo1(engineCanvas);

			// At most one new flake per frame.
			creaUnaParticula();
			mueveParticulas();
			pintaParticulas(engineCanvas);

			engineCanvas.restore();
		}

		void pintaSanta1(Canvas engineCanvas) {
			// Sizes follow height because the artwork is 768 tall: a 2400 px height gives a scale
			// of 3.125.
			double FactorDeEscala = AltoDevice/768.0;
			// Santa walks 3 px per frame; past ±1000 the direction flips and he jumps back to ±950
			// so the next frame does not flip again, e.g. passing -1000 leftward sets direction +1
			// and position -950, then he walks right.
			desplaSantaX = desplaSantaX + (santaDireccion*3.0f) ;
			if (desplaSantaX > 1000.0f || desplaSantaX < -1000.0f ){
				santaDireccion *= -1;
				if ( santaDireccion < 0 ){
					desplaSantaX = 950.0f;
				}else{
					desplaSantaX = -950.0f;
				}
			}
			// Vertical push decays 3 px per frame and stops once within ±3.
			if (desplaSantaY > 3.0f) {
				desplaSantaY = desplaSantaY - 3;
			}else if (desplaSantaY < -3.0f) {
				desplaSantaY = desplaSantaY + 3;
			}

			int posX = (AnchoDevice * 5)/10 + (int) desplaSantaX;
			int posY;
			// santaPos 1 fixes the lower lane and 2 the upper one; 0 picks the lower lane when
			// moving right and the upper when moving left.
			if ( santaPos == 1 ) {
				posY = (AltoDevice * 75)/100 + (int) desplaSantaY;
			}else if ( santaPos == 2 ) {
				posY = (AltoDevice * 30)/100 + (int) desplaSantaY;
			}else if (santaDireccion>0){
				posY = (AltoDevice * 75)/100 + (int) desplaSantaY;
			}else {
				posY = (AltoDevice * 30)/100 + (int) desplaSantaY;
			}
			//Dibujar movimiento Santa
			double t1 = nowTiempo/5.0;
			// Four sines sum to -4..4, scaled by 10 × FactorDeEscala, so at scale 1 Santa drifts
			// up to 40 px on each axis; dividing time by 5 slows the wobble.
			double calc1 = 0.0;
			calc1 += Math.sin(0.001f*t1);
			calc1 += Math.sin(0.0017f*t1);
			calc1 += Math.sin(0.0021f*t1);
			calc1 += Math.sin(0.0037f*t1);

			posY = posY + (int) (calc1 * FactorDeEscala * 10.0);

			double calc2 = 0.0;
			calc2 += Math.sin(0.0009f*t1);
			calc2 += Math.sin(0.0013f*t1);
			calc2 += Math.sin(0.0023f*t1);
			calc2 += Math.sin(0.0041f*t1);
			posX = posX + (int) (calc2 * FactorDeEscala * 10.0);

			// Tilt amplitude grows with the gift budget and vertical push, capped so the swing
			// stays within ±13 degrees, with a period of about 63 frames.
			float inclinacion = Math.abs(frecuenciaLanzaRegalo/1000.0f ) + Math.abs(desplaSantaY/15.0f );
			if ( inclinacion>10.0f ){
				inclinacion = 10.0f;
			}
			inclinacion = (float) ((3.0f+inclinacion) * Math.sin( (double) contadorCiclos*0.1f ));
			// A 180 degree turn about the y axis mirrors the sprite so he faces right while moving
			// right.
			float giroY = 180.0f;
			if ( santaDireccion<0 ){
				giroY = 0.0f;
			}
			// Advances one of slots 6 to 9 every 5 frames, so the loop repeats every 20 frames.
			int frameSanta = Grafico_santa + ((int) contadorCiclos/5) % 4;
			// The anchor is the horizontal centre, 30% down the sprite.
			draw3DSpriteTr(frameSanta, posX, posY, 0.0f, giroY , inclinacion, (float)FactorDeEscala, (float)FactorDeEscala, 0.5f, 0.3f);
			if (gifts){
				// Undragged, the budget rises 50 per frame, giving a gift about every 40 frames;
				// the even-frame check allows at most one gift every two frames, and the 6000 cap
				// bounds the backlog left by long drags.
				frecuenciaLanzaRegalo = frecuenciaLanzaRegalo + 50;
				if (frecuenciaLanzaRegalo>2000 && (contadorCiclos%2l)==0){
					//Se descuenta respecto al valor anterior al incremento
					frecuenciaLanzaRegalo -= 2000;
					if (frecuenciaLanzaRegalo>6000){
						frecuenciaLanzaRegalo = 6000;
					}
					// The gift appears 105 scaled px behind Santa, opposite his travel, and 40
					// scaled px below his anchor.
					creaUnaParticulaGift((int) (posX - 105.0*FactorDeEscala*santaDireccion), (int) (posY+40.0*FactorDeEscala));
				}
			}
		}

		/**
		 * Fills the first free slot among the active count and stops, so snow builds up one flake
		 * per frame and enters from just above the top edge with vx in -1..1 and vy in 4..10.
		 */
		void creaUnaParticula() {
			int i;
			for(i = 0;i<numeroParticulasActual;i++){
				if (!particula[i].creada ){
					particula[i].x = (float) Math.random() * AnchoDevice;
					particula[i].y = -10.0f; //valor estipulado para que no salga vacio
					particula[i].vx = (float) Math.random() * 2.0f -1.0f;
					particula[i].vy = (float) Math.random() * 6.0f + 4.0f;
					particula[i].creada = true;
					break;
				}
			}
		}

		void mueveParticulas() {
			int i;
			for(i = 0;i<numeroParticulasActual;i++){
				if (particula[i].creada ){
					// Steady drift is scaled by wind strength; the gust push uses vy, so faster
					// flakes are swept further.
					particula[i].x += ( particula[i].vx * fuerzaViento );
					particula[i].y += particula[i].vy;
					//El viento mueve
					particula[i].x += ( particula[i].vy * vientoNieve * fuerzaViento );
					//Volver a salir por el otro lado si sale
					if (particula[i].x < -5.0f) {
						// Shifting by width + 20 sends a flake leaving at -5 to about width + 15,
						// just past the opposite margin.
						particula[i].x += AnchoDevice + 20.0f;
					}else if (particula[i].x > AnchoDevice+5.0f) {
						particula[i].x -= AnchoDevice + 20.0f;
					}

					//Destruir particula si sale por abajo
					if (particula[i].y > AltoDevice + 10) {
						// Clearing creada frees the slot for the next creaUnaParticula.
						particula[i].creada = false;
					}
				}
			}
		}

		void pintaParticulas(Canvas engineCanvas) {
			int i;
			for(i = 0;i<numeroParticulasActual;i++){
				if (particula[i].creada ){
					// Faster flakes draw bigger, vy 4 giving 0.2 and vy 10 giving 0.5 for a sense
					// of depth; the rotation i × 17 is fixed per slot.
					float factor = 0.05f * particula[i].vy;
					draw3DSpriteTr(Grafico_nieve+snowShape , (int) particula[i].x  ,(int) particula[i].y ,0,0,(i*17),factor,factor,0.5f,0.5f);
				}
			}
		}

		/**
		 * Scales by width / 480; x is stored relative to the centre and width / 2 is added when
		 * drawing, and vy is negative so puffs rise.
		 */
		void creaUnaParticulaHumo() {
			int i;
			for(i = 0;i<MAXIMO_PARTICULAS2;i++){
				if (!particulaHumo[i].creada ){
					particulaHumo[i].tiempo = 0;
					float factor = AnchoDevice / 480.0f;
					particulaHumo[i].sizeH = 0.8f * factor;
					particulaHumo[i].x = (-138.0f*factor);
					particulaHumo[i].y = (AltoDevice - (154.0f*factor)) ;
					particulaHumo[i].vx = (float) (Math.random() * 3.0f -1.5f)*factor;
					particulaHumo[i].vy = factor * -(float) (Math.random() * 3.0f + 2.0f);
					particulaHumo[i].creada = true;
					break;
				}
			}
		}

		void mueveParticulasHumo() {
			int i;
			for(i = 0;i<MAXIMO_PARTICULAS2;i++){
				if (particulaHumo[i].creada ){
					particulaHumo[i].x += ( particulaHumo[i].vx * fuerzaViento );
					particulaHumo[i].y += particulaHumo[i].vy;

					//El viento mueve
					particulaHumo[i].x += ( vientoNieve * fuerzaViento );

					particulaHumo[i].tiempo ++;
					// Each puff lives 41 frames: tiempo counts up from 0 and the slot frees once
					// it passes 40.
					if ( particulaHumo[i].tiempo > MAXIMO_PARTICULAS2 ){
						particulaHumo[i].creada = false;
					}

				}
			}
		}

		void pintaParticulasHumo(Canvas engineCanvas) {
			int i;
			for(i = 0;i<MAXIMO_PARTICULAS2;i++){
				if (particulaHumo[i].creada ){
					// A puff grows by a tenth of its base size per frame and fades 5 alpha per
					// frame, from 210 at t=0 to 10 at t=40, drawn half as wide as tall.
					float size = particulaHumo[i].sizeH * (0.9f + (particulaHumo[i].tiempo*0.1f));
					setAlpha(210-(particulaHumo[i].tiempo*5));
					draw3DSpriteTr(Grafico_humo , (int) particulaHumo[i].x + AnchoDevice/2 ,(int) particulaHumo[i].y ,0,0,0.0f,size*0.5f,size,0.5f,0.5f);
				}
			}
			// Restores full opacity, since FiltroSprite keeps its alpha for later sprites.
			setAlpha(255);
		}

		/**
		 * Size scales with the shorter side / 650; vx spans ±10 × factor and vy 2 minus up to 10,
		 * so most gifts pop upward while spinning; when all 40 slots are busy the request is
		 * dropped.
		 */
		void creaUnaParticulaGift(float px,float py) {
			int i;
			for(i = 0;i<MAXIMO_PARTICULAS2;i++){
				if (!particulaGift[i].creada ){
					particulaGift[i].tiempo = 0;
					float factor = MinDevice / 650.0f;
					particulaGift[i].sizeH = factor;
					particulaGift[i].x = px;
					particulaGift[i].y = py;
					particulaGift[i].vx = (float) (Math.random() * 20.0f - 10.0f)*factor;
					particulaGift[i].vy = 2.0f - (float) (Math.random() * 10.0f) ;
					particulaGift[i].giro = (float) -(Math.random() * 360.0f);
					particulaGift[i].vgiro =(float) (Math.random() * 20.0f -10.0f);
					particulaGift[i].creada = true;
					break;
				}
			}
		}

		void mueveParticulasGift() {
			int i;
			for(i = 0;i<MAXIMO_PARTICULAS2;i++){
				if (particulaGift[i].creada ){
					particulaGift[i].x += particulaGift[i].vx;
					particulaGift[i].y += particulaGift[i].vy;
					// Gravity of 1.5 px per frame per frame: a gift launched at vy -8 peaks after
					// about 5 frames.
					particulaGift[i].vy += 1.5f;
					particulaGift[i].giro += particulaGift[i].vgiro;
					particulaGift[i].tiempo ++;

					// Freed only once 20 px below the bottom, so lifetime depends on launch speed,
					// not tiempo.
					if ( particulaGift[i].y > AltoDevice+20 ){
						particulaGift[i].creada = false;
					}

				}
			}
		}

		void pintaParticulasGift(Canvas engineCanvas) {
			int i;
			for(i = 0;i<MAXIMO_PARTICULAS2;i++){
				if (particulaGift[i].creada ){
					float factor = particulaGift[i].sizeH;
					// Slot index picks one of four gift images, so each slot always shows the same
					// gift.
					int ngift = (i%4) + Grafico_gift;
					draw3DSpriteTr(ngift , (int) particulaGift[i].x   ,(int) particulaGift[i].y   ,0,0,(particulaGift[i].giro),factor,factor,0.5f,0.5f);
				}
			}
			setAlpha(255);
		}

		/**
		 * Triangle wave with period 60 clamped to 40..255: t=10 gives 100, t=26 to 34 give 255,
		 * t=45 gives 150; negative input keeps a negative remainder and clamps to 40.
		 */
		private int alphaCiclico1(int thistiempo){
			int resultado = 40;
			thistiempo = thistiempo % 60;
			if (thistiempo < 30){
				resultado = thistiempo * 10;
				if (resultado < 40){
					resultado = 40;
				}
				if (resultado > 255){
					resultado = 255;
				}
			}else{
				resultado = (60-thistiempo)*10;
				if (resultado < 40){
					resultado = 40;
				}
				if (resultado > 255){
					resultado = 255;
				}
			}
			return resultado;
		}
		/**
		 * Gentler pulse between 160 and 250: t=20 and t=40 both give 220; the clamps only act on
		 * negative input.
		 */
		private int alphaCiclico2(int thistiempo){
			int resultado = 120;
			thistiempo = thistiempo % 60;
			if (thistiempo < 30){
				resultado = 160 + thistiempo * 3;
				if (resultado < 120){
					resultado = 120;
				}
				if (resultado > 255){
					resultado = 255;
				}
			}else{
				resultado = 160 + (60-thistiempo)*3;
				if (resultado < 120){
					resultado = 120;
				}
				if (resultado > 255){
					resultado = 255;
				}
			}
			return resultado;
		}

		/**
		 * Artwork points map to the screen as x → centre + (x − 512) × scale + desplazaX and y →
		 * height + (y − 768) × scale, so the scene is bottom-aligned and centred plus the pan.
		 */
		void pintarFondo1(Canvas engineCanvas) {
			engineCanvas.drawColor(0xFF000000);

			double FactorDeEscala = AltoDevice/768.0;
			double AnchoReal2 = 1024.0 * FactorDeEscala;
			double difanchos = AnchoReal2 - AnchoDevice;
			int desplazaX = 0;
			MiXOffsetAux = (0.9f*MiXOffsetAux)+ (0.1f*MiXOffset);
			// Pans only when the scaled artwork is more than 10 px wider than the screen: at
			// height 2400 the art is 3200 wide, a 1080 screen leaves 2120, and offsets 0, 0.5 and
			// 1 give desplazaX +1060, 0 and -1060.
			if (difanchos > 10){
				desplazaX = - (int)((MiXOffsetAux-0.5f)*difanchos);
			}

			// Fills a band from 4 px above the bottom downward so anything below the artwork shows
			// this color.
			setColor(0xFF40388D);//Color de relleno bajo el fondo
			engineCanvas.drawRect(-10.0f, AltoDevice-4,AnchoDevice+10, AltoDevice+500, MiColor);

			// Anchor (0.5, 1.0) puts the background's bottom centre at the screen's bottom centre.
			draw3DSpriteTr(Grafico_casitas, desplazaX + ((AnchoDevice / 2)) ,AltoDevice ,0,0,0.0f,(float)FactorDeEscala,(float)FactorDeEscala,0.5f,1.0f);
			// The negative x scale mirrors each copy, and anchors 1.497 and -0.497 place them just
			// overlapping the main image's right and left edges by 0.003 image widths, so the
			// mirrored edges meet.
			if (AnchoDevice > AltoDevice){
				//Copias reflejadas a ambos lados en pantallas apaisadas
				draw3DSpriteTr(Grafico_casitas, desplazaX + ((AnchoDevice / 2)) ,AltoDevice ,0,0,0.0f,-(float)FactorDeEscala,(float)FactorDeEscala,1.497f,1.0f);
				draw3DSpriteTr(Grafico_casitas, desplazaX + ((AnchoDevice / 2)) ,AltoDevice ,0,0,0.0f,-(float)FactorDeEscala,(float)FactorDeEscala,-0.497f,1.0f);
			}
			int numLuces;

			//Turn on Off Stars
			if (stars){
			// Multiplying by white leaves colors unchanged; all six stars share
			// alphaCiclico2(cycles × 10), so the twinkle repeats every 6 frames.
			setColorFilterMulAdd(0xFFFFFFFF,0x00000000);
			numLuces = starData.length / 2;
			for(int i = 0; i < numLuces; i++) {
				setAlpha(alphaCiclico2( ((int)contadorCiclos)*10 ));
				float fxLuz = (starData[i*2]);
				float fyLuz = (starData[i*2+1]);
				int iPosx = desplazaX + ((AnchoDevice / 2)) + (int) ((fxLuz-512)*FactorDeEscala);
				int iPosy = AltoDevice + (int) ((fyLuz-768)*FactorDeEscala);
				float tamFloat = (float) (0.25 * FactorDeEscala);
				draw3DSpriteTr(13 ,iPosx,iPosy,0,0,0,tamFloat,tamFloat,0.5f,0.5f);
			}
			resetColorFilterMulAdd();
			setAlpha(255);
			}
			//Tree Lights
			for(int i = 0; i < luzX.length; i++) {
				// Mode 0 pulses each light in its own luzRGB tint with a phase shifted by index,
				// mode 1 uses one warm tint and a smaller shift, mode 2 chases twice as fast with
				// phase i × 3, and mode 3 draws nothing though positions are still computed.
				float fxLuz = luzX[i];
				float fyLuz = luzY[i];
				int iPosx = desplazaX + ((AnchoDevice / 2)) + (int) ((fxLuz-512)*FactorDeEscala);
				int iPosy = AltoDevice + (int) ((fyLuz-768)*FactorDeEscala);

				if (treeLights ==0){
					setAlpha(alphaCiclico1(  (1000-i*10) + (int) contadorCiclos  ));
					setColorFilterMulAdd(luzRGB[i],0);
					float tamFloat = (float) (0.5 * FactorDeEscala);
					draw3DSpriteTr(Grafico_luz ,iPosx,iPosy,0,0,0,tamFloat,tamFloat,0.5f,0.5f);
				}else if (treeLights ==1){
					setAlpha(alphaCiclico1(  (1000-i*5) + (int) contadorCiclos  ));
					// 0xFFFFFFCC scales the blue channel to 0xCC/0xFF, giving a warm white.
					setColorFilterMulAdd(0xFFFFFFCC,0);
					float tamFloat = (float) (0.5 * FactorDeEscala);
					draw3DSpriteTr(Grafico_luz ,iPosx,iPosy,0,0,0, tamFloat, tamFloat,0.5f,0.5f);
				}else if (treeLights ==2){
					setAlpha(alphaCiclico1( (i*3) + ((int) contadorCiclos * 2 )  ));
					setColorFilterMulAdd(luzRGB[i],0);
					float tamFloat = (float) (0.5 * FactorDeEscala);
					draw3DSpriteTr(Grafico_luz ,iPosx,iPosy,0,0,0,tamFloat,tamFloat,0.5f,0.5f);
				}
			}

			resetColorFilterMulAdd();
			setAlpha(255);
			//Myriad of lights
			if (townLights == 1){
				// Base tint for town lights: mode 1 untinted, modes 0, 3 and 4 warm; modes 2 and 5
				// set a tint per light in the loop, and mode 6 draws none.
				setColorFilterMulAdd(0xFFFFFFFF,0x00000000);
			}else if (townLights == 0 || townLights == 3 || townLights == 4) {
				setColorFilterMulAdd(0xFFFFFFB8,0x00000000);
			}
			numLuces = luzData.length/4;
			// Step 0 to 61, advancing every 6 frames, so the sequence repeats every 372 frames.
			int tiempoTemp = ((int)(contadorCiclos/6l)) % 62;
			if ( townLights < 6 ) {
				for (int i = 0; i < numLuces; i++) {
					int tiempoDestello = luzData[(i * 4) + 3];
					// Mode 4 shows every light; other modes show a light only once the step passes
					// its fourth value, so lights switch on in order, e.g. value 10 appears at
					// step 11 and stays until the step wraps to 0; modes 0, 1 and 2 also blank at
					// steps 56, 58 and 60.
					if (townLights == 4 || (tiempoDestello < tiempoTemp && (townLights == 3 || townLights == 5 || (tiempoTemp != 56 && tiempoTemp != 58 && tiempoTemp != 60)))) {
						if (townLights == 2 || townLights == 5) {
							setColorFilterMulAdd(luzMulticolor[(i % 5)], 0x00000000);
						}
						if (townLights == 3 || townLights == 4 || townLights == 5) {
							// Modes 3, 4 and 5 pulse alpha at four times frame speed, offset by i
							// × 10 per light.
							setAlpha(alphaCiclico1((i * 10) + (int) (contadorCiclos * 4l)));
						}
						float fxLuz = (luzData[i * 4]);
						float fyLuz = (luzData[(i * 4) + 1]);
						float factor = luzData[(i * 4) + 2];
						// The third value is a percentage: 40 becomes 0.4 of FactorDeEscala.
						factor = factor * 0.01f;
						int iPosx = desplazaX + ((AnchoDevice / 2)) + (int) ((fxLuz - 512) * FactorDeEscala);
						int iPosy = AltoDevice + (int) ((fyLuz - 768) * FactorDeEscala);

						draw3DSpriteTr(13, iPosx, iPosy, 0, 0, 0, factor * (float) FactorDeEscala, factor * (float) FactorDeEscala, 0.5f, 0.5f);
					}
				}
			}

			resetColorFilterMulAdd();
			setAlpha(255);

			// Gifts move and draw before Santa, so a gift made in pintaSanta1 first shows next
			// frame, behind Santa and the front clouds.
			mueveParticulasGift();
			pintaParticulasGift(engineCanvas);

			if(clouds) {
				// Back clouds scroll 1 px per frame and wrap after one artwork width; the copy one
				// width to the left fills the gap the first leaves.
				int anchoRealSalto = (int) AnchoReal2;
				setColorFilterMulAdd(0xFFDDAAFF, 0x00000000);
				setAlpha(255);
				draw3DSpriteTr(Grafico_nubes, desplazaX + ((AnchoDevice / 2)) + (int) (contadorCiclos) % anchoRealSalto, AltoDevice, 0, 0, 0.0f, (float) FactorDeEscala, (float) FactorDeEscala, 0.5f, 1.0f);
				draw3DSpriteTr(Grafico_nubes, desplazaX + ((AnchoDevice / 2)) + ((int) (contadorCiclos) % anchoRealSalto) - anchoRealSalto, AltoDevice, 0, 0, 0.0f, (float) FactorDeEscala, (float) FactorDeEscala, 0.5f, 1.0f);
				resetColorFilterMulAdd();
				setAlpha(255);
			}
			//Santa
			if (santaPos < 3){
				// santaPos 3 hides Santa, and his gift budget then stops growing.
				pintaSanta1(engineCanvas);
			}

			//Clouds 2
			if (clouds){
				// Front clouds draw after Santa so they pass in front: double scale, 2 px per
				// frame, wrapping after two art widths, alpha 200, anchored 75% down.
				setColorFilterMulAdd(0xFFEEDDFF,0x00000000);
				setAlpha(200);
				int anchoRealSalto = (int)( AnchoReal2 * 2.0);
				draw3DSpriteTr(Grafico_nubes, (desplazaX + ((AnchoDevice / 2)) + ((int) (contadorCiclos*2l)%anchoRealSalto)), AltoDevice,0,0,0.0f,(float)FactorDeEscala*2.0f,(float)FactorDeEscala*2.0f,0.5f,0.75f);
				draw3DSpriteTr(Grafico_nubes, desplazaX + ((AnchoDevice / 2)) + ((int) (contadorCiclos*2l)%anchoRealSalto) - anchoRealSalto, AltoDevice,0,0,0.0f,(float)FactorDeEscala*2.0f,(float)FactorDeEscala*2.0f,0.5f,0.75f);
				resetColorFilterMulAdd();
				setAlpha(255);
			}
		}

		void initFrameParams(){
			DisplayMetrics metrics = new DisplayMetrics();

			WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = window.getDefaultDisplay();
			display.getMetrics(metrics);
			AnchoDevice = metrics.widthPixels;
			AltoDevice = metrics.heightPixels;
			// Integer math turns a 1920 px height into 2133, so layers anchored at AltoDevice
			// reach below the visible bottom.
			AltoDevice = AltoDevice*100/90; //El 10% máximo de la pantalla serán desperdiciados
			if (AnchoDevice >= AltoDevice){
				// MinDevice sets gift size in creaUnaParticulaGift.
				MinDevice = AltoDevice;
				MaxDevice = AnchoDevice;
			}else{
				MinDevice = AnchoDevice;
				MaxDevice = AltoDevice;
			}

        /*
         * 0=normal
         * 1=90º=RIGHT=SENSOR_LANDSCAPE
         * 2=180=UPSIDE_DOWN=REVERSE_PORTRAIT
         * 3=270=LEFT=REVERSE_LANDSCAPE
         */
			int rotacion = display.getOrientation();
			// Quarter turns 0 and 2 are upright and reversed portrait; 1 and 3 set mHorizontal.
			if(rotacion==0 || rotacion==2){
				mHorizontal = false;
			}else{
				mHorizontal = true;
			}
		}

		/*
    	START SPRITE CODE
    */
		public boolean createSprite(int sprite, int w, int h) {
			// Recycles any bitmap already in the slot, then allocates a blank ARGB_8888 one; any
			// Exception during this returns false.
			try {
				removeSprite(sprite);
				Sprites[sprite] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		public boolean createSprites(int startSprite, int numSprites, int w, int h) {
			// Stops at the first failure, leaving the sprites made before it in place.
			for (int i = 0; i < numSprites; i++)
				if (!createSprite(startSprite+i, w, h))
					return false;
			return true;
		}

		public boolean removeSprite(int sprite) {
			// For an empty slot the null access throws and is returned as false, so loaders
			// filling a fresh slot carry on regardless.
			try {
				if (! Sprites[sprite].isRecycled())
					Sprites[sprite].recycle();
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		public int getSpriteWidth(int sprite) {
			return Sprites[sprite].getWidth();
		}

		public int getSpriteHeight(int sprite) {
			return Sprites[sprite].getHeight();
		}

		public boolean loadSprite(int sprite, int resourceID) {
			try {
				removeSprite(sprite);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inTargetDensity makes decodeResource scale from the resource folder's density to
				// 240 dpi, so bitmap pixel sizes match on every device and on-screen size comes
				// only from FactorDeEscala.
				options.inTargetDensity = EngineInDensity;
				Sprites[sprite] = BitmapFactory.decodeResource(getResources(), resourceID, options);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		public boolean loadScaledSprite(int sprite, int resourceID, int scaleDivisor) {
			try {
				removeSprite(sprite);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize divides each dimension, e.g. 2 gives half width and height, before
				// density scaling.
				options.inSampleSize = scaleDivisor;
				options.inTargetDensity = EngineInDensity;
				Sprites[sprite] = BitmapFactory.decodeResource(getResources(), resourceID, options);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		public void drawSprite(int sprite, int x, int y) {
			// Draws through the engineCanvas field, so this works only inside drawFrame's lock.
			engineCanvas.drawBitmap(Sprites[sprite], x, y, FiltroSprite);
		}

		public void drawSprite(int sprite, int x, int y, int pos) {
			// Shifts the point so it lands on the chosen corner or centre: POS_CENTER for a 64x32
			// sprite at (100, 100) draws from (68, 84).
			switch (pos) {
				case POS_UP_RIGHT:
					x -= Sprites[sprite].getWidth();
					break;
				case POS_DOWN_LEFT:
					y -= Sprites[sprite].getHeight();
					break;
				case POS_DOWN_RIGHT:
					x -= Sprites[sprite].getWidth();
					y -= Sprites[sprite].getHeight();
					break;
				case POS_CENTER:
					x -= Sprites[sprite].getWidth()/2;
					y -= Sprites[sprite].getHeight()/2;
					break;
				case POS_UP_CENTER:
					x -= Sprites[sprite].getWidth()/2;
					break;
				case POS_DOWN_CENTER:
					x -= Sprites[sprite].getWidth()/2;
					y -= Sprites[sprite].getHeight();
					break;
				default:
					break;
			}
			drawSprite(sprite, x, y);
		}

		public void drawSpriteTr(int sprite, int x, int y, int pos) {
			drawSprite(sprite, x, y, pos);
		}

		public void drawScaledSprite(int sprite, int x1, int y1, int x2, int y2) {
			// A null source rectangle stretches the whole bitmap into the destination rectangle.
			engineCanvas.drawBitmap(Sprites[sprite], null, new Rect(x1,y1,x2,y2), FiltroSprite);
		}

		public void drawScaledSpriteTr(int sprite, int x1, int y1, int x2, int y2) {
			drawScaledSprite(sprite, x1, y1, x2, y2);
		}

		/**
		 * offsetX and offsetY give the anchor as fractions of the sprite size; the matrix moves
		 * the anchor to the origin, rotates with the Camera (x and y in 3D, z in the plane),
		 * scales, then moves to (dpx, dpy), e.g. a 100x200 sprite with anchor (0.5, 1.0) and scale
		 * 2 at (500, 1000) spans x 400 to 600 with its bottom at y 1000; negative sx mirrors it.
		 */
		public void draw3DSpriteTr(int sprite, int dpx, int dpy, float rx,float ry, float rz, float sx, float sy, float offsetX, float offsetY) {
			int w, h;
			w = getSpriteWidth(sprite);
			h = getSpriteHeight(sprite);
			// Camera save and restore keep this call's rotations from adding to the next call's.
			mCamera.save();
			mCamera.rotateX(rx);
			mCamera.rotateY(ry);
			mCamera.rotateZ(rz);
			mCamera.getMatrix(mMatrix);
			mCamera.restore();
			mMatrix.preTranslate(-(int)(w*offsetX), -(int)(h*offsetY));
			mMatrix.postScale(sx, sy);
			mMatrix.postTranslate(dpx, dpy);
			engineCanvas.drawBitmap(Sprites[sprite], mMatrix, FiltroSprite);
		}
    /*
      END SPRITE CODE
    */

		public void setColor(int a, int r, int g, int b) {
			MiColor.setARGB(a, r, g, b);
		}

		public void setColor(int c) {
			// Unpacks an ARGB int: 0xFF40388D gives alpha 255, red 0x40, green 0x38, blue 0x8D.
			MiColor.setARGB((c>>24) & 0xFF, (c>>16) & 0xFF, (c>>8) & 0xFF, c & 0xFF);
		}

		public void setColorFilterMulAdd(int rmul, int gmul, int bmul, int radd, int gadd, int badd){
			// Each component must be 0 to 255 or it carries into the next channel; rmul 255, gmul
			// 255, bmul 204 pack to 0xFFFFCC.
			FiltroSprite.setColorFilter(new LightingColorFilter(rmul*65536+gmul*256+bmul, radd*65536+gadd*256+badd));
		}
		public void setColorFilterMulAdd(int mul, int add){
			// LightingColorFilter maps each RGB channel c to c × mul / 255 + add and leaves alpha
			// alone; the filter stays on FiltroSprite and tints every later sprite until reset.
			FiltroSprite.setColorFilter(new LightingColorFilter(mul, add));
		}
		public void setAlpha( int alfa ){
			// Alpha also persists on FiltroSprite, so callers restore 255 after fading effects.
			FiltroSprite.setAlpha( alfa );
		}
		public void resetColorFilterMulAdd(){
			FiltroSprite.setColorFilter(null);
		}

		public void setAntialias(boolean yn) {
			MiColor.setAntiAlias(yn);
		}

		public boolean loadMusic(int sampleID , int resourceID){
			try{
				// Stores only the resource id; the player is built at play time, and an index
				// outside 0 to 4 is caught and returned as false.
				Music[sampleID] = resourceID;
			}catch (Exception e) {
				return false;
			}
			return true;
		}
		public void playMusic(int sampleID, boolean loop, int volume){
			// A playing track is stopped and released first, so only one player exists at a time.
			if(musicplaying){
				mPlayer.stop();
				mPlayer.release();
			}
			// MediaPlayer.create returns a prepared player, so start can follow directly.
			mPlayer = MediaPlayer.create(getBaseContext(), Music[sampleID]);
			mPlayer.setVolume(volume,volume);
			mPlayer.setLooping(loop);
			mPlayer.start();
			musicplaying = true;
		}
		public void stopMusic(){
			if(musicplaying){
				mPlayer.stop();
				mPlayer.release();
			}
			// The flag clears even when nothing was playing, so repeated calls change nothing.
			musicplaying = false;
		}


	}

}
