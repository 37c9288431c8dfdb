package mivotro.core.crypto

import org.bouncycastle.crypto.digests.Blake3Digest
import org.bouncycastle.crypto.params.Blake3Parameters

/** BLAKE3: 32-byte default output, keyed mode (32-byte key) and derive_key
 *  mode (context string). */
object Blake3 {
    const val LEN = 32

    /** Plain BLAKE3 over the concatenation of the parts. */
    fun hash(parts: Array<ByteArray>, outLen: Int = LEN): ByteArray {
        // The digest size is given in bits, so outLen 64 becomes 512.
        val d = Blake3Digest(outLen * 8)
        for (p in parts) d.update(p, 0, p.size)
        return ByteArray(outLen).also { d.doFinal(it, 0, outLen) }
    }

    /** Keyed BLAKE3; key must be 32 bytes. */
    fun keyed(key: ByteArray, parts: Array<ByteArray>, outLen: Int = LEN): ByteArray {
        require(key.size == 32) { "BLAKE3 key must be 32 bytes" }
        val d = Blake3Digest(outLen * 8)
        // Keyed mode has to be set by init before any update, or the parts are hashed unkeyed.
        d.init(Blake3Parameters.key(key))
        for (p in parts) d.update(p, 0, p.size)
        return ByteArray(outLen).also { d.doFinal(it, 0, outLen) }
    }

    /** BLAKE3 derive_key mode: context string + key material → subkey. */
    fun derive(context: String, material: Array<ByteArray>, outLen: Int = LEN): ByteArray {
        val d = Blake3Digest(outLen * 8)
        // Context is fed as UTF-8 without a NUL terminator.
        d.init(Blake3Parameters.context(context.toByteArray(Charsets.UTF_8)))
        for (p in material) d.update(p, 0, p.size)
        return ByteArray(outLen).also { d.doFinal(it, 0, outLen) }
    }

    @JvmName("hashV") fun hash(vararg parts: ByteArray, outLen: Int = LEN): ByteArray = hash(arrayOf(*parts), outLen)
    @JvmName("keyedV") fun keyed(key: ByteArray, vararg parts: ByteArray, outLen: Int = LEN): ByteArray = keyed(key, arrayOf(*parts), outLen)
    @JvmName("deriveV") fun derive(context: String, vararg material: ByteArray, outLen: Int = LEN): ByteArray = derive(context, arrayOf(*material), outLen)

    /** Streaming plain BLAKE3 with 32-byte output. */
    class Stream {
        private val d = Blake3Digest(LEN * 8)
        fun update(b: ByteArray, off: Int = 0, len: Int = b.size) = d.update(b, off, len)
        fun digest(): ByteArray = ByteArray(LEN).also { d.doFinal(it, 0, LEN) }
    }
}
