/*
 * Checks the bag rules on a fresh game: item 100 stacks in one slot up to 99, items below id 100
 * each take their own slot, removing an item compacts the slots, and a full bag refuses more.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The bag rules that pick-ups, shops and the bag rest on. */
public class InventoryTest {
	GameCanvas game;

	@Before
	public void startGame() throws Exception {
		game = GameHarness.start();
		GameHarness.frame();
	}

	@Test
	public void stackGrowsTo99AndNoFurther() {
		game.addItem(100, 60);
		game.addItem(100, 39);
		assertEquals(99, game.getItemCount(100));
		// 60 + 39 already make 99, so this one is dropped and no second slot opens.
		game.addItem(100, 1);
		assertEquals(99, game.getItemCount(100));
		assertEquals(1, game.usedSlots);
	}

	@Test
	public void gearBelowId100TakesItsOwnSlot() {
		game.addItem(5, 3);
		// Id 5 is below 100, so the second add takes slot 1 with its own count 7 instead of
		// stacking to 10.
		game.addItem(5, 7);
		assertEquals(2, game.usedSlots);
		assertEquals(5, game.slots[1].itemId);
		assertEquals(7, game.slots[1].count);
	}

	@Test
	public void removingAnItemCompactsTheSlots() {
		game.addItem(100, 2);
		game.addItem(5, 0);
		game.addItem(104, 3);
		// Removing the middle slot moves item 104 from index 2 down to 1 and leaves index 2 empty
		// as -1.
		game.removeItem(5, 1);
		assertEquals(2, game.usedSlots);
		assertEquals(100, game.slots[0].itemId);
		assertEquals(104, game.slots[1].itemId);
		assertEquals(-1, game.slots[2].itemId);
	}

	@Test
	public void fullBagTakesNothingMore() {
		// Each gear item takes its own slot, so slotLimit adds fill every slot.
		for (int i = 0; i < game.slotLimit; i++) game.addItem(1, 0);
		game.addItem(100, 1);
		assertEquals(game.slotLimit, game.usedSlots);
		assertEquals(0, game.getItemCount(100));
	}
}
