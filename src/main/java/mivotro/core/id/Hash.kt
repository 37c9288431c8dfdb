/*
 * Wraps a Blake3 digest of byte parts as a comparable 32-byte value.
 */
package mivotro.core.id

import mivotro.core.crypto.Blake3

/** A BLAKE3 content hash. */
class Hash(bytes: ByteArray) : Bytes32(bytes) {
    companion object {
        val ZERO = Hash(ByteArray(32))

        /**
         * Bytes32 construction throws unless the digest is exactly 32 bytes.
         */
        fun of(vararg parts: ByteArray): Hash = Hash(Blake3.hash(*parts))
    }
}
