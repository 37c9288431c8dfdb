package mivotro

import mivotro.core.id.PubKey
import mivotro.core.node.Node
import mivotro.core.node.NodeConfig
import mivotro.core.id.Identity
import mivotro.core.store.MemoryStore
import mivotro.core.crypto.SystemRng

/** In-memory datagrams between engines (Calls, Games, Transfers): queued, then delivered in order by [drain]. */
class Mailbox {
    private val queue = ArrayDeque<Triple<PubKey, PubKey, ByteArray>>()
    val inbox = HashMap<PubKey, (PubKey, ByteArray) -> Unit>()
    /** May alter a datagram in transit. */
    var tamper: (ByteArray) -> ByteArray = { it }
    fun from(me: PubKey): (PubKey, ByteArray) -> Boolean = { to, b -> queue.addLast(Triple(me, to, b)); true }
    fun drain() { while (queue.isNotEmpty()) { val (f, t, b) = queue.removeFirst(); inbox[t]?.invoke(f, tamper(b)) } }
}

/** A fresh node on a memory store. */
fun node(config: NodeConfig = NodeConfig()) = Node(Identity.generate(), MemoryStore(), { System.currentTimeMillis() }, SystemRng, config)

/** Joins [a] and [b] by a SIM link and runs [rounds] ticks. */
fun link(a: Node, b: Node, pump: Pump, rounds: Int = 3): Pair<SimLink, SimLink> {
    val l = SimLink.pair(a, pump.run, b, pump.run)
    a.onLinkUp(l.first, true); b.onLinkUp(l.second, false)
    pump.drain()
    repeat(rounds) { a.tick(); b.tick(); pump.drain() }
    return l
}
