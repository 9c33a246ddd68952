/*
 * Three constructors fill the text and mode flags from popUpId and then call layout; onKey turns
 * keys into an amount or a yes/no popUpState and sets active; getState reports 3 once active and 2
 * before that. Each constructor sets game.popUpOpen and onEnter clears it, while game.popUpState,
 * 0 or 1, carries the yes/no answer out to the game. render picks one of four layouts from the
 * flags, and each layout sets textRenderer margins and puts them back to 0 afterwards, since the
 * renderer is shared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Modal dialog. The game's popUpId decides where the text comes from and whether the dialog is a
 * message, a yes/no choice or a number picker.
 */
public class Popup extends BaseScreen {
   String text;
   int textWidth;
   int lineCount;
   /**
    * Counts getState calls; an autoClose dialog finishes once it passes 1000.
    */
   int timer;
   /**
    * Unit price, multiplied by selection for the total shown in the priced picker.
    */
   int price;
   /**
    * Chosen amount, kept between 1 and maxSelection by the picker keys; -1 after cancel, and 0
    * when a 5000 popup has nothing left to buy.
    */
   int selection;
   int maxSelection;
   /**
    * Text is wrapped over several lines through textRenderer instead of drawn on one line.
    */
   boolean showLines;
   /**
    * No yes/no buttons; confirm or cancel just closes. selectable is the priced picker, selectMode
    * the same picker without a price.
    */
   boolean okOnly;
   boolean autoClose;
   boolean selectable;
   boolean selectMode;
   int index;

   public Popup(GameCanvas canvas) {
      System.out.println("=====================PopUp==================");
      this.game = canvas;
      this.game.popUpOpen = true;
      // Ids are 1-based: id 1 reads row 0 of the popUp resource and of LevelData.table.
      this.index = this.game.popUpId - 1;

      // Ids from 1000 to 7999 show statusText single-line, with OK only, and close on their own.
      // Ids from 8000 up are wrapped, and 9000 is also OK-only.
      if (this.game.popUpId >= 1000) {
         if (this.game.popUpId < 8000) {
            this.okOnly = true;
            this.autoClose = true;
         } else {
            this.showLines = true;
            if (this.game.popUpId == 9000) {
               this.okOnly = true;
            }
         }

         // Message ids of 1000 and up take their text from game.statusText instead of the popUp
         // resource.
         this.text = this.game.statusText;
         this.layout();
      } else {
         this.loadText();
      }
   }

   /**
    * Reads row index of the popUp lines, then its flags from the same row of LevelData.table:
    * column 0 equal to 1 wraps the text, column 1 equal to 0 hides the yes/no buttons, column 2
    * equal to 0 lets it close after the timeout.
    */
   public void loadText() {
      this.text = GameCanvas.readLinesResource("popUp")[this.index];
      LevelData levelData = new LevelData();
      if (this.game.popUpId == 155) {
      }

      if (levelData.table[this.index][0] == 1) {
         this.showLines = true;
      }

      if (levelData.table[this.index][1] == 0) {
         this.okOnly = true;
      }

      if (levelData.table[this.index][2] == 0) {
         this.autoClose = true;
      }

      this.layout();
      this.textWidth = GameCanvas.textWidth(this.text);
   }

   /**
    * For ids of 1000 and up this is an amount picker over the selected inventory item, from 1 up
    * to max. Below 1000 it loads the resource text, forces OK-only, and wraps it unless the id is
    * 72, 73 or 74.
    */
   public Popup(GameCanvas canvas, int max) {
      System.out.println("=======================PopUp(GameCanvas canvas, int max===========================");
      this.game = canvas;
      this.game.popUpOpen = true;
      if (this.game.popUpId >= 1000) {
         this.selectMode = true;
         this.text = this.game.inventory.selectedItem.name;
         this.maxSelection = max;
         this.selection = 1;
      } else {
         this.index = this.game.popUpId - 1;
         this.loadText();
         if (this.game.popUpId != 72 && this.game.popUpId != 73 && this.game.popUpId != 74) {
            this.showLines = true;
         } else {
            this.showLines = false;
         }

         this.okOnly = true;
         // Puts the number max in front of the text, so max 3 and text "X" give "3X"; layout runs
         // again below so wrapping measures the final text.
         this.text = max + this.text;
      }

      this.textWidth = GameCanvas.textWidth(this.text);
      this.layout();
   }

