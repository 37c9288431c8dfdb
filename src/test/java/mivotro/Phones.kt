package mivotro

import mivotro.core.link.Link
import mivotro.core.link.LinkKind
import mivotro.core.link.LinkListener

/** One end of an in-memory SIM link; each frame goes to the other end's listener through [runOn]. */
class SimLink(override val handle: Long, private val runOn: (() -> Unit) -> Unit) : Link {
    lateinit var other: SimLink
    lateinit var listener: LinkListener
    var open = true
    override val kind = LinkKind.SIM
    override val mtu = 16 * 1024
    override fun send(frame: ByteArray): Boolean {
        if (!open) return false
        val to = other
        runOn { if (to.open) to.listener.onFrame(to, frame) }
        return true
    }
    override fun close() {
        if (!open) return
        open = false; other.open = false
        val to = other
        runOn { to.listener.onLinkDown(to) }
    }

    companion object {
        private var next = 1_000_000L
        /** Two joined ends: [a] delivers to [lb] on [runB], [b] to [la] on [runA]. */
        fun pair(la: LinkListener, runA: (() -> Unit) -> Unit, lb: LinkListener, runB: (() -> Unit) -> Unit): Pair<SimLink, SimLink> {
            val a = SimLink(next++, runB); val b = SimLink(next++, runA)
            a.other = b; b.other = a; a.listener = la; b.listener = lb
            return a to b
        }
    }
}

/** Runs queued work on the calling thread until none is left: the phones of a pure-core test. */
class Pump {
    private val queue = ArrayDeque<() -> Unit>()
    val run: (() -> Unit) -> Unit = { queue.addLast(it) }
    fun drain(limit: Int = 100_000) { var n = 0; while (queue.isNotEmpty() && n++ < limit) queue.removeFirst()() }
}
