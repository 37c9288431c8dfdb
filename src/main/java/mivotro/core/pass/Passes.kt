package mivotro.core.pass

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.Ed25519
import mivotro.core.id.Base32
import mivotro.core.id.PubKey

/**
 * kp1 pass verifier.
 */
object Passes {

    /** The default verification key. */
    val KEY: ByteArray =
        "ca14e97b314932e06dc778af71dac63f99b5663c48f0af652a225cc3dc581a1a".hex()

    /** Verification keys by code prefix. */
    val KEYS: Map<String, ByteArray> = mapOf(
        "kp1" to KEY,
    )

    const val PREFIX = "kp1"
    const val ORGANISER = 1
    const val HUSTLE_PRO = 2
    const val DOMAIN = "mivotro pass v1"
    /**
     * 1 + 4 + 6 + 64 = 75 bytes. The pass id is not carried in the payload.
     */
    private const val PAYLOAD = 75 // 1 kind + 4 expiry + 6 serial + 64 sig

    /** blake3 of the holder domain and the public key, truncated to 10 bytes. */
    fun passIdBytes(k: PubKey): ByteArray =
        Blake3.hash(arrayOf("mivotro pass holder".toByteArray(Charsets.UTF_8), k.bytes), 10)

    /** Readable pass id: base32 in groups of four plus a check character. */
    fun passId(k: PubKey): String {
        val core = Base32.encode(passIdBytes(k)).uppercase()
        return core.chunked(4).joinToString(" ") + " " + checkChar(core)
    }

    fun checkChar(body: String): Char {
        var sum = 0
        for ((i, c) in body.reversed().withIndex()) {
            val p = ALPHA.indexOf(c) * (if (i % 2 == 0) 2 else 1)
            sum += p / 32 + p % 32
        }
        // This is a Luhn-style digit over base 32. Every other character from the right is doubled
        // and its base-32 digits are summed. For example, "AB" gives B=1 doubled to 2 plus A=0, so
        // the sum is 2 and the check is ALPHA[30] = '6'.
        return ALPHA[(32 - sum % 32) % 32]
    }

    /**
The issuer signs kind, expiry day and serial against the holder's 10-octet
pass id. A pass for one person cannot be lifted onto another person's pass
id, and it cannot be redated or renumbered.
     */
    fun message(kind: Int, passId: ByteArray, expiryDay: Long, serial: ByteArray): ByteArray {
        // kind is cut to its low byte, and expiryDay must fit in an unsigned 32-bit value.
        require(passId.size == 10 && serial.size == 6 && expiryDay in 0..0xFFFFFFFFL)
        return byteArrayOf(kind.toByte()) + passId + u32(expiryDay) + serial
    }

    fun issue(seed: ByteArray, kind: Int, holder: PubKey, expiryDay: Long, serial: ByteArray): String {
        val sig = Ed25519.sign(seed, DOMAIN, message(kind, passIdBytes(holder), expiryDay, serial))
        val payload = byteArrayOf(kind.toByte()) + u32(expiryDay) + serial + sig
        return PREFIX + Base32.encode(payload)
    }

    class Pass(val kind: Int, val expiryDay: Long, val serial: String) {
        /**
         * The expiry day itself still counts as active.
         */
        fun activeOn(day: Long) = day <= expiryDay
    }

    /**
Parses and verifies a pass against me. The key is either given explicitly
or looked up in KEYS by the code's prefix.
     */
    fun read(code: String, me: PubKey, key: ByteArray? = null): Pass? {
        // The length is capped before any trimming or decoding work.
        if (code.length > 400) return null
        // When a "c=" parameter is present, only the text after it is read. Spaces and dashes are
        // dropped, so grouped codes parse.
        val body = code.trim().let { it.substringAfter("c=", "").ifEmpty { null } ?: it }
            .filter { !it.isWhitespace() && it != '-' }.lowercase()
        if (body.length > 200 || body.length < 3) return null
        val prefix = body.substring(0, 3)
        val pk = key ?: KEYS[prefix] ?: return null
        // an explicit key is only accepted for codes with the kp1 prefix
        if (prefix != PREFIX && key != null) return null
        val p = Base32.decode(body.substring(3)) ?: return null
        if (p.size != PAYLOAD) return null
        val kind = p[0].toInt() and 0xFF
        if (kind != ORGANISER && kind != HUSTLE_PRO) return null
        // The expiry is read as a big-endian u32, matching u32().
        val expiry = (p[1].toLong() and 0xFF shl 24) or (p[2].toLong() and 0xFF shl 16) or
                (p[3].toLong() and 0xFF shl 8) or (p[4].toLong() and 0xFF)
        val serial = p.copyOfRange(5, 11)
        val sig = p.copyOfRange(11, 75)
        // The pass id is recomputed from me, so a code verifies only for the holder it was issued
        // to.
        if (!Ed25519.verify(pk, DOMAIN, message(kind, passIdBytes(me), expiry, serial), sig)) return null
        return Pass(kind, expiry, serial.joinToString("") { "%02x".format(it.toInt() and 0xff) })
    }

    private fun u32(v: Long): ByteArray = byteArrayOf(
        (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte(),
    )
    private const val ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private fun String.hex(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
