import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The in-game menu (HotMenu) and its bag (InventoryPanel), driven by keys as a player uses them. */
public class HotMenuTest {
	GameCanvas g;

	/** New game from the title to the world map (home node 402), past the prologue. */
	void newGame(boolean storyPlayed) throws Exception {
		g = GameHarness.start();
		GameHarness.frames(20);
		for (int i = 0; i < 10 && g.mode == 0; i++) {
			boolean prologue = ((MainMenu) g.scene).screen == 4;
			if (prologue && storyPlayed) {
				g.storyScheme.eventId = 1; // event 0 played: running mode open, event 1 waits in the castle
				g.tutorialDone[0] = 1;
			}
			press(prologue ? 35 : -5);
			GameHarness.frames(10);
		}
		GameHarness.frames(5);
		assertEquals(10, g.mode);
	}

	/** From the world map up to field node 1 in the running stage (stage 0), past the map banner. */
	void runningStage() throws Exception {
		newGame(true);
		press(-1, -5);
		for (int i = 0; i < 40 && (g.mode != 4 || !g.isBannerDone()); i++) GameHarness.frame();
		assertEquals(4, g.mode);
	}

	void press(int... keys) { for (int k : keys) GameHarness.key(k); }

	/** -6 opens the menu; left/right go to tab t and OK enters it. */
	HotMenu open(int tab) {
		press(-6);
		HotMenu m = g.overlayScene;
		assertNotNull(m);
		while (m.menuTab != tab) press(tab == 4 ? -3 : -4);
		if (tab != 3) press(-5);
		return m;
	}

	/** Moves the bag cursor to the first cell holding id (a stage may have dropped items in front). */
	void select(int id) {
		for (int i = 0; i < 60 && g.selectedItemId() != id; i++) press(-4);
		assertEquals(id, g.selectedItemId());
	}

	/** OK opens the page of the item under the cursor, OK again takes its option 1. */
	void firstOption() {
		press(-5);
		assertTrue(g.inventory.detailOpen);
		press(-5);
	}

	void answer(boolean yes, int popUp) {
		assertEquals(popUp, g.popUpId);
		press(yes ? -5 : -7);
		GameHarness.frame();
	}

	@Test
	public void spentPointsAreKeptOrReverted() throws Exception {
		newGame(true);
		GameCanvas.party[0].levelUp(); // two points
		HotMenu m = open(0);
		press(-5, -7); // leaving with a pending point asks first
		answer(true, 96);
		assertEquals(1, GameCanvas.party[0].statBonus[0]);
		assertEquals(11, GameCanvas.party[0].getAttack());
		press(-2, -5); // the last point raises 96 by itself
		assertEquals(1, GameCanvas.party[0].statBonus[1]);
		answer(false, 96);
		assertEquals(0, GameCanvas.party[0].statBonus[1]);
		assertEquals(1, GameCanvas.party[0].bonusPoints);
		press(-7);
		assertEquals(0, m.state);
	}

	@Test
	public void skillIsLearnedAndPutIntoQuickSlot() throws Exception {
		newGame(true);
		GameCanvas.party[0].levelUp();
		GameCanvas.party[0].levelUp(); // level 3, two skill points
		open(1);
		press(-4, -5, -5); // skill 1 (level 2): its page, learn
		assertEquals(1, g.skillLevels[1]);
		assertEquals(1, GameCanvas.skillPoints);
		press(-3, -5, -5); // skill 0 needs level 4
		answer(true, 83);
		assertEquals(0, g.skillLevels[0]);
		press(-7, -4, -5, -5, -5, -5); // skill 1 to level 2, then no point left
		answer(true, 101);
		assertEquals(2, g.skillLevels[1]);
		assertEquals(0, GameCanvas.skillPoints);
		press(-7, 35, -4, -4, -5); // the learned skill into the quick slot of key 7
		assertEquals(1, g.quickSlots[2]);
		assertEquals(-1, g.quickSlots[0]);
	}

