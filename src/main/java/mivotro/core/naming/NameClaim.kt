/*
 * Turns a name claim into bytes and back. Encoding writes the name as a string with bound 32, then
 * `expires` as a varint, then the flag and any hash. Decoding reads the fields in that same order
 * and rebuilds the claim. It also checks the name's form, the flag value and that the reader ends
 * cleanly.
 */
package mivotro.core.naming

import mivotro.core.id.Hash
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

// A claim on a name until `expires`.
//   inheritedFrom = null, then the claim is encoded with flag 0
//   inheritedFrom = Hash, then the claim is encoded with flag 1 followed by that hash.
class NameClaim(val name: String, val expires: Long, val inheritedFrom: Hash?) {
    fun encode(): ByteArray {
        val writer = Writer().string(name, 32).varint(expires)
        if (inheritedFrom == null) writer.u8(0)
        else writer.u8(1).fixed(inheritedFrom.bytes, 32)
        return writer.toByteArray()
    }

    companion object {
        @Throws(WireException::class)
        fun decode(b: ByteArray): NameClaim {
            val reader = Reader(b)
            try {
                val name = reader.string(32)
                // Rejects any name that `NameRegistry.normalize` would change, so every decoded
                // claim's name already equals its normalized form.
                if (NameRegistry.normalize(name) != name) throw WireException("non-canonical name")
                val expires = reader.varint()
                val inheritedFrom = when (reader.u8()) {
                    0 -> null
                    1 -> Hash(reader.fixed(32))
                    else -> throw WireException("flag")
                }
                val claim = NameClaim(name, expires, inheritedFrom)
                reader.end()
                return claim
            } catch (e: WireException) {
                throw e
            } catch (e: IllegalArgumentException) {
                // Argument and index errors from the reader or the `Hash` constructor surface as
                // `WireException`, so callers catch one exception type.
                throw WireException("invalid: " + e.message)
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: " + e.message)
            }
        }
    }
}
