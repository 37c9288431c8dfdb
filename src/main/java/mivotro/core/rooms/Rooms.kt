package mivotro.core.rooms

import mivotro.core.bundle.Bundle
import mivotro.core.bundle.BundleKind
import mivotro.core.crypto.Aead
import mivotro.core.crypto.Blake3
import mivotro.core.crypto.Rng
import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * Rooms: message boards for any topic. A room is a name, optionally with
 * a private code. Messages posted to it are sealed with a key derived from
 * the normalised name and code, addressed to a topic derived the same way,
 * and expire after twelve hours.
 *
 * Whoever knows the name can read a public room; a public room also carries
 * its name in clear, so it can be discovered by peeking at bundles. A
 * PRIVATE room uses the same machinery with a code given by hand: the topic
 * and key are also derived from the code.
 */
object Rooms {

    /**
     * Reads and writes bound these strings at four times these limits.
     */
    const val MAX_NAME = 40
    const val MAX_NICK = 24
    const val MAX_TEXT = 1_000
    const val MAX_PICTURE = 10 * 1024  // a room picture, in bytes
    /** Twelve hours. */
    const val LIFETIME_MS = 12L * 60 * 60 * 1000
    /** Shortest code length accepted. */
    const val MIN_CODE_CHARS = 10
    /** Length of a freshly generated code, before dashes are added. */
    const val CODE_CHARS = 13

    /** Canonical room name: control characters dropped, lowercased, trimmed,
     *  internal whitespace collapsed to single spaces, cut to [MAX_NAME].
     *  Both the posters and the joiners use the same normalisation before
     *  hashing, so "Mivotro" and "mivotro " meet in the same place. */
    fun normalize(name: String): String =
        name.filter { !it.isISOControl() }.trim().lowercase()
            .replace(Regex("""\s+"""), " ").take(MAX_NAME)

    /** Code canonicalisation: case and symbols are insignificant ("4ax5..."
     *  and "4AX5..."), so a sloppy reading still finds the room. */
    fun normalizeCode(code: String): String =
        code.filter { it.isLetterOrDigit() }.lowercase().take(32)

    /** A fresh invitation code: [CODE_CHARS] lowercase characters from an
     *  alphabet without lookalikes, split into groups of 4 joined by dashes. */
    fun newCode(rng: Rng): String {
        val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"
        val bytes = rng.nextBytes(CODE_CHARS)
        // The mask makes the byte unsigned, so a byte of -1 becomes 255 and picks index 255 % 31 =
        // 8 ('j') rather than a negative index.
        val chars = CharArray(CODE_CHARS) { alphabet[(bytes[it].toInt() and 0xff) % alphabet.length] }
        // Thirteen characters come out as "xxxx-xxxx-xxxx-x". normalizeCode strips the dashes
        // again, so the dashed and undashed forms derive the same room.
        return String(chars).chunked(4).joinToString("-")
    }

    /**
     * A room. [code] empty means public; otherwise the room is private, and
     * its topic and key are bound to the code: a node holding only the name
     * finds neither the messages nor can read them.
     */
    class Room(val name: String, code: String) {
        val code: String = normalizeCode(code)
        val isPublic: Boolean get() = this.code.isEmpty()
        val norm: String = normalize(name)
        /** Name and code wire-encoded after normalisation, so that
         *  ("ab","c") and ("a","bc") cannot collide. */
        private val material: ByteArray =
            Writer(128).string(norm, 160).string(this.code, 64).toByteArray()
        /** Where this room's messages are addressed. */
        val topic: Hash =
            Hash(Blake3.derive("mivotro 2026-10 room topic", material))
        /** The shared secret: everyone knowing the name reads the board;
         *  a private one requires knowing the code. */
        val key: ByteArray = Blake3.derive("mivotro 2026-10 room key", material)
    }

    /** A public room seen without opening its messages, as learned by
     *  peeking at delivered bundles. */
    class Seen(val topic: Hash, val name: String)

    /** A message in a room, as read with the key. */
    class Message(
        val id: Hash, val room: Hash, val author: PubKey, val created: Long,
        val nick: String, val text: String,
        val picture: ByteArray? = null
    )

    /** Pseudonymous identity inside a room: derived from the owner's root,
     *  the room's topic and a salt. */
    fun pseudonym(root: ByteArray, room: Room, salt: ByteArray): Identity =
        Identity.fromRoot(
            Blake3.derive("mivotro 2026-10 room identity", root, room.topic.bytes, salt)
        )

