import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The world map: moving, travelling, the node menu, genres and the pay gate. */
public class WorldMapTest {
	GameCanvas game;

	@Before
	public void toMap() throws Exception {
		game = GameHarness.start();
		GameHarness.frames(3);
		game.storyScheme.eventId = 1; // event 0 has been played: no event is due at home
		game.storyScheme.loadEvent();
		game.scene.setState(10);
		settle();
	}

	void settle() {
		for (int i = 0; i < 40 && (game.loadingScene || !game.isBannerDone()); i++) GameHarness.frame();
	}

	WorldMap map() { return (WorldMap) game.scene; }

	/** OK on a node, then the frames that follow until the next scene is up. */
	void travelTo(int node) {
		map().moveCursorTo(node);
		GameHarness.key(-5);
		GameHarness.frames(3);
		settle();
	}

	@Test
	public void viewShowsTheNodeBannerAndDateBar() {
		assertEquals(10, game.mode);
		assertEquals(402, WorldMap.currentMap);
		assertEquals("等级1农舍", map().mapName);
		assertNotNull(game.dateImage);
		assertEquals(1, GameCanvas.mapLevel);
	}

	@Test
	public void cursorFollowsTheLinksAndNineReturns() {
		GameHarness.key(-1);
		assertEquals(1, WorldMap.cursorMap);
		GameHarness.key(54);
		assertEquals(401, WorldMap.cursorMap);
		GameHarness.key(56);
		assertEquals(5, WorldMap.cursorMap);
		GameHarness.key(52);
		assertEquals(402, WorldMap.cursorMap);
		GameHarness.key(-4);
		GameHarness.key(57);
		assertEquals(402, WorldMap.cursorMap);
	}

	/** The first linked node that is marked reachable (or not) and not reachable within two steps. */
	int farNode(boolean marked) {
		for (int n = 0; ; n++)
			if (map().mapLinks[n][0] + map().mapLinks[n][1] + map().mapLinks[n][2] + map().mapLinks[n][3] > -4
					&& map().reachable[n] == marked && !map().canReach(n, 2)) return n;
	}

	@Test
	public void cursorSentHomeShowsTheHomeNode() {
		map().moveCursorTo(farNode(false));
		GameHarness.key(-5);
		assertEquals(113, game.popUpId); // out of reach
		GameHarness.key(-5);
		GameHarness.frame();
		assertEquals(402, WorldMap.cursorMap);
		assertEquals("等级1农舍", map().mapName);
		assertEquals(map().mapPositions[402][0], map().scrollX);

		map().moveCursorTo(farNode(true)); // in reach while running, not in the field genre's two steps
		game.tutorialDone[1] = 1;
		GameHarness.key(48);
		GameHarness.key(-4);
		GameHarness.key(-5);
		assertEquals(402, WorldMap.cursorMap);
		assertEquals("等级1农舍", map().mapName);
		assertEquals(1, GameCanvas.mapLevel);
	}

	@Test
	public void travelEntersTheStageOfEachGenre() throws Exception {
		travelTo(1);
		assertEquals(4, game.mode);
		assertEquals(1, game.currentMapId);

		int[] modes = { 5, 6, 7 };
		for (int stage = 1; stage <= 3; stage++) {
			toMap();
			game.tutorialDone[stage] = 1;
			GameCanvas.dragonStates[0] = new CharacterStats(0, 0); // the hatched partner dragon
			GameHarness.key(48);
			GameHarness.keys(-4, stage);
			GameHarness.key(-5);
			travelTo(5);
			assertEquals(modes[stage - 1], game.mode);
		}
	}

	@Test
	public void travelIsRefusedWithThePopUpOfTheFirstFailedCheck() {
		travelTo(404); // zone 1 while running
		assertEquals(10, game.mode);
		assertEquals(149, game.popUpId);
	}

	/** Opens the node menu, moves it with key (0: stay on the first entry), chooses; the mode reached. */
	int chooseFromNodeMenu(int key) {
		GameHarness.key(-5);
		if (key != 0) GameHarness.key(key);
		GameHarness.key(-5);
		GameHarness.frames(3);
		settle();
		return game.mode;
	}

	@Test
	public void nodeMenuEntersTownNurtureAndFarm() {
		GameHarness.key(-5);
		assertTrue(map().menuOpen);
		GameHarness.key(56);
		GameHarness.key(-5); // nurture, not yet open
		assertEquals(114, game.popUpId);
		GameHarness.key(-5);
		GameHarness.key(56);
		game.tutorialDone[4] = 1;
		GameHarness.key(-5); // farm with no seed
		assertEquals(90, game.popUpId);
		GameHarness.key(-5);
		GameHarness.key(-7);
		assertFalse(map().menuOpen);

		game.addItem(221, 1);
		assertEquals(8, chooseFromNodeMenu(50));

		game.scene.setState(10);
		GameHarness.frames(3);
		settle();
		game.tutorialDone[5] = 1;
		assertEquals(9, chooseFromNodeMenu(56));

		game.scene.setState(10);
		GameHarness.frames(3);
		settle();
		assertEquals(3, chooseFromNodeMenu(0)); // enter: the home node is a town map
		assertTrue(game.castleMode);
	}

	@Test
	public void genreSwitchTakesOnlyOwnedGenres() {
		GameHarness.key(48);
		assertTrue(map().genreMode);
		GameHarness.key(-4);
		GameHarness.key(-5); // the field genre, still locked
		assertEquals(104, game.popUpId);
		GameHarness.key(-5);
		game.tutorialDone[1] = 1;
		GameHarness.key(-5);
		assertEquals(1, GameCanvas.stage);
		assertFalse(map().genreMode);
		assertEquals(2, map().moveRange);
	}

	@Test
	public void menuKeySaveKeyAndRegeneration() throws Exception {
		GameCanvas.party[0].hp = 10;
		GameHarness.frames(60);
		assertEquals(15, GameCanvas.party[0].hp);
		GameHarness.key(190);
		assertEquals(103, game.popUpId);
		assertNotNull(GameHarness.records("save.txt")[0]);
		GameHarness.key(-5);
		GameHarness.key(-6);
		assertTrue(game.overlayActive);
	}

	@Test
	public void payGateOpensThePanelAndStaysUnpaid() {
		WorldMap.currentMap = 102;
		game.unlocked[1] = true;
		map().moveCursorTo(112);
		GameHarness.key(-5);
		assertTrue(game.payPanelOpen);
		assertEquals("2元", game.labels[7]);
		GameHarness.key(-7);
		assertFalse(game.payPanelOpen);
		assertEquals(0, game.saveFlag[0]);
	}
}
