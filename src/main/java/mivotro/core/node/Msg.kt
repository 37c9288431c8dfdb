package mivotro.core.node

import mivotro.core.bundle.Bundle
import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.log.Entry
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * The node wire messages and their byte encoding. Each message starts with a one-byte type tag;
 * an unknown tag fails to decode.
 */
sealed class Msg {
    /** One feed's frontier. [author]'s current head is [seq], committed by [head] (8 bytes). */
    class Feed(val author: PubKey, val seq: Long, val head: ByteArray) {}

    /** "Here is what I have." Each feed's frontier. */
    class Have(val feeds: List<Feed>) : Msg() {}

    /** "Send me [author]'s entries from [fromSeq] on, at most [max] of them." */
    class Want(val author: PubKey, val fromSeq: Long, val max: Int) : Msg() {}

    /** Log entries for sync. */
    class Entries(val entries: List<Entry>) : Msg() {}

    /** "These blobs are wanted", with a hop count [ttl]. */
    class BlobWant(val ttl: Int, val hashes: List<Hash>) : Msg() {}

    /** One blob's bytes. */
    class Blob(val data: ByteArray) : Msg() {}

    /** "I don't hold [hash]." */
    class BlobNone(val hash: Hash) : Msg() {}

    /** Parts wanted of the blob [hash]: [parts] = the indices we still want. */
    class BlobPartWant(val hash: Hash, val parts: List<Int>) : Msg() {}

    /** A part of at most [BLOB_PART] bytes of a blob identified by [hash]: part [index] of [total]. */
    class BlobPart(val hash: Hash, val total: Int, val index: Int, val data: ByteArray) : Msg() {}

    /** "Those bundle ids: what I have." */
    class BundleHave(val ids: List<Hash>) : Msg() {}

    /** "Send me those bundle ids' bodies." */
    class BundleWant(val ids: List<Hash>) : Msg() {}

    /** The requested [Bundle]s. */
    class Bundles(val bundles: List<Bundle>) : Msg() {}

    /** The sender's [key] with a 64-byte signature [sig] (see [IDENTIFY_DOMAIN]). */
    class Identify(val key: PubKey, val sig: ByteArray) : Msg() {}

    /** "The authors whose feeds I keep." */
    class Keeping(val authors: List<PubKey>) : Msg() {}

    /** Opaque equivocation proof bytes. */
    class Equivocation(val proof: ByteArray) : Msg() {}

    /** A 16-byte [nonce] challenge about [blob]. */
    class Challenge(val nonce: ByteArray, val blob: Hash) : Msg() {}

    /** The answer to a [Challenge], carrying a 32-byte [mac]. */
    class Proof(val nonce: ByteArray, val blob: Hash, val mac: ByteArray) : Msg() {}

    /** App-defined bytes; [channel] is the feature's tag. */
    class Direct(val channel: Int, val data: ByteArray) : Msg() {}

