package mivotro.core.drops

import mivotro.core.bundle.Bundle
import mivotro.core.bundle.BundleKind
import mivotro.core.chat.ChatEngine
import mivotro.core.crypto.Aead
import mivotro.core.crypto.Blake3
import mivotro.core.crypto.Rng
import mivotro.core.crypto.SealedBox
import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.media.Media
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * Drops — 24h Broadcast posts carrying a caption and/or a media reference, either public
 * or sealed to a list of friends.
 *
 * A drop may live at most 24h (`expires − created ≤ 24h`). created / expires are bound
 * into the friends-tier AEAD AAD.
 */
object Drops {

    /** How long a drop lives: 24h. */
    const val LIFETIME_MS = 24 * 60 * 60 * 1000L
    const val MAX_CAPTION = 500
    const val MAX_FRIENDS = 120
    /** The public feed carries a JPEG photo, an MP4 voice clip, or an MP4 video. */
    fun allowed(m: ChatEngine.MediaRef) = when (m.kind) {
        ChatEngine.MediaRef.VOICE -> m.mime == "audio/mp4"
        ChatEngine.MediaRef.PHOTO -> m.mime == "image/jpeg"
        ChatEngine.MediaRef.VIDEO -> m.mime == "video/mp4"
        else -> false
    }

    const val EVERYONE = 0
    const val FRIENDS = 1

    private val DOMAIN = "mivotro/drop/v1".toByteArray()

    class Drop(
        /** The drop Bundle's id. */
        val id: Hash,
        val author: PubKey,
        val created: Long,
        val expires: Long,
        val caption: String,
        val media: ChatEngine.MediaRef?,
        /** [EVERYONE] or [FRIENDS]. */
        val audience: Int,
    )

    /** Friends-tier envelopes are padded to the next bucket with random blobs. */
    private val PAD_TO = intArrayOf(8, 32, 120)
    /** Size of one sealed envelope; decoys have the same size. */
    private const val SEALED = 80

    /**
     * Binding author, created and expires means neither the envelopes nor the ciphertext open
     * under another author or lifetime.
     */
    private fun aad(author: PubKey, created: Long, expires: Long): ByteArray =
        Writer(64).raw(DOMAIN).fixed(author.bytes, 32).varint(created).varint(expires).toByteArray()

    /**
     * Build a drop payload.
     *
     * @param friendsXPubs null → public ([EVERYONE]); non-null list (1..120 of the author's
     * friends' X25519 pubkeys) → [FRIENDS].
     */
    fun create(
        id: Identity,
        now: Long,
        caption: String,
        media: ChatEngine.MediaRef?,
        friendsXPubs: List<ByteArray>?,
        rng: Rng,
    ): Bundle {
        // Trims before capping at 500 characters. A caption of only whitespace counts as empty
        // unless media is present.
        val text = caption.trim().take(MAX_CAPTION)
        require(text.isNotEmpty() || media != null) { "a drop needs a photo or words" }

        // The payload exactly as a recipient will read it.
        val payload = Writer(256)
            .string(text, 2000)
            .also { w -> writeMedia(w, media) }
            .toByteArray()

        // Expiry is exactly the 24h maximum that open still accepts.
        val expires = now + LIFETIME_MS
        val w = Writer(payload.size + 64)
        if (friendsXPubs == null) {
            w.u8(1).u8(EVERYONE).raw(payload)
        } else {
            require(friendsXPubs.size in 1..MAX_FRIENDS) { "1 to 120 friends" }
            val dk = rng.nextBytes(32)
            val aad = aad(id.pub, now, expires)
            // Picks the smallest bucket that holds every friend, so 9 friends give 32 envelopes
            // with 23 decoys. The size check above keeps the count at 120 or less, so a bucket is
            // always found.
            val target = PAD_TO.first { it >= friendsXPubs.size }
            val envelopes = friendsXPubs.map { SealedBox.seal(it, dk, rng, aad) }
            val decoys = List(target - friendsXPubs.size) { rng.nextBytes(SEALED) }
            // Envelopes and decoys are sorted together by the hex of their Blake3 hash,
            // so their order doesn't tell real envelopes from decoys.
            val all = (envelopes + decoys).sortedBy { e -> Blake3.hash(e).joinToString("") { "%02x".format(it) } }
            // The layout is version, audience, count, the fixed-size envelopes, then the
            // ciphertext. open reads the fields in this same order.
            w.u8(1).u8(FRIENDS).varint(all.size)
            for (e in all) w.raw(e)
            // The all-zero nonce relies on dk being drawn fresh for this single payload. Sealing a
            // second payload under the same dk would repeat the nonce.
            w.raw(Aead.seal(dk, ByteArray(Aead.NONCE), payload, aad))
            dk.fill(0)
        }
        return Bundle.create(id, now, expires, BundleKind.DROP, Bundle.Dest.Broadcast, 0, w.toByteArray())
    }

