import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

/** The castle and towns (mode 3), entered and played as a player does. */
public class TownTest {
	GameCanvas game;

	/** A new game played through its opening to the world map, at a point of the story with nothing due nearby. */
	@Before
	public void toWorldMap() throws Exception {
		GameHarness.start();
		game = GameHarness.toWorldMap(23); // event 23's start map is a zone-1 field
		assertEquals(10, game.mode);
	}

	/** Standing on a town node of the world map, OK opens the node menu and OK again enters. */
	void enterNode(int node) {
		WorldMap.currentMap = WorldMap.cursorMap = node;
		GameHarness.key(-5);
		GameHarness.key(-5);
		GameHarness.frames(14);
		assertEquals(3, game.mode);
		assertEquals(node, game.currentMapId);
	}

	BattleScene town() {
		return (BattleScene) game.scene;
	}

	/** Walks (run steps of 20 px) until the hero stands in [from, from + 60). */
	void walkTo(int from) {
		for (int i = 0; i < 200 && (GameCanvas.player.posX < from || GameCanvas.player.posX >= from + 60); i++) {
			GameHarness.key(GameCanvas.player.posX < from ? -4 : -3);
		}
		GameHarness.frames(8);
		assertTrue(GameCanvas.player.posX >= from && GameCanvas.player.posX < from + 60);
	}

	/** OK on the NPC, then OK until its lines are through. */
	void talk() {
		GameHarness.key(-5);
		assertTrue(game.subSceneActive);
		for (int i = 0; i < 60 && game.subSceneActive; i++) GameHarness.key(-5);
		assertFalse(game.subSceneActive);
		GameHarness.frames(2);
	}

