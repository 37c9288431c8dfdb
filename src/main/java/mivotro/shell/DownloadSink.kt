package mivotro.shell

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.IOException
import mivotro.core.transfer.Transfers

/**
 * A file written into the public Downloads through MediaStore (Android 10 and later). It stays
 * pending until finished well; otherwise it is removed. Fails by throwing.
 */
class DownloadSink(private val ctx: Context, name: String, mime: String) : Transfers.Sink {
    val location: Uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }) ?: throw IOException("cannot create $name")
    private val out = try { ctx.contentResolver.openOutputStream(location) ?: throw IOException("cannot open $name") }
        catch (e: Exception) { ctx.contentResolver.delete(location, null, null); throw e }

    override fun write(b: ByteArray) = out.write(b)

    override fun finish(success: Boolean) {
        try { out.close() } catch (e: IOException) { if (success) { ctx.contentResolver.delete(location, null, null); throw e } }
        if (success) ctx.contentResolver.update(location, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        else ctx.contentResolver.delete(location, null, null)
    }
}
