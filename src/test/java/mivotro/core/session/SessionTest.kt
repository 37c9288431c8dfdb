/*
 * Runs a three-message handshake between an initiator and a responder built from two identities.
 * It checks that each side learns the other's key, that both hold the same binding, and that one
 * changed byte in a sealed frame moves the responder to DEAD.
 */
package mivotro.core.session

import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest {
    private val ama = Identity.generate()
    private val kofi = Identity.generate()
    private val i = Session.initiator(ama, SystemRng)
    private val r = Session.responder(kofi, SystemRng)

    private fun handshake() {
        // Each receive returns the frames to send next, and single() requires exactly one reply
        // and one confirm.
        val reply = r.receive(i.hello()).send.single()
        val confirm = i.receive(reply).send.single()
        assertTrue(r.receive(confirm).opened)
    }

    @Test fun handshakeOpensAndCarriesData() {
        handshake()
        assertEquals(kofi.pub, i.peer); assertEquals(ama.pub, r.peer)
        assertArrayEquals(i.binding, r.binding)
        assertArrayEquals("hello".toByteArray(), r.receive(i.seal("hello".toByteArray())).payload)
    }

    @Test fun tamperedFrameKillsTheSession() {
        handshake()
        val frame = i.seal("hello".toByteArray())
        frame[frame.size - 1] = (frame.last() + 1).toByte()
        // Adding one to the last byte of a sealed frame is enough to kill the session.
        assertTrue(r.receive(frame).dead)
        assertEquals(Session.State.DEAD, r.state)
    }
}
