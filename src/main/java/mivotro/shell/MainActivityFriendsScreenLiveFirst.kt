/*
 * Orders contact cards so that those with live keys come ahead of the rest, and leaves each
 * group's order open.
 */
package mivotro.shell

import java.util.Comparator

import mivotro.core.discovery.ContactCard
import mivotro.core.id.PubKey

import kotlin.comparisons.compareValues

// Contacts in [live] sort first.
class MainActivityFriendsScreenLiveFirst(private val live: Set<PubKey>) : Comparator<ContactCard> {
    /**
     * The arguments are swapped because false sorts before true.
     */
    override fun compare(a: ContactCard, b: ContactCard) =
        compareValues(b.key in live, a.key in live)
}