   /**
    * Id 7000 wraps str into a fixed sentence holding the price and keeps yes/no buttons, as okOnly
    * stays false; any other id opens a priced picker starting at 1.
    */
   public Popup(GameCanvas canvas, String str, int price) {
      System.out.println("=============PopUp(GameCanvas canvas, String str, int price==================");
      this.game = canvas;
      this.game.popUpOpen = true;
      if (this.game.popUpId == 7000) {
         this.text = str + " 村庄需要<" + price + "金 >要移动吗?";
         this.showLines = true;
      } else {
         this.text = str;
         this.selectable = true;
         this.selection = 1;
      }

      this.textWidth = GameCanvas.textWidth(this.text);
      this.layout();
      // For 5000 the limit keeps the held count at no more than 99, and it is 1 when selectedItemId()
      // is below 100. For 6000 the price is halved, and only one can be chosen unless the slot's
      // level is 100 or more.
      if (this.game.popUpId == 5000) {
         this.price = price;
         if (this.game.selectedItemId() < 100) {
            this.maxSelection = 1;
         } else {
            this.maxSelection = 99 - this.game.getItemCount(this.game.selectedItemId());
            // With 99 already held there is nothing to buy, so the amount starts at 0.
            if (this.maxSelection == 0) {
               this.selection = 0;
            }
         }
      } else if (this.game.popUpId == 6000) {
         this.price = price / 2;
         // Both the per-item rule and the limit come from the inventory slot under the cursor; the
         // limit is that slot's count.
         if (this.game.slots[this.game.inventory.cursor].itemId < 100) {
            this.maxSelection = 1;
         } else {
            this.maxSelection = this.game.slots[this.game.inventory.cursor].count;
         }
      }

   }

   /**
    * OK-only: -5, 5 or -7 closes. Yes/no: 1 answers 0 and closes, 2 or -7 answers 1 and closes, -5
    * or 5 closes with the current answer, and -3, -4, 4 or 6 toggle it.
    */
   public void onKey(int key) {
      if (!this.selectable && !this.selectMode) {
         if (this.okOnly) {
            if (key == -5 || key == Canvas.KEY_NUM5 || key == -7) {
               this.active = true;
            }

         } else {
            switch(key) {
               case Canvas.KEY_NUM1:
                  this.game.popUpState = 0;
                  // falls through
               case -5:
               case Canvas.KEY_NUM5:
                  if (this.game.popUpState == 0) {
                     this.active = true;
                     return;
                  }
                  // falls through
               case -7:
               case Canvas.KEY_NUM2:
                  this.game.popUpState = 1;
                  this.active = true;
                  break;
               case -4:
               case -3:
               case Canvas.KEY_NUM4:
               case Canvas.KEY_NUM6:
                  this.game.popUpState = (this.game.popUpState + 1) % 2;
                  break;
               default:
                  break;
            }

         }
      } else {
         // With nothing to pick only OK and cancel work; the steps below need a maximum of 1 or more.
         if (this.maxSelection == 0 && key != -5 && key != -7) {
            return;
         }
         switch(key) {
            case -7:
               // Cancel leaves -1, a value no amount can take.
               this.selection = -1;
               this.active = true;
               break;
            case -5:
               this.active = true;
               break;
            case -4:
               // Steps up and wraps: with maxSelection 5, 2 becomes 3 and 5 becomes 1.
               this.selection = this.selection % this.maxSelection + 1;
               break;
            case -3:
               // Steps down and wraps: with maxSelection 5, 3 becomes 2 and 1 becomes (1+3)%5+1 =
               // 5.
               this.selection = (this.selection + (this.maxSelection - 2)) % this.maxSelection + 1;
               break;
            // Keys -2 and -1 jump by ten without wrapping, clamped to 1 and maxSelection.
            case -2:
               this.selection -= 10;
               if (this.selection < 1) {
                  this.selection = 1;
               }
               break;
            case -1:
               this.selection += 10;
               if (this.selection > this.maxSelection) {
                  this.selection = this.maxSelection;
               }
               break;
         }

      }
   }

