package mivotro.core.lastresort

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.ctEquals
import mivotro.core.id.Base32

/**
 * QR-relay framing. A payload plus a 4-byte blake3 tag is split into frames
 * that fit a QR code; the receiver collects them in any order.
 *
 * Frame text: `KL1/<index>/<total>/<base32 chunk>`.
 */
object QrSequence {
    /**
     * A full 4096-byte payload plus its tag is 4100 bytes, which splits into 35 frames.
     */
    private const val PER_FRAME = 120   // bytes per frame

    /** Split [payload] into framed QR strings. */
    fun encode(payload: ByteArray): List<String> {
        require(payload.size <= MAX_PAYLOAD)
        // An empty payload still yields one frame holding only the tag.
        val whole = payload + Blake3.hash(arrayOf(payload), 4)
        val chunks = whole.toList().chunked(PER_FRAME).map { it.toByteArray() }
        return chunks.mapIndexed { i, c -> "KL1/$i/${chunks.size}/${Base32.encode(c)}" }
    }

    class Collector {
        private val got = HashMap<Int, ByteArray>()
        private var total = -1

        /** Feed one scanned string. Returns payload when complete, else null. */
        fun add(frame: String): ByteArray? {
            val p = frame.split("/")
            if (p.size != 4 || p[0] != "KL1") return null
            val idx = p[1].toIntOrNull() ?: return null
            val tot = p[2].toIntOrNull() ?: return null
            // The frame count is capped at 64 before anything is stored.
            if (tot !in 1..64) return null
            if (idx !in 0 until tot) return null
            // The first accepted frame fixes the total, and frames claiming another total are
            // dropped.
            if (total == -1) total = tot else if (total != tot) return null
            // A repeated index overwrites the earlier chunk, so duplicates do not count twice.
            got[idx] = Base32.decode(p[3]) ?: return null
            if (got.size < total) return null
            // got.size == total with every index below total means all keys are present.
            val all = (0 until total).flatMap { got[it]!!.toList() }.toByteArray()
            if (all.size < 4) return null
            val body = all.copyOfRange(0, all.size - 4)
            val tag = all.copyOfRange(all.size - 4, all.size)
            return if (ctEquals(Blake3.hash(arrayOf(body), 4), tag)) body else null
        }
    }

    const val MAX_PAYLOAD = 4096
}