    /**
     * Decode a drop Bundle; null if it isn't a valid drop. Public drops open for anyone;
     * friend-only drops open only for their intended recipients.
     */
    fun open(b: Bundle, myXSecret: ByteArray, tryFriendsOnly: Boolean = true): Drop? {
        if (b.kind != BundleKind.DROP || b.dest != Bundle.Dest.Broadcast) return null
        // Rejects any bundle that claims to live longer than a drop may, whatever its body says.
        if (b.expires - b.created > LIFETIME_MS) return null   // not a real drop
        // Any malformed body becomes null instead of an exception.
        return try {
            val r = Reader(b.body)
            if (r.u8() != 1) throw WireException("drop version")
            when (val audience = r.u8()) {
                EVERYONE -> readPayload(r, b, audience)
                FRIENDS -> {
                    if (!tryFriendsOnly) return null
                    val aad = aad(b.author, b.created, b.expires)
                    // Every envelope is read, even after one has opened, so the reader ends up at
                    // the ciphertext. Only the first envelope that opens supplies dk.
                    val n = r.count(MAX_FRIENDS, SEALED)
                    var dk: ByteArray? = null
                    repeat(n) {
                        val env = r.fixed(SEALED)
                        if (dk == null) dk = SealedBox.open(myXSecret, env, aad)
                    }
                    val sealed = r.fixed(r.remaining)
                    // When no envelope opens, dk stays null and the result is null instead of an
                    // error.
                    dk?.let { key -> Aead.open(key, ByteArray(Aead.NONCE), sealed, aad) }
                        ?.let { plain -> Reader(plain).let { pr -> readPayload(pr, b, audience).also { pr.end() } } }
                }
                else -> throw WireException("audience")
            }.also { r.end() }
        } catch (e: WireException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    private fun readPayload(r: Reader, b: Bundle, audience: Int): Drop {
        val caption = r.string(2000)
        val media = readMedia(r)
        // Enforces the create-side rule again, because bundles may come from other writers.
        if (caption.isBlank() && media == null) throw WireException("empty drop")
        if (media != null && !allowed(media)) {
            throw WireException("drops carry a JPEG photo, an MP4 voice clip or an MP4 video")
        }
        return Drop(b.id, b.author, b.created, b.expires, caption, media, audience)
    }

    private fun writeMedia(w: Writer, m: ChatEngine.MediaRef?) {
        if (m == null) { w.u8(0); return }
        // The field order must match readMedia.
        w.u8(1).u8(m.kind).string(m.mime, ChatEngine.MediaRef.MAX_MIME).varint(m.size).varint(m.durationMs).fixed(m.key, 32)
        w.varint(m.chunks.size)
        for (c in m.chunks) w.fixed(c.bytes, 32)
    }

    private fun readMedia(r: Reader): ChatEngine.MediaRef? {
        if (r.u8() == 0) return null
        val kind = r.u8(); val mime = r.string(ChatEngine.MediaRef.MAX_MIME)
        val size = r.varint(); val durationMs = r.varint(); val key = r.fixed(32)
        val n = r.count(Media.MAX_CHUNKS, 32)
        val chunks = ArrayList<Hash>(n)
        repeat(n) { chunks += Hash(r.fixed(32)) }
        // Constructor rejections count as malformed wire data.
        return try { ChatEngine.MediaRef(kind, mime, size, durationMs, key, chunks) }
            catch (e: IllegalArgumentException) { throw WireException("media") }
    }
}
