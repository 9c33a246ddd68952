/*
 * Drives a fresh game from the harness through the logo, title and main menu by frames and key
 * codes, then checks menu state, pop-ups, settings and the record store. Each test starts from a
 * new canvas made in startGame. Tests that check what outlives a run write records with commitSave
 * or by leaving settings, then call GameHarness.restart and reassign game, so later reads go to
 * the new canvas. The menu() and choose() helpers are only valid while the scene is a MainMenu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** From the MIDlet to the main menu, and every main-menu job. */
public class StartTest {
	GameCanvas game;

	@Before
	public void startGame() throws Exception {
		game = GameHarness.start();
	}

	/**
	 * The cast fails once the scene has left the main menu, so call this only before a new game or
	 * continue takes over.
	 */
	MainMenu menu() { return (MainMenu) game.scene; }

	/** Logo, title, then the main menu as a player reaches it. */
	void toMenu() {
		// Thirty frames matches logoThenTitleThenMenu: one frame on the logo, fifteen to reach the
		// title and fourteen more before OK is taken.
		GameHarness.frames(30);
		GameHarness.key(-5);
		GameHarness.frames(6);
	}

	/** Moves the menu to an item with the arrows, letting each slide finish, then chooses it. */
	void choose(int item) {
		// Each step presses -4 and then waits ten frames, the slide time used in
		// logoThenTitleThenMenu, before selectedItem is read again.
		while (menu().selectedItem != item) {
			GameHarness.key(-4);
			GameHarness.frames(10);
		}
		GameHarness.key(-5);
		GameHarness.frame();
	}

	/**
	 * The game has ended once the bridge holds no context for the harness's MIDlet.
	 */
	boolean ended() { return MIDletBridge.getMIDletContext(GameHarness.midlet()) == null; }

	@Test
	public void logoThenTitleThenMenu() {
		GameHarness.frame();
		assertEquals(0, menu().screen);
		GameHarness.frames(15);
		assertEquals(1, menu().screen);
		assertEquals("title", GameCanvas.sound.currentTrack);
		GameHarness.frames(14);
		GameHarness.key(-5);
		GameHarness.frames(6);
		assertEquals(2, menu().screen);
		assertEquals("menu", GameCanvas.sound.currentTrack);
		// From item 0, one step left lands on item 5, the last one.
		GameHarness.key(-3);
		GameHarness.frames(10);
		assertEquals(5, menu().selectedItem);
		GameHarness.key(54);
		assertEquals(0, menu().selectedItem);
	}

	@Test
	public void newGameWithoutSaveGoesThroughPrologueToTheMap() throws Exception {
		toMenu();
		choose(0);
		GameHarness.key(-5);
		assertEquals(4, menu().screen);
		assertNotNull(GameHarness.records("save.txt")[0]);
		GameHarness.key(35);
		// Checked straight after '#', before any frame, while the loading screen still shows.
		assertTrue(game.loadingScene); // the loading screen, with a tip, between scenes
		assertNotNull(game.tipText);
		GameHarness.frames(3);
		assertEquals(10, game.mode);
		assertTrue(game.scene instanceof WorldMap);
		assertEquals(402, WorldMap.currentMap);
	}

	@Test
	public void newGameWithSaveAsksAndStartsOver() throws Exception {
		GameHarness.frame();
		game.gold = 500;
		// The save is written before the menu is reached, so New game finds it and asks first.
		game.commitSave();
		toMenu();
		choose(0);
		GameHarness.key(-3);
		GameHarness.frames(10);
		GameHarness.key(-5);
		assertEquals(13, game.popUpId);
		GameHarness.key(-5); // the question starts on "no"
		GameHarness.frame();
		// Refusing returns to screen 3 instead of starting over.
		assertEquals(3, menu().screen);
		GameHarness.key(-5);
		GameHarness.key(-3); // yes
		GameHarness.key(-5);
		GameHarness.frame();
		assertEquals(4, menu().screen);
		assertEquals(0, GameCanvas.gold);
		for (int i = 0; i < 400 && game.mode == 0; i++) GameHarness.frame();
		assertEquals(10, game.mode);
	}

