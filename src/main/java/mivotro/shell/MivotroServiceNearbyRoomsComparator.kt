/*
 * Orders NearbyRoom items by lastAt, largest first, since b is compared before a.
 */
package mivotro.shell

class MivotroServiceNearbyRoomsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as MivotroService.NearbyRoom).lastAt, (a as MivotroService.NearbyRoom).lastAt
    )
}
