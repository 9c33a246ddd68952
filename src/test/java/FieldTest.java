import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The field stage of genre 1 (mode 5), reached from the world map as a player does. */
public class FieldTest {
	GameCanvas game;

	/** A new game played through its opening to the world map; genre 1 ("角色") unlocked. */
	@Before
	public void toWorldMap() throws Exception {
		GameHarness.start();
		game = GameHarness.toWorldMap(23); // event 23's start map is a zone-1 field
		assertEquals(10, game.mode);
		game.tutorialDone[1] = 1;
		GameCanvas.rng = new Random(7);
	}

	/** The story at event id, as a player who has played up to it. */
	void story(int id) {
		game.storyScheme.eventId = id;
		game.storyScheme.loadEvent();
		game.storyScheme.busy = false;
	}

	/** On node from: genre 1 chosen with '0', then one step by key and OK. */
	void travel(int from, int key) {
		WorldMap.currentMap = WorldMap.cursorMap = from;
		GameHarness.key(48);
		GameHarness.key(-4);
		GameHarness.key(-5);
		assertEquals(1, GameCanvas.stage);
		GameHarness.key(key);
		GameHarness.key(-5);
		GameHarness.frames(14);
		assertEquals(5, game.mode);
	}

	BattleScene field() {
		return (BattleScene) game.scene;
	}

	PlayerState hero() {
		return GameCanvas.player;
	}

	/** The nearest living mob ahead, or null. */
	PlayerState mobAhead(int reach) {
		PlayerState best = null;
		for (PlayerState m : field().mobs) {
			if (m == null || m.state == 7) continue;
			int dx = m.posX - hero().posX;
			if (dx >= -10 && dx <= reach && (best == null || m.posX < best.posX)) best = m;
		}
		return best;
	}

	/** One frame of plain play: attack what stands in reach (lining up on it), else run right. */
	void fightStep() {
		PlayerState m = mobAhead(40);
		if (m != null && Math.abs(m.posY - hero().posY) <= 10) {
			GameHarness.key(-5);
		} else if (m != null) {
			GameHarness.key(m.posY < hero().posY ? -1 : -2);
			GameHarness.frames(6);
		} else {
			GameHarness.key(-4);
		}
	}

	@Test
	public void killGivesExperienceGoldKillAndDrop() {
		story(3); // kill three of mob 1
		travel(401, -4); // node 4: mobs 1, 2, 3
		int gold = GameCanvas.gold;
		for (int i = 0; i < 1500 && (game.storyScheme.killCount == 0 || game.usedSlots == 0); i++) {
			fightStep();
			while (game.popUpOpen) GameHarness.key(-5);
		}
		assertTrue(field().kills > 0);
		assertTrue(GameCanvas.party[0].exp > 0 || GameCanvas.party[0].level > 1);
		assertTrue(GameCanvas.gold > gold);
		assertTrue(game.storyScheme.killCount > 0);
		assertTrue(game.usedSlots > 0);
	}

	@Test
	public void hitThenDeathMenu() {
		game.addItem(202, 1);
		travel(402, -1); // node 1
		int max = hero().world.maxHealth;
		for (int i = 0; i < 300 && hero().health == max; i++) GameHarness.key(-4);
		assertTrue(hero().health < max);
		assertTrue(game.blinkCounter > 0);
		for (int i = 0; i < 3000 && !field().panelOpen; i++) GameHarness.frame();
		assertTrue(field().panelOpen);
		assertFalse(hero().visible);
		GameHarness.key(-2); // the revive potion
		GameHarness.key(-5);
		assertEquals(36, game.popUpId);
		GameHarness.key(-5);
		GameHarness.frames(2);
		assertFalse(field().panelOpen);
		assertTrue(hero().visible);
		assertEquals(hero().world.maxHealth, hero().health);
		assertEquals(0, game.getItemCount(202));
	}

	@Test
	public void enteringWithNoHealthIsDeath() {
		GameCanvas.party[0].hp = 0;
		travel(402, -1);
		assertEquals(7, hero().state);
		for (int i = 0; i < 40 && !field().panelOpen; i++) GameHarness.frame();
		assertTrue(field().panelOpen);
	}