	@Test
	public void rightKeyFollowsTheSkillUnlocks() throws Exception {
		newGame(true);
		for (int i = 0; i < 11; i++) g.skillLevels[i] = 1; // skills 0-10 learned, 11 not
		HotMenu m = open(1);
		for (int i = 0; i < 12; i++) press(-4);
		assertEquals(12, m.cursor); // 12 needs 8, 9 and 10
		press(-4);
		assertEquals(12, m.cursor); // 13 needs 11
	}

	@Test
	public void gearIsPutOnAndTakenOffWithItsChecks() throws Exception {
		newGame(true);
		g.addItem(10, 0); // weapon, attack 5, no level needed
		g.addItem(19, 0); // needs level 50
		g.addItem(60, 0); // dragon gear, no dragon yet
		open(2);
		press(35);
		assertEquals(0, GameCanvas.party[0].gearSlots[1]);
		assertTrue(g.slots[0].equipped);
		assertEquals(15, GameCanvas.party[0].getAttack());
		press(35);
		assertEquals(-1, GameCanvas.party[0].gearSlots[1]);
		assertEquals(10, GameCanvas.party[0].getAttack());
		press(-4, 35);
		answer(true, 83);
		press(-4, 35);
		answer(true, 53);
		press(-4, 35); // an empty cell: nothing happens
		assertEquals(0, g.popUpId);
		assertEquals(-1, GameCanvas.party[1].gearSlots[1]);
	}

	@Test
	public void fullSetShowsItsEffectAndWornPieceIsKept() throws Exception {
		newGame(true);
		for (int slot = 0; slot < 5; slot++) g.addItem(slot * 10 + 3, 0); // series 3, level 15 each
		GameCanvas.party[0].level = 15;
		open(2);
		for (int slot = 0; slot < 5; slot++) press(35, -4);
		assertEquals(3, GameCanvas.party[0].selectedSkill);
		assertEquals(10 + 20 + 5, GameCanvas.party[0].getAttack()); // base, item 13, set row 3
		assertEquals(1 + 9 + 13 + 9 + 9 + 5, GameCanvas.party[0].getDefense());
		press(-3);
		firstOption(); // 1: the set view
		assertTrue(g.overlayScene.setViewOpen);
		press(-7);
		assertFalse(g.overlayScene.setViewOpen);
		press(-2, -5); // 2: discard, but it is worn
		answer(true, 32);
		assertEquals(5, g.usedSlots);
		press(-7);
		assertFalse(g.inventory.detailOpen);
	}

	@Test
	public void potionAndResetItemAreUsed() throws Exception {
		newGame(true);
		g.addItem(100, 2); // heals 50 HP
		g.addItem(231, 1); // gives back the hero's spent points
		GameCanvas.party[0].hp = 10;
		GameCanvas.party[0].statBonus[2] = 3;
		open(2);
		firstOption();
		answer(true, 79);
		assertEquals(60, GameCanvas.party[0].hp);
		assertEquals(1, g.getItemCount(100));
		assertNull(g.inventory.itemImage); // page closed: the next one loads its own icon
		press(35); // the potion goes into the quick slot of '*'
		assertEquals(100, g.quickSlots[4]);
		press(-4);
		firstOption();
		answer(true, 79);
		assertEquals(0, GameCanvas.party[0].statBonus[2]);
		assertEquals(3, GameCanvas.party[0].bonusPoints);
		assertEquals(0, g.getItemCount(231));
	}

	@Test
	public void treasureBoxNeedsRoomThenGivesItsReward() throws Exception {
		newGame(true);
		for (int i = 0; i < 59; i++) g.addItem(1, 0);
		g.addItem(225, 2); // tier 0, in the last cell
		open(2);
		press(-3);
		assertEquals(225, g.selectedItemId());
		firstOption();
		answer(true, 17); // full bag
		press(-7, -3);
		firstOption(); // 1: discard
		answer(true, 80);
		assertEquals(225, g.selectedItemId());
		firstOption();
		GameCanvas.rng = new java.util.Random(13); // rolls a tier-0 reward of category 0: potion 100
		answer(true, 30);
		assertEquals(1, g.getItemCount(225));
		assertEquals(1, g.getItemCount(100));
		assertEquals(1000, g.popUpId);
	}

