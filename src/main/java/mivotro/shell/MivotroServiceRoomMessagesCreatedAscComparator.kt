/*
 * Orders Rooms.Message items by created ascending, so the smallest created comes first.
 */
package mivotro.shell

import mivotro.core.rooms.Rooms

class MivotroServiceRoomMessagesCreatedAscComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as Rooms.Message).created, (b as Rooms.Message).created
    )
}
