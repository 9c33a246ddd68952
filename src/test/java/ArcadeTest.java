import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Issue 5: the running stage (mode 4), its pick-ups, the HUD, the death menu and the stage-0
 * tutorial. Each test starts a new game as a player does: the first story event sends the hero to
 * node 1 (genre 0, level 1), where pop-up 94 offers the tutorial.
 */
public class ArcadeTest {
	GameCanvas g;
	ArcadeScene a;

	/** New game (seeded) up to the stage at node 1; earlier stands for what earlier play left. */
	void enter(boolean tutorial, Runnable earlier) throws Exception {
		g = GameHarness.start();
		GameCanvas.rng = new Random(1);
		GameHarness.frames(20);
		for (int i = 0; i < 10 && g.mode == 0; i++) {
			GameHarness.key(((MainMenu) g.scene).screen == 4 ? 35 : -5);
			GameHarness.frames(10);
		}
		if (earlier != null) earlier.run();
		for (int i = 0; i < 40 && g.popUpId != 94; i++) {
			GameHarness.key(-5);
			GameHarness.frames(3);
		}
		assertEquals(4, g.mode);
		GameHarness.key(tutorial ? -5 : -7);
		GameHarness.frames(2);
		a = (ArcadeScene) g.scene;
	}

	/** The nearest live actor ahead of the hero. */
	PlayerState ahead() {
		for (PlayerState p : a.actors) if (p != null && p.posX > a.hero.posX) return p;
		return null;
	}

	/** Frames until the stage is left or stop holds; tutorial lines are read on, and with play the action key goes down for whatever is within 70 px. */
	void run(boolean play, BooleanSupplier stop) {
		for (int i = 0; i < 900 && g.scene == a && !stop.getAsBoolean(); i++) {
			PlayerState t = ahead();
			if (g.tutorialMode && !g.tutorialPaused || play && t != null && t.posX - a.hero.posX < 70) GameHarness.key(-5);
			else GameHarness.frame();
		}
	}

	static void keys(int... codes) {
		for (int c : codes) GameHarness.key(c);
	}

