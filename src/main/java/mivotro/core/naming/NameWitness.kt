/*
 * Serializes a name witness as the name followed by the claim hash, and decodes that layout back,
 * wrapping argument and index errors in a WireException.
 */
package mivotro.core.naming

import mivotro.core.id.Hash
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * A name witness: binds a name to the claim it was seen under.
 */
class NameWitness(
    val name: String,
    val claim: Hash
) {
    fun encode(): ByteArray = Writer()
        .string(name, 32)
        .fixed(claim.bytes, 32)
        .toByteArray()

    companion object {
        @Throws(WireException::class)
        fun decode(b: ByteArray): NameWitness {
            val r = Reader(b)
            return try {
                // Reads the name first and then the 32-byte claim, matching the order encode
                // writes them.
                val w = NameWitness(r.string(32), Hash(r.fixed(32)))
                r.end()
                w
            } catch (e: WireException) {
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
        }
    }
}