	@Test
	public void continueLoadsTheSaveOrOffersANewGame() throws Exception {
		toMenu();
		choose(0);
		GameHarness.key(-3);
		GameHarness.frames(10);
		GameHarness.key(-5);
		assertEquals(14, game.popUpId);
		GameHarness.key(-7);
		GameHarness.frame();

		GameCanvas.gold = 777;
		game.commitSave();
		// Gold is cleared before the restart, so the 777 checked after Continue can only come from
		// the save.
		GameCanvas.gold = 0;
		game = GameHarness.restart();
		toMenu();
		choose(0);
		// With a save present, the option starts on 1, so OK here loads it.
		assertEquals(1, menu().optionIndex);
		GameHarness.key(-5);
		GameHarness.frames(3);
		assertEquals(10, game.mode);
		assertEquals(777, GameCanvas.gold);
	}

	@Test
	public void aSaveWithAutosaveOffKeepsTheTemporaryBankAndDragonRecords() throws Exception {
		GameHarness.frame();
		game.autoSaveEnabled = false; // autosave off: the bank and dragon 3 are kept in the temporary records
		game.loadBank();
		game.bankSlots[0].itemId = 100;
		game.bankSlots[0].count = 2;
		game.saveBank(false);
		game.activeDragon = 3;
		GameCanvas.party[1].hp = 42;
		game.saveDragon(false);
		game.activeDragon = 0;
		game.commitSave();
		DataInputStream bank = new DataInputStream(new ByteArrayInputStream(GameHarness.records("save_L.txt")[0]));
		// The bank record starts with the item id and then its count, each an int.
		assertEquals(100, bank.readInt());
		assertEquals(2, bank.readInt());
		assertEquals(42, new DataInputStream(new ByteArrayInputStream(GameHarness.records("save_D3.txt")[0])).readInt());
	}

	@Test
	public void helpTopicsAndPages() {
		toMenu();
		choose(1);
		assertTrue(menu().helpVisible);
		GameHarness.key(-2);
		assertEquals(1, menu().helpIndex);
		// From topic 1, two presses up pass 0 and wrap to 8.
		GameHarness.key(-1);
		GameHarness.key(-1);
		assertEquals(8, menu().helpIndex);
		GameHarness.key(-5);
		GameHarness.key(-4);
		assertEquals(1, menu().pageIndex);
		// The first back press leaves the open topic and the second closes help.
		GameHarness.key(-7);
		GameHarness.key(-7);
		assertFalse(menu().helpVisible);
	}

	@Test
	public void settingsAreSavedAndReadAtTheNextStart() throws Exception {
		toMenu();
		choose(2);
		GameHarness.key(-4); // volume 2 -> 3
		GameHarness.key(-2);
		GameHarness.key(-3); // speed 2 -> 1
		GameHarness.key(-2);
		GameHarness.key(-4); // sound off
		GameHarness.key(-2);
		GameHarness.key(-4); // autosave off
		assertEquals(3, GameCanvas.sound.volumeLevel);
		GameHarness.key(-7);
		assertFalse(menu().settingsVisible);

		game = GameHarness.restart();
		GameHarness.frame();
		// Each value set in the menu is read back from the records at start.
		assertEquals(3, game.volume);
		assertEquals(1, game.gameSpeed);
		assertFalse(game.soundEnabled);
		assertFalse(game.autoSaveEnabled);
		assertEquals(3, GameCanvas.sound.volumeLevel);
	}

	@Test
	public void aboutPageClosesWithOk() {
		toMenu();
		choose(3);
		assertTrue(menu().creditsVisible);
		GameHarness.key(-7);
		assertFalse(menu().creditsVisible);
	}

	@Test
	public void moreGamesEndsTheMidlet() {
		toMenu();
		choose(4);
		assertTrue(ended());
	}

	@Test
	public void exitAsksThenEnds() {
		toMenu();
		choose(5);
		assertEquals(98, game.popUpId);
		GameHarness.key(-5);
		GameHarness.frame();
		assertTrue(ended());
	}

	@Test
	public void popUpsTakeTextAndFlagsFromTheirId() {
		toMenu();
		game.showPopUp(113);
		assertEquals(GameCanvas.readLinesResource("popUp")[112], game.popUp.text);
		assertTrue(game.popUp.okOnly);
		GameHarness.key(-5);
		GameHarness.frame();
		assertFalse(game.popUpOpen);

		game.showPopUp(118);
		// Pop-up 118 stays open after OK and closes on its own within the frame budget.
		GameHarness.key(-5);
		assertTrue(game.popUpOpen);
		for (int i = 0; i < 1002 && game.popUpOpen; i++) GameHarness.frame();
		assertFalse(game.popUpOpen);
	}
}
