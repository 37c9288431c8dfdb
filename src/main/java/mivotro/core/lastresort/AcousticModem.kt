package mivotro.core.lastresort

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.ctEquals
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Last-resort audio modem: a minimal 2-FSK tone modem over the device
 * microphone/speaker.
 *
 * 100 bps — tiny on purpose, NOT a data channel. Useful only for short
 * handshake-sized or tiny receipt exchanges; never large transfers.
 *
 * Frame: preamble(16 bits alternating) + sync 0x7E + len + payload + blake3-4 tag.
 * The tag catches any corruption; the demodulator scans for this structure.
 */
object AcousticModem {
    /**
     * At 100 bps each bit is 160 samples; a 2-byte payload makes 80 bits (16+8+8+16+32), or 12,800
     * samples, which is 0.8 s.
     */
    const val RATE = 16_000          // Hz
    const val BAUD = 100             // bits/sec
    private const val SPS = RATE / BAUD   // samples per bit
    /**
     * With 160-sample windows the Goertzel bins are 100 Hz apart, so 2400 and 1800 Hz fall exactly
     * on bins 24 and 18.
     */
    private const val MARK = 2400.0  // "1"
    private const val SPACE = 1800.0 // "0"
    const val MAX_PAYLOAD = 64

    fun modulate(payload: ByteArray): FloatArray {
        require(payload.size <= MAX_PAYLOAD)
        val bits = ArrayList<Int>()
        // The preamble alternates 0,1,0,1... for 16 bits; the demodulator never reads these bits
        // and starts decoding at bit 16.
        repeat(16) { bits.add(it and 1) } // preamble
        // Bits go most significant first; byteAt reassembles in the same order.
        fun addByte(b: Int) { for (i in 7 downTo 0) bits.add((b shr i) and 1) }
        addByte(0x7E)                      // sync
        addByte(payload.size)
        for (b in payload) addByte(b.toInt() and 0xFF)
        // The tag covers only the payload bytes. A wrong length still fails, because the payload
        // then hashes differently.
        for (b in Blake3.hash(arrayOf(payload), 4)) addByte(b.toInt() and 0xFF)

        val out = FloatArray(bits.size * SPS)
        // Phase carries across bit boundaries, so tone switches leave no discontinuities that
        // would spread energy into the other bin.
        var phase = 0.0
        for ((i, bit) in bits.withIndex()) {
            val freq = if (bit == 1) MARK else SPACE
            for (s in 0 until SPS) {
                // Amplitude 0.6 leaves headroom below full scale.
                out[i * SPS + s] = (sin(phase) * 0.6).toFloat()
                phase += 2.0 * PI * freq / RATE
            }
        }
        return out
    }

    /** Goertzel magnitude of [freq] over a block — cheap single-bin DFT. */
    private fun goertzel(x: FloatArray, start: Int, n: Int, freq: Double): Double {
        val k = 2.0 * cos(2.0 * PI * freq / RATE)
        var s1 = 0.0; var s2 = 0.0
        for (i in start until start + n) {
            val s0 = x[i] + k * s1 - s2
            s2 = s1; s1 = s0
        }
        // This is squared magnitude. Callers only compare the two bins, so no square root is
        // needed.
        return s1 * s1 + s2 * s2 - k * s1 * s2
    }

    /**
     * Find and decode one frame in [audio] (captured samples). Scans for the
     * preamble+sync, reads len, verifies the tag. Returns payload or null.
     */
    fun demodulate(audio: FloatArray): ByteArray? {
        // Slide by an eighth of a bit for clock alignment; first window with a good tag wins.
        var off = 0
        val minLen = 40 * SPS
        // Windows shorter than 40 bits are not tried. tryAt also returns null once any bit would
        // run past the end.
        while (off + minLen <= audio.size) {
            tryAt(audio, off)?.let { return it }
            // A step of 20 samples (SPS / 8) bounds the misalignment to an eighth of a bit.
            off += SPS / 8
        }
        return null
    }

    private fun bitAt(audio: FloatArray, bitIndex: Int, base: Int): Int? {
        val s = base + bitIndex * SPS
        if (s + SPS > audio.size) return null
        val m = goertzel(audio, s, SPS, MARK)
        val sp = goertzel(audio, s, SPS, SPACE)
        return if (m > sp) 1 else 0
    }

    private fun byteAt(audio: FloatArray, bitIndex: Int, base: Int): Int? {
        var v = 0
        for (i in 0 until 8) v = v shl 1 or (bitAt(audio, bitIndex + i, base) ?: return null)
        return v
    }

    /**
     * The layout matches modulate: sync at bit 16, length at 24, payload from 32, then the 4-byte
     * tag.
     */
    private fun tryAt(audio: FloatArray, base: Int): ByteArray? {
        val sync = byteAt(audio, 16, base) ?: return null
        if (sync != 0x7E) return null
        val len = byteAt(audio, 24, base) ?: return null
        // Rejecting long lengths here prevents reading far past a plausible frame.
        if (len > MAX_PAYLOAD) return null
        val payload = ByteArray(len) { (byteAt(audio, 32 + it * 8, base) ?: return null).toByte() }
        val tag = ByteArray(4) { (byteAt(audio, 32 + len * 8 + it * 8, base) ?: return null).toByte() }
        val expect = Blake3.hash(arrayOf(payload), 4)
        return if (ctEquals(tag, expect)) payload else null
    }
}
