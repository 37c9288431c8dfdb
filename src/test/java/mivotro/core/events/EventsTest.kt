/*
 * Builds an event signed by an organiser and issues one ticket to a guest. Passes are checked at a
 * Gate bound to the event id and the organiser's key.
 */
package mivotro.core.events

import mivotro.core.crypto.SystemRng
import mivotro.core.events.Events.Verdict
import mivotro.core.id.Identity
import org.junit.Assert.assertEquals
import org.junit.Test

class EventsTest {
    private val now = 1_000_000_000L
    private val org = Identity.generate()
    private val guest = Identity.generate()
    private val event = Events.open(Events.create(org, now, "Launch", "Osu", now, now + 3_600_000, "", "Free", true))!!
    private val ticket = Events.issue(org, event.id, guest.pub, "Ama", "VIP", now, SystemRng)
    private val gate = Events.Gate(event.id, org.pub)

    @Test fun ticketIsAdmittedOnce() {
        assertEquals(Verdict.OK, gate.check(Events.pass(guest, ticket, now), now).verdict)
        // The same ticket shown again a second later gets ALREADY_USED from the same gate, so the
        // gate remembers what it admitted.
        assertEquals(Verdict.ALREADY_USED, gate.check(Events.pass(guest, ticket, now + 1_000), now + 1_000).verdict)
    }

    @Test fun ticketMovedToAnotherHolderIsForged() {
        val thief = Identity.generate()
        val t = ticket
        // Copies every field, including the original signature, but puts another identity's key in
        // as holder; the gate reports this as FORGED.
        val lifted = Events.Ticket(t.event, t.organiser, t.id, thief.pub, t.name, t.kind, t.issued, t.sig)
        assertEquals(Verdict.FORGED, gate.check(Events.pass(thief, lifted, now), now).verdict)
    }
}
