import javax.microedition.lcdui.Image;

public class ActorView {
   int clipX;
   int clipY;
   int dstX;
   int dstY;
   int spriteIndex;
   int anchor;
   int frameWidth;
   int frameCount;
   int animTick;
   int hitPoints;
   int hitTimer;
   boolean dirty = false;
   int hitBox;
   int rowCount;
   int colCount;
   Rect drawer;
   int[] slotCounts;
   Image[] images;
   int offsetX;
   int offsetY;
   int drawMode;
   int maxIndex = 7;
   int[] levels;
   int[] maxSlots;
   int[][] slotData;
   int stateA;
   int stateB;
   int[] values;

   public ActorView() {
      this.slotCounts = new int[4];
      this.drawer = new Rect();
   }

   /**
    * Copies only into a slot that was allocated. data must hold at least as many values as the
    * slot.
    */
   public void fillSlot(int slot, int[] data) {
      if (this.slotData[slot] != null) {
         for(int index = 0; index < this.slotData[slot].length; ++index) {
            this.slotData[slot][index] = data[index];
         }

      }
   }

   /**
    * Allocates seven slots, each holding two ints per entry, so counts needs at least seven
    * values. The array itself is kept as maxSlots.
    */
   public void initSlots(int[] counts) {
      this.slotData = new int[7][];

      for(int index = 0; index < this.slotData.length; ++index) {
         this.slotData[index] = new int[counts[index] * 2];
      }

      this.maxSlots = counts;
   }

   /**
    * clipY is left unchanged.
    */
   public void setRegion(int dstX, int dstY, int clipX, int frameWidth, int anchor) {
      this.dstX = dstX;
      this.dstY = dstY;
      this.clipX = clipX;
      this.anchor = anchor;
      this.frameWidth = frameWidth;
   }
}
