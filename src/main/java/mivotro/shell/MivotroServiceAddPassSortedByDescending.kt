/*
 * Sorts Pair items by their Long second value, largest first, by comparing b before a.
 */
package mivotro.shell

import kotlin.Pair

class MivotroServiceAddPassSortedByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as Pair<*, *>).second as Long, (a as Pair<*, *>).second as Long
    )
}
