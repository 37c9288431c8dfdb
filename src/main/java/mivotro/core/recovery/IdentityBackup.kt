package mivotro.core.recovery

import java.util.Arrays
import mivotro.core.crypto.Aead
import mivotro.core.crypto.Blake3
import mivotro.core.crypto.PasswordKdf
import mivotro.core.crypto.Rng
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * Encrypted identity backup: `magic(4) ‖ owner(32) ‖ salt(16) ‖ mem(varint) ‖
 * t(u8) ‖ nonce(12) ‖ AEAD(root) tag`. The header is the AEAD AAD, so
 * changing the stored memory/time cost fails authentication.
 *
 * Open performs a single password derivation, then verifies the opened root
 * re-derives to the embedded owner key; "wrong password" and "wrong backup"
 * both yield null. [owner] reads the owner key without any derivation.
 */
object IdentityBackup {
  private val MAGIC = "KBK1".encodeToByteArray()
  const val MIN_PASSWORD = 8

  fun create(
    root: ByteArray,
    owner: PubKey,
    password: String,
    rng: Rng,
    memKiB: Int = PasswordKdf.MEM_KIB,
    iterations: Int = PasswordKdf.ITERATIONS,
  ): ByteArray {
    // String.length counts UTF-16 units, so the minimum is in chars, not bytes.
    require(password.length >= MIN_PASSWORD)
    val salt = rng.nextBytes(PasswordKdf.SALT)
    val passwordKey = PasswordKdf.derive(password, salt, memKiB, iterations)
    try {
      return create(root, owner, passwordKey, salt, memKiB, iterations, rng)
    } finally {
      // The key is wiped even when the inner create throws on a bad argument.
      passwordKey.fill(0)
    }
  }

  /**
   * Backup creation from a pre-derived password key. Header: magic ‖ owner ‖
   * salt ‖ mem ‖ t ‖ nonce; AAD = header; sealed = root + 16B tag.
   */
  fun create(
    root: ByteArray,
    owner: PubKey,
    passwordKey: ByteArray,
    salt: ByteArray,
    memKiB: Int,
    iterations: Int,
    rng: Rng,
  ): ByteArray {
    require(root.size == 32 && passwordKey.size == 32)
    require(salt.size == PasswordKdf.SALT)
    require(PasswordKdf.paramsOk(memKiB, iterations))
    val nonce = rng.nextBytes(Aead.NONCE)
    val head =
      Writer()
        .fixed(MAGIC, 4)
        .fixed(owner.bytes, 32)
        .fixed(salt, PasswordKdf.SALT)
        .varint(memKiB.toLong())
        .u8(iterations)
        .fixed(nonce, Aead.NONCE)
        .toByteArray()
    val fileKey = fileKey(passwordKey)
    try {
      // The exact header bytes are the AAD, so altering owner, salt, costs or nonce makes open
      // fail.
      return head + Aead.seal(fileKey, nonce, root, head)
    } finally {
      fileKey.fill(0)
    }
  }

  /** Domain-separated sub-key: the raw KDF output never seals anything. */
  private fun fileKey(passwordKey: ByteArray) =
    Blake3.keyed(passwordKey, "mivotro backup file".encodeToByteArray())

  /** Reads the owner key without any derivation (safe on untrusted files). */
  fun owner(file: ByteArray): PubKey? = parse(file)?.owner

  fun open(file: ByteArray, password: String): ByteArray? {
    val parsed = parse(file) ?: return null
    val mk =
      try {
        PasswordKdf.derive(password, parsed.salt, parsed.mem, parsed.iterations)
      } catch (_: OutOfMemoryError) {
        return null
      }
    val fileKey = fileKey(mk)
    mk.fill(0)
    val root =
      try {
        Aead.open(fileKey, parsed.nonce, parsed.sealed, parsed.head)
      } finally {
        fileKey.fill(0)
      } ?: return null
    val valid =
      try {
        // A root that decrypts but does not derive the stored owner is rejected and zeroed.
        Identity.fromRoot(root).pub == parsed.owner
      } catch (_: IllegalArgumentException) {
        false
      }
    if (!valid) {
      root.fill(0)
      return null
    }
    return root
  }

  /** A decoded header. [head] is the exact file prefix used as AAD. */
  private class Parsed(
    val owner: PubKey,
    val salt: ByteArray,
    val mem: Int,
    val iterations: Int,
    val nonce: ByteArray,
    val head: ByteArray,
    val sealed: ByteArray,
  )

  private fun parse(file: ByteArray): Parsed? {
    /**
     * The size cap and magic check run before any parsing. A valid file is 4+32+16+varint+1+12+48
     * bytes, well under 512.
     */
    if (file.size > 512 || file.size < 4 || !file.copyOfRange(0, 4).contentEquals(MAGIC)) return null
    return try {
      val r = Reader(file)
      r.fixed(4)
      val owner = PubKey(r.fixed(32))
      val salt = r.fixed(PasswordKdf.SALT)
      val memWide = r.varint()
      val t = r.u8()
      val nonce = r.fixed(Aead.NONCE)
      // Costs are checked before any derivation, so open never runs the KDF with parameters that
      // create would refuse.
      if (memWide > Int.MAX_VALUE || !PasswordKdf.paramsOk(memWide.toInt(), t)) return null
      if (r.remaining != 32 + 16) return null
      // Everything before the last 48 bytes (32-byte root plus 16-byte tag) is the header exactly
      // as written, varint encoding included.
      val aad = file.copyOfRange(0, file.size - 48)
      Parsed(owner, salt, memWide.toInt(), t, nonce, aad, file.copyOfRange(file.size - 48, file.size))
    } catch (_: WireException) {
      null
    } catch (_: IllegalArgumentException) {
      null
    }
  }
}
