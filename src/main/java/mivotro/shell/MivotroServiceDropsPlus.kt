/*
 * Function object adding two Ints; a sum past Int.MAX_VALUE wraps around.
 */
package mivotro.shell

internal object MivotroServiceDropsPlus : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
