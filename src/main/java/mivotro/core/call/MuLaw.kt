package mivotro.core.call

/**
 * G.711 μ-law: one byte per PCM16 sample, table-free.
 */
object MuLaw {
    private const val BIAS = 0x84      // 132
    private const val CLIP = 32635

    /** One PCM16 sample to one μ-law byte. */
    fun encode(sample: Int): Byte {
        val sign: Int
        var s = sample
        if (s < 0) { sign = 0x80; s = -s } else sign = 0
        if (s > CLIP) s = CLIP
        // The bias keeps the leading bit at 7 or above, and 32635 + 132 = 32767 still fits in 15
        // bits.
        s += BIAS

        var exp = 7
        var mask = 0x4000
        while (exp > 0 && (s and mask) == 0) { exp--; mask = mask shr 1 }
        val mant = (s shr (exp + 3)) and 0x0F
        // Bits are inverted on the wire, so silence (0) encodes to 0xFF.
        return (sign or (exp shl 4) or mant).inv().toByte()
    }

    /** One μ-law byte to one PCM16 sample. */
    fun decode(b: Byte): Short {
        val v = b.toInt().inv()
        val mant = v and 0x0F
        val exp = (v shr 4) and 0x07
        // shl binds looser than +, so 0xFF decodes to (0 + 132) shl 0 - 132 = 0.
        val mag = ((mant shl 3) + BIAS shl exp) - BIAS
        return (if (v and 0x80 != 0) -mag else mag).toShort()
    }

    fun encode(pcm: ShortArray) = ByteArray(pcm.size) { encode(pcm[it].toInt()) }

    fun decode(b: ByteArray) = ShortArray(b.size) { decode(b[it]) }
}
