/*
 * Orders JoinedRoom items by room.norm in ascending natural order, comparing a before b.
 */
package mivotro.shell

class MivotroServiceJoinedRoomsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as MivotroService.JoinedRoom).room.norm, (b as MivotroService.JoinedRoom).room.norm
    )
}
