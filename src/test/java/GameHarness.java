import java.io.File;
import java.io.InputStream;
import java.lang.reflect.*;
import java.util.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The one test helper that starts the game behind the splash check. The game runs under
 * MicroEmulator in this JVM (headless, RMS in memory) as {@link TestMidlet}, which sets the state
 * a passed splash leaves and then builds the game canvas as finishSplash does.
 * Frames run the game's own paint on an offscreen 240x320 image, on the test's thread only: the
 * emulator's display is built never to paint, so the game loop thread's repaint() does nothing.
 */
public final class GameHarness {
	public static final int WIDTH = 240, HEIGHT = 320;

	private static Common emulator;
	private static final Map<Field, Object> initialStatics = new HashMap<Field, Object>();
	private static TestMidlet midlet;
	private static Image screen;
	private static Graphics graphics;

	/** The MIDlet that the emulator starts: the game's MIDlet class, begun behind the splash. */
	public static class TestMidlet extends Dragonia {
		Throwable failure;
		public TestMidlet() { midlet = this; }

		public void startApp() {
			if (launchCount != 0) { super.startApp(); return; } // a later startApp is a resume
			try {
				passSplash();
				launchCount++; // as the real startApp leaves it
				initDisplay(); // then as finishSplash does
				onResume();
			} catch (Throwable t) {
				failure = t;
			}
		}
	}

	/** A fresh game: the game classes' statics as first loaded, empty RMS, a new MIDlet and canvas. */
	public static synchronized GameCanvas start() throws Exception { return start(false); }

	/** A fresh game as {@link #start()}, but the records of the last game are kept: the next start. */
	public static synchronized GameCanvas restart() throws Exception { return start(true); }

	private static GameCanvas start(boolean keepRecords) throws Exception {
		if (emulator == null) boot();
		for (Map.Entry<Field, Object> e : initialStatics.entrySet()) e.getKey().set(null, copy(e.getValue()));
		if (!keepRecords) ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
		midlet = null;
		emulator.initMIDlet(true); // destroys the previous MIDlet, then runs TestMidlet.startApp here
		if (midlet == null) throw new IllegalStateException("the emulator did not start TestMidlet");
		if (midlet.failure != null) throw new IllegalStateException("TestMidlet.startApp failed", midlet.failure);
		if (GameCanvas.verifyTimerA() || GameCanvas.verifyTimerB()) throw new IllegalStateException("timer checks fail");
		screen = Image.createImage(WIDTH, HEIGHT);
		graphics = screen.getGraphics();
		return midlet.canvas;
	}

	/** A new game played through the main menu and the prologue to the world map, the story then at eventId. */
	public static GameCanvas toWorldMap(int eventId) {
		GameCanvas game = canvas();
		frames(20);
		for (int i = 0; i < 40 && game.mode != 10; i++) {
			key(((MainMenu) game.scene).screen == 4 ? 35 : -5);
			frames(5);
		}
		game.storyScheme.eventId = eventId;
		game.storyScheme.loadEvent();
		game.storyScheme.busy = false;
		frames(3);
		while (game.popUpOpen) key(-5);
		return game;
	}

	/** One frame: the game's own paint on the offscreen image (the first one starts the game). */
	public static void frame() { canvas().paint(graphics); }
	public static void frames(int n) { for (int i = 0; i < n; i++) frame(); }

	/** Presses and releases a key, then runs a frame. */
	public static void key(int code) {
		canvas().keyPressed(code);
		canvas().keyReleased(code);
		frame();
	}
	public static void keys(int code, int times) { for (int i = 0; i < times; i++) key(code); }

	/** The MIDlet's current game canvas (initDisplay or reinitDisplay builds a new one). */
	public static GameCanvas canvas() { return midlet.canvas; }
	public static Dragonia midlet() { return midlet; }
	public static Image screen() { return screen; }

	/** Store's records by id (index id - 1, null where deleted), null if no such store; game's open flag kept. */
	public static byte[][] records(String store) throws Exception {
		Field f = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
		f.setAccessible(true);
		RecordStoreImpl rs = (RecordStoreImpl) ((Map<?, ?>) f.get(MIDletBridge.getRecordStoreManager())).get(store);
		if (rs == null) return null;
		boolean wasOpen = rs.isOpen();
		rs.setOpen(true);
		try {
			byte[][] out = new byte[rs.getNextRecordID() - 1][];
			for (int id = 1; id <= out.length; id++) {
				try { out[id - 1] = rs.getRecord(id); } catch (InvalidRecordIDException deleted) {}
			}
			return out;
		} finally {
			rs.setOpen(wasOpen);
		}
	}

	/** The state a finished splash leaves: runCount 1, 20 strings, elapsed 2048, timers that pass. */
	private static void passSplash() throws Exception {
		String[] s = (String[]) field("strings").get(null);
		for (int i = 0; i < s.length; i++) s[i] = "test string " + i;
		// timerA is an int compared with a long, so hash(strings[16]) - elapsed must fit an int.
		for (int k = 0; hash(s[16]) < Integer.MIN_VALUE + 2048; k++) s[16] = "test string 16/" + k;
		field("runCount").setInt(null, 1);
		field("elapsed").setLong(null, 2048L);
		field("timerA").setInt(null, (int) (hash(s[16]) - 2048L));
		field("timerB").setLong(null, hash(s[13]) - 2048L);
	}

	private static int hash(String s) throws Exception { // GameCanvas.hashString is private
		Method m = GameCanvas.class.getDeclaredMethod("hashString", String.class);
		m.setAccessible(true);
		return (Integer) m.invoke(null, s);
	}

	private static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The emulator, once per JVM, as org.microemu.app.Headless builds it but with a display that never paints. */
	private static void boot() throws Exception {
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent display = new NoUiDisplayComponent() {
				public void repaintRequest(int x, int y, int w, int h) {}
			};
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "" + WIDTH, "" + HEIGHT, TestMidlet.class.getName())),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		snapshotStatics();
		emulator = common;
	}

	/** Keeps every non-final static of the game's classes as first initialised, to restore at each start. */
	private static void snapshotStatics() throws Exception {
		File dir = new File(GameCanvas.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		for (String file : dir.list()) {
			if (!file.endsWith(".class")) continue;
			Class<?> c = Class.forName(file.substring(0, file.length() - 6), true, GameCanvas.class.getClassLoader());
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
				f.setAccessible(true);
				initialStatics.put(f, copy(f.get(null)));
			}
		}
	}

	/** Arrays are copied, nested ones too, so the game never writes into the snapshot. */
	private static Object copy(Object v) {
		if (v == null || !v.getClass().isArray()) return v;
		Object out = Array.newInstance(v.getClass().getComponentType(), Array.getLength(v));
		for (int i = 0; i < Array.getLength(v); i++) Array.set(out, i, copy(Array.get(v, i)));
		return out;
	}
}
