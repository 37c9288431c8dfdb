package mivotro.core.link

import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * Splits a message into MTU-sized fragments and reassembles them.
 *
 * Fragment layout:
 *   `varint messageId`  28-bit sequential id, shared by all fragments of one message
 *   `varint index`      0-based position
 *   `varint count`      total fragments
 *   `payload`
 *
 * Robustness rules:
 *  - duplicate fragments are harmless (idempotent);
 *  - the bounded reassembly buffer evicts the oldest partial message on overflow,
 *    so a lossy link does not leak memory.
 */
class Fragmenter(
    private val mtu: Int,
    private val maxMessage: Int = 256 * 1024,
    private val maxPartial: Int = 4,
) {
    private var nextId = 0L
    /**
     * With the minimum mtu of 20 bytes, each fragment carries 10 payload bytes.
     */
    private val chunk = mtu - HEADER
    /**
     * This is the ceiling division; for example, mtu 20 and 256 KiB give 26,215 fragments.
     */
    private val maxCount = (maxMessage + chunk - 1) / chunk
    private val partial = LinkedHashMap<Long, Partial>()

    init {
        require(mtu >= 20) { "mtu too small" }
    }

    /** Split [message] into wire fragments. Each returned array is ≤ [mtu] bytes. */
    fun split(message: ByteArray): List<ByteArray> {
        require(message.size <= maxMessage)
        val id = nextId
        // IDs wrap within 28 bits.
        nextId = (id + 1) and ID_MASK
        // An empty message still produces one fragment with an empty payload.
        val count = maxOf(1, (message.size + chunk - 1) / chunk)
        return List(count) { i ->
            val from = i * chunk
            val to = minOf(message.size, from + chunk)
            val w = Writer(mtu).varint(id).varint(i.toLong()).varint(count.toLong()).raw(message.copyOfRange(from, to))
            val out = w.toByteArray()
            // This guards the HEADER estimate: the header plus a full chunk must fit in mtu.
            check(out.size <= mtu)
            out
        }
    }

    /**
     * Feed one received fragment. Returns the reassembled message when complete,
     * otherwise null. Throws [WireException] on malformed input.
     */
    @Throws(WireException::class)
    fun accept(fragment: ByteArray): ByteArray? {
        if (fragment.size > mtu) throw WireException("fragment larger than mtu")
        val r = Reader(fragment)
        val id = r.varint(ID_MASK)
        val index = r.varintInt(maxCount)
        val count = r.varintInt(maxCount)
        if (count < 1 || index >= count) throw WireException("bad fragment index")
        val payload = r.fixed(r.remaining)

        // Single-fragment messages skip the reassembly buffer entirely.
        if (count == 1) return payload

        val buf = partial.getOrPut(id) {
            // The map keeps insertion order, so the first key is the partial that was started
            // earliest.
            if (partial.size >= maxPartial) partial.remove(partial.keys.first()) // evict oldest
            Partial(count)
        }
        if (buf.count != count) throw WireException("fragment count changed")
        // This check runs before the byte count, so duplicates cannot inflate bytes.
        if (index in buf.parts) return null // duplicate — idempotent

        buf.bytes += payload.size
        // The sum of received parts is capped even though count was already bounded.
        if (buf.bytes > maxMessage) {
            partial.remove(id)
            throw WireException("message too large")
        }
        buf.parts[index] = payload
        if (buf.parts.size < count) return null

        // The entry is removed before copying, so a late duplicate starts a new partial.
        partial.remove(id)
        val out = ByteArray(buf.bytes)
        var pos = 0
        for (i in 0 until count) {
            val part = buf.parts[i]!!
            part.copyInto(out, pos)
            pos += part.size
        }
        return out
    }

    private class Partial(val count: Int) {
        val parts = HashMap<Int, ByteArray>()
        var bytes = 0
    }

    companion object {
        const val HEADER = 10 // varint id + index + count, generous upper bound
        const val ID_MASK = 0x0FFF_FFFFL
    }
}
