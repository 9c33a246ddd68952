import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** Dragon nurture (mode 9) and the game clock that ages and tends the dragons. */
public class NurtureTest {
	GameCanvas g;
	DragonNurtureScreen n;
	CharacterStats[] h;

	/** New game to the world map, the first stage played (story past event 0), the farm opened. */
	void toWorldMap(boolean starterHatched) throws Exception {
		g = GameHarness.start();
		GameHarness.frames(20);
		for (int i = 0; i < 10 && ((MainMenu) g.scene).screen < 4; i++) { GameHarness.key(-5); GameHarness.frames(20); }
		GameHarness.key(35); // skips the prologue
		settle(10);
		g.storyScheme.eventId = 1; g.storyScheme.loadEvent();
		g.tutorialDone[0] = g.tutorialDone[5] = 1;
		h = GameCanvas.dragonStates;
		if (starterHatched) h[0] = new CharacterStats(0, 0);
		while (g.popUpOpen) GameHarness.key(-5);
	}

	void settle(int mode) {
		for (int i = 0; i < 300 && (g.mode != mode || g.loadingScene); i++) GameHarness.frame();
		assertEquals(mode, g.mode);
		GameHarness.frames(2);
	}

	/** World map node menu, entry 1; a hatched starter is welcomed with pop-up 62. */
	void enterNurture() {
		keys(-5, -2, -5);
		settle(9);
		n = (DragonNurtureScreen) g.scene;
		if (g.popUpId == 62) ok(62);
	}

	/** In-game menu, system tab, first entry: pop-up 91, yes. */
	void leaveNurture() {
		GameHarness.key(-6);
		while (g.overlayScene.menuTab != 4) GameHarness.key(-4);
		keys(-5, -5);
		ok(91);
		settle(10);
	}

	void keys(int... codes) { for (int c : codes) GameHarness.key(c); }

	/** Confirms the open pop-up; the screen takes keys again one frame after it closes. */
	void ok(int popUp) {
		assertEquals(popUp, g.popUpId);
		GameHarness.key(-5);
		GameHarness.frame();
	}

	void awaitPopUp(int popUp, int maxFrames) {
		for (int i = 0; i < maxFrames && g.popUpId != popUp; i++) GameHarness.frame();
		ok(popUp);
	}

	void select(int slot) { while (n.selectedDragon != slot) GameHarness.key(-4); }

	/** Training room of the selected idle dragon, tab 0..3: training, feed, care, rest. */
	void trainingRoom(int tab) {
		keys(-5, -5);
		assertEquals(3, DragonNurtureScreen.screenMode);
		for (int i = 0; i < tab; i++) GameHarness.key(-4);
	}

	/** Feeds the selected dragon the only food in the bag; the meal ends through the clock. */
	void feed(int popUp) {
		trainingRoom(1);
		keys(-5, -5);
		ok(popUp);
		assertEquals(1, h[n.selectedDragon].activity);
		awaitPopUp(74, 80);
	}

	/** Places the only egg in the bag in the empty slot. */
	void placeEgg(int slot) {
		select(slot);
		keys(-5, -5);
		ok(37);
		ok(58);
	}

	static void fixRandom(final int value) {
		GameCanvas.rng = new Random() { public int nextInt() { return value; } };
	}

	@Test
	public void eggPlacedAgesThreeDaysAndHatches() throws Exception {
		toWorldMap(false);
		enterNurture();
		g.addItem(197, 1);
		select(2);
		keys(-5, 35, -7); // egg picker; its item detail opens and closes
		assertFalse(g.inventory.detailOpen);
		GameHarness.key(-7);
		placeEgg(2);
		assertEquals(1, h[2].kind);
		assertEquals(2, h[2].breed);
		assertEquals(0, g.getItemCount(197));
		h[2].age = new int[] {59, 23, 2, 0, 0}; // three days less one minute on the farm
		h[2].stars = 2; // stars gathered earlier
		awaitPopUp(60, 30);
		assertEquals(2, h[2].kind);
		assertEquals(90, n.dragons[2].baseHp); // item 197: 90, 100, 11, 3
		assertEquals(4, n.dragons[2].bonusPoints); // stars 0 and 1 give 2 each
		assertEquals(n.dragons[2].getMaxHp(), n.dragons[2].hp);
	}

