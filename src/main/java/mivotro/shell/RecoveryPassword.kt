package mivotro.shell

import android.content.Context
import mivotro.core.crypto.PasswordKdf
import mivotro.core.crypto.Rng
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * A key derived from the recovery password, stored sealed in the vault.
 *
 * The KDF parameters are stored with the record and checked against policy
 * when it is loaded.
 */
class RecoveryPassword(ctx: Context) {
    private val vault = KeyVault(ctx)

    class Key(val salt: ByteArray, val memKiB: Int, val iterations: Int, val key: ByteArray)

    fun isSet(): Boolean = load() != null

    /** Derives a key from the password and stores it sealed in the vault. */
    fun set(password: String, rng: Rng): Boolean {
        // Throws IllegalArgumentException below 8 characters. Length counts UTF-16 units.
        require(password.length >= 8)
        // A fresh salt per call means the same password yields a different stored key each time.
        val salt = rng.nextBytes(PasswordKdf.SALT)
        // If the derivation runs out of memory, the password is not stored.
        val key = try {
            PasswordKdf.derive(password, salt)
        } catch (e: OutOfMemoryError) {
            return false
        }
        // Layout: version 1, 16-byte salt, memKiB varint (65536), iterations byte (3), 32-byte
        // key. load reads the fields in this order.
        val blob = Writer()
            .u8(1).fixed(salt, PasswordKdf.SALT).varint(PasswordKdf.MEM_KIB.toLong())
            .u8(PasswordKdf.ITERATIONS).fixed(key, 32)
            .toByteArray()
        // Key and blob are wiped even if sealing throws.
        try { vault.sealFile(FILE, blob) } finally { key.fill(0); blob.fill(0) }
        return true
    }

    fun load(): Key? {
        val blob = vault.openFile(FILE) ?: return null
        return try {
            Reader(blob).run {
                try {
                    if (u8() != 1) throw WireException("v")
                    // The fields are read in the order set wrote them.
                    val k = Key(fixed(PasswordKdf.SALT), varint().toInt(), u8(), fixed(32))
                    // Parameters outside policy count as no record.
                    val checked = if (!PasswordKdf.paramsOk(k.memKiB, k.iterations)) null else k
                    // end() rejects trailing bytes.
                    end()
                    checked
                } catch (e: WireException) {
                    // Every parse failure ends at the outer catch, so a damaged record reads as
                    // unset.
                    throw e
                } catch (e: IllegalArgumentException) {
                    throw WireException("invalid: " + e.message)
                } catch (e: IndexOutOfBoundsException) {
                    throw WireException("invalid: " + e.message)
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val FILE = "recovery-password"
    }
}
