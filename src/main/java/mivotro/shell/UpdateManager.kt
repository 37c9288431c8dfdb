package mivotro.shell

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.content.pm.PackageInstaller
import mivotro.core.id.Base32
import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.node.Node
import mivotro.core.update.Release
import mivotro.core.update.UpdateVerifier
import kotlin.io.readLines
import kotlin.io.use

/**
 * The Android shell around [UpdateVerifier]: read the pinned identity from the
 * release-channel asset, ask the verifier for the latest release on [Node]'s store,
 * and — only if that says so — hand the bytes to Android's installer.
 */
class UpdateManager(private val ctx: Context) {

    /**
     * Any failure, such as a missing asset or an undecodable value, leaves this null and disables
     * updates.
     */
    private val pinned: Pair<PubKey, Hash>? =
        try {
            // Each line is read as key=value, and a later duplicate key wins. A line with no '='
            // becomes its own key and value.
            val props = ctx.assets.open("release-channel.txt").bufferedReader()
                .readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
            val genesis = PubKey.decode(props["genesis"].orEmpty())
            // The commitment counts only if it decodes to exactly 32 bytes.
            val commitment = Base32.decode(props["commitment"].orEmpty())?.takeIf { it.size == 32 }?.let(::Hash)
            if (genesis != null && commitment != null) genesis to commitment else null
        } catch (_: Exception) { null }

    /** False when no pinned identity could be read; [check] then always returns null. */
    val enabled: Boolean get() = pinned != null

    /** The newest release that verifies, has all its bytes, and is newer than this
     * build — or null. */
    fun check(node: Node): Pair<Release, ByteArray>? {
        val (genesis, commitment) = pinned ?: return null
        val verifier = UpdateVerifier(genesis, commitment)
        // Any result other than Latest means there is nothing to install.
        val latest = verifier.latest(node.store) { node.trust.isEquivocator(it) }
                as? UpdateVerifier.Result.Latest ?: return null
        val release = latest.release
        // An equal version code counts as not newer.
        if (release.versionCode <= currentVersionCode()) return null        // verified, and nothing newer

        // Only an update whose chunks are all held locally is assembled; otherwise the
        // missing chunks are requested and the check gives up for now.
        val missing = release.apkChunks.filterNot { node.store.hasBlob(it) }
        if (missing.isNotEmpty()) { node.fetchBlobs(missing); return null }
        // The !! relies on the hasBlob check above. Chunks are joined in their listed order.
        val apk = release.apkChunks.flatMap { node.store.blob(it)!!.toList() }.toByteArray()
        // The assembled bytes are checked against the release before they are handed out.
        return if (UpdateVerifier.apkMatches(release, apk)) release to apk else null
    }

    /**
     * Hand the verified bytes to the system installer; the result is delivered as a
     * broadcast to this app.
     */
    fun install(apk: ByteArray) {
        val installer = ctx.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("mivotro.apk", 0, apk.size.toLong()).use { out ->
                out.write(apk)
                // The written bytes are flushed to storage before the session is committed.
                session.fsync(out)
            }
            // Mutable on API 31+: the system fills the session status into this intent
            // before delivering it.
            val pending = PendingIntent.getBroadcast(
                ctx, id, Intent("mivotro.shell.INSTALL_RESULT").setPackage(ctx.packageName),
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            session.commit(pending.intentSender)
        }
    }

    private fun currentVersionCode(): Long {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }
}
