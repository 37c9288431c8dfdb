package mivotro.transport

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.atomic.AtomicLong
import mivotro.core.link.Link
import mivotro.core.link.LinkListener

/**
 * This is one counter for the whole process, so handles stay unique across NodeLoop instances. It
 * starts at 1, so 0 is never issued.
 */
private val handles = AtomicLong(1)

/**
 * The single thread on which link events and frames are delivered to
 * [listener]. Transports post onto this looper instead of calling the
 * listener from their own callback threads.
 */
class NodeLoop(name: String = "mivotro-node") {
    private val thread = HandlerThread(name).apply { start() }
    val handler = Handler(thread.looper)

    /** Read on the node thread when each delivery runs. */
    @Volatile var listener: LinkListener? = null

    fun post(r: () -> Unit) { handler.post { r() } }
    fun postDelayed(ms: Long, r: () -> Unit) { handler.postDelayed({ r() }, ms) }

    // --- deliveries: everything goes through the one thread to the listener --

    fun linkUp(l: Link, initiator: Boolean) = post { listener?.onLinkUp(l, initiator) }
    fun frame(l: Link, f: ByteArray) = post { listener?.onFrame(l, f) }
    // after() runs even if the listener throws or is null.
    fun frame(l: Link, f: ByteArray, after: () -> Unit) = post {
        try { listener?.onFrame(l, f) } finally { after() }
    }
    fun linkDown(l: Link) = post { listener?.onLinkDown(l) }

    // quitSafely runs messages that are already due and drops delayed ones that are not yet due.
    fun quit() { thread.quitSafely() }

    companion object {
        /** Link handles are minted here so they are unique across every transport. */
        fun nextHandle(): Long = handles.getAndIncrement()
    }
}
