import static org.junit.Assert.*;

import org.junit.Test;

/** The farm (mode 8): the field farm from the world map, the town garden, and the farm tutorial. */
public class FarmTest {
	GameCanvas g;
	int away; // game minutes spent out of the farm, as the garden is entered

	static void press(int... keys) {
		for (int k : keys) GameHarness.key(k);
	}

	/** New game, prologue skipped, first story stage cleared: the hero stands on the world map at node. */
	void worldMap(int node) throws Exception {
		g = GameHarness.start();
		GameHarness.frames(20);
		for (int i = 0; i < 12 && g.mode != 10; i++) {
			press(((MainMenu) g.scene).screen == 4 ? 35 : -5);
			GameHarness.frames(20);
		}
		closeAll(); // the first event sends the hero into a stage; clearing it finishes the event
		g.storyScheme.finishEvent();
		WorldMap.currentMap = WorldMap.cursorMap = node;
		g.nextMapId = 0; // leaving the stage for the world map
		g.scene.setState(10);
		GameHarness.frames(10);
		closeAll();
		assertEquals(10, g.mode);
	}

	/** Answers pop-ups and story lines as a player does, declining tutorial offers. */
	void closeAll() {
		for (int i = 0; i < 80 && (g.popUpOpen || g.storyScheme.active || g.loadingScene); i++) {
			press(g.popUpId == 94 ? -7 : -5);
			GameHarness.frames(3);
		}
	}

	/** The node menu's farm entry (OK, down, down, OK), with the farm unlocked and seeds in the bag. */
	void field(int seeds) throws Exception {
		worldMap(1);
		g.tutorialDone[4] = 1;
		g.addItem(221, seeds);
		press(-5, -2, -2, -5);
		GameHarness.frames(5);
		assertEquals(8, g.mode);
		assertFalse(TycoonScreen.premium);
	}

	/** Talks to the garden NPC of town 403 (script 26): the hero stands at its spot and presses OK. */
	TycoonScreen garden() {
		GameHarness.frames(12);
		GameCanvas.player.posX = 780; GameCanvas.player.posY = 190;
		press(-5);
		assertEquals(26, g.scriptId);
		for (int i = 0; i < 30 && g.subSceneActive; i++) press(-5);
		away = g.farmTicks;
		GameHarness.frame(); // builds the garden
		assertEquals(8, g.mode);
		assertTrue(TycoonScreen.premium);
		assertEquals(0, g.farmTicks);
		return (TycoonScreen) g.scene;
	}

	/** Presses the keys, then lets plot 0's animation end. */
	static void work(int... keys) {
		press(keys);
		GameHarness.frames(8);
	}

	MotionState plot(int i) { return ((TycoonScreen) g.scene).slots[i]; }

	/** Sows plot 0 (keys 0, 1): the sown plant asks for water (axis 0) on a countdown. */
	void sow() {
		work(48, 49);
		assertEquals(3, plot(0).kind);
		assertEquals(1, plot(0).stepMode);
	}

	/** Lets plot 0's rising gauge reach its mark, then presses the plot key: rating 1. */
	void pressAtMark() {
		while (plot(0).currentPos * 35 / plot(0).targetPos < plot(0).startPos * 35 / plot(0).targetPos - 1) GameHarness.frame();
		press(49);
	}

	/** The in-game menu (-6) opens on its system tab; its first entry asks pop-up 91, and yes leaves. */
	void leave() {
		press(-6, -5, -5);
		assertEquals(91, g.popUpId);
		press(-5);
		GameHarness.frames(5);
	}

	@Test
	public void fieldPlotGrowsFromSowingToHarvest() throws Exception {
		field(1);
		sow();
		assertEquals(0, g.getItemCount(221));
		press(48);
		assertEquals(90, g.popUpId); // no seed left
		press(-5, 55, 49); // water on the countdown
		assertEquals(2, plot(0).stepMode);
		pressAtMark();
		assertEquals(4, plot(0).kind);
		pressAtMark();
		assertEquals(5, plot(0).kind);
		assertEquals(2, plot(0).axis); // fertiliser wanted
		press(56, 49);
		pressAtMark();
		assertEquals(6, plot(0).kind);
		assertEquals(3, plot(0).axis); // pests
		press(57, 49);
		pressAtMark();
		assertEquals(7, plot(0).kind);
		pressAtMark();
		assertEquals(8, plot(0).kind); // ripe
		int reward = plot(0).speed, energy = plot(0).energy, gold = GameCanvas.gold, used = g.usedSlots, count = g.getItemCount(reward);
		work(49);
		if (reward == 275) assertEquals(gold + energy / 5, GameCanvas.gold);
		else assertTrue(reward < 100 ? g.usedSlots == used + 1 : g.getItemCount(reward) == count + 1);
		assertEquals(2, plot(0).kind); // a fresh field plot
	}

	@Test
	public void timingPressIsRatedAndChangesEnergy() throws Exception {
		field(1);
		sow();
		press(55, 49);
		int energy = plot(0).energy;
		press(49); // far below the mark
		assertEquals(4, plot(0).result);
		assertTrue(plot(0).energy < energy);
		assertEquals("fail", GameCanvas.sound.currentTrack);
		energy = plot(0).energy;
		pressAtMark();
		assertEquals(1, plot(0).result);
		assertEquals(energy + 10, plot(0).energy);
		assertEquals("success", GameCanvas.sound.currentTrack);
	}

