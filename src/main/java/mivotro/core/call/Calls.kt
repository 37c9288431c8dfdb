/*
 * Runs at most one voice call at a time over a datagram channel. The local side is driven through
 * dial, answer, decline and hangup, and the peer's RING, ANSWER, END and AUDIO messages arrive
 * through receive. Each message starts with a type byte and the call's 16-byte id, and a message
 * changes `current` only when both the id and the sender match. Every state change goes through
 * onState, and decoded audio goes out through onAudio. The owner must call tick periodically, or
 * the ring and silence timeouts never fire.
 */
package mivotro.core.call

import mivotro.core.crypto.Rng
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

class Calls(
    private val rng: Rng,
    private val clock: () -> Long,
    /** Send one datagram to `peer` on the call channel. */
    private val send: (peer: PubKey, datagram: ByteArray) -> Boolean,
) {

    /** One call in progress (or just ended). Owned here; listeners read it. */
    class Call(
        val id: String,
        val peer: PubKey,
        val outgoing: Boolean,
        /** [CODEC_8K] or [CODEC_16K]. Negotiated at dial, fixed for the call. */
        val codec: Int,
    ) {
        /**
         * An outgoing call starts in CALLING, and an incoming one starts in RINGING.
         */
        var state: State = if (outgoing) State.CALLING else State.RINGING
            internal set
        var answeredAt: Long = 0
            internal set
        /** 0 for clean hangup, otherwise one of the END_* reasons. */
        var reason: Int = 0
            internal set

        /**
         * Any codec value other than CODEC_16K is played at 8 kHz.
         */
        val sampleRate: Int get() = if (codec == CODEC_16K) 16_000 else 8_000

        /**
         * seq is the next outgoing audio number. lastSeqIn starts at -1 so that an incoming frame
         * with seq 0 is accepted. lastAudioAt feeds the silence timeout and started feeds the ring
         * timeout.
         */
        internal var seq = 0L
        internal var lastSeqIn = -1L
        internal var lastAudioAt = 0L
        internal var started = 0L
    }

    enum class State { CALLING, RINGING, ACTIVE, ENDED }

    var current: Call? = null
        private set

    /** May this peer call us? */
    var allowCaller: (PubKey) -> Boolean = { true }

    /** Fired on every state change, including to [State.ENDED]. */
    var onState: (Call) -> Unit = {}

    /** Decoded PCM for playback. */
    var onAudio: (Call, ShortArray) -> Unit = { _, _ -> }

    /** Start an outgoing call. Only one at a time. */
    fun dial(peer: PubKey, fast: Boolean): Call {
        // Dialing while a call is still live ends that call and sends the peer END_HANGUP first.
        current?.let { if (it.state != State.ENDED) end(it, END_HANGUP, notify = true) }
        // The id is 16 random bytes stored as 32 hex characters, and unhex turns it back into the
        // 16 bytes that go on the wire.
        val c = Call(hex(rng.nextBytes(16)), peer, outgoing = true, if (fast) CODEC_16K else CODEC_8K)
        c.started = clock()
        c.lastAudioAt = c.started
        current = c
        // The RING body carries the codec byte, so the callee builds its Call at the same sample
        // rate.
        msg(c, RING) { it.u8(c.codec) }
        onState(c)
        return c
    }

    fun answer() {
        val c = current?.takeIf { it.state == State.RINGING } ?: return
        c.state = State.ACTIVE
        c.answeredAt = clock()
        // Resetting lastAudioAt on answer gives a full SILENT_MS window before the first frame is
        // due.
        c.lastAudioAt = c.answeredAt
        msg(c, ANSWER) {}
        onState(c)
    }

    fun decline() {
        current?.takeIf { it.state == State.RINGING }?.let { end(it, END_DECLINED, notify = true) }
    }

    fun hangup() {
        current?.takeIf { it.state != State.ENDED }?.let { end(it, END_HANGUP, notify = true) }
    }

    /** Send one frame of PCM. Returns false unless the call is active. */
    fun sendAudio(pcm: ShortArray): Boolean {
        val c = current ?: return false
        if (c.state != State.ACTIVE || pcm.isEmpty()) return false
        val ulaw = MuLaw.encode(pcm)
        // A frame holds the type, the id, a varint sequence, then the μ-law bytes with MAX_AUDIO
        // as the limit. seq advances even when send returns false.
        return send(c.peer, Writer(ulaw.size + 32).u8(AUDIO).fixed(unhex(c.id), 16).varint(c.seq++).bytes(ulaw, MAX_AUDIO).toByteArray())
    }

    /** Drive ringing/silence timeouts. */
    fun tick() {
        val c = current ?: return
        val now = clock()
        // For example, a call started at 0 and still ringing when tick sees 45 001 ends with
        // END_NO_ANSWER. An active call with no audio for more than 15 000 ms ends with END_LOST.
        // In both cases the peer is told.
        when (c.state) {
            State.CALLING, State.RINGING ->
                if (now - c.started > RING_MS) end(c, END_NO_ANSWER, notify = true)
            State.ACTIVE ->
                if (now - c.lastAudioAt > SILENT_MS) end(c, END_LOST, notify = true)
            State.ENDED -> {}
        }
    }

    /** One call datagram in. */
    fun receive(from: PubKey, data: ByteArray) {
        try {
            val r = Reader(data)
            val type = r.u8()
            val id = hex(r.fixed(16))
            when (type) {
                RING -> {
                    val codec = r.u8()
                    // An unknown codec or a refused caller gets no reply at all.
                    if ((codec == CODEC_8K || codec == CODEC_16K) && allowCaller(from)) {
                        val busy = current?.takeIf { it.state != State.ENDED }
                        // A RING that repeats the id of the live call is ignored instead of being
                        // answered busy.
                        if (busy != null) {
                            // Tell the caller we're busy instead of leaving them to ring out.
                            if (busy.id != id) send(from, Writer().u8(END).fixed(unhex(id), 16).u8(END_BUSY).toByteArray())
                        } else Call(id, from, outgoing = false, codec).also {
                            it.started = clock(); it.lastAudioAt = it.started
                            current = it; onState(it)
                        }
                    }
                }
                // ANSWER takes effect only on our own outgoing call while it is CALLING, so
                // duplicate answers are ignored.
                ANSWER -> mine(id, from)?.let {
                    if (it.outgoing && it.state == State.CALLING) {
                        it.state = State.ACTIVE; it.answeredAt = clock(); it.lastAudioAt = it.answeredAt
                        onState(it)
                    }
                }
                END -> {
                    val reason = r.u8()
                    mine(id, from)?.takeIf { it.state != State.ENDED }?.let {
                        // A reason outside 0..4 is recorded as a hangup. notify is false so that
                        // no END is echoed back.
                        end(it, if (reason in 0..4) reason else END_HANGUP, notify = false)
                    }
                }
                AUDIO -> {
                    val seq = r.varint()
                    val ulaw = r.bytes(MAX_AUDIO)
                    // A frame whose seq is not above the last accepted one is dropped, so a late
                    // seq 5 after seq 7 is discarded.
                    mine(id, from)?.takeIf { it.state == State.ACTIVE && seq > it.lastSeqIn }?.let {
                        // Incoming audio keeps the call alive.
                        it.lastSeqIn = seq; it.lastAudioAt = clock()
                        onAudio(it, MuLaw.decode(ulaw))
                    }
                }
            }
            r.end()
        } catch (_: WireException) {   // malformed datagrams are dropped
        } catch (_: IllegalArgumentException) {
        } catch (_: IndexOutOfBoundsException) {
        }
    }

    /**
     * Because of the ENDED guard, a second end on the same call neither sends anything nor fires
     * onState.
     */
    private fun end(c: Call, reason: Int, notify: Boolean) {
        if (c.state == State.ENDED) return
        if (notify) msg(c, END) { it.u8(reason) }
        c.state = State.ENDED; c.reason = reason
        onState(c)
    }

    /**
     * Requiring the sender to match as well means another peer sending the same id has no effect.
     */
    private fun mine(id: String, from: PubKey) = current?.takeIf { it.id == id && it.peer == from }

    private fun msg(c: Call, type: Int, body: (Writer) -> Unit) {
        send(c.peer, Writer().u8(type).fixed(unhex(c.id), 16).also(body).toByteArray())
    }

    companion object {
        const val CHANNEL = 2

        const val CODEC_8K = 1
        const val CODEC_16K = 2

        /** Largest μ-law body we will encode or accept, per frame. */
        const val MAX_AUDIO = 2048

        const val RING_MS = 45_000L
        const val SILENT_MS = 15_000L

        const val END_HANGUP = 0
        const val END_DECLINED = 1
        const val END_BUSY = 2
        const val END_NO_ANSWER = 3
        const val END_LOST = 4

        private const val RING = 1
        private const val ANSWER = 2
        private const val END = 3
        private const val AUDIO = 4

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        /**
         * This expects an even-length lowercase or uppercase hex string such as those made by hex.
         */
        private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