    /**
     * Each case's byte layout must match decode's case for the same tag, field by field. Decode
     * rejects lists longer than the caps below, so callers must keep lists within them.
     */
    fun encode(): ByteArray = when (this) {
        is Have -> {
            val w = Writer().u8(T_HAVE).varint(feeds.size.toLong())
            // Per feed: 32-byte key, varint seq, 8-byte head. This is the order decode reads them.
            for (f in feeds) w.fixed(f.author.bytes, 32).varint(f.seq).fixed(f.head, 8)
            w.toByteArray()
        }
        is Want -> Writer().u8(T_WANT).fixed(author.bytes, 32).varint(fromSeq).varint(max.toLong()).toByteArray()
        is Entries -> {
            val w = Writer().u8(T_ENTRIES).varint(entries.size.toLong())
            // Each entry is length-prefixed, and the 65792 limit must match the one decode reads
            // with.
            for (e in entries) w.bytes(e.encoded, Entry.MAX_ENCODED)
            w.toByteArray()
        }
        is BlobWant -> {
            // ttl goes out as a single byte, and decode reads it back with u8, before the count.
            val w = Writer().u8(T_BLOB_WANT).u8(ttl).varint(hashes.size.toLong())
            for (h in hashes) w.fixed(h.bytes, 32)
            w.toByteArray()
        }
        is Blob -> Writer(data.size + 8).u8(T_BLOB).bytes(data, MAX_BLOB).toByteArray()

        is BlobPartWant -> {
            val w = Writer().u8(T_BLOB_PART_WANT).fixed(hash.bytes, 32).varint(parts.size.toLong())
            for (i in parts) w.varint(i.toLong())
            w.toByteArray()
        }
        is BlobPart -> Writer(data.size + 48).u8(T_BLOB_PART).fixed(hash.bytes, 32)
            .varint(total.toLong()).varint(index.toLong()).bytes(data, BLOB_PART).toByteArray()
        is BlobNone -> Writer().u8(T_BLOB_NONE).fixed(hash.bytes, 32).toByteArray()
        is BundleHave -> {
            val w = Writer().u8(T_BUNDLE_HAVE).varint(ids.size.toLong())
            for (h in ids) w.fixed(h.bytes, 32)
            w.toByteArray()
        }
        is BundleWant -> {
            val w = Writer().u8(T_BUNDLE_WANT).varint(ids.size.toLong())
            for (h in ids) w.fixed(h.bytes, 32)
            w.toByteArray()
        }
        is Bundles -> {
            val w = Writer().u8(T_BUNDLES).varint(bundles.size.toLong())
            // The 16640 limit must match the one decode passes to r.bytes for bundles.
            for (b in bundles) w.bytes(b.encoded, Bundle.MAX_ENCODED)
            w.toByteArray()
        }
        is Equivocation -> Writer().u8(T_EQUIV).bytes(proof, 131600).toByteArray()
        is Challenge -> Writer().u8(T_CHALLENGE).fixed(nonce, 16).fixed(blob.bytes, 32).toByteArray()
        is Proof -> Writer().u8(T_PROOF).fixed(nonce, 16).fixed(blob.bytes, 32).fixed(mac, 32).toByteArray()
        is Keeping -> {
            val w = Writer().u8(T_KEEPING).varint(authors.size.toLong())
            for (a in authors) w.fixed(a.bytes, 32)
            w.toByteArray()
        }
        is Identify -> Writer().u8(T_IDENTIFY).fixed(key.bytes, 32).fixed(sig, 64).toByteArray()
        is Direct -> Writer(data.size + 8).u8(T_DIRECT).u8(channel).bytes(data, MAX_DIRECT).toByteArray()
    }

