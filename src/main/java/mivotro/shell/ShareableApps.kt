package mivotro.shell

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import java.io.File
import java.io.FileInputStream
import mivotro.core.transfer.Transfers

/** The device's launchable apps whose single APK is readable straight off disk,
 * ready to be sent as a file. */
object ShareableApps {

    class App(val label: String, val packageName: String, val apk: File, val icon: Drawable?)

    /**
     * Apps with several launcher activities are queried once per activity; the distinctBy below
     * keeps only the first entry per package.
     */
    fun list(ctx: Context): List<App> {
        val pm = ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("DEPRECATION")
        return pm.queryIntentActivities(intent, 0)
            .mapNotNull { ri ->
                val info = ri.activityInfo?.applicationInfo ?: return@mapNotNull null
                // single-APK installs only: a split install has no one file to hand over
                if (info.splitSourceDirs?.isNotEmpty() == true) return@mapNotNull null
                // An app whose sourceDir is missing or unreadable is skipped, since its APK could
                // not be streamed later.
                val apk = info.sourceDir?.let(::File)?.takeIf { it.canRead() } ?: return@mapNotNull null
                App(ri.loadLabel(pm).toString(), info.packageName, apk,
                    try { ri.loadIcon(pm) } catch (_: Exception) { null })
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /** A transfer source reading the app's APK, with reads served through [Prefetch]. */
    fun source(app: App, onData: () -> Unit): Transfers.Source {
        // This channel stays open until the returned source is closed, so callers must call
        // close().
        val ch = FileInputStream(app.apk).channel
        val size = app.apk.length()
        return object : Transfers.Source {
            override val size = size
            private val prefetch = Prefetch(size, onData) { off, max -> readAt(ch, size, off, max) }
            override fun read(offset: Long, max: Int) = prefetch.take(offset, max)
            override fun close() { prefetch.stop(); try { ch.close() } catch (_: Exception) {} }
        }
    }
}
