/*
 * Orders Drops.Drop items by created, largest first, because b is compared before a.
 */
package mivotro.shell

import mivotro.core.drops.Drops

class MivotroServiceDropsCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as Drops.Drop).created, (a as Drops.Drop).created
    )
}
