package mivotro.core.events

import java.util.Base64
import mivotro.core.bundle.Bundle
import mivotro.core.bundle.BundleKind
import mivotro.core.crypto.Rng
import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.id.verify
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * Events and tickets. An organiser broadcasts an event bundle and mints tickets signed with its
 * key; a ticket's holder shows a pass for the current time window, signed with the holder's key,
 * and a [Gate] checks it at the door against a device-local set of admitted tickets.
 */
object Events {

    /** An opened event bundle. */
    class Event(
        val id: Hash,
        val organiser: PubKey,
        /** The organiser's X25519 public key, as carried in the event body. */
        val organiserXPub: ByteArray,
        val title: String,
        val place: String,
        val start: Long,
        val end: Long,
        val about: String,
        val price: String,
        /** Whether ticket requests are approved without the organiser stepping in. */
        val autoApprove: Boolean,
        val created: Long,
        /** Optional display image, carried inside the signed bundle body; at most [MAX_COVER]
         *  bytes. */
        val cover: ByteArray? = null,
    )

    /** The ticket: minted by the organiser for its [holder]. The organiser's signature binds
     *  (event, id, holder, name, kind, issued). */
    class Ticket(
        val event: Hash,
        val organiser: PubKey,
        val id: ByteArray,
        val holder: PubKey,
        val name: String,
        val kind: String,
        val issued: Long,
        /** organiser-signed over the canonical (event|id|holder|name|kind|issued). */
        val sig: ByteArray,
    ) {
        private fun signed(): ByteArray = signedBytes(event, id, holder, name, kind, issued)
        fun valid(): Boolean = verify(organiser, TICKET_DOMAIN, signed(), sig)
        /**
         * Each byte becomes exactly two lowercase hex digits, negative bytes included, so equal
         * ids always give equal strings.
         */
        fun idHex(): String = id.joinToString("") { "%02x".format(it) }
        fun encode(): ByteArray = Writer(256).u8(1).fixed(event.bytes, 32).fixed(organiser.bytes, 32)
            .fixed(id, 16).fixed(holder.bytes, 32).string(name, 160).string(kind, 96)
            .varint(issued).fixed(sig, 64).toByteArray()

        companion object {
            // Neither the version byte nor the organiser key is signed. The organiser is bound by
            // being the key that verifies.
            internal fun signedBytes(event: Hash, id: ByteArray, holder: PubKey, name: String, kind: String, issued: Long): ByteArray =
                Writer(256).fixed(event.bytes, 32).fixed(id, 16).fixed(holder.bytes, 32)
                    .string(name, 160).string(kind, 96).varint(issued).toByteArray()

            fun read(r: Reader): Ticket {
                if (r.u8() != 1) throw WireException("ticket version")
                return Ticket(
                    Hash(r.fixed(32)), PubKey(r.fixed(32)), r.fixed(16), PubKey(r.fixed(32)),
                    r.string(160), r.string(96), r.varint(), r.fixed(64),
                )
            }

            fun decode(b: ByteArray): Ticket? = try {
                val r = Reader(b)
                val t = read(r); r.end()
                // A well-formed ticket with a bad signature decodes to null, not to an unverified
                // ticket.
                if (t.valid()) t else null
            } catch (_: WireException) { null }
            catch (_: IllegalArgumentException) { null }
            catch (_: IndexOutOfBoundsException) { null }
        }
    }

    /** Every outcome a door check can have. */
    enum class Verdict { OK, ALREADY_USED, WRONG_EVENT, NOT_THIS_ORGANISER, EXPIRED_CODE, FORGED, NOT_A_TICKET }

    /** The verdict of a scan, with the ticket it read if any. */
    class Check(val verdict: Verdict, val ticket: Ticket?)

