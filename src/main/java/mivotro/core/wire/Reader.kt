package mivotro.core.wire

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/**
 * Bounded little-endian readers. Every read is bounds-checked against the
 * buffer and throws [WireException] on malformed input — a hostile peer can send
 * anything, so no index is trusted.
 */
class Reader(private val buf: ByteArray, private var pos: Int = 0, private val end: Int = buf.size) {
    val remaining: Int get() = end - pos

    fun u8(): Int {
        if (pos >= end) throw WireException("unexpected end (u8)")
        return buf[pos++].toInt() and 0xFF
    }

    /** LEB128 varint. Rejects overlong encodings and values exceeding [max]. */
    fun varint(max: Long = Long.MAX_VALUE): Long {
        var result = 0L
        var shift = 0
        repeat(10) { i ->
            val b = u8()
            // At the tenth byte the shift is 63, so only bit 0 still fits; any higher value,
            // including a continuation bit, would lose bits.
            if (i == 9 && b > 1) throw WireException("varint overflow")
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) {
                // A zero final byte after the first adds nothing, e.g. 0x80 0x00 is a two-byte
                // zero, so only the shortest encoding is accepted.
                if (b == 0 && i > 0) throw WireException("non-minimal varint")
                // result < 0 catches bit 63, set by a tenth byte of 1.
                if (result < 0 || result > max) throw WireException("varint out of range: $result > $max")
                return result
            }
            shift += 7
        }
        throw WireException("varint too long")
    }

    fun varintInt(max: Int = Int.MAX_VALUE): Int = varint(max.toLong()).toInt()

    fun fixed(n: Int): ByteArray {
        if (n < 0 || n > remaining) throw WireException("unexpected end (fixed $n, have $remaining)")
        val out = buf.copyOfRange(pos, pos + n)
        pos += n
        return out
    }

    fun bytes(max: Int): ByteArray {
        val n = varintInt(max)
        return fixed(n)
    }

    fun string(maxBytes: Int): String {
        val raw = bytes(maxBytes)
        return try {
            val dec = Charsets.UTF_8.newDecoder()
            dec.decode(ByteBuffer.wrap(raw)).toString()
        } catch (e: CharacterCodingException) {
            throw WireException("invalid UTF-8")
        }
    }

    fun bool(): Boolean = when (u8()) {
        0 -> false
        1 -> true
        else -> throw WireException("invalid bool")
    }

    fun end() {
        if (pos != end) throw WireException("trailing bytes: ${end - pos}")
    }

    /**
     * A element count, rejected if it is impossibly large for the remaining
     * bytes given the minimum size of one element. This bounds allocation
     * against a hostile count.
     */
    fun count(max: Int, minElemBytes: Int = 1): Int {
        val n = varintInt(max)
        // Multiplied as Long so a large count cannot overflow Int. E.g. 4 elements of at least 32
        // bytes need 128, rejected with 100 left.
        if (minElemBytes > 0 && n.toLong() * minElemBytes > remaining) {
            throw WireException("count $n exceeds remaining bytes")
        }
        return n
    }
}
