package mivotro.shell

import java.io.IOException
import mivotro.core.transfer.Transfers

/**
 * Reads ahead of the decoder on a background thread, keeping up to [DEPTH] chunks of 60 KiB ready.
 */
class Prefetch(
    private val size: Long,
    private val onData: () -> Unit,
    private val read: (offset: Long, max: Int) -> ByteArray
) {
    companion object {
        private const val DEPTH = 12
    }

    @Volatile private var failed = false
    private val lock = Object()
    private val ready = ArrayDeque<Pair<Long, ByteArray>>()
    private var next = 0L

    @Volatile private var stopped = false
    private val thread: Thread = Thread({ run() }, "mivotro-prefetch").apply { isDaemon = true; start() }

    /**
     * The cached bytes when the cursor lines up; empty when nothing's cached yet or the reader is mid-gap
     * for it. Offset mismatches are assumed jumps.
     */
    @Throws(IOException::class)
    fun take(offset: Long, max: Int): ByteArray {
        synchronized(lock) {
            if (failed) throw IOException("read failed")
            val hit = ready.firstOrNull()
            if (hit == null || hit.first != offset) {
                // A jump: drop the cache and restart the reader at the new offset.
                if (hit != null || next != offset) {
                    ready.clear()
                    next = offset
                    lock.notifyAll()
                }
                return ByteArray(0)
            }
            ready.removeFirst()
            lock.notifyAll()
            val out = hit.second.copyOf(minOf(max, hit.second.size))
            if (out.size < hit.second.size) {
                // The caller asked for less than the chunk holds; keep the tail for the next take.
                ready.addFirst(offset + out.size to hit.second.copyOfRange(out.size, hit.second.size))
            }
            return out
        }
    }

    fun stop() {
        stopped = true
        synchronized(lock) { lock.notifyAll() }
    }

    private fun run() {
        while (!stopped) {
            val at = synchronized(lock) {
                while (!stopped && (ready.size >= DEPTH || next >= size)) lock.wait(1_000)
                next
            }
            if (stopped) return
            val data = try {
                read(at, Transfers.CHUNK)
            } catch (e: Exception) {
                failed = true
                onData()
                return
            }
            synchronized(lock) {
                if (at == next && data.isNotEmpty()) {
                    ready.addLast(at to data)
                    next = at + data.size
                } else if (data.isEmpty() && at == next) {
                    next = size
                }
            }
            onData()
        }
    }
}