	@Test
	public void skillsCostMpAndTakeEffect() {
		// A level-10 hero with skills 0 (attack), 4 (fire), 3 (heal) and 13 (shield) on 1/3/7/9.
		GameCanvas.party[0].level = 10;
		GameCanvas.party[0].mp = GameCanvas.party[0].getMaxMp(); // 190
		GameCanvas.party[0].hp = 50;
		int[] skills = { 0, 4, 3, 13 };
		for (int i = 0; i < 4; i++) {
			game.quickSlots[i] = skills[i];
			game.skillLevels[skills[i]] = 1;
		}
		travel(402, -1);
		GameHarness.key(49); // attack buff: statusTurns, the HUD's icon
		assertEquals(140, hero().mana);
		assertEquals(game.skillDuration(0, 1), GameCanvas.party[0].statusTurns + 1);
		GameHarness.key(55); // heal
		assertEquals(90, hero().mana);
		assertEquals(100, hero().health);
		PlayerState m = null;
		for (int i = 0; i < 300 && (m = mobAhead(150)) == null; i++) GameHarness.key(-4);
		for (int i = 0; i < 20 && hero().state > 2; i++) GameHarness.frame();
		int health = m.health;
		GameHarness.key(51); // fire
		assertEquals(65, hero().mana);
		assertTrue(m.health < health);
		GameHarness.key(57); // shield costs 200: refused
		assertEquals(65, hero().mana);
		assertEquals(0, GameCanvas.shieldTimer);
	}

	@Test
	public void bossBeatenOnABossMap() {
		story(21); // beat boss 101
		GameCanvas.party[0].level = 20;
		GameCanvas.party[0].hp = GameCanvas.party[0].getMaxHp();
		travel(5, -4); // node 50
		assertEquals(50, game.currentMapId);
		assertEquals("boss", GameCanvas.sound.currentTrack);
		PlayerState boss = field().boss;
		assertEquals(101, boss.world.typeId);
		assertEquals("草原巨龙", field().bossName);
		for (int i = 0; i < 1500 && boss.state != 7; i++) fightStep();
		assertTrue(game.bossDefeated);
		assertEquals(1, game.storyScheme.killCount);
		assertFalse("boss".equals(GameCanvas.sound.currentTrack)); // "rpg" follows
		GameHarness.frames(24);
		assertEquals(10, game.mode);
	}

	@Test
	public void clearsToTheWorldMap() throws Exception {
		travel(402, -1);
		for (int i = 0; i < 400 && game.mode == 5; i++) GameHarness.key(-4);
		GameHarness.frames(14);
		assertEquals(10, game.mode);
		assertEquals(1, WorldMap.currentMap);
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(GameHarness.records("save.txt")[0]));
		for (int i = 0; i < 6; i++) save.readInt();
		assertEquals(1, save.readInt()); // autosaved on node 1
	}

	@Test
	public void tutorialPausesAtItsSteps() {
		story(3); // the castle event that unlocks genre 1
		game.tutorialDone[1] = 0;
		WorldMap.currentMap = WorldMap.cursorMap = 401;
		GameHarness.key(-5);
		GameHarness.key(-5);
		for (int i = 0; i < 200 && !game.tutorialMode; i++) GameHarness.key(-5); // its scene, 2, then 94: yes
		GameHarness.frames(14);
		assertEquals(5, game.mode);
		assertTrue(game.tutorialMode);
		int[] pauses = { 3, 5, 7, 9, 11, 12, 14 };
		for (int step : pauses) {
			for (int i = 0; i < 40 && !game.tutorialPaused; i++) GameHarness.key(-5);
			assertTrue(game.tutorialPaused);
			assertEquals(step, game.tutorialStep);
			switch (step) {
			case 3: GameHarness.key(-4); break;
			case 5: GameHarness.key(-4); GameHarness.key(-4); break;
			case 7: GameHarness.key(48); break;
			case 12: GameHarness.key(49); break;
			default: // 9 and 14 kill, 11 is a combo
				for (int i = 0; i < 400 && game.tutorialPaused; i++) {
					if (step == 11) { GameHarness.key(-5); GameHarness.key(-5); } else fightStep();
				}
			}
			GameHarness.frames(2);
			assertFalse(game.tutorialPaused);
			assertTrue(game.tutorialKeyDelay > 0 || step == 11); // a pause before the next line takes keys
			GameHarness.frames(8);
		}
		for (int i = 0; i < 40 && game.tutorialMode; i++) GameHarness.key(-5);
		GameHarness.frames(14);
		assertFalse(game.tutorialMode);
		assertEquals(10, game.mode); // pop-up 94 was answered on the world map the event led to
		assertEquals(1, game.tutorialDone[1]);
	}
}
