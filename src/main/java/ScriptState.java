class ScriptState
{
    boolean ready;          // 缓冲指针是否有效
    int counter;             // 缓冲指针
    int index;               // 系列剧情序号
    /**
     * A new state holds no valid buffer pointer: ready is false and index is -1.
     */
    public ScriptState () {
		ready= false;
		counter= 0;
		index= -1;
    }
}
