package mivotro.core.id

/**
 * An Ed25519 public key. Rendered as `k` + Base32(key).
 */
class PubKey(bytes: ByteArray) : Bytes32(bytes) {
    fun verify(domain: String, msg: ByteArray, sig: ByteArray): Boolean = mivotro.core.id.verify(this, domain, msg, sig)
    fun encode(): String = "k" + Base32.encode(bytes)

    override fun toString(): String = encode().take(12)

    companion object {
        /** Returns null on malformed input rather than throwing. */
        fun decode(s: String): PubKey? {
            // The prefix check is case-sensitive, although the Base32 part also accepts uppercase.
            if (!s.startsWith("k")) return null
            val b = Base32.decode(s.substring(1)) ?: return null
            // A clean decode of the wrong length is rejected; only 52 characters give 32 bytes.
            return if (b.size == 32) PubKey(b) else null
        }
    }
}
