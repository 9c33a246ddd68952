import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import org.junit.Test;

/** The shooting stage (mode 6, genre 2), flown on the partner dragon from the world map. */
public class ShootingTest {
	GameCanvas g;

	/**
	 * A new game up to the world map, with the story at event ev and the hero on node map, genre 2
	 * owned and a hatched dragon (kind 2), saved as the player would (key 190).
	 */
	void newGameAt(int ev, int map) throws Exception {
		g = GameHarness.start();
		GameCanvas.rng = new Random(7);
		GameHarness.frame();
		for (int i = 0; i < 400 && g.mode != 10; i++) {
			GameHarness.frame();
			int screen = g.scene instanceof MainMenu ? ((MainMenu) g.scene).screen : 0;
			if (screen == 4) { // the prologue: '#' skips it
				g.storyScheme.eventId = ev;
				WorldMap.cursorMap = map;
				g.tutorialDone[0] = 1;
				g.tutorialDone[2] = (byte) (ev > 12 ? 1 : 0); // event 12 grants genre 2
				GameHarness.key(35);
			} else if (screen > 0) GameHarness.key(-5);
		}
		GameHarness.frames(3);
		GameCanvas.dragonStates[g.activeDragon] = new CharacterStats(0, 0);
		GameHarness.key(190);
		GameHarness.key(-5);
		assertFalse(g.popUpOpen);
	}

	/** Genre 2 on the world map (key 0, right twice, OK), then the moves and OK on the node. */
	ShootingStage fly(int... moves) {
		GameHarness.key(48);
		GameHarness.keys(-4, 2);
		GameHarness.key(-5);
		for (int k : moves) GameHarness.key(k);
		GameHarness.key(-5);
		GameHarness.frames(3);
		assertEquals(6, g.mode);
		return (ShootingStage) g.scene;
	}

	/**
	 * One frame of play: a drop on the field is flown to; else the first live enemy is lined up
	 * with (ram: from the right edge, where they come in); the arrow is held until there.
	 */
	void play(ShootingStage s, boolean ram) {
		PlayerState p = s.player;
		int px = p.posX + p.world.halfWidth, py = p.posY + 10 + p.world.halfHeight;
		int tx = px, ty = py;
		for (int m = s.mobs.length - 1; m >= 0; m--) {
			PlayerState e = s.mobs[m];
			if (s.mobSlots[m] < 0) continue;
			if (e.visible) {
				ty = e.posY + e.world.halfHeight;
				tx = px;
			} else if (e.deathTimer > 1 && e.facingLeft && !ram) {
				tx = e.screenX + 11;
				ty = e.posY + 11;
				break;
			}
		}
		int key = ram && px < 200 ? -4 : Math.abs(ty - py) > 8 ? (ty < py ? -1 : -2) : Math.abs(tx - px) > 8 ? (tx < px ? -3 : -4) : 0;
		if (key != 0) g.keyPressed(key);
		else g.keyReleased(0);
		GameHarness.frame();
	}

