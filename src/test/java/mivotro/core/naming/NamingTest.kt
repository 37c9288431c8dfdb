/*
 * Each test builds nodes with the node helper and links them through a shared Pump. It then asks
 * one node's name registry who owns a claimed name, along with a score and a conflict count.
 */
package mivotro.core.naming

import mivotro.Pump
import mivotro.link
import mivotro.node
import org.junit.Assert.assertEquals
import org.junit.Test

class NamingTest {
    private val pump = Pump()
    private val me = node()
    private val ama = node()

    /** Ama claims a name and [me] hears it first, so it witnesses her claim. */
    private fun amaClaims() { ama.claimName("ama"); link(ama, me, pump) }

    @Test fun claimResolvesToItsOwner() {
        amaClaims()
        // The lookup uses different case and a .mivotro suffix and still finds the lower-case
        // claim.
        val r = me.names.resolve("Ama.mivotro")!!
        assertEquals(ama.me, r.owner)
        assertEquals(1.0, r.score, 0.0)
    }

    @Test fun secondClaimOfATakenNameDoesNotWin() {
        amaClaims()
        val kofi = node()
        kofi.claimName("ama")
        link(kofi, me, pump)
        assertEquals(2, me.names.claimsFor("ama").size)
        val r = me.names.resolve("ama")!!
        assertEquals(ama.me, r.owner)
        // Both claims are kept, but the one heard first keeps the name and the later one counts as
        // one conflict.
        assertEquals(1, r.conflicts)
    }

    @Test fun theNewOwnersOwnWitnessDoesNotCount() {
        amaClaims()                        // my witness of her claim scores 1.0
        val claim = me.names.claimsFor("ama").single()
        // Publishes a transfer of the witnessed claim to this node. After it, ownership moves here
        // but the score falls to 0, since the only witness is the new owner's own.
        ama.publish(5, NameTransfer("ama", claim.id, me.me).encode())
        link(ama, me, pump)
        val r = me.names.resolve("ama")!!
        assertEquals(me.me, r.owner)
        assertEquals(0.0, r.score, 0.0)
    }
}