    /**
     * Posts into a room, signed by [me]. [nick] is trimmed and cut to
     * [MAX_NICK] ("?" if empty); [text] must be 1 to [MAX_TEXT] characters
     * after trimming.
     *
     * [picture] is an optional room picture of up to [MAX_PICTURE] bytes;
     * with one the message is written as version 2.
     */
    fun post(
        me: Identity,
        room: Room,
        now: Long,
        nick: String,
        text: String,
        rng: Rng,
        picture: ByteArray? = null
    ): Bundle {
        val body = text.trim()
        require(body.isNotEmpty() && body.length <= MAX_TEXT) { "1 to $MAX_TEXT characters" }
        /**
         * An empty picture is refused because open treats an empty version-2 picture as malformed.
         */
        require(picture == null || picture.size in 1..MAX_PICTURE) { "room picture too big" }
        val payload = Writer(64 + body.length * 3 + (picture?.size ?: 0))
            .string(nick.trim().take(MAX_NICK).ifEmpty { "?" }, MAX_NICK * 4)
            .string(body, MAX_TEXT * 4)
            .apply { if (picture != null) bytes(picture, MAX_PICTURE) }
            .toByteArray()
        /**
         * Every poster shares one room key, so each message draws its own random nonce.
         */
        val nonce = rng.nextBytes(Aead.NONCE)
        /**
         * Topic and author key are bound as associated data, so a sealed body opens only under the
         * same room and the same signing author. open must pass b.author to match.
         */
        val sealed = Writer(payload.size + 96)
            .u8(if (picture != null) 2 else 1)
            // public: name in clear; private: name left out.
            .bool(room.isPublic)
            .apply {
                // The clear name keeps its case, but loses control characters and runs of spaces
                // before the cut, as in normalize. peek re-derives the topic from it rather than
                // trusting it.
                if (room.isPublic) string(room.name.filter { !it.isISOControl() }.trim().replace(Regex("""\s+"""), " ").take(MAX_NAME), MAX_NAME * 4)
            }
            .fixed(nonce, Aead.NONCE)
            .raw(
                Aead.seal(
                    room.key, nonce, payload,
                    room.topic.bytes + me.pub.bytes
                )
            )
            .toByteArray()
        // 6 is the room bundle kind
        return Bundle.create(
            me, now, now + LIFETIME_MS,
            BundleKind.ROOM,
            Bundle.Dest.Topic(room.topic), 0, sealed
        )
    }

    /** Reads a public room's clear header (the name), no key required.
     *  Null for private or malformed rooms. */
    fun peek(b: Bundle): Seen? {
        if (b.kind != BundleKind.ROOM) return null
        val topic = (b.dest as? Bundle.Dest.Topic)?.topic ?: return null
        return try {
            val r = Reader(b.body)
            val v = r.u8()
            val seen = if (v in 1..2 && r.bool()) {
                val name = r.string(MAX_NAME * 4)
                // This consumes the sealed rest so the end check below sees nothing left over.
                r.fixed(r.remaining)  // the sealed rest, not opened here
                // Do not trust the declared name: re-verify that it really
                // hashes to the topic.
                if (name.isBlank() || Room(name, "").topic != topic) null
                else Seen(topic, name.trim())
            } else null
            // For a private room or an unknown version the rest is left unread. The result is null
            // either way.
            r.end()
            seen
        } catch (e: WireException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * Opens a room message with the room's key, returning null if the
     * bundle does not belong to this room, is malformed or fails
     * authentication.
     */
    fun open(b: Bundle, room: Room): Message? {
        if (b.kind != BundleKind.ROOM) return null
        if ((b.dest as? Bundle.Dest.Topic)?.topic != room.topic) return null
        // Reject bundles claiming a longer life than a room message has.
        if (b.expires - b.created > LIFETIME_MS) return null
        return try {
            val r = Reader(b.body)
            val version = r.u8()
            if (version !in 1..2) throw WireException("room version")
            // The clear name is skipped. Only the key and topic decide membership here.
            if (r.bool()) r.string(MAX_NAME * 4)  // clear name, ignored here
            val nonce = r.fixed(Aead.NONCE)
            val payload = Aead.open(
                room.key, nonce, r.fixed(r.remaining),
                room.topic.bytes + b.author.bytes
            ) ?: return null
            val inner = Reader(payload)
            val nick = inner.string(MAX_NICK * 4)
            val text = inner.string(MAX_TEXT * 4)
            // A blank text is rejected to mirror post, which never writes one.
            if (text.isBlank()) throw WireException("empty")
            // Version 2 must carry a non-empty picture, matching the 1..MAX_PICTURE rule in post.
            val picture = if (version == 2) inner.bytes(MAX_PICTURE)
                .takeIf { it.isNotEmpty() }
                ?: throw WireException("picture") else null
            val message = Message(
                b.id, room.topic, b.author, b.created,
                nick.take(MAX_NICK), text.take(MAX_TEXT), picture
            )
            // The trailing checks run before returning, so leftover bytes discard an already built
            // message.
            inner.end()
            r.end()
            message
        } catch (e: WireException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }
}
