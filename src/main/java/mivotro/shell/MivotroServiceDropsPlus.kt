package mivotro.shell

internal object MivotroServiceDropsPlus : (Int, Int) -> Int {
    /**
     * This is plain Int addition, so a sum past Int.MAX_VALUE wraps to a negative number.
     */
    override fun invoke(p1: Int, p2: Int): Int = p1 + p2
}