    /** One scanning device's doorkeeper: the event, its organiser, and the ids of tickets
     *  already admitted on this device. */
    class Gate(
        val event: Hash,
        val organiser: PubKey,
        used: Collection<String> = emptyList(),
    ) {
        /**
         * Insertion order is kept, so admittedIds() lists tickets in the order they were admitted.
         */
        private val admitted: LinkedHashSet<String> = LinkedHashSet(used)

        /** Ids of the tickets admitted so far. */
        fun admittedIds(): Set<String> = admitted

        /** Order matters: organiser and forgery checks come before the replay write, so stray
         *  input cannot fill the ledger and a forged pass cannot show as "already used". */
        fun check(text: String, now: Long): Check {
            // The length cap bounds the Base64 and parse work done on arbitrary scanned text.
            if (!text.startsWith("mivotro-pass:") || text.length > 2000) return Check(Verdict.NOT_A_TICKET, null)
            val decoded = try {
                val r = Reader(Base64.getUrlDecoder().decode(text.removePrefix("mivotro-pass:")))
                if (r.u8() != 1) throw WireException("pass version")
                // Layout matches pass(): version, ticket, window varint, 64-byte holder signature.
                // r.end() rejects trailing bytes.
                val t = Ticket.read(r); val w = r.varint(); val s = r.fixed(64)
                r.end()
                Triple(t, w, s)
            } catch (_: WireException) { return Check(Verdict.NOT_A_TICKET, null) }
            catch (_: IllegalArgumentException) { return Check(Verdict.NOT_A_TICKET, null) }
            catch (_: IndexOutOfBoundsException) { return Check(Verdict.NOT_A_TICKET, null) }
            val (ticket, window, sig) = decoded
            if (ticket.organiser != organiser) return Check(Verdict.NOT_THIS_ORGANISER, ticket)
            if (!ticket.valid()) return Check(Verdict.FORGED, ticket)
            // Checked after the signature, so WRONG_EVENT is only reported for tickets the
            // organiser really signed.
            if (ticket.event != event) return Check(Verdict.WRONG_EVENT, ticket)
            // The holder signs the full ticket encoding plus the 8-byte window. The window number
            // cannot be changed without the holder's key. This must match the bytes built in
            // pass().
            val codeOk = verify(
                ticket.holder, PASS_DOMAIN,
                ticket.encode() + longBytes(window), sig,
            )
            if (!codeOk) return Check(Verdict.FORGED, ticket)
            val nowWindow = now / PASS_WINDOW_MS
            // Accepts the current window, the two before it and the one after. With now = 95_000,
            // nowWindow is 3, so windows 1 to 4 pass: a code stays good for 60 to 90 seconds, and
            // a slightly fast holder clock is tolerated.
            if (window < nowWindow - 2 || window > nowWindow + 1) return Check(Verdict.EXPIRED_CODE, ticket)
            // add returns false when the id is already in the ledger. It is reached only after
            // every signature and window check, so only genuine, current passes are ever recorded.
            return if (admitted.add(ticket.idHex())) Check(Verdict.OK, ticket)
            else Check(Verdict.ALREADY_USED, ticket)
        }
    }

    // kev1 text notes: a ticket request to the organiser, or a ticket delivered to its holder.

    sealed class Note {
        class Request(val event: Hash, val name: String, val xPub: ByteArray) : Note()
        class Deliver(val ticket: Ticket) : Note()
    }

    // ───────── Codecs + constructors ─────────

    const val REQUEST_PREFIX = "kev1:"

    /** A fresh event bundle, broadcast and expiring a day after [end]. [cover] is an optional
     *  display image carried inside the signed body, at most [MAX_COVER] bytes. */
    fun create(
        org: Identity, now: Long, title: String, place: String,
        start: Long, end: Long, about: String, price: String, autoApprove: Boolean,
        cover: ByteArray? = null,
    ): Bundle {
        val t = title.trim().take(MAX_TITLE).also { require(it.isNotEmpty()) { "an event needs a title" } }
        // Start may lie up to one hour (3_600_000 ms) in the past, and end at most MAX_AHEAD_MS
        // from now.
        require(end >= start && start >= now - 3_600_000 && end <= now + MAX_AHEAD_MS) {
            "events can be at most 13 days ahead"
        }
        // An empty cover is refused here because open() would reject the resulting version-2 body.
        if (cover != null) require(cover.isNotEmpty() && cover.size <= MAX_COVER) { "cover too big" }
        val body = Writer(512 + (cover?.size ?: 0)).u8(if (cover != null) 2 else 1).fixed(org.xPub, 32)
            .string(t, MAX_TITLE * 4).string(place.trim().take(MAX_PLACE), MAX_PLACE * 4)
            .varint(start).varint(end).string(about.trim().take(MAX_ABOUT), MAX_ABOUT * 4)
            .string(price.trim().take(MAX_PRICE), MAX_PRICE * 4).bool(autoApprove)
        if (cover != null) body.bytes(cover, MAX_COVER)
        // bundle kind 7: event
        return Bundle.create(org, now, end + 86_400_000, BundleKind.EVENT, Bundle.Dest.Broadcast, 0, body.toByteArray())
    }

