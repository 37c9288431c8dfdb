package mivotro.core.crypto

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * X25519 Diffie-Hellman.
 */
object X25519 {
  const val LEN = 32

  /** Public key for a 32-byte private key ([secret]). */
  fun publicKey(secret: ByteArray): ByteArray {
    require(secret.size == LEN)
    // Offset 0 reads the key from the start of secret, and the size check makes that the whole
    // array.
    return X25519PrivateKeyParameters(secret, 0).generatePublicKey().encoded
  }

  /**
   * Shared secret of [secret] with [peerPub], or null if either key has the
   * wrong length or the result is all-zero (a low-order peer key).
   */
  fun agree(secret: ByteArray, peerPub: ByteArray): ByteArray? {
    // Unlike publicKey, wrong lengths give null here instead of throwing, so callers handle a
    // single failure path.
    if (secret.size != LEN) return null
    if (peerPub.size != LEN) return null
    val agreement = X25519Agreement()
    agreement.init(X25519PrivateKeyParameters(secret, 0))
    // calculateAgreement writes into this buffer at offset 0, so it must hold LEN bytes.
    val shared = ByteArray(LEN)
    // A failed agreement is treated the same as an all-zero result.
    try {
      agreement.calculateAgreement(X25519PublicKeyParameters(peerPub, 0), shared, 0)
    } catch (_: IllegalStateException) {
      return null
    }
    // Reject an all-zero shared secret.
    if (shared.all { it == 0.toByte() }) return null
    return shared
  }
}