	/** The main save's first fields: stage, gold, skillPoints, score, activeDragon, usedSlots, currentMap. */
	static int[] saved() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHarness.records("save.txt")[0]));
		int[] r = new int[7];
		for (int i = 0; i < r.length; i++) r[i] = in.readInt();
		return r;
	}

	@Test
	public void clearLeavesThroughTheGateToTheWorldMapAndSaves() throws Exception {
		enter(false, null);
		assertEquals(6960, WorldMap.mapSlot);
		String mobs = "\t" + String.join("\t", Arrays.copyOfRange(GameCanvas.readTsvResource("groundMob"), 3, 6)) + "\t"; // node 1's cells
		for (int[] row : a.spawnTable) { // a row every 200 - L/16 px from 500; coin groups start 50 px before theirs
			if (row[0] > 0) assertTrue(row[1] < 6960 - 200 && (row[0] >= 1500 || (row[1] - 500) % 200 == 0));
			if (row[0] > 0 && row[0] < 100) assertTrue(mobs.contains("\t" + row[0] + "\t"));
		}
		// The action key counts only once the map-title banner has shown.
		assertTrue(a.runTicks > 0 && !g.isBannerDone());
		GameHarness.key(-5);
		assertEquals(2, a.hero.state);
		run(true, () -> a.hero.posX > 1000);
		assertEquals(a.hero.posX - 40, PlayerState.cameraX);
		run(true, () -> false);
		// The first clear finishes the story event that sent the hero here, which saves.
		assertTrue(g.mode == 10 && g.storyScheme.eventId == 1 && GameCanvas.gold > 0);
		assertEquals(GameCanvas.gold, saved()[1]);
		assertEquals(1, saved()[6]);
		// Travel up to node 2 (level 2); its clear exits through checkEventMap, which autosaves.
		GameHarness.frames(5);
		keys(-1, -5);
		GameHarness.frames(3);
		a = (ArcadeScene) g.scene;
		assertEquals(2, g.currentMapId);
		assertEquals(6960 + (2 - 1) * 28, WorldMap.mapSlot);
		int gold = GameCanvas.gold;
		run(true, () -> false);
		assertTrue(g.mode == 10 && GameCanvas.gold > gold);
		assertEquals(GameCanvas.gold, saved()[1]);
		assertEquals(2, saved()[6]);
	}

	@Test
	public void actionKeyFitsWhatIsAheadAndKillsAndPassesGiveExperience() throws Exception {
		enter(false, null);
		GameHarness.frames(10);
		boolean[] seen = new boolean[7]; // 250, 251, 252, 253, ground mob, coin, item
		int expected = 0, got = 0;
		Set<PlayerState> killed = new HashSet<PlayerState>();
		for (int i = 0; i < 900 && g.scene == a; i++) {
			PlayerState t = ahead();
			PlayerState[] before = a.actors.clone();
			int exp = a.hero.experience;
			if (t != null && t.posX - a.hero.posX < 70 && a.runTicks > 0 && a.hero.state == 2 && a.hero.waitTimer == 0
					&& a.hero.posX < a.gateRect.x - a.gateRect.width - 10) {
				int id = t.world.typeId, height = t.world.frameOffsets == null ? 0 : t.world.frameOffsets[0][1];
				GameHarness.key(-5);
				if (id < 100) {
					assertTrue("dash", a.hero.waitTimer > 0);
					seen[4] = true;
				} else {
					assertEquals(3, a.hero.state);
					assertEquals("climb for " + id, id >= 1000 ? -height / 30 - 1 : id - 250, a.hero.climbState);
					seen[id >= 1500 ? 5 : id >= 1000 ? 6 : id - 250] = true;
				}
			} else {
				GameHarness.frame();
			}
			if (g.scene != a) break;
			got += a.hero.experience - exp;
			for (int k = 0; k < before.length; k++) { // a dash kill gives clipY, an obstacle passed untouched L/2 + 1
				PlayerState p = before[k];
				if (p != null && p.world.typeId < 100 && p.health <= 0 && killed.add(p)) expected += p.world.clipY;
				if (p != null && a.actors[k] == null && p.world.typeId >= 250 && p.world.typeId <= 253 && !p.onGround) expected += GameCanvas.mapLevel / 2 + 1;
			}
		}
		for (int k = 0; k < seen.length; k++) assertTrue("kind " + k, seen[k]);
		assertTrue(expected > 0 && !killed.isEmpty());
		assertEquals(expected, got);
	}

	@Test
	public void damageQuickPotionsDeathAndReviveWithPotion202() throws Exception {
		enter(false, () -> {
			GameCanvas.party[0].hp = 30;
			GameCanvas.party[0].mp = 40;
			g.addItem(100, 1);
			g.addItem(104, 1);
			g.addItem(202, 1);
			g.quickSlots[4] = 100;
			g.quickSlots[5] = 104;
		});
		// The first contact costs HP by the code's formula and shows the damage number.
		run(false, () -> a.hero.health < 30);
		int damage = 30 - a.hero.health;
		PlayerState hit = null;
		for (PlayerState p : a.actors) if (p != null && p.onGround && p.world.typeId < 1000) hit = p;
		int l = GameCanvas.mapLevel, want = hit.world.typeId < 100 ? hit.world.maxHealth / 2 + l / 40 * l / 3 + 5 : (l / 10 + 1) * 15;
		assertEquals(Math.max(1, want - a.hero.world.defense), damage);
		assertTrue(a.hero.damageNumbers[0][0] == damage && a.hero.damageNumbers[0][3] > 0);
		assertEquals(a.hero.health, GameCanvas.party[0].hp); // what the HUD shows
		// '*' and '#' drink the quick potions set in the in-game menu.
		GameHarness.key(42);
		assertEquals(30 - damage + 50, a.hero.health);
		GameHarness.key(35);
		assertEquals(90, a.hero.mana);
		assertEquals(0, g.getItemCount(100) + g.getItemCount(104));
		// At HP 0 the hero dies and the death menu opens.
		run(false, () -> a.panelOpen);
		assertTrue(a.hero.state == 7 && !a.hero.visible);
		// Option 1 with a revive potion: pop-up 36, then 130, and play resumes with the blink.
		keys(-2, -5);
		assertEquals(36, g.popUpId);
		GameHarness.key(-5);
		assertEquals(130, g.popUpId);
		assertEquals(0, g.getItemCount(202));
		assertFalse(a.panelOpen);
		assertEquals(a.hero.world.maxHealth, a.hero.health);
		GameHarness.key(-5);
		int x = a.hero.posX;
		GameHarness.frames(3);
		assertTrue(a.hero.visible && a.hero.posX > x);
		assertTrue(g.blinkCounter > 1);
	}

	@Test
	public void deathMenuWithoutPotionShows82AndOption0ReturnsToTheVillageAndReloads() throws Exception {
		enter(false, () -> GameCanvas.party[0].hp = 10);
		int savedGold = saved()[1];
		run(true, () -> GameCanvas.gold > savedGold);
		run(false, () -> a.panelOpen);
		keys(-2, -5);
		assertEquals(82, g.popUpId);
		GameHarness.key(-5);
		assertTrue(!g.popUpOpen && a.panelOpen);
		keys(-2, -5);
		assertEquals(3, g.mode);
		assertEquals(g.townMapId, g.currentMapId);
		assertEquals(savedGold, GameCanvas.gold);
		assertEquals(0, GameCanvas.party[0].exp);
		GameHarness.frames(3);
		assertTrue(g.scene instanceof BattleScene);
	}

	@Test
	public void pickUpsPayGoldGoToTheBagAndWaitForRoomWhenItIsFull() throws Exception {
		enter(false, null);
		run(true, () -> GameCanvas.gold > 0);
		assertTrue(GameCanvas.gold == 5 || GameCanvas.gold == 50);
		int used = g.usedSlots;
		run(true, () -> g.usedSlots > used);
		int id = a.hero.pickupId;
		assertEquals(id, g.slots[used].itemId);
		GameHarness.frame();
		assertTrue(g.hud.bannerText, g.hud.bannerText.endsWith(GameCanvas.readLinesResource("item/item" + id)[0]));
		// A full bag: pop-up 18 opens the in-game menu's bag; the item is taken once one is dropped.
		while (g.usedSlots < g.slotLimit) g.addItem(1, 0);
		run(true, () -> g.popUpOpen);
		assertEquals(18, g.popUpId);
		id = a.hero.pickupId;
		GameHarness.key(-5);
		assertEquals(2, ((HotMenu) g.overlayScene).menuTab);
		keys(-2, -4, -5, -5); // the second slot holds one of the earlier items: drop it
		assertEquals(80, g.popUpId);
		GameHarness.key(-5);
		GameHarness.frames(2);
		assertTrue(!g.overlayActive && g.usedSlots == g.slotLimit);
		assertEquals(id, g.slots[g.usedSlots - 1].itemId);
		int x = a.hero.posX;
		GameHarness.frames(2);
		assertTrue(a.hero.posX > x); // play resumes
	}

	@Test
	public void levelUpGivesPointsAndRefillsToTheNewCaps() throws Exception {
		enter(false, () -> {
			GameCanvas.party[0].exp = 19;
			GameCanvas.party[0].hp = 50;
		});
		run(true, () -> a.hero.level > 1);
		assertTrue(GameCanvas.party[0].level == 2 && GameCanvas.party[0].bonusPoints == 2 && GameCanvas.skillPoints == 1);
		assertTrue(PlayerState.levelUpTimer > 0); // the level-up effect is showing
		GameHarness.frame();
		assertEquals(110, GameCanvas.party[0].getMaxHp());
		assertTrue(GameCanvas.party[0].hp == 110 && GameCanvas.party[0].mp == 110 && a.hero.health == 110);
	}

	@Test
	public void tutorialGoesBackToTheCheckpointAndEndsAtTheSavedMap() throws Exception {
		enter(true, null);
		assertTrue(g.tutorialMode && WorldMap.mapSlot == 2000);
		assertEquals(GameCanvas.readLinesResource("tutorial0").length, g.tutorialLines.length);
		run(true, () -> g.tutorialStep == 3 && g.tutorialPaused);
		run(false, () -> g.popUpOpen); // runs into obstacle 251 at 600 without jumping
		assertEquals(100, g.popUpId);
		assertTrue(a.hero.posX < 600 && a.hero.health < a.hero.world.maxHealth);
		GameHarness.key(-5);
		assertEquals(a.hero.world.maxHealth, a.hero.health);
		run(true, () -> false);
		GameHarness.frames(3);
		assertTrue(!g.tutorialMode && g.mode == 4 && g.currentMapId == 1 && g.tutorialDone[0] == 1);
		assertEquals(6960, WorldMap.mapSlot);
	}

	@Test
	public void tutorialOfferedInTheInnerCastleEndsOnAStageWithItsRoad() throws Exception {
		enter(true, null);
		g.savedMap = 399; // as when the offer comes in the inner castle
		run(true, () -> false);
		GameHarness.frames(3);
		assertTrue(g.mode == 4 && g.currentMapId == 399 && !g.castleMode);
		assertNotNull(g.background.backImg);
	}
}
