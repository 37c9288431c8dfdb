package mivotro.core.crypto

/**
 * Shamir secret sharing over GF(2^8) with the AES reducing polynomial 0x11B.
 * Each secret byte is the constant term of an independent polynomial of degree
 * `t-1` evaluated at abscissas 1..n; any `t` shares reconstruct the secret.
 * The `t-1` non-constant coefficients come from the caller-supplied [Rng].
 * Field arithmetic is bitwise, without tables or data-dependent branches.
 */
object Shamir {
    /** Field inverse as a^254 by a fixed-length square-and-multiply ladder;
     *  0 maps to 0. */
    fun inv(a: Int): Int {
        var base = a and 0xFF
        var acc = 1
        // The exponent is 254 because a^255 = 1 for nonzero a, which makes a^254 the inverse.
        var e = 0xFE
        repeat(8) {
            // (e and 1) - 1 is all-ones when the bit is 0 and zero when it is 1. This keeps either
            // acc or acc*base without branching.
            acc = (acc and ((e and 1) - 1)) or (mul(acc, base) and -(e and 1))
            base = mul(base, base)
            e = e ushr 1
        }
        return acc
    }

    fun div(a: Int, b: Int): Int {
        // Zero has no inverse, and inv would silently return 0.
        require(b != 0)
        return mul(a, inv(b))
    }

    /** One Shamir share: abscissa [x] in 1..255 and y-bytes. */
    class Share(val x: Int, val y: ByteArray) {
        init { require(x in 1..255) }
    }

    /** Split [secret] into [n] shares with threshold [t] (2 <= t <= n <= 255). */
    fun split(secret: ByteArray, n: Int, t: Int, rng: Rng): List<Share> {
        // With t = 1 every share would equal the secret.
        require(t in 2..n && n <= 255)
        // coeffs[i][j]: degree-j coefficient of the polynomial for secret byte i.
        val coeffs = Array(secret.size) { i ->
            IntArray(t).also {
                // The constant term is the secret byte, so the polynomial at x = 0 recovers it.
                it[0] = secret[i].toInt() and 0xFF
                // t-1 random coefficients per secret byte.
                rng.nextBytes(t - 1).forEachIndexed { j, b -> it[j + 1] = b.toInt() and 0xFF }
            }
        }
        // Abscissas start at 1 because evaluating at 0 would reveal the secret.
        return (1..n).map { x ->
            val y = ByteArray(secret.size) { i ->
                var acc = 0
                // Horner runs from the highest degree down to the constant term.
                for (j in t - 1 downTo 0) acc = mul(acc, x) xor coeffs[i][j] // Horner
                acc.toByte()
            }
            Share(x, y)
        }
    }

    /** Reconstruct the secret from any >= t shares. */
    fun combine(shares: List<Share>): ByteArray {
        // A duplicate x would make a Lagrange denominator x_i xor x_i equal zero.
        require(shares.isNotEmpty() && shares.map { it.x }.toSet().size == shares.size) { "duplicate share x" }
        val size = shares[0].y.size
        // All shares must cover the same number of secret bytes.
        require(shares.all { it.y.size == size })
        // Lagrange weights at x=0: w_i = prod_{j!=i} x_j / (x_i xor x_j)  (xor == subtract)
        val w = IntArray(shares.size) { i ->
            var num = 1
            var den = 1
            for (j in shares.indices) if (j != i) {
                num = mul(num, shares[j].x)
                den = mul(den, shares[i].x xor shares[j].x)
            }
            // den is nonzero because all x values are distinct and nonzero.
            div(num, den)
        }
        return ByteArray(size) { i ->
            var acc = 0
            for (k in shares.indices) acc = acc xor mul(shares[k].y[i].toInt() and 0xFF, w[k])
            acc.toByte()
        }
    }

    /** GF(2^8) carry-less multiply mod the AES polynomial 0x11B — constant
     *  work: all eight iterations always run, using bit masks instead of
     *  branches. */
    fun mul(aIn: Int, bIn: Int): Int {
        var a = aIn and 0xFF
        var b = bIn and 0xFF
        var p = 0
        repeat(8) {
            p = p xor (-(b and 1) and a) // 0 or all-ones mask
            // Shift left, and when the top bit was set, reduce by 0x1B, which is the low byte of
            // 0x11B.
            a = ((a shl 1) xor (-((a ushr 7) and 1) and 0x1B)) and 0xFF
            b = b ushr 1
        }
        return p
    }
}
