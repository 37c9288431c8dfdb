/*
 * Encodes an endorsement as 33 bytes, the 32-byte target key and then one weight byte, and decodes
 * it back in that order. Argument and index errors raised while decoding come out as
 * WireException.
 */
package mivotro.core.trust

import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * An endorsement of the key [target]. The weight is 0..100.
 */
class Endorse(val target: PubKey, val weight: Int) {
    fun encode(): ByteArray = Writer().fixed(target.bytes, 32).u8(weight).toByteArray()

    companion object {
        @Throws(WireException::class)
        fun decode(b: ByteArray): Endorse {
            val r = Reader(b)
            return try {
                val e = Endorse(PubKey(r.fixed(32)), r.u8().also {
                    // Weights 101..255 are refused here, so decoded values stay in the 0..100
                    // range.
                    if (it > 100) throw WireException("weight")
                })
                r.end()
                e
            } catch (e: WireException) {
                // Passed on unchanged, ahead of the clauses below that wrap other errors.
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
        }
    }
}
