/*
 * Holds two entries by the same author at the same seq with different ids, as the init block
 * requires. The encode method writes both encoded entries length-prefixed. The decode method reads
 * them back through Entry.decode, which also verifies each signature, and then checks the same
 * relation.
 */
package mivotro.core.log

import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/** Two non-identical entries by one author at one sequence number. */
class EquivocationProof(val a: Entry, val b: Entry) {

    init {
        // Different ids mean different encoded bytes.
        require(a.author == b.author && a.seq == b.seq && a.id != b.id)
    }

    /**
     * Verifies both signatures again, for proofs built directly rather than through decode.
     */
    fun valid(): Boolean = a.verifySignature() && b.verifySignature()

    /** Two length-prefixed entry encodings. The entries are self-authenticating. */
    fun encode(): ByteArray = Writer()
        .bytes(a.encoded, Entry.MAX_ENCODED)
        .bytes(b.encoded, Entry.MAX_ENCODED)
        .toByteArray()

    companion object {
        @Throws(WireException::class)
        fun decode(bytes: ByteArray): EquivocationProof {
            val r = Reader(bytes)
            try {
                val a = Entry.decode(r.bytes(Entry.MAX_ENCODED))
                val b = Entry.decode(r.bytes(Entry.MAX_ENCODED))
                // This explicit check gives a WireException with its own message before the
                // constructor's require is reached.
                if (a.author != b.author || a.seq != b.seq || a.id == b.id) {
                    throw WireException("not an equivocation")
                }
                val proof = EquivocationProof(a, b)
                // The proof is built before end, so a bad pair is reported ahead of any
                // trailing-byte error.
                r.end()
                return proof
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
