/*
 * Builds and checks the text codes exchanged during guardian recovery: guard deliveries, guardian
 * acknowledgements, recovery requests and sealed shard answers. Each code is a fixed prefix, a
 * Base32 body and a short Blake3 checksum, and every parse rejects a wrong prefix or checksum
 * before decoding anything. A new device calls Session.start and shows its Request. Each guardian
 * replies through answer, sealing its shard to the temporary key with the session id bound in.
 * Session.add collects the replies until enough holds, recover rebuilds the Identity and accepts
 * it only if its public key equals the shard owner, and export and restore persist progress
 * between runs.
 */
package mivotro.core.recovery

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.Rng
import mivotro.core.crypto.SealedBox
import mivotro.core.crypto.X25519
import mivotro.core.crypto.ctEquals
import mivotro.core.id.Base32
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/** The text codes a recovery exchanges. */
object RecoveryCodes {

    // Upper bound on a sealed shard box carried in a code.
    private const val MAX_BOX = 256
    /**
     * None of these four prefixes is a prefix of another: the character after "guard" is ':' in
     * one and '-' in the other, so the isX checks never overlap.
     */
    private const val SHARD = "mivotro-shard:1:"
    private const val REQUEST = "mivotro-recover:1:"
    private const val GUARD = "mivotro-guard:1:"
    private const val GUARD_OK = "mivotro-guard-ok:1:"

    // short checksum appended to every code
    private fun chk(body: String) =
        Base32.encode(Blake3.hash(arrayOf("mivotro recovery code".toByteArray(), body.toByteArray()), 5))
    /**
     * The checksum follows the last colon, so the body may hold colons of its own, as a request
     * does.
     */
    private fun withChk(body: String) = "$body:${chk(body)}"
    private fun verified(text: String, prefix: String): String? {
        val s = text.trim()
        if (!s.startsWith(prefix)) return null
        val cut = s.lastIndexOf(':')
        // The prefix ends in ':' at index prefix.length-1, so a code with no appended checksum,
        // such as the bare prefix, finds only that colon and is rejected.
        if (cut <= prefix.length - 1) return null
        val body = s.substring(0, cut); val c = s.substring(cut + 1)
        // Both sides are compared as decoded bytes; a checksum that is not valid Base32 yields
        // null rather than an exception.
        return if (ctEquals(Base32.decode(c) ?: return null, Base32.decode(chk(body)) ?: return null)) body else null
    }

    /** The guardian confirms it stored a delivery — echoes the recovery epoch. */
    fun guardAck(epoch: Long) = withChk("$GUARD_OK$epoch")
    /**
     * The isX checks test only the prefix, for routing; the matching parse or open call still
     * verifies the checksum.
     */
    fun isGuardAck(text: String) = text.trim().startsWith(GUARD_OK)
    /**
     * A non-numeric or negative epoch yields null.
     */
    fun parseGuardAck(text: String): Long? =
        verified(text, GUARD_OK)?.removePrefix(GUARD_OK)?.toLongOrNull()?.takeIf { it >= 0 }

    fun isGuardDelivery(text: String) = text.trim().startsWith(GUARD)
    fun isRequest(text: String) = text.trim().startsWith(REQUEST)
    fun isShard(text: String) = text.trim().startsWith(SHARD)

    // ---- guard: hand a sealed shard delivery to the guardian ----
    fun guardDelivery(box: ByteArray): String {
        // An oversized box throws IllegalArgumentException here, while the parsing side quietly
        // returns null for the same size.
        require(box.size <= MAX_BOX)
        return withChk("$GUARD${Base32.encode(box)}")
    }

    fun openGuardDelivery(text: String, guardianXSecret: ByteArray): GuardianShard? {
        val body = verified(text, GUARD) ?: return null
        val box = Base32.decode(body.removePrefix(GUARD))?.takeIf { it.size <= MAX_BOX } ?: return null
        // Sealed without associated data, unlike shard answers, which bind the session id.
        val plain = SealedBox.open(guardianXSecret, box) ?: return null
        return try { GuardianShard.decode(plain) } catch (_: WireException) { null }
    }

