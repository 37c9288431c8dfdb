/*
 * Orders Bundle items by created descending, since b is compared before a.
 */
package mivotro.shell

import mivotro.core.bundle.Bundle

class MivotroServiceRoomMessagesCreatedDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as Bundle).created, (a as Bundle).created
    )
}
