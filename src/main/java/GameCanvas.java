/*
 * Runs a J2ME game on one full-screen canvas in two phases, split by the static runCount. While
 * runCount is 0, the splash constructor decrypts a bundled blob into a cover image and 20 number
 * strings, run() times the splash, and finishSplash hands control to the MIDlet. After that, the
 * main constructor's canvas starts the game on its first paint; a repaint thread then drives
 * paint, which calls updateGame and draws the current scene, HUD, banner, overlay and pop-up. Most
 * game state is static (party, dragonStates, clock, gold, stage, player) so scene classes can read
 * it. Progress, settings, bank and partner stats are written field by field to record stores, and
 * each loader must read them back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One class serves two roles: the MIDlet-plus-int constructor builds the splash canvas, and the
 * Dragonia constructor builds the game canvas and stores it in instance.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * When 2, key code 129 in keyPressed fills the current story event's conditions.
	 */
	static int phase;
	int purchaseCount;
	static GameCanvas instance;
	/**
	 * When true, loadProgress zeroes dragon stats and sets stat 3 to 100, and loadDragon forces
	 * the partner's baseAttack to 1000.
	 */
	static boolean cheatMode;
	/**
	 * Stored on every key press, even when input is blocked; drawPayPanel reads it and resets it
	 * to 0 at the end of each call.
	 */
	int lastKey;
	/**
	 * When set, the next loading pass in updateGame restores the save before building the scene,
	 * then clears the flag.
	 */
	boolean needLoad;
	/**
	 * The drop tables are filled together by loadDropTables for the current stage, zone and town,
	 * and released together by clearDropTables.
	 */
	int[] dropWeights;
	int[] itemPrices;
	int[] sellList1;
	int[] sellList0;
	int[] boxDropRates;
	int[] dropCandidates;
	/**
	 * Pay configuration lines from readPayConfig; index 7 holds the text after "price=".
	 */
	String[] labels;
	String statusText;
	Font payFont;
	/**
	 * Selects the page drawn by drawPayPanel.
	 */
	public int menuState;
	/**
	 * Holds the first byte of the DragoniaWap record, read by loadSettings.
	 */
	public byte[] saveFlag;
	/**
	 * While true, paint skips the HUD, banner, tutorial and story drawing block.
	 */
	boolean payPanelOpen;
	Image[] payImages;
	int extraState;
	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int centerY;
	Dragonia app;
	TextWriter textRenderer;
	/**
	 * paint calls notify on this object after every frame.
	 */
	Object lock;
	/**
	 * Captured on the first main-phase paint; until then the game is not started, and every
	 * drawing helper here draws through it.
	 */
	static Graphics graphics;
	/**
	 * Cleared by unloadScene, so it is only valid while a play scene is loaded.
	 */
	static PlayerState player;
	static Random rng;
	static SoundPlayer sound;
	BaseScreen scene;
	StoryEvent storyScheme;
	ScriptScene subScene;
	DialogView dialogView;
	HudPanel hud;
	InventoryPanel inventory;
	HotMenu overlayScene;
	BackgroundRenderer background;
	Popup popUp;
	ByteArrayOutputStream byteOut;
	ByteArrayInputStream byteIn;
	DataOutputStream dataOut;
	DataInputStream dataIn;
	Image dateImage;
	Image numberImage;
	Image[] popUpImages;
	Image[] mobImages;
	Image[] loadingImages;
	Image[] iconImages;
	int heldKey;
	int pressCount;
	boolean keyReady;
	boolean keyReleasedFlag;
	int volume;
	/**
	 * Sets the main loop delay to 80 + (6 - gameSpeed) * 10 ms, so the default 2 gives 120 ms per
	 * frame.
	 */
	int gameSpeed;
	boolean soundEnabled;
	boolean autoSaveEnabled;
	/**
	 * Chooses the scene in loadScene: 0 and 1 are the main menu, 3 castle, 4 arcade, 5 battle, 6
	 * shooting, 7 racing, 8 tycoon, 9 nurture, 10 world map and 100 the ending. Only 2 to 99 count
	 * as play modes for HUD, story and timers.
	 */
	int mode;
	static int stage;
	int prevStage;
	byte[] tutorialDone;
	int currentMapId;
	/**
	 * enterMap copies this into currentMapId, so it must be set before a map change is requested.
	 */
	int nextMapId;
	int savedMap;
	/**
	 * currentMapId, less 50 when above 350; used to index map tables.
	 */
	int mapIndex;
	boolean popUpOpen;
	int popUpState;
	/**
	 * 0 means no pop-up; updateGame acts on the id once the pop-up reports state 3.
	 */
	int popUpId;
	int popUpResult;
	/**
	 * A pending warning pop-up id per dragon. Positive 72 to 78 waits to be shown; -4 to -1
	 * suppress repeats until stat 3 recovers (see updateDragonState).
	 */
	int[] dragonAlerts;
	int[] slotStages;
	/**
	 * Dragon slot plus 1, passed to the warning pop-up.
	 */
	int alertDragon;
	/**
	 * Set when a pickup hit a full bag; compactItemSlots retries the pickup once a slot frees.
	 */
	boolean retryPickup;
	boolean bankUsed;
	boolean bankReload;
	/**
	 * Number of occupied slots, which stay packed at the front of slots.
	 */
	int usedSlots;
	/**
	 * Bag capacity: 60 on a new game, replaced by the save_I record when present.
	 */
	int slotLimit;
	int bankCount;
	/**
	 * 120 entries whose occupied ones are kept contiguous from index 0; itemId -1 marks an empty
	 * slot. Equipment indices in party gearSlots point into this array.
	 */
	ScriptState[] slots;
	ScriptState[] bankSlots;
	/**
	 * [0] minute, [1] hour, [2] day from 1, [3] month from 1, [4] year. A new game starts on day 1
	 * of month 8, year 579.
	 */
	static int[] clock;
	/**
	 * Hour counters for stats 0 to 2, shared by all dragons; updateTimers advances and resets
	 * them.
	 */
	int[] dayTicks;
	int farmTicks;
	int nurtureTicks;
	int minuteTicks;
	boolean tutorialMode;
	boolean tutorialPaused;
	boolean tutorialEnded;
	String[] tutorialLines;
	int tutorialStep;
	int tutorialKeyDelay;
	int tutorialCounter;
	int missileLevel;
	int blinkCounter;
	/**
	 * [0] is the player and [1] the partner; WorldMap.mapStage picks the one in play.
	 */
	static PlayerStats[] party;
	/**
	 * Six dragon slots; kind 0 marks an empty slot, which time and stat updates skip.
	 */
	static CharacterStats[] dragonStates;
	static int skillPoints;
	static int gold;
	/**
	 * Six entries, -1 when empty; [4] holds the quick HP potion id and [5] the quick MP potion id.
	 */
	int[] quickSlots;
	/**
	 * One level per skill type 0 to 13, matching the cases in the cost, rate, power and duration
	 * helpers.
	 */
	int[] skillLevels;
	static int mapLevel;
	static int pickupBannerTicks;
	static int shieldTimer;
	boolean firstRun;
	boolean loadingScene;
	boolean hasSaved;
	boolean scriptFinished;
	boolean subSceneActive;
	boolean overlayActive;
	boolean bossDefeated;
	int score;
	int gateState;
	int scriptId;
	boolean scriptHalt;
	boolean tycoonFlag;
	boolean exitRequested;
	boolean entering;
	int[] playerPos;
	int selectedSlot;
	boolean castleMode;
	boolean resetPending;
	boolean paused;
	int townMapId;
	int townRef;
	int activeDragon;
	int levelBase;
	boolean spareState;
	boolean[] unlocked;
	/**
	 * Frames since entering a map; the title banner is done at 10, and music and tutorial input
	 * wait for it.
	 */
	int bannerTicks;
	String mapTitle;
	String sceneTitle;
	String tipText;
	int popUpParam;
	/**
	 * Set right after loadScene so the next frame only clears loadingScene and returns.
	 */
	boolean frameSkip;
	/**
	 * Game minutes counted by updateTimers; every 60th minute starts an hourly step.
	 */
	int tickTotal;
	boolean[] achievements;
	boolean worldMapOpen;
	boolean slotsFull;
	boolean hudHidden;
	int loadFlag;
	int bannerOffset;
	/**
	 * Heal amounts indexed by potion id minus 100 (HP) or minus 104 (MP).
	 */
	int[] potionValues;
	int[] levelTable;
	/**
	 * Eight neighbour offsets followed by a zero vector at index 8.
	 */
	static int[][] directions;
	/**
	 * Has no leap years; February always has 28 days.
	 */
	static final int[] daysInMonth;
	/**
	 * Filled from the first 80 bytes of the decrypted blob, then transformed one entry per splash
	 * paint; verifyTimerA and verifyTimerB hash entries 16 and 13.
	 */
	private static String[] strings;
	/**
	 * Holds the raw resource bytes, then the decrypted payload, and is set to null once the cover
	 * image is built.
	 */
	private static byte[] data;
	/**
	 * Index of the next strings entry for the splash paint to transform.
	 */
	private int paintIndex = 0;
	private int frameDelay;
	/**
	 * With a 64 ms frame, 2048 ms of splash is 32 frames.
	 */
	private long splashDuration;
	private static long elapsed;
	private static MIDlet midlet;
	private Image coverImage;
	/**
	 * The blob's first byte must equal this or decryptBlob rejects it.
	 */
	private byte keyVersion = 2;

	// RC4 cipher state
	private int rc4I, rc4J;
	/**
	 * RC4 permutation; initRc4 rebuilds it and rc4Crypt advances it.
	 */
	private final byte[] rc4State = new byte[256];

	// SHA-1 state
	private int h0, h1, h2, h3, h4;
	/**
	 * Bits compressed so far; sha1Block adds 512 per block.
	 */
	private long shaLength;
	/**
	 * Bytes waiting in shaBuffer for a full 64-byte block.
	 */
	private int bufLen;
	private byte[] shaBuffer;
	private int[] shaWords;

	/**
	 * 0 during the splash; run() raises it to 1 when the splash ends and hideNotify raises 1 to 2
	 * once. While it is 0, currentTimeMs returns 0 and openResource returns null.
	 */
	private static int runCount;
	private static int guardAlpha = 1402502940;
	private static long stampAlpha = -500986963;
	private static int guardBeta = 1249314696;
	private static long stampBeta = 19546;
	private static int guardGamma = 466737406;
	private static long stampGamma = 1333439271;
	private static int guardDelta = -1705158161;
	private static long stampDelta = -1671684058;
	private static int guardEpsilon = 3172254;
	private static long stampEpsilon = 19526;
	private static int guardZeta = 19526;
	private static long stampZeta = 337966546;
	private static int guardEta = -136150828;
	private static long timerB = -106482985;
	private static int guardTheta = -652624906;
	private static long stampTheta = 333655046;
	private static int timerA = -1480140048;
	private static long stampIota = -1620181059;
	private static int guardKappa = 1333439271;
	private static long stampKappa = 2041162680;

	static {
		// The sizes are fixed: 20 strings, matching 80 bytes of integers, and a 3102-byte read
		// buffer.
		strings = new String[20];
		data = new byte[3102];
		runCount = 0;
		phase = 0;
		cheatMode = false;
		directions = new int[][] { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 }, { -1, -1 }, { 1, -1 }, { 1, 1 },
				{ -1, 1 }, { 0, 0 } };
		daysInMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		// A failure here is swallowed; the splash constructor then ends the MIDlet when the blob
		// does not decrypt.
		try {
			// String's class anchors the absolute path lookup.
			InputStream in = "".getClass().getResourceAsStream("/_bb");
			in.read(data);
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the game canvas. Its image loads go through openResource, which returns null while
	 * runCount is 0, so it has to be built after the splash has finished.
	 */
	public GameCanvas(Dragonia app) {
		purchaseCount = 0;
		statusText = "null";
		saveFlag = new byte[1];
		payImages = new Image[4];
		extraState = 0;
		volume = 2;
		gameSpeed = 2;
		soundEnabled = true;
		autoSaveEnabled = true;
		achievements = new boolean[12];
		potionValues = new int[] { 50, 100, 200, 500 };
		// Ten entries, indexed elsewhere by code not shown in this class.
		levelTable = new int[] { 0, 1, 2, 3, 1, 2, 3, 1, 2, 3 };
		this.app = app;
		instance = this;
		this.setFullScreenMode(true);
		lock = new Object();
		rng = new Random();
		sound = new SoundPlayer();
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		keyReady = true;
		firstRun = true;
		// -1 means no slot is selected.
		selectedSlot = -1;
		iconImages = new Image[2];
		numberImage = loadImage("number");
		popUpImages = loadImageSheet("popUp");
		party = new PlayerStats[2];
		dragonStates = new CharacterStats[6];
		// Only the array is made here; newGame fills every entry before use.
		slots = new ScriptState[120];
		skillLevels = new int[14];
		quickSlots = new int[6];
		dragonAlerts = new int[6];
		clock = new int[5];
		dayTicks = new int[3];
		playerPos = new int[2];
		unlocked = new boolean[6];
		tutorialDone = new byte[6];
		slotStages = new int[6];
		achievements = new boolean[13];
		// Reads only the DragoniaWap flag byte; the saved game is loaded later, by startGame on
		// the first paint.
		loadSettings();
		System.gc();
	}

	/**
	 * RC4 key schedule: starts from the identity permutation and swaps each entry with one chosen
	 * by the running sum and the key bytes, cycling the key with k % key.length. Resetting i and j
	 * makes the next rc4Crypt call start the keystream from the beginning.
	 */
	private void initRc4(byte[] key) {
		for (int i = 0; i < 256; i++)
			rc4State[i] = (byte) i;
		for (int k = 0, j = 0; k < 256; k++) {
			j = (j + (rc4State[k] & 0xFF) + (key[k % key.length] & 0xFF)) & 0xFF;
			byte t = rc4State[k];
			rc4State[k] = rc4State[j];
			rc4State[j] = t;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * XORs len bytes with the RC4 keystream. The indices are saved back at the end, so consecutive
	 * calls continue one stream rather than restarting it.
	 */
	private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		int i = rc4I, j = rc4J;
		for (int n = 0; n < len; n++) {
			i = (i + 1) & 0xFF;
			j = (j + (rc4State[i] & 0xFF)) & 0xFF;
			byte t = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = t;
			dst[dstOff + n] = (byte) (src[srcOff + n]
					^ rc4State[(rc4State[i] & 0xFF) + (rc4State[j] & 0xFF) & 0xFF]);
		}
		rc4I = i;
		rc4J = j;
	}

	/**
	 * Loads the standard SHA-1 start values and allocates fresh buffers. It must run before each
	 * digest, because sha1Finish drops the buffers.
	 */
	private final void sha1Reset() {
		h0 = 0x67452301;
		h1 = 0xEFCDAB89;
		h2 = 0x98BADCFE;
		h3 = 0x10325476;
		h4 = 0;
		shaLength = 0;
		bufLen = 0;
		h4 = 0xC3D2E1F0;
		shaBuffer = new byte[64];
		shaWords = new int[80];
	}

	private static void writeInt32BE(byte[] arr, int off, int val) {
		arr[off]   = (byte) (val >>> 24);
		arr[off+1] = (byte) (val >>> 16);
		arr[off+2] = (byte) (val >>> 8);
		arr[off+3] = (byte) val;
	}

	private static int readInt32BE(byte[] arr, int off) {
		return (arr[off] & 0xFF) << 24
			 | (arr[off+1] & 0xFF) << 16
			 | (arr[off+2] & 0xFF) << 8
			 | (arr[off+3] & 0xFF);
	}

	/**
	 * Compresses one 64-byte block at off into h0 to h4. The first word skips the 0xFF mask on
	 * buf[off], which makes no difference because the shift by 24 pushes the sign bits out.
	 */
	private void sha1Block(byte[] buf, int off) {
		int[] w = shaWords;
		for (int i = 0; i < 16; i++) {
			w[i] = (buf[off] << 24) | ((buf[off+1] & 0xFF) << 16)
					| ((buf[off+2] & 0xFF) << 8) | (buf[off+3] & 0xFF);
			off += 4;
		}
		// Expands the 16 words to 80, each being the XOR of four earlier words rotated left by 1.
		for (int t = 16; t < 80; t++) {
			int tmp = w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16];
			w[t] = (tmp << 1) | (tmp >>> 31);
		}

		int a = h0, b = h1, c = h2, d = h3, e = h4;
		final int K1 = 0x5A827999;
		final int K2 = 0x6ED9EBA1;
		final int K3 = 0x8F1BBCDC;
		final int K4 = 0xCA62C1D6;

		// Four stages of 20 rounds, each with its own mixing function and constant.
		int t = 0;
		while (t < 20) {
			int tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t++] + K1;
			e = d; d = c; c = b << 30 | b >>> 2; b = a; a = tmp;
		}
		while (t < 40) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t++] + K2;
			e = d; d = c; c = b << 30 | b >>> 2; b = a; a = tmp;
		}
		while (t < 60) {
			int tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t++] + K3;
			e = d; d = c; c = b << 30 | b >>> 2; b = a; a = tmp;
		}
		while (t < 80) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t++] + K4;
			e = d; d = c; c = b << 30 | b >>> 2; b = a; a = tmp;
		}

		h0 += a; h1 += b; h2 += c; h3 += d; h4 += e;
		// Counts every block, padding included, so sha1Finish reads the total length before it
		// compresses any padding.
		shaLength += 512;
	}

	/**
	 * Pads with 0x80, zeros and the 64-bit big-endian bit length. If the marker leaves more than
	 * 56 bytes used, an extra block is needed: with 60 bytes pending, the marker goes at 60, bytes
	 * 61 to 63 are zeroed and compressed, and a second block of zeros plus the length follows.
	 */
	private final void sha1Finish(byte[] out, int off) {
		if (shaBuffer != null) {
			int len = bufLen;
			// Pending bytes times 8, giving the message length in bits.
			long total = shaLength + (len << 3);
			shaBuffer[len++] = (byte) 0x80;
			if (len > 56) {
				while (len < 64) shaBuffer[len++] = 0;
				sha1Block(shaBuffer, 0);
				len = 0;
			}
			while (len < 56) shaBuffer[len++] = 0;
			writeInt32BE(shaBuffer, 56, (int)(total >> 32));
			writeInt32BE(shaBuffer, 60, (int) total);
			sha1Block(shaBuffer, 0);
			// Dropping the buffers makes a repeated call skip padding and just write out the same
			// hash again.
			shaBuffer = null;
			shaWords = null;
		}
		writeInt32BE(out, off,    h0);
		writeInt32BE(out, off+4,  h1);
		writeInt32BE(out, off+8,  h2);
		writeInt32BE(out, off+12, h3);
		writeInt32BE(out, off+16, h4);
	}

	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		sha1Finish(digest, 0);
		return digest;
	}

	/**
	 * Completes any partly filled buffer first, then compresses whole 64-byte blocks straight from
	 * the input, and keeps the rest. For example, with 7 bytes pending and 70 new ones, 57 fill
	 * the block, it is compressed, and the last 13 are kept.
	 */
	private final void sha1Update(byte[] data, int off, int len) {
		if (bufLen > 0) {
			int needed = 64 - bufLen;
			if (len >= needed) {
				System.arraycopy(data, off, shaBuffer, bufLen, needed);
				sha1Block(shaBuffer, 0);
				bufLen = 0;
				off += needed;
				len -= needed;
			}
		}
		while (len >= 64) {
			sha1Block(data, off);
			off += 64;
			len -= 64;
		}
		System.arraycopy(data, off, shaBuffer, bufLen, len);
		bufLen += len;
	}

	/**
	 * Folds the bytes from last to first, starting at 0x93: each step multiplies by 0x93 and XORs
	 * the sign-extended byte, with int overflow wrapping. A null string throws, because getBytes
	 * runs outside the try.
	 */
	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int h = 0x93;
		try {
			int i = bytes.length;
			while (i > 0) h = (h * 0x93) ^ bytes[--i];
		} catch (Exception e) {
			// ignore
		}
		return h;
	}

	/**
	 * Returns 0 during the splash, so time-based code does nothing until runCount reaches 1.
	 */
	public static long currentTimeMs() {
		return runCount >= 1 ? System.currentTimeMillis() : 0L;
	}

	/**
	 * With a class, the path is passed unchanged, so a path without a leading slash resolves
	 * against that class's package; without one, a slash is added. Returns null while runCount is
	 * 0.
	 */
	public static InputStream openResource(Class cls, String path) {
		if (runCount >= 1) {
			if (cls != null) {
				return cls.getResourceAsStream(path);
			} else {
				if (!path.startsWith("/"))
					path = "/" + path;
				return "".getClass().getResourceAsStream(path);
			}
		}
		return null;
	}

	private void incrementRun() {
		runCount++;
	}

	/**
	 * Replaces each char c at index i with (c - 1) ^ i; subtraction binds tighter than XOR.
	 */
	private String decodeString(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		char key = (char) 0;
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] - 1 ^ key++);
		}
		return new String(chars);
	}

	/**
	 * With allowEmpty, an empty token becomes -1; otherwise Integer.parseInt throws on it.
	 */
	public static int[] readIntList(String path, boolean allowEmpty) {
		String[] tokens = readTsvResource(path);
		int[] result = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			if (allowEmpty && tokens[i].length() == 0) {
				result[i] = -1;
			} else {
				result[i] = Integer.parseInt(tokens[i]);
			}
		}
		return result;
	}

	/**
	 * Splash constructor: the int argument is not read. It decrypts the blob, builds the cover
	 * image and makes this canvas current.
	 */
	public GameCanvas(MIDlet midlet, int placeholder) {
		frameDelay = 64;
		splashDuration = 2048L;
		elapsed = 0L;
		GameCanvas.midlet = midlet;
		loadCoverImage();
		this.setFullScreenMode(true);
		Display.getDisplay(GameCanvas.midlet).setCurrent(this);
	}

	public static boolean verifyTimerA() {
		// strings must already hold the blob's numbers, otherwise hashString receives null and
		// throws.
		return timerA != hashString(strings[16]) - elapsed;
	}

	public static boolean verifyTimerB() {
		return timerB != hashString(strings[13]) - elapsed;
	}

	// Checks the version byte, derives the RC4 key from SHA-1 and verifies the trailing SHA-1 digest
	private byte[] decryptBlob(byte[] key, byte[] input) {
		int inputLen = input.length;
		// Layout: byte 0 is the version, bytes 1 to 7 go into the key hash, and the rest is
		// ciphertext. 36 is the least that holds the 8 clear bytes, an 8-byte inner header and a
		// 20-byte digest.
		if (inputLen >= 36 && input[0] == keyVersion) {
			sha1Reset();
			// The RC4 key is SHA-1 of bytes 1 to 7 followed by the given key.
			sha1Update(input, 1, 7);
			sha1Update(key, 0, key.length);
			byte[] hash = sha1Digest();
			initRc4(hash);
			byte[] decrypted = new byte[inputLen - 8];
			rc4Crypt(input, 8, decrypted, 0, inputLen - 8);
			sha1Reset();
			// The check digest covers the 8 clear bytes and all decrypted bytes except the last
			// 20, which must equal it. With a 3102-byte input, 3094 bytes are decrypted, the
			// digest covers 8 + 3074 bytes and sits at 3074 to 3093.
			sha1Update(input, 0, 8);
			sha1Update(decrypted, 0, inputLen - 28);
			byte[] verify = sha1Digest();
			for (int i = 0; i < 20; i++) {
				if (verify[i] != decrypted[inputLen - 28 + i])
					throw new IllegalArgumentException();
			}
			// Inner header: a big-endian declared length, then a tag that must be 0xFFFFFFFF.
			int declaredLen = readInt32BE(decrypted, 0);
			int tag = readInt32BE(decrypted, 4);
			byte[] payload = new byte[declaredLen];
			if (tag == 0xFFFFFFFF) {
				// Copies inputLen - 36 bytes, 3066 in the example above. A declaredLen smaller
				// than that makes arraycopy throw; a larger one leaves the tail zero.
				System.arraycopy(decrypted, 8, payload, 0, inputLen - 36);
				return payload;
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	private byte[] loadKeyBlob() {
		try {
			// The 16-byte key is built from two 8-char decoded strings; any failure here or in
			// decryptBlob gives null.
			byte[] key = new byte[16];
			String part1 = decodeString("da3754@d");
			System.arraycopy(part1.getBytes(), 0, key, 0, 8);
			String part2 = decodeString("95e15b?2");
			System.arraycopy(part2.getBytes(), 0, key, 8, 8);
			return decryptBlob(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	// The first 80 bytes of the decrypted blob hold 20 integers, the rest is the splash image
	private void loadCoverImage() {
		try {
			data = loadKeyBlob();
			int offset = 0;
			// Turns each big-endian int in the first 80 bytes into its decimal text; splash paints
			// transform these strings later.
			for (int i = 0; i < strings.length; i++) {
				int v = ((data[offset] & 0xFF) << 24)
						| ((data[offset+1] & 0xFF) << 16)
						| ((data[offset+2] & 0xFF) << 8)
						| (data[offset+3] & 0xFF);
				strings[i] = "" + v;
				offset += 4;
			}
			// The image bytes start right after the 20 integers, at offset 80.
			coverImage = Image.createImage(data, 80, data.length - 80);
			// A null payload fails on the first read above, and the catch ends the MIDlet.
			data = null;
			if (coverImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Requires the MIDlet to be a Dragonia; run() swallows any exception thrown here.
	 */
	public void finishSplash() {
		((Dragonia) midlet).initDisplay();
		((Dragonia) midlet).onResume();
	}

	private void splashTick() {
	}

	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * Has two phases. During the splash it only draws the cover; afterwards the first call starts
	 * the game, and every call updates and draws one frame.
	 */
	public void paint(Graphics g) {
		if (runCount < 1) {
			// One entry per frame; the 32 splash frames cover all 20 entries.
			if (paintIndex < 20) {
				strings[paintIndex] = decodeString(strings[paintIndex]);
				paintIndex++;
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0xFFFFFF);
			if (coverImage != null) {
				g.drawImage(coverImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			return;
		}
		// The first main-phase paint sets up the game: it stores the Graphics, loads the save,
		// opens mode 0 (the main menu) and starts the repaint thread.
		if (graphics == null) {
			graphics = g;
			startGame();
			if (phase == 2) {
			}
			sound.setVolume(volume);
			enterMap(0);
			new Thread(this).start();
		}
		graphics.setFont(TextWriter.font);
		// Game logic runs before the screen is cleared, so changes made this frame are drawn in
		// this frame.
		updateGame();
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Clearing pressCount and setting keyReady lets keyPressed accept one new press per frame.
		if (pressCount != -1)
			pressCount = -1;
		keyReady = true;
		if (loadingScene) {
			int idx = 0;
			// The loading sheets and a random tip are loaded once per loading spell and released
			// on the first frame after it.
			if (mobImages == null) {
				loadingImages = loadImageSheet("loading");
				// randomRange is inclusive, so this picks one of three mob sheets.
				idx = randomRange(0, 2);
				if (idx == 0) {
					mobImages = loadImageSheet("groundMob/groundMob1");
				} else if (idx == 1) {
					mobImages = loadImageSheet("groundMob/groundMob2");
				} else {
					mobImages = loadImageSheet("groundMob/groundMob6");
				}
				String[] tips = readLinesResource("tip");
				tipText = tips[randomBelow(tips.length)];
			}
			graphics.drawImage(loadingImages[idx], centerX + 2, centerY + 6, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.drawImage(mobImages[2], centerX, centerY - 13, Graphics.BOTTOM | Graphics.HCENTER);
			textRenderer.setMargins(centerX - 70, centerX - 70);
			textRenderer.drawText(tipText, centerX - 70, centerY + 24, false);
			textRenderer.setMargins(0, 0);
		} else {
			if (mobImages != null) {
				mobImages = null;
				loadingImages = null;
				System.gc();
			}
			// Modes 2 to 99 are play modes; their background is drawn under the scene.
			if (mode > 1 && mode < 100 && background != null) {
				background.drawBackground();
			}
			scene.render();
			if (mode > 1 && mode < 100 && !payPanelOpen) {
				// The clock bar shows on the world map, in castles and in the tycoon and nurture
				// stages.
				if (currentMapId == 0 || castleMode || stage == 5 || stage == 4)
					drawHud();
				if (!hudHidden && stage != 5)
					hud.update();
				if (stage != 5 && stage != 4) {
					// The map banner advances only on real maps, while no pop-up or story event is
					// showing.
					if (!popUpOpen && !storyScheme.busy && !storyScheme.active
							&& currentMapId > 0) {
						drawMapBanner();
						bannerTicks++;
					}
					if (!hudHidden)
						hud.paint();
				}
				if (tutorialMode && !tutorialPaused) {
					dialogView.draw();
				}
				// A running story event takes precedence over the sub-scene.
				if (storyScheme.active) {
					storyScheme.updateEventScene();
				} else if (subSceneActive) {
					subScene.update();
				}
			}
			// The overlay and then the pop-up are drawn last, so they sit on top of everything.
			if (overlayActive)
				overlayScene.render();
			if (popUpOpen)
				popUp.render();
		}
		// Wakes any thread waiting on lock once the frame is done.
		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Draws a 13-pixel-high bar: a dark outline with clipped corners, filled with three horizontal
	 * colour bands.
	 */
	public void drawBar(int x, int w) {
		graphics.setColor(2359296);
		fillBox(x, 0, w, 13, 2);
		graphics.setColor(6697472);
		graphics.fillRect(x + 1, 1, w - 2, 3);
		graphics.setColor(4791552);
		graphics.fillRect(x + 1, 4, w - 2, 4);
		graphics.setColor(3281920);
		graphics.fillRect(x + 1, 8, w - 2, 4);
	}

	public void drawHud() {
		// Four fields, right to left: hour, day, month and year. Each is a slice of dateImage with
		// its number drawn right-aligned just to its left.
		drawBar(screenWidth - 114, 114);
		drawImageAt(dateImage, screenWidth - 92, 1, 0, 11);
		drawImageAt(dateImage, screenWidth - 65, 1, 23, 9);
		drawImageAt(dateImage, screenWidth - 38, 1, 32, 8);
		drawImageAt(dateImage, screenWidth - 10, 1, 40, 11);
		drawNumber(screenWidth - 98, 3, clock[4], numberImage);
		drawNumber(screenWidth - 71, 3, clock[3], numberImage);
		drawNumber(screenWidth - 44, 3, clock[2], numberImage);
		drawNumber(screenWidth - 17, 3, clock[1], numberImage);
	}

	public void openOverlay() {
		// Refused during the tutorial or while gateState is not 0; music stops because updateMusic
		// skips while the overlay is active.
		if (gateState == 0 && !tutorialMode) {
			overlayActive = true;
			sound.stop();
			overlayScene = new HotMenu(this);
		}
	}

	public void refreshDialog() {
		dialogView.reset();
		// Lays out the current tutorial line in a three-line box 62 pixels above the bottom edge.
		textRenderer.setText(tutorialLines[tutorialStep], 12, screenHeight - 62, 3);
	}

	/** Starts the hit blink, during which contact does no damage. */
	public void startHitBlink() {
		blinkCounter = 1;
	}

	/**
	 * Dispatches each key to exactly one handler, in this order: tutorial, pop-up, overlay, story
	 * event, sub-scene, the code-129 shortcut, the potion keys, and finally the scene.
	 */
	public void keyPressed(int keyCode) {
		this.lastKey = keyCode;
		// keyReady stays false until the next paint, so only one press per frame gets through.
		if (!keyReady) {
			return;
		}
		// Presses during loading are swallowed.
		if (loadingScene) {
			pressCount = -1;
			return;
		}
		keyReady = false;
		pressCount = keyCode;
		if (tutorialMode && !tutorialPaused && (stage == 4 || isBannerDone())) {
			handleTutorialKey(keyCode);
			return;
		}
		if (popUpOpen) {
			// Pop-ups 118, 133, 135 and 137 ignore keys, but they still consume the press.
			if (popUpId != 118 && popUpId != 133 && popUpId != 135 && popUpId != 137) {
				popUp.onKey(keyCode);
			}
			return;
		}
		if (overlayActive) {
			overlayScene.onKey(keyCode);
			return;
		}
		if (mode > 1 && mode < 100) {
			if (storyScheme.active) {
				storyScheme.onKeyPressed(pressCount);
				return;
			}
			if (subSceneActive) {
				subScene.handleKeyInput(pressCount);
				return;
			}
		}
		// Satisfies the current event's requirements. If condition 3 asks for partner level 10 and
		// the partner is at 7, the level is set to 9 and levelUp is called. Item conditions come
		// as id and count pairs at 11/12, 13/14 and 15/16.
		if (keyCode == 129 && phase == 2) {
			if (!storyScheme.hasTriggers) {
				if (storyScheme.hasCondition(3) && party[1].level < storyScheme.eventConditions[3]) {
					party[1].level = storyScheme.eventConditions[3] - 1;
					party[1].levelUp();
				}
				for (int i = 0; i < 3; i++) {
					if (storyScheme.hasCondition(4 + i)) {
						dragonStates[0].stats[i] = 0;
					}
				}
				if (storyScheme.hasCondition(7)) {
					dragonStates[0].stats[3] = 100;
				}
				if (storyScheme.hasCondition(8) && storyScheme.bonusLevel != storyScheme.eventConditions[8]) {
					storyScheme.bonusLevel = storyScheme.eventConditions[8];
				}
				// Condition 9's target is read from index 10, not 9.
				if (storyScheme.hasCondition(9) && storyScheme.killCount < storyScheme.eventConditions[10]) {
					storyScheme.killCount = storyScheme.eventConditions[10];
				}
				for (int i = 0; i < 3; i++) {
					if (storyScheme.hasCondition(11 + i * 2)
							&& storyScheme.itemCounts[i] < storyScheme.eventConditions[12 + i * 2]) {
						addItem(storyScheme.eventConditions[11 + i * 2], storyScheme.eventConditions[12 + i * 2]);
						storyScheme.itemCounts[i] = getItemCount(storyScheme.eventConditions[11 + i * 2]);
					}
				}
				// Adds the required amount to gold rather than setting gold to it.
				if (storyScheme.hasCondition(26) && gold != storyScheme.eventConditions[26]) {
					gold += storyScheme.eventConditions[26];
				}
			}
			return;
		}
		// Potion keys work only in play modes, outside the tycoon and nurture stages, and with no
		// inventory open.
		if (inventory == null && stage != 5 && stage != 4 && mode > 1 && mode < 100) {
			// '*' drinks the quick HP potion in quickSlots[4]. Its id must be 100 to 103 to index
			// potionValues, and the quick icon is cleared before the last one is used.
			if (keyCode == Canvas.KEY_STAR) {
				if (quickSlots[4] > -1) {
					int count = getItemCount(quickSlots[4]);
					if (count > 0) {
						if (count == 1) {
							hud.im_slotItemIcon[0] = null;
						}
						removeItem(quickSlots[4], 1);
						// Heals the character in play; id 102 heals potionValues[2], which is 200.
						// applySlotStats then pushes the new value into the live player.
						party[WorldMap.mapStage].healHp(potionValues[quickSlots[4] - 100]);
						applySlotStats();
					}
				}
				return;
			}
			// '#' drinks the quick MP potion in quickSlots[5]; its id must be 104 to 107.
			if (keyCode == Canvas.KEY_POUND) {
				if (quickSlots[5] > -1) {
					int count = getItemCount(quickSlots[5]);
					if (count > 0) {
						if (count == 1) {
							hud.im_slotItemIcon[1] = null;
						}
						removeItem(quickSlots[5], 1);
						party[WorldMap.mapStage].restoreMp(potionValues[quickSlots[5] - 104]);
						applySlotStats();
					}
				}
				return;
			}
		}
		scene.onKey(pressCount);
	}

	public void handleTutorialKey(int key) {
		// Presses are taken only when tutorialKeyDelay is 0. A press while the text is still running
		// only bumps dialogView.pageIndex.
		if (tutorialKeyDelay == 0 && (key == Canvas.KEY_NUM5 || key == -5 || key == -7)) {
			if (dialogView.isTextFinished()) {
				// On the last line, the tutorial ends. Stage 0 stays paused in tutorial mode.
				// Stage 1 only leaves tutorial mode. Later stages reload the save and return to
				// where the player was.
				if (tutorialStep == tutorialLines.length - 1) {
					dialogView.releaseImages();
					tutorialPaused = true;
					tutorialLines = null;
					tutorialStep = 0;
					tutorialEnded = true;
					if (stage >= 1) {
						tutorialMode = false;
						tutorialPaused = false;
						if (stage != 1) {
							prevStage = stage;
							storyScheme.savedChapter = storyScheme.eventId;
							// loadAll overwrites stage and chapter, so both are stashed before it
							// and restored after; tutorialDone[stage] = 1 marks that tutorial as done.
							loadAll();
							stage = prevStage;
							tutorialDone[stage] = 1;
							storyScheme.eventId = storyScheme.savedChapter;
							tutorialEnded = false;
							// The stage 4 tutorial returns to the world map with stage reset to 0;
							// other stages go back to savedMap through scene state 4 + stage.
							if (stage == 4) {
								nextMapId = 0;
								stage = 0;
								prevStage = 0;
								scene.setState(10);
							} else {
								storyScheme.jumpRequested = true;
								nextMapId = savedMap;
								scene.setState(4 + stage);
							}
						}
						return;
					}
				} else {
					tutorialStep++;
					refreshDialog();
					switch (stage) {
					case 0:
						switch (tutorialStep) {
						case 1:
						case 3:
						case 4:
						case 5:
							tutorialPaused = true;
							break;
						default:
							break;
						}
						break;
					case 1:
						switch (tutorialStep) {
						case 3:
						case 5:
						case 7:
						case 9:
						case 11:
						case 12:
						case 14:
							tutorialPaused = true;
							break;
						default:
							break;
						}
						break;
					case 2:
						if (tutorialStep == 3) {
							tutorialPaused = true;
						}
						break;
					case 3:
						if (tutorialStep != 3 && tutorialStep != 5) {
							break;
						}
						tutorialPaused = true;
						break;
					case 4:
						switch (tutorialStep) {
						case 2:
						case 4:
						case 6:
						case 8:
						case 9:
						case 11:
						case 12:
						case 14:
						case 16:
						case 18:
						case 19:
						case 21:
						case 22:
							tutorialPaused = true;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
				}
			} else {
				dialogView.pageIndex++;
			}
		}
	}

	/**
	 * Any release clears heldKey, whatever key was released.
	 */
	public void keyReleased(int keyCode) {
		keyReleasedFlag = true;
		heldKey = -1;
	}

	public void hideNotify() {
		// Only the first hide after the splash moves runCount from 1 to 2; later calls do nothing.
		if (runCount == 1) {
			runCount++;
			return;
		}
	}

	public void showNotify() {
	}

	public void run() {
		if (runCount < 1) {
			// elapsed grows by frameDelay per frame only while the canvas is shown, regardless of
			// the real time spent, so the splash lasts 2048 / 64 = 32 shown frames.
			while (elapsed < splashDuration) {
				if (this.isShown()) {
					long start = System.currentTimeMillis();
					splashTick();
					this.repaint();
					this.serviceRepaints();
					int spent = (int) (System.currentTimeMillis() - start);
					if (spent < frameDelay) {
						try {
							Thread.sleep(frameDelay - spent);
						} catch (Exception e) {
						}
						elapsed += (long) frameDelay;
						continue;
					}
					elapsed += (long) frameDelay;
				}
			}
			// Sets runCount to 1, which unlocks resources and switches paint to the game.
			incrementRun();
			try {
				finishSplash();
			} catch (Exception e) {
			}
			return;
		}
		while (true) {
			// Main loop: one repaint per tick. At gameSpeed 2 the sleep is 120 ms; at 6 it is 80
			// ms.
			this.repaint(0, 0, screenWidth, screenHeight);
			try {
				Thread.sleep(80 + (6 - gameSpeed) * 10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unloads the current scene and marks loading; updateGame builds the new scene for nextMode on
	 * a later frame. Blocking keys stops input until the next paint.
	 */
	public void enterMap(int nextMode) {
		pickupBannerTicks = 0;
		sound.stop();
		storyScheme.eventSoundOn = false;
		unloadScene();
		loadingScene = true;
		mode = nextMode;
		bannerTicks = 0;
		bannerOffset = 0;
		// The target map takes effect here, so nextMapId must already be set.
		currentMapId = nextMapId;
		keyReady = false;
		hudHidden = false;
		if (storyScheme.canShowEvent()) {
			storyScheme.busy = true;
		}
	}

	public boolean isBannerDone() {
		return bannerTicks >= 10;
	}

	/**
	 * Per frame, in order: handle loading, handle a finished pop-up, wait on an open overlay,
	 * advance the scene and timers, apply a map change, then update music.
	 */
	public void updateGame() {
		// A nonzero delayTicks counts up each frame and returns to 0 when it reaches 10.
		if (sound.delayTicks > 0) {
			sound.delayTicks++;
			if (sound.delayTicks == 10)
				sound.delayTicks = 0;
		}
		// Map ids above 350 drop by 50 for map lookups, so map 399 gives 349.
		mapIndex = currentMapId;
		if (mapIndex > 350)
			mapIndex -= 50;
		if (usedSlots == slotLimit) {
			slotsFull = true;
		} else {
			slotsFull = false;
		}
		// The frame after a load does no game logic; it only clears loadingScene.
		if (frameSkip) {
			loadingScene = false;
			frameSkip = false;
			return;
		}
		if (loadingScene) {
			// With auto-save off, the temporary records are restored; otherwise the main ones.
			if (needLoad) {
				if (!autoSaveEnabled) {
					loadProgress(false);
					loadDragon(false);
				} else {
					loadAll();
				}
				needLoad = false;
			}
			if (tutorialEnded)
				tutorialEnded = false;
			loadScene();
			resetPending = false;
			frameSkip = true;
			return;
		}
		// A pop-up marked open but with id 0 is dropped without being closed.
		if (popUpOpen && popUpId == 0) {
			popUpOpen = false;
			popUp = null;
		} else if (popUp != null) {
			popUpResult = popUp.getState();
			// State 3 triggers the per-id handling below.
			if (popUpResult == 3) {
				if (popUpId == 18) {
					openOverlay();
					closePopUp();
				} else if (popUpId < 6) {
					storyScheme.tryJumpToWorld();
					if (storyScheme.rewardPending) {
						showPopUp(94);
					} else {
						closePopUp();
					}
				} else if (popUpId == 6) {
					// Pop-up 6 gives a starter dragon, but only when slot 0 is empty.
					if (dragonStates[0].kind == 0) {
						dragonStates[0] = new CharacterStats(0);
					}
					closePopUp();
				} else if (popUpId == 94) {
					// Choosing the first option starts the tutorial for the quest stage. The
					// current map is remembered so the game can return there afterwards.
					if (popUpState == 0) {
						stage = storyScheme.rewardItemId;
						tutorialMode = true;
						savedMap = currentMapId;
						nextMapId = 1;
						scene.setState(4 + stage);
					}
					closePopUp();
				}
			}
		}
		// While an overlay exists, the rest of the update waits; the overlay is released once it
		// reports state 3.
		if (overlayScene != null) {
			if (overlayScene.getState() == 3) {
				overlayScene.onEnter();
				overlayScene = null;
				overlayActive = false;
			}
			return;
		}
		if (scene == null) {
			loadScene();
		} else {
			updateTimers();
			int sceneState = scene.getState();
			if (mode > 1 && mode < 100) {
				storyScheme.updateEvent();
			}
			// Scene state 3 requests a map change, and tickCount carries the next mode. The game
			// is auto-saved unless nextEventId is -2, or unless it matches both currentMapId and
			// eventConditions[0] with no pendingLock.
			if (sceneState == 3) {
				enterMap(scene.tickCount);
				if (storyScheme.nextEventId != -2 && (storyScheme.nextEventId != currentMapId
						|| storyScheme.nextEventId != storyScheme.eventConditions[0]
						|| storyScheme.pendingLock)) {
					autoSave();
					storyScheme.nextEventId = -2;
				}
				WorldMap.mapZone = getAreaIndex(currentMapId);
			}
			if (!subSceneActive && subScene != null) {
				subScene = null;
			}
			if (mode > 1 && tutorialKeyDelay > 0
					&& stage == 1 && tutorialStep != 11) {
				tutorialKeyDelay++;
				if (tutorialKeyDelay > 5)
					tutorialKeyDelay = 0;
			}
		}
		updateMusic();
	}

	/**
	 * Minutes carry whole hours (150 minutes become two hours and 30 minutes); the larger units
	 * carry at most one per call. Here age[3] is used as a 0-based month index.
	 */
	public void normalizeTime(int slot) {
		if (dragonStates[slot].age[0] >= 60) {
			dragonStates[slot].age[1] += dragonStates[slot].age[0] / 60;
			dragonStates[slot].age[0] %= 60;
		}
		if (dragonStates[slot].age[1] >= 24) {
			dragonStates[slot].age[1] %= 24;
			dragonStates[slot].age[2]++;
		}
		// Here the day restarts at 0, while advanceClock restarts clock[2] at 1.
		if (dragonStates[slot].age[2] > daysInMonth[dragonStates[slot].age[3]]) {
			dragonStates[slot].age[2] = 0;
			dragonStates[slot].age[3]++;
		}
		if (dragonStates[slot].age[3] >= 12) {
			dragonStates[slot].age[3] = 0;
			dragonStates[slot].age[4]++;
		}
	}

	/**
	 * Units: 0 is minutes, 1 hours, 2 days, 4 years of 365 days. Unit 3 sums month lengths
	 * starting at the 1-based calendar month clock[3].
	 */
	public int toMinutes(int count, int unit) {
		switch (unit) {
		case 1:
			return count * 60;
		case 2:
			return count * 60 * 24;
		case 3:
			// With count 2 and clock[3] at 8, this sums months 8 and 9: 31 + 30 = 61 days, or
			// 87840 minutes.
			int days = 0;
			for (int i = 0; i < count; i++) {
				days += daysInMonth[(clock[3] - 1 + i) % 12];
			}
			return 60 * 24 * days;
		case 4:
			return count * 60 * 24 * 365;
		default:
			return count;
		}
	}

	/**
	 * Ages each non-empty dragon and runs its current activity. Activity 2 ends after 240 minutes
	 * with stat 2 cut by 50 and warning 72. Activity 3 ends after 360 minutes with a cut of 100
	 * and warning 73. Activity 1, feeding, ends after 12 minutes with warning 74.
	 */
	public void advanceTime(int amount, int unit) {
		int minutes = toMinutes(amount, unit);
		for (int i = 0; i < 6; i++) {
			if (dragonStates[i].kind == 0)
				continue;
			dragonStates[i].age[0] += minutes;
			normalizeTime(i);
			if (dragonStates[i].activity > 0) {
				dragonStates[i].activityTime += minutes;
				if (dragonStates[i].activity == 2) {
					if (dragonStates[i].activityTime >= 240) {
						dragonStates[i].activityTime = 0;
						dragonStates[i].addStat(2, -50);
						dragonStates[i].activity = 0;
						dragonAlerts[i] = 72;
					}
				} else if (dragonStates[i].activity == 3) {
					if (dragonStates[i].activityTime >= 360) {
						dragonStates[i].activityTime = 0;
						dragonStates[i].addStat(2, -100);
						dragonStates[i].activity = 0;
						dragonAlerts[i] = 73;
					}
				} else if (dragonStates[i].activity == 1 && dragonStates[i].activityTime >= 12) {
					dragonStates[i].activityTime = 0;
					// Item 203 raises the dragon's kind instead of its stats; reaching kind 3 or 4
					// sets slot stage 1 or 2.
					if (dragonStates[i].fedItem == 203) {
						dragonStates[i].kind++;
						if (dragonStates[i].kind == 3) {
							slotStages[i] = 1;
						} else if (dragonStates[i].kind == 4) {
							slotStages[i] = 2;
						}
					} else {
						ItemInfo item = new ItemInfo(dragonStates[i].fedItem);
						for (int s = 0; s < 4; s++) {
							dragonStates[i].addStat(s, item.stats[s]);
						}
					}
					dragonAlerts[i] = 74;
					dragonStates[i].fedItem = 0;
					dragonStates[i].activity = 0;
				}
			}
		}
	}

	/**
	 * Frozen in menus, overlays, sub-scenes, loading, story events and pop-ups. One game minute
	 * passes every fifth frame, so at 120 ms per frame a game minute takes 600 ms.
	 */
	public void updateTimers() {
		if (mode <= 1 || overlayActive || subSceneActive
				|| loadingScene || storyScheme.active || popUpOpen)
			return;
		minuteTicks++;
		if (minuteTicks % 5 != 4)
			return;
		advanceTime(1, 0);
		clock[0]++;
		advanceClock();
		tickTotal++;
		// Every 60 game minutes, all three hour counters advance.
		if (tickTotal % 60 == 59) {
			for (int i = 0; i < 3; i++)
				dayTicks[i]++;
		}
		for (int slot = 0; slot < 6; slot++) {
			if (dragonStates[slot].kind > 1) {
				for (int stat = 0; stat < 3; stat++) {
					// A stat at 100 costs 1 of stat 3 every 6 hours, 75 and up every 12, 50 and up
					// every 24. The hour counter for that stat resets after each loss; the
					// counters are shared by all dragons.
					if (dragonStates[slot].stats[stat] == 100) {
						if (dayTicks[stat] % 6 == 5) {
							updateDragonState(slot, 3, -1);
							dayTicks[stat] = 0;
						}
					} else if (dragonStates[slot].stats[stat] >= 75) {
						if (dayTicks[stat] % 12 == 11) {
							updateDragonState(slot, 3, -1);
							dayTicks[stat] = 0;
						}
					} else if (dragonStates[slot].stats[stat] >= 50) {
						if (dayTicks[stat] % 24 == 23) {
							updateDragonState(slot, 3, -1);
							dayTicks[stat] = 0;
						}
					}
				}
				// Each hour, stat 1 of every grown dragon goes up by 1.
				if (tickTotal % 60 == 59) {
					updateDragonState(slot, 1, 1);
				}
			}
		}
		// The nurture and farm counters pause while their own screen is open.
		if (mode != 9)
			nurtureTicks++;
		if (mode != 8)
			farmTicks++;
		// Warnings show only on the world map, in castles, or on the nurture screen's mode 0, and
		// never over another pop-up. The break limits it to one warning per call.
		if ((castleMode || stage == 5 || currentMapId == 0)
				&& (stage == 5 && DragonNurtureScreen.screenMode == 0 || stage != 5)
				&& popUpId == 0) {
			for (int i = 0; i < 6; i++) {
				if (dragonStates[i].kind > 1 && dragonAlerts[i] > 0) {
					alertDragon = i + 1;
					showPopUp(dragonAlerts[i]);
					// codes 75..78 become -4..-1 so the warning is not repeated until the stat recovers
					if (dragonAlerts[i] >= 75 && dragonAlerts[i] < 79) {
						dragonAlerts[i] -= 79;
					} else {
						dragonAlerts[i] = 0;
					}
					break;
				}
			}
		}
	}

	/**
	 * Starts a looping track only when sound.isReady() is false, so a track already in place is
	 * kept. Story events can take the music over.
	 */
	public void updateMusic() {
		if (loadingScene)
			return;
		if (mode == 100) {
			if (!sound.isReady()) {
				sound.play("ending", true);
			}
		} else if (mode > 1) {
			storyScheme.updateEventMusic();
			if (!storyScheme.eventSoundOn && !sound.isReady() && !overlayActive) {
				if (currentMapId == 0) {
					sound.play("worldmap", true);
				} else if (mode == 9) {
					sound.play("breed", true);
				} else if (mode == 8) {
					sound.play("tycoon", true);
				} else if (isBannerDone()) {
					if (castleMode) {
						// Inside the castle, maps 401 and 399 play the castle track and every
						// other map plays the town track.
						if (currentMapId != 401 && currentMapId != 399) {
							sound.play("town", true);
						} else {
							sound.play("castle", true);
						}
					} else if (player.visible) {
						switch (mode) {
						case 4:
							sound.play("arcade", true);
							break;
						case 5:
							// Map ids that are multiples of 50 play the boss track until
							// bossDefeated is set.
							if (currentMapId % 50 == 0 && !bossDefeated) {
								sound.play("boss", true);
							} else {
								sound.play("rpg", true);
							}
							break;
						case 6:
							if (currentMapId % 50 == 0 && !bossDefeated) {
								sound.play("boss", true);
							} else {
								sound.play("shoot", true);
							}
							break;
						case 7:
							sound.play("race", true);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Changes a stat, then updates the dragon's warning from stat 3: below 5 gives 78, below 10
	 * gives 77, below 30 gives 76, and below 50 gives 75. Nothing changes during stage 5 or while
	 * the dragon is busy.
	 */
	public void updateDragonState(int slot, int attr, int direction) {
		if (stage == 5)
			return;
		dragonStates[slot].addStat(attr, direction);
		if (dragonStates[slot].activity != 0)
			return;
		if (dragonAlerts[slot] == 0) {
			if (dragonStates[slot].stats[3] < 5) {
				dragonAlerts[slot] = 78;
			} else if (dragonStates[slot].stats[3] < 10) {
				dragonAlerts[slot] = 77;
			} else if (dragonStates[slot].stats[3] < 30) {
				dragonAlerts[slot] = 76;
			} else if (dragonStates[slot].stats[3] < 50) {
				dragonAlerts[slot] = 75;
			}
			if (dragonStates[slot].stats[3] >= 50) {
				dragonAlerts[slot] = 0;
			}
		} else if (dragonAlerts[slot] < 0) {
			// A suppressed warning clears once stat 3 is back above its own threshold; -3, from
			// warning 76, clears at 30.
			switch (dragonAlerts[slot]) {
			case -4:
				if (dragonStates[slot].stats[3] >= 50) {
					dragonAlerts[slot] = 0;
				}
				break;
			case -3:
				if (dragonStates[slot].stats[3] >= 30) {
					dragonAlerts[slot] = 0;
				}
				break;
			case -2:
				if (dragonStates[slot].stats[3] >= 10) {
					dragonAlerts[slot] = 0;
				}
				break;
			case -1:
				if (dragonStates[slot].stats[3] >= 5) {
					dragonAlerts[slot] = 0;
				}
				break;
			}
		}
	}

	public void loadScene() {
		if (mode == 0) {
			sound.ignoreDelay = true;
			scene = new MainMenu(this, 0);
		} else if (mode == 1) {
			sound.ignoreDelay = true;
			scene = new MainMenu(this, 1);
		} else {
			background = null;
			sound.ignoreDelay = false;
			castleMode = false;
			if (mode == 3) {
				castleMode = true;
			}
			// The partner, party[1], is in play only in stages 2 and 3, and never in the castle.
			if (stage != 2 && stage != 3) {
				WorldMap.mapStage = 0;
			} else {
				WorldMap.mapStage = 1;
			}
			if (castleMode)
				WorldMap.mapStage = 0;
			if (mode != 10)
				background = new BackgroundRenderer(this);
			if (storyScheme.pendingLock) {
				storyScheme.locked = true;
			}
			if (storyScheme.hasTriggers) {
				storyScheme.locked = false;
			}
			// Modes 3, 8 and 9 force stage to 1, 4 and 5 respectively.
			storyScheme.computeQuestStage();
			switch (mode) {
			case 3:
				castleMode = true;
				stage = 1;
				scene = new BattleScene(this);
				storyScheme.locked = false;
				break;
			case 4:
				scene = new ArcadeScene(this);
				break;
			case 5:
				scene = new BattleScene(this);
				break;
			case 6:
				scene = new ShootingStage(this);
				break;
			case 7:
				scene = new RacingScreen(this);
				break;
			case 8:
				stage = 4;
				scene = new TycoonScreen(this, tycoonFlag);
				break;
			case 9:
				stage = 5;
				scene = new DragonNurtureScreen(this);
				break;
			case 10:
				scene = new WorldMap(this);
				storyScheme.locked = false;
				break;
			// The ending returns before the title and HUD setup; loadingScene is then cleared by
			// the frameSkip branch of updateGame.
			case 100:
				scene = new EndingScene(this);
				return;
			}
			updateMapName();
			// Backdating lastPlayTime by 3 s removes any wait before the first track on the new
			// map.
			sound.lastPlayTime = currentTimeMs() - 3000L;
			// Offers the event pop-up 16 at the event's start map when requirements are met. Maps
			// 399 and up must be in castle mode, and lower maps must not be.
			if (!storyScheme.active && storyScheme.isAtStartMap() && storyScheme.meetsAllRequirements()
					&& (currentMapId >= 399 && castleMode || currentMapId < 399 && !castleMode)
					&& !storyScheme.hasCondition(2)) {
				showPopUp(16);
			}
			hud = new HudPanel(this);
		}
		loadingScene = false;
	}

	/**
	 * Calls the scene's onEnter before dropping it, along with the player and scene title.
	 */
	public void unloadScene() {
		if (scene == null)
			return;
		scene.onEnter();
		scene = null;
		player = null;
		sceneTitle = null;
		System.gc();
	}

	/**
	 * The title comes from the mapName line at mapIndex. The tutorial replaces it with a fixed
	 * text, maps 399 and up outside the castle get a suffix, and map 399 inside the castle gets a
	 * fixed name.
	 */
	public void updateMapName() {
		if (mapIndex > 0) {
			mapTitle = readLinesResource("mapName")[mapIndex];
			if (tutorialMode) {
				mapTitle = "教学模式";
			} else if (!castleMode) {
				mapTitle = mapTitle;
				if (currentMapId >= 399) {
					mapTitle = mapTitle + " 附近";
				}
			} else {
				if (currentMapId == 399) {
					mapTitle = "艾普仑王城内";
				}
			}
		}
	}

	public void storePlayerPos() {
		playerPos[0] = player.posX;
		playerPos[1] = player.posY;
	}

	public void restorePlayerPos() {
		player.posX = playerPos[0];
		player.posY = playerPos[1];
	}

	/**
	 * These four read the row under the inventory cursor, so an inventory must be open.
	 */
	public int selectedItemId() {
		return inventory.entries[inventory.cursor][0];
	}

	public int selectedItemCount() {
		return inventory.entries[inventory.cursor][1];
	}

	public int selectedItemKind() {
		return inventory.itemKinds[selectedItemId()];
	}

	public int selectedItemUse() {
		return inventory.usedFlags[selectedItemId()];
	}

	/**
	 * Any open pop-up is closed first. Ids 72 to 78 are dragon warnings, where alertDragon is the dragon
	 * slot plus 1.
	 */
	public void showPopUp(int id) {
		System.out.println("process_SetPopUp+num=======" + id);
		closePopUp();
		popUpState = 0;
		popUpId = id;
		switch (id) {
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
			popUp = new Popup(this, alertDragon);
			break;
		// Ids below 100 never stack, so they pass a count of 1; stackable items pass the slot's
		// count.
		case 3000:
			popUp = new Popup(this, selectedItemId() < 100 ? 1 : selectedItemCount());
			break;
		case 4000:
			popUp = new Popup(this, bankSlots[inventory.listCursor].itemId < 100 ? 1 : bankSlots[inventory.listCursor].count);
			break;
		case 5000:
		case 6000:
			popUp = new Popup(this, inventory.selectedItem.name, inventory.prices[selectedItemId()]);
			break;
		case 7000:
			popUp = new Popup(this, sceneTitle, popUpParam);
			break;
		case 8000:
			popUp = new Popup(this);
			break;
		default:
			// Pop-ups 13 and 14 start in state 1.
			if (popUpId == 13 || popUpId == 14) {
				popUpState = 1;
			}
			popUp = new Popup(this);
			break;
		}
	}

	/**
	 * popUpId is reset only when a pop-up object exists.
	 */
	public void closePopUp() {
		popUpOpen = false;
		popUpResult = 0;
		if (popUp == null)
			return;
		popUpId = 0;
		popUp.onEnter();
		popUp = null;
	}

	public void fillArray(int[] arr, int value) {
		for (int i = 0; i < arr.length; i++) {
			arr[i] = value;
		}
	}

	/**
	 * Builds the helpers, applies new-game defaults, then overlays settings and any main save,
	 * which is written straight back with loadFlag 0. The game then opens on the world map, with
	 * stage 5 or above falling back to 1.
	 */
	public void startGame() {
		textRenderer = new TextWriter(1);
		dialogView = new DialogView(this);
		storyScheme = new StoryEvent(this);
		hud = new HudPanel(this);
		newGame();
		readSettings();
		try {
			if (RecordStore.openRecordStore("save.txt", true).getNumRecords() > 0) {
				loadAll();
				loadFlag = 0;
				saveProgress(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// usedSlots becomes the index of the first empty slot; with none empty, the loaded value
		// stays.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i].itemId == -1) {
				usedSlots = i;
				break;
			}
		}
		if (hasSaved)
			storyScheme.loadEvent();
		currentMapId = 0;
		if (stage >= 5)
			stage = 1;
		prevStage = stage;
	}

	public void newGame() {
		try {
			for (int i = 0; i < 6; i++) {
				// Opening with the create flag makes sure all six temporary partner stores exist.
				if (RecordStore.openRecordStore("save_DT" + i + ".txt", true).getNumRecords() > 0) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		party[0] = new PlayerStats();
		party[1] = new PlayerStats();
		for (int i = 0; i < party.length; i++) {
			// -1 marks an empty equipment slot.
			for (int j = 0; j < party[i].gearSlots.length; j++) {
				party[i].gearSlots[j] = -1;
			}
		}
		for (int i = 0; i < dragonStates.length; i++) {
			dragonStates[i] = new CharacterStats();
		}
		// Slot 0 starts with a starter dragon; the other five are empty.
		dragonStates[0] = new CharacterStats(0);
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new ScriptState();
		}
		fillArray(quickSlots, -1);
		fillArray(skillLevels, 0);
		fillArray(clock, 0);
		for (int i = 0; i < tutorialDone.length; i++) {
			tutorialDone[i] = 0;
		}
		clock[4] = 579;
		clock[3] = 8;
		clock[2] = 1;
		bankCount = 60;
		slotLimit = 60;
		usedSlots = 0;
		gold = 0;
		skillPoints = 0;
		mapLevel = 1;
		nextMapId = 0;
		savedMap = 0;
		prevStage = 0;
		stage = 0;
		WorldMap.currentMap = 402;
		WorldMap.cursorMap = 402;
		storyScheme = new StoryEvent(this);
		storyScheme.loadEvent();
		System.gc();
	}

	/**
	 * Resets only the calendar, stage, world map position and story; inventory and stats are kept.
	 */
	public void resetWorld() {
		fillArray(clock, 0);
		clock[4] = 579;
		clock[3] = 8;
		clock[2] = 1;
		prevStage = 0;
		stage = 0;
		WorldMap.currentMap = 402;
		WorldMap.cursorMap = 402;
		storyScheme = new StoryEvent(this);
		System.gc();
	}

	/**
	 * For 3 frames a black band grows around y 29: tick 0 is 7 high, tick 1 is 13 and tick 2 is
	 * 19. After that a band from y 23 to y 48 holds the centred title until tick 10.
	 */
	public void drawMapBanner() {
		if (!isBannerDone()) {
			graphics.setColor(0);
			if (bannerTicks < 3) {
				graphics.fillRect(0, 29 - bannerTicks * 3, screenWidth, 7 + bannerTicks * 6);
			} else {
				graphics.fillRect(0, 23, screenWidth, 25);
				textRenderer.drawText(mapTitle, centerX - textWidth(mapTitle) / 2, 27, false);
			}
		}
	}

	/**
	 * Draws the image shifted so (srcX, srcY) lands at (x, y), clipped to the given size. The clip
	 * is then reset to the full screen, discarding any clip set earlier.
	 */
	public void drawClipped(Image image, int x, int y, int srcX, int srcY, int width, int height) {
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawImageAt(Image image, int x, int y, int srcX, int width) {
		drawClipped(image, x, y, srcX, 0, width, image.getHeight());
	}

	public void drawPopUpFrame(int width, int height) {
		// corner is half the width of popUpImages[0]; its four quadrants become the frame's
		// corners.
		int corner = popUpImages[0].getWidth() / 2;
		graphics.setColor(2359296);
		fillBox(centerX - width / 2, centerY - height / 2, width, height, 3);
		graphics.setColor(15782989);
		graphics.fillRect(centerX - width / 2 + 1, centerY - height / 2 + 1, width - 2, height - 2);
		graphics.setColor(82);
		graphics.fillRect(centerX - width / 2 + 2, centerY - height / 2 + 2, width - 4, height - 4);
		graphics.setClip(centerX - width / 2 + 2, centerY - height / 2 + 2, width - 4, height - 4);
		graphics.drawImage(popUpImages[3], centerX + width / 2 + 20, centerY - 20, Graphics.TOP | Graphics.RIGHT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawClipped(popUpImages[0], centerX - width / 2, centerY - height / 2, 0, 0, corner, corner);
		drawClipped(popUpImages[0], centerX + width / 2 - corner, centerY - height / 2, corner, 0, corner, corner);
		drawClipped(popUpImages[0], centerX - width / 2, centerY + height / 2 - corner, 0, corner, corner, corner);
		drawClipped(popUpImages[0], centerX + width / 2 - corner, centerY + height / 2 - corner, corner, corner, corner,
				corner);
	}

	/**
	 * Style 2 cuts one pixel from each corner and style 3 makes a two-step rounded corner; any
	 * other style draws nothing.
	 */
	public void fillBox(int x, int y, int width, int height, int style) {
		if (style == 2) {
			graphics.fillRect(x, y + 1, width, height - 2);
			graphics.fillRect(x + 1, y, width - 2, height);
		} else if (style == 3) {
			graphics.fillRect(x, y + 2, width, height - 4);
			graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
			graphics.fillRect(x + 2, y, width - 4, height);
		}
	}

	// Draws the digits right to left from a strip of ten glyphs and returns the left edge
	public int drawDigits(int x, int y, int spacing, int value, Image image) {
		int offset = 0;
		int digitWidth = image.getWidth() / 10;
		int height = image.getHeight();
		// The do-while draws at least one digit, so 0 shows as "0". Value 579 at x 100 with
		// spacing 6 puts digits at 100, 94 and 88, and returns 82.
		do {
			int digit = value % 10;
			value /= 10;
			graphics.clipRect(x - offset, y, digitWidth, height);
			graphics.drawImage(image, x - offset - digitWidth * digit, y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			offset += spacing;
		} while (value > 0);
		return x - offset;
	}

	/**
	 * The spacing equals one glyph's width, so the digits touch.
	 */
	public void drawNumber(int x, int y, int value, Image image) {
		drawDigits(x, y, image.getWidth() / 10, value, image);
	}

	public int getItemCount(int itemId) {
		// Only used slots are searched, and only the first matching stack is counted.
		for (int i = 0; i < usedSlots; i++) {
			if (slots[i].itemId == itemId) {
				return slots[i].count;
			}
		}
		return 0;
	}

	/**
	 * Treats inventory.cursor as a slot index, so inventory rows must line up with slots. Ids
	 * below 100 are removed whole. A partial decrement updates the row and returns without
	 * compacting.
	 */
	public void consumeItem(int number) {
		if (slots[inventory.cursor].itemId < 100) {
			slots[inventory.cursor].count = 0;
			slots[inventory.cursor].itemId = -1;
			usedSlots--;
		} else {
			slots[inventory.cursor].count -= number;
			if (slots[inventory.cursor].count == 0) {
				slots[inventory.cursor].itemId = -1;
				usedSlots--;
			} else {
				inventory.entries[inventory.cursor][1] = slots[inventory.cursor].count;
				return;
			}
		}
		compactItemSlots(inventory.cursor);
	}

	public void removeItem(int itemId, int amount) {
		int idx = 0;
		int i = 0;
		while (i < usedSlots) {
			if (slots[i].itemId == itemId) {
				idx = i;
				// Ids below 100 are single items, so the whole slot is cleared whatever the
				// amount.
				if (itemId < 100) {
					slots[i].count = 0;
					slots[i].itemId = -1;
					usedSlots--;
				} else {
					slots[i].count -= amount;
					if (slots[i].count == 0) {
						slots[i].itemId = -1;
						usedSlots--;
					} else {
						if (inventory != null) {
							inventory.entries[inventory.cursor][1] = slots[i].count;
						}
						return;
					}
				}
				break;
			}
			i++;
		}
		compactItemSlots(idx);
	}

	/**
	 * Shifts every slot after startIdx down by one and puts a fresh empty entry in the vacated
	 * place. The open inventory's rows are rebuilt, with modes 3 and 17 listing only used slots.
	 */
	public void compactItemSlots(int startIdx) {
		for (int i = startIdx; i < usedSlots + 1 && i + 1 != slots.length; i++) {
			slots[i] = slots[i + 1];
			slots[i + 1] = new ScriptState();
		}
		if (inventory != null) {
			if (inventory.mode == 4 || inventory.mode == 3
					|| inventory.mode == 16 || inventory.mode == 17) {
				if (inventory.mode == 3 || inventory.mode == 17) {
					inventory.entries = new int[usedSlots][2];
				} else {
					inventory.entries = new int[slotLimit][2];
				}
				for (int j = 0; j < inventory.entries.length; j++) {
					inventory.entries[j][0] = slots[j].itemId;
					inventory.entries[j][1] = slots[j].count;
					if (slots[j].itemId > -1) {
						inventory.slotImages[j] = itemImage(slots[j].itemId);
					} else {
						inventory.slotImages[j] = null;
					}
				}
			}
			inventory.itemCount--;
			inventory.computePages();
			inventory.refreshSelected();
		}
		// Equipment indices after the removed slot drop by one, so they still point at the same
		// items.
		for (int j = 0; j < party[0].gearSlots.length; j++) {
			if (startIdx < party[0].gearSlots[j]) {
				party[0].gearSlots[j]--;
			}
		}
		for (int j = 0; j < party[1].gearSlots.length; j++) {
			if (startIdx < party[1].gearSlots[j]) {
				party[1].gearSlots[j]--;
			}
		}
		// A pickup refused by a full bag is retried now that a slot is free.
		if (retryPickup) {
			retryPickup = false;
			addItem(player.pickupId, player.pickupAmount);
			overlayScene.active = true;
		}
	}

	public void clearDropTables() {
		dropWeights = null;
		itemPrices = null;
		sellList1 = null;
		sellList0 = null;
		boxDropRates = null;
		dropCandidates = null;
	}

	public int rollEncounterCount() {
		// 70% of rolls give 0; the rest give 1 to 40.
		if (randomBelow(100) < 70)
			return 0;
		return randomBelow(40) + 1;
	}

	/**
	 * Weights are per mille and are summed in order. With weights 500 and 300, a roll of 650 gives
	 * index 1. A roll beyond the total gives -1, meaning no drop.
	 */
	public int rollDropIndex() {
		int roll = randomBelow(1000);
		int sum = 0;
		for (int i = 0; i < dropWeights.length; i++) {
			sum += dropWeights[i];
			if (roll < sum)
				return i;
		}
		return -1;
	}

	/**
	 * Drops only when the price is at most mapLevel times a random value from 1000 to 50000 in
	 * stage 1, or from 1000 to 10000 in other stages.
	 */
	public boolean canSell(int itemId) {
		return stage == 1
				&& itemPrices[itemId] <= mapLevel * randomRange(1000, 50000)
				|| stage != 1
				&& itemPrices[itemId] <= mapLevel * randomRange(1000, 10000);
	}

	/**
	 * The rolled index picks the drop source. Indices 0 and 1 use the first or second half of
	 * sellList1, falling back to an item from 188 to 194 or to item 108 when canSell refuses.
	 * Index 5 picks a box item from 225 up, and index 6 gives -1.
	 */
	public int rollSellItem() {
		int itemId;
		switch (rollDropIndex()) {
		case 0:
			itemId = sellList1[randomBelow(sellList1.length / 2)];
			if (canSell(itemId)) {
				return itemId;
			}
			if (randomBelow(2) == 0) {
				return randomRange(188, 194);
			}
			return 108;
		case 1:
			itemId = sellList1[randomRange(sellList1.length / 2, sellList1.length - 1)];
			if (canSell(itemId)) {
				return itemId;
			}
			if (randomBelow(2) == 0) {
				return randomRange(188, 194);
			}
			return 108;
		case 2:
			return dropCandidates[randomBelow(dropCandidates.length)];
		case 3:
			return randomRange(109, 144);
		case 4:
			return randomRange(195, 198);
		case 5:
			return 225 + rollBoxIndex();
		default:
			return -1;
		}
	}

	/**
	 * Rates are percentages; a roll past their sum falls back to box 0.
	 */
	public int rollBoxIndex() {
		int roll = randomBelow(100);
		int sum = 0;
		for (int i = 0; i < boxDropRates.length; i++) {
			sum += boxDropRates[i];
			if (roll < sum)
				return i;
		}
		return 0;
	}

	/**
	 * Reloads every drop table for the current stage, WorldMap.mapZone and townRef, so those must
	 * be set first.
	 */
	public void loadDropTables() {
		itemPrices = readIntList("itemRate", false);
		dropWeights = new int[7];
		String[] tokens = readTsvResource("itemDropRate");
		for (int i = 0; i < 7; i++) {
			// The row index is stage multiplied by mapZone, so stage 1 in zone 3 reads tokens 21
			// to 27.
			dropWeights[i] = Integer.parseInt(tokens[stage * WorldMap.mapZone * 7 + i]);
		}
		sellList1 = new int[20];
		tokens = readTsvResource("itemSellList1");
		for (int i = 0; i < 20; i++) {
			sellList1[i] = Integer.parseInt(tokens[20 * (WorldMap.mapZone * 2 + townRef) + i]);
		}
		int[] temp = new int[8];
		int count = 0;
		tokens = readTsvResource("itemSellList0");
		for (int i = 0; i < 44; i++) {
			// Up to 8 ids below 108 are kept from the 44 columns of the row; a ninth overflows
			// temp and throws.
			if (!tokens[44 * (WorldMap.mapZone * 2 + townRef) + i].equals("")) {
				int val = Integer.parseInt(tokens[44 * (WorldMap.mapZone * 2 + townRef) + i]);
				if (val < 108) {
					temp[count] = val;
					count++;
				}
			}
		}
		sellList0 = new int[count];
		for (int i = 0; i < sellList0.length; i++) {
			sellList0[i] = temp[i];
		}
		boxDropRates = new int[6];
		tokens = readTsvResource("itemBoxDropRate");
		for (int i = 0; i < 6; i++) {
			boxDropRates[i] = Integer.parseInt(tokens[6 * WorldMap.mapZone + i]);
		}
		int cnt2 = 0;
		// Zone 2 allows (1 + 1) * 9 = 18 candidates, each from ids 145 to 186 and priced at or
		// below 3 * 2 * 10000 = 60000. More matches than that overflow the array.
		dropCandidates = new int[(WorldMap.mapZone / 2 + 1) * 9];
		for (int i = 0; i < 42; i++) {
			if (itemPrices[i + 145] <= (WorldMap.mapZone / 2 + 2) * (WorldMap.mapZone / 2 + 1) * 10000) {
				dropCandidates[cnt2] = i + 145;
				cnt2++;
			}
		}
		temp = null;
		tokens = null;
	}

	/**
	 * Returns true when the pickup is refused: the bag is full and the item cannot join an
	 * existing stack. It then shows pop-up 18 and marks the pickup for retry. Ids below 100 get a
	 * random amount.
	 */
	public boolean tryAddItem() {
		if (player.pickupId < 100 && usedSlots == slotLimit
				|| player.pickupId >= 100 && getItemCount(player.pickupId) == 0 && usedSlots == slotLimit) {
			retryPickup = true;
			showPopUp(18);
			return true;
		}
		if (player.pickupId < 100) {
			player.pickupAmount = rollEncounterCount();
			addItem(player.pickupId, player.pickupAmount);
		} else {
			this.addOneItem(player.pickupId);
		}
		return false;
	}

	public void addOneItem(int itemId) {
		addItem(itemId, 1);
	}

	/**
	 * Ids below 100 always take a new slot. Higher ids join the first matching stack, since
	 * compaction keeps occupied slots ahead of empty ones. A stack that would pass 99 leaves the
	 * call with nothing added, and a full bag with no match adds nothing.
	 */
	public void addItem(int itemId, int amount) {
		int i = 0;
		for (; i < slotLimit; i++) {
			if (itemId < 100) {
				if (slots[i].itemId == -1) {
					slots[i].itemId = itemId;
					slots[i].count = amount;
					if (inventory != null
							&& (inventory.mode == 16 || inventory.mode == 4)) {
						// The new row goes at index usedSlots, which is only right while the
						// inventory lists slots in order.
						inventory.entries[usedSlots][0] = slots[i].itemId;
						inventory.entries[usedSlots][1] = slots[i].count;
						inventory.itemCount++;
						inventory.slotImages[usedSlots] = itemImage(slots[i].itemId);
					}
					usedSlots++;
					return;
				}
			} else if (slots[i].itemId == -1) {
				slots[i].itemId = itemId;
				slots[i].count = amount;
				if (inventory != null
						&& (inventory.mode == 16 || inventory.mode == 4)) {
					inventory.entries[usedSlots][0] = slots[i].itemId;
					inventory.entries[usedSlots][1] = slots[i].count;
					inventory.itemCount++;
					inventory.slotImages[usedSlots] = itemImage(slots[i].itemId);
				}
				usedSlots++;
				return;
			} else if (slots[i].itemId == itemId) {
				if (slots[i].count + amount <= 99) {
					slots[i].count += amount;
					if (inventory != null
							&& (inventory.mode == 16 || inventory.mode == 4)) {
						inventory.entries[i][0] = slots[i].itemId;
						inventory.entries[i][1] = slots[i].count;
					}
				}
				return;
			}
		}
	}

	/**
	 * Writes the main progress and settings, moves the temporary bank into the main record, copies
	 * each temporary partner record to its main store when auto-save is off, and finally writes
	 * the active partner.
	 */
	public void commitSave() {
		hasSaved = true;
		saveProgress(true);
		saveSettings();
		saveBank(true);
		if (!autoSaveEnabled) {
			try {
				for (int i = 0; i < 6; i++) {
					if (RecordStore.openRecordStore("save_DT" + i + ".txt", true).getNumRecords() > 0) {
						openRecord("save_DT" + i);
						byte[] buffer = new byte[byteIn.available()];
						dataIn.read(buffer, 0, buffer.length);
						dataIn.close();
						RecordStore store = RecordStore.openRecordStore("save_D" + i + ".txt", true);
						byteOut = new ByteArrayOutputStream();
						dataOut = new DataOutputStream(byteOut);
						dataOut.write(buffer, 0, buffer.length);
						if (store.getNumRecords() == 0) {
							store.addRecord(byteOut.toByteArray(), 0, byteOut.size());
						} else {
							store.setRecord(1, byteOut.toByteArray(), 0, byteOut.size());
						}
					}
				}
			} catch (Exception e) {
			}
		}
		saveDragon(true);
	}

	/**
	 * The field order must match readSettings.
	 */
	public void saveSettings() {
		byteOut = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(byteOut);
		try {
			dataOut.writeInt(volume);
			dataOut.writeInt(gameSpeed);
			dataOut.writeByte(toByte(soundEnabled));
			dataOut.writeByte(toByte(autoSaveEnabled));
			writeRecord("save_S");
		} catch (IOException e) {
		}
	}

	/**
	 * A missing record leaves dataIn null; the resulting exception is swallowed and the defaults
	 * stay.
	 */
	public void readSettings() {
		try {
			openRecord("save_S");
			volume = dataIn.readInt();
			gameSpeed = dataIn.readInt();
			soundEnabled = toBool(dataIn.readByte());
			autoSaveEnabled = toBool(dataIn.readByte());
			byteIn = null;
			dataIn = null;
		} catch (Exception e) {
		}
	}

	/**
	 * The field order here must match loadProgress exactly. Changing any array length (120 slots,
	 * 6 dragons, skill or equipment sizes) shifts every later field.
	 */
	public void saveProgress(boolean toMain) {
		byteOut = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(byteOut);
		try {
			dataOut.writeInt(stage);
			dataOut.writeInt(gold);
			dataOut.writeInt(skillPoints);
			dataOut.writeInt(score);
			dataOut.writeInt(activeDragon);
			dataOut.writeInt(usedSlots);
			dataOut.writeInt(WorldMap.currentMap);
			dataOut.writeInt(party[0].hp);
			dataOut.writeInt(party[0].mp);
			dataOut.writeInt(party[0].exp);
			dataOut.writeInt(party[0].level);
			dataOut.writeInt(party[0].bonusPoints);
			dataOut.writeInt(party[0].attackBonus);
			dataOut.writeInt(party[0].defenseBonus);
			dataOut.writeInt(party[0].selectedSkill);
			for (int i = 0; i < quickSlots.length; i++) {
				dataOut.writeInt(quickSlots[i]);
			}
			for (int i = 0; i < skillLevels.length; i++) {
				dataOut.writeInt(skillLevels[i]);
			}
			for (int i = 0; i < clock.length; i++) {
				dataOut.writeInt(clock[i]);
			}
			for (int i = 0; i < party[0].gearSlots.length; i++) {
				dataOut.writeInt(party[0].gearSlots[i]);
			}
			for (int i = 0; i < party[0].statBonus.length; i++) {
				dataOut.writeInt(party[0].statBonus[i]);
			}
			for (int i = 0; i < party[0].statBase.length; i++) {
				dataOut.writeInt(party[0].statBase[i]);
			}
			for (int i = 0; i < party[0].skillCap.length; i++) {
				dataOut.writeInt(party[0].skillCap[i]);
			}
			for (int i = 0; i < party[0].skillCost.length; i++) {
				dataOut.writeInt(party[0].skillCost[i]);
			}
			for (int i = 0; i < slots.length; i++) {
				dataOut.writeInt(slots[i].itemId);
				dataOut.writeInt(slots[i].count);
			}
			for (int i = 0; i < 6; i++) {
				dataOut.writeInt(dragonStates[i].kind);
				dataOut.writeInt(dragonStates[i].activity);
				dataOut.writeInt(dragonStates[i].activityTime);
				dataOut.writeInt(dragonStates[i].fedItem);
				dataOut.writeInt(dragonStates[i].breed);
				dataOut.writeInt(dragonStates[i].stars);
				for (int j = 0; j < dragonStates[i].age.length; j++) {
					dataOut.writeInt(dragonStates[i].age[j]);
				}
				for (int j = 0; j < dragonStates[i].stats.length; j++) {
					dataOut.writeInt(dragonStates[i].stats[j]);
				}
				for (int j = 0; j < dragonStates[i].doneToday.length; j++) {
					dataOut.writeInt(dragonStates[i].doneToday[j]);
				}
			}
			for (int i = 0; i < slotStages.length; i++) {
				dataOut.writeInt(slotStages[i]);
			}
			dataOut.writeInt(storyScheme.killCount);
			dataOut.writeInt(storyScheme.eventId);
			dataOut.writeInt(loadFlag);
			dataOut.writeByte(toByte(bankUsed));
			dataOut.writeByte(toByte(hasSaved));
			dataOut.writeByte(toByte(firstRun));
			for (int i = 0; i < slots.length; i++) {
				dataOut.writeByte(toByte(slots[i].equipped));
			}
			for (int i = 0; i < unlocked.length; i++) {
				dataOut.writeByte(toByte(unlocked[i]));
			}
			for (int i = 0; i < tutorialDone.length; i++) {
				dataOut.writeByte(tutorialDone[i]);
			}
			for (int i = 0; i < achievements.length; i++) {
				dataOut.writeByte(toByte(achievements[i]));
			}
			dataOut.writeByte(toByte(slotsFull));
			// true writes the main record "save", false the temporary "save_T" that
			// loadProgress(false) reads.
			if (toMain) {
				writeRecord("save");
			} else {
				writeRecord("save_T");
			}
		} catch (IOException e) {
		}
	}

	public void savePurchaseCount() {
		byteOut = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(byteOut);
		try {
			dataOut.writeInt(purchaseCount);
			writeRecord("save_C");
		} catch (IOException e) {
		}
	}

	public byte toByte(boolean value) {
		if (value) {
			return 1;
		}
		return 0;
	}

	public boolean toBool(byte value) {
		if (value == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Each store holds one record, id 1, overwritten on every save. The shared streams are set to
	 * null afterwards, so every writer must create fresh ones first.
	 */
	public void writeRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name + ".txt", true);
			dataOut.write(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
			if (store.getNumRecords() == 0) {
				store.addRecord(byteOut.toByteArray(), 0, byteOut.size());
			} else {
				store.setRecord(1, byteOut.toByteArray(), 0, byteOut.size());
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		byteOut = null;
		dataOut = null;
	}

	/**
	 * true copies the temporary bank record into the main one. false writes all 120 bank slots
	 * plus bankCount to the temporary record, and also to the main one when auto-save is on.
	 */
	public void saveBank(boolean copyTemporary) {
		try {
			if (copyTemporary) {
				if (RecordStore.openRecordStore("save_LT.txt", true).getNumRecords() > 0) {
					openRecord("save_LT");
					byte[] buffer = new byte[byteIn.available()];
					dataIn.read(buffer, 0, buffer.length);
					dataIn.close();
					RecordStore store = RecordStore.openRecordStore("save_L.txt", true);
					byteOut = new ByteArrayOutputStream();
					dataOut = new DataOutputStream(byteOut);
					dataOut.write(buffer, 0, buffer.length);
					if (store.getNumRecords() == 0) {
						store.addRecord(byteOut.toByteArray(), 0, byteOut.size());
					} else {
						store.setRecord(1, byteOut.toByteArray(), 0, byteOut.size());
					}
				}
			} else {
				byteOut = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(byteOut);
				for (int i = 0; i < bankSlots.length; i++) {
					dataOut.writeInt(bankSlots[i].itemId);
					dataOut.writeInt(bankSlots[i].count);
				}
				dataOut.writeInt(bankCount);
				bankUsed = true;
				RecordStore store = RecordStore.openRecordStore("save_LT.txt", true);
				dataOut.write(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
				if (store.getNumRecords() == 0) {
					store.addRecord(byteOut.toByteArray(), 0, byteOut.size());
				} else {
					store.setRecord(1, byteOut.toByteArray(), 0, byteOut.size());
				}
				if (autoSaveEnabled) {
					RecordStore mainStore = RecordStore.openRecordStore("save_L.txt", true);
					dataOut.write(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
					if (mainStore.getNumRecords() == 0) {
						mainStore.addRecord(byteOut.toByteArray(), 0, byteOut.size());
					} else {
						mainStore.setRecord(1, byteOut.toByteArray(), 0, byteOut.size());
					}
				}
				byteOut = null;
				dataOut = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The order matters: progress first, then settings, bag size and the partner of the
	 * activeDragon just loaded.
	 */
	public void loadAll() {
		loadProgress(true);
		readSettings();
		loadSlotLimit();
		loadDragon(true);
	}

	/**
	 * With auto-save on, a full save is made outside the tutorial. With it off, only the temporary
	 * records are written, and commitSave copies them later.
	 */
	public void autoSave() {
		if (autoSaveEnabled) {
			if (!tutorialMode) {
				commitSave();
			}
		} else {
			saveProgress(false);
			saveDragon(false);
		}
	}

	/**
	 * A missing record fails on the first read, before any field changes. A failure midway leaves
	 * the earlier fields already overwritten.
	 */
	public void loadProgress(boolean fromMain) {
		try {
			if (fromMain) {
				openRecord("save");
			} else {
				openRecord("save_T");
			}
			stage = dataIn.readInt();
			gold = dataIn.readInt();
			skillPoints = dataIn.readInt();
			score = dataIn.readInt();
			activeDragon = dataIn.readInt();
			usedSlots = dataIn.readInt();
			WorldMap.currentMap = dataIn.readInt();
			party[0].hp = dataIn.readInt();
			party[0].mp = dataIn.readInt();
			party[0].exp = dataIn.readInt();
			party[0].level = dataIn.readInt();
			party[0].bonusPoints = dataIn.readInt();
			party[0].attackBonus = dataIn.readInt();
			party[0].defenseBonus = dataIn.readInt();
			party[0].selectedSkill = dataIn.readInt();
			for (int i = 0; i < quickSlots.length; i++) {
				quickSlots[i] = dataIn.readInt();
			}
			for (int i = 0; i < skillLevels.length; i++) {
				skillLevels[i] = dataIn.readInt();
			}
			for (int i = 0; i < clock.length; i++) {
				clock[i] = dataIn.readInt();
			}
			for (int i = 0; i < party[0].gearSlots.length; i++) {
				party[0].gearSlots[i] = dataIn.readInt();
			}
			for (int i = 0; i < party[0].statBonus.length; i++) {
				party[0].statBonus[i] = dataIn.readInt();
			}
			for (int i = 0; i < party[0].statBase.length; i++) {
				party[0].statBase[i] = dataIn.readInt();
			}
			for (int i = 0; i < party[0].skillCap.length; i++) {
				party[0].skillCap[i] = dataIn.readInt();
			}
			for (int i = 0; i < party[0].skillCost.length; i++) {
				party[0].skillCost[i] = dataIn.readInt();
			}
			for (int i = 0; i < slots.length; i++) {
				slots[i].itemId = dataIn.readInt();
				slots[i].count = dataIn.readInt();
			}
			for (int i = 0; i < dragonStates.length; i++) {
				dragonStates[i].kind = dataIn.readInt();
				dragonStates[i].activity = dataIn.readInt();
				dragonStates[i].activityTime = dataIn.readInt();
				dragonStates[i].fedItem = dataIn.readInt();
				dragonStates[i].breed = dataIn.readInt();
				dragonStates[i].stars = dataIn.readInt();
				for (int j = 0; j < dragonStates[i].age.length; j++) {
					dragonStates[i].age[j] = dataIn.readInt();
				}
				for (int j = 0; j < dragonStates[i].stats.length; j++) {
					dragonStates[i].stats[j] = dataIn.readInt();
					if (cheatMode) {
						dragonStates[i].stats[j] = 0;
						dragonStates[i].stats[3] = 100;
					}
				}
				for (int j = 0; j < dragonStates[i].doneToday.length; j++) {
					dragonStates[i].doneToday[j] = dataIn.readInt();
				}
			}
			for (int i = 0; i < slotStages.length; i++) {
				slotStages[i] = dataIn.readInt();
			}
			storyScheme.killCount = dataIn.readInt();
			storyScheme.eventId = dataIn.readInt();
			loadFlag = dataIn.readInt();
			bankUsed = toBool(dataIn.readByte());
			hasSaved = toBool(dataIn.readByte());
			firstRun = toBool(dataIn.readByte());
			for (int i = 0; i < slots.length; i++) {
				slots[i].equipped = toBool(dataIn.readByte());
			}
			for (int i = 0; i < unlocked.length; i++) {
				unlocked[i] = toBool(dataIn.readByte());
			}
			for (int i = 0; i < tutorialDone.length; i++) {
				tutorialDone[i] = dataIn.readByte();
			}
			for (int i = 0; i < achievements.length; i++) {
				achievements[i] = toBool(dataIn.readByte());
			}
			slotsFull = toBool(dataIn.readByte());
			byteIn = null;
			dataIn = null;
		} catch (Exception e) {
		}
	}

	public void loadSlotLimit() {
		try {
			if (RecordStore.openRecordStore("save_I.txt", true).getNumRecords() > 0) {
				openRecord("save_I");
				slotLimit = dataIn.readInt();
				byteIn = null;
				dataIn = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadPurchaseCount() {
		try {
			if (RecordStore.openRecordStore("save_C.txt", true).getNumRecords() > 0) {
				openRecord("save_C");
				purchaseCount = dataIn.readInt();
				byteIn = null;
				dataIn = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Points the shared byteIn and dataIn at record 1 of the store, or sets them to null when it
	 * is empty; callers read their fields straight from dataIn.
	 */
	public void openRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name + ".txt", true);
			if (store.getNumRecords() > 0) {
				byteIn = new ByteArrayInputStream(store.getRecord(1));
				dataIn = new DataInputStream(byteIn);
			} else {
				byteIn = null;
				dataIn = null;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The temporary record is used when it exists, unless bankReload and auto-save are both on.
	 * The bank is always rebuilt with 120 entries, left empty without data, and bankCount is
	 * raised to at least 60.
	 */
	public void loadBank() {
		try {
			if (RecordStore.openRecordStore("save_LT.txt", true).getNumRecords() != 0 && (!bankReload || !autoSaveEnabled)) {
				openRecord("save_LT");
			} else {
				openRecord("save_L");
			}
			bankSlots = new ScriptState[120];
			for (int i = 0; i < bankSlots.length; i++) {
				bankSlots[i] = new ScriptState();
				if (dataIn != null) {
					bankSlots[i].itemId = dataIn.readInt();
					bankSlots[i].count = dataIn.readInt();
				}
			}
			if (dataIn != null) {
				bankCount = dataIn.readInt();
			}
			if (bankCount < 60) {
				bankCount = 60;
			}
			byteIn = null;
			dataIn = null;
		} catch (Exception e) {
		}
	}

	public void checkSound() {
		if (soundEnabled) {
		}
	}

	/**
	 * Writes the partner's stats under activeDragon, always to the temporary store and also to the
	 * main one when toMain is true. The order must match loadDragon.
	 */
	public void saveDragon(boolean toMain) {
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			dataOut.writeInt(party[1].hp);
			dataOut.writeInt(party[1].mp);
			dataOut.writeInt(party[1].exp);
			dataOut.writeInt(party[1].level);
			dataOut.writeInt(party[1].baseHp);
			dataOut.writeInt(party[1].baseMp);
			dataOut.writeInt(party[1].baseAttack);
			dataOut.writeInt(party[1].baseDefense);
			dataOut.writeInt(party[1].bonusPoints);
			dataOut.writeInt(party[1].attackBonus);
			dataOut.writeInt(party[1].defenseBonus);
			dataOut.writeInt(party[1].selectedSkill);
			for (int i = 0; i < party[1].gearSlots.length; i++) {
				dataOut.writeInt(party[1].gearSlots[i]);
			}
			for (int i = 0; i < party[1].statBonus.length; i++) {
				dataOut.writeInt(party[1].statBonus[i]);
			}
			for (int i = 0; i < party[1].statBase.length; i++) {
				dataOut.writeInt(party[1].statBase[i]);
			}
			if (toMain) {
				RecordStore store = RecordStore.openRecordStore("save_D" + activeDragon + ".txt", true);
				dataOut.write(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
				if (store.getNumRecords() == 0) {
					store.addRecord(byteOut.toByteArray(), 0, byteOut.size());
				} else {
					store.setRecord(1, byteOut.toByteArray(), 0, byteOut.size());
				}
			}
			RecordStore store = RecordStore.openRecordStore("save_DT" + activeDragon + ".txt", true);
			dataOut.write(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
			if (store.getNumRecords() == 0) {
				store.addRecord(byteOut.toByteArray(), 0, byteOut.size());
			} else {
				store.setRecord(1, byteOut.toByteArray(), 0, byteOut.size());
			}
			byteOut = null;
			dataOut = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The temporary record is read only when fromMain is false and it is non-empty; every other
	 * case reads the main "save_D" record for activeDragon.
	 */
	public void loadDragon(boolean fromMain) {
		try {
			RecordStore store = RecordStore.openRecordStore("save_DT" + activeDragon + ".txt", true);
			RecordStore source;
			if (!fromMain && store.getNumRecords() != 0) {
				source = RecordStore.openRecordStore("save_DT" + activeDragon + ".txt", true);
			} else {
				source = RecordStore.openRecordStore("save_D" + activeDragon + ".txt", true);
			}
			if (source.getNumRecords() > 0) {
				byteIn = new ByteArrayInputStream(source.getRecord(1));
				dataIn = new DataInputStream(byteIn);
				party[1].hp = dataIn.readInt();
				party[1].mp = dataIn.readInt();
				party[1].exp = dataIn.readInt();
				party[1].level = dataIn.readInt();
				party[1].baseHp = dataIn.readInt();
				party[1].baseMp = dataIn.readInt();
				party[1].baseAttack = dataIn.readInt();
				if (cheatMode) {
					party[1].baseAttack = 1000;
				}
				party[1].baseDefense = dataIn.readInt();
				party[1].bonusPoints = dataIn.readInt();
				party[1].attackBonus = dataIn.readInt();
				party[1].defenseBonus = dataIn.readInt();
				party[1].selectedSkill = dataIn.readInt();
				for (int i = 0; i < party[1].gearSlots.length; i++) {
					party[1].gearSlots[i] = dataIn.readInt();
				}
				for (int i = 0; i < party[1].statBonus.length; i++) {
					party[1].statBonus[i] = dataIn.readInt();
				}
				for (int i = 0; i < party[1].statBase.length; i++) {
					party[1].statBase[i] = dataIn.readInt();
				}
				byteIn = null;
				dataIn = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int randomRange(int min, int max) {
		// Inclusive range: randomRange(188, 194) takes the remainder mod 7, which lies in -6 to 6,
		// then its absolute value, 0 to 6, plus 188.
		return Math.abs(rng.nextInt() % (max - min + 1)) + min;
	}

	public static int randomBelow(int bound) {
		// Gives 0 to bound - 1.
		return randomRange(0, bound - 1);
	}

	/**
	 * Clears each entry and returns null for the caller to store.
	 */
	public static Image[] releaseImages(Image[] images) {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
			images = null;
		}
		return images;
	}

	public static String[] releaseStrings(String[] values) {
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				values[i] = null;
			}
			values = null;
		}
		return values;
	}

	public static Image itemImage(int itemId) {
		// Pads ids to three digits: 7 gives item007 and 45 gives item045.
		if (itemId < 10) {
			return loadImage("item/item00" + itemId);
		}
		if (itemId < 100) {
			return loadImage("item/item0" + itemId);
		}
		return loadImage("item/item" + itemId);
	}

	public static Image loadImage(String name) {
		Image image = null;
		try {
			// Returns null if the image is missing or unreadable.
			image = Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
		}
		return image;
	}

	// Sheet format: image count, then one big-endian 16-bit length per image, then the PNG data
	public static Image[] loadImageSheet(String name) {
		Image[] images = null;
		try {
			byte[] bytes = readResource(instance, "/images/" + name + ".dat");
			byte count = bytes[0];
			// Lengths are read as signed shorts, so an entry over 32767 bytes would turn negative.
			// Any failure returns null.
			short[] sizes = new short[count];
			int offset = 1;
			for (int i = count - 1; i >= 0; i--) {
				sizes[count - 1 - i] = (short) ((bytes[offset++] & 0xff) << 8 | bytes[offset++] & 0xff);
			}
			images = new Image[sizes.length];
			for (int i = 0; i < count; i++) {
				images[i] = Image.createImage(bytes, offset, sizes[i]);
				offset += sizes[i];
			}
		} catch (Exception e) {
		}
		return images;
	}

	public static byte[] readResource(Object owner, String path) {
		byte[] bytes = null;
		try {
			// The size comes from available() and is read with a single read call; during the
			// splash the stream is null and the result is null.
			InputStream stream = openResource(owner.getClass(), path);
			bytes = new byte[stream.available()];
			stream.read(bytes, 0, bytes.length);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	public static boolean intersects(Rect first, Rect second) {
		// The comparisons are strict, so rectangles that only touch do not count: first at x 0
		// width 10 and second at x 10 give false.
		if (second.x + second.width > first.x && second.x < first.x + first.width
				&& second.y + second.height > first.y && second.y < first.y + first.height) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the digit count minus one: 579 gives 2, and 0 to 9 give 0.
	 */
	public static int digitCount(int value) {
		int count = 0;
		if (value < 10) {
			return 0;
		}
		while (value > 0) {
			value /= 10;
			count++;
		}
		return count - 1;
	}

	/**
	 * Latin letters count 6 pixels and the listed digits and punctuation 8; anything else takes
	 * the width of a CJK glyph plus 1. "Lv 10" measures 12 + 8 + 16 = 36.
	 */
	public static int textWidth(String text) {
		int width = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) >= 'a' && text.charAt(i) <= 'z' || text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') {
				width += 6;
			} else {
				switch (text.charAt(i)) {
				case ' ':
				case '!':
				case '%':
				case '(':
				case ')':
				case '+':
				case ',':
				case '-':
				case '.':
				case '/':
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case ':':
				case '?':
				case '@':
				case '^':
				case '~':
					width += 8;
					break;
				default:
					width += TextWriter.font.charWidth('\u6211') + 1;
					break;
				}
			}
		}
		return width;
	}

	/**
	 * Each token ends at a tab, and any text after the last tab is dropped: "a\tb\tc" gives ["a",
	 * "b"]. Bytes are decoded with the default charset.
	 */
	public static String[] readTsvResource(String name) {
		byte[] bytes = null;
		String text = "";
		try {
			InputStream stream = openResource(instance.getClass(), "/" + name + ".dat");
			bytes = new byte[stream.available()];
			stream.read(bytes, 0, bytes.length);
			stream.close();
			text = new String(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int count = 0;
		for (int i = bytes.length - 1; i >= 0; i--) {
			if (bytes[i] == 9) {
				count++;
			}
		}
		String[] tokens = new String[count];
		int pos = 0;
		for (int i = 0; i < count; i++) {
			int start = pos;
			pos = text.indexOf(9, start);
			pos++;
			tokens[i] = text.substring(start, pos - 1);
		}
		return tokens;
	}

	// Skips the 3-byte UTF-8 mark and splits on CRLF line ends
	public static String[] readLinesResource(String name) {
		byte[] bytes = null;
		String text = "";
		try {
			InputStream stream = openResource(instance.getClass(), "/" + name + ".dat");
			System.out.println("===loaddat===/" + name + ".dat");
			stream.skip(3L);
			bytes = new byte[stream.available()];
			stream.read(bytes, 0, bytes.length);
			stream.close();
			text = new String(bytes, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		int count = 0;
		for (int i = bytes.length - 1; i >= 0; i--) {
			if (bytes[i] == 10) {
				count++;
			}
		}
		String[] lines = new String[count];
		int pos = 0;
		for (int i = 0; i < count; i++) {
			int start = pos;
			pos = text.indexOf(10, start);
			pos++;
			// Cutting two chars before each newline removes the CR; a last line without a newline
			// is dropped.
			lines[i] = text.substring(start, pos - 2);
		}
		return lines;
	}

	/**
	 * Skill types are 0 to 13; any other type costs 0.
	 */
	public int baseCost(int type) {
		switch (type) {
		case 0:
			return 4;
		case 1:
			return 2;
		case 2:
			return 6;
		case 3:
			return 8;
		case 4:
			return 14;
		case 5:
			return 12;
		case 6:
			return 16;
		case 7:
			return 18;
		case 8:
			return 24;
		case 9:
			return 22;
		case 10:
			return 26;
		case 11:
			return 28;
		case 12:
			return 30;
		case 13:
			return 35;
		default:
			return 0;
		}
	}

	public int skillCost(int type, int level) {
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
			// (4L² + 395) / 399 is 1 for levels 1 to 10 and 2 from level 11, since 4 * 121 + 395 =
			// 879. Higher tiers add 1 to 3.
			return (level * level * 4 + 395) / 399;
		case 4:
		case 5:
		case 6:
		case 7:
			return (level * level * 4 + 395) / 399 + 1;
		case 8:
		case 9:
		case 10:
		case 11:
			return (level * level * 4 + 395) / 399 + 2;
		case 12:
		case 13:
			return (level * level * 4 + 395) / 399 + 3;
		default:
			return 0;
		}
	}

	public int skillRate(int type, int level) {
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
			// Types 0 to 3 start at 50 and gain 10 per level; type 7 starts at 200 and loses 5 per
			// level.
			return 50 + (level - 1) * 10;
		case 4:
		case 5:
		case 6:
			return 25;
		case 7:
			return 200 - (level - 1) * 5;
		case 8:
		case 9:
		case 10:
		case 11:
			return 100;
		case 12:
		case 13:
			return 200 + (level - 1) * 10;
		default:
			return 0;
		}
	}

	public int currentSkillPower() {
		return skillPower(player.world.drawMode, skillLevels[player.world.drawMode]);
	}

	public int skillPower(int type, int level) {
		switch (type) {
		case 0:
		case 1:
		case 2:
			// The bonus is the base / 100, in integer division, times (stat 2 / 2 + 1), so bases
			// below 100 get none. Type 0 at level 7 has base 100; with stat 2 at 20 this gives 100
			// + 1 * 11 = 111. Type 7 has no power and returns 0.
			return 10 + (level - 1) * 15 + (10 + (level - 1) * 15) / 100 * (party[0].getStat(2) / 2 + 1);
		case 3:
			return level * 50;
		case 4:
		case 5:
		case 6:
			return 50 + (level - 1) * 24 + (50 + (level - 1) * 24) / 100 * (party[0].getStat(2) / 2 + 1);
		case 8:
		case 9:
		case 10:
		case 11:
			return 50 + (level - 1) * 24 + (50 + (level - 1) * 24) / 100 * (party[0].getStat(2) / 2 + 1);
		case 12:
			return 200 + (level - 1) * 42 + (200 + (level - 1) * 42) / 100 * (party[0].getStat(2) / 2 + 1);
		case 13:
			return 20 + (level - 1) * 2;
		default:
			return 0;
		}
	}

	public int currentSkillDuration() {
		return skillDuration(player.world.drawMode, skillLevels[player.world.drawMode]);
	}

	public int skillDuration(int type, int level) {
		switch (type) {
		case 0:
		case 1:
		case 2:
			// Only types 0 to 2, 7 and 13 have a duration; type 13 scales with the full level
			// rather than level - 1.
			return 200 + (level - 1) * 37;
		case 7:
			return 100 + (level - 1) * 21;
		case 13:
			return 200 + level * 37;
		default:
			return 0;
		}
	}

	public void exchangeItems() {
		// Converts every unit of item 187 into the same number of item 216.
		int count = getItemCount(187);
		if (count > 0) {
			removeItem(187, count);
			addItem(216, count);
		}
	}

	/**
	 * Applies only on the event's map when condition 2 is absent. If the requirements are met away
	 * from the start map, stage becomes 1, the scenario may play, and the scene moves to the world
	 * map, a castle or a battle by target id. Otherwise the game saves and the previous target is
	 * restored.
	 */
	public void checkEventMap() {
		if (currentMapId == storyScheme.eventConditions[0] && !storyScheme.hasCondition(2)) {
			savedMap = nextMapId;
			nextMapId = storyScheme.eventConditions[0];
			if (storyScheme.meetsAllRequirements() && !storyScheme.isAtStartMap()) {
				stage = 1;
				bossDefeated = false;
				if (storyScheme.hasCondition(1)) {
					storyScheme.playScenario();
				}
				if (nextMapId == 0) {
					scene.setState(10);
				} else if (nextMapId >= 399) {
					scene.setState(3);
				} else {
					scene.setState(5);
				}
			} else {
				autoSave();
				nextMapId = savedMap;
			}
		} else {
			autoSave();
		}
	}

	/**
	 * Copies the live player back into the character in play and recomputes attack and defense
	 * from it.
	 */
	public static void syncStageStats() {
		party[WorldMap.mapStage].hp = player.health;
		party[WorldMap.mapStage].mp = player.mana;
		party[WorldMap.mapStage].exp = player.experience;
		party[WorldMap.mapStage].level = player.level;
		player.world.attack = party[WorldMap.mapStage].getAttack();
		player.world.defense = party[WorldMap.mapStage].getDefense();
	}

	/**
	 * Pushes the stored character into the live player; in the nurture stage it only flags a
	 * refresh.
	 */
	public void applySlotStats() {
		if (stage == 5) {
			DragonNurtureScreen.partnerStatsChanged = true;
		} else if (stage != 4 && currentMapId > 0) {
			player.experience = party[WorldMap.mapStage].exp;
			player.setLevel(party[WorldMap.mapStage].level);
			player.setHealth(party[WorldMap.mapStage].hp);
			player.setMana(party[WorldMap.mapStage].mp);
		}
	}

	public int getProductCode() {
		// Zones 2 and 5, and any unlisted zone, fall to the default 105.
		switch (WorldMap.mapZone) {
		case 0:
			return 101;
		case 1:
			return 102;
		default:
			return 105;
		case 3:
			return 103;
		case 4:
			return 104;
		case 6:
			return 106;
		}
	}

	/**
	 * Bands of 50 days. Days 237 to 241 count as area 0, and other days up to 401 fall to 0. From
	 * 402 on, the area is (currentMapId - 402) / 2, so 404 gives 1.
	 */
	public int getAreaIndex(int mapIndex) {
		if (mapIndex > 0 && mapIndex <= 50)
			return 0;
		if (mapIndex >= 237 && mapIndex <= 241)
			return 0;
		if (mapIndex > 50 && mapIndex <= 100)
			return 1;
		if (mapIndex > 100 && mapIndex <= 150)
			return 2;
		if (mapIndex > 150 && mapIndex <= 200)
			return 3;
		if (mapIndex > 200 && mapIndex <= 250)
			return 4;
		if (mapIndex > 250 && mapIndex <= 300)
			return 5;
		if (mapIndex > 300 && mapIndex <= 350)
			return 6;
		return mapIndex < 402 ? 0 : (mapIndex - 402) / 2;
	}

	/**
	 * The mapTown token at the cursor map (ids above 400 drop by 50) is a 1-based town number.
	 * Each zone then adds it to a base map id: zone 3 with token 2 gives 408 + 1 = 409.
	 */
	public void loadTownIndex() {
		String[] tokens = readTsvResource("mapTown");
		int mapIdx = WorldMap.cursorMap;
		if (mapIdx > 400)
			mapIdx -= 50;
		int townIdx = Integer.parseInt(tokens[mapIdx]) - 1;
		townRef = townIdx;
		switch (WorldMap.mapZone) {
		default:
			if (townIdx == 0) {
				townMapId = 401;
			} else {
				townMapId = 403;
			}
			break;
		case 1:
			townMapId = 404 + townIdx;
			break;
		case 2:
			townMapId = 406 + townIdx;
			break;
		case 3:
			townMapId = 408 + townIdx;
			break;
		case 4:
			townMapId = 410 + townIdx;
			break;
		case 5:
			townMapId = 412 + townIdx;
			break;
		case 6:
			townMapId = 414 + townIdx;
			break;
		}
		tokens = null;
	}

	/**
	 * Carries each unit at most once per call, which is enough because it is called once per game
	 * minute. A new day clears every dragon's doneToday flags. Day 31 of month 12 at 23:59 plus
	 * one minute becomes day 1 of month 1 of the next year.
	 */
	public void advanceClock() {
		if (clock[0] >= 60) {
			clock[0] %= 60;
			clock[1]++;
		}
		if (clock[1] >= 24) {
			for (int i = 0; i < dragonStates.length; i++) {
				for (int j = 0; j < dragonStates[i].doneToday.length; j++) {
					if (dragonStates[i].doneToday[j] >= 1) {
						dragonStates[i].doneToday[j] = 0;
					}
				}
			}
			clock[1] %= 24;
			clock[2]++;
		}
		if (clock[2] > daysInMonth[clock[3] - 1]) {
			clock[2] = 1;
			clock[3]++;
		}
		if (clock[3] > 12) {
			clock[3] = 1;
			clock[4]++;
		}
	}

	/**
	 * Reads only the first byte of record 1; any failure leaves saveFlag unchanged.
	 */
	public void loadSettings() {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore("DragoniaWap", true);
			if (store.getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				saveFlag[0] = dis.readByte();
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Draws a fixed 240×320 page chosen by menuState, in a small bold proportional font (face 32,
	 * style 1, size 8). Pages 0 to 3 each act on soft keys -6 and -7, and page 4 has no key
	 * handling. Clearing lastKey at the end makes each press act only once.
	 */
	public void drawPayPanel(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(255, 255, 255);
		payFont = Font.getFont(32, 1, 8);
		g.setFont(payFont);
		switch (menuState) {
		case 0: {
				if (payImages[0] == null)
					try {
						payImages[0] = Image.createImage("/laixiu/ji_1.png");
					} catch (Exception e) {
					}
				g.drawImage(payImages[0], 0, 0, 0);
				g.setColor(0);
				g.drawString(labels[7], 72, 116, Graphics.BASELINE | Graphics.RIGHT);

				// On page 0, -6 starts a PreloadThread and -7 closes the panel.
				if (lastKey == -6) {
					new PreloadThread(this);
					lastKey = 0;
					payImages[0] = null;
				} else if (lastKey == -7) {
					menuState = 0;
					lastKey = 0;
					payImages[0] = null;
					payPanelOpen = false;
				}
				break;
			}
		case 1:
			if (payImages[1] == null) {
				try {
					payImages[3] = null;
					payImages[1] = Image.createImage("/laixiu/ji_2.png");
				} catch (Exception e) {
				}
			}
			g.drawImage(payImages[1], 0, 0, 0);
			g.setColor(0);
			// On page 1, -6 closes the panel and -7 shuts the application down and opens a web
			// page.
			if (lastKey == -6) {
				payPanelOpen = false;
				lastKey = 0;
				payImages[1] = null;
			} else if (lastKey == -7) {
				try {
					app.destroyApp(true);
					((MIDlet) app).platformRequest("http://games.example");
				} catch (Exception e) {
				}
				lastKey = 0;
			}
			break;
		case 3:
			if (payImages[2] == null) {
				try {
					payImages[3] = null;
					payImages[2] = Image.createImage("/laixiu/ji_3.png");
				} catch (Exception e) {
				}
			}
			g.drawImage(payImages[2], 0, 0, 0);
			if (lastKey == -6) {
				menuState = 0;
				payImages[2] = null;
			} else if (lastKey == -7) {
				try {
					app.destroyApp(true);
					((MIDlet) app).platformRequest("http://games.example");
				} catch (Exception e) {
				}
				lastKey = 0;
			}
			break;
		case 4:
			if (payImages[3] == null) {
				try {
					payImages[3] = Image.createImage("/laixiu/ji_4.png");
				} catch (Exception e) {
				}
			}
			g.drawImage(payImages[3], 0, 0, 0);
			break;
		}
		lastKey = 0;
	}

	public void loadPayConfig() {
		labels = readPayConfig();
		payPanelOpen = true;
	}

	public String extractPrice(String s) {
		String result = "";
		// Returns everything after the first "price=", or the whole string when the marker is
		// absent.
		int start = s.indexOf("price=");
		if (start == -1)
			return s;
		return s.substring(start + 6, s.length());
	}

	/**
	 * Each line ends at '\n' and loses the char before it, which removes a CR. Slot 7 is then set
	 * to the price text. Any failure is printed and the partly filled array is returned.
	 */
	public String[] readPayConfig() {
		String[] configs = new String[8];
		int len = 0;
		int prev = 0;
		try {
			InputStream in = openResource(this.getClass(), "/laixiu/pay.cfg");
			byte[] ret = new byte[in.available()];
			in.read(ret);
			String lines = new String(ret);
			int configIndex = 0;
			for (int i = 0; i < lines.length(); i++) {
				if (lines.charAt(i) == '\n') {
					len++;
					configs[configIndex++] = lines.substring(prev, i - 1);
					prev = i + 1;
				}
			}
			configs[7] = extractPrice(lines);
			in.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return configs;
	}

	public void addCoins(int amount) {
		// Adds only while gold is under 2,100,000,000 and then caps it there: 2,099,999,000 plus
		// 5000 ends at 2,100,000,000.
		if (gold < 2100000000) {
			gold += amount;
		}
		if (gold > 2100000000) {
			gold = 2100000000;
		}
	}
}
