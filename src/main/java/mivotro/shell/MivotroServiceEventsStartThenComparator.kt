/*
 * After prev ties, orders Events.Event items by start ascending, comparing a before b, so the
 * smallest start comes first.
 */
package mivotro.shell

import mivotro.core.events.Events

class MivotroServiceEventsStartThenComparator<T>(
    private val prev: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val p = prev.compare(a, b)
        if (p != 0) return p
        return compareValues(
            (a as Events.Event).start, (b as Events.Event).start
        )
    }
}