	@Test
	public void starUpSucceedsOrFailsByTheItem() throws Exception {
		toWorldMap(false);
		enterNurture();
		g.addItem(199, 2); g.addItem(200, 1);
		// roll, picker cell (199, 200), pop-up, slot kind, stars
		int[][] tries = { {0, 0, 65, 1, 1}, {99, 1, 64, 1, 1}, {99, 0, 63, 0, 0} };
		for (int[] t : tries) {
			fixRandom(t[0]);
			keys(-5, -5); // egg menu, star-up
			for (int i = 0; i < t[1]; i++) GameHarness.key(-4);
			GameHarness.key(-5);
			ok(35);
			awaitPopUp(t[2], 20);
			assertEquals(t[3], h[0].kind);
			assertEquals(t[4], h[0].stars);
		}
		assertEquals(0, g.getItemCount(199) + g.getItemCount(200));
	}

	@Test
	public void dragonAndDeadMenus() throws Exception {
		toWorldMap(false);
		g.addItem(55, 0); // dragon gear worn by the starter partner
		GameCanvas.party[1].gearSlots[0] = 0;
		g.slots[0].equipped = true;
		h[2] = new CharacterStats(1, 0);
		h[2].stats[3] = 0; // died on an earlier trip
		enterNurture();
		g.addItem(196, 1); g.addItem(201, 1);
		placeEgg(1);
		keys(-5, -2, -5, -5); // egg menu, hatch now with item 201
		ok(34);
		awaitPopUp(60, 20);
		keys(-5, -2, -5); // dragon menu: make it the partner
		ok(81);
		assertEquals(1, g.activeDragon);
		assertEquals(120, GameCanvas.party[1].baseMp); // item 196: 100, 120, 9, 2
		assertFalse(g.slots[0].equipped);
		assertEquals(-1, n.dragons[0].gearSlots[0]);
		keys(-5, -2, -2, -5); // releasing the partner is refused
		ok(32);
		g.addItem(202, 1);
		select(2);
		keys(-5, -5, -5); // dead menu, revive with item 202
		ok(36);
		awaitPopUp(61, 20);
		assertEquals(100, h[2].stats[3]);
		assertEquals(0, g.getItemCount(202));
		keys(-5, -2, -2, -5); // dragon menu: release
		ok(39); // release
		ok(59);
		assertEquals(0, h[2].kind);
	}

	@Test
	public void staminaTrainingGivesExpAndAStatPoint() throws Exception {
		toWorldMap(true);
		enterNurture();
		trainingRoom(0);
		keys(-5, -4, -4, -4, -5);
		assertEquals(8, n.act);
		for (int i = 0; i < 600 && !n.resultShown; i++) GameHarness.key(-5);
		assertEquals(5, n.hits);
		assertEquals(5, n.dragons[0].exp);
		assertEquals(1, n.dragons[0].getStat(3));
		assertArrayEquals(new int[] {5, 55, 5, 100}, h[0].stats);
		assertEquals(2, h[0].age[1]); // two hours older
		GameHarness.frame();
		GameHarness.key(-5);
		assertEquals(1, n.act);
		GameHarness.key(-5);
		ok(47); // once a day
	}

	@Test
	public void feedingEndsThroughTheClockAnd203Evolves() throws Exception {
		toWorldMap(true);
		h[1] = new CharacterStats(3, 0);
		enterNurture();
		g.addItem(109, 1); // hunger -10
		feed(38);
		assertEquals(40, h[0].stats[1]);
		assertEquals(0, g.getItemCount(109));
		n.dragons[1].level = 3; // trained earlier
		g.addItem(203, 1);
		select(1);
		feed(45);
		assertEquals(3, h[1].kind);
		assertEquals(1, n.dragons[1].level);
		assertEquals(120, n.dragons[1].baseHp);
		assertEquals(120, n.dragons[1].hp);
	}

