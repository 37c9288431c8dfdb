package mivotro.core.crypto

import java.security.SecureRandom

/** [Rng] backed by the platform CSPRNG. */
object SystemRng : Rng {
  private val secureRandom: SecureRandom = SecureRandom()

  override fun nextBytes(n: Int): ByteArray {
    val out = ByteArray(n)
    secureRandom.nextBytes(out)
    return out
  }

  override fun nextLong(bound: Long): Long {
    require(bound > 0)
    // Rejection sampling to avoid modulo bias.
    val limit = Long.MAX_VALUE - (Long.MAX_VALUE % bound)
    while (true) {
      // ushr 1 keeps r in 0..Long.MAX_VALUE, so r % bound is never negative. Values at or above
      // limit are redrawn so every residue is equally likely.
      val r = secureRandom.nextLong() ushr 1
      if (r < limit) return r % bound
    }
  }
}
