/*
 * Signs and verifies Ed25519 messages from a 32-byte seed, prefixing each message with an encoded
 * domain label. Signing and verifying feed the same domainBytes prefix before the message, so a
 * signature is checked over the same labelled bytes it was made over. Verification returns false
 * rather than throwing on bad sizes or rejected inputs.
 */
package mivotro.core.crypto

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Ed25519: sign/verify with a domain separator prepended to the signed message. */
object Ed25519 {
    const val SEED = 32
    const val PUB = 32
    const val SIG = 64

    fun publicKey(seed: ByteArray): ByteArray {
        require(seed.size == SEED)
        return Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
    }

    fun sign(seed: ByteArray, domain: String, msg: ByteArray): ByteArray {
        val s = Ed25519Signer()
        s.init(true, Ed25519PrivateKeyParameters(seed, 0))
        val d = domainBytes(domain)
        s.update(d, 0, d.size)
        s.update(msg, 0, msg.size)
        return s.generateSignature()
    }

    fun verify(pub: ByteArray, domain: String, msg: ByteArray, sig: ByteArray): Boolean {
        // Size checks come first so malformed keys or signatures return false before any parsing.
        if (pub.size != PUB || sig.size != SIG) return false
        return try {
            val v = Ed25519Signer()
            v.init(false, Ed25519PublicKeyParameters(pub, 0))
            val d = domainBytes(domain)
            v.update(d, 0, d.size)
            v.update(msg, 0, msg.size)
            v.verifySignature(sig)
        } catch (e: IllegalArgumentException) {
            false // invalid key or domain — fail closed
        }
    }

    /** The separator is prepended as `length byte || UTF-8 string` (1..255
     *  bytes). No NUL terminator here. */
    private fun domainBytes(domain: String): ByteArray {
        val ascii = domain.toByteArray(Charsets.UTF_8)
        // The length must fit in the single prefix byte, and an empty domain is rejected.
        require(ascii.size in 1..255)
        return byteArrayOf(ascii.size.toByte()) + ascii
    }
}
