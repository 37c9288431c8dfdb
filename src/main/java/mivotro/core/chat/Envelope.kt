package mivotro.core.chat

import java.util.Base64

import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.media.Media
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/** The app-layer chat envelopes: `kc1:`-prefixed base64url strings.
 *
 *   Text     — 1:1 (`group` null) or group chat message; optional typed
 *              [media] ref / reply target. kind 1 = plain text and kind 5 = text + media.
 *              kind 6 adds the TTL/view-once extension (flags byte + TTL seconds) and is
 *              emitted ONLY when a message sets them, so kinds 1 and 5 stay unchanged.
 *   Receipt  — delivered / read acknowledgement for a list of message ids
 *   GroupState — group identity: id + nonce + version + name + admin + members
 *   Leave    — leaving the group with the given id
 *
 *  wire: "kc1:" base64url( kind(u8) id(16) … ).
 */
sealed class Envelope {

    class Text(
        val id: ByteArray,
        val group: ByteArray?,   // null = 1:1 with the sender; else the group id
        val sentAt: Long,
        val body: String,
        val replyTo: ByteArray?, // id of the message this answers; null = none
        val media: ChatEngine.MediaRef? = null, // attached blob ref; null = none
        val ttlMs: Long = 0L,     // disappearing timer in ms; 0 = none
        val viewOnce: Boolean = false, // single-open media
    ) : Envelope()

    class Receipt(val type: Int, val ids: List<ByteArray>) : Envelope()
    class GroupState(val id: ByteArray, val nonce: ByteArray, val version: Long, val name: String,
                     val admin: PubKey, val members: List<PubKey>) : Envelope()
    class Leave(val id: ByteArray) : Envelope()

