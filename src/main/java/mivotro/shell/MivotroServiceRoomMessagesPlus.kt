package mivotro.shell

internal object MivotroServiceRoomMessagesPlus : (Int, Int) -> Int {
    /**
     * This is the same Int addition as for drops: overflow wraps silently.
     */
    override fun invoke(p1: Int, p2: Int): Int = p1 + p2
}
