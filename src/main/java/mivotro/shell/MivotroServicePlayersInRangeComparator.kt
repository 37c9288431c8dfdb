/*
 * Puts PubKey items that service.isContact reports as contacts ahead of non-contacts; within
 * either group the items compare equal.
 */
package mivotro.shell

import mivotro.core.id.PubKey

class MivotroServicePlayersInRangeComparator<T>(
    private val service: MivotroService
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val bContact = service.isContact(b as PubKey)
        val aContact = service.isContact(a as PubKey)
        return compareValues(bContact, aContact)
    }
}
