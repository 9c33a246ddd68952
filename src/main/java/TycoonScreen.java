/*
 * Runs a six-slot farming minigame in which each slot's MotionState carries a kind from 0 to 8,
 * and that kind decides what applyAction does when the player presses 1–6. Keys 7, 8, 9 and 0
 * (plus * and # in premium mode) first pick a pending action through chooseAction; in premium mode
 * the player then confirms an inventory item that sets toolLevel and seedTier. getState is the
 * per-frame tick: it handles popups, runs the scripted tutorial checks and calls advance, which
 * moves each slot's gauge until it runs out. render draws the slots, the action panel, the sale
 * message and tutorial hints, and drawStatus also changes slot state as its animations reach set
 * frames. Premium layouts persist through saveState and loadState, and the static flags premium,
 * paused and frozen are shared by every instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TycoonScreen
  extends BaseScreen
{
  /**
   * Per-item threshold list read from "itemRate", indexed by item id in the harvest roll; an item
   * is kept only when level × energy × a 1–100 roll beats its entry.
   */
  int itemRates[];
  /**
   * Set when a kind 8 slot is collected, so a second press cannot collect it twice; cleared when
   * drawStatus finishes the mode 8 animation and replaces the slot.
   */
  boolean saleDone;
  /**
   * Item ids for the current map, at most 64, in table order; rollItem and the harvest roll in
   * applyAction pick from it.
   */
  int sellItems[];
  /**
   * Routes input and pauses play: getState stops advance whenever it is above 0, non-premium state
   * 1 sends keys to the picker, cancelling there moves 1 to 2, and premium state 2 makes any key
   * leave.
   */
  int state;
  /**
   * Recomputed from state on every getState tick that reaches the simulation step, so it carries
   * no value of its own between ticks.
   */
  static boolean paused = false;
  /**
   * While true, drawing continues but phase, every frameCount, the effect counters and
   * messageTimer stop counting, so every animation holds still.
   */
  static boolean frozen = false;
  /**
   * Running total of ticks passed to advance. The score check runs only after each call, so a call
   * from 8 to 13 passes 10 without adding a point.
   */
  int elapsed;
  /**
   * Id of the inventory item confirmed in the picker; finishSlot removes one of it in premium
   * mode.
   */
  int toolItemId;
  static boolean premium = false;
  /**
   * Action 0–5 chosen by chooseAction, or -1 when none is pending. drawPanel highlights its cell,
   * drawSelection shows it and applyAction compares against it.
   */
  int pendingAction;
  /**
   * Frame 1 of the "shadow" sheet, drawn under every slot.
   */
  Image shadowImage;
  final int width = 720;
  Image tutorialImages[];
  Image seedCountImages[];
  Image plantImages[];
  Image sickPlantImages[];
  Image objectImages[];
  Image slotImages[];
  Image spareImages[];
  Image interfaceImages[];
  Image numberImages[];
  Image fruitImages[];
  /**
   * Six slots, three per row as laid out by slotX and slotY. A slot is reset by replacing its
   * entry with a new MotionState, not by clearing fields.
   */
  MotionState slots[];
  final int slotCountLimit = 5;
  /**
   * Slot index 0–5 set by keys 1–6 just before applyAction; rateTiming, isActionValid and
   * setSlotTimer all read it, so it must be set before they run.
   */
  int selected;
  /**
   * True while the inventory picker is open; onKey then sends every key to handleItemPickKey and
   * render draws the inventory frame over the screen.
   */
  boolean pickingItem;
  /**
   * Frames the sale message has been shown; showMessage clears the message at 10, and the end of
   * the mode 8 animation sets it back to 0.
   */
  int messageTimer;
  /**
   * Coins from the last coin sale, or 1 for an item reward; showMessage draws only while it is
   * above 0, so 0 also means no message.
   */
  int saleValue;
  String message;
  int score;
  /**
   * stats[1] of the item confirmed for action 4; in premium mode rollItem uses it as the reward
   * range and as wrapX, the plant sprite row.
   */
  int seedTier;
  /**
   * Sum of all coin payouts made by applyAction; item rewards add nothing.
   */
  int totalSales;
  /**
   * stats[0] of the last confirmed item. Besides indexing levelBonus, the value 4 swaps the mode 1
   * sprite, sets wrapX 4 at the end of mode 1 and decides the pairing in isActionValid.
   */
  int toolLevel;
  final byte noItem = -1;
  final byte kindEmpty = 0;
  final byte kindOne = 1;
  final byte kindTwo = 2;
  final byte kindThree = 3;
  final byte kindFour = 4;
  final byte kindFive = 5;
  final int optionNone = 0;
  final int optionOne = 1;
  final int optionTwo = 2;
  final int optionThree = 3;
  final int optionFour = 4;
  final int optionFive = 5;
  /**
   * Two entries per action 0–5. The even entry is the icon's x offset from centerX inside its
   * panel cell, and the odd entry is the y offset added by drawActionIcon; action 2, for example,
   * uses -94 and 10.
   */
  final int[] labelOffsets = { -94, 9, -94, 10, -95, 11, -94, 11, -95, 10, -91, 11 };
  /**
   * Energy added by finishSlot, indexed by toolLevel 0–4.
   */
  final int[] levelBonus = { 0, 10, 30, 50, 100 };
  
  /**
   * Builds the screen on the shared GameCanvas. loadLayout becomes premium, but tutorial mode
   * turns it off and seeds a fresh party member, map 1 and a single item 221. The sell list, item
   * rates, images and slots are then prepared, and any stored farmTicks are played at once.
   */
  public TycoonScreen(GameCanvas g, boolean loadLayout)
  {
    System.out.println("=======================G_Tycoon===========================");
    super.game = g;
    premium = loadLayout;
    
    // Six entries, matching the fixed loops of 6 in drawing and advance.
    this.slots = new MotionState[6];
    
    // Tutorial setup: loads the pointer images and dialog images, shows the stage's first tutorial
    // line, and resets the game's item slots so that only one item 221 is held.
    if (super.game.tutorialMode) {
      premium = false;
      this.tutorialImages = GameCanvas.loadImageSheet("tutorial");
      
      super.game.dialogView.loadImages();
      super.game.tutorialLines = GameCanvas.readLinesResource("tutorial" + GameCanvas.stage);
      super.game.textRenderer.setText(super.game.tutorialLines[0], 12, GameCanvas.screenHeight - 62, 3);
      
      GameCanvas.party[0] = new PlayerStats();
      super.game.currentMapId = 1;
      
      int i = 0;
      // Every game item slot is replaced, so the single 221 entry set next is the only item and
      // usedSlots is 1.
      for (i = 0; i < super.game.slots.length; i++) {
        super.game.slots[i] = new ScriptState();
      }
      super.game.slots[0].itemId = 221;
      super.game.slots[0].count = 1;
      super.game.usedSlots = 1;
    }
    
    // Builds the sell list from two tables. Each map row holds 20 cells in itemSellList1, read
    // first, and 44 in itemSellList0, read second. Each row stops at its first empty cell, so n is
    // at most 64. For example, map 405 uses row 3: cells 60–79 of the first table and 132–175 of
    // the second.
    String[] tsv = GameCanvas.readTsvResource("itemSellList0");
    // Both tables are flat cell arrays, so a row starts at row × 20 in this one and at row × 44 in
    // the other.
    String[] special = GameCanvas.readTsvResource("itemSellList1");
    
    // 64 is 20 + 44, the most the two loops below can add together.
    int[] itemIds = new int[64];
    int n = 0;
    int i = 0;
    // Maps up to 401 all use row 0. After that, each map moves one row on (map 402 is row 0, map
    // 403 is row 1).
    if (super.game.currentMapId > 401) {
      i = super.game.currentMapId - 402;
    }
    // The length check stops the loop at the first blank cell, since Integer.parseInt would throw
    // NumberFormatException on an empty string.
    for (int j = 0; (j < 20) && (special[(i * 20 + j)].length() != 0); j++) {
      itemIds[n] = Integer.parseInt(special[(i * 20 + j)]);
      n++;
    }
    for (int j = 0; (j < 44) && (tsv[(i * 44 + j)].length() != 0); j++) {
      itemIds[n] = Integer.parseInt(tsv[(i * 44 + j)]);
      n++;
    }
    // Copied into an exact-size array, so sellItems.length is the real entry count that random
    // picks depend on.
    this.sellItems = new int[n];
    for (int j = 0; j < this.sellItems.length; j++) {
      this.sellItems[j] = itemIds[j];
    }
    this.itemRates = GameCanvas.readIntList("itemRate", false);
    
    // -1 means no action is pending.
    this.pendingAction = -1;
    // Images load before loadState because loadState fills slotImages for kind 8 slots, and the
    // plant sheet chosen depends on premium being set already.
    loadImages();
    initSlots();
    // In premium mode, the saved layout replaces the fresh slots, and every slot's scale is then
    // forced to 1000 whatever was stored.
    if (premium) {
      // Premium mode needs its own InventoryPanel, since chooseAction and handleItemPickKey use it
      // for every premium action.
      super.game.inventory = new InventoryPanel(super.game);
      loadState();
      int j = 0; for (int ii = this.slots.length; j < ii; j++) {
        this.slots[j].scale = 1000;
      }
    }
    // Applies the ticks stored in farmTicks in a single advance call, then clears them so they
    // are not applied a second time.
    advance(super.game.farmTicks);
    super.game.farmTicks = 0;
  }
  
  /**
   * The drawing order sets the layers: slots first, then the panel over them, the sale message,
   * the picker frame when open and tutorial hints on top.
   */
  public void render()
  {
    drawSlots();
    drawPanel();
    showMessage();
    if (this.pickingItem) {
      super.game.inventory.drawFrame();
    }
    if (super.game.tutorialMode) {
      drawHint();
    }
  }
  
  /**
   * Draws the bottom action panel. In non-premium mode it first draws the seed counter as two
   * digits of the item 221 count, tens then units, so 37 shows 3 and then 7.
   */
  public void drawPanel() {
    if (!premium) {
      graphics.drawImage(this.interfaceImages[4], -1, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.seedCountImages[1], 17, 7, Graphics.TOP | Graphics.LEFT);
      super.game.drawNumber(27, 5, super.game.getItemCount(221) / 10, this.seedCountImages[0]);
      super.game.drawNumber(36, 5, super.game.getItemCount(221) % 10, this.seedCountImages[0]);
    }
    
    // Three nested boxes, each one pixel smaller on every side, give the panel a two-pixel border
    // around its fill.
    graphics.setColor(9710592);
    super.game.fillBox(centerX - 114, screenHeight - 69, 228, 64, 2);
    graphics.setColor(14389760);
    super.game.fillBox(centerX - 113, screenHeight - 68, 226, 62, 2);
    graphics.setColor(16248757);
    super.game.fillBox(centerX - 112, screenHeight - 67, 224, 60, 2); int i = 0;
    // Cell i shows action i, three cells per row, 74 px apart with rows 29 px apart; cell 4, for
    // example, sits at column 1, row 1.
    for (int ii = 6; i < ii; i++) {
      // Outside premium mode cells 3 and 5 are skipped because their actions (keys * and #) are
      // accepted only in premium mode.
      if ((premium) || ((i != 3) && (i != 5))) {
        graphics.setColor(15630612);
        super.game.fillBox(centerX - 109 + i % 3 * 74, screenHeight - 65 + i / 3 * 29, 70, 27, 2);
        
        graphics.setColor(16759831);
        graphics.fillRect(centerX - 108 + i % 3 * 74, screenHeight - 64 + i / 3 * 29, 68, 25);
        
        graphics.setColor(16248757);
        // The cell of the pending action gets a different inner fill colour, marking the current
        // choice.
        if (i == this.pendingAction) {
          graphics.setColor(2278649);
        }
        graphics.fillRect(centerX - 107 + i % 3 * 74, screenHeight - 63 + i / 3 * 29, 66, 23);
        
        graphics.drawImage(this.interfaceImages[(12 + i)], centerX - 57 + i % 3 * 74, screenHeight - 57 + i / 3 * 29, Graphics.TOP | Graphics.HCENTER);
        
        graphics.setColor(5775408);
        super.game.fillBox(centerX - 106 + i % 3 * 74, screenHeight - 62 + i / 3 * 29, 32, 21, 2);
        
        drawActionIcon(i, centerX + this.labelOffsets[(i * 2)] + i % 3 * 74, screenHeight - 62 + i / 3 * 29);
        // Key labels: cells 0–2 show 7 + i (7, 8, 9), and cell 4 shows 0, matching the keys
        // handleNumberKey maps to those actions.
        if (i < 3) {
          super.game.drawDigits(centerX - 84 + i % 3 * 74, screenHeight - 61 + i / 3 * 29, 0, 7 + i, this.numberImages[0]);
        } else if (i == 4) {
          super.game.drawDigits(centerX - 10, screenHeight - 32, 0, 0, this.numberImages[0]);
        } else {
          // Cells 3 and 5 draw one half of numberImages[1]: (i - 3) / 2 gives 0 for cell 3 (left
          // half) and 1 for cell 5 (right half).
          super.game.drawImageAt(this.numberImages[1], centerX - 84 + i % 3 * 74, screenHeight - 32, (i - 3) / 2 * (this.numberImages[1].getWidth() / 2), this.numberImages[1].getWidth() / 2);
        }
      }
    }
    
    drawSelection();
  }
  
  /**
   * Draws the tutorial pointer for the current step, bobbing one pixel with phase % 2. It points
   * at slot 0 when a slot press is wanted, and at the panel cell for key 0, 7, 8 or 9 (centerX,
   * centerX - 74, centerX, centerX + 74) when an action key is wanted.
   */
  public void drawHint() {
    switch (super.game.tutorialStep) {
    case 1: 
      graphics.drawImage(this.tutorialImages[1], centerX, slotY(0) - 30 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
      
      break;
    case 2: 
      graphics.drawImage(this.tutorialImages[1], centerX, screenHeight - 72 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
      
      break;
    case 4: 
      if (super.game.tutorialPaused) {
        graphics.drawImage(this.tutorialImages[1], centerX, screenHeight - 37 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
      } else {
        graphics.drawImage(this.tutorialImages[3], screenWidth - 48 + this.phase % 2, 31, Graphics.VCENTER | Graphics.RIGHT);
      }
      break;
    case 6: 
      // At step 6 the pointer appears only once slot 0's status animation has not started
      // (frameCount 0).
      if ((super.game.tutorialPaused) && (this.slots[0].frameCount == 0)) {
        graphics.drawImage(this.tutorialImages[1], slotX(0), slotY(0) - 30 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
      }
      break;
    case 8: 
      if (super.game.tutorialPaused) {
        graphics.drawImage(this.tutorialImages[1], centerX - 74, screenHeight - 66 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
      }
      break;
    case 9: 
    case 11: 
    case 12: 
    case 16: 
    case 19: 
    case 21: 
    case 22: 
      if (super.game.tutorialPaused) {
        graphics.drawImage(this.tutorialImages[1], slotX(0), slotY(0) - 30 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
      }
      break;
    case 14: 
      if (super.game.tutorialPaused) {
        // Steps 14 and 18 first point at the action cell; once an action is pending, they point at
        // slot 0 instead.
        if (this.pendingAction == -1) {
          graphics.drawImage(this.tutorialImages[1], centerX, screenHeight - 66 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
          graphics.drawImage(this.tutorialImages[1], slotX(0), slotY(0) - 30 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
      }
      break;
    case 18: 
      if (super.game.tutorialPaused) {
        if (this.pendingAction == -1) {
          graphics.drawImage(this.tutorialImages[1], centerX + 74, screenHeight - 66 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
          graphics.drawImage(this.tutorialImages[1], slotX(0), slotY(0) - 30 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
      }
      break;
    }
  }
  
  /**
   * The icon image index equals the action number; action 2 adds interfaceImages[6] two pixels
   * higher over its icon.
   */
  public void drawActionIcon(int action, int x, int y) {
    graphics.drawImage(this.interfaceImages[action], x, y + this.labelOffsets[(action * 2 + 1)], Graphics.VCENTER | Graphics.HCENTER);
    if (action == 2) {
      graphics.drawImage(this.interfaceImages[6], x, y + this.labelOffsets[(action * 2 + 1)] - 2, Graphics.VCENTER | Graphics.HCENTER);
    }
  }
  
  /**
   * Each slot gets its shadow, its number label i + 1 (matching keys 1–6), plant, status, gauge
   * and bubble. Outside premium mode the plant is drawn 13 px lower.
   */
  public void drawSlots() {
    int i = 0; for (int ii = 6; i < ii; i++) {
      graphics.drawImage(this.shadowImage, slotX(i), slotY(i) + 3, Graphics.BOTTOM | Graphics.HCENTER);
      super.game.drawDigits(slotX(i) - 4, slotY(i) + 5, 0, i + 1, this.numberImages[0]);
      if (premium) {
        drawPlant(i, slotX(i), slotY(i));
      } else {
        drawPlant(i, slotX(i), slotY(i) + 13);
      }
      drawStatus(i);
      drawGauge(i);
      drawBubble(i);
    }
    // Effects are drawn in a second pass after every slot, so a rising effect is not covered by a
    // slot drawn later.
    i = 0; for (int ii = 6; i < ii; i++) {
      drawEffect(i);
    }
  }
  
  public void drawSelection() {
    // Shows the pending action's icon in a box at the top right; nothing is drawn when none is
    // pending.
    if (this.pendingAction != -1) {
      graphics.drawImage(this.interfaceImages[8], screenWidth - 2, 15, Graphics.TOP | Graphics.RIGHT);
      graphics.setColor(5775408);
      super.game.fillBox(screenWidth - 40, 21, 32, 21, 2);
      drawActionIcon(this.pendingAction, screenWidth - 24, 21);
    }
  }
  
  /**
   * Draws the vertical gauge for a slot with a running timer. stepMode 1 drains (advance lowers
   * currentPos) and uses one colour set, while stepMode 2 fills and uses another.
   */
  public void drawGauge(int slot) {
    if (this.slots[slot].stepMode > 0) {
      int mode = 0;
      int fillColor = 0;
      if (this.slots[slot].stepMode == 1) {
        fillColor = 11927552;
      } else {
        fillColor = 2368682;
        mode = 1;
      }
      graphics.setColor(5775408);
      super.game.fillBox(slotX(slot) + 17, slotY(slot) - 36, 7, 38, 2);
      graphics.setColor(fillColor);
      graphics.fillRect(slotX(slot) + 18, slotY(slot) - 34, 5, 34);
      // Bar height is currentPos scaled to 35 px in integer math; currentPos 20 of targetPos 40
      // gives 35 × 20 / 40 = 17.
      int fillHeight = 35 * this.slots[slot].currentPos / this.slots[slot].targetPos;
      if (mode == 0) {
        graphics.setColor(16776960);
      } else {
        graphics.setColor(11993087);
      }
      // Three one-pixel columns in three shades give the bar its shading.
      graphics.fillRect(slotX(slot) + 19, slotY(slot) - fillHeight, 1, fillHeight);
      if (mode == 0) {
        graphics.setColor(16758272);
      } else {
        graphics.setColor(4830975);
      }
      graphics.fillRect(slotX(slot) + 20, slotY(slot) - fillHeight, 1, fillHeight);
      if (mode == 0) {
        graphics.setColor(16749056);
      } else {
        graphics.setColor(7171583);
      }
      graphics.fillRect(slotX(slot) + 21, slotY(slot) - fillHeight, 1, fillHeight);
      // In filling mode a marker sits at startPos on the same 35 px scale, showing where the
      // timing window starts.
      if (this.slots[slot].stepMode == 2) {
        graphics.drawImage(this.interfaceImages[7], slotX(slot) + 17, slotY(slot) + 1 - 35 * this.slots[slot].startPos / this.slots[slot].targetPos, Graphics.VCENTER | Graphics.LEFT);
      }
    }
  }
  
  /**
   * Draws a slot's plant by kind. baseY is raised by 11 first, and the sprite row comes from
   * wrapX, five frames per row.
   */
  public void drawPlant(int slot, int baseX, int baseY) {
    baseY -= 11;
    int index = this.slots[slot].wrapX;
    // wrapX 5 marks a sell-list roll and has no row of its own, so it uses row 0.
    if (this.slots[slot].wrapX == 5) {
      index = 0;
    }
    // Row start in plantImages; wrapX 2, for example, uses frames 10–14.
    index *= 5;
    if (this.slots[slot].kind > 0) {
      // In premium mode a base sprite is drawn under every kind except kind 1 while mode is 1;
      // wrapX 4 uses a different base.
      if ((premium) && ((this.slots[slot].kind != 1) || (this.slots[slot].mode != 1))) {
        if (this.slots[slot].wrapX != 4) {
          graphics.drawImage(this.interfaceImages[3], baseX, baseY + 11, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
          graphics.drawImage(this.objectImages[11], baseX, baseY + 11, Graphics.BOTTOM | Graphics.HCENTER);
        }
      }
      switch (this.slots[slot].kind) {
      case 2: 
        if (premium) {
          if (this.slots[slot].wrapX != 4) {
            graphics.drawImage(this.objectImages[10], baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
          } else {
            graphics.drawImage(this.objectImages[12], baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
          }
        }
        
        break;
      case 3: 
        // active (energy below 50, set in advance) swaps each growth stage to the matching sick
        // sprite.
        if (this.slots[slot].active) {
          graphics.drawImage(this.sickPlantImages[0], baseX, baseY - 1, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
          graphics.drawImage(this.plantImages[index], baseX, baseY - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
        break;
      case 4: 
        if (this.slots[slot].active) {
          graphics.drawImage(this.sickPlantImages[1], baseX, baseY - 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
          graphics.drawImage(this.plantImages[(1 + index)], baseX, baseY - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        break;
      case 5: 
        if (this.slots[slot].active) {
          graphics.drawImage(this.sickPlantImages[2], baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
          graphics.drawImage(this.plantImages[(2 + index)], baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        break;
      case 6: 
        if (this.slots[slot].active) {
          graphics.drawImage(this.sickPlantImages[3], baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
          graphics.drawImage(this.plantImages[(3 + index)], baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        break;
      case 7: 
        if (this.slots[slot].active) {
          graphics.drawImage(this.sickPlantImages[3], baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
          // Kind 7 adds frame 4 of the row, bobbing with phase, above the stage 3 plant.
          graphics.drawImage(this.sickPlantImages[4], baseX - 4, baseY - 15 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
          graphics.drawImage(this.plantImages[(3 + index)], baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
          graphics.drawImage(this.plantImages[(4 + index)], baseX - 4, baseY - 15 + this.phase % 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        break;
      case 8: 
        graphics.drawImage(this.plantImages[(3 + index)], baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
        // The reward floats over the plant only while mode is 0; mode 8 draws its own rising copy
        // in drawStatus.
        if (this.slots[slot].mode == 0) {
          if (this.slots[slot].wrapX == 4) {
            graphics.drawImage(this.slotImages[slot], baseX, baseY - 24 + this.phase % 2 * 2, Graphics.VCENTER | Graphics.HCENTER);
          }
          else if (!premium) {
            // Non-premium fruit is re-rolled from four sprites on every draw, so the image changes
            // from frame to frame.
            graphics.drawImage(this.fruitImages[GameCanvas.randomBelow(100) % 4], baseX, baseY - 24 + this.phase % 2 * 2, Graphics.VCENTER | Graphics.HCENTER);
          }
          else {
            graphics.drawImage(this.fruitImages[this.slots[slot].wrapX], baseX, baseY - 24 + this.phase % 2 * 2, Graphics.VCENTER | Graphics.HCENTER);
          }
        }
        break;
      }
    }
  }
  

  /**
   * Plays a slot's mode animation by frameCount and, at set frames, changes the slot itself: mode
   * 1 ends as kind 1, mode 2 as kind 2 and mode 3 as kind 3 with a rolled reward, while mode 8
   * resets the slot. Because the counter rises only here, these changes happen at the render rate.
   */
  public void drawStatus(int slot)
  {
    if (this.slots[slot].mode > 0) {
      switch (this.slots[slot].mode) {
      case 1: 
        if (this.toolLevel < 4) {
          graphics.drawImage(this.interfaceImages[3], slotX(slot), slotY(slot) - 44 + this.slots[slot].frameCount * 8, Graphics.TOP | Graphics.HCENTER);
        } else {
          graphics.drawImage(this.objectImages[11], slotX(slot), slotY(slot) - 44 + this.slots[slot].frameCount * 8, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.drawImage(this.objectImages[1], slotX(slot), slotY(slot) - 52 - this.slots[slot].frameCount, Graphics.TOP | Graphics.HCENTER);
        // At frame 3 the slot becomes kind 1 and finishSlot adds the tool bonus; toolLevel 4 also
        // sets wrapX 4, which later selects the special sprites and the pairing in isActionValid.
        if (this.slots[slot].frameCount == 3) {
          this.slots[slot].kind = 1;
          finishSlot(slot);
          if (this.toolLevel == 4) {
            this.slots[slot].wrapX = 4;
          }
        }
        break;
      case 2: 
        // The check comes before the draw, so the last frame drawn is frameCount 0 after
        // finishSlot. The offset (frameCount % 3 + 1) / 2 × 5 gives 0, 5, 5 for frames 0, 1, 2.
        if (this.slots[slot].frameCount == 6) {
          this.slots[slot].kind = 2;
          finishSlot(slot);
        }
        graphics.drawImage(this.objectImages[0], slotX(slot), slotY(slot) - 25 + (this.slots[slot].frameCount % 3 + 1) / 2 * 5, Graphics.VCENTER | Graphics.LEFT);
        
        break;
      case 3: 
        if (this.slots[slot].frameCount == 3) {
          this.slots[slot].kind = 3;
          // Entering kind 3 starts a draining timer with a random launch of 1–5 and a step of 1–3.
          this.slots[slot].launchLeft(GameCanvas.randomRange(1, 5));
          this.slots[slot].setStep(GameCanvas.randomRange(1, 3));
          finishSlot(slot);
        } else {
          graphics.drawImage(this.interfaceImages[4], slotX(slot), slotY(slot) - 44 + this.slots[slot].frameCount * 8, Graphics.TOP | Graphics.HCENTER);
          graphics.drawImage(this.objectImages[1], slotX(slot), slotY(slot) - 52 - this.slots[slot].frameCount, Graphics.TOP | Graphics.HCENTER);
          // The reward is rolled one frame before the slot becomes kind 3.
          if (this.slots[slot].frameCount == 2) {
            rollItem(slot);
          }
        }
        break;
      case 4: 
        // Wrapping keeps this looping mode at frames 0–4, so it never ends here; modes 6 and 7
        // wrap the same way at 3 and 7.
        this.slots[slot].frameCount %= 5;
        if (this.slots[slot].frameCount == 0) {
          graphics.drawImage(this.objectImages[2], slotX(slot) - 31, slotY(slot) - 36, Graphics.TOP | Graphics.LEFT);
        } else {
          graphics.drawImage(this.objectImages[3], slotX(slot) - 31, slotY(slot) - 34 + (this.slots[slot].frameCount + 1) % 2, Graphics.TOP | Graphics.LEFT);
        }
        
        break;
      case 5: 
        graphics.drawImage(this.objectImages[(4 + this.slots[slot].frameCount % 2)], slotX(slot), slotY(slot) - 60 + this.slots[slot].frameCount % 2, Graphics.VCENTER | Graphics.HCENTER);
        
        break;
      case 6: 
        this.slots[slot].frameCount %= 3;
        graphics.drawImage(this.objectImages[0], slotX(slot), slotY(slot) - 25 + (this.slots[slot].frameCount + 1) / 2 * 5, Graphics.VCENTER | Graphics.LEFT);
        
        break;
      case 7: 
        this.slots[slot].frameCount %= 7;
        // Frame 6 of 7 draws nothing. The bounce dy is 1 on frames 1, 4 and 5, 2 on frame 2 and 0
        // otherwise.
        if (this.slots[slot].frameCount == 6) break; int dy = 0;
        if ((this.slots[slot].frameCount == 1) || (this.slots[slot].frameCount == 4) || (this.slots[slot].frameCount == 5)) {
          dy = 1;
        } else if (this.slots[slot].frameCount == 2) {
          dy = 2;
        }
        graphics.drawImage(this.interfaceImages[2], slotX(slot), slotY(slot) - 52 + dy, Graphics.TOP | Graphics.LEFT);
        switch (this.slots[slot].frameCount) {
        case 0: 
          graphics.drawImage(this.interfaceImages[6], slotX(slot) + 4, slotY(slot) - 52, Graphics.TOP | Graphics.LEFT); break;
        case 1: 
          graphics.drawImage(this.interfaceImages[6], slotX(slot) - 1, slotY(slot) - 50, Graphics.TOP | Graphics.LEFT); break;
        case 2: 
          graphics.drawImage(this.interfaceImages[6], slotX(slot) - 2, slotY(slot) - 46, Graphics.TOP | Graphics.LEFT); break;
        case 3: 
          graphics.drawImage(this.interfaceImages[6], slotX(slot) - 5, slotY(slot) - 36, Graphics.TOP | Graphics.LEFT); break;
        case 4: 
          graphics.drawImage(this.interfaceImages[6], slotX(slot) - 6, slotY(slot) - 27, Graphics.TOP | Graphics.LEFT);
        }
        
        break;
      case 8: 
        // At frame 6 the collected slot is replaced by a fresh MotionState and saleDone is
        // cleared, so the slot can be used again.
        if (this.slots[slot].frameCount == 6) {
          this.messageTimer = 0;
          this.slots[slot] = new MotionState();
          this.saleDone = false; break;
        }
        if (this.slots[slot].frameCount != 5) {
          // Frames 0–4 lift the reward with dy 0, 0, 0, 4, 8 and move the second sprite to heights
          // 62, 64, 45, 49 and 53; frame 5 is blank.
          int anim = 0;dy = 0;
          if (this.slots[slot].frameCount == 0) {
            anim = 62;
          } else if (this.slots[slot].frameCount == 1) {
            anim = 64;
          } else if (this.slots[slot].frameCount == 2) {
            anim = 45;
          } else if (this.slots[slot].frameCount == 3) {
            anim = 49;dy = 4;
          } else if (this.slots[slot].frameCount == 4) {
            anim = 53;dy = 8;
          }
          
          graphics.drawImage(this.slotImages[slot], slotX(slot), slotY(slot) - 26 - dy, Graphics.VCENTER | Graphics.HCENTER);
          graphics.drawImage(this.objectImages[1], slotX(slot), slotY(slot) - anim, Graphics.TOP | Graphics.HCENTER);
        }
        break;
      }
      
      // A branch that finished the slot has set mode to 0, so the return keeps the fresh
      // frameCount of 0.
      if (this.slots[slot].mode == 0) return;
      if (!frozen) this.slots[slot].frameCount += 1;
    }
  }
  
  /**
   * Shows a slot's result sprite, objectImages[5 + result], rising one pixel per frame from slotY
   * + 4. maxFrames serves as the frame counter and clears both fields after 5 frames; result 4,
   * for example, shows objectImages[9].
   */
  public void drawEffect(int slot) {
    if (this.slots[slot].result != 0) {
      if (this.slots[slot].maxFrames == 5) {
        this.slots[slot].result = 0;
        this.slots[slot].maxFrames = 0;
      } else {
        graphics.drawImage(this.objectImages[ (5 + this.slots[slot].result)], slotX(slot), slotY(slot) + 4 - this.slots[slot].maxFrames, Graphics.BOTTOM | Graphics.HCENTER);
        
        if (!frozen) { this.slots[slot].maxFrames += 1;
        }
      }
    }
  }
  
  public void drawBubble(int slot) {
    // A draining timer always shows the bubble; a filling timer shows it only once currentPos is
    // more than 4 past startPos, so with startPos 10 it appears at 15.
    if ((this.slots[slot].stepMode == 1) || ((this.slots[slot].stepMode == 2) && (this.slots[slot].currentPos - this.slots[slot].startPos > 4))) {
      // phase % 6 / 4 gives 0 for 0–3 and 1 for 4–5, so the bubble sits 2 px lower for two frames
      // out of six.
      int dy = this.phase % 6 / 4 * 2;
      graphics.drawImage(this.interfaceImages[9], slotX(slot) - 2, slotY(slot) - 34 + dy, Graphics.BOTTOM | Graphics.RIGHT);
      switch (this.slots[slot].axis) {
      case 0: 
        graphics.drawImage(this.interfaceImages[0], slotX(slot) - 25, slotY(slot) - 58 + dy, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 1: 
        graphics.drawImage(this.interfaceImages[11], slotX(slot) - 25, slotY(slot) - 58 + dy, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 2: 
        graphics.drawImage(this.interfaceImages[1], slotX(slot) - 25, slotY(slot) - 58 + dy, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 3: 
        graphics.drawImage(this.interfaceImages[2], slotX(slot) - 25, slotY(slot) - 58 + dy, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(this.interfaceImages[6], slotX(slot) - 25, slotY(slot) - 60 + dy, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 4: 
        graphics.drawImage(this.objectImages[1], slotX(slot) - 25, slotY(slot) - 58 + dy, Graphics.VCENTER | Graphics.HCENTER);
      }
      
      // Filling timers add an overlay on the axis icon to tell them apart from draining ones.
      if (this.slots[slot].stepMode == 2) {
        graphics.drawImage(this.interfaceImages[10], slotX(slot) - 25, slotY(slot) - 58 + dy, Graphics.VCENTER | Graphics.HCENTER);
      }
    }
  }
  
  /**
   * Shows the sale message in a black box for 10 frames, centring the text by its measured width,
   * then clears saleValue and message.
   */
  public void showMessage() {
    if (this.saleValue > 0) {
      if (this.messageTimer == 10) {
        this.messageTimer = 0;
        this.saleValue = 0;
        this.message = null;
      } else {
        graphics.setColor(0);
        graphics.fillRect(GameCanvas.centerX - 58, GameCanvas.screenHeight - 89, 116, 17);
        graphics.setColor(16248757);
        graphics.drawRect(GameCanvas.centerX - 57, GameCanvas.screenHeight - 88, 113, 17);
        super.game.textRenderer.drawText(this.message, centerX - GameCanvas.textWidth(this.message) / 2, screenHeight - 86, false);
        if (!frozen) this.messageTimer += 1;
      }
    }
  }
  
  /**
   * Routes a key. An open picker, or non-premium state 1, sends it to the inventory. Premium state
   * 2 makes any key set active, which the next getState treats as leaving. Otherwise the number
   * keys act, and -6 outside the tutorial opens the overlay.
   */
  public void onKey(int key) {
    if (this.pickingItem) {
      handleItemPickKey(key);
    } else if ((premium) || (this.state != 1))
    {
      if ((premium) && (this.state == 2)) {
        super.active = true;
      } else {
        handleNumberKey(key);
        if ((!super.game.tutorialMode) && (key == -6)) {
          super.game.openOverlay();
        }
        
      }
    } else {
      handleItemPickKey(key);
    }
  }
  
  /**
   * Keys 7, 8, 9, 0, * and # choose actions 0, 1, 2, 4, 3 and 5, and keys 1–6 apply the pending
   * action to slots 0–5. In the tutorial only key 1 and the action key for the current step (0 at
   * step 4, 7 at step 8, 8 at step 14, 9 at step 18) work.
   */
  public void handleNumberKey(int key) {
    switch (key) {
    case Canvas.KEY_NUM0: 
      if ((!super.game.tutorialMode) || ((super.game.tutorialPaused) && (super.game.tutorialStep == 4))) {
        chooseAction(4);
        if (super.game.tutorialPaused) super.game.tutorialPaused = false;
      } 
      break;
    case Canvas.KEY_POUND: 
      if (premium) chooseAction(5);
      break;
    case Canvas.KEY_STAR: 
      if (premium) chooseAction(3);
      break;
    case Canvas.KEY_NUM1: 
      this.selected = 0;
      applyAction();
      break;
    case Canvas.KEY_NUM2: 
      if (!super.game.tutorialMode) { this.selected = 1;
        applyAction();
      } 
      break;
    case Canvas.KEY_NUM3: 
      if (!super.game.tutorialMode) { this.selected = 2;
        applyAction();
      } 
      break;
    case Canvas.KEY_NUM4: 
      if (!super.game.tutorialMode) { this.selected = 3;
        applyAction();
      } 
      break;
    case Canvas.KEY_NUM5: 
      if (!super.game.tutorialMode) { this.selected = 4;
        applyAction();
      } 
      break;
    case Canvas.KEY_NUM6: 
      if (!super.game.tutorialMode) { this.selected = 5;
        applyAction();
      } 
      break;
    case Canvas.KEY_NUM7: 
      if ((!super.game.tutorialMode) || ((super.game.tutorialPaused) && (super.game.tutorialStep == 8))) {
        chooseAction(0);
        if (super.game.tutorialPaused) {
          super.game.tutorialPaused = false;
          // At tutorial step 8, picking action 0 also starts slot 0's draining timer with a fixed
          // launch of 2.
          this.slots[0].launchLeft(2);
        }
      } 
      break;
    case Canvas.KEY_NUM8: 
      if ((!super.game.tutorialMode) || ((super.game.tutorialPaused) && (super.game.tutorialStep == 14))) {
        chooseAction(1);
      } 
      break;
    case Canvas.KEY_NUM9: 
      if ((!super.game.tutorialMode) || ((super.game.tutorialPaused) && (super.game.tutorialStep == 18))) {
        chooseAction(2);
      }
      
      break;
    }
  }
  
  /**
   * The key reaches the inventory first, so cursor moves and detail toggles happen before the
   * cancel and confirm checks below.
   */
  public void handleItemPickKey(int key)
  {
    super.game.inventory.handleKey(key);
    switch (key) {
    case -7: 
      // Cancel closes the detail view if it is open; otherwise it leaves the picker, drops the
      // pending action and moves state 1 to 2.
      if (super.game.inventory.detailOpen) {
        super.game.inventory.closeDetail();
      } else {
        reset();
        if (this.state == 1) this.state = 2;
      }
      break;
    // Confirms an inventory choice only in state 0, with the cursor on a real entry and an action
    // pending. stats[0] sets the toolLevel used by finishSlot and isActionValid, and for action 4,
    // stats[1] sets the seedTier used by rollItem.
    case Canvas.KEY_NUM5: 
    case -5: 
      if ((this.state == 0) && 
        (super.game.inventory.cursor < super.game.inventory.itemCount) && (this.pendingAction != -1)) {
        if (this.pendingAction == 4) {
          this.seedTier = super.game.inventory.selectedItem.stats[1];
        }
        this.toolLevel = super.game.inventory.selectedItem.stats[0];
        this.pickingItem = false;
        this.toolItemId = super.game.selectedItemId();
      }
      

      break;
    }
  }
  
  /**
   * Per-frame tick: returns 3 to leave the screen and 2 to stay. Leaving saves the premium layout
   * and sets prevStage 4, then autosaves and closes the popup. Otherwise it advances phase,
   * handles popups, runs the tutorial checks and advances the simulation.
   */
  public int getState()
  {
    if (super.active) {
      if (premium) {
        saveState();
        super.game.prevStage = 4;
      }
      super.game.autoSave();
      super.game.closePopUp();
      return 3;
    }
    if (!frozen) {
      this.phase += 1;
      // phase wraps below 200000000 so the % 2 and % 6 animations never reach integer overflow.
      this.phase %= 200000000;
    }
    // While a popup is open, or has just returned result 3, the simulation does not advance this
    // tick.
    if ((super.game.popUpOpen) || (super.game.popUpResult == 3)) {
      if (super.game.popUpResult == 3) {
        // Closing tutorial popup 100 steps tutorialStep back by one and refreshes the dialog; any
        // other popup closed in popUpState 0 drops the pending action.
        if (super.game.popUpId == 100) {
          super.game.tutorialStep -= 1;
          super.game.tutorialPaused = false;
          super.game.refreshDialog();
        } else if (super.game.popUpState == 0) {
          this.pendingAction = -1;
        }
        super.game.closePopUp();
      }
      return 2;
    }
    
    if (super.game.tutorialPaused) {
      // Each paused step waits for slot 0 to reach a set kind, mode or result, then drops the
      // pending action and ends the pause; step 2 simply waits 10 ticks.
      switch (super.game.tutorialStep) {
      case 2: 
        super.game.tutorialCounter += 1;
        if (super.game.tutorialCounter == 10) {
          super.game.tutorialCounter = 0;
          super.game.tutorialPaused = false;
        }
        
        break;
      case 6: 
        if (this.slots[0].kind == 3) {
          this.pendingAction = -1;
          super.game.tutorialPaused = false;
        }
        break;
      case 9: 
        if (this.slots[0].mode == 4) {
          this.pendingAction = -1;
          super.game.tutorialPaused = false;
        }
        break;
      case 11: 
        if (this.slots[0].kind == 4) {
          this.pendingAction = -1;
          super.game.tutorialPaused = false;
        }
        break;
      case 12: 
        if (this.slots[0].kind == 5) {
          this.pendingAction = -1;
          super.game.tutorialPaused = false;
        }
        break;
      case 14: 
        if (this.slots[0].mode == 6) {
          this.pendingAction = -1;
          super.game.tutorialPaused = false;
        }
        break;
      case 16: 
        // Steps 16, 19 and 21 grade the timing result: up to 3, 2 and 1 pass in turn. A worse
        // result restores the previous kind, relaunches slot 0 with 2 and shows popup 100 to
        // retry; at step 19, result 3 resets to kind 6.
        if (this.slots[0].result != 0) {
          if (this.slots[0].result <= 3) {
            this.pendingAction = -1;
            super.game.tutorialPaused = false;
          } else {
            this.slots[0].kind = 5;
            this.slots[0].result = 0;
            this.slots[0].launchNorth(2);
            super.game.showPopUp(100);
          }
        }
        break;
      case 18: 
        if (this.slots[0].mode == 7) {
          this.pendingAction = -1;
          super.game.tutorialPaused = false;
        }
        break;
      case 19: 
        if (this.slots[0].result != 0) {
          if (this.slots[0].result <= 2) {
            this.pendingAction = -1;
            super.game.tutorialPaused = false;
          } else {
            this.slots[0].kind = 6;
            this.slots[0].result = 0;
            this.slots[0].launchEast(2);
            super.game.showPopUp(100);
          }
        }
        break;
      case 21: 
        if (this.slots[0].result != 0) {
          if (this.slots[0].result <= 1) {
            this.pendingAction = -1;
            super.game.tutorialPaused = false;
          } else {
            this.slots[0].kind = 7;
            this.slots[0].result = 0;
            this.slots[0].launchWest(2);
            super.game.showPopUp(100);
          }
        }
        break;
      case 22: 
        if (this.slots[0].kind == 2) {
          this.pendingAction = -1;
          super.game.tutorialPaused = false;
        }
        break;
      }
      
    }
    // While the tutorial waits for input (tutorialPaused false), the simulation does not advance.
    // Any state above 0 also pauses it.
    if ((!super.game.tutorialMode) || (super.game.tutorialPaused)) {
      if (this.state > 0) paused = true; else
        paused = false;
      if (!paused) {
        advance(1);
      }
      return 2;
    }
    return 2;
  }
  
  /**
   * Releases the screen: drops the inventory and date image, frees the image sheets and slots,
   * clears premium and drops the game reference. render and getState rely on game and slots, so no
   * further calls should follow.
   */
  public void onEnter()
  {
    super.game.inventory = null;
    super.game.dateImage = null;
    
    this.message = null;
    this.spareImages = GameCanvas.releaseImages(this.spareImages);
    this.numberImages = GameCanvas.releaseImages(this.numberImages);
    this.interfaceImages = GameCanvas.releaseImages(this.interfaceImages);
    this.plantImages = GameCanvas.releaseImages(this.plantImages);
    this.sickPlantImages = GameCanvas.releaseImages(this.sickPlantImages);
    this.objectImages = GameCanvas.releaseImages(this.objectImages);
    this.slotImages = GameCanvas.releaseImages(this.slotImages);
    if (this.slots != null) {
      int i = 0; for (int ii = this.slots.length; i < ii; i++) {
        this.slots[i] = null;
      }
      this.slots = null;
    }
    premium = false;
    super.game = null;
  }
  
  /**
   * One simulation step of n ticks. In tutorial mode, only slot 0 moves, by a fixed 5 per call,
   * and reaching the end launches the next scripted state and shows popup 100. Outside the
   * tutorial, every slot moves by its own step for each of the n ticks.
   */
  public void advance(int n) {
    // elapsed counts in tutorial mode too, although the tutorial branch returns before the score
    // step.
    this.elapsed += n;
    if (super.game.tutorialMode) {
      if (super.game.tutorialPaused) {
        // Steps 9, 14, 18 and 22 drain slot 0 by 5 per call, so currentPos 20 reaches 0 on the
        // fourth call, which launches the next scripted state and shows popup 100.
        if ((super.game.tutorialStep == 9) || (super.game.tutorialStep == 14) || (super.game.tutorialStep == 18) || (super.game.tutorialStep == 22)) {
          this.slots[0].currentPos -= 5;
          if (this.slots[0].currentPos <= 0) {
            switch (super.game.tutorialStep) {
            case 9: 
              this.slots[0].launchLeft(2);
              break;
            case 14: 
              this.slots[0].launchDown(2);
              break;
            case 18: 
              this.slots[0].launchSouth(2);
              break;
            case 22: 
              this.slots[0].launchNorthEast(2);
            }
            
            super.game.showPopUp(100);
          }
        } else if ((super.game.tutorialStep == 11) || (super.game.tutorialStep == 12) || (super.game.tutorialStep == 16) || (super.game.tutorialStep == 19) || (super.game.tutorialStep == 21))
        {
          // Steps 11, 12, 16, 19 and 21 fill slot 0 by 5 per call until it reaches targetPos.
          this.slots[0].currentPos += 5;
          if (this.slots[0].currentPos >= this.slots[0].targetPos) {
            switch (super.game.tutorialStep) {
            case 11: 
              this.slots[0].launchRight(2);
              break;
            case 12: 
              this.slots[0].launchUp(2);
              break;
            case 16: 
              this.slots[0].launchNorth(2);
              break;
            case 19: 
              this.slots[0].launchEast(2);
              break;
            case 21: 
              this.slots[0].launchWest(2);
            }
            
            super.game.showPopUp(100);
          }
        }
      }
      return;
    }
    // Outside the tutorial each slot's timer moves by step × n. A drained (stepMode 1) or filled
    // (stepMode 2) timer resets the slot with result 4 on the following call, so letting a gauge
    // run out fails the slot.
    for (int i = 0; i < 6; i++) {
      if (this.slots[i].stepMode == 1) {
        if (this.slots[i].currentPos > 0) {
          // The drain clamps at 0. With currentPos 7 and step 3 it goes 4, 1, 0, and the fourth
          // call resets the slot.
          this.slots[i].currentPos -= this.slots[i].step * n;
          if (this.slots[i].currentPos < 0) this.slots[i].currentPos = 0;
        } else {
          this.slots[i] = new MotionState();
          this.slots[i].result = 4;
          playSound(i);
        }
      } else if (this.slots[i].stepMode == 2) {
        if (this.slots[i].currentPos < this.slots[i].targetPos) {
          this.slots[i].currentPos += this.slots[i].step * n;
        } else if (this.slots[i].currentPos >= this.slots[i].targetPos) {
          this.slots[i] = new MotionState();
          this.slots[i].result = 4;
          playSound(i);
        }
      }
      
      // Energy below 50 marks the slot active, which drawPlant shows with sick sprites and the
      // kind 7 harvest turns into a failure.
      if (this.slots[i].energy < 50) this.slots[i].active = true; else this.slots[i].active = false;
    }
    // One score point each time elapsed lands on a multiple of 10.
    if (this.elapsed % 10 == 0) { this.score += 1;
    }
  }
  
  /**
   * Closes the picker and drops the pending action; both the cancel key and premium finishSlot use
   * it.
   */
  public void reset() {
    this.pickingItem = false;
    this.pendingAction = -1;
  }
  
  /**
   * Columns sit at centerX - 68, centerX and centerX + 68; slot 4, for example, is at centerX.
   */
  public int slotX(int i) {
    return centerX - 68 + i % 3 * 68;
  }
  
  /**
   * Rows sit at centerY - 11 and centerY + 57, with slots 0–2 on the first and 3–5 on the second.
   */
  public int slotY(int i) {
    return centerY - 11 + i / 3 * 68;
  }
  
  /**
   * Any value above 6 is not a slot index and plays "feed"; callers pass 33 for that. Otherwise
   * the slot's result picks the sound: 1 plays success, 4 plays fail and other values play
   * nothing.
   */
  public void playSound(int i) {
    if (i > 6) {
      GameCanvas.sound.play("feed", false);
    } else if (this.slots[i].result == 1) {
      GameCanvas.sound.play("success", false);
    } else if (this.slots[i].result == 4) {
      GameCanvas.sound.play("fail", false);
    }
  }
  
  /**
   * Rolls the reward for a slot entering kind 3. In premium mode, the range comes from the tier in
   * seedTier: tier 2 turns its top value 109, and tier 3 turns its top value 187, into a roll of
   * 195–198. Tier 4 is always 187. Otherwise, wrapX 5 marks a roll drawn from the map's sell list.
   */
  public void rollItem(int slot) {
    if (premium) {
      // In premium mode the tier doubles as the plant sprite row that drawPlant reads from wrapX.
      this.slots[slot].wrapX = this.seedTier;
      switch (this.seedTier) {
      case 0: 
        this.slots[slot].speed = GameCanvas.randomBelow(50);
        break;
      case 1: 
        this.slots[slot].speed = GameCanvas.randomRange(50, 99);
        break;
      case 2: 
        this.slots[slot].speed = GameCanvas.randomRange(100, 109);
        if (this.slots[slot].speed == 109)
          this.slots[slot].speed = GameCanvas.randomRange(195, 198);
        break;
      case 3: 
        this.slots[slot].speed = GameCanvas.randomRange(145, 187);
        if (this.slots[slot].speed == 187)
          this.slots[slot].speed = GameCanvas.randomRange(195, 198);
        break;
      case 4: 
        this.slots[slot].speed = 187;
      }
      
    } else {
      // Outside premium mode the reward is a random sell-list entry, and wrapX 5 tells drawPlant
      // to use row 0.
      this.slots[slot].wrapX = 5;
      this.slots[slot].speed = this.sellItems[GameCanvas.randomBelow(this.sellItems.length)];
    }
    this.slots[slot].kind = 3;
  }
  
  /**
   * Outside premium mode, only action 4 is checked, and with no item 221 left it shows popup 90
   * but still keeps the action pending. In premium mode, action a needs an inventory entry of kind
   * a + 5. When present, the inventory opens and input goes to it until pickingItem is cleared.
   */
  public void chooseAction(int action) {
    this.pendingAction = action;
    if ((!premium) && (this.pendingAction == 4)) {
      if (super.game.getItemCount(221) == 0) {
        super.game.showPopUp(90);
      }
    } else if (premium) {
      // The inventory is reset before each filter, so an earlier mode or cursor does not carry
      // over.
      super.game.inventory.reset();
      switch (this.pendingAction) {
      case 0: 
        if (super.game.inventory.hasUseFlag(5)) {
          super.game.inventory.setMode(5);
          this.pickingItem = true;
        } else {
          super.game.showPopUp(87);
        }
        break;
      case 1: 
        if (super.game.inventory.hasUseFlag(6)) {
          super.game.inventory.setMode(6);
          this.pickingItem = true;
        } else {
          super.game.showPopUp(88);
        }
        break;
      case 2: 
        if (super.game.inventory.hasUseFlag(7)) {
          super.game.inventory.setMode(7);
          this.pickingItem = true;
        } else {
          super.game.showPopUp(89);
        }
        break;
      case 3: 
        if (super.game.inventory.hasUseFlag(8)) {
          super.game.inventory.setMode(8);
          this.pickingItem = true;
        } else {
          super.game.showPopUp(86);
        }
        break;
      case 4: 
        if (super.game.inventory.hasUseFlag(9)) {
          super.game.inventory.setMode(9);
          this.pickingItem = true;
        } else {
          super.game.showPopUp(84);
        }
        break;
      case 5: 
        if (super.game.inventory.hasUseFlag(10)) {
          super.game.inventory.setMode(10);
          this.pickingItem = true;
        } else {
          super.game.showPopUp(85);
        }
        break;
      }
      
    }
  }
  
  /**
   * Applies the pending action to the selected slot by its kind. A matching action moves the slot
   * on; a wrong action, or one that fails isActionValid, goes to rejectAction; with nothing
   * pending, a valid slot is left alone. In filling-timer states no action is needed, and pressing
   * the slot grades the timing instead.
   */
  public void applyAction() {
    if (this.slots[this.selected].kind == 0) {
      // An empty slot takes only action 3. Pressing an empty slot with nothing pending does
      // nothing.
      if (this.pendingAction == 3) {
        playSound(33);
        this.slots[this.selected].startWalk();
      } else if (this.pendingAction != -1) { rejectAction();
      }
    } else if (this.slots[this.selected].kind == 1) {
      if ((this.pendingAction == 5) && (isActionValid())) {
        playSound(33);
        this.slots[this.selected].startRun();
      } else if ((this.pendingAction != -1) || (!isActionValid())) {
        rejectAction();
      }
    } else if (this.slots[this.selected].kind == 2) {
      if ((this.pendingAction == 4) && (isActionValid())) {
        // Non-premium planting spends one item 221, and spending the last one drops the pending
        // action so further presses stop.
        if (!premium) {
          super.game.removeItem(221, 1);
          if (super.game.getItemCount(221) == 0) this.pendingAction = -1;
        }
        playSound(33);
        this.slots[this.selected].setStep(GameCanvas.randomRange(1, 3));
        this.slots[this.selected].startJump();
      } else if ((this.pendingAction != -1) || (!isActionValid())) {
        rejectAction();
      }
    } else if (this.slots[this.selected].kind == 3) {
      // A draining kind 3 needs action 0. finishSlot adds the tool bonus before the next timer
      // starts, and distB sets the timing marker.
      if (this.slots[this.selected].stepMode == 1) {
        if ((this.pendingAction == 0) && (isActionValid())) {
          playSound(33);
          finishSlot(this.selected);
          this.slots[this.selected].setStep(GameCanvas.randomRange(1, 3));
          this.slots[this.selected].launchRight(GameCanvas.randomRange(2, 5));
          // Only key 1 works in the tutorial, so selected is 0 and this call replaces the random
          // launch with a fixed 2.
          if (super.game.tutorialMode) this.slots[0].launchRight(2);
          setSlotTimer(this.slots[this.selected].distB);
        } else if ((this.pendingAction != -1) || (!isActionValid())) {
          rejectAction();
        }
      } else if (this.slots[this.selected].stepMode == 2) {
        if ((!super.game.tutorialMode) || (super.game.tutorialStep == 11)) {
          // A filling timer needs no action: rateTiming grades the press and sets the result that
          // playSound reads next.
          rateTiming();
          playSound(this.selected);
          this.slots[this.selected].setStep(GameCanvas.randomRange(1, 3));
          this.slots[this.selected].launchUp(GameCanvas.randomRange(2, 5));
          if (super.game.tutorialMode) this.slots[0].launchUp(2);
          setSlotTimer(this.slots[this.selected].distC); }
      }
    } else if (this.slots[this.selected].kind == 4) {
      if ((!super.game.tutorialMode) || (super.game.tutorialStep == 12)) {
        rateTiming();
        playSound(this.selected);
        this.slots[this.selected].setStep(GameCanvas.randomRange(1, 3));
        this.slots[this.selected].launchDown(GameCanvas.randomRange(2, 5));
        if (super.game.tutorialMode) this.slots[0].launchDown(2);
      }
    } else if (this.slots[this.selected].kind == 5) {
      if ((this.slots[this.selected].stepMode == 1) && ((!super.game.tutorialMode) || (super.game.tutorialStep == 14))) {
        if ((this.pendingAction == 1) && (isActionValid())) {
          finishSlot(this.selected);
          playSound(33);
          this.slots[this.selected].setStep(GameCanvas.randomRange(1, 3));
          this.slots[this.selected].launchNorth(GameCanvas.randomRange(2, 5));
          if (super.game.tutorialMode) this.slots[0].launchNorth(2);
          setSlotTimer(this.slots[this.selected].distF);
        } else if ((this.pendingAction != -1) || (!isActionValid())) {
          rejectAction();
        }
      } else if ((this.slots[this.selected].stepMode == 2) && ((!super.game.tutorialMode) || (super.game.tutorialStep == 16))) {
        rateTiming();
        playSound(this.selected);
        this.slots[this.selected].setStep(GameCanvas.randomRange(1, 3));
        this.slots[this.selected].launchSouth(GameCanvas.randomRange(2, 5));
        if (super.game.tutorialMode) this.slots[0].launchSouth(2);
      }
    } else if (this.slots[this.selected].kind == 6) {
      if ((this.slots[this.selected].stepMode == 1) && ((!super.game.tutorialMode) || (super.game.tutorialStep == 18))) {
        if ((this.pendingAction == 2) && (isActionValid())) {
          playSound(33);
          finishSlot(this.selected);
          this.slots[this.selected].setStep(GameCanvas.randomRange(1, 3));
          this.slots[this.selected].launchEast(GameCanvas.randomRange(2, 5));
          if (super.game.tutorialMode) this.slots[0].launchEast(2);
          setSlotTimer(this.slots[this.selected].distH);
        } else if ((this.pendingAction != -1) || (!isActionValid())) {
          rejectAction();
        }
      } else if ((this.slots[this.selected].stepMode == 2) && ((!super.game.tutorialMode) || (super.game.tutorialStep == 19))) {
        rateTiming();
        playSound(this.selected);
        this.slots[this.selected].setStep(GameCanvas.randomRange(1, 3));
        this.slots[this.selected].launchWest(GameCanvas.randomRange(2, 5));
        if (super.game.tutorialMode) this.slots[0].launchWest(2);
        setSlotTimer(this.slots[this.selected].distD);
      }
    } else if (this.slots[this.selected].kind == 7) {
      if ((!super.game.tutorialMode) || (super.game.tutorialStep == 21)) {
        rateTiming();
        this.slots[this.selected].setStep(GameCanvas.randomRange(1, 3));
        this.slots[this.selected].launchNorthEast(GameCanvas.randomRange(2, 5));
        if (super.game.tutorialMode) this.slots[0].launchNorthEast(2);
        // Harvest: a healthy slot (not active) gets a reward, while a sick one is reset with
        // result 4.
        if (!this.slots[this.selected].active) {
          if (!premium) {
            // A story encounter overrides the reward with an eventConditions entry: index 11 with
            // no quest stage, or 11 + 2 × questStage, so stage 2 uses 15.
            if (super.game.storyScheme.rollEncounter()) {
              if (super.game.storyScheme.questStage == -1) {
                this.slots[this.selected].speed = super.game.storyScheme.eventConditions[11];
              } else {
                this.slots[this.selected].speed = super.game.storyScheme.eventConditions[(11 + super.game.storyScheme.questStage * 2)];
              }
            } else {
              this.slots[this.selected].speed = 275;
              if (this.slots[this.selected].energy >= 50) {
                // The item chance grows with planted slots: four busy slots give a 40% try, and
                // within that a 20% pick from the first 20 positions, otherwise from the rest.
                int busySlots = countBusySlots();
                if (GameCanvas.randomBelow(100) < busySlots * 10) {
                  if (GameCanvas.randomBelow(100) < busySlots * 5) {
                    this.slots[this.selected].speed = this.sellItems[GameCanvas.randomBelow(20)];
                  } else {
                    this.slots[this.selected].speed = this.sellItems[(20 + GameCanvas.randomBelow(this.sellItems.length - 20))];
                  }
                  // The rolled item is kept only when level × energy × a 1–100 roll is above its
                  // rate; otherwise the reward falls back to 275.
                  if (GameCanvas.party[0].level * this.slots[this.selected].energy * GameCanvas.randomRange(1, 100) <= this.itemRates[this.slots[this.selected].speed]) {
                    this.slots[this.selected].speed = 275;
                  }
                }
              }
            }
          }
          // Both branches load the image for the final speed value, which drawPlant and drawStatus
          // show for kind 8.
          if (this.slots[this.selected].speed == 275) {
            this.slotImages[this.selected] = GameCanvas.itemImage(275);
          } else {
            this.slotImages[this.selected] = GameCanvas.itemImage(this.slots[this.selected].speed);
          }
        } else {
          this.slots[this.selected] = new MotionState();
          this.slots[this.selected].result = 4;
        }
        playSound(this.selected);
      }
    } else if (this.slots[this.selected].kind == 8) {
      // saleDone allows one collection per kind 8 slot until its mode 8 animation resets the slot.
      if (((!super.game.tutorialMode) || (super.game.tutorialStep == 22)) && (!this.saleDone)) {
        this.saleDone = true;
        playSound(33);
        // 275 stands for a coin reward instead of an item
        if (this.slots[this.selected].speed == 275) {
          // Coin payout is energy × mapLevel / 5 in integer math. For example, energy 60 with
          // mapLevel 10 gives 120.
          this.saleValue = (this.slots[this.selected].energy * GameCanvas.mapLevel / 5);
          this.message = (this.saleValue + "\u91d1");
          
          this.totalSales += this.saleValue;
          super.game.addCoins(this.saleValue);
        } else {
          this.saleValue = 1;
          // Ids below 100 are added in a random quantity from randomBelow(40), while ids of 100
          // and above are added singly.
          if (this.slots[this.selected].speed < 100) {
            super.game.addItem(this.slots[this.selected].speed, GameCanvas.randomBelow(40));
          } else {
            super.game.addOneItem(this.slots[this.selected].speed);
          }
          this.message = GameCanvas.readLinesResource("item/item" + this.slots[this.selected].speed)[0];
        }
        
        // stepMode 0 stops advance from touching the slot while mode 8 plays the collection
        // animation from frame 0.
        this.slots[this.selected].stepMode = 0;
        this.slots[this.selected].mode = 8;
        this.slots[this.selected].frameCount = 0;
      }
    }
  }
  
  /**
   * Counts slots whose kind is above 0, from 0 to 6; the harvest roll scales its chances by it.
   */
  public int countBusySlots() {
    int count = 0;
    for (int i = 0; i < this.slots.length; i++) {
      if (this.slots[i].kind > 0) count++;
    }
    return count;
  }
  
  /**
   * Ends a slot's status animation. mode 0 stops drawStatus from advancing counter. The energy
   * bonus is levelBonus[toolLevel], so toolLevel must stay in 0–4; toolLevel 3 adds 50. In premium mode, it
   * also takes one of the item id held in toolItemId and clears the pending action.
   */
  public void finishSlot(int slot) {
    this.slots[slot].mode = 0;
    this.slots[slot].frameCount = 0;
    // Energy builds up across steps; a slot that stays at or above 50 stays healthy in advance.
    this.slots[slot].energy += this.levelBonus[this.toolLevel];
    if (premium) {
      super.game.removeItem(this.toolItemId, 1);
      reset();
    }
  }
  
  /**
   * True only when wrapX == 4 and toolLevel == 4 agree. Both equal to 4 passes, and neither equal to 4
   * passes. wrapX 4 with toolLevel 2, or wrapX 0 with toolLevel 4, fails.
   */
  public boolean isActionValid() {
    if (((this.slots[this.selected].wrapX != 4) || (this.toolLevel == 4)) && ((this.slots[this.selected].wrapX == 4) || (this.toolLevel != 4))) return true;
    return false;
  }
  
  /**
   * A wrong action adds 10 to score and takes 5 energy from the slot; energy falling below 50
   * turns the slot sick on the next advance.
   */
  public void rejectAction() {
    this.score += 10;
    this.slots[this.selected].addEnergy(-5);
    super.game.checkSound();
  }
  
  /**
   * Called once by the constructor before loadState, which then overwrites these fresh slots in
   * place.
   */
  public void initSlots() {
    for (int i = 0; i < 6; i++) {
      this.slots[i] = new MotionState();
    }
  }
  
  /**
   * Writes every slot as 23 ints and one byte, 93 bytes each and 558 for all six, then stores them
   * under "save_P". Nothing is written when verifyTimerA returns true, and an IOException is
   * dropped silently. loadState reads the same order, so any change here must be made there too.
   */
  public void saveState() {
    if (GameCanvas.verifyTimerA()) return;
    super.game.byteOut = new ByteArrayOutputStream();
    super.game.dataOut = new DataOutputStream(super.game.byteOut);
    int i = 0;
    try {
      for (; i < this.slots.length; i++) {
        super.game.dataOut.writeInt(this.slots[i].distA);
        super.game.dataOut.writeInt(this.slots[i].distB);
        super.game.dataOut.writeInt(this.slots[i].distC);
        super.game.dataOut.writeInt(this.slots[i].distD);
        super.game.dataOut.writeInt(this.slots[i].distE);
        super.game.dataOut.writeInt(this.slots[i].distF);
        super.game.dataOut.writeInt(this.slots[i].distG);
        super.game.dataOut.writeInt(this.slots[i].distH);
        super.game.dataOut.writeInt(this.slots[i].distI);
        super.game.dataOut.writeInt(this.slots[i].kind);
        super.game.dataOut.writeInt(this.slots[i].wrapX);
        super.game.dataOut.writeInt(this.slots[i].energy);
        super.game.dataOut.writeInt(this.slots[i].mode);
        super.game.dataOut.writeInt(this.slots[i].stepMode);
        super.game.dataOut.writeInt(this.slots[i].axis);
        super.game.dataOut.writeInt(this.slots[i].currentPos);
        super.game.dataOut.writeInt(this.slots[i].targetPos);
        super.game.dataOut.writeInt(this.slots[i].startPos);
        super.game.dataOut.writeInt(this.slots[i].speed);
        super.game.dataOut.writeInt(this.slots[i].offset);
        super.game.dataOut.writeInt(this.slots[i].step);
        super.game.dataOut.writeInt(this.slots[i].yPos);
        super.game.dataOut.writeInt(this.slots[i].scale);
        super.game.dataOut.writeByte(super.game.toByte(this.slots[i].active));
      }
      super.game.writeRecord("save_P");
    } catch (IOException e) {}
  }
  
  /**
   * Restores the slots from "save_P" in exactly the order saveState wrote them. When no stream
   * opens (dataIn is null), the slots keep the fresh MotionState values from initSlots. Any
   * exception during reading is swallowed, which can leave the slots partly loaded.
   */
  public void loadState()
  {
    try {
      super.game.openRecord("save_P");
      if (super.game.dataIn != null) {
        for (int i = 0; i < this.slots.length; i++) {
          this.slots[i].distA = super.game.dataIn.readInt();
          this.slots[i].distB = super.game.dataIn.readInt();
          this.slots[i].distC = super.game.dataIn.readInt();
          this.slots[i].distD = super.game.dataIn.readInt();
          this.slots[i].distE = super.game.dataIn.readInt();
          this.slots[i].distF = super.game.dataIn.readInt();
          this.slots[i].distG = super.game.dataIn.readInt();
          this.slots[i].distH = super.game.dataIn.readInt();
          this.slots[i].distI = super.game.dataIn.readInt();
          this.slots[i].kind = super.game.dataIn.readInt();
          this.slots[i].wrapX = super.game.dataIn.readInt();
          this.slots[i].energy = super.game.dataIn.readInt();
          this.slots[i].mode = super.game.dataIn.readInt();
          this.slots[i].stepMode = super.game.dataIn.readInt();
          this.slots[i].axis = super.game.dataIn.readInt();
          this.slots[i].currentPos = super.game.dataIn.readInt();
          this.slots[i].targetPos = super.game.dataIn.readInt();
          this.slots[i].startPos = super.game.dataIn.readInt();
          this.slots[i].speed = super.game.dataIn.readInt();
          this.slots[i].offset = super.game.dataIn.readInt();
          this.slots[i].step = super.game.dataIn.readInt();
          this.slots[i].yPos = super.game.dataIn.readInt();
          this.slots[i].scale = super.game.dataIn.readInt();
          this.slots[i].active = super.game.toBool(super.game.dataIn.readByte());
          // Kind 8 slots need their reward image back, since drawPlant and drawStatus draw
          // slotImages for them.
          if (this.slots[i].kind == 8) this.slotImages[i] = GameCanvas.itemImage(this.slots[i].speed);
        }
        // Clearing the stream fields keeps later reads from reusing this record.
        super.game.byteIn = null;
        super.game.dataIn = null;
      }
    }
    catch (Exception e) {}
  }
  


  /**
   * Loads the sheets this screen draws. The shadow sheet goes through the shared images field and
   * only frame 1 is kept. premium picks the plant sheet, and the seed counter sheet is loaded only
   * for the non-premium panel that draws it.
   */
  public void loadImages()
  {
    super.game.dateImage = GameCanvas.loadImage("dateString");
    this.slotImages = new Image[6];
    this.fruitImages = GameCanvas.loadImageSheet("fruit");
    this.sickPlantImages = GameCanvas.loadImageSheet("plantSick");
    this.objectImages = GameCanvas.loadImageSheet("tycoonObject");
    this.numberImages = GameCanvas.loadImageSheet("tycoonNumber");
    this.interfaceImages = GameCanvas.loadImageSheet("tycoonInterface");
    this.images = GameCanvas.loadImageSheet("shadow");
    this.shadowImage = this.images[1];
    this.images = null;
    if (!premium) {
      this.plantImages = GameCanvas.loadImageSheet("plantNormal");
      this.seedCountImages = GameCanvas.loadImageSheet("seedCount");
    } else {
      this.plantImages = GameCanvas.loadImageSheet("plantSpecial");
    }
  }
  
  /**
   * Grades the selected slot's press; callers then read its result through playSound and the
   * tutorial checks.
   */
  public void rateTiming() { this.slots[this.selected].updateResult();
  }
  

  /**
   * Places the filling timer's marker at random between half the distance and the distance minus
   * 5; distB 40, for example, gives 20 to 35.
   */
  public void setSlotTimer(int timer) { this.slots[this.selected].startPos = GameCanvas.randomRange(timer / 2, timer - 5); }
  
  /**
   * Marks the screen active, which makes the next getState leave, and stores the argument in the
   * inherited tickCount.
   */
  public void setState(int state) {
    this.active = true;
    this.tickCount = state;
  }
}
