/*
 * Encodes a key rotation as 65 bytes: the 32-byte successor key, one reason byte, and the 32-byte
 * next-key commitment. decode reads them back in the same order and reports argument and index
 * errors as WireException.
 */
package mivotro.core.trust

import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * A key rotation: the successor key, the reason for the rotation, and a commitment to the next key.
 */
class KeyRotation(val successor: PubKey, val reason: Int, val nextCommitment: Hash) {
    fun encode(): ByteArray =
        Writer().fixed(successor.bytes, 32).u8(reason).fixed(nextCommitment.bytes, 32).toByteArray()

    companion object {
        // Reason codes; decode accepts any reason byte, not only these three.
        const val REASON_ROUTINE = 0
        const val REASON_COMPROMISE = 1
        const val REASON_RECOVERY = 2

        @Throws(WireException::class)
        fun decode(b: ByteArray): KeyRotation {
            val r = Reader(b)
            return try {
                // Arguments are evaluated left to right, which matches the order encode writes the
                // fields.
                val k = KeyRotation(PubKey(r.fixed(32)), r.u8(), Hash(r.fixed(32)))
                r.end()
                k
            } catch (e: WireException) {
                throw e
            } catch (e: IllegalArgumentException) {
                // Argument errors, such as from the key or hash constructors, become WireException
                // with their message kept.
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
        }
    }
}