    /** Decode an event bundle; null when it is not a well-formed event. */
    fun open(b: Bundle): Event? {
        // Only broadcast bundles of kind 7, the kind create() writes, are events.
        if (b.kind != BundleKind.EVENT || b.dest != Bundle.Dest.Broadcast) return null
        return try {
            val r = Reader(b.body)
            val v = r.u8()
            if (v != 1 && v != 2) throw WireException("event version")
            val xPub = r.fixed(32); val title = r.string(MAX_TITLE * 4)
            val place = r.string(MAX_PLACE * 4); val start = r.varint(); val end = r.varint()
            val about = r.string(MAX_ABOUT * 4); val price = r.string(MAX_PRICE * 4)
            val auto = r.bool()
            // A version-2 body must carry a non-empty cover, and an empty one makes the whole
            // event unreadable. create() therefore writes version 2 only when a cover is given.
            val cover = if (v >= 2) r.bytes(MAX_COVER).takeIf { it.isNotEmpty() }
                ?: throw WireException("cover") else null
            // The bundle may not outlive the event by more than the one day create() adds.
            if (title.isBlank() || end < start || b.expires > end + 86_400_000) throw WireException("event")
            r.end()
            Event(
                b.id, b.author, xPub, title.take(MAX_TITLE), place.take(MAX_PLACE),
                start, end, about.take(MAX_ABOUT), price.take(MAX_PRICE), auto, b.created, cover,
            )
        } catch (_: WireException) { null }
        catch (_: IllegalArgumentException) { null }
        catch (_: IndexOutOfBoundsException) { null }
    }

    /** Mint a ticket for [holder], signed by [org]. A gate only admits tickets whose organiser is
     *  its own. */
    fun issue(org: Identity, event: Hash, holder: PubKey, name: String, kind: String, now: Long, rng: Rng): Ticket {
        // The 16 random bytes become the 32-character hex key a Gate stores in its ledger.
        val id = rng.nextBytes(16)
        // The wire limits 160 and 96 allow four bytes per character of MAX_NAME and MAX_KIND.
        // Blank input falls back to a default rather than failing.
        val n = name.trim().take(MAX_NAME).ifEmpty { "Guest" }; val k = kind.trim().take(MAX_KIND).ifEmpty { "Entry" }
        val sig = org.sign(TICKET_DOMAIN, Ticket.signedBytes(event, id, holder, n, k, now))
        return Ticket(event, org.pub, id, holder, n, k, now, sig)
    }

    private const val TICKET_DOMAIN = "mivotro/ticket/v1"
    private const val PASS_DOMAIN = "mivotro/pass/v1"
    /** A pass code is tied to one time window of this length. */
    const val PASS_WINDOW_MS = 30_000L

    /** The door moment: a pass for the current window, as paste-friendly text. */
    fun pass(holder: Identity, t: Ticket, now: Long): String {
        // Throws IllegalArgumentException when the identity is not the ticket's holder.
        require(holder.pub == t.holder) { "this phone does not hold that ticket" }
        val w = now / PASS_WINDOW_MS
        val sig = holder.sign(PASS_DOMAIN, t.encode() + longBytes(w))
        val out = Writer(512).u8(1).raw(t.encode()).varint(w).fixed(sig, 64).toByteArray()
        return "mivotro-pass:" + Base64.getUrlEncoder().withoutPadding().encodeToString(out)
    }

    fun encodeNote(n: Note): String {
        val w = Writer(256)
        when (n) {
            is Note.Request -> w.u8(1).fixed(n.event.bytes, 32).string(n.name.trim().take(MAX_NAME), 160).fixed(n.xPub, 32)
            is Note.Deliver -> w.u8(2).raw(n.ticket.encode())
        }
        return REQUEST_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(w.toByteArray())
    }

    /** A ticket note that fails its own signature decodes to null: the inbox prints what it can
     *  verify, silence about the rest. */
    fun decodeNote(text: String): Note? {
        // Size cap before decoding; any Base64 error yields null.
        if (!text.startsWith(REQUEST_PREFIX) || text.length > 4000) return null
        val raw = try { Base64.getUrlDecoder().decode(text.removePrefix(REQUEST_PREFIX)) }
            catch (_: IllegalArgumentException) { return null }
        return try {
            val r = Reader(raw)
            val n = when (r.u8()) {
                1 -> Note.Request(Hash(r.fixed(32)), r.string(160).take(MAX_NAME), r.fixed(32))
                // An undelivered-looking note with a bad ticket signature is dropped as a whole.
                2 -> Note.Deliver(Ticket.read(r).takeIf { it.valid() } ?: throw WireException("bad ticket"))
                else -> throw WireException("note")
            }
            r.end(); n
        } catch (_: WireException) { null }
        catch (_: IllegalArgumentException) { null }
        catch (_: IndexOutOfBoundsException) { null }
    }

    // Caps on the trimmed text fields and the cover image; the wire limits allow four bytes per
    // character.
    const val MAX_TITLE = 80
    const val MAX_PLACE = 120
    const val MAX_ABOUT = 1500
    const val MAX_PRICE = 40
    const val MAX_NAME = 40
    const val MAX_KIND = 24
    const val MAX_COVER = 8192
    const val MAX_AHEAD_MS = 13 * 86_400_000L

    /**
     * Big-endian, eight bytes. For example, window 3 becomes seven zero bytes then 03. Signer and
     * verifier must both use this form.
     */
    private fun longBytes(v: Long): ByteArray =
        ByteArray(8) { (v ushr (56 - it * 8)).toByte() }
}
