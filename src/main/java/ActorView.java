import javax.microedition.lcdui.Image;

public class ActorView {
   int maxHealth;
   int clipY;
   int attack;
   int defense;
   int spriteIndex;
   int gold;
   int experience;
   int spriteWidth;
   int spriteHeight;
   int halfWidth;
   int halfHeight;
   boolean dirty = false;
   int typeId;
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
   public void setStats(int attack, int defense, int maxHealth, int experience, int gold) {
      this.attack = attack;
      this.defense = defense;
      this.maxHealth = maxHealth;
      this.gold = gold;
      this.experience = experience;
   }
}
