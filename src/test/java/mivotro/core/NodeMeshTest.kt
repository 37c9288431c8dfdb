/*
 * Joins two nodes, each with its own in-memory store, over a simulated link driven by one Pump,
 * and checks that a private message sent by the first reaches the second's listener once, tagged
 * with the sender's key.
 */
package mivotro.core

import mivotro.Pump
import mivotro.SimLink
import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
import mivotro.core.store.MemoryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class NodeMeshTest {
    @Test fun privateMessageReachesTheOtherPhone() {
        val pump = Pump()
        val a = Node(Identity.generate(), MemoryStore(), { System.currentTimeMillis() }, SystemRng)
        val b = Node(Identity.generate(), MemoryStore(), { System.currentTimeMillis() }, SystemRng)
        val got = ArrayList<Pair<PubKey, String>>()
        b.events += object : NodeEvents { override fun onMessage(node: Node, from: PubKey, text: String) { got += from to text } }
        b.publishProfile("Ama")
        val (la, lb) = SimLink.pair(a, pump.run, b, pump.run)
        // The two ends get opposite values of the flag, and draining afterwards lets any frames
        // queued at link-up be processed before the message is sent.
        a.onLinkUp(la, true); b.onLinkUp(lb, false)
        pump.drain()
        assertNotNull(a.sendMessage(b.me, "hello"))
        // Three rounds of ticks and drains carry the message across; the assertion expects exactly
        // one delivery, so a duplicate would fail it.
        repeat(3) { a.tick(); b.tick(); pump.drain() }
        assertEquals(listOf(a.me to "hello"), got)
    }
}
