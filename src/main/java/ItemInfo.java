public class ItemInfo {
   String name;
   String description;
   int[] stats = new int[4];

   /**
    * The item resource provides the name on line 0 and the description on line 1. The four stats
    * come from row id of StatTable.
    */
   public ItemInfo(int id) {
      String[] lines = GameCanvas.readLinesResource("item/item" + id);
      this.name = lines[0];
      this.description = lines[1];
      StatTable table = new StatTable();

      for(int index = 0; index < 4; ++index) {
         this.stats[index] = table.values[id][index];
      }

   }
}
