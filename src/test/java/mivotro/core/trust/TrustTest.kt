/*
 * Checks trust scoring both through whole nodes and on a bare TrustGraph rooted at `me`. The node
 * tests use node(), link and a Pump whose drain delivers pending traffic, and cover endorsement,
 * blocking an author and the log space a block frees. The graph tests feed it signed entries made
 * by the entry helper, whose prev defaults to Hash.ZERO, and cover equivocation proofs and key
 * rotations, including rotations that arrive out of order.
 */
package mivotro.core.trust

import mivotro.Pump
import mivotro.link
import mivotro.node
import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.log.Entry
import mivotro.core.log.EquivocationProof
import mivotro.core.log.Kind
import mivotro.core.node.NodeConfig
import mivotro.core.node.RevealPolicy
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TrustTest {
    private val me = Identity.generate()
    private val other = Identity.generate()
    private fun entry(by: Identity, seq: Long, kind: Int, body: ByteArray, prev: Hash = Hash.ZERO) =
        Entry.create(by, seq, prev, 1, kind, body)

    @Test fun endorsementRaisesTrust() {
        val n = node()
        assertTrue(n.trust.trusted(0.1).isEmpty())
        n.endorse(other.pub, 80)
        // An endorsement of 80 gives the endorsed key a trust of 0.4, which clears the 0.1
        // threshold passed to trusted.
        assertEquals(0.4, n.trust.trust(other.pub), 1e-9)
        assertEquals(listOf(other.pub), n.trust.trusted(0.1))
    }

    @Test fun blockCutsAnAuthorOff() {
        val cfg = NodeConfig(reveal = RevealPolicy.ALWAYS)
        val a = node(cfg); val b = node(cfg); val pump = Pump()
        b.publishProfile("Kofi")
        link(a, b, pump)
        assertEquals(listOf(b.me), a.peers()); assertNotNull(a.profile(b.me))
        // After the block and a drain, b is gone from peers, its profile is gone and it is no
        // longer a known author.
        a.block(b.me); pump.drain()
        assertEquals(emptyList<PubKey>(), a.peers())
        assertNull(a.profile(b.me)); assertFalse(b.me in a.knownAuthors())
        link(a, b, pump)   // meeting again: refused once b identifies
        assertEquals(emptyList<PubKey>(), a.peers()); assertFalse(b.me in a.knownAuthors())
    }

    @Test fun blockingAnAuthorFreesTheLogBudgetTheirEntriesUsed() {
        val cfg = NodeConfig(reveal = RevealPolicy.ALWAYS)
        val b = node(cfg); val c = node(cfg); val pump = Pump()
        // My log has room for one of their profiles, not both.
        val room = b.publishProfile("Kofi").size + c.publishProfile("Esi").size - 1L
        val a = node(NodeConfig(reveal = RevealPolicy.ALWAYS, maxLogBytes = room))
        link(a, b, pump); a.block(b.me); pump.drain()
        link(a, c, pump)
        assertNotNull(a.profile(c.me))
    }

    @Test fun equivocationProofMarksAnEquivocator() {
        val g = TrustGraph(me.pub); g.setDirect(other.pub, 1.0)
        // Two entries by the same author at seq 1 with different bodies make the proof, and it
        // goes through encode and decode before addProof.
        val proof = EquivocationProof(entry(other, 1, Kind.PROFILE, byteArrayOf(1)), entry(other, 1, Kind.PROFILE, byteArrayOf(2)))
        assertTrue(g.addProof(EquivocationProof.decode(proof.encode())))
        assertTrue(g.isEquivocator(other.pub))
        // An equivocator's trust is exactly zero, even with a direct trust of 1.0.
        assertEquals(0.0, g.trust(other.pub), 0.0)
    }

    @Test fun entriesAtTwoSeqsAreNoEquivocationProof() {
        val e1 = entry(other, 1, Kind.PROFILE, byteArrayOf(1))
        val e2 = entry(other, 2, Kind.PROFILE, byteArrayOf(2), e1.id)
        // The bytes hold two entries by one author, chained at seqs 1 and 2, each written with
        // Entry.MAX_ENCODED as its limit; decoding them must throw rather than yield a proof.
        val bytes = Writer().bytes(e1.encoded, Entry.MAX_ENCODED).bytes(e2.encoded, Entry.MAX_ENCODED).toByteArray()
        assertThrows(WireException::class.java) { EquivocationProof.decode(bytes) }
    }

    /**
     * Encodes a routine KeyRotation body naming `to` as the new key, with Hash.ZERO passed as its
     * hash.
     */
    private fun rotation(to: PubKey) = KeyRotation(to, KeyRotation.REASON_ROUTINE, Hash.ZERO).encode()

    @Test fun keyRotationIsFollowedOnce() {
        val g = TrustGraph(me.pub); g.setDirect(other.pub, 0.8)
        val next = Identity.generate().pub
        val first = entry(other, 1, Kind.KEY_ROTATION, rotation(next))
        // The rotation signed by other makes next its current key, and next inherits the 0.8
        // direct trust.
        g.onEntry(first)
        assertEquals(next, g.current(other.pub))
        assertEquals(0.8, g.trust(next), 1e-9)
        // A later rotation by the old key is not followed.
        g.onEntry(entry(other, 2, Kind.KEY_ROTATION, rotation(Identity.generate().pub), first.id))
        // Only the first rotation counts, so the rotation signed after it by the same old key
        // leaves current unchanged.
        assertEquals(next, g.current(other.pub))
    }

    @Test fun trustReachesTheLastKeyWhenRotationsArriveOutOfOrder() {
        val g = TrustGraph(me.pub); g.setDirect(other.pub, 0.8)
        val second = Identity.generate(); val third = Identity.generate().pub
        // second's rotation to third is fed in before other's rotation to second, yet once both
        // are in, the 0.8 given to other still reaches third.
        g.onEntry(entry(second, 1, Kind.KEY_ROTATION, rotation(third)))
        g.onEntry(entry(other, 1, Kind.KEY_ROTATION, rotation(second.pub)))
        assertEquals(0.8, g.trust(third), 1e-9)
    }
}
