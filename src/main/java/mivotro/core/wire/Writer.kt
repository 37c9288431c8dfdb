/*
 * Appends fields into a growable byte array, and every write method returns the same Writer so
 * calls can be chained. `ensure` doubles the capacity until the next write fits, and `toByteArray`
 * returns a copy trimmed to the bytes written. Varints carry 7 bits per byte, lowest group first,
 * with the high bit meaning more bytes follow. `bytes` and `string` put a varint length in front
 * of the payload, which is the layout `Reader.bytes` and `Reader.string` expect.
 */
package mivotro.core.wire

/** Growable little-endian writer. */
class Writer(initial: Int = 64) {
    private var buf = ByteArray(initial)
    private var len = 0

    private fun ensure(n: Int) {
        if (len + n > buf.size) {
            var cap = buf.size
            // An empty buffer has to start from 1 or doubling never grows it.
            while (cap < len + n) cap = maxOf(cap * 2, 1)
            buf = buf.copyOf(cap)
        }
    }

    fun u8(v: Int): Writer { require(v in 0..255); ensure(1); buf[len++] = v.toByte(); return this }

    fun varint(v: Long): Writer {
        require(v >= 0) { "varint must be non-negative" }
        // A non-negative Long needs at most 9 groups of 7 bits, so reserving 10 bytes always
        // covers the loop below.
        ensure(10)
        var x = v
        // For v = 300 the loop writes 0xAC (44 with the continuation bit) and leaves x = 2, and
        // the final byte written is 0x02.
        while (x and 0x7F.inv().toLong() != 0L) {
            buf[len++] = ((x and 0x7F) or 0x80).toByte()
            x = x ushr 7
        }
        buf[len++] = x.toByte()
        return this
    }

    /**
     * A negative Int stays negative when widened, so the `require` in the Long overload rejects
     * it.
     */
    fun varint(v: Int): Writer = varint(v.toLong())

    fun fixed(b: ByteArray, n: Int): Writer {
        require(b.size == n) { "expected $n bytes, got ${b.size}" }
        ensure(n); System.arraycopy(b, 0, buf, len, n); len += n; return this
    }

    fun bytes(b: ByteArray, max: Int): Writer {
        require(b.size <= max) { "field too long: ${b.size} > $max" }
        varint(b.size.toLong())
        ensure(b.size); System.arraycopy(b, 0, buf, len, b.size); len += b.size
        return this
    }

    fun string(s: String, maxBytes: Int): Writer = bytes(s.toByteArray(Charsets.UTF_8), maxBytes)

    fun bool(v: Boolean): Writer = u8(if (v) 1 else 0)

    /**
     * Unlike `bytes`, this writes no length prefix, so the reader has to know the size some other
     * way.
     */
    fun raw(b: ByteArray): Writer { ensure(b.size); System.arraycopy(b, 0, buf, len, b.size); len += b.size; return this }

    fun toByteArray(): ByteArray = buf.copyOf(len)
}
