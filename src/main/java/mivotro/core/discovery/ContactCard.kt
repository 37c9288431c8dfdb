package mivotro.core.discovery

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.ctEquals
import mivotro.core.id.Base32
import mivotro.core.id.PubKey

/**
 * The contact card: identity key plus the pair's shared discovery key and
 * a petname, in one string token.
 *
 * Integrity is a 5-byte BLAKE3 checksum of the body; it catches
 * transcription errors, not deliberate tampering.
 */
class ContactCard(
  val key: PubKey,
  val discoveryKey: ByteArray,
  val petname: String
) {
  /** `mivotro:1:<key>:<discoveryKey>:<petname>:<checksum>`, all binary parts in Base32. */
  fun encode(): String {
    // The petname filter drops ':' and caps the petname at 32 characters, so decode's split always
    // sees 6 parts.
    val body = "mivotro:1:" +
      Base32.encode(key.bytes) + ":" +
      Base32.encode(discoveryKey) + ":" +
      petname.filter { it.isLetterOrDigit() || it == '-' }.take(32)
    val checksum = Base32.encode(Blake3.hash(arrayOf(body.toByteArray()), 5))
    return "$body:$checksum"
  }

  companion object {
    /** Parse a card; fails closed (null) on any structural or checksum issue. */
    fun decode(s: String): ContactCard? {
      val parts = s.trim().split(":")
      if (parts.size != 6 || parts[0] != "mivotro" || parts[1] != "1") return null
      // Rebuilds exactly the string that encode hashed, so the checksum covers the petname as
      // well.
      val body = parts.take(5).joinToString(":")
      val checksum = Base32.decode(parts[5]) ?: return null
      // The checksum is verified before either key is decoded.
      if (!checksum.ctEquals(Blake3.hash(arrayOf(body.toByteArray()), 5))) return null
      val id = Base32.decode(parts[2])?.takeIf { it.size == 32 } ?: return null
      val dkey = Base32.decode(parts[3])?.takeIf { it.size == 32 } ?: return null
      // The petname is taken as it appears in the string and is not filtered again here.
      return ContactCard(PubKey(id), dkey, parts[4])
    }
  }
}
