/**
 * Tracks the player's level, experience, hp, mp and stats, each stat being statBonus plus
 * statBase. Maximum hp and mp are recomputed on each call from the base value, five per point of
 * stat 3 or 2, and ten per level above 1. addExp spends experience on levelUp while it covers
 * level*(level+1)*10, so 80 at level 1 spends 20, then 60, ending at level 3 with 0 left. Each
 * levelUp adds two bonus points, a skill point when WorldMap.mapStage is 0, and refills hp and mp.
 * healHp, restoreMp and addStatBonus clamp to the current maximum or MAX_SKILL_LEVEL.
 */
public class PlayerStats {
   static int MAX_SKILL_LEVEL = 500;
   static int DEFAULT_LIMIT = 100;
   int baseHp;
   int baseMp;
   int baseAttack;
   int baseDefense;
   int hp;
   int mp;
   int exp;
   int level = 1;
   int[] statBonus = new int[4];
   int bonusPoints;
   int attackBonus;
   int defenseBonus;
   int[] statBase = new int[4];
   int[] skillCap = new int[3];
   int[] skillCost = new int[3];
   int[] gearSlots = new int[5];
   int selectedSkill;
   int statusTurns;

   public PlayerStats() {
      if (GameCanvas.cheatMode) {
         this.baseHp = 100100;
         this.baseAttack = 1010;
         this.hp = this.getMaxHp() + 100000;
      } else {
         this.baseHp = 100;
         this.baseAttack = 10;
         this.hp = this.getMaxHp();
      }

      this.baseMp = 100;
      this.baseDefense = 1;
      this.mp = this.getMaxMp();
      this.resetSkills();
   }

   public void resetSkills() {
      for(int index = 0; index < this.gearSlots.length; ++index) {
         this.gearSlots[index] = -1;
      }

      this.selectedSkill = -1;
   }

   public int getMaxHp() {
      return this.baseHp + 5 * this.getStat(3) + 10 * (this.level - 1);
   }

   public int getMaxMp() {
      return this.baseMp + 5 * this.getStat(2) + 10 * (this.level - 1);
   }

   public int getExpToNextLevel() {
      return this.level * (this.level + 1) * 10;
   }

   public int getStat(int stat) {
      return this.statBonus[stat] + this.statBase[stat];
   }

   public int getAttack() {
      return this.baseAttack + this.getStat(0) + this.attackBonus;
   }

   public int getDefense() {
      return this.baseDefense + this.getStat(1) + this.defenseBonus;
   }

   public void addExp(int amount) {
      this.exp += amount;
      if (amount > 0) {
         while(this.exp >= this.getExpToNextLevel()) {
            this.exp -= this.getExpToNextLevel();
            this.levelUp();
         }
      } else if (this.exp < 0) {
         this.exp = 0;
      }

   }

   public void healHp(int amount) {
      this.hp += amount;
      if (this.hp > this.getMaxHp()) {
         this.hp = this.getMaxHp();
      }

   }

   public void restoreMp(int amount) {
      this.mp += amount;
      if (this.mp > this.getMaxMp()) {
         this.mp = this.getMaxMp();
      }

   }

   public void levelUp() {
      ++this.level;
      this.bonusPoints += 2;
      if (WorldMap.mapStage == 0) {
         ++GameCanvas.skillPoints;
      }

      this.hp = this.getMaxHp();
      this.mp = this.getMaxMp();
   }

   public void addStatBonus(int stat, int amount) {
      this.statBonus[stat] += amount;
      if (this.statBonus[stat] > MAX_SKILL_LEVEL) {
         this.statBonus[stat] = MAX_SKILL_LEVEL;
      }

   }
}