	@Test
	public void storyJumpKeepsThePlayerOnTheField() throws Exception {
		newGame(false); // event 0 plays on the world map and sends the hero to running field 1
		for (int i = 0; i < 80 && !(g.mode == 4 && g.isBannerDone() && !g.popUpOpen); i++) {
			if (g.popUpOpen || g.storyScheme.active) press(g.popUpId == 94 ? -7 : -5); // no tutorial
			else GameHarness.frame();
		}
		assertTrue(g.storyScheme.jumpRequested);
		open(4);
		press(-5);
		answer(true, 102);
		assertEquals(4, g.mode);
	}

	@Test
	public void scrollTakesThePlayerToTheZonesTown() throws Exception {
		runningStage();
		g.storyScheme.eventId = 2; // an event that does not start in town 401
		g.storyScheme.loadEvent();
		g.addItem(222, 2);
		open(2);
		select(222);
		firstOption();
		answer(true, 92);
		for (int i = 0; i < 5 && g.mode != 3; i++) GameHarness.frame();
		assertNull(g.overlayScene);
		assertEquals(3, g.mode);
		assertEquals(401, g.currentMapId); // node 1 lies in zone 0, whose first town is the castle
		assertEquals(1, g.getItemCount(222));
		GameHarness.frames(15);
		assertFalse(open(4).isEnabled(0)); // a town is no field map: entry 0 saves
	}

	@Test
	public void fieldMapBagTakesAFailedPickupAfterADiscard() throws Exception {
		runningStage();
		while (g.usedSlots < g.slotLimit - 1) g.addItem(5, 0);
		g.addItem(225, 1);
		GameCanvas.player.pickupId = 100; // the pick-up, as ArcadeScene makes it
		GameCanvas.player.pickupAmount = 1;
		assertTrue(g.tryAddItem());
		answer(true, 18);
		assertEquals(2, g.overlayScene.menuTab);
		press(-5);
		select(225);
		firstOption();
		answer(true, 151); // no boxes on a field map
		press(-7, -3);
		firstOption(); // 1: discard
		answer(true, 80);
		GameHarness.frame();
		assertNull(g.overlayScene);
		assertEquals(1, g.getItemCount(100));
		assertEquals(60, g.usedSlots);
		open(4); // entry 0 leaves the field map
		assertTrue(g.overlayScene.isEnabled(0));
		press(-5);
		answer(true, 93);
		GameHarness.frames(5);
		assertEquals(10, g.mode);
	}

	@Test
	public void questTabShowsTheEventRows() throws Exception {
		newGame(true);
		g.storyScheme.eventId = 2; // reached by playing events 0 and 1: bring three of item 206
		g.storyScheme.loadEvent();
		g.addItem(206, 1);
		GameHarness.frame();
		final List<String> drawn = new ArrayList<String>();
		g.textRenderer = new TextWriter(1) {
			public void drawText(String text, int x, int y, boolean singleLine) {
				drawn.add(text);
				super.drawText(text, x, y, singleLine);
			}
		};
		open(3);
		assertTrue(drawn.contains(g.storyScheme.titles[0]));
		assertTrue(drawn.contains(GameCanvas.readLinesResource("item/item206")[0] + "  1/3"));
	}

	@Test
	public void systemTabSavesAndGoesBackToTitle() throws Exception {
		newGame(true);
		GameCanvas.gold = 1234;
		HotMenu m = open(4);
		assertFalse(m.isEnabled(0));
		press(-5);
		answer(true, 99);
		assertEquals(103, g.popUpId);
		assertTrue(g.popUpOpen);
		press(-5);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHarness.records("save.txt")[0]));
		in.readInt(); // stage, then gold
		assertEquals(1234, in.readInt());
		press(-2, -2, -2, -5);
		answer(true, 97);
		GameHarness.frames(3);
		assertNull(g.overlayScene);
		assertEquals(1, g.mode);
	}
}
