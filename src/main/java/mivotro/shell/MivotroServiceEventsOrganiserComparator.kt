/*
 * Flags each Event from node.me and service.isContact, then compares b's flag to a's so true ranks
 * first; equal flags return 0, leaving order to a chained comparator.
 */
package mivotro.shell

import mivotro.core.events.Events
import mivotro.core.node.Node

class MivotroServiceEventsOrganiserComparator<T>(
    private val node: Node, private val service: MivotroService
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Events organised by me or a contact sort first.
        val bFirst = (b as Events.Event).organiser == node.me
                || service.isContact(b.organiser)
        val aFirst = (a as Events.Event).organiser == node.me
                || service.isContact(a.organiser)
        return compareValues(bFirst, aFirst)
    }
}