    companion object {
        const val PREFIX = "kc1:"
        const val DELIVERED = 1
        const val READ = 2

        fun encode(e: Envelope): String {
            val w = Writer(128)
            when (e) {
                is Text -> {
                    if (e.ttlMs > 0L || e.viewOnce) {
                        // kind 6 — the TTL/view-once extension. Emitted ONLY
                        // when a message actually sets a timer/view-once; otherwise
                        // the kind 1/5 layout below is used.
                        w.u8(6).fixed(e.id, 16)
                        if (e.group == null) w.u8(0) else w.u8(1).fixed(e.group, 16)
                        w.varint(e.sentAt).string(e.body, ChatEngine.MAX_BODY)
                        if (e.replyTo == null) w.u8(0) else w.u8(1).fixed(e.replyTo, 16)
                        // Flag bit 0 means media follows and bit 1 means view-once. The decoder
                        // rejects any other bit set.
                        w.u8((if (e.media != null) 1 else 0) or (if (e.viewOnce) 2 else 0))
                        // The wire keeps whole seconds, so sub-second parts are dropped. For
                        // example, 1500 ms travels as 1 and decodes back as 1000 ms. A view-once
                        // message with ttlMs below 1000 sends 0, which means no timer.
                        w.varint(e.ttlMs / 1000)
                        e.media?.let { writeMediaBody(w, it) }
                    } else {
                        // kind 1 = text only, kind 5 = text + media.
                        w.u8(if (e.media != null) 5 else 1).fixed(e.id, 16)
                        if (e.group == null) w.u8(0) else w.u8(1).fixed(e.group, 16)
                        w.varint(e.sentAt).string(e.body, ChatEngine.MAX_BODY)
                        if (e.replyTo == null) w.u8(0) else w.u8(1).fixed(e.replyTo, 16)
                        e.media?.let { writeMediaBody(w, it) }
                    }
                }
                is Receipt -> { w.u8(2).u8(e.type).varint(e.ids.size.toLong()); for (i in e.ids) w.fixed(i, 16) }
                is GroupState -> {
                    w.u8(3).fixed(e.id, 16).fixed(e.nonce, 16).varint(e.version).string(e.name, ChatEngine.MAX_NAME_BYTES).fixed(e.admin.bytes, 32)
                    w.varint(e.members.size.toLong()); for (m in e.members) w.fixed(m.bytes, 32)
                }
                is Leave -> w.u8(4).fixed(e.id, 16)
            }
            // The output is unpadded base64url, matching the URL decoder used in decode.
            return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(w.toByteArray())
        }

        fun decode(text: String): Envelope? {
            // The length limit is checked before base64 decoding, which caps the work done on
            // oversized input.
            if (!text.startsWith(PREFIX) || text.length > 12000) return null
            val bytes = try { Base64.getUrlDecoder().decode(text.substring(PREFIX.length)) } catch (_: IllegalArgumentException) { return null }
            return try {
                // Malformed input surfacing as argument/index errors is treated like any wire error.
                try { Reader(bytes).let { val e = read(it); it.end(); e } }
                catch (e: WireException) { throw e }
                catch (e: IllegalArgumentException) { throw WireException("invalid: ${e.message}") }
                catch (e: IndexOutOfBoundsException) { throw WireException("invalid: ${e.message}") }
            } catch (_: WireException) { null }
        }

        /**
         * The presence flag must be exactly 0 or 1. Any other value fails the decode.
         */
        private fun opt16(r: Reader): ByteArray? = when (r.u8()) { 0 -> null; 1 -> r.fixed(16); else -> throw WireException("flag") }

        /** The shared body of a media reference — kind(u8) MIME size durMs key(32)+chunks — so
         *  kinds 5 and 6 cannot drift apart. */
        private fun writeMediaBody(w: Writer, m: ChatEngine.MediaRef) {
            w.u8(m.kind).string(m.mime, ChatEngine.MediaRef.MAX_MIME).varint(m.size).varint(m.durationMs).fixed(m.key, 32)
            w.varint(m.chunks.size.toLong()); for (h in m.chunks) w.fixed(h.bytes, 32)
        }

        private fun readMediaBody(r: Reader): ChatEngine.MediaRef {
            val k = r.u8(); val mime = r.string(ChatEngine.MediaRef.MAX_MIME); val size = r.varint()
            val dur = r.varint(); val key = r.fixed(32)
            val n = r.count(Media.MAX_CHUNKS, 32)
            val chunks = ArrayList<Hash>(n); repeat(n) { chunks.add(Hash(r.fixed(32))) }
            // Constructor rejections become wire errors, so decode returns null instead of
            // throwing.
            return try { ChatEngine.MediaRef(k, mime, size, dur, key, chunks) } catch (_: IllegalArgumentException) { throw WireException("media") }
        }

        /** An optional media reference: a presence flag (0/1) followed by the media body. */
        internal fun writeMedia(w: Writer, m: ChatEngine.MediaRef?) {
            // A single 0 byte marks an absent ref. readMedia rejects any flag other than 0 or 1.
            if (m == null) { w.u8(0); return }
            w.u8(1)
            writeMediaBody(w, m)
        }

        /** The optional, typed, bounded media reference written by [writeMedia]. */
        internal fun readMedia(r: Reader): ChatEngine.MediaRef? = when (r.u8()) {
            0 -> null
            1 -> readMediaBody(r)
            else -> throw WireException("flag")
        }

        private fun read(r: Reader): Envelope = when (r.u8()) {
            // Kind 1 has no media, so a blank body is refused. Kind 5 lets the media carry the
            // content.
            1 -> Text(r.fixed(16), opt16(r), r.varint(), r.string(ChatEngine.MAX_BODY).also { if (it.isBlank()) throw WireException("empty") }, opt16(r))
            5 -> Text(r.fixed(16), opt16(r), r.varint(), r.string(ChatEngine.MAX_BODY), opt16(r), media = readMediaBody(r))
            // Only DELIVERED and READ are accepted here. encode writes whatever type the Receipt
            // holds.
            2 -> { val t = r.u8(); if (t != DELIVERED && t != READ) throw WireException("receipt type")
                   val n = r.count(ChatEngine.MAX_RECEIPT_IDS, 16); val ids = ArrayList<ByteArray>(n); repeat(n) { ids.add(r.fixed(16)) }; Receipt(t, ids) }
            3 -> { val id = r.fixed(16); val nonce = r.fixed(16); val version = r.varint(); val name = r.string(ChatEngine.MAX_NAME_BYTES);
                   if (name.isBlank()) throw WireException("name")
                   val admin = PubKey(r.fixed(32)); val n = r.count(ChatEngine.MAX_MEMBERS, 32)
                   val members = ArrayList<PubKey>(n); repeat(n) { members.add(PubKey(r.fixed(32))) }
                   // A group must hold at least two distinct members, and the admin must be one of
                   // them.
                   if (members.size < 2 || members.distinct().size != members.size || admin !in members) throw WireException("members")
                   GroupState(id, nonce, version, name, admin, members) }
            4 -> Leave(r.fixed(16))
            6 -> {
                val id = r.fixed(16); val group = opt16(r); val sentAt = r.varint()
                val body = r.string(ChatEngine.MAX_BODY)
                val replyTo = opt16(r)
                val flags = r.u8(); if ((flags and 3.inv()) != 0) throw WireException("flags")
                // A TTL over 2,592,000 seconds makes the whole envelope decode to null. This also
                // bounds the multiplication below, so ttlMs cannot overflow.
                val ttlSec = r.varint(); if (ttlSec > 2_592_000) throw WireException("ttl") // > 30 d: refuse
                val media = if ((flags and 1) != 0) readMediaBody(r) else null
                // A kind 6 message needs either media or a non-blank body.
                if (media == null && body.isBlank()) throw WireException("empty")
                val viewOnce = (flags and 2) != 0
                // View-once is accepted only together with a media ref whose kind is 2.
                if (viewOnce && (media == null || media.kind != ChatEngine.MediaRef.PHOTO)) throw WireException("view once")
                Text(id, group, sentAt, body, replyTo, media, ttlMs = ttlSec * 1_000, viewOnce = viewOnce)
            }
            else -> throw WireException("kind")
        }
    }
}
