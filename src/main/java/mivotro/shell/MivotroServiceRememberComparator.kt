/*
 * Orders Map entries by value ascending; a value that is null or not a Long counts as 0L.
 */
package mivotro.shell

import kotlin.collections.Map

class MivotroServiceRememberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ka = (a as Map.Entry<*, *>).value as? Long ?: 0L
        val kb = (b as Map.Entry<*, *>).value as? Long ?: 0L
        return compareValues(ka, kb)
    }
}
