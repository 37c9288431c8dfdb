/*
 * When prev returns 0, orders Triple items by their String second value ascending, lowercased so
 * case is ignored; any nonzero result from prev is returned unchanged.
 */
package mivotro.shell

import kotlin.Triple

class MivotroServiceSharePeersNameThenComparator<T>(
    private val prev: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val p = prev.compare(a, b)
        if (p != 0) return p
        return compareValues(
            ((a as Triple<*, *, *>).second as String).lowercase(),
            ((b as Triple<*, *, *>).second as String).lowercase()
        )
    }
}
