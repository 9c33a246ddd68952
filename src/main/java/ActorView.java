/*
 * Holds one actor's combat stats, sprite size and images, and per-slot frame offset tables.
 * initSlots must run before fillSlot, since it creates the seven slot arrays that fillSlot copies
 * into.
 */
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
   int[] frameCounts;
   int[][] frameOffsets;
   int stateA;
   int stateB;
   int[] values;

   public ActorView() {
      this.slotCounts = new int[4];
      this.drawer = new Rect();
   }

   /**
    * Copies into slot 0 to 6 exactly as many ints as initSlots gave it, twice that slot's count,
    * so data must be at least that long.
    */
   public void fillSlot(int slot, int[] data) {
      if (this.frameOffsets[slot] != null) {
         for(int index = 0; index < this.frameOffsets[slot].length; ++index) {
            this.frameOffsets[slot][index] = data[index];
         }

      }
   }

   /**
    * Allocates seven slots, each holding two ints per entry, so counts needs at least seven
    * values. The array itself is kept as frameCounts.
    */
   public void initSlots(int[] counts) {
      this.frameOffsets = new int[7][];

      for(int index = 0; index < this.frameOffsets.length; ++index) {
         this.frameOffsets[index] = new int[counts[index] * 2];
      }

      this.frameCounts = counts;
   }

   /**
    * Arguments come as attack, defense, maxHealth, experience, gold; experience comes before gold.
    */
   public void setStats(int attack, int defense, int maxHealth, int experience, int gold) {
      this.attack = attack;
      this.defense = defense;
      this.maxHealth = maxHealth;
      this.gold = gold;
      this.experience = experience;
   }
}
