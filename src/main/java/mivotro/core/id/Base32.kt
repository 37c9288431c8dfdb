package mivotro.core.id

import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Lowercase RFC 4648 Base32 encoding (a-z + 2-7, no padding).
 *
 * Used to render 32-byte keys as short ASCII. This is an *encoding*, not
 * cryptography: it has no error correction or checksum.
 */
object Base32 {
    private const val ALPHA = "abcdefghijklmnopqrstuvwxyz234567"

    fun encode(b: ByteArray): String {
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (by in b) {
            // Only the low `bits` bits of buffer are ever read, so high bits lost to Int overflow
            // do no harm.
            buffer = (buffer shl 8) or (by.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                sb.append(ALPHA[(buffer shr (bits - 5)) and 0x1F])
                bits -= 5
            }
        }
        if (bits > 0) {
            // The last partial group is zero-filled on the right: 32 bytes are 256 bits, giving 51
            // full characters plus one padded character, 52 in all.
            sb.append(ALPHA[(buffer shl (5 - bits)) and 0x1F])
        }
        return sb.toString()
    }

    /** Returns null on invalid input rather than throwing. */
    fun decode(s: String): ByteArray? {
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in s.lowercase(Locale.ROOT)) {
            val v = ALPHA.indexOf(c)
            // Any character outside ALPHA, including '=' padding, rejects the whole string.
            if (v < 0) return null
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                out.write((buffer shr (bits - 8)) and 0xFF)
                bits -= 8
            }
        }
        // Leftover bits must be zero padding from encode().
        if (bits >= 5 || (buffer and ((1 shl bits) - 1)) != 0) return null
        return out.toByteArray()
    }
}
