package mivotro.core.crypto

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Password → key via Argon2id (version 0x13, parallelism 1, 32-byte output).
 */
object PasswordKdf {
    const val SALT = 16                      // 128-bit salt
    /**
     * This default equals MAX_MEM_KIB, so it sits at the top of the accepted range.
     */
    const val MEM_KIB = 64 * 1024            // 64 MiB
    const val ITERATIONS = 3

    /** Bounds accepted by [derive]/[paramsOk]: a floor so a corrupt or
     *  downgraded header cannot select trivially-weak stretching, and a ceiling
     *  so a malformed header cannot request memory-exhausting work. */
    private const val MIN_MEM_KIB = 8 * 1024
    private const val MAX_MEM_KIB = 64 * 1024
    private const val MAX_ITERATIONS = 10

    /** Argon2id(mem=[memKiB] KiB, t=[iterations], par=1), raw 32-byte output.
     *  The UTF-8 copy of [password] is wiped in a finally block. */
    fun derive(
        password: String,
        salt: ByteArray,
        memKiB: Int = MEM_KIB,
        iterations: Int = ITERATIONS,
    ): ByteArray {
        // The salt must be exactly 16 bytes, and bad parameters are rejected before any Argon2
        // memory is allocated.
        require(salt.size == SALT && paramsOk(memKiB, iterations))
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withMemoryAsKB(memKiB)
            .withIterations(iterations)
            .withParallelism(1)
            .build()
        val gen = Argon2BytesGenerator()
        gen.init(params)
        val out = ByteArray(32)
        // The password goes into a byte copy so that the copy can be zeroed. The String itself
        // cannot be wiped.
        val pw = password.toByteArray(Charsets.UTF_8)
        try {
            gen.generateBytes(pw, out)
        } finally {
            // This runs even when generateBytes throws.
            pw.fill(0) // wipe the encoded password copy
        }
        return out
    }

    /** Accept only sane KDF parameters so a corrupt / downgraded header can
     *  neither trivialise the stretch nor ask for absurd memory. */
    fun paramsOk(memKiB: Int, iterations: Int): Boolean =
        memKiB in MIN_MEM_KIB..MAX_MEM_KIB && iterations in 1..MAX_ITERATIONS
}
