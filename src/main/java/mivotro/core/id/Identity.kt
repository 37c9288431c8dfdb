package mivotro.core.id

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.Ed25519
import mivotro.core.crypto.Rng
import mivotro.core.crypto.SystemRng
import mivotro.core.crypto.X25519

/**
 * A node's long-term identity: one Ed25519 key (for signing) and an X25519
 * key (for key agreement), both derived from a single 32-byte root by
 * [Blake3.derive]. The root can be exported with [exportRoot].
 */
class Identity private constructor(private val root: ByteArray) {
    /**
     * The two distinct contexts give independent keys from one root. Changing either string
     * changes every derived key and pub for existing roots.
     */
    private val edSeed: ByteArray = Blake3.derive("mivotro 2026-10 identity ed25519", root)
    private val xSecret: ByteArray = Blake3.derive("mivotro 2026-10 identity x25519", root)

    val pub: PubKey = PubKey(Ed25519.publicKey(edSeed))
    val xPub: ByteArray = X25519.publicKey(xSecret)

    fun sign(domain: String, msg: ByteArray): ByteArray = Ed25519.sign(edSeed, domain, msg)

    /** ECDH with a peer's X25519 public key, using this identity's secret. */
    fun xAgree(peerXPub: ByteArray): ByteArray? = X25519.agree(xSecret, peerXPub)

    /**
     * This returns a copy, so callers cannot alter the stored secret.
     */
    fun xSecretForOpen(): ByteArray = xSecret.copyOf()

    fun exportRoot(): ByteArray = root.copyOf()

    companion object {
        fun generate(rng: Rng = SystemRng): Identity = Identity(rng.nextBytes(32))

        fun fromRoot(root: ByteArray): Identity {
            require(root.size == 32)
            // Copying keeps later writes to the caller's array from changing this identity.
            return Identity(root.copyOf())
        }
    }
}

fun verify(pub: PubKey, domain: String, msg: ByteArray, sig: ByteArray): Boolean =
    Ed25519.verify(pub.bytes, domain, msg, sig)
