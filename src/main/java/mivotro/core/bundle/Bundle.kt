package mivotro.core.bundle

import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.id.verify
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * A signed, expiring, size-bounded envelope that carries payloads across a mesh
 * where no direct connection to the recipient may exist.
 *
 * The envelope stays *readable* while it is carried: the fields that routing,
 * dedup and expiry depend on — author, timestamps, kind, destination and
 * priority — are top-level. The body is carried as opaque bytes.
 *
 * ```
 * bundle := version, author[32], created, expires, kind,
 *           dest(0:broadcast | 1:key + 32 | 2:topic + 32),
 *           priority(u8), body(len + bytes), sig[64]
 * ```
 *
 * The signature covers everything except itself (domain `mivotro/bundle/v1`), so a
 * relay reading it for routing cannot alter it unnoticed. The [id] is the hash
 * of the full encoded bundle.
 */
class Bundle private constructor(
    val author: PubKey,
    val created: Long,
    val expires: Long,
    val kind: Int,
    val dest: Dest,
    val priority: Int,
    val body: ByteArray,
    val sig: ByteArray,
    val encoded: ByteArray,
) {
    /** Where a bundle is heading. */
    sealed class Dest {
        /** Delivered to the holder of [key]. */
        class Key(val key: PubKey) : Dest()
        /** Delivered to every subscriber of the topic. */
        class Topic(val topic: Hash) : Dest()
        /** Delivered to everyone in range. */
        object Broadcast : Dest()
    }

    /** The bundle's content-address. */
    val id: Hash = Hash.of(encoded)

    /** The number of encoded bytes. */
    val size: Int get() = encoded.size

    /** Is the author's signature over the envelope valid? */
    fun verifySignature(): Boolean =
        verify(author, DOMAIN, unsigned(author, created, expires, kind, dest, priority, body), sig)

    /** Has the bundle outlived its lifetime at [now] (wall-clock ms)? */
    fun expired(now: Long): Boolean = now > expires

    /**
     * Equality and hashing go by id, so bundles with identical fields but different signature
     * bytes are distinct.
     */
    override fun equals(other: Any?): Boolean = other is Bundle && other.id == id
    override fun hashCode(): Int = id.hashCode()

    companion object {
        /** Domain for the author signature. */
        const val DOMAIN = "mivotro/bundle/v1"
        /** The wire version this build speaks. */
        private const val VERSION = 1
        /** The largest body a bundle carries. */
        const val MAX_BODY = 16_384
        /** The hard cap on an encoded bundle: the largest relayable unit. */
        const val MAX_ENCODED = 16_640

        private fun unsigned(
            author: PubKey, created: Long, expires: Long, kind: Int, dest: Dest, priority: Int, body: ByteArray,
        ): ByteArray {
            // The capacity is only an initial size: body length plus room for the header fields.
            val w = Writer(body.size + 128)
                .u8(VERSION)
                .fixed(author.bytes, 32)
                .varint(created).varint(expires)
                .varint(kind.toLong())
            // Tag values 0, 1 and 2 must match the cases in read.
            when (dest) {
                Dest.Broadcast -> w.u8(0)
                is Dest.Key -> w.u8(1).fixed(dest.key.bytes, 32)
                is Dest.Topic -> w.u8(2).fixed(dest.topic.bytes, 32)
            }
            w.u8(priority).bytes(body, MAX_BODY)
            return w.toByteArray()
        }

        /** Author, sign and encode a new bundle over [body]. */
        fun create(
            id: Identity,
            created: Long,
            expires: Long,
            kind: Int,
            dest: Dest,
            priority: Int,
            body: ByteArray,
        ): Bundle {
            // Priority is written as one unsigned byte, so it must be 0..255; read accepts the
            // same range.
            require(expires >= created && priority in 0..255)
            val unsigned = unsigned(id.pub, created, expires, kind, dest, priority, body)
            val sig = id.sign(DOMAIN, unsigned)
            // The encoding is the unsigned prefix followed by the 64-byte signature, the layout
            // read expects. The body is copied so later changes to the caller's array cannot
            // diverge from the signed bytes.
            return Bundle(id.pub, created, expires, kind, dest, priority, body.copyOf(), sig, unsigned + sig)
        }

        /** Parse [bytes] — the untrusted input — and verify its signature. */
        @Throws(WireException::class)
        fun decode(bytes: ByteArray): Bundle {
            // Oversized input is rejected before any parsing work is done.
            if (bytes.size > MAX_ENCODED) throw WireException("bundle too large")
            val r = Reader(bytes)
            // IllegalArgumentException and IndexOutOfBoundsException raised while parsing are
            // rethrown as WireException, so callers handle one exception type for malformed input.
            val bundle = try {
                val b = read(r, bytes)
                r.end()
                b
            } catch (e: WireException) {
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
            // A bundle that parses but fails its signature is rejected, so decode never returns an
            // unverified bundle.
            if (!bundle.verifySignature()) throw WireException("bad bundle signature")
            return bundle
        }

        private fun read(r: Reader, all: ByteArray): Bundle {
            if (r.u8() != VERSION) throw WireException("bundle version")
            val author = PubKey(r.fixed(32))
            val created = r.varint()
            val expires = r.varint()
            // Same rule as create's require, enforced on untrusted input.
            if (expires < created) throw WireException("expires before created")
            val kind = r.varintInt()
            val dest: Dest = when (r.u8()) {
                0 -> Dest.Broadcast
                1 -> Dest.Key(PubKey(r.fixed(32)))
                2 -> Dest.Topic(Hash(r.fixed(32)))
                else -> throw WireException("dest type")
            }
            val priority = r.u8()
            val body = r.bytes(MAX_BODY)
            val sig = r.fixed(64)
            // The stored encoding is the exact received bytes, so id is the hash of what came over
            // the wire, signature included.
            return Bundle(author, created, expires, kind, dest, priority, body, sig, all.copyOf())
        }

        /** The max lifetime by bundle kind, in ms. */
        fun maxLifetimeMs(kind: Int): Long = when (kind) {
            // 7 days is 7 × 86,400,000 = 604,800,000 ms.
            BundleKind.ALERT, BundleKind.ALERT_ENDORSE -> 7L * 86_400_000L
            BundleKind.MESSAGE -> 30L * 86_400_000L
            BundleKind.DROP -> 24L * 3600_000L
            BundleKind.ROOM -> 12L * 3600_000L
            BundleKind.EVENT -> 15L * 86_400_000L
            BundleKind.REACTION -> 24L * 3600_000L
            else -> 14L * 86_400_000L
        }
    }
}
