package mivotro.shell

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import mivotro.core.chat.ChatEngine
import kotlin.math.max

/**
 * Chat attachments live as files under the app's private files dir, one per message,
 * named `<sender-hex>-<msg id>.<ext>`, the ext chosen by the media kind.
 *
 * Also holds the magic-byte check ([looksRight]), the picker and capture intents,
 * photo re-encoding, video reading, and voice note recording and playback.
 */
object ChatMedia {

    fun dir(ctx: Context) = File(ctx.filesDir, "chat-media").apply { mkdirs() }

    fun file(ctx: Context, m: ChatEngine.Msg): File {
        val ext = when (m.media?.kind) {
            ChatEngine.MediaRef.VOICE -> "m4a" // voice note
            ChatEngine.MediaRef.VIDEO -> "mp4" // video
            else -> "jpg"
        }
        return File(dir(ctx), "${m.from.hex()}-${m.id}.$ext")
    }

    /**
     * The magic-byte gate: bytes must match the format of their kind; any other kind
     * fails.
     */
    fun looksRight(kind: Int, b: ByteArray): Boolean = when (kind) {
        // size > 12 guarantees bytes 4..7 exist before they are read as ASCII.
        ChatEngine.MediaRef.VOICE, ChatEngine.MediaRef.VIDEO ->
            // MPEG-4 ftyp at offset 4
            b.size > 12 && String(b, 4, 4, Charsets.US_ASCII) == "ftyp"
        ChatEngine.MediaRef.PHOTO ->
            // JPEG magic, plus decoded dimensions within bounds ([photoSizeOk])
            b.size > 4 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() &&
                b[2] == 0xFF.toByte() && photoSizeOk(b)
        else -> false
    }

    /** Decode-bounds check for a jpeg: dimensions readable and within a sane ceiling. */
    private fun photoSizeOk(b: ByteArray): Boolean {
        // Only the header is parsed. An unreadable jpeg leaves the width outside 1..8000, so it
        // fails.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, o)
        val longest = 8000 // far above our own re-encode cap of 1600px
        return o.outWidth in 1..longest && o.outHeight in 1..longest
    }

    fun has(ctx: Context, m: ChatEngine.Msg): Boolean = file(ctx, m).let { it.exists() && it.length() > 0 }

    // Ceiling for the total size of the media dir.
    const val MAX_DIR_BYTES = 300L shl 20

    /** Keep the media dir under [MAX_DIR_BYTES]: delete what is not in [keep], then
     *  the oldest files first. */
    fun tidy(ctx: Context, keep: Set<String>) {
        val files = dir(ctx).listFiles()?.toList() ?: return
        files.filter { it.name !in keep }.forEach { it.delete() }
        // Recount only the files that survived the first pass.
        var total = files.filter(File::exists).sumOf(File::length)
        // Oldest by modification time go first, kept files included, until the total fits.
        for (f in files.filter(File::exists).sortedBy(File::lastModified)) {
            if (total <= MAX_DIR_BYTES) break
            total -= f.length()
            f.delete()
        }
    }

