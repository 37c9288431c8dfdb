package mivotro.core.crypto

/**
 * Deterministic keyed-BLAKE3 PRF, for simulation use. NOT a source of
 * crypto-grade randomness. Key = plain BLAKE3("mivotro/sim/rng" || BE64(seed)).
 * Block d = BLAKE3-keyed(key, BE64(d), 64 bytes); bytes are consumed from the
 * blocks in order.
 *
 * `nextLong(bound)` rejection-samples 8-byte draws from the stream and returns
 * `draw mod bound`.
 */
class SeededRng(seed: Long) : Rng {
    private val key = Blake3.hash(arrayOf("mivotro/sim/rng".toByteArray(Charsets.UTF_8), longBytes(seed)))
    private var counter = 0L
    private var buf = ByteArray(0)
    private var pos = 0

    private fun longBytes(v: Long): ByteArray = ByteArray(8) { (v ushr (56 - 8 * it)).toByte() }

    private fun refill() {
        // Each refill uses the next block index, so no block is repeated within one instance.
        buf = Blake3.keyed(key, arrayOf(longBytes(counter++)), outLen = 64)
        pos = 0
    }

    override fun nextBytes(n: Int): ByteArray = ByteArray(n) {
        // buf starts empty, so the first request triggers a refill.
        if (pos >= buf.size) refill()
        buf[pos++]
    }

    override fun nextLong(bound: Long): Long {
        require(bound > 0)
        // Reject against the largest multiple of bound not above Long.MAX_VALUE,
        // after folding the draw to a non-negative value with one logical shift,
        // so the result is unbiased and non-negative.
        val limit = Long.MAX_VALUE - Long.MAX_VALUE % bound
        // This repeats only when draw >= limit. Example: bound 3 gives limit = Long.MAX_VALUE - 1,
        // which is a multiple of 3.
        while (true) {
            var draw = 0L
            for (b in nextBytes(8)) draw = (draw shl 8) or (b.toLong() and 0xFFL)
            // After the shift the draw holds 63 random bits in [0, Long.MAX_VALUE].
            draw = draw ushr 1
            if (draw < limit) return draw % bound
        }
    }
}
