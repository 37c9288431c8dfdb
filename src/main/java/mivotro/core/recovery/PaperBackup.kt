package mivotro.core.recovery

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.ctEquals
import mivotro.core.id.Base32

/**
 * `mivotro1-` + base32(key) in 5-char groups + 8 base32 chars of
 * blake3(domain‖key)[0..5]: a transcription typo fails instead of
 * recovering the wrong identity.
 */
object PaperBackup {
  private const val PREFIX = "mivotro1"

  fun encode(root: ByteArray): String {
    require(root.size == 32)
    val body = Base32.encode(root).chunked(5).joinToString("-")
    val check = Blake3.hash("mivotro paper".encodeToByteArray(), root, outLen = 5)
    return "$PREFIX-$body-${Base32.encode(check)}"
  }

  /** Case-insensitive; characters other than letters and digits are ignored. */
  fun decode(s: String): ByteArray? {
    // Dashes are stripped too, so the prefix is matched as "mivotro1" and group breaks may fall
    // anywhere.
    val body = s.lowercase().filter { it.isLetterOrDigit() }
    if (!body.startsWith(PREFIX)) return null
    val rest = body.removePrefix(PREFIX)
    if (rest.length != 60) return null // 52 key + 8 checksum
    // 32 bytes is 256 bits, which needs 52 five-bit chars. The 5-byte check is exactly 40 bits, or
    // 8 chars.
    val key = Base32.decode(rest.substring(0, 52)) ?: return null
    val check = Base32.decode(rest.substring(52)) ?: return null
    if (key.size != 32) return null
    val expected = Blake3.hash("mivotro paper".encodeToByteArray(), key, outLen = 5)
    // A random typo passes with odds of about 2⁻⁴⁰.
    if (!check.ctEquals(expected)) return null
    return key
  }
}
