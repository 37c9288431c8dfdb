/*
 * Serializes a name transfer as the name, the claim hash and the new owner key, in that order, and
 * decodes them back, turning argument and index errors into WireException.
 */
package mivotro.core.naming

import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * Transfer of a name to a new owner. Carries the claim it moves.
 */
class NameTransfer(
    val name: String,
    val claim: Hash,
    val newOwner: PubKey
) {
    fun encode(): ByteArray = Writer()
        .string(name, 32)
        .fixed(claim.bytes, 32)
        .fixed(newOwner.bytes, 32)
        .toByteArray()

    companion object {
        @Throws(WireException::class)
        fun decode(b: ByteArray): NameTransfer {
            val r = Reader(b)
            return try {
                // Fields are read in the same order encode writes them, so changing the order on
                // either side breaks round trips.
                val t = NameTransfer(r.string(32), Hash(r.fixed(32)), PubKey(r.fixed(32)))
                r.end()
                t
            } catch (e: WireException) {
                // Rethrown unchanged so reader errors keep their own message instead of being
                // wrapped again.
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
        }
    }
}
