package mivotro.shell

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/** Up to [max] bytes of [ch] at [offset], never past [size]; empty only at the end. */
fun readAt(ch: FileChannel, size: Long, offset: Long, max: Int): ByteArray {
    val want = minOf(max.toLong(), size - offset).toInt()
    if (want <= 0) return ByteArray(0)
    val buf = ByteBuffer.allocate(want)
    while (buf.hasRemaining() && ch.read(buf, offset + buf.position()) >= 0) {}
    return buf.array().copyOf(buf.position())
}
