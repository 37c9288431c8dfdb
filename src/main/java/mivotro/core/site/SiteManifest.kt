package mivotro.core.site

import mivotro.core.id.Hash
import mivotro.core.store.Store
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * a content-addressed static site. files are chunked and stored as blobs;
 * the manifest maps paths to chunk lists.
 *
 * hard limits keep site-served surfaces narrow: only the mime types in
 * ALLOWED_MIME, paths are simple lowercase segments only.
 */
class SiteManifest(val title: String, val files: List<SiteFile>) {

  /**
   * chunks hash successive CHUNK-sized slices of the file, so only the last may be shorter
   */
  class SiteFile(val path: String, val mime: String, val size: Long, val chunks: List<Hash>)

  fun file(path: String): SiteFile? = files.firstOrNull { it.path == path }

  /** every blob this site needs, in first-seen order */
  fun allChunks(): List<Hash> = files.flatMap { it.chunks }.distinct()

  fun encode(): ByteArray {
    // version byte and string limits must match what decode checks.
    val w = Writer().u8(1).string(title, 128).varint(files.size.toLong())
    for (f in files) {
      w.string(f.path, 256).string(f.mime, 64).varint(f.size).varint(f.chunks.size.toLong())
      for (h in f.chunks) w.fixed(h.bytes, 32)
    }
    return w.toByteArray()
  }

  companion object {
    /**
     * files are cut into 49152-byte chunks; a 100000-byte file becomes chunks of 49152, 49152 and
     * 1696 bytes.
     */
    const val CHUNK = 48 * 1024

    /** the ONLY content types a site may carry. */
    val ALLOWED_MIME = setOf(
      "text/html", "text/css", "text/plain", "application/javascript",
      "image/png", "image/jpeg", "image/webp", "image/svg+xml", "application/json"
    )

    private val PATH = Regex("^[a-z0-9_-]+(\\.[a-z0-9]+)?(/[a-z0-9_-]+(\\.[a-z0-9]+)?)*$")

    /** strict: lowercase segments only, no dot-segments. */
    fun validPath(p: String): Boolean = p.length <= 256 && PATH.matches(p)

    fun decode(bytes: ByteArray): SiteManifest {
      val r = Reader(bytes)
      // any malformed input surfaces as a WireException
      try {
        val v = r.u8()
        if (v != 1) throw WireException("site version")
        val title = r.string(128)
        val count = r.count(512, 4)
        val seen = hashSetOf<String>()
        val files = ArrayList<SiteFile>(count)
        repeat(count) {
          val path = r.string(256)
          if (!validPath(path) || !seen.add(path)) throw WireException("bad path")
          val mime = r.string(64)
          if (mime !in ALLOWED_MIME) throw WireException("mime not allowed: $mime")
          val size = r.varint(1L shl 32)
          val ncount = r.count(1024, 32)
          val chunks = ArrayList<Hash>(ncount)
          repeat(ncount) { chunks += Hash(r.fixed(32)) }
          // chunk count must match size exactly - stops a declared size that
          // lies vs. the real blobs (which integrity can't catch)
          val expected = (size + CHUNK - 1) / CHUNK
          if (expected != ncount.toLong() && !(size == 0L && ncount == 0))
            throw WireException("chunk count mismatch")
          files += SiteFile(path, mime, size, chunks)
        }
        // end() runs before the manifest is returned, so trailing bytes fail the decode.
        return SiteManifest(title, files).also { r.end() }
      } catch (e: WireException) {
        throw e
      } catch (e: IllegalArgumentException) {
        throw WireException("invalid: ${e.message}")
      } catch (e: IndexOutOfBoundsException) {
        throw WireException("invalid: ${e.message}")
      }
    }

    /** chunk `files` into the store and produce the manifest. mime types are
     *  restricted to ALLOWED_MIME. */
    fun build(store: Store, title: String, files: Map<String, Pair<String, ByteArray>>): SiteManifest {
      val out = ArrayList<SiteFile>()
      // sorted by path so the same files always encode to the same bytes, whatever the map's
      // order.
      for ((path, spec) in files.entries.sortedBy { it.key }) {
        require(validPath(path)) { "invalid path $path" }
        val (mime, data) = spec
        require(mime in ALLOWED_MIME) { "mime not allowed $mime" }
        // an empty file yields no chunks, which decode accepts for size 0.
        val chunks = (data.indices step CHUNK).map { i ->
          store.putBlob(data.copyOfRange(i, minOf(data.size, i + CHUNK)))
        }
        out += SiteFile(path, mime, data.size.toLong(), chunks)
      }
      return SiteManifest(title, out)
    }

    /** reassemble a file's bytes from the store (null if any chunk is missing) */
    fun read(store: Store, f: SiteFile): ByteArray? {
      // this return leaves read itself, not just the map lambda.
      val parts = f.chunks.map { store.blob(it) ?: return null }
      val total = parts.sumOf { it.size }
      val out = ByteArray(total)
      var o = 0
      for (p in parts) { p.copyInto(out, o); o += p.size }
      // blobs whose lengths don't add up to the declared size give null.
      return if (total.toLong() == f.size) out else null
    }
  }
}
