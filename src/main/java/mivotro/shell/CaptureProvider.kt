/*
 * Serves two fixed capture files, photo.jpg and video.mp4, kept in a "capture" folder under the
 * cache dir, as content uris under the authority mivotro.shell.capture. photoIntent and
 * videoIntent first delete the old file, then build a capture intent that points EXTRA_OUTPUT at
 * the matching uri and grants the camera app read/write access. The camera app then writes through
 * openFile, and the app reads the result back with file(). Query, insert, update and delete do
 * nothing.
 */
package mivotro.shell

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Content uris the camera app writes captured photos and videos to: files under the
 * app's cache dir, handed to the camera app through read/write uri grants.
 */
class CaptureProvider : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Any last segment other than the two known names yields null, so no other file can be
        // opened.
        val kind = uri.lastPathSegment.takeIf { it == PHOTO || it == VIDEO } ?: return null
        val ctx = context!!
        // Any mode containing 'w' (such as "w" or "rwt") opens read-write, creating and truncating
        // the file so a new capture fully replaces the old one.
        return ParcelFileDescriptor.open(
            file(ctx, kind),
            if (mode.contains('w')) ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or
                ParcelFileDescriptor.MODE_TRUNCATE
            else ParcelFileDescriptor.MODE_READ_ONLY,
        )
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    /**
     * Any uri that does not end in video.mp4 reports image/jpeg.
     */
    override fun getType(uri: Uri): String = if (uri.lastPathSegment == VIDEO) "video/mp4" else "image/jpeg"

    companion object {
        private const val PHOTO = "photo.jpg"
        private const val VIDEO = "video.mp4"
        /**
         * mkdirs runs on every call, so the folder exists before the camera app writes.
         */
        fun file(ctx: Context, name: String) = File(ctx.cacheDir, "capture").apply { mkdirs() }.resolve(name)
        private fun uri(name: String): Uri = Uri.Builder().scheme("content").authority("mivotro.shell.capture").path("/$name").build()
        val PHOTO_URI: Uri get() = uri(PHOTO)
        val VIDEO_URI: Uri get() = uri(VIDEO)

        fun photoIntent(ctx: Context): Intent {
            file(ctx, PHOTO).delete() // never read a stale capture as a fresh one
            return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, PHOTO_URI)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        fun videoIntent(ctx: Context): Intent {
            // Deleted for the same reason as the photo.
            file(ctx, VIDEO).delete()
            return ChatMedia.videoCaptureIntent()
                .putExtra(MediaStore.EXTRA_OUTPUT, VIDEO_URI)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }
}
