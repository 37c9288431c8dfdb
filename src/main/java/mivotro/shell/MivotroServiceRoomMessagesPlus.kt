/*
 * Function object returning the Int sum of its two arguments; overflow wraps around.
 */
package mivotro.shell

internal object MivotroServiceRoomMessagesPlus : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