	@Test
	public void aRunClearsTheStageAndReturnsToTheWorldMap() throws Exception {
		newGameAt(13, 402);
		ShootingStage s = fly(-1); // up to node 1, level 1
		assertEquals(2175, WorldMap.mapSlot);
		assertEquals("air mob 2 drops item 188 + 1", 1, s.mobFrameIds[1]);
		for (int[] row : s.spawnTable) // node 1 lists air mobs 2 and 3; lanes y 20, 70 .. 220
			assertTrue((row[0] == 2 || row[0] == 3) && (row[2] - 20) % 50 == 0);
		for (int i = 0; i < 800 && g.mode == 6; i++) play(s, false);
		assertEquals(10, g.mode);
		assertEquals(1, WorldMap.currentMap);
		assertEquals(10, GameCanvas.dragonStates[g.activeDragon].stats[2]);
		// the stage-exit hook autosaves: stage, gold, skillPoints, score, activeDragon, usedSlots, currentMap
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHarness.records("save.txt")[0]));
		assertEquals(2, in.readInt());
		in.skipBytes(20);
		assertEquals(1, in.readInt());
	}

	@Test
	public void flyingEachShotKindWithItsRefusalAndTheKeys() throws Exception {
		newGameAt(13, 402);
		g.addItem(100, 2);
		g.quickSlots[4] = 100; // quick potion, as HotMenu sets it
		g.hud.im_slotItemIcon[0] = GameCanvas.itemImage(100);
		ShootingStage s = fly(-1);
		int y = s.player.posY;
		g.keyPressed(-2);
		GameHarness.frame();
		g.keyReleased(-2);
		GameHarness.frames(2);
		assertEquals("moves until released", y + 10, s.player.posY);
		g.keyPressed(-4);
		GameHarness.frames(30);
		assertEquals("kept on screen", GameCanvas.screenWidth - 41, s.player.posX);
		g.missileLevel = 0; // no dragon weapon: neither spread nor piercing
		GameHarness.key(51);
		GameHarness.key(55);
		assertEquals(0, s.player.world.slotCounts[0]);
		g.missileLevel = 1; // weapon level 1: spread only
		GameHarness.key(55);
		assertEquals(0, s.player.world.slotCounts[0]);
		int mp = s.player.mana;
		GameHarness.key(51);
		assertEquals(1, s.player.world.slotCounts[0]);
		GameHarness.frames(4);
		assertEquals(mp - 5, s.player.mana);
		g.missileLevel = 2; // weapon level 2: piercing only
		GameHarness.key(49);
		GameHarness.key(51);
		assertEquals(0, s.player.world.slotCounts[0]);
		mp = s.player.mana;
		GameHarness.key(55);
		assertEquals(2, s.player.world.slotCounts[0]);
		assertEquals(mp - 2, s.player.mana);
		for (int i = 0; i < 60 && s.player.world.slotCounts[0] == 2; i++) GameHarness.frame();
		assertEquals("back to the normal shot below 3 MP", 0, s.player.world.slotCounts[0]);
		assertTrue(s.player.mana < 3);
		s.player.health = GameCanvas.party[1].hp = 10;
		GameHarness.key(42);
		assertEquals(10 + 50, s.player.health);
		assertEquals(1, g.getItemCount(100));
		GameHarness.key(-6);
		assertTrue(g.overlayScene instanceof HotMenu);
	}

	@Test
	public void aKillCountsForTheQuestAndItsDropIsCollected() throws Exception {
		newGameAt(13, 402); // event 13: kill 5 of air mob 2
		ShootingStage s = fly(-1);
		int gold = GameCanvas.gold, bag = g.usedSlots, xp = s.player.experience;
		for (int i = 0; i < 800 && g.storyScheme.killCount == 0; i++) play(s, false);
		assertEquals(1, g.storyScheme.killCount);
		assertTrue("experience", s.player.experience > xp || s.player.level > 1);
		for (int i = 0; i < 800 && GameCanvas.pickupBannerTicks == 0 && g.mode == 6; i++) play(s, false);
		assertTrue("banner", GameCanvas.pickupBannerTicks > 0);
		if (s.player.pickupId == 275) assertTrue(GameCanvas.gold >= gold + s.player.pickupAmount);
		else assertTrue(g.getItemCount(s.player.pickupId) > 0 && g.usedSlots >= bag);
	}

	@Test
	public void beatingTheBossUnlocksTheNextZone() throws Exception {
		newGameAt(13, 402);
		GameCanvas.party[1].baseAttack = 20; // a trained dragon
		GameCanvas.party[1].baseHp = GameCanvas.party[1].hp = 500;
		ShootingStage s = fly(-4, -4); // 402 -> 5 -> 50, zone 0's boss node (level 6)
		int[] last = s.spawnTable[s.spawnTable.length - 1]; // one spacing before the end
		assertTrue(last[0] == 101 && last[1] == WorldMap.mapSlot - (240 - 6 / 2) * 3 / 4);
		PlayerState boss = null;
		for (int i = 0; i < 1500 && g.mode == 6; i++) {
			play(s, false);
			for (int m = 0; m < s.mobs.length; m++)
				if (boss == null && s.mobSlots[m] > -1 && s.mobs[m].world.typeId == 101 && s.mobs[m].health < 80) {
					boss = s.mobs[m];
					assertEquals("hits of attack 20 - defence 1", 0, (80 - boss.health) % 19);
				}
		}
		assertNotNull(boss);
		assertTrue(g.unlocked[0]);
		assertTrue(g.bossDefeated);
		assertEquals(1, g.getItemCount(225));
		GameHarness.frames(3);
		GameHarness.key(-4); // to 404, the first town of zone 1: no pop-up 107 now
		GameHarness.key(-5);
		GameHarness.frames(3);
		assertEquals(404, g.currentMapId);
	}

	/** Flies into enemies until the dragon falls and the death menu opens. */
	void die(ShootingStage s) {
		s.player.health = 1;
		for (int i = 0; i < 600 && !s.deathMenuOpen; i++) play(s, true);
		g.keyReleased(0);
		GameHarness.frames(3);
		assertTrue(s.deathMenuOpen);
	}

	@Test
	public void deathWithEachMenuOption() throws Exception {
		newGameAt(13, 402);
		g.addItem(202, 1);
		ShootingStage s = fly(-1);
		die(s);
		GameHarness.key(-2); // option 1: revive potion
		GameHarness.key(-5);
		assertEquals(36, g.popUpId);
		GameHarness.key(-5);
		GameHarness.frame();
		assertTrue(!s.deathMenuOpen && s.player.visible);
		assertEquals(s.player.world.maxHealth, s.player.health);
		assertEquals(0, g.getItemCount(202));
		GameHarness.key(-5); // closes 130
		die(s);
		GameHarness.key(-2);
		GameHarness.key(-5);
		assertEquals("no potion left", 82, g.popUpId);
		GameHarness.key(-5);
		GameHarness.key(-1); // option 0: world map
		GameHarness.key(-5);
		GameHarness.frames(3);
		assertEquals(10, g.mode);
		assertEquals("the node is not reached", 402, WorldMap.currentMap);
		assertEquals(0, GameCanvas.party[1].exp);
	}

	@Test
	public void theTutorialResumesOnTheFirstKill() throws Exception {
		newGameAt(12, 401); // event 12 grants genre 2 and offers its tutorial (pop-up 94)
		GameHarness.keys(-5, 2); // own node menu, enter: event 12 plays
		for (int i = 0; i < 40 && g.popUpId != 94; i++) GameHarness.key(-5);
		assertEquals(94, g.popUpId);
		for (int i = 0; i < 10 && g.popUpOpen; i++) GameHarness.key(-5); // yes
		GameHarness.frames(3);
		assertTrue(g.tutorialMode);
		ShootingStage s = (ShootingStage) g.scene;
		assertEquals(20000, WorldMap.mapSlot);
		assertEquals(20, s.spawnTable.length);
		assertNotNull("tutorial kills roll drops too", g.sellList0);
		for (int i = 0; i < 10 && !g.tutorialPaused; i++) GameHarness.key(-5);
		assertEquals(3, g.tutorialStep);
		for (int i = 0; i < 400 && g.tutorialPaused; i++) GameHarness.frame();
		assertFalse("the first kill brings the dialogue back", g.tutorialPaused);
		int dist = PlayerState.cameraX;
		GameHarness.frames(2);
		assertEquals("frozen while it shows", dist, PlayerState.cameraX);
		GameHarness.key(-5);
		GameHarness.frames(3);
		assertTrue(!g.tutorialMode && g.tutorialDone[2] == 1);
		assertEquals(4, g.currentMapId); // event 12's stage in mode 6, whose clear completes the event
		assertTrue(g.storyScheme.jumpRequested);
		s = (ShootingStage) g.scene;
		for (int i = 0; i < 800 && g.mode == 6; i++) play(s, false);
		assertEquals(13, g.storyScheme.eventId);
	}
}