   /**
    * Called once per update; 3 means the dialog is done, 2 that it stays open. The autoClose path
    * calls onEnter itself to clear popUpOpen, and timer goes back to 0 whenever 3 is returned.
    */
   public int getState() {
      ++this.timer;
      if (this.autoClose && this.timer > 1000) {
         this.onEnter();
         this.active = true;
      }

      if (this.active) {
         this.timer = 0;
         return 3;
      } else {
         return 2;
      }
   }

   public void onEnter() {
      this.game.popUpOpen = false;
   }

   public void setState(int state) {
   }

   /**
    * Draws both buttons and then a highlight of five nested bars, each 2 pixels narrower per side.
    * popUpState * 46 moves the highlight under the second button: the outer bar spans centerX-44
    * to centerX-2 for choice 0 and centerX+2 to centerX+44 for choice 1.
    */
   public void drawChoiceButtons(int height) {
      // Both button labels come from popUpImages[4], 36 pixels apart and 20 pixels above centerY
      // plus half the frame height.
      this.game.drawImageAt(this.game.popUpImages[4], this.centerX - 27, this.centerY + height / 2 - 20, 0, 11);
      this.game.drawImageAt(this.game.popUpImages[4], this.centerX + 9, this.centerY + height / 2 - 20, 12, 11);
      this.graphics.setColor(2687073);
      this.graphics.fillRect(this.centerX - 44 + this.game.popUpState * 46, this.centerY + height / 2 - 22, 42, 14);
      this.graphics.setColor(5439585);
      this.graphics.fillRect(this.centerX - 42 + this.game.popUpState * 46, this.centerY + height / 2 - 22, 38, 14);
      this.graphics.setColor(8192097);
      this.graphics.fillRect(this.centerX - 40 + this.game.popUpState * 46, this.centerY + height / 2 - 22, 34, 14);
      this.graphics.setColor(10944609);
      this.graphics.fillRect(this.centerX - 38 + this.game.popUpState * 46, this.centerY + height / 2 - 22, 30, 14);
      this.graphics.setColor(13631585);
      this.graphics.fillRect(this.centerX - 36 + this.game.popUpState * 46, this.centerY + height / 2 - 22, 26, 14);
      // The chosen label is drawn again over the highlight, its fourth argument moved by half the
      // image width.
      if (this.game.popUpState == 0) {
         this.game.drawImageAt(this.game.popUpImages[4], this.centerX - 27, this.centerY + height / 2 - 20, this.game.popUpImages[4].getWidth() / 2, 11);
      } else {
         this.game.drawImageAt(this.game.popUpImages[4], this.centerX + 9, this.centerY + height / 2 - 20, this.game.popUpImages[4].getWidth() / 2 + 12, 11);
      }

   }

   /**
    * Wrapped text is measured first with both margins at centerX-82, so countLines breaks where
    * render's drawWrapped will, at 10 lines per page. It is then placed centred at 18 pixels a
    * line; with buttons the block is 46 pixels taller and moved 8 down. Three OK-only lines give y
    * = centerY - 27; with buttons y = centerY - (54+46)/2 + 8 = centerY - 42.
    */
   public void layout() {
      if (this.showLines) {
         this.game.textRenderer.setMargins(this.centerX - 82, this.centerX - 82);
         this.game.textRenderer.setText(this.text, this.centerX - 82, 0, 10);
         this.lineCount = this.game.textRenderer.countLines(0);
         // Margins go back to 0 before the final setText; render sets them again before drawing.
         this.game.textRenderer.setMargins(0, 0);
         if (this.okOnly) {
            this.game.textRenderer.setText(this.text, this.centerX - 82, this.centerY - this.lineCount * 18 / 2, 10);
         } else {
            this.game.textRenderer.setText(this.text, this.centerX - 82, this.centerY - (this.lineCount * 18 + 46) / 2 + 8, 10);
         }
      } else {
         this.textWidth = GameCanvas.textWidth(this.text);
      }

   }

