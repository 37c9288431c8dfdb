package mivotro.core.transfer

import java.io.IOException
import mivotro.core.crypto.Blake3
import mivotro.core.crypto.Rng
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * A file moves between two phones that hold an open channel. Bytes are read
 * in bounded chunks and written to the sink as they arrive, so nothing is
 * built whole in memory.
 *
 * The protocol gives two guarantees the rest of the app depends on:
 *  - a window: the sender waits for the receiver to confirm bytes actually
 *    written, so at most [WINDOW] is ever in flight;
 *  - no silent corruption: a BLAKE3 hash of the content is verified on the
 *    receiving end before the file is finished, and a finished transfer is
 *    answered with a final confirmation so the sender knows it arrived.
 *
 * Acknowledgements are cumulative rather than per chunk: one frame confirms
 * everything written so far.
 */
class Transfers(
    private val rng: Rng,
    private val clock: () -> Long,
    /** Hands one frame to the channel. False means the frame was not sent. */
    private val send: (PubKey, ByteArray) -> Boolean,
) {
    /**
     * Outgoing transfers go WAITING then ACTIVE, and incoming ones go INCOMING then ACTIVE. The
     * last four states are terminal.
     */
    enum class State { WAITING, INCOMING, ACTIVE, DONE, DECLINED, CANCELLED, FAILED }

    /** Where outgoing bytes come from. Implemented over whatever content system the app has (a file, a document stream). */
    interface Source {
        /** Length that was measured when the transfer was offered. */
        val size: Long

        /** Up to [max] bytes at [offset]. Returns empty only at the end. */
        @Throws(IOException::class)
        fun read(offset: Long, max: Int): ByteArray

        fun close()
    }

    /** Where incoming bytes go. Writes arrive in the order they are to be stored; nothing is ever rewritten. */
    interface Sink {
        fun write(b: ByteArray)

        /** Closes the destination. `ok` is true only if the content verified; a sink that was not finished must remove whatever it started to write. */
        fun finish(ok: Boolean)
    }

    class Transfer(
        val id: String,
        val peer: PubKey,
        val outgoing: Boolean,
        val name: String,
        val mime: String,
        val size: Long,
    ) {
        var state: State = if (outgoing) State.WAITING else State.INCOMING
            internal set
        var done: Long = 0
            internal set

        /** The most recent speed computed, bytes per second. */
        var bytesPerSecond: Long = 0
            internal set

        /** Why the transfer ended, in plain words; null when there is nothing to say. */
        var reason: String? = null
            internal set

        // Engine-only state

        /** Bytes already handed to the channel. The difference from [done] is the window. */
        internal var sent: Long = 0

        /** Bytes of content covered by the hash so far. */
        internal var hashed: Long = 0

        internal val hash = Blake3.Stream()
        internal var digest: ByteArray? = null
        /**
         * The source belongs to the sender side and the sink to the receiver side. end closes both
         * and clears them.
         */
        internal var source: Source? = null
        internal var sink: Sink? = null

        /** Last acknowledgement sent, in bytes. */
        internal var lastAck: Long = 0

        /** Whether the digest was already sent after the last of the content, to not repeat it each tick. */
        internal var doneSent: Boolean = false
        internal var createdAt = 0L
        internal var lastProgressAt = 0L
        /** When the bytes in flight were last put back after a stall. */
        internal var stalledAt = 0L
        internal var speedAt = 0L
        internal var speedMark: Long = 0

        /** When the transfer ended, and later when the final confirmation was last repeated. */
        internal var finishedAt = 0L

        /**
         * Once true it never turns false, because end is the only place that sets a terminal
         * state.
         */
        val finished: Boolean get() = state == State.DONE || state == State.DECLINED || state == State.CANCELLED || state == State.FAILED

        /** On completions, the first six bytes of the digest in hex, in groups of four characters: "1F0C-A97E-04D2". Comparing it on both phones shows the files match. Null when there is nothing to show. */
        val checkCode: String? get() = if (state == State.DONE) digest?.take(6)?.joinToString("") { "%02X".format(it) }?.chunked(4)?.joinToString("-") else null
    }

    /** Fires whenever a transfer's state changes or its progress does. */
    var onChange: (Transfer) -> Unit = {}

    /**
     * Whether we accept receiving from [peer] at all. With this "no" the offer
     * is discarded at the root, before creating any state and before the per
     * peer limits.
     */
    var allowOffer: (PubKey) -> Boolean = { true }

    private val transfers = LinkedHashMap<String, Transfer>()

    /** Arrival times of recent offers, per peer: keeps one peer from flooding us with offers. */
    private val offerTimes = HashMap<PubKey, ArrayDeque<Long>>()

    private fun offerRateOk(from: PubKey): Boolean {
        val now = clock()
        val q = offerTimes.getOrPut(from) { ArrayDeque() }
        // Sliding one-minute window: entries older than 60,000 ms are dropped first.
        while (q.isNotEmpty() && now - q.first() > 60_000) q.removeFirst()
        // A rejected offer is not recorded, so a peer that keeps sending does not extend its own
        // block.
        if (q.size >= MAX_OFFERS_PER_MINUTE) return false
        q.addLast(now)
        // Keeps the table bounded at about 256 peers by dropping the history of some other peer.
        // HashMap order decides which one.
        if (offerTimes.size > 256) offerTimes.keys.firstOrNull { it != from }?.let { offerTimes.remove(it) }
        return true
    }

    /** All the transfers, most recent first, in the order to show in a list. */
    fun list(): List<Transfer> = transfers.values.toList().asReversed()

    fun get(id: String): Transfer? = transfers[id]

    // Out

    /**
     * Offers a file to [peer]. It does not transmit anything yet: it requests
     * acceptance, and transmission begins when acceptance arrives.
     * If the file is too big it is closed and does not enter the system.
     */
    fun offer(peer: PubKey, name: String, mime: String, source: Source): Transfer {
        val oName = cleanName(name)
        // Zero-length files are allowed. MAX_SIZE is 8 GiB, which is 8,589,934,592 bytes.
        if (source.size !in 0..MAX_SIZE) {
            source.close()
            throw IllegalArgumentException("file too large")
        }
        // 16 random bytes give a 32-character lowercase hex id. unhex turns it back into the 16
        // bytes sent on the wire.
        val id = hex(rng.nextBytes(16))
        val oMime = mime.take(MAX_MIME).ifBlank { DEFAULT_MIME }
        val t = Transfer(id, peer, true, oName, oMime, source.size)
        t.source = source
        t.createdAt = clock(); t.lastProgressAt = t.createdAt
        put(t)

        // OFFER layout: type, 16-byte id, name, mime, size. Nothing else is sent until ACCEPT
        // arrives.
        out(t, Writer().u8(OFFER).fixed(unhex(t.id), 16).string(t.name, MAX_NAME).string(t.mime, MAX_MIME).varint(t.size))
        onChange(t)
        return t
    }

    // In

    /**
     * Whether the receiving screen can still do anything about this offer.
     * False, for example, for an incoming file that was already accepted or canceled:
     * the message keeps showing it, but it cannot be saved twice.
     */
    fun canAccept(id: String): Boolean =
        transfers[id]?.state == State.INCOMING

    /**
     * Accepts an incoming file and begins to store the bytes in [sink].
     * The sink must already be open and its final location already defined.
     * If the offer no longer exists or was already decided on,
     * the sink is closed without data: it is not left dangling. Returns whether it was accepted.
     */
    fun accept(id: String, sink: Sink): Boolean {
        val t = transfers[id]
        if (t == null || t.state != State.INCOMING) {
            // The caller's sink is finished with false, so whatever it had started is removed.
            try { sink.finish(false) } catch (_: Exception) {}
            return false
        }
        t.sink = sink
        t.state = State.ACTIVE; t.lastProgressAt = clock(); t.speedAt = t.lastProgressAt
        out(t, Writer().u8(ACCEPT).fixed(unhex(id), 16).varint(0))
        onChange(t)
        return true
    }

    /**
     * Re-tries filling the window of all eligible outgoing transfers, for example when the
     * link reopens, so they resume as soon as they can instead of waiting for the next tick.
     */
    fun pumpAll() {
        // Iterates over a copy, because onChange callbacks reached from pump may add or remove
        // transfers.
        for (t in transfers.values.toList()) if (t.outgoing && t.state == State.ACTIVE) pump(t)
    }

    fun decline(id: String) {
        val t = transfers[id] ?: return
        if (t.state != State.INCOMING) return
        out(t, Writer().u8(DECLINE).fixed(unhex(id), 16))
        end(t, State.DECLINED, null)
    }

    fun cancel(id: String) {
        val t = transfers[id] ?: return
        if (t.finished) return
        out(t, Writer().u8(CANCEL).fixed(unhex(id), 16))
        end(t, State.CANCELLED, null)
    }

    /** Removes from the list the transfers that have ended, whatever the result. The bytes are untouched. */
    fun clearFinished() { transfers.values.removeAll { it.finished } }

    // Receiving

    fun receive(from: PubKey, data: ByteArray) {
        try {
            val r = Reader(data)
            try {
                val type = r.u8()
                // Every frame carries the type byte and then the 16-byte id, whatever its type.
                val id = hex(r.fixed(16))
                when (type) {
                    OFFER -> {
                        val name = r.string(MAX_NAME); val mime = r.string(MAX_MIME); val size = r.varint()
                        // An id already known is never replaced
                        if (transfers.containsKey(id)) return
                        if (size < 0 || size > MAX_SIZE) return
                        // Policy at the root: if we do not want to receive from this peer, discard before
                        // creating any state
                        if (!allowOffer(from)) return
                        // Open offers from the SAME peer: don't let someone amass many of them.
                        // Beyond the limit the offer is not created (and not answered).
                        if (!offerRateOk(from)) return
                        // Only offers from this peer that are still undecided count, so accepted,
                        // declined or expired ones free a slot.
                        val openOffers = transfers.values.count { !it.outgoing && it.peer == from && it.state == State.INCOMING }
                        if (openOffers >= MAX_OPEN_OFFERS) return
                        val t = Transfer(id, from, false, cleanName(name), mime.ifBlank { DEFAULT_MIME }, size)
                        t.createdAt = clock(); t.lastProgressAt = t.createdAt
                        put(t)
                        onChange(t)
                    }
                    ACCEPT -> {
                        // `from` must be who owns the id: for an outgoing transfer mine() checks
                        // `peer == from`, so nobody else can accept it.
                        val offset = r.varint()
                        val t = mine(id, from, true) ?: return
                        // Only offset 0 is accepted: a transfer always starts from the first byte.
                        if (t.state != State.WAITING || offset != 0L) return
                        t.state = State.ACTIVE; t.lastProgressAt = clock(); t.speedAt = t.lastProgressAt
                        pump(t); onChange(t)
                    }
                    // Only the receiver of an outgoing transfer can decline it, while either side
                    // can cancel.
                    DECLINE -> { mine(id, from, true)?.let { if (!it.finished) end(it, State.DECLINED, null) } }
                    CANCEL -> { mine(id, from, null)?.let { if (!it.finished) end(it, State.CANCELLED, REASON_THEY_CANCELLED) } }
                    CHUNK_T -> {
                        val offset = r.varint(); val bytes = r.bytes(CHUNK)
                        val t = mine(id, from, false) ?: return
                        // Duplicate for a file already finished (e.g. the sender stalled and resent
                        // before our final ACK arrived): the content is already written and verified,
                        // so nothing is written again. The answer is the final ACK, not a progress one.
                        if (t.state == State.DONE) { reAckDone(t); return }
                        if (t.state != State.ACTIVE) return
                        // Writes are sequential: a chunk that is not exactly the next one expected, or
                        // that would run past the declared size, is not written. A forced ACK tells
                        // the sender where to resume.
                        if (offset != t.done || t.done + bytes.size > t.size) {
                            ack(t, true); return
                        }
                        // An active incoming transfer always has a sink: accept sets it before
                        // moving to ACTIVE, and only end or complete clear it.
                        try { t.sink!!.write(bytes) } catch (_: Exception) { fail(t, REASON_DISK); return }
                        t.hash.update(bytes); t.done += bytes.size; progress(t)
                        // After the last chunk, ack() completes the file if the digest is already here.
                        ack(t, t.done == t.size)
                    }
                    ACK -> {
                        val done = r.varint()
                        val t = mine(id, from, true) ?: return
                        if (t.state != State.ACTIVE) return
                        // An ACK is cumulative: it can only confirm bytes that were sent and never
                        // moves backwards. A repeat of the current position is ignored unless it
                        // confirms the whole file.
                        if (done < t.done || done > t.sent || (done == t.done && done != t.size)) return
                        t.done = done; progress(t)
                        // Everything confirmed and our DONE already went out: the transfer is over.
                        // Otherwise the confirmation freed room in the window.
                        if (t.done == t.size && t.doneSent) { t.source?.close(); end(t, State.DONE, null) }
                        else pump(t)
                    }
                    DONE -> {
                        val digest = r.fixed(32)
                        val t = mine(id, from, false) ?: return
                        // Duplicate for a file already finished: answer with the same final
                        // ACK again, in case ours was lost.
                        if (t.state == State.DONE) { reAckDone(t); return }
                        if (t.state != State.ACTIVE) return
                        // DONE arrived before the last chunk: the digest is kept and verified once
                        // the last chunk is written; checking now would call an intact file damaged.
                        if (t.done != t.size) { t.digest = digest; return }
                        complete(t, digest)
                    }
                    else -> {}
                }
                r.end()
            } catch (e: WireException) {
                // Malformed frames of any kind end up as a WireException and are dropped by the
                // outer catch without an answer.
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
        } catch (_: WireException) {
        }
    }

    // Time

    /**
     * To be called periodically. This is where each transfer is judged to see
     * whether it must advance, whether it has expired or whether the link was lost.
     */
    fun tick() {
        val now = clock()
        for (t in transfers.values.toList()) {
            if (t.finished) continue
            when (t.state) {
                State.ACTIVE -> {
                    // Two minutes without progress ends the transfer on both sides.
                    if (now - t.lastProgressAt > LOST_MS) {
                        // Silence for too long: tell the other side to stop waiting and end it here.
                        out(t, Writer().u8(CANCEL).fixed(unhex(t.id), 16))
                        fail(t, REASON_LOST)
                        continue
                    }
                    if (t.outgoing) {
                        // Something was sent but the receiver has not confirmed anything for a while:
                        // the window is stuck (one of the frames was lost). It puts everything
                        // "in flight" back to pending, repeating the content instead of waiting
                        // forever for a confirmation whose frame will not arrive.
                        if (t.sent > t.done && now - maxOf(t.lastProgressAt, t.stalledAt) > STALL_MS) {
                            // Clearing doneSent makes DONE go out again after the resend. The next
                            // reset waits another STALL_MS, and lastProgressAt stays, so the
                            // two-minute check still ends a link that died.
                            t.sent = t.done; t.doneSent = false; t.stalledAt = now
                        }
                        pump(t)
                    } else {
                        // Keeps confirming progress below ACK_EVERY, forced after a short silence.
                        // Once everything arrived there is nothing to confirm until the digest is
                        // here; with it, ack() completes the file.
                        if (t.done < t.size || t.digest != null) ack(t, now - t.lastProgressAt > 3_000L)
                    }
                }
                // Measured from creation, not from the last activity. An expired outgoing offer
                // sends nothing; an expired incoming one is declined.
                State.WAITING, State.INCOMING -> if (now - t.createdAt > OFFER_TIMEOUT_MS) {
                    // An offer without an answer expires. An incoming one is also declined,
                    // so the sender stops waiting.
                    if (t.state == State.INCOMING) out(t, Writer().u8(DECLINE).fixed(unhex(t.id), 16))
                    end(t, State.FAILED, REASON_NO_ANSWER)
                }
                else -> {}
            }
        }
    }

    // On the engine

    /**
     * Fills the sending window: reads the necessary bytes from the source and hands them
     * to the channel, while the difference between sent and confirmed fits in [WINDOW].
     * Once everything was sent and hashed, the digest goes out in a DONE frame.
     * A read failure fails only this transfer.
     */
    private fun pump(t: Transfer) {
        val source = t.source ?: return
        // The window is sent minus done, and it is capped at WINDOW (491,520 bytes). With done =
        // 0, the loop stops once sent reaches 491,520, or at the end of the file if that comes
        // first.
        while (t.state == State.ACTIVE && t.sent < t.size && t.sent - t.done < WINDOW) {
            val bytes = try { source.read(t.sent, CHUNK) } catch (_: Exception) { fail(t, REASON_READ); return }
            if (bytes.isEmpty()) return
            // A source that yields more than the size it declared fails here. Those bytes would
            // otherwise run past what the receiver accepts.
            if (t.sent + bytes.size > t.size) { fail(t, REASON_READ); return }
            val frame = Writer(bytes.size + 40).u8(CHUNK_T).fixed(unhex(t.id), 16).varint(t.sent).bytes(bytes, CHUNK).toByteArray()
            // A refused send leaves sent where it was. The same offset is read and sent again on
            // the next tick or pumpAll.
            if (!send(t.peer, frame)) return
            // Resend (after a stall, sent was reset to done): the content already passed through
            // the hash. Hashing it again would break the verification.
            if (t.sent == t.hashed) { t.hash.update(bytes); t.hashed += bytes.size }
            t.sent += bytes.size
        }
        // DONE goes out only once every byte has passed through the hash. The digest is computed
        // once and reused when DONE is repeated after a stall.
        if (t.state == State.ACTIVE && t.sent == t.size && !t.doneSent && t.hashed == t.size) {
            if (t.digest == null) t.digest = t.hash.digest()
            if (send(t.peer, Writer().u8(DONE).fixed(unhex(t.id), 16).fixed(t.digest!!, 32).toByteArray()))
                t.doneSent = true
        }
    }

    /**
     * A duplicate is the other side repeating frames for a file that already finished here:
     * our final ACK was lost. Answering always could ping-pong indefinitely; staying silent
     * leaves the other side waiting until it gives up. So the final ACK is repeated, at a
     * limited rate.
     */
    private fun reAckDone(t: Transfer) {
        val now = clock()
        // At most one repeat per transfer every two seconds.
        if (now - t.finishedAt < 2_000 && t.lastAck == t.size) return
        t.lastAck = t.size
        t.finishedAt = now
        send(t.peer, Writer().u8(ACK).fixed(unhex(t.id), 16).varint(t.size).toByteArray())
    }

    private fun ack(t: Transfer, force: Boolean) {
        // When the content is all here, completion waits for the digest, whichever of the two
        // arrives last.
        if (t.done == t.size) {
            val d = t.digest
            if (d != null) { complete(t, d); return }
            // Without the digest nothing is sent: the file is completed when DONE arrives.
        } else if ((force || t.done - t.lastAck >= ACK_EVERY)
            && send(t.peer, Writer().u8(ACK).fixed(unhex(t.id), 16).varint(t.done).toByteArray())) t.lastAck = t.done
        // A failed send does not move lastAck: the next tick will try again.
    }

    /**
     * Only reached with a full file and a digest, either from DONE directly or from ack once both
     * are here.
     */
    private fun complete(t: Transfer, digest: ByteArray) {
        // Only an active transfer is judged: a late or repeated DONE after the file finished
        // must not be declared damaged.
        if (t.state != State.ACTIVE) return
        val written = t.hash.digest()
        if (!written.contentEquals(digest)) {
            // What arrived is not what was declared. The file is NOT accepted: it is cancelled
            // rather than delivered wrong.
            out(t, Writer().u8(CANCEL).fixed(unhex(t.id), 16))
            fail(t, REASON_CORRUPT); return
        }
        // Verified content: if the sink cannot finish it, the file fails instead of being confirmed.
        try { t.sink!!.finish(true) } catch (_: Exception) { fail(t, REASON_DISK); return }
        // The sink is already finished, so clearing it keeps end from finishing it again with
        // false.
        t.sink = null; t.digest = digest
        // Final confirmation, so the sender can finish too.
        send(t.peer, Writer().u8(ACK).fixed(unhex(t.id), 16).varint(t.size).toByteArray())
        end(t, State.DONE, null)
    }

    private fun progress(t: Transfer) {
        val now = clock()
        t.lastProgressAt = now
        if (now - t.speedAt >= 1_000) {
            // Example: 1,228,800 bytes confirmed over 1,500 ms gives 819,200 bytes per second.
            t.bytesPerSecond = (t.done - t.speedMark) * 1000 / (now - t.speedAt).coerceAtLeast(1)
            t.speedMark = t.done; t.speedAt = now
            onChange(t)
        }
    }

    private fun fail(t: Transfer, reason: String) = end(t, State.FAILED, reason)

    private fun end(t: Transfer, state: State, reason: String?) {
        // Ending is idempotent: the first end wins, and its state and reason are kept.
        if (t.finished) return
        t.state = state; t.reason = reason
        t.finishedAt = clock()
        // Source and sink are always closed here: every path that ends a transfer passes through this.
        try { t.source?.close() } catch (_: Exception) {}
        // Whoever's sink is still not finished (an incoming canceled by the sender, a lost link)
        // removes the partial file. A confirmed content was already finished by `complete` itself.
        if (state != State.DONE) try { t.sink?.finish(false) } catch (_: Exception) {}
        t.source = null; t.sink = null
        onChange(t)
    }

    private fun mine(id: String, from: PubKey, outgoing: Boolean?): Transfer? =
        transfers[id]?.takeIf { it.peer == from && (outgoing == null || it.outgoing == outgoing) }

    private fun out(t: Transfer, w: Writer) { send(t.peer, w.toByteArray()) }

    private fun put(t: Transfer) {
        transfers[t.id] = t
        // Only finished transfers are evicted, oldest first. If none is finished, the map may hold
        // more than MAX_KEPT.
        if (transfers.size > MAX_KEPT) transfers.values.firstOrNull { it.finished }?.let { transfers.remove(it.id) }
    }

    companion object {
        const val CHANNEL = 1
        /**
         * 60 KiB per chunk.
         */
        const val CHUNK = 61_440
        const val WINDOW = 8L * CHUNK

        /** A progress ACK goes out after this many new bytes, unless it is forced earlier. */
        const val ACK_EVERY = 4L * CHUNK
        const val MAX_NAME = 255
        const val MAX_MIME = 127
        const val MAX_SIZE = 8L * 1024 * 1024 * 1024

        /** Open incoming offers per peer. Offers beyond this are not even created. */
        const val MAX_OPEN_OFFERS = 5

        /** Incoming offers per peer within a minute. Above this they are discarded without state. */
        const val MAX_OFFERS_PER_MINUTE = 10
        const val STALL_MS = 6_000L
        const val LOST_MS = 120_000L

        /** How long an offer waits for an answer before it expires. */
        const val OFFER_TIMEOUT_MS = 120_000L

        const val REASON_CORRUPT = "file arrived damaged"
        const val REASON_DISK = "could not save"
        const val REASON_LOST = "connection lost"
        const val REASON_NO_ANSWER = "no answer"
        const val REASON_READ = "could not read the file"
        const val REASON_THEY_CANCELLED = "cancelled by the other phone"

        /** Do not keep too many transfers in memory: the oldest finished ones go first. */
        private const val MAX_KEPT = 200
        private const val DEFAULT_MIME = "application/octet-stream"

        private const val OFFER = 1
        private const val ACCEPT = 2
        private const val DECLINE = 3
        private const val CANCEL = 4
        private const val CHUNK_T = 5
        private const val ACK = 6
        private const val DONE = 7

        /**
         * Reduces the file name to what it is: text. The name arrives from the
         * other phone and will be shown in the UI and will be the name of the file on disk;
         * without this it could come with a path ("../photos/x.jpg" or "C:\...")
         * and with control characters (RTL override that disguises ".exe").
         * The name is whatever remains after the LAST slash or backslash.
         * The rest discards control characters (category Cc, incl. DEL), characters that
         * many systems do not accept in names (<>:"|?*), formatting (Cf, e.g.
         * RTL/bidi override and zero-width) and separators (Zl/Zp).
         */
        fun cleanName(raw: String): String {
            // "a/b\\c.txt" becomes "c.txt": whichever separator comes last wins.
            val base = raw.substringAfterLast('/').substringAfterLast('\\')
            val safe = base.filter {
                !Character.isISOControl(it) && it !in "<>:\"|?*" &&
                    Character.getType(it) != Character.FORMAT.toInt() &&
                    it != '\u2028' && it != '\u2029'
            }
            // Leading dots are removed so the name cannot be hidden or be "..". For example "
            // ..secret.txt" becomes "secret.txt". The result is capped at 120 characters.
            val tidy = safe.replace("\\s+".toRegex(), " ").trim().trimStart('.').trim().take(120)
            return tidy.ifBlank { "file" }
        }

        /**
         * Two lowercase hex digits per byte, negative bytes included.
         */
        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        private fun unhex(s: String): ByteArray =
            ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

}
