/*
 * Encodes a name and its claim hash as a string with bound 32 followed by 32 fixed bytes, with no
 * flag. Decoding reads the fields in the same order, does no canonical-name check and maps reader
 * errors to `WireException`.
 */
package mivotro.core.naming

import mivotro.core.id.Hash
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

// A name bound to the hash of its claim.
class NameRef(val name: String, val claim: Hash) {

    fun encode(): ByteArray = Writer().string(name, 32).fixed(claim.bytes, 32).toByteArray()

    companion object {
        @Throws(WireException::class)
        fun decode(b: ByteArray): NameRef {
            val reader = Reader(b)
            try {
                // Kotlin evaluates arguments left to right, so the name is read before the hash,
                // matching `encode`.
                val ref = NameRef(reader.string(32), Hash(reader.fixed(32)))
                reader.end()
                return ref
            } catch (e: WireException) {
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: " + e.message)
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: " + e.message)
            }
        }
    }
}
