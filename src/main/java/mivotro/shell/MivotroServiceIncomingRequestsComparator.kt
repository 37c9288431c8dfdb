/*
 * Orders FriendRequest items by at, largest first, by comparing b before a.
 */
package mivotro.shell

class MivotroServiceIncomingRequestsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as MivotroService.FriendRequest).at, (a as MivotroService.FriendRequest).at
    )
}
