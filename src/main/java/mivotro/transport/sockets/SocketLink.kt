package mivotro.transport.sockets

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Semaphore
import mivotro.core.link.Link
import mivotro.core.link.LinkKind
import mivotro.transport.BeaconLink
import mivotro.transport.NodeLoop

/**
 * One framed TCP connection (a peer link). Framing is [4-byte big-endian length][payload],
 * bounded by [MTU].
 *
 * **Backpressure:** a [java.util.concurrent.ArrayBlockingQueue] bounds the send queue, a
 * semaphore bounds how many received frames may be in flight — while no permit is free the
 * read loop stops reading, the socket buffer fills, and the sender back-pressures.
 */
class SocketLink(
    private val sock: Socket,
    private val loop: NodeLoop,
    override val peerBeacon: ByteArray? = null,
    private val onClosed: () -> Unit,
) : Link, BeaconLink {

    override val handle: Long = NodeLoop.nextHandle()
    override val mtu: Int = MTU
    override val kind: LinkKind = LinkKind.WIFI_SOCKET

    private val queue = ArrayBlockingQueue<ByteArray>(QUEUE)
    private val inFlight = Semaphore(IN_FLIGHT)
    @Volatile private var closed = false

    /** Monotonic time of the last frame queued for sending or received; starts at creation time. */
    @Volatile
    var lastActive: Long = android.os.SystemClock.elapsedRealtime()
        private set

    fun start() {
        Thread({ readLoop() }, "mivotro-sock-read").apply { isDaemon = true }.start()
        Thread({ writeLoop() }, "mivotro-sock-write").apply { isDaemon = true }.start()
    }

    override fun send(frame: ByteArray): Boolean {
        // Empty frames are refused because the reader treats length zero as malformed.
        if (closed || frame.size !in 1..mtu) return false
        val ok = queue.offer(frame) // non-blocking; false when the send queue is full
        if (ok) lastActive = android.os.SystemClock.elapsedRealtime()
        return ok
    }

    private fun readLoop() {
        try {
            val input = DataInputStream(sock.getInputStream().let {
                if (it is java.io.BufferedInputStream) it else java.io.BufferedInputStream(it, 65_536)
            })
            while (!closed) {
                val len = input.readInt()
                // The length is checked before allocating, so a peer can never force a buffer
                // larger than MTU; zero also drops the link.
                if (len !in 1..MTU) break // malformed or oversized: drop the link
                val frame = ByteArray(len)
                input.readFully(frame)
                lastActive = android.os.SystemClock.elapsedRealtime()
                // bound in-flight receives: block here until NodeLoop delivers credits back
                while (!closed && !inFlight.tryAcquire(1, java.util.concurrent.TimeUnit.SECONDS)) {
                    /* back-pressure: stop reading until processing catches up */
                }
                if (closed) break
                // The permit comes back only when NodeLoop runs this callback; after 16 frames
                // without it, reading pauses.
                loop.frame(this, frame) { inFlight.release() }
            }
        } catch (_: IOException) {
            /* socket gone -> fall through to teardown */
        } catch (_: InterruptedException) {
        } finally {
            close()
        }
    }

    private fun writeLoop() {
        try {
            val out = DataOutputStream(sock.getOutputStream().let {
                if (it is java.io.BufferedOutputStream) it else java.io.BufferedOutputStream(it, 65_536)
            })
            while (!closed) {
                // The one-second timeout lets the loop notice closed even when nothing is queued.
                val frame = queue.poll(1, java.util.concurrent.TimeUnit.SECONDS) ?: continue
                out.writeInt(frame.size)
                out.write(frame)
                // batch: flush when the queue empties to amortize syscalls
                if (queue.isEmpty()) out.flush()
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            close()
        }
    }

    /**
     * Both loops call this from finally, so whichever thread ends first tears the link down.
     */
    override fun close() {
        if (closed) return
        closed = true
        try {
            // Closing the socket makes a blocked readInt or write in the other thread throw, so
            // both loops end even while waiting on I/O.
            sock.close()
        } catch (_: IOException) {
        }
        loop.linkDown(this)
        onClosed()
    }

    companion object {
        /** Largest frame payload accepted in either direction. */
        const val MTU = 65_536
        /**
         * At most 256 frames of up to 64 KiB each, about 16 MiB, can wait to be sent.
         */
        private const val QUEUE = 256
        private const val IN_FLIGHT = 16
    }
}