	@Test
	public void wrongActionCostsEnergyAndCountdownOutResetsThePlot() throws Exception {
		field(1);
		sow();
		press(56, 49); // fertiliser on a plant that wants water
		assertEquals(95, plot(0).energy);
		assertEquals(3, plot(0).kind);
		while (plot(0).kind == 3) GameHarness.frame();
		assertEquals(2, plot(0).kind);
		assertEquals(0, plot(0).stepMode);
		assertEquals(4, plot(0).result);
		assertEquals("fail", GameCanvas.sound.currentTrack);
	}

	@Test
	public void fieldFarmShowsItsHudAndLeavesToTheWorldMap() throws Exception {
		field(3);
		GameHarness.frames(3);
		assertEquals("tycoon", GameCanvas.sound.currentTrack);
		assertNotNull(g.dateImage); // the date bar
		leave();
		assertEquals(10, g.mode);
		assertEquals(0, g.currentMapId);
	}

	@Test
	public void gardenUsesBagToolsAndKeepsItsLayout() throws Exception {
		worldMap(403);
		press(-5, -5); // node menu: enter the town
		GameHarness.frames(5);
		assertEquals(3, g.mode);
		g.tutorialDone[4] = 1;
		g.addItem(255, 1); g.addItem(260, 1); g.addItem(265, 1); // hoe, rake, seed of tier 1
		TycoonScreen t = garden();
		assertEquals(0, plot(0).kind);
		press(55);
		assertEquals(87, g.popUpId); // no watering can
		press(-5, 42);
		assertTrue(t.pickingItem); // the bag lists the hoes
		press(35); // detail of the tool
		assertTrue(g.inventory.detailOpen);
		press(-7);
		assertFalse(g.inventory.detailOpen);
		work(-5, 49);
		assertEquals(1, plot(0).kind);
		assertEquals(0, g.getItemCount(255)); // the hoe is used up
		work(35, -5, 49);
		assertEquals(2, plot(0).kind);
		work(48, -5, 49);
		assertEquals(3, plot(0).kind);
		assertEquals(1, plot(0).wrapX); // seed tier
		assertEquals(0, g.usedSlots);
		MotionState ripe = plot(1); // a special plot grown earlier, ripe with its treasure
		ripe.kind = 8; ripe.wrapX = 4; ripe.speed = 187; ripe.launchNorthEast(5);
		t.slotImages[1] = GameCanvas.itemImage(187);
		g.addItem(100, 1);
		g.quickSlots[4] = 100; // an HP potion on the quick slot
		leave();
		assertEquals(3, g.mode); // back in town
		assertEquals(403, g.currentMapId);
		byte[] record = GameHarness.records("save_P.txt")[0];
		assertEquals(2 * 558, record.length);
		int saved = readInt(record, 4 * 15), x = readInt(record, 4 * 20);
		GameHarness.frames(60); // time passes in town
		press(-6, -7, 42); // the in-game menu opened and closed, then '*'
		assertEquals(0, g.getItemCount(100));
		garden();
		assertTrue(away > 0);
		assertEquals(3, plot(0).kind);
		assertEquals(1, plot(0).wrapX);
		assertEquals(Math.max(0, saved - x * away), plot(0).currentPos); // grown while away
		GameHarness.frames(2);
		assertEquals(8, plot(1).kind); // the ripe special plot is drawn again
	}

	static int readInt(byte[] b, int at) { return java.nio.ByteBuffer.wrap(b).getInt(at); }

	/** Reads the tutorial's lines (OK) until it reaches the given step, where it waits for the player. */
	void step(int n) {
		GameHarness.frames(6); // the last rating fades
		for (int i = 0; i < 300 && g.tutorialStep != n; i++) press(-5);
		assertEquals(n, g.tutorialStep);
		assertTrue(g.tutorialPaused);
	}

	@Test
	public void tutorialStepsBackOnAFailureAndEndsOnTheWorldMap() throws Exception {
		worldMap(1);
		g.tutorialDone[4] = 1; // a story event grants the farm (slot 33 = 4) and offers its tutorial
		g.storyScheme.rewardPending = true;
		g.storyScheme.rewardItemId = 4;
		g.showPopUp(5);
		press(-5);
		assertEquals(94, g.popUpId);
		press(-5); // yes, teach me
		GameHarness.frames(5);
		assertEquals(8, g.mode);
		assertTrue(g.tutorialMode);
		step(4); press(48);
		step(6); press(49);
		step(8); press(55);
		step(9);
		GameHarness.frames(45); // the countdown runs out
		assertEquals(100, g.popUpId);
		press(-5);
		assertEquals(8, g.tutorialStep); // one step back
		step(9); press(49);
		step(11); press(49);
		step(12); press(49);
		step(14); press(56, 49);
		step(16); pressAtMark();
		step(18); press(57, 49);
		step(19); pressAtMark();
		step(21); pressAtMark();
		step(22); press(49);
		for (int i = 0; i < 300 && g.mode == 8; i++) press(-5);
		GameHarness.frames(5);
		assertEquals(10, g.mode);
		assertFalse(g.tutorialMode);
		assertEquals(1, g.tutorialDone[4]);
	}
}
