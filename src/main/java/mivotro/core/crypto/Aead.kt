package mivotro.core.crypto

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * AEAD: ChaCha20-Poly1305 (key 32, nonce 12, tag 16). AAD is supplied by the
 * caller. [open] returns null on authentication failure.
 */
object Aead {
    const val KEY = 32
    const val NONCE = 12
    const val TAG = 16

    fun seal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        require(key.size == KEY && nonce.size == NONCE)
        val c = ChaCha20Poly1305()
        // The 128 here is the tag length in bits, which matches TAG = 16 bytes.
        c.init(true, AEADParameters(KeyParameter(key), 128, nonce, aad))
        // For encryption the output size is the plaintext plus the 16-byte tag, so a 10-byte
        // plaintext gives 26 bytes.
        val out = ByteArray(c.getOutputSize(plaintext.size))
        val len = c.processBytes(plaintext, 0, plaintext.size, out, 0)
        c.doFinal(out, len)
        return out
    }

    /** Returns plaintext, or null if authentication fails (bad tag/key/AAD). */
    fun open(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray? {
        // A ciphertext shorter than the tag cannot be authentic. Returning null here keeps the
        // null-on-failure contract instead of letting the cipher throw.
        if (key.size != KEY || nonce.size != NONCE || ciphertext.size < TAG) return null
        val c = ChaCha20Poly1305()
        c.init(false, AEADParameters(KeyParameter(key), 128, nonce, aad))
        // For decryption the output size is the ciphertext minus the 16-byte tag.
        val out = ByteArray(c.getOutputSize(ciphertext.size))
        return try {
            val len = c.processBytes(ciphertext, 0, ciphertext.size, out, 0)
            c.doFinal(out, len)
            out
        } catch (e: InvalidCipherTextException) {
            null
        }
    }

    /** Nonce for a counter: 4 zero bytes followed by the counter as big-endian 64-bit. */
    fun counterNonce(counter: Int): ByteArray = counterNonce(counter.toLong())
    fun counterNonce(counter: Long): ByteArray = ByteArray(NONCE).also { n ->
        for (i in 0 until 8) n[4 + i] = (counter ushr (8 * (7 - i))).toByte()
    }
}
