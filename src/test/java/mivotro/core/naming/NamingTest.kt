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
        assertEquals(1, r.conflicts)
    }
}
