/**
 * One scenario progress record: a cursor rectangle and three step counters.
 */
class ProgressSlot // 游戏场景事件记录
{
    Rect scenarioCursor;// 剧本光标
    int stepCount;         // 主角成长次数
    int stepIndex;     // 剧情序号
    int stepTotal;

    public ProgressSlot() {
        scenarioCursor = new Rect();
    }
}