	@Test
	public void careGameLowersStressByTheDragonsWins() throws Exception {
		toWorldMap(true);
		enterNurture();
		h[0].stats[0] = 60;
		trainingRoom(2);
		fixRandom(0); // the dragon shows hand 0; the player answers 3 (hand 2) and loses
		keys(-5, -5);
		assertEquals(9, n.act);
		for (int i = 0; i < 1500 && n.act == 9; i++) {
			if (!n.waiting && !n.answered && n.phaseTimer >= 6 && n.phaseTimer < 66) GameHarness.key(51);
			else if (n.waiting && n.gameRound == 4) GameHarness.key(-5); // early presses must not skip the score
			else GameHarness.frame();
		}
		assertEquals(10, h[0].stats[0]); // five wins: -50
		GameHarness.key(-5);
		ok(47);
	}

	@Test
	public void restEndsThroughTheClockAndABusyDragonCanBeWoken() throws Exception {
		toWorldMap(true);
		enterNurture();
		h[0].stats[2] = 80;
		trainingRoom(3);
		keys(-5, -4, -5); // sleep 6 hours
		ok(44);
		assertEquals(3, h[0].activity);
		keys(-7, -5, -5); // back on the grid, the training room asks to wake it
		ok(42);
		assertEquals(0, h[0].activity);
		trainingRoom(3);
		keys(-5, -5); // rest 4 hours
		ok(43);
		for (int i = 0; i < 1300 && h[0].activity != 0; i++) GameHarness.frame();
		assertEquals(30, h[0].stats[2]);
		keys(-7, -7);
		awaitPopUp(72, 10);
	}

	@Test
	public void clockAgesDragonsClearsDailyMarksAndWarnsOfLowHealth() throws Exception {
		toWorldMap(true);
		g.clock[1] = 23; g.clock[0] = 58;
		h[0].doneToday[0] = 1;
		h[0].age = new int[] {59, 23, 31, 11, 0}; // a year old, less one minute
		while (g.minuteTicks % 5 != 3) GameHarness.frame();
		GameHarness.frame();
		assertArrayEquals(new int[] {0, 0, 0, 0, 1}, h[0].age);
		GameHarness.frames(4);
		assertEquals(59, g.clock[0]);
		GameHarness.frame(); // midnight
		assertArrayEquals(new int[] {0, 0, 2}, java.util.Arrays.copyOf(g.clock, 3));
		assertEquals(0, h[0].doneToday[0]);
		h[0].stats[3] = 45;
		awaitPopUp(75, 320); // the hourly check
		assertEquals(-4, g.dragonAlerts[0]);
		enterNurture();
		g.addItem(133, 1); // health +15
		feed(38);
		assertEquals(60, h[0].stats[3]);
		leaveNurture();
		assertEquals(0, GameCanvas.phase); // leaving leaves the debug phase alone
		for (int i = 0; i < 320 && g.dragonAlerts[0] != 0; i++) GameHarness.frame();
		assertEquals(0, g.dragonAlerts[0]);
		assertFalse(g.popUpOpen);
	}

	@Test
	public void dragonRecordsAreSavedAndReadBack() throws Exception {
		toWorldMap(false);
		h[1] = new CharacterStats(1, 0);
		enterNurture();
		n.dragons[1].baseMp = 120;
		select(1);
		GameCanvas.party[1].statBonus[0] = 3; // a partner edit in the in-game menu
		g.applySlotStats();
		GameHarness.frame();
		assertEquals(3, n.dragons[0].statBonus[0]);
		leaveNurture();
		assertNotNull(GameHarness.records("save_D1.txt")); // autosave on: main and temp records
		assertNotNull(GameHarness.records("save_DT1.txt"));
		enterNurture();
		assertEquals(120, n.dragons[1].baseMp);
		assertEquals(3, n.dragons[0].statBonus[0]);
	}
}
