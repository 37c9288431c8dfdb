package mivotro.core.media

import java.io.ByteArrayOutputStream
import mivotro.core.crypto.Aead
import mivotro.core.crypto.Rng

/**
 * Chunked sealing for media up to 3071 KB. Each ~48 KiB chunk is sealed separately with a
 * counter nonce; AAD binds the profile only, so chunks must be decrypted in order.
 */
object Media {
    const val CHUNK_PLAIN = 49136
    const val MAX_CHUNKS = 64
    const val MAX_BYTES = CHUNK_PLAIN.toLong() * MAX_CHUNKS

    private val AAD = "mivotro/media/v1".toByteArray()

    class Sealed(val key: ByteArray, val chunks: List<ByteArray>)

    fun seal(data: ByteArray, rng: Rng): Sealed {
        require(data.isNotEmpty() && data.size <= MAX_BYTES) { "media must be 1 byte to ${MAX_BYTES / 1024} KB" }
        val key = rng.nextBytes(32)
        val chunks = (data.indices step CHUNK_PLAIN).mapIndexed { i, off ->
            Aead.seal(key, Aead.counterNonce(i), data.copyOfRange(off, minOf(data.size, off + CHUNK_PLAIN)), AAD)
        }
        return Sealed(key, chunks)
    }

    fun open(key: ByteArray, chunks: List<ByteArray>): ByteArray? {
        if (key.size != 32 || chunks.isEmpty() || chunks.size > MAX_CHUNKS) return null
        val out = ByteArrayOutputStream(chunks.sumOf { it.size })
        chunks.forEachIndexed { i, c ->
            out.write(Aead.open(key, Aead.counterNonce(i), c, AAD) ?: return null)
        }
        return out.toByteArray()
    }
}
