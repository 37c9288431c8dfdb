package mivotro.core.id

/**
 * Value type for a 32-byte value (used for both [Hash] and [PubKey]).
 * [PubKey.encode] renders it as Base32; [hex] renders it as bare hex.
 */
open class Bytes32(val bytes: ByteArray) : Comparable<Bytes32> {
    init {
        require(bytes.size == 32) { "expected 32 bytes, got ${bytes.size}" }
    }

    /**
     * The runtime class must match, so a Hash and a PubKey with equal bytes are unequal even
     * though their hash codes match.
     */
    override fun equals(other: Any?): Boolean =
        other is Bytes32 && other::class == this::class && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun compareTo(other: Bytes32): Int {
        for (i in 0 until 32) {
            // Bytes compare unsigned, so 0xFF sorts after 0x01.
            val d = (bytes[i].toInt() and 0xFF) - (other.bytes[i].toInt() and 0xFF)
            if (d != 0) return d
        }
        return 0
    }

    fun hex(): String = bytes.joinToString("") { "%02x".format(it) }

    /** First 8 hex chars, as a short local alias. */
    fun short(): String = hex().take(8)

    override fun toString(): String = short()
}
