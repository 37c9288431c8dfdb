/*
 * Computes a 32-byte SHA-256 digest of a whole byte array in one call.
 */
package mivotro.core.crypto

import org.bouncycastle.crypto.digests.SHA256Digest

/** SHA-256. */
object Sha256 {
    fun hash(b: ByteArray): ByteArray {
        val d = SHA256Digest()
        d.update(b, 0, b.size)
        return ByteArray(32).also { d.doFinal(it, 0) }
    }
}