    enum class Added { ADDED, INVALID, DUPLICATE, OTHER_OWNER }

    // ---- recover: the new device asks for shards ----
    class Request(val tempXPub: ByteArray, val session: ByteArray) {
        /**
         * The sizes match an X25519 public key and the 8-byte session id drawn in start.
         */
        init { require(tempXPub.size == 32 && session.size == 8) }
        fun encode() = withChk("$REQUEST${Base32.encode(tempXPub)}:${Base32.encode(session)}")
    }

    fun parseRequest(text: String): Request? {
        val body = verified(text, REQUEST) ?: return null
        // verified has already stripped the checksum, so exactly the key and the session id
        // remain.
        val parts = body.removePrefix(REQUEST).split(":")
        if (parts.size != 2) return null
        val tempXPub = Base32.decode(parts[0])?.takeIf { it.size == 32 } ?: return null
        val session = Base32.decode(parts[1])?.takeIf { it.size == 8 } ?: return null
        return Request(tempXPub, session)
    }

    /** State of the recovering device. [start] draws only a temporary key and session id. */
    class Session private constructor(
        private val tempSecret: ByteArray,
        private val session: ByteArray,
    ) {
        /**
         * Fixed by the first accepted shard; every later shard must name the same owner.
         */
        var owner: PubKey? = null
            private set
        private val pieces = LinkedHashMap<Int, GuardianShard>()

        /**
         * Recomputed from the secret on each access.
         */
        val request: Request get() = Request(X25519.publicKey(tempSecret), session)
        val collected: Int get() = pieces.size
        /** The threshold shared by the most collected shards. */
        val needed: Int? get() =
            pieces.values.groupingBy { it.t }.eachCount().maxByOrNull { it.value }?.key

        /**
         * False while no shard is held. Example: thresholds 3, 3 and 4 give needed 3, and three
         * collected shards make it true.
         */
        val enough: Boolean get() {
            val t = needed ?: return false
            return collected >= t
        }

        /** Add one returned shard. Failed and mixed-owner material leaves state unchanged. */
        fun add(text: String): Added {
            val body = verified(text, SHARD) ?: return Added.INVALID
            val box = Base32.decode(body.removePrefix(SHARD))?.takeIf { it.size <= MAX_BOX } ?: return Added.INVALID
            // The session id is bound as associated data, so a box sealed for another session does
            // not open.
            val plain = SealedBox.open(tempSecret, box, aad(session)) ?: return Added.INVALID
            val shard = try { GuardianShard.decode(plain) } catch (_: WireException) { return Added.INVALID }
            catch (_: IllegalArgumentException) { return Added.INVALID }
            val previous = owner
            // The owner check comes before the duplicate check, so a foreign shard reports
            // OTHER_OWNER even if its x is already held.
            if (previous != null && shard.owner != previous) return Added.OTHER_OWNER
            val old = pieces[shard.share.x]
            // The same x with the same y is a harmless repeat; the same x with a different y is
            // rejected, and the stored shard is kept.
            if (old != null) return if (old.share.y.contentEquals(shard.share.y)) Added.DUPLICATE else Added.INVALID
            // At most 16 shards are kept.
            if (pieces.size >= 16) return Added.INVALID
            // owner is written only once a shard is stored, so every rejected input leaves the
            // session unchanged.
            owner = shard.owner
            pieces[shard.share.x] = shard
            return Added.ADDED
        }

        /**
         * Whether any collected shard carries a password wrap and the
         * unwrapped shards alone do not recover the owner's root.
         */
        val needsPassword: Boolean
            get() = pieces.values.let { it.isNotEmpty() && it.any { piece -> piece.wrap != null } } &&
                plainRoot()?.fill(0) == null

        /**
         * Tries the shards without a password wrap. needsPassword calls it and zeroes the result
         * at once, because fill returns Unit and only a null result counts as needing a password.
         */
        private fun plainRoot(): ByteArray? {
            val expected = owner ?: return null
            val candidate = GuardianShard.recover(
                expected,
                pieces.values.filter { it.wrap == null },
            ) ?: return null
            // A candidate root counts only if it derives the expected public key; a mismatched
            // candidate is zeroed before returning null.
            val matches = try {
                Identity.fromRoot(candidate).pub == expected
            } catch (_: IllegalArgumentException) {
                false
            }
            return if (matches) candidate else {
                candidate.fill(0)
                null
            }
        }

        /** Recover the identity from collected threshold material. */
        fun recover(password: String? = null): Identity? {
            val expected = owner ?: return null
            // The password path runs only when the plain shards fail; a missing password then
            // returns null.
            val root = plainRoot() ?: GuardianShard.recoverWithPassword(
                expected,
                pieces.values.toList(),
                password ?: return null,
            ) ?: return null
            return try {
                Identity.fromRoot(root).takeIf { it.pub == expected }
            } catch (_: IllegalArgumentException) {
                null
            } finally { root.fill(0) }
        }

        /** Serializes the temporary key, session id and collected shards. */
        fun export(): ByteArray {
            // Layout: version byte 2, the 32-byte secret, the 8-byte session id, a varint count,
            // then each shard as a byte field limited to 256.
            val writer = Writer()
                .u8(2)
                .fixed(tempSecret, 32)
                .fixed(session, 8)
                .varint(pieces.size.toLong())
            pieces.values.forEach { writer.bytes(it.encode(), 256) }
            return writer.toByteArray()
        }

        companion object {
            fun start(rng: Rng): Session = Session(rng.nextBytes(32), rng.nextBytes(8))

            /** Structurally invalid persisted progress fails closed and must be rebuilt. */
            fun restore(bytes: ByteArray): Session? = try {
                val reader = Reader(bytes)
                // Only version 2 is accepted.
                if (reader.u8() != 2) throw WireException("version")
                val session = Session(reader.fixed(32), reader.fixed(8))
                // At most 16 shards are read, matching the cap in add.
                val count = reader.count(16, 1)
                repeat(count) {
                    val shard = GuardianShard.decode(reader.bytes(256))
                    if (session.owner == null) session.owner = shard.owner
                    // Shards of another owner or with a repeated x are skipped rather than failing
                    // the restore.
                    if (shard.owner == session.owner && session.pieces[shard.share.x] == null) {
                        session.pieces[shard.share.x] = shard
                    }
                }
                reader.end()
                session
            } catch (_: WireException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            } catch (_: IndexOutOfBoundsException) {
                null
            }
        }
    }

    /**
     * The guardian side of add: the shard is sealed to the request's temporary key with the same
     * associated data.
     */
    fun answer(request: Request, shard: GuardianShard, rng: Rng): String =
        withChk(
            "$SHARD${
                Base32.encode(
                    SealedBox.seal(
                        request.tempXPub,
                        shard.encode(),
                        rng,
                        aad(request.session),
                    ),
                )
            }",
        )

    /**
     * A fixed ASCII label followed by the 8 session bytes.
     */
    private fun aad(session: ByteArray): ByteArray =
        "mivotro-recover".toByteArray() + session

    /** The owner's public key in a compact, grouped display form. */
    fun fingerprint(key: PubKey): String {
        val raw = Base32.encode(Blake3.hash(arrayOf("mivotro fingerprint".toByteArray(), key.bytes), 10))
        // Upper-cased and split into space-separated groups of four characters for reading aloud.
        return raw.uppercase().chunked(4).joinToString(" ")
    }

    fun thresholdFor(guardians: Int): Int {
        require(guardians in 3..16) { "choose 3 to 16 guardians" }
        // Examples: 3 guardians need 2, 4 need 3, and 16 need 9.
        return guardians / 2 + 1   // a majority
    }
}
