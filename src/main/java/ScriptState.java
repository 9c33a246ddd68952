class ScriptState
{
    boolean equipped;          // 是否已装备
    int count;             // 数量, 装备则为前缀
    int itemId;               // 物品编号
    /**
     * A new slot is empty: equipped is false and itemId is -1.
     */
    public ScriptState () {
		equipped= false;
		count= 0;
		itemId= -1;
    }
}
