package mivotro.core.games

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.Rng
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

// mivotro.games — two games played peer to peer over channel 3 frames.
//
// The hard problem is the dice: two phones, neither trusting the other,
// both must derive the same roll. Each player commits to a hash chain of
// a secret seed and reveals elements in reverse, so every die is a hash
// of both players' revealed elements. End of chain is the one lost
// state, caught before it is reached.
//
// Send what is unconfirmed, never what is current: frames carry the last
// received seq and delivered prefixes are trimmed.

/**
 * All games with peers. The caller routes frames in through [receive]
 * and frames go out through [send].
 */
class Games(
    private val rng: Rng,
    private val clock: () -> Long,
    private val send: (PubKey, ByteArray) -> Boolean,
) {
    enum class State { INVITING, ASKED, PLAYING, OVER }

    class Game(
        val id: String,
        val peer: PubKey,
        val kind: Int,
        /** 0 the inviter, 1 the invited. */
        val me: Int,
    ) {
        var state = if (me == 0) State.INVITING else State.ASKED
            internal set
        val oware: Oware? = if (kind == Games.OWARE) Oware() else null
        val ludo: Ludo? = if (kind == Games.LUDO) Ludo() else null

        // The dice. My chain is built by hashing this seed up to CHAIN times.
        internal val seed = ByteArray(32)          // my secret seed.
        /**
         * This starts as their tip from INVITE or ACCEPT and is replaced by each verified element.
         */
        internal var peerLast = ByteArray(32)          // the newest element heard from them.
        /**
         * Cleared once the die is computed. While it is set, roll() refuses a second roll.
         */
        internal var myPending: ByteArray? = null      // my element sent for the current roll.

        // Resilience. The outbox keeps each frame until an ack at or past
        // its seq confirms it.
        internal val outbox = ArrayDeque<Pair<Long, ByteArray>>()   // (seq, full payload)
        internal var seqOut = 0L
        internal var seqIn = 0L            // last seq received from them.
        internal var needAck = false
        internal var lastSent = 0L                    // when frames were last sent.
        /**
         * Set once the end note is sent, so later retransmissions get at most one reply.
         */
        internal var toldOver = false

        var lastActivity = 0L
            internal set

        /**
         * Games are only created with kind OWARE or LUDO, so exactly one of oware and ludo is set.
         */
        val myTurn get() = state == State.PLAYING &&
            (oware?.turn ?: ludo!!.turn) == me
        val winner get() = oware?.winner ?: ludo!!.winner
        var ended = 0
            internal set
        internal var started = 0L
    }

    // Why games end.
    companion object {
        const val END_DONE = 0        // someone won.
        const val END_DECLINED = 1       // the invite was declined.
        const val END_RESIGNED = 2       // I resigned.
        const val END_THEY_RESIGNED = 3       // they resigned.
        const val END_BROKEN = 4        // refused an impossible frame.
        const val END_EXPIRED = 5       // went quiet, timed out.

        const val CHANNEL = 3
        const val OWARE = 1
        const val LUDO = 2
        const val CHAIN = 1000       // hash chain length per player.
        const val MAX_PER_PEER = 2        // live games with one peer.
        const val MAX_GAMES = 4        // live games at all.
        const val MAX_KEPT = 16         // games kept at all.
        const val MAX_KEPT_PER_PEER = 4        // games kept with one peer, finished or not.
        const val MAX_OUTBOX = 32         // saved frames per game.
        const val RESEND_MS = 3000L      // unacked sends older than this go again.
        const val RESEND_BATCH = 4        // frames resent at a time, oldest first.
        const val INVITE_MS = 120_000L    // an unanswered invite times out.
        const val INVITE_GAP_MS = 10_000L     // one invite per peer per this long.
        const val KEEP_OVER_MS = 600_000L    // finished games are forgotten after this long.
        const val IDLE_MS = 86_400_000L // live games time out when idle.

        // Frame types on the wire. Each frame is the type, the 16 byte
        // game id, the seq and ack varints, then the body.
        private const val INVITE = 1
        private const val ACCEPT = 2
        private const val DECLINE = 3
        private const val MOVE = 4
        private const val ROLL = 5          // body: my next chain element.
        private const val REVEAL = 6          // body: my next chain element.
        private const val RESIGN = 7
        private const val ACK = 8          // no body; header carries the ack.

        /** A die from two revealed elements. Both derive this. */
        fun die(a: ByteArray, b: ByteArray): Int {
            // Rejection sampling over the hash keeps the die uniform.
            var d = Blake3.hash(arrayOf(a, b))
            while (true) {
                // 252 = 6 * 42, so bytes 0..251 map evenly onto 1..6. For example 200 % 6 = 2
                // gives a 3, and 253 is skipped. If all 32 bytes are 252 or above, the hash is
                // rehashed.
                for (x in d) if ((x.toInt() and 0xFF) < 252) return 1 + (x.toInt() and 0xFF) % 6
                d = Blake3.hash(arrayOf(d))
            }
        }

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        /**
         * Expects even length lowercase hex as produced by hex(), which is how ids are made.
         */
        private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private val games = LinkedHashMap<String, Game>()
    private val lastInviteFrom = HashMap<PubKey, Long>()

    /** Predicate a caller can set, e.g. one that allows only known peers. */
    var allowPeer: (PubKey) -> Boolean = { _ -> true }

    /** The front's hook: state changed, repaint. */
    var onChange: (Game) -> Unit = { _ -> }

    fun all() = games.values.toList()
    fun get(id: String) = games[id]

    // --- local actions ---

    fun invite(peer: PubKey, kind: Int): Game? {
        if (kind != OWARE && kind != LUDO) return null
        if (games.values.count { it.state != State.OVER } >= MAX_GAMES) return null
        // The id is fixed random bytes, simplest as hex key.
        val g = Game(hex(rng.nextBytes(16)), peer, kind, 0)
        start(g)
        out(g, INVITE) { it.u8(kind).fixed(tip(g), 32) }
        changed(g)
        return g
    }

    fun accept(id: String) {
        val g = games[id] ?: return; if (g.state != State.ASKED) return
        g.state = State.PLAYING
        out(g, ACCEPT) { it.fixed(tip(g), 32) }
        changed(g)
    }

    fun decline(id: String) {
        val g = games[id] ?: return; if (g.state != State.ASKED) return
        out(g, DECLINE) {}
        finish(g, END_DECLINED)
    }

    fun resign(id: String) {
        val g = games[id] ?: return; if (g.state == State.OVER) return
        out(g, RESIGN) {}
        finish(g, END_RESIGNED)
    }

    fun move(id: String, arg: Int): Boolean {
        val g = games[id] ?: return false; if (!g.myTurn) return false
        if (!(g.oware?.play(arg) ?: g.ludo!!.move(arg))) return false
        out(g, MOVE) { it.u8(arg) }
        after(g)
        return true
    }

    /** Roll as the dice holder. Subsequent re-renders drive the spinner. */
    fun roll(id: String): Boolean {
        val g = games[id] ?: return false; val ludo = g.ludo ?: return false
        if (!g.myTurn || ludo.dice != 0 || g.myPending != null) return false

        // Commit to the next chain element: one hash closer to the seed
        // than the element the peer last heard from me.
        val pending = element(g, ludo.rolls + 1) ?: run { finish(g, END_BROKEN); return false }
        g.myPending = pending
        out(g, ROLL) { it.fixed(pending, 32) }
        changed(g)
        return true
    }

    /** True while I have an unrevealed roll waiting. */
    fun rolling(id: String) = games[id]?.myPending != null

    // --- the wire ---

    /** A frame arrived from [from]. A malformed frame is dropped; one
     *  that breaks the game's rules ends the game. */
    fun receive(from: PubKey, data: ByteArray) {
        try {
            val r = Reader(data)
            try {
                receiveInner(from, r)
                r.end()
            } catch (e: WireException) {
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: " + e.message)
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: " + e.message)
            }
        } catch (_: WireException) {
        }
    }

    private fun receiveInner(from: PubKey, r: Reader) {
        // After the type and the 16 byte id come two varints, seq then ack.
        val type = r.u8(); val id = hex(r.fixed(16))
        val seq = r.varint(); val ack = r.varint()
        val g = games[id]
        if (g == null) {
            // Unknown id: only a first invite within the limits starts a game.
            if (type == INVITE && seq == 1L && allowPeer(from) &&
                games.values.count { it.state != State.OVER } < MAX_GAMES &&
                games.values.count { it.peer == from && it.state != State.OVER } < MAX_PER_PEER &&
                games.values.count { it.peer == from } < MAX_KEPT_PER_PEER
            ) {
                val now = clock()
                // With no earlier invite the default is Long.MIN_VALUE / 2, so the subtraction
                // stays a large positive number. Long.MIN_VALUE itself would overflow to a
                // negative and refuse the peer forever.
                if (now - (lastInviteFrom[from] ?: (Long.MIN_VALUE / 2)) < INVITE_GAP_MS) return
                val kind = r.u8()
                if (kind != OWARE && kind != LUDO) return
                val reply = r.fixed(32)
                if (r.remaining == 0) {
                    // The gap is only stamped for a fully valid invite, so a malformed one does
                    // not use up the peer's slot.
                    lastInviteFrom[from] = now
                    // HashMap keys have no order, so this evicts an arbitrary peer to keep the map
                    // at 256 entries.
                    if (lastInviteFrom.size > 256) lastInviteFrom.keys.firstOrNull()?.let { lastInviteFrom.remove(it) }
                    val fresh = Game(id, from, kind, 1)
                    start(fresh)
                    fresh.peerLast = reply; fresh.seqIn = 1
                    fresh.needAck = true
                    changed(fresh)
                }
            }
            return
        }
        if (g.peer != from) return
        g.lastActivity = clock()

        // The ack rides every frame: trim what is safely delivered.
        while (g.outbox.isNotEmpty() && g.outbox.first().first <= ack) g.outbox.removeFirst()
        // Ack-only frames carry seq 0 and nothing else.
        if (seq == 0L) return

        // The one type honored out of order: they quit, so don't wait. Its seq is acked, so they
        // stop resending it.
        if (type == RESIGN) { if (r.remaining == 0) { g.seqIn = maxOf(g.seqIn, seq); g.needAck = true; finish(g, END_THEY_RESIGNED, send = false) }; return }
        // After the game's end they may still be retransmitting their own
        // final frame. Say the end once so they can stop.
        if (g.state == State.OVER) {
            // Reaching OVER through finish() with a send already sets toldOver, so this only
            // answers ends that sent nothing.
            if (!g.toldOver) { g.toldOver = true; resignNote(g) }
            return
        }
        // Game frames in order only; a gap waits for the resend.
        if (seq != g.seqIn + 1) { g.needAck = true; return }
        g.seqIn = seq; g.needAck = true

        when (type) {
            ACCEPT -> {
                if (g.state != State.INVITING) { broken(g); return }
                val reply = r.fixed(32)
                if (r.remaining != 0) { broken(g); return }
                g.peerLast = reply; g.state = State.PLAYING; changed(g)
            }

            DECLINE -> if (g.state == State.INVITING && r.remaining == 0) finish(g, END_DECLINED, false) else broken(g)

            MOVE -> {
                val arg = r.u8()
                // myTurn true means the turn is mine, so their move arrives out of turn.
                if (r.remaining != 0 || g.state != State.PLAYING || g.myTurn) { broken(g); return }
                if (!(g.oware?.play(arg) ?: g.ludo!!.move(arg))) broken(g)
                else after(g)
            }

            ROLL, REVEAL -> {
                val revealed = r.fixed(32)
                if (r.remaining != 0) { broken(g); return }
                val ludo = g.ludo ?: run { broken(g); return }
                // Only while playing with no dice yet.
                if (g.state != State.PLAYING || ludo.dice != 0) { broken(g); return }
                // Integrity: the revealed element must hash to the last one
                // they sent, otherwise they are cheating or lost continuity.
                if (!Blake3.hash(arrayOf(revealed)).contentEquals(g.peerLast)) { broken(g); return }

                if (type == ROLL) {
                    // They roll now. Reveal our next element in reply.
                    if (g.myTurn) { broken(g); return }
                    // Both sides take element rolls + 1 each roll, so the two chains advance in
                    // step. Past CHAIN rolls there is no element left and the game ends broken.
                    val mine = element(g, ludo.rolls + 1) ?: run { broken(g); return }
                    g.myPending = mine
                    out(g, REVEAL) { it.fixed(mine, 32) }
                } else {               // REVEAL: their answer to my roll.
                    if (g.myPending == null || !g.myTurn) { broken(g); return }
                }
                g.peerLast = revealed
                // The inviter's element always goes first, so both phones hash the same bytes.
                // die() would differ if the order were swapped.
                val d1 = if (g.me == 0) g.myPending!! else revealed
                val d2 = if (g.me == 0) revealed else g.myPending!!
                g.myPending = null
                ludo.rolled(die(d1, d2))
                after(g)
            }
            else -> broken(g)
        }
    }

    // --- housekeeping ---

    /** Call regularly: resend, ack, expire, forget long-dead. */
    fun tick() {
        val t = clock()
        for (g in games.values.toList()) {
            // Resend a bounded batch of what is owed once RESEND_MS has
            // passed since the last send.
            if (g.outbox.isNotEmpty() && t - g.lastSent >= RESEND_MS) {
                for ((_, b) in g.outbox.take(RESEND_BATCH)) {
                    // Resends carry the ack too, which is why needAck is cleared after a batch.
                    val frame = withAck(b, g.seqIn)
                    send(g.peer, frame)
                }
                g.lastSent = t
                g.needAck = false
            } else if (g.needAck) {
                // An ack-only frame has seq 0 and no body. If the send fails, needAck stays set
                // and the ack is tried again next tick.
                if (send(g.peer, Writer().u8(ACK).fixed(unhex(g.id), 16).varint(0).varint(g.seqIn).toByteArray())) g.needAck = false
            }
            if ((g.state == State.INVITING || g.state == State.ASKED) && t - g.started > INVITE_MS) finish(g, END_EXPIRED)
            if (g.state == State.PLAYING && t - g.lastActivity > IDLE_MS) finish(g, END_EXPIRED)
            // Only forget a game once its end has been delivered.
            if (g.state == State.OVER && g.outbox.isEmpty() && t - g.lastActivity > KEEP_OVER_MS)
                games.remove(g.id)
        }
        // Bound memory: drop the oldest finished games beyond MAX_KEPT.
        while (games.size > MAX_KEPT) {
            // This ignores outbox state and stops once only live games remain, so the map can stay
            // above MAX_KEPT.
            val oldest = games.values.filter { it.state == State.OVER }.minByOrNull { it.lastActivity } ?: break
            games.remove(oldest.id)
        }
    }

    // --- internals ---

    // The game id is 16 random bytes, kept as a hex string key;
    // unhex(hex(x)) == x.
    private fun start(g: Game) {
        rng.nextBytes(32).copyInto(g.seed)
        g.started = clock(); g.lastActivity = g.started
        games[g.id] = g
    }

    private fun after(g: Game) {
        // -1 means no winner yet. The peer applies the same move and sees the same winner, so no
        // end note is sent.
        if (g.winner != -1) finish(g, END_DONE, send = false)
        else changed(g)
    }

    private fun broken(g: Game) { finish(g, END_BROKEN) }

    private fun finish(g: Game, why: Int, send: Boolean = true) {
        // A game ends once, and the first reason stays in `ended`.
        if (g.state == State.OVER) return
        // lastActivity is reset so that KEEP_OVER_MS counts from the end.
        g.state = State.OVER; g.ended = why; g.lastActivity = clock()
        // For resign and decline the RESIGN or DECLINE frame is already queued. Every other local
        // end sends a RESIGN frame, which the peer records as END_THEY_RESIGNED.
        if (send && why != END_RESIGNED && why != END_DECLINED) {
            // The end note replaces whatever is still queued.
            g.outbox.clear(); g.toldOver = true; resignNote(g)
        }
        changed(g)
    }

    private fun resignNote(g: Game) {
        send(g.peer, Writer().u8(RESIGN).fixed(unhex(g.id), 16).varint(++g.seqOut).varint(g.seqIn).toByteArray())
    }
    /**
     * An exception from the hook is dropped so it cannot abort frame handling or the tick loop.
     */
    private fun changed(g: Game) { try { onChange(g) } catch (_: Exception) {} }

    // Queue a frame of [type] with the body written by [body] and send it once.
    private inline fun out(g: Game, type: Int, body: (Writer) -> Unit) {
        // The ack is written as 0 here and spliced in when the frame is sent, so a resend carries
        // the seqIn current at that time.
        val m = Writer().u8(type).fixed(unhex(g.id), 16).varint(++g.seqOut).varint(0)
        body(m)
        val b = m.toByteArray()
        g.outbox.addLast(g.seqOut to b)
        // The frame is already queued when this limit trips. finish() then clears the outbox and
        // sends the end note instead, so this frame never goes out.
        if (g.outbox.size > MAX_OUTBOX) { finish(g, END_BROKEN); return }
        g.lastActivity = clock()
        send(g.peer, withAck(b, g.seqIn))
        g.lastSent = clock(); g.needAck = false
    }

    // Replace the ack varint in a queued frame's header.
    private fun withAck(m: ByteArray, ack: Long): ByteArray {
        // The header is u8, 16-byte id, then two varints (seq, ack).
        var i = 17; while ((m[i].toInt() and 0x80) != 0) i++; i++; var j = i; while ((m[j].toInt() and 0x80) != 0) j++; j++
        return m.copyOfRange(0, i) + Writer().varint(ack).toByteArray() + m.copyOfRange(j, m.size)
    }

    private fun element(g: Game, n: Int): ByteArray? {
        if (n > CHAIN) return null
        var h = g.seed
        // Element n is the seed hashed CHAIN - n times, so hash(element n) == element n - 1. n = 0
        // is the tip (1000 hashes) and n = CHAIN is the seed itself.
        repeat(CHAIN - n) { h = Blake3.hash(arrayOf(h)) }
        return h
    }
    /**
     * This never yields null, since n = 0 ≤ CHAIN.
     */
    private fun tip(g: Game) = element(g, 0)!!   // commitment
}
