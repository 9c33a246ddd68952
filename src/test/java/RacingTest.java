import static org.junit.Assert.*;

import java.io.*;

import org.junit.Before;
import org.junit.Test;

/** The flying race (mode 7), reached from the world map on the partner dragon. */
public class RacingTest {
	GameCanvas game;
	RacingScreen race;

	@Before
	public void startGame() throws Exception {
		game = GameHarness.start();
		GameHarness.frame();
	}

	/** New game to the world map as a player who has reached story event {@code event}: the genres and nurture it has opened, a hatched dragon of level 30. */
	void worldMap(int event) {
		for (int i = 0; i < 200 && game.mode != 10; i++) {
			MainMenu menu = game.scene instanceof MainMenu ? (MainMenu) game.scene : null;
			if (menu != null && menu.screen == 4) { // the prologue
				game.storyScheme.eventId = event;
				for (int f = 0; f < 6; f++) game.tutorialDone[f] = (byte) (f == 4 || f == 3 && event <= 14 ? 0 : 1);
				GameCanvas.dragonStates[0] = new CharacterStats(0, 0);
				GameCanvas.party[1].level = 30;
				GameCanvas.party[1].hp = GameCanvas.party[1].getMaxHp();
				GameHarness.key(35);
			} else if (menu != null && menu.screen > 0) GameHarness.key(-5);
			else GameHarness.frame();
		}
		dismiss();
		GameHarness.key(190); // the world map's quick save
		dismiss();
	}

	/** Closes pop-ups and story dialogue (refusing a tutorial offer) and waits out loading. */
	void dismiss() {
		for (int i = 0; i < 60 && (game.popUpOpen || game.storyScheme.active || game.loadingScene || game.frameSkip); i++)
			if (game.popUpOpen || game.storyScheme.active) GameHarness.key(game.popUpOpen && game.popUpId == 94 ? -7 : -5);
			else GameHarness.frame();
		if (game.scene instanceof RacingScreen) race = (RacingScreen) game.scene;
	}

	/** Genre 3 ("飞行") on the world map, then the node right of home (5, level 5). */
	void flyToNode5() {
		GameHarness.key(48);
		for (int i = 0; i < 4 && ((WorldMap) game.scene).genreIndex != 3; i++) GameHarness.key(-4);
		GameHarness.key(-5);
		GameHarness.key(-4);
		GameHarness.key(-5);
		dismiss();
		assertEquals(7, game.mode);
		assertEquals(5, game.currentMapId);
	}

	/** Frames until the dragon takes damage; the slot of what hit it, or -1. */
	int untilHit(int maxFrames) {
		for (int i = 0; i < maxFrames && game.mode == 7; i++) {
			int hp = race.player.health;
			GameHarness.frame();
			if (race.player.health < hp)
				for (int s = 1; s < race.entities.length; s++)
					if (race.slotUsed[s] > -1 && race.entities[s].onGround) return s;
		}
		return -1;
	}

	/** Frames at the given throttle until the race ends (the world map is loaded); each slot shows its own row's kind. */
	void raceToTheEnd(int fuel) {
		for (int i = 0; i < 1200 && game.mode == 7; i++) {
			if (race.throttle < fuel) GameHarness.key('6');
			else GameHarness.frame();
			for (int s = 0; s < race.slotUsed.length; s++)
				assertTrue(race.slotUsed[s] < 0 || race.entities[s].world.typeId == race.obstacles[race.slotUsed[s]][0]);
		}
		dismiss();
		assertEquals(10, game.mode);
	}

