package mivotro.shell

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.FileInputStream
import mivotro.core.transfer.Transfers
import kotlin.io.use

/**
 * Stream a file by uri through its file descriptor without reading it into memory.
 * The size comes from the descriptor, or from the channel when the descriptor
 * doesn't know it.
 */
class UriSource(ctx: Context, uri: Uri, onData: () -> Unit) : Transfers.Source {
    /**
     * If the provider returns no descriptor, construction fails.
     */
    private val pfd = ctx.contentResolver.openFileDescriptor(uri, "r")
        ?: throw IllegalArgumentException("cannot open")
    private val channel = FileInputStream(pfd.fileDescriptor).channel
    /**
     * statSize is negative when the size is unknown.
     */
    override val size: Long = pfd.statSize.takeIf { it >= 0 } ?: channel.size()
    private val prefetch = Prefetch(size, onData) { off, max -> readAt(channel, size, off, max) }
    override fun read(offset: Long, max: Int) = prefetch.take(offset, max)
    /**
     * Prefetching stops before the channel closes. Each close is guarded separately, so the
     * descriptor is still closed if closing the channel throws.
     */
    override fun close() { prefetch.stop(); try { channel.close() } catch (_: Exception) {}; try { pfd.close() } catch (_: Exception) {} }

    companion object {
        /** display name (falling back to "file") and best-known MIME type for a uri. */
        fun describe(ctx: Context, uri: Uri): Pair<String, String> {
            var name = uri.lastPathSegment ?: "file"
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) name = it.getString(0) ?: name }
            val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
            return name to mime
        }
    }
}