    /** A decodable thumbnail, sampled down by powers of two while still at least [maxPx]. */
    fun thumbnail(f: File, maxPx: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, o)
        if (o.outWidth <= 0) return null
        var s = 1
        // For example, a 4000px edge with maxPx 500 gives s = 8, a 500px decode. The edge never
        // drops below maxPx.
        while (max(o.outWidth, o.outHeight) / (s * 2) >= maxPx) s *= 2
        return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })
    }

    /**
     * Bytes + duration of a picked video: shrunken to fit the wire if needed, or
     * null when it cannot ship at all.
     */
    @Throws(IOException::class)
    fun videoBytes(ctx: Context, uri: Uri): Pair<ByteArray, Long>? {
        val size = ctx.contentResolver.openAssetFileDescriptor(uri, "r")
            ?.use { it.length } ?: -1L
        // A size of -1 (no descriptor or unknown length) takes the shrink path, like an oversized
        // file.
        val direct = size in 0L..3144704L
        // Too big or of unknown size: shrink to a local temp first, then read it back;
        // the temp is deleted either way.
        val src: File
        if (direct) {
            val bytes = ctx.contentResolver.openInputStream(uri)?.use { inp ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    total += n
                    // The stream can deliver more than the reported length. Stop at the ceiling
                    // instead of buffering it all.
                    if (total > 3144704L) return null
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            } ?: return null
            if (!looksRight(ChatEngine.MediaRef.VIDEO, bytes)) return null
            // A failed duration read gives 0 instead of refusing the video. The result is clamped
            // to 0..600000 ms.
            val ms = try {
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(ctx, uri)
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull() ?: 0L
                    } finally {
                        release()
                    }
                }
            } catch (_: Exception) {
                0L
            }
            return bytes to ms.coerceIn(0L, ChatEngine.MediaRef.MAX_DURATION_MS)
        } else {
            // Clear a temp left from an earlier run before shrinking into it.
            src = File(ctx.cacheDir, "video-small.mp4").apply { delete() }
        }
        return try {
            // On a false result, null is returned and the finally block still deletes the temp.
            if (!VideoShrink.shrink(ctx, uri, src, 3144704L)) return null
            val bytes = src.readBytes()
            if (!looksRight(ChatEngine.MediaRef.VIDEO, bytes)) return null
            val ms = try {
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(src.path)
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull() ?: 0L
                    } finally {
                        release()
                    }
                }
            } catch (_: Exception) {
                0L
            }
            bytes to ms.coerceIn(0L, ChatEngine.MediaRef.MAX_DURATION_MS)
        } finally {
            src.delete()
        }
    }

    /** The first frame of a video file, scaled down to fit [maxPx], or null. */
    fun videoFrame(f: File, maxPx: Int): Bitmap? = try {
        MediaMetadataRetriever().run {
            try {
                setDataSource(f.path)
                // This return leaves videoFrame with null, and the finally block still releases
                // the retriever.
                val full = getFrameAtTime(0) ?: return null
                // For example, 1920x1080 with maxPx 320 gives scale 0.1667 and 320x180.
                // coerceAtLeast(1) stops an extreme aspect ratio from producing a zero side.
                val scale = maxPx.toFloat() / max(full.width, full.height)
                if (scale < 1f) Bitmap.createScaledBitmap(
                    full,
                    (full.width * scale).toInt().coerceAtLeast(1),
                    (full.height * scale).toInt().coerceAtLeast(1),
                    true,
                ) else full
            } finally {
                release()
            }
        }
    } catch (_: Exception) {
        null
    }

    /** Picks from the device library: the Android Photo Picker on API 33+, and the
     *  plain GET_CONTENT picker below that. */
    fun gallery(type: String): Intent = if (Build.VERSION.SDK_INT >= 33) {
        Intent(MediaStore.ACTION_PICK_IMAGES).setType(type)
    } else {
        Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type)
    }

    /**
     * Video capture at low quality, bounded in duration and size. The caller adds
     * the output location as `MediaStore.EXTRA_OUTPUT`.
     */
    fun videoCaptureIntent(): Intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0) // low quality: small and plenty for a chat clip
        .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30)
        .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3079168L)

    /**
     * The photo re-encoded as JPEG, at most 1600px on its longest edge, with quality
     * lowered until it fits [maxBytes] or reaches the quality floor.
     */
    @Throws(FileNotFoundException::class)
    fun photoBytes(ctx: Context, uri: Uri, maxBytes: Int = 600 * 1024): ByteArray? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
        if (o.outWidth <= 0) {
            return null
        }
        // Downsample at decode so a big photo never fully loads into the heap.
        var s = 1
        // For example, a 12000px edge stops at s = 4 (3000px). Powers of two match how
        // inSampleSize is applied.
        while (max(o.outWidth, o.outHeight) / s > 3200) {
            s *= 2
        }
        val bmp = ctx.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }
            ?: return null
        // Downscale to a chat-sized edge.
        val e = 1600.0 / max(bmp.width, bmp.height)
        val resized = if (e < 1.0) {
            Bitmap.createScaledBitmap(
                bmp,
                (bmp.width * e).toInt(),
                (bmp.height * e).toInt(),
                true,
            )
        } else {
            bmp
        }

        // Tries 82, 74, 66, 58, 50 and 42, then returns the quality-34 result whatever its size,
        // so the output can exceed maxBytes.
        var q = 82
        while (true) {
            val out = ByteArrayOutputStream()
            resized.compress(Bitmap.CompressFormat.JPEG, q, out)
            if (out.size() <= maxBytes || q <= 40) {
                return out.toByteArray()
            }
            q -= 8
        }
    }

    const val MAX_SECONDS = 300

    /**
     * Records a voice note to m4a/AAC (matching this class's kind→ext mapping) from
     * the voice-communication audio source.
     */
    class Recorder(private val ctx: Context) {
        private var rec: MediaRecorder? = null
        private var out: File? = null
        private var startedAt = 0L

        /** true = mic capturing now. */
        fun start(): Boolean {
            // A fixed path. Each start discards whatever an earlier recording left there.
            val f = File(ctx.cacheDir, "voice-recording.m4a").apply { delete() }
            // The Context constructor exists only from API 31.
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
            return try {
                // MediaRecorder needs the source, then the format, then the encoder, all set
                // before prepare.
                r.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                r.setAudioChannels(1)
                r.setAudioSamplingRate(16000)
                // 24 kbps is plenty for voice.
                r.setAudioEncodingBitRate(24000)
                // The recorder caps capture at 300000 ms.
                r.setMaxDuration(MAX_SECONDS * 1000)
                r.setOutputFile(f.path)
                r.prepare()
                r.start()
                // Fields are set only after start succeeds. A failed start leaves elapsedMs at 0
                // and stop returning null.
                rec = r
                out = f
                startedAt = System.currentTimeMillis()
                true
            } catch (e: Exception) {
                try {
                    r.release()
                } catch (_: Exception) {
                }
                false
            }
        }

        /** Milliseconds of capture so far; 0 when not recording. */
        val elapsedMs: Long get() = if (rec == null) 0L else System.currentTimeMillis() - startedAt

        /**
         * Stop and return `Pair(bytes, durationMs)` (the full capture), or null for a
         * failed stop, an empty file or a capture shorter than 700 ms.
         */
        fun stop(): Pair<ByteArray, Long>? {
            val r = rec ?: return null
            // Read before clearing rec, since elapsedMs reports 0 once rec is null.
            val elapsed = elapsedMs
            rec = null
            var ok = true
            try {
                r.stop()
            } catch (e: Exception) {
                // A stop on an immediate tap throws.
                ok = false
            }
            // Release runs whether or not stop threw.
            r.release()
            val f = out ?: return null
            out = null
            return try {
                if (ok && elapsed >= 700 && f.length() > 0) {
                    f.readBytes() to elapsed
                } else {
                    null
                }
            } finally {
                // The temp file is deleted on every path, a failed read included.
                f.delete()
            }
        }

        fun cancel() {
            // The result is dropped. stop still releases the recorder and deletes the file.
            stop()
        }
    }

    /** Plays one voice note at a time from its on-disk file; null key = nothing playing. */
    object Player {
        private var mp: MediaPlayer? = null
        var playing: String? = null
            private set

        fun toggle(f: File, key: String, onEnd: () -> Unit) {
            // Tapping the note that is playing stops it and still calls onEnd.
            if (playing == key) {
                stop()
                onEnd()
                return
            }
            stop()
            val p = MediaPlayer()
            try {
                p.setDataSource(f.path)
                p.prepare()
                p.start()
                // Natural completion clears the state the same way a manual stop does.
                p.setOnCompletionListener {
                    stop()
                    onEnd()
                }
                mp = p
                playing = key
            } catch (_: Exception) {
                // State is already cleared by the stop above. onEnd is not called on a failed
                // start.
                p.release()
            }
        }

        fun stop() {
            try {
                mp?.stop()
            } catch (_: Exception) {
            }
            // Release runs even when stop threw, for example on a player that never started.
            mp?.release()
            mp = null
            playing = null
        }
    }
}
