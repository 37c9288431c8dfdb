package mivotro.shell

import android.content.Context
import android.net.Uri
import android.os.Build
import mivotro.core.crypto.Rng
import mivotro.core.id.PubKey
import mivotro.core.recovery.IdentityBackup

/**
 * Builds `.kbk` identity backups with [IdentityBackup] and writes them to a chosen destination
 * or to Downloads.
 */
object BackupFiles {

    /** "MIVOTRO-…kbk" from the account name — letters, digits and dashes only, at most 32 of them. */
    fun fileName(name: String): String {
        // Letters include non-ASCII ones. "Ana Lee-2" gives "MIVOTRO-AnaLee-2.kbk", and a name with
        // no kept characters gives "MIVOTRO-identity.kbk".
        val slug = name.filter { it.isLetterOrDigit() || it == '-' }.take(32)
        return "MIVOTRO-${slug.ifEmpty { "identity" }}.kbk"
    }

    /**
     * The `.kbk` bytes for the vault's root key under the stored recovery password, or null when no
     * backup can be produced (no recovery password yet, or no root-holding vault record). Zeroes the
     * root and the password key once the backup is built.
     */
    fun bytes(ctx: Context, owner: PubKey, rng: Rng): ByteArray? {
        val params = RecoveryPassword(ctx).load() ?: return null
        val root = KeyVault(ctx).load()?.root ?: return null
        return try {
            IdentityBackup.create(root, owner, params.key, params.salt, params.memKiB, params.iterations, rng)
        } finally {
            // This runs even when `create` throws, so the root and password key are zeroed on
            // failure too.
            java.util.Arrays.fill(root, 0.toByte())
            java.util.Arrays.fill(params.key, 0.toByte())
        }
    }

    /**
     * Write [data] to Downloads through [DownloadSink] and stamp the backup as saved. Null on a
     * pre-Android-10 device or a rejected write.
     */
    fun saveToDownloads(ctx: Context, name: String, data: ByteArray): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val sink = DownloadSink(ctx, fileName(name), "application/octet-stream")
            sink.write(data)
            sink.finish(success = true)
            // The stamp is set only after the write and finish return without throwing.
            ctx.getSharedPreferences("mivotro", Context.MODE_PRIVATE).edit()
                .putLong("backupSavedAt", System.currentTimeMillis()).apply()
            sink.location
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Write the backup to the destination remembered from earlier, falling back to Downloads.
     * Null when there is no backup to write or nowhere to write it. A Downloads save is remembered
     * as the destination for later saves.
     */
    fun autoSave(ctx: Context, owner: PubKey,
                 name: String, rng: Rng): Uri? {
        val bytes = bytes(ctx, owner, rng) ?: return null
        val prefs = ctx.getSharedPreferences("mivotro", Context.MODE_PRIVATE)
        prefs.getString("backupUri", null)?.let { raw ->
            val target = Uri.parse(raw) ?: return@let
            // A failed write, such as a revoked grant, falls through to Downloads, and that
            // location then replaces the remembered one.
            if (writeTo(ctx, target, bytes)) return target
        }
        val saved = saveToDownloads(ctx, name, bytes) ?: return null
        prefs.edit().putString("backupUri", saved.toString()).apply()
        return saved
    }

    /** When the backup was last written; 0 = never. */
    fun savedAt(ctx: Context): Long =
        ctx.getSharedPreferences("mivotro", Context.MODE_PRIVATE).getLong("backupSavedAt", 0L)

    /** Write [data] to a user-granted destination; false (and no stamp) when it can't be written. */
    fun writeTo(ctx: Context, uri: Uri, data: ByteArray): Boolean {
        val wrote = try {
            // `use` runs only when the resolver returns a stream, so a null stream leaves the
            // result null and counts as not written. Mode "wt" truncates, so a shorter backup
            // leaves no tail of an older file.
            ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(data) } != null
        } catch (e: Exception) {
            false
        }
        if (wrote) ctx.getSharedPreferences("mivotro", Context.MODE_PRIVATE).edit()
            .putLong("backupSavedAt", System.currentTimeMillis()).apply()
        return wrote
    }
}