	@Test
	public void wonRaceAdvancesTheNodeAndSaves() throws Exception {
		worldMap(15);
		flyToNode5();
		int level = GameCanvas.mapLevel;
		assertEquals(17400 + 62 * (level - 1), WorldMap.mapSlot);
		assertArrayEquals("the rival starts behind", new int[] { 100, -2000 - 10 * level }, new int[] { race.obstacles[0][0], race.obstacles[0][1] });
		for (int i = 1; i < race.obstacles.length && race.obstacles[i][0] != 0; i++) {
			int type = race.obstacles[i][0];
			assertTrue("row " + i + " type " + type, type > 0 && type < 100 || type >= 1000 && type <= 1501 || type == 2000);
			assertTrue("rows in ascending x", race.obstacles[i][1] > race.obstacles[i - 1][1]);
		}
		race.obstacles[40][0] = 1499; // an item kind past the ten loaded sprites must spawn as nothing
		int fatigue = GameCanvas.dragonStates[0].stats[2];
		raceToTheEnd(20);
		assertEquals(5, WorldMap.currentMap);
		assertEquals(3, GameCanvas.stage);
		assertEquals(fatigue + 10, GameCanvas.dragonStates[0].stats[2]);
		assertTrue("dodged mobs give experience", GameCanvas.party[1].exp > 0);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHarness.records("save.txt")[0]));
		in.skipBytes(6 * 4); // stage, gold, skillPoints, score, activeDragon, usedSlots
		assertEquals("the stage-exit hook saved the new node", 5, in.readInt());
	}

	@Test
	public void lostRaceKeepsTheNodeAndDropsTheStoryJump() {
		worldMap(14); // event 14 at node 5 unlocks flying and jumps into a race there
		GameHarness.key(-4);
		GameHarness.key(-5);
		dismiss();
		assertEquals(7, game.mode);
		assertTrue(game.storyScheme.jumpRequested);
		GameCanvas.dragonStates[0].stats[0] = 50; // some stress, so the penalty shows
		int fatigue = GameCanvas.dragonStates[0].stats[2], node = WorldMap.currentMap;
		raceToTheEnd(0); // at throttle 0 (20 a frame) the rival (28 a frame) gets there first
		assertEquals(node, WorldMap.currentMap);
		assertEquals(40, GameCanvas.dragonStates[0].stats[0]);
		assertEquals(fatigue + 10, GameCanvas.dragonStates[0].stats[2]);
		assertFalse(game.storyScheme.jumpRequested);
		assertEquals(14, game.storyScheme.eventId);
	}

	@Test
	public void hitCostsHpAndThrottleThenBlinks() {
		worldMap(15);
		flyToNode5();
		GameHarness.keys('6', 10);
		int hp = race.player.health, slot = untilHit(600);
		assertTrue("no hit in the race", slot > 0);
		int level = GameCanvas.mapLevel;
		PlayerState hitter = race.entities[slot];
		int damage = hitter.world.typeId == 2000 ? (level / 10 + 1) * 10
				: Math.max(1, hitter.world.attack / 5 + level / 40 * level / 3 + 5 - race.player.world.defense);
		assertEquals(hp - damage, race.player.health);
		assertEquals(7, race.throttle);
		assertEquals(1, game.blinkCounter);
		hp = race.player.health;
		for (int k = 1; k <= 19; k++) { // the same obstacle held on the dragon through the blink
			hitter.posX = race.player.posX + race.throttle + 20;
			hitter.onGround = false;
			GameHarness.frame();
			if (k == 1) assertEquals("damage number", damage, race.player.damageNumbers[0][0]);
			if (k < 19) assertEquals("safe while blinking", hp, race.player.health);
		}
		assertTrue("hit again once the blink ends", race.player.health < hp);
	}

	@Test
	public void throttleMovesScrollAndDragonAndLanesChange() {
		worldMap(15);
		flyToNode5();
		int[] keys = { '6', '5', -4, -5, '4', -3 }, fuel = { 1, 2, 3, 4, 3, 2 }; // no hazard is reached this early
		for (int i = 0; i < keys.length; i++) {
			int at = PlayerState.cameraX;
			GameHarness.key(keys[i]);
			assertEquals(fuel[i], race.throttle);
			assertEquals("scroll", fuel[i] + 20, PlayerState.cameraX - at);
			assertEquals("the dragon's place", 60 - 3 * fuel[i], race.player.posX - PlayerState.cameraX);
		}
		GameHarness.keys('4', 3);
		assertEquals(0, race.throttle);
		int[][] lanes = { { '2', 30 }, { -2, 100 }, { '8', 170 }, { -1, 100 } };
		for (int i = 0; i < lanes.length; i++) {
			GameHarness.key(lanes[i][0]);
			GameHarness.frames(8);
			assertEquals(lanes[i][1], race.player.posY);
		}
		GameHarness.key(-6);
		assertTrue(game.overlayScene instanceof HotMenu);
	}

	@Test
	public void pickUpsPayGoldFillTheBagAndStopAtAFullOne() {
		worldMap(15);
		flyToNode5();
		GameHarness.keys('6', 10);
		int level = GameCanvas.mapLevel, gold = GameCanvas.gold, got = 0;
		for (int i = 0; i < 1200 && game.mode == 7 && !game.popUpOpen; i++) {
			PlayerState item = null; // steer for the next item ahead, as a player would
			for (int s = 1; s < race.entities.length; s++) {
				PlayerState e = race.entities[s];
				if (race.slotUsed[s] > -1 && e.world.typeId >= 1000 && e.world.typeId < 1500 && !e.onGround
						&& e.posX > race.player.posX && (item == null || e.posX < item.posX)) item = e;
			}
			int lane = item == null ? 100 : item.posY - 10;
			if (race.player.targetY == 0 && race.player.posY != lane) GameHarness.key(lane < race.player.posY ? '2' : '8');
			else GameHarness.frame();
			if (GameCanvas.gold > gold) {
				// a coin pays the level, a big one ten times it (two coins can be taken in one frame)
				assertTrue(race.player.pickupAmount == level || race.player.pickupAmount == 10 * level);
				assertEquals(0, (GameCanvas.gold - gold) % level);
				assertEquals(275, race.player.pickupId);
				gold = GameCanvas.gold;
			}
			if (GameCanvas.pickupBannerTicks == 9 && race.player.pickupId != 275 && got++ == 0)
				assertEquals("first item is in the bag", race.player.pickupId, game.slots[0].itemId);
			if (got > 0 && gold > 0) // a coin and an item so far: now the bag is full
				while (game.usedSlots < game.slotLimit) game.addItem(1, 0);
		}
		assertEquals("full bag", 18, game.popUpId);
		assertEquals(game.slotLimit, game.usedSlots);
		GameHarness.key(-5);
		assertTrue("the bag opens", game.overlayScene instanceof HotMenu);
	}

	@Test
	public void deathMenuRevivesWithThePotion() {
		worldMap(15);
		GameCanvas.party[1].hp = 1;
		game.addItem(202, 1);
		flyToNode5();
		GameHarness.keys('6', 10);
		untilHit(600);
		GameHarness.frames(10);
		assertTrue(race.deathMenuOpen);
		GameHarness.key(-2); // "使用复活药"
		GameHarness.key(-5);
		assertEquals(36, game.popUpId);
		GameHarness.key(-5);
		assertEquals(130, game.popUpId);
		assertFalse(race.deathMenuOpen);
		assertTrue(race.player.visible);
		assertEquals(race.player.world.maxHealth, race.player.health);
		assertEquals(0, game.getItemCount(202));
	}

	/** OK through the tutorial's lines until the next step where the player acts. */
	void nextPause() {
		for (int i = 0; i < 30 && !game.tutorialPaused; i++) GameHarness.key(-5);
		assertTrue(game.tutorialPaused);
	}

	@Test
	public void tutorialResumesOnThrottleAndItemAndStepsBack() {
		worldMap(15);
		flyToNode5();
		game.storyScheme.rewardItemId = 3; // the offer event 14 makes on arrival
		game.showPopUp(94);
		GameHarness.key(-5);
		dismiss();
		assertTrue(game.tutorialMode);
		GameHarness.frames(12); // the map title banner
		nextPause();
		assertEquals(3, game.tutorialStep);
		GameHarness.keys('6', 4);
		assertFalse("throttle resumes", game.tutorialPaused);
		nextPause();
		assertEquals(5, game.tutorialStep);
		for (int attempt = 0; attempt < 2; attempt++) { // into the rock, then past the item
			if (attempt == 1) GameHarness.key('2');
			for (int i = 0; i < 100 && !game.popUpOpen; i++) GameHarness.frame();
			assertEquals(100, game.popUpId);
			GameHarness.key(-5);
			assertEquals("steps back", 4, game.tutorialStep);
			assertEquals(0, PlayerState.cameraX);
			nextPause();
		}
		// still in the top lane: over the rock, then down to the item
		for (int i = 0; i < 60 && race.entities[1].posX + 30 > race.player.posX; i++) GameHarness.frame();
		GameHarness.key('8');
		for (int i = 0; i < 60 && game.tutorialPaused; i++) GameHarness.frame();
		assertFalse("the item resumes", game.tutorialPaused);
		assertEquals(1, game.getItemCount(108));
		for (int i = 0; i < 30 && game.tutorialMode; i++) GameHarness.key(-5); // the last line ends it
		dismiss(); // into a real race where it was offered
		assertFalse(game.tutorialMode);
		assertEquals(1, game.tutorialDone[3]);
		assertEquals(7, game.mode);
		assertEquals(5, game.currentMapId);
	}
}
