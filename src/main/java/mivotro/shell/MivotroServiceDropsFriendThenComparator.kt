/*
 * Chains after prev: when prev reports a tie, DropView items with friend true sort before false,
 * since b is compared first.
 */
package mivotro.shell

class MivotroServiceDropsFriendThenComparator<T>(
    private val prev: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val p = prev.compare(a, b)
        if (p != 0) return p
        return compareValues(
            (b as MivotroService.DropView).friend,
            (a as MivotroService.DropView).friend
        )
    }
}
