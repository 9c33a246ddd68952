/**
 * Holds a creature's breed, stars, kind, activity and daily counters, plus four stats kept between
 * 0 and Config.maxStat by addStat. The constructor used sets kind to 0, 1 or 2, and every
 * constructor starts stats[3] at 100.
 */
class CharacterStats{

   int activityTime;
   int breed;
   int stars;
   int activity;
   int fedItem;
   int kind;
   int[] age = new int[5];
   int[] doneToday = new int[6];
   int[] stats = new int[4];

   public CharacterStats() { this.stats[3] = 100; }

   public CharacterStats(int breed) {
      this.kind = 1;
      this.breed = breed;
      this.stats[3] = 100;
   }

   public CharacterStats(int breed, int stars) {
      this.kind = 2;
      this.stars = stars;
      this.breed = breed;
      this.stats[0] = 0;
      this.stats[1] = 50;
      this.stats[2] = 0;
      this.stats[3] = 100;
   }

   public void addStat(int index, int value) {
      this.stats[index] += value;

      if (this.stats[index] > Config.maxStat) {
         this.stats[index] = Config.maxStat;
      } else if (this.stats[index] < 0) {
         this.stats[index] = 0;
      }
   }
}