    /**
     * The caps apply per message, and decode enforces them. Raising one changes what peers accept.
     */
    companion object {
        // Caps on counts and sizes within one message.
        const val IDENTIFY_DOMAIN = "mivotro/identify/v1"
        const val MAX_HAVE = 512       // feeds per Have
        const val MAX_WANT = 64        // entries requestable per Want
        const val BLOB_PART = 1024     // max bytes of one blob-part
        const val MAX_PARTS = 192               // max parts of one blob: 192 × [BLOB_PART] = [MAX_BLOB]
        /**
         * Must stay equal to MAX_PARTS × BLOB_PART (192 × 1024 = 196608), so a blob at the cap
         * fits in its parts.
         */
        const val MAX_BLOB = 196608
        const val MAX_BLOB_WANT = 16   // hashes per BlobWant
        const val MAX_BUNDLE_IDS = 256 // bundle ids per BundleHave / BundleWant
        const val MAX_DIRECT = 98304

        /**
         * Tag values are on the wire and must stay unique and unchanged. They are listed out of
         * numeric order.
         */
        private const val T_HAVE = 1
        private const val T_WANT = 2
        private const val T_CHALLENGE = 11
        private const val T_PROOF = 12
        private const val T_KEEPING = 13
        private const val T_ENTRIES = 3
        private const val T_EQUIV = 10
        private const val T_BLOB_WANT = 4
        private const val T_BLOB = 5
        private const val T_BLOB_NONE = 6
        private const val T_BUNDLE_HAVE = 7
        private const val T_BUNDLE_WANT = 8
        private const val T_BUNDLES = 9
        private const val T_BLOB_PART_WANT = 16
        private const val T_BLOB_PART = 17
        private const val T_IDENTIFY = 14
        private const val T_DIRECT = 15

        /** Decode an exact node message or throw [WireException]. */
        fun decode(bytes: ByteArray): Msg {
            val r = Reader(bytes)
            // Constructor and read failures are turned into WireException, so callers handle one
            // exception type. A WireException passes through unchanged.
            return try {
                // Every branch ends with r.end(), so trailing bytes after a valid message are
                // rejected.
                when (r.u8()) {
                    T_HAVE -> {
                        Have(List(r.count(Msg.MAX_HAVE, 41)) { // PubKey(32) + seq varint(1) + head(8)
                            Msg.Feed(PubKey(r.fixed(32)), r.varint(), r.fixed(8))
                        }).also { r.end() }
                    }
                    // max is capped at MAX_WANT, so a Want asking for more than 64 entries fails
                    // to decode.
                    T_WANT -> Want(PubKey(r.fixed(32)), r.varint(), r.varintInt(Msg.MAX_WANT)).also { r.end() }
                    // At most MAX_WANT (64) entries, the most one Want can request.
                    T_ENTRIES -> Entries(List(r.count(Msg.MAX_WANT, 100)) { Entry.decode(r.bytes(Entry.MAX_ENCODED)) }).also { r.end() }
                    T_BLOB_WANT -> {
                        val ttl = r.u8()
                        BlobWant(ttl, List(r.count(Msg.MAX_BLOB_WANT, 32)) { Hash(r.fixed(32)) }).also { r.end() }
                    }
                    T_BLOB -> Blob(r.bytes(Msg.MAX_BLOB)).also { r.end() }
                    T_BLOB_NONE -> BlobNone(Hash(r.fixed(32))).also { r.end() }
                    T_BUNDLE_HAVE -> BundleHave(List(r.count(Msg.MAX_BUNDLE_IDS, 32)) { Hash(r.fixed(32)) }).also { r.end() }
                    T_BUNDLE_WANT -> BundleWant(List(r.count(Msg.MAX_BUNDLE_IDS, 32)) { Hash(r.fixed(32)) }).also { r.end() }
                    // Bundles is also capped at MAX_WANT (64), not MAX_BUNDLE_IDS (256). A reply
                    // to a full BundleWant must span several messages.
                    T_BUNDLES -> Bundles(List(r.count(Msg.MAX_WANT, 100)) { Bundle.decode(r.bytes(Bundle.MAX_ENCODED)) }).also { r.end() }
                    T_EQUIV -> Equivocation(r.bytes(131600)).also { r.end() }
                    T_BLOB_PART_WANT -> {
                        val h = Hash(r.fixed(32))
                        // Indices are zero-based and capped at MAX_PARTS - 1 = 191.
                        BlobPartWant(h, List(r.count(Msg.MAX_PARTS, 1)) { r.varintInt(Msg.MAX_PARTS - 1) }).also { r.end() }
                    }
                    // total is capped at MAX_BLOB, index at 191, and data at BLOB_PART (1024)
                    // bytes.
                    T_BLOB_PART -> BlobPart(Hash(r.fixed(32)), r.varintInt(Msg.MAX_BLOB), r.varintInt(Msg.MAX_PARTS - 1), r.bytes(Msg.BLOB_PART)).also { r.end() }
                    T_CHALLENGE -> Challenge(r.fixed(16), Hash(r.fixed(32))).also { r.end() }
                    T_PROOF -> Proof(r.fixed(16), Hash(r.fixed(32)), r.fixed(32)).also { r.end() }
                    // Keeping reuses the MAX_HAVE cap of 512 authors.
                    T_KEEPING -> Keeping(List(r.count(Msg.MAX_HAVE, 32)) { PubKey(r.fixed(32)) }).also { r.end() }
                    T_IDENTIFY -> Identify(PubKey(r.fixed(32)), r.fixed(64)).also { r.end() }
                    // channel is one byte (0..255), and data is capped at MAX_DIRECT (98304)
                    // bytes.
                    T_DIRECT -> Direct(r.u8(), r.bytes(Msg.MAX_DIRECT)).also { r.end() }
                    else -> throw WireException("unknown message type")
                }
            } catch (e: WireException) { throw e }
              catch (e: IllegalArgumentException) { throw WireException("invalid: ${e.message}") }
              catch (e: IndexOutOfBoundsException) { throw WireException("invalid: ${e.message}") }
        }
    }
}
