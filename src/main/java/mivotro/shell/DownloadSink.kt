package mivotro.shell

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import java.io.IOException
import mivotro.core.transfer.Transfers

/**
 * A file written into the public Downloads through MediaStore: pending while it is written, shown
 * once [finish] succeeds, deleted by [finish] without success or when a write fails. Every failure
 * throws.
 */
@RequiresApi(29)
class DownloadSink(ctx: Context, name: String, mime: String) : Transfers.Sink {
    private val resolver = ctx.contentResolver

    /** The file's content URI. */
    val location: Uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }) ?: throw IOException("Downloads refused $name")

    private val out = try {
        resolver.openOutputStream(location) ?: throw IOException("no stream for $location")
    } catch (e: Exception) { resolver.delete(location, null, null); throw e }

    override fun write(b: ByteArray) {
        try { out.write(b) } catch (e: IOException) { runCatching { finish(false) }; throw e }
    }

    override fun finish(success: Boolean) {
        try { out.close() } catch (e: IOException) { resolver.delete(location, null, null); throw e }
        if (success) resolver.update(location, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        else resolver.delete(location, null, null)
    }
}
