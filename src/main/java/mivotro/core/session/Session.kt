package mivotro.core.session

import mivotro.core.crypto.Aead
import mivotro.core.crypto.Blake3
import mivotro.core.crypto.Rng
import mivotro.core.crypto.X25519
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.id.verify
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * A session handshake and framing.
 *
 * The tag set is open ON PURPOSE: an unknown tag is a HANDSHAKE REFUSAL —
 * the peer is on a different protocol version, and a refusal is the honest
 * behavior an older client must have.
 *
 * A FAILED HANDSHAKE KILLS THE SESSION.
 */
class Session private constructor(
    private val me: Identity,
    private val rng: Rng,
    val initiator: Boolean,
) {
    enum class State { AWAIT_REPLY, AWAIT_CONFIRM, AWAIT_HELLO, OPEN, DEAD }

    class Result(
        /** Frames to put on the wire, in order. */
        val send: List<ByteArray>,
        /** Plaintext data received, if any. Never set before the handshake
         *  completes. */
        val payload: ByteArray?,
        val opened: Boolean = false,
        val dead: Boolean = false,
    ) {
        companion object { val dead = Result(emptyList(), null, dead = true) }
    }

    var state: State = if (initiator) State.AWAIT_REPLY else State.AWAIT_HELLO
        private set
    /** Set once the peer's signature is verified; null before that. */
    var peer: PubKey? = null
        private set

    private val eSec = rng.nextBytes(32)
    private val ePub = X25519.publicKey(eSec)
    private var eI = ByteArray(0)
    private var eR = ByteArray(0)
    private var kSend = ByteArray(0)
    private var kRecv = ByteArray(0)
    /** BLAKE3 derivation over eI and eR — the source of the out-of-band
     *  verification string. Both sides must display it byte-for-byte alike. */
    var binding: ByteArray = ByteArray(0)
        private set
    private var sendCounter = 0L
    /**
     * Data counters start at 1 and must rise. Counter 0 under each key is used only by the
     * handshake frames, so data never reuses that nonce.
     */
    private var recvHighest = 0L

    /** The first frame — initiator side. */
    fun hello(): ByteArray {
        check(initiator && state == State.AWAIT_REPLY)
        eI = ePub
        return byteArrayOf(T_HELLO) + eI
    }

    /** Feed one received frame. A handshake frame advances state and may
     *  return the next ones; a data frame returns its payload. Anything
     *  malformed, unexpected or unverifiable kills the session — unlike a
     *  malformed bundle, the peer is real and we were talking. */
    fun receive(frame: ByteArray): Result {
        // Once dead, every further frame returns the shared dead result.
        if (state == State.DEAD || frame.isEmpty()) return die()
        try {
            when (frame[0]) {
                // A HELLO is 1 tag byte plus a 32-byte ephemeral key. Only a responder that has
                // not yet seen one accepts it.
                T_HELLO -> { if (initiator || state != State.AWAIT_HELLO || frame.size != 1 + 32) return die(); return onHello(frame) }
                // 112 bytes is a 96-byte sealed body (32-byte key plus 64-byte signature) plus 16
                // bytes of AEAD overhead.
                T_REPLY -> { if (!initiator || state != State.AWAIT_REPLY || frame.size != 1 + 32 + 112) return die(); return onReply(frame) }
                T_CONFIRM -> { if (initiator || state != State.AWAIT_CONFIRM || frame.size != 1 + 96 + 16) return die(); return onConfirm(frame) }
                T_DATA -> { if (state != State.OPEN) return die(); return onData(frame) }
                // Unknown tag: refuse and end the session.
                else -> return die()
            }
        } catch (e: WireException) {
            return die()
        }
    }

    /** Seal a payload for sending on an open session. Throws at any other
     *  state — a usage error (do not send data mid-handshake), not input. */
    fun seal(payload: ByteArray): ByteArray {
        check(state == State.OPEN)
        // The counter is incremented before sealing, so the first data frame carries counter 1.
        sendCounter += 1
        // 2^62 - 1: the counter ceiling before a rekey is needed.
        check(sendCounter < 4611686018427387903L) { "rekey required" }
        // The frame is the tag, then a varint counter, then the ciphertext. The tag byte is also
        // the AAD.
        return Writer(payload.size + 32).u8(T_DATA.toInt())
            .varint(sendCounter).raw(Aead.seal(kSend, Aead.counterNonce(sendCounter), payload, AAD_DATA)).toByteArray()
    }

    // === replying side ==================================================

    private fun onHello(f: ByteArray): Result {
        // This repeats the checks in receive so the handler keeps its own preconditions.
        if (initiator || state != State.AWAIT_HELLO || f.size != 1 + 32) return die()
        eI = f.copyOfRange(1, 33); eR = ePub
        if (!deriveKeys()) return die()
        // The signature covers both ephemerals and the signer's own key. The responder signs under
        // DOM_R and the initiator under DOM_I, so one side's signature never verifies as the
        // other's.
        val sig = me.sign(DOM_R, eI + eR + me.pub.bytes)
        val msg = me.pub.bytes + sig
        val rest = Aead.seal(kSend, Aead.counterNonce(0), msg, byteArrayOf(T_REPLY))
        state = State.AWAIT_CONFIRM
        return Result(listOf(byteArrayOf(T_REPLY) + eR + rest), null)
    }

    private fun onConfirm(f: ByteArray): Result {
        if (initiator || state != State.AWAIT_CONFIRM || f.size != 1 + 96 + 16) return die()
        val plain = Aead.open(kRecv, Aead.counterNonce(0), f.copyOfRange(1, f.size), byteArrayOf(T_CONFIRM)) ?: return die()
        val pub = PubKey(plain.copyOfRange(0, 32))
        if (!pub.verify(DOM_I, eI + eR + pub.bytes, plain.copyOfRange(32, 96))) return die()
        // A handshake signed with our own identity key is refused.
        if (pub == me.pub) return die()
        peer = pub; state = State.OPEN
        return Result(emptyList(), null, opened = true)
    }

    // === initiating side ================================================

    private fun onReply(f: ByteArray): Result {
        if (!initiator || state != State.AWAIT_REPLY || f.size != 1 + 32 + 112) return die()
        eR = f.copyOfRange(1, 33)
        if (!deriveKeys()) return die()
        // Keys must be derived before this frame can be opened, because its body is sealed under
        // the key that eR helps produce.
        val plain = Aead.open(kRecv, Aead.counterNonce(0), f.copyOfRange(33, f.size), byteArrayOf(T_REPLY)) ?: return die()
        val pub = PubKey(plain.copyOfRange(0, 32))
        if (!pub.verify(DOM_R, eI + eR + pub.bytes, plain.copyOfRange(32, 96))) return die()
        if (pub == me.pub) return die()
        peer = pub
        val mySig = me.sign(DOM_I, eI + eR + me.pub.bytes)
        val msg = me.pub.bytes + mySig
        val rest = Aead.seal(kSend, Aead.counterNonce(0), msg, byteArrayOf(T_CONFIRM))
        state = State.OPEN
        return Result(listOf(byteArrayOf(T_CONFIRM) + rest), null, opened = true)
    }

    // === records ========================================================

    private fun onData(f: ByteArray): Result {
        if (state != State.OPEN) return die()
        val r = Reader(f, 1)
        val counter = r.varint()
        // Counters must rise strictly, but gaps are allowed. After 3, a 7 is accepted and a later
        // 5 kills the session.
        if (counter <= recvHighest) return die()       // replay or reorder
        val payload = Aead.open(kRecv, Aead.counterNonce(counter), r.fixed(r.remaining), AAD_DATA)
            ?: return die()                            // forgery, not refusal
        // The high-water mark moves only after the frame authenticates.
        recvHighest = counter
        return Result(emptyList(), payload)
    }

    private fun deriveKeys(): Boolean {
        // Each side combines its own secret with the other's ephemeral. A null result from the
        // agreement kills the session.
        val shared = X25519.agree(eSec, if (initiator) eR else eI) ?: return false
        // 64 bytes are split in two. The initiator sends with the first half, and the responder
        // receives with it.
        val keys = Blake3.derive(KDF, arrayOf(shared, eI, eR), 64)
        val (k1, k2) = keys.copyOfRange(0, 32) to keys.copyOfRange(32, 64)
        kSend = if (initiator) k1 else k2
        kRecv = if (initiator) k2 else k1
        // The binding depends only on eI and eR, in the same order on both sides, so both compute
        // identical bytes.
        binding = Blake3.derive(BINDING, arrayOf(eI, eR))
        return true
    }

    /**
     * DEAD is terminal, and no method moves a session out of it.
     */
    private fun die(): Result { state = State.DEAD; return Result.dead }

    companion object {
        // Frame tags. Open set: an unknown tag is a handshake refusal.
        const val T_HELLO: Byte = 0x01
        const val T_REPLY: Byte = 0x02
        const val T_CONFIRM: Byte = 0x03
        const val T_DATA: Byte = 0x10
        private const val KDF = "mivotro 2026-10 handshake v1"
        private const val DOM_R = "mivotro/hs/v1/r"
        private const val DOM_I = "mivotro/hs/v1/i"
        private const val BINDING = "mivotro 2026-10 session binding v1"
        private val AAD_DATA = byteArrayOf(T_DATA)

        /** Ephemeral keys are drawn from [rng], so it must be a CSPRNG. */
        fun initiator(me: Identity, rng: Rng) = Session(me, rng, initiator = true)
        fun responder(me: Identity, rng: Rng) = Session(me, rng, initiator = false)
    }
}