   public void render() {
      if (this.selectable) {
         this.game.textRenderer.setMargins(this.centerX - 75, this.centerX - 52);
         this.game.drawPopUpFrame(172, 50);
         this.game.textRenderer.drawText(this.text, this.centerX - 75, this.centerY - 30 + 10, false);
         this.graphics.drawImage(this.game.inventory.titleImages[2], this.centerX + 66, this.centerY + 10, Graphics.TOP | Graphics.LEFT);
         // Total cost is selection times price, so 3 at price 20 shows 60.
         this.game.drawNumber(this.centerX + 58, this.centerY + 11, this.selection * this.price, this.game.numberImage);
         // The two halves of uiImages[5] go at centerX+37 and centerX+63, either side of the
         // amount drawn at centerX+54.
         this.game.drawImageAt(this.game.inventory.uiImages[5], this.centerX + 37, this.centerY - 16, 0, this.game.inventory.uiImages[5].getWidth() / 2);
         this.game.drawImageAt(this.game.inventory.uiImages[5], this.centerX + 63, this.centerY - 16, this.game.inventory.uiImages[5].getWidth() / 2, this.game.inventory.uiImages[5].getWidth() / 2);
         this.game.drawNumber(this.centerX + 54, this.centerY - 14, this.selection, this.game.numberImage);
         this.game.textRenderer.setMargins(0, 0);
      } else if (this.selectMode) {
         this.game.textRenderer.setMargins(this.centerX - 75, this.centerX - 52);
         this.game.drawPopUpFrame(172, 50);
         this.game.textRenderer.drawText(this.text, this.centerX - 75, this.centerY - 20, false);
         this.game.drawImageAt(this.game.inventory.uiImages[5], this.centerX + 37, this.centerY - 6, 0, this.game.inventory.uiImages[5].getWidth() / 2);
         this.game.drawImageAt(this.game.inventory.uiImages[5], this.centerX + 63, this.centerY - 6, this.game.inventory.uiImages[5].getWidth() / 2, this.game.inventory.uiImages[5].getWidth() / 2);
         this.game.drawNumber(this.centerX + 54, this.centerY - 4, this.selection, this.game.numberImage);
         this.game.textRenderer.setMargins(0, 0);
      } else if (!this.showLines) {
         this.game.textRenderer.setMargins(this.centerX - 75, this.centerX - 52);
         this.game.drawPopUpFrame(172, 50);
         if (this.okOnly) {
            this.game.textRenderer.drawText(this.text, this.centerX - 75, this.centerY - 20, false);
         } else {
            this.drawChoiceButtons(50);
            this.game.textRenderer.drawText(this.text, this.centerX - 75, this.centerY - 20, false);
         }

         this.game.textRenderer.setMargins(0, 0);
      } else {
         if (!this.okOnly) {
            // Frame height grows 14 pixels per line, plus 46 with buttons or 38 without.
            this.game.drawPopUpFrame(176, this.lineCount * 14 + 46);
            this.drawChoiceButtons(this.lineCount * 14 + 46);
         } else {
            this.game.drawPopUpFrame(176, this.lineCount * 14 + 38);
         }

         // Same margins as layout used, so lines break where countLines counted them.
         this.game.textRenderer.setMargins(this.centerX - 82, this.centerX - 82);
         this.game.textRenderer.drawWrapped(0);
         this.game.textRenderer.setMargins(0, 0);
      }

   }
}
