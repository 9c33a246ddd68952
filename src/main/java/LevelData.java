/**
 * Flags of each pop-up id below 1000, row id - 1: [0] 1 = wrapped text, [1] 0 = OK only,
 * [2] 0 = closes by itself.
 */
class LevelData {
    int[][] table = {
    };
}
