/**
 * The four stats of each item, row = item id.
 */
class StatTable {
    int[][] values = {
    };
}
