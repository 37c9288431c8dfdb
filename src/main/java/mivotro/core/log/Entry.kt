/*
 * Builds and parses signed, hash-chained log entries. The create method checks its inputs and lays
 * out version, author, seq, prev, time, kind and body as the unsigned encoding, signs that under
 * DOMAIN, and appends the 64-byte signature to form the encoded entry. The decode method limits
 * the size, parses the same layout through read, calls end on the reader, and only then verifies
 * the signature. The id is a hash of the full encoded bytes, and equality and hashing use only
 * that id.
 */
package mivotro.core.log

import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.id.verify
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/** One signed log entry. [id] is the hash of the full [encoded] bytes. */
class Entry private constructor(
    val author: PubKey,
    val seq: Long,
    val prev: Hash,
    val time: Long,
    val kind: Int,
    val body: ByteArray,
    val sig: ByteArray,
    val encoded: ByteArray,
) {
    /**
     * Encoded includes the signature, so two entries with equal fields but different signature
     * bytes get different ids.
     */
    val id: Hash = Hash.of(encoded)

    /** On-disk/on-wire size of this entry. */
    val size: Int get() = encoded.size

    /**
     * Rebuilds the unsigned bytes from the stored fields instead of slicing encoded, then checks
     * sig against the author key under DOMAIN.
     */
    fun verifySignature(): Boolean =
        verify(author, DOMAIN, unsignedEncoding(author, seq, prev, time, kind, body), sig)

    override fun equals(other: Any?) = other is Entry && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "Entry($author#$seq k=$kind ${id.short()})"

    companion object {
        const val VERSION = 1
        const val MAX_BODY = 65536
        const val MAX_ENCODED = 65792
        const val DOMAIN = "mivotro/entry/v1"

        private fun unsignedEncoding(
            author: PubKey,
            seq: Long,
            prev: Hash,
            time: Long,
            kind: Int,
            body: ByteArray,
        ): ByteArray =
            Writer(body.size + 96)
                .u8(VERSION)
                .fixed(author.bytes, 32)
                .varint(seq)
                .fixed(prev.bytes, 32)
                .varint(time)
                .varint(kind.toLong())
                .bytes(body, MAX_BODY)
                .toByteArray()

        fun create(
            id: Identity,
            seq: Long,
            prev: Hash,
            time: Long,
            kind: Int,
            body: ByteArray,
        ): Entry {
            // These preconditions mirror the seq, prev and time checks in read, so create does not
            // build an entry that decode rejects for those reasons.
            require(seq >= 1)
            // Only the first entry (seq 1) must carry Hash.ZERO as prev; later entries may carry
            // any hash.
            require(if (seq == 1L) prev == Hash.ZERO else true) { "seq 1 must have zero prev" }
            require(time >= 0 && kind >= 0)
            val unsigned = unsignedEncoding(id.pub, seq, prev, time, kind, body)
            val sig = id.sign(DOMAIN, unsigned)
            // Encoded entry = unsigned encoding followed by the 64-byte signature.
            val encoded = Writer(unsigned.size + 64).raw(unsigned).fixed(sig, 64).toByteArray()
            // The body is copied so that later changes to the caller's array cannot make body
            // differ from the signed bytes.
            return Entry(id.pub, seq, prev, time, kind, body.copyOf(), sig, encoded)
        }

        /** Strictly decode and verify. Throws [WireException] for any malformed bytes. */
        @Throws(WireException::class)
        fun decode(bytes: ByteArray): Entry {
            // The size is checked before any parsing, so oversized input never reaches the reader.
            if (bytes.size > MAX_ENCODED) throw WireException("entry too large")
            val r = Reader(bytes)
            // Argument and index errors from parsing are turned into WireException, so callers
            // only need to handle one exception type.
            val entry = try {
                val e = read(r, bytes)
                // This runs inside the try, so an error from end is converted like any parsing
                // error.
                r.end()
                e
            } catch (e: WireException) {
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
            // The signature is checked only after the whole structure has parsed.
            if (!entry.verifySignature()) throw WireException("bad entry signature")
            return entry
        }

        @Throws(WireException::class)
        private fun read(r: Reader, all: ByteArray): Entry {
            if (r.u8() != VERSION) throw WireException("unknown entry version")
            val author = PubKey(r.fixed(32))
            val seq = r.varint()
            if (seq < 1) throw WireException("seq must be >= 1")
            val prev = Hash(r.fixed(32))
            if (seq == 1L && prev != Hash.ZERO) throw WireException("seq 1 must have zero prev")
            val time = r.varint()
            val kind = r.varintInt()
            val body = r.bytes(MAX_BODY)
            val sig = r.fixed(64)
            // Stores a copy of the whole input as encoded, so id hashes exactly the bytes that
            // were received.
            return Entry(author, seq, prev, time, kind, body, sig, all.copyOf())
        }
    }
}
