/*
 * Seals a photo into encrypted chunks with a fresh key and checks that the chunks open back to the
 * same bytes only in their original order.
 */
package mivotro.core.media

import mivotro.core.crypto.SystemRng
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MediaTest {
    private val photo = ByteArray(Media.CHUNK_PLAIN * 2 + 10) { (it * 31).toByte() }

    @Test fun sealedMediaOpensWithItsKey() {
        val s = Media.seal(photo, SystemRng)
        // Two full CHUNK_PLAIN chunks plus 10 bytes make three chunks, the last one partial.
        assertEquals(3, s.chunks.size)
        assertArrayEquals(photo, Media.open(s.key, s.chunks))
    }

    @Test fun chunksOutOfOrderDoNotOpen() {
        val s = Media.seal(photo, SystemRng)
        assertNull(Media.open(s.key, listOf(s.chunks[1], s.chunks[0], s.chunks[2])))
    }
}
