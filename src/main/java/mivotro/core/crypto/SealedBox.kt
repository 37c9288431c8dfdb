package mivotro.core.crypto

/** Sealed box to an X25519 recipient key using a fresh ephemeral sender key
 *  per seal. Layout: esk_pub(32) || ChaCha20Poly1305(nonce=0, aad,
 *  K=BLAKE3-derive(CTX, ss||esk_pub||rpub)). */
object SealedBox {
    private const val CTX = "mivotro 2026-10 sealed-box v1"

    fun seal(recipientXPub: ByteArray, plaintext: ByteArray, rng: Rng, aad: ByteArray = ByteArray(0)): ByteArray {
        val esk = rng.nextBytes(32)
        val epk = X25519.publicKey(esk)
        val ss = X25519.agree(esk, recipientXPub)
            ?: throw IllegalArgumentException("invalid recipient key")
        val key = Blake3.derive(CTX, arrayOf(ss, epk, recipientXPub))
        // A fixed zero nonce depends on the key being unique for each seal. That uniqueness comes
        // from the new ephemeral key drawn from rng.
        return epk + Aead.seal(key, ByteArray(Aead.NONCE), plaintext, aad)
    }

    /** Null on any failure (truncated, wrong key, tampered). */
    fun open(recipientXSec: ByteArray, box: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray? {
        // A valid box has at least a 32-byte ephemeral public key plus a 16-byte tag, so 48 bytes.
        if (box.size < 32 + Aead.TAG) return null
        val epk = box.copyOfRange(0, 32)
        val recipientXPub = X25519.publicKey(recipientXSec)
        val ss = X25519.agree(recipientXSec, epk) ?: return null
        // The inputs must be in the same order as in seal (ss, epk, recipient public key), or the
        // keys differ and open returns null.
        val key = Blake3.derive(CTX, arrayOf(ss, epk, recipientXPub))
        return Aead.open(key, ByteArray(Aead.NONCE), box.copyOfRange(32, box.size), aad)
    }
}