	int[] firstInts(String store, int n) throws Exception {
		byte[][] records = GameHarness.records(store);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[0]));
		int[] out = new int[n];
		for (int i = 0; i < n; i++) out[i] = in.readInt();
		return out;
	}

	@Test
	public void entersEachKindOfMap() throws Exception {
		enterNode(402);
		assertTrue(game.castleMode);
		assertNotNull(game.background.backData); // back/home
		assertNotNull(game.dateImage);
		assertNotNull(game.hud);
		assertEquals(70, GameCanvas.player.posX); // beside the exit
		assertEquals("town", GameCanvas.sound.currentTrack);
		walkTo(0);
		GameHarness.key(-5); // the exit
		GameHarness.frames(14);
		assertEquals(10, game.mode);

		enterNode(403);
		assertNotNull(game.background.backSame);
		assertTrue(game.mapTitle.indexOf("附近") < 0);

		walkTo(0);
		GameHarness.key(-5); // the exit
		GameHarness.frames(14);
		enterNode(401);
		assertEquals("castle", GameCanvas.sound.currentTrack);
		walkTo(355);
		GameHarness.key(-5); // the castle's door
		GameHarness.frames(14);
		assertEquals(399, game.currentMapId);
		assertEquals("艾普仑王城内", game.mapTitle);
		assertEquals(70, GameCanvas.player.posX); // beside the door back
		walkTo(0);
		GameHarness.key(-5);
		GameHarness.frames(14);
		assertEquals(401, game.currentMapId);
		assertEquals(425, GameCanvas.player.posX); // beside the door he came through
	}

	@Test
	public void walksToAnNpcAndTalks() {
		enterNode(401);
		walkTo(660); // the guard, script 21
		GameHarness.key(-5);
		assertTrue(game.subSceneActive);
		assertEquals(21, game.scriptId);
		assertNotNull(game.subScene.lines);
		for (int i = 0; i < 60 && game.subSceneActive; i++) GameHarness.key(-5);
		assertFalse(game.subSceneActive);
		assertEquals(0, game.gateState);
		GameHarness.key(-4);
		assertTrue(GameCanvas.player.posX > 660);
	}

	@Test
	public void buysWithGoldCharged() {
		GameCanvas.gold = 1000;
		enterNode(403);
		walkTo(300); // the potion seller, script 23
		talk();
		assertEquals(0, game.inventory.mode);
		assertEquals(100, game.selectedItemId());
		GameHarness.key(-5);
		assertEquals(5000, game.popUpId);
		GameHarness.key(-4); // two
		GameHarness.key(-5);
		GameHarness.frames(2);
		assertEquals(1000 - 2 * 20, GameCanvas.gold);
		assertEquals(2, game.getItemCount(100));
		GameHarness.key(-7);
		assertNull(game.inventory);
		assertEquals(0, game.gateState);
	}

	@Test
	public void buyAtNinetyNineHeldOffersNoneAndKeepsTheGold() {
		game.addItem(100, 99);
		GameCanvas.gold = 1000;
		enterNode(403);
		walkTo(300);
		talk();
		GameHarness.key(-5);
		assertEquals(5000, game.popUpId);
		assertEquals(0, game.popUp.selection);
		GameHarness.key(-4);
		GameHarness.key(-2);
		GameHarness.key(-5);
		GameHarness.frames(2);
		assertEquals(1000, GameCanvas.gold);
		assertEquals(99, game.getItemCount(100));
	}

	@Test
	public void buyIsRefusedWithoutGold() {
		GameCanvas.gold = 10;
		enterNode(403);
		walkTo(150); // the general store, script 9: gear first
		talk();
		assertEquals(1, game.inventory.mode);
		int item = game.selectedItemId();
		GameHarness.key(-5);
		GameHarness.key(-5);
		GameHarness.frames(2);
		assertEquals(15, game.popUpId);
		assertEquals(10, GameCanvas.gold);
		assertEquals(0, game.usedSlots);
		assertEquals(0, game.getItemCount(item));
	}

	@Test
	public void sellsAtHalfPrice() {
		game.addItem(100, 3);
		enterNode(403);
		walkTo(300);
		talk();
		GameHarness.keys(-6, 3); // buy lists 0, 1, 2, then the bag
		assertEquals(3, game.inventory.mode);
		GameHarness.key(-5);
		assertEquals(6000, game.popUpId);
		GameHarness.key(-5);
		GameHarness.frames(2);
		assertEquals(10, GameCanvas.gold);
		assertEquals(2, game.getItemCount(100));
	}

	@Test
	public void depositsAndWithdraws() throws Exception {
		game.addItem(100, 3);
		enterNode(403);
		walkTo(450); // the banker, script 28
		talk();
		assertEquals(16, game.inventory.mode);
		GameHarness.key(-5);
		assertEquals(3000, game.popUpId);
		GameHarness.key(-4);
		GameHarness.key(-5); // two into the bank
		GameHarness.frames(2);
		assertEquals(1, game.getItemCount(100));
		assertArrayEquals(new int[] { 100, 2 }, firstInts("save_L.txt", 2));

		GameHarness.key(-6); // the bank side
		GameHarness.key(-5);
		assertEquals(4000, game.popUpId);
		GameHarness.key(-5); // one back
		GameHarness.frames(2);
		assertEquals(2, game.getItemCount(100));
		assertArrayEquals(new int[] { 100, 1 }, firstInts("save_L.txt", 2));
		GameHarness.key(-7);
		game.loadBank();
		assertEquals(1, game.bankSlots[0].count);
	}

	@Test
	public void bankedGearKeepsItsPrefixBonus() throws Exception {
		game.addItem(10, 1); // weapon, attack 5, prefix 1 (bonus 1)
		enterNode(403);
		walkTo(450);
		talk();
		GameHarness.key(-5);
		GameHarness.key(-5); // into the bank
		GameHarness.frames(2);
		GameHarness.key(-6); // the bank side
		assertEquals(10, game.bankSlots[0].itemId);
		assertEquals(2, game.inventory.prefixBonus[0]); // 1 x (5 / 2, the weapon's divisor)
	}

	@Test
	public void travelsToTheOtherTown() {
		GameCanvas.gold = 500;
		enterNode(403);
		walkTo(600); // the innkeeper, script 20
		talk();
		assertEquals(7000, game.popUpId);
		GameHarness.key(-5); // yes
		GameHarness.frames(14);
		assertEquals(400, GameCanvas.gold);
		assertEquals(3, game.mode);
		assertEquals(401, game.currentMapId);
		assertEquals(401, WorldMap.currentMap);
	}

	@Test
	public void gardenAndNurtureReturnToTheSameSpot() {
		game.tutorialDone[4] = 1;
		game.tutorialDone[5] = 1;
		game.addItem(221, 1);
		enterNode(402);
		walkTo(160); // the farmer, script 10
		int x = GameCanvas.player.posX;
		talk();
		GameHarness.frames(14);
		assertEquals(8, game.mode);
		leaveByMenu();
		assertEquals(3, game.mode);
		assertEquals(402, game.currentMapId);
		assertEquals(x, GameCanvas.player.posX);

		walkTo(300); // the dragon keeper, script 25
		x = GameCanvas.player.posX;
		talk();
		GameHarness.frames(14);
		assertEquals(9, game.mode);
		leaveByMenu();
		assertEquals(3, game.mode);
		assertEquals(x, GameCanvas.player.posX);
	}

	/** The in-game menu's system tab, entry 0 ("leave"), yes. */
	void leaveByMenu() {
		GameHarness.frames(12);
		while (game.popUpOpen) GameHarness.key(-5);
		GameHarness.key(-6);
		assertTrue(game.overlayActive);
		GameHarness.key(-5);
		GameHarness.key(-5);
		assertEquals(91, game.popUpId);
		GameHarness.key(-5);
		GameHarness.frames(16);
	}

	@Test
	public void leavesToTheWorldMap() throws Exception {
		enterNode(403);
		GameCanvas.gold = 777;
		walkTo(0);
		GameHarness.key(-5); // the exit
		GameHarness.frames(14);
		assertEquals(10, game.mode);
		assertEquals(403, WorldMap.currentMap);
		assertEquals(777, firstInts("save.txt", 2)[1]); // autosaved on the way out
	}

	@Test
	public void deathMenuVillageLandsInTown() {
		game.tutorialDone[1] = 1;
		GameCanvas.party[0].hp = 1;
		GameHarness.key(48); // genre
		GameHarness.key(-4);
		GameHarness.key(-5);
		GameHarness.key(-1); // node 1
		GameHarness.key(-5);
		GameHarness.frames(14);
		assertEquals(5, game.mode);
		for (int i = 0; i < 400 && game.scene instanceof BattleScene && !town().panelOpen; i++) {
			if (GameCanvas.player.visible && i % 8 == 0) GameHarness.key(-4); else GameHarness.frame();
		}
		assertTrue(town().panelOpen);
		GameHarness.key(-5); // village
		GameHarness.frames(14);
		assertEquals(3, game.mode);
		assertEquals(game.townMapId, game.currentMapId);
		assertTrue(GameCanvas.player.visible);
	}
}
