package mivotro.shell

import mivotro.core.events.Events
import mivotro.core.node.Node

class MivotroServiceEventsOrganiserComparator<T>(
    private val node: Node, private val service: MivotroService
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // ainG holds b's flag and binG holds a's, so events organised by me or a contact sort
        // first.
        val ainG = (b as Events.Event).organiser == node.me
                || service.isContact(b.organiser)
        val binG = (a as Events.Event).organiser == node.me
                || service.isContact(a.organiser)
        return compareValues(ainG, binG)
    }
}
