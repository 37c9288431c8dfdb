package mivotro.core.crypto

/** Randomness source: [nextBytes] for raw bytes and [nextLong] for bounded
 *  draws; [nextInt] and [nextDouble] are derived from [nextLong]. */
interface Rng {
    /** [n] random bytes. */
    fun nextBytes(n: Int): ByteArray

    /** Uniform in [0, bound); [bound] > 0. */
    fun nextLong(bound: Long): Long

    /** Uniform in [0, bound). */
    fun nextInt(bound: Int): Int = nextLong(bound.toLong()).toInt()

    /** Uniform in [0.0, 1.0) — [nextLong] over a 2^53 bound, divided by 2^53,
     *  so the result is exact. */
    fun nextDouble(): Double = nextLong(1L shl 53) / (1L shl 53).toDouble()
}
