package mivotro.core.store

import java.io.File
import java.io.RandomAccessFile
import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.log.Entry

/**
 * local-first store. each author's log is an append-only file:
 *   <dir>/logs/<hex pubkey>.log
 * records: [u32 encoded-length][encoded Entry bytes]. append is one
 * write+sync - the log file is the durable truth. on open, every log is
 * replayed through an in-memory quarantine index (verifying links), and blobs
 * are indexed by name+size WITHOUT being read into memory.
 */
class FileStore(private val dir: File) : Store {

  private val mem = MemoryStore()   // rebuilt from the logs at open
  private val logDir = File(dir, "logs").apply { mkdirs() }
  private val blobDir = File(dir, "blobs").apply { mkdirs() }
  private val blobSet = hashSetOf<Hash>()
  private val truncated = hashSetOf<PubKey>()
  private var blobTotal = 0L

  init {
    // replay every author log, quarantining each append (links verified again)
    for (f in logDir.listFiles { p -> p.name.endsWith(".log") } ?: emptyArray()) loadLog(f)
    // index blobs by (name, size) - never load them into memory
    for (f in blobDir.listFiles() ?: emptyArray()) {
      if (f.name.length == 64 && f.name.all { it in "0123456789abcdef" }) {
        blobSet += Hash(f.name.hexToBytes()); blobTotal += f.length()
      }
      // .tmp files are abandoned partial writes - ignore
    }
  }

  private fun loadLog(f: File) = RandomAccessFile(f, "rw").use { raf ->
    var pos = 0L; var goodEnd = 0L
    while (raf.length() - pos >= 4) {
      raf.seek(pos); val len = raf.readInt()
      // bound each record so a corrupted length can't make us replay a huge
      // garbage record. we also require positive length and enough bytes
      // before allocating.
      if (len <= 0 || len > Entry.MAX_ENCODED ||
          raf.length() - pos - 4 < len) break
      val bytes = ByteArray(len); raf.readFully(bytes)
      val e = try { Entry.decode(bytes) } catch (_: Exception) { break }
      // a duplicate, gap, bad link or fork also ends replay, and everything from this record on is
      // cut below.
      if (mem.append(e) != AppendResult.Appended) break
      pos += 4 + len; goodEnd = pos          // only advance past a GOOD append
    }
    // drop any torn tail (crash mid-append) so future appends continue cleanly,
    // and remember the author so everything of theirs re-verifies on open
    if (raf.length() != goodEnd) {
      // drops every record after the last good one, including well-formed records that follow a
      // rejected one.
      raf.setLength(goodEnd)
      val n = f.name.removeSuffix(".log")
      if (n.length == 64 && n.all { c -> c in "0123456789abcdef" }) {
        truncated += PubKey(n.hexToBytes())
      }
    }
  }

  // reads delegate to the in-memory index (rebuilt from the logs at open, then
  // kept in sync by append/dropAuthor). the logs on disk are the durable truth;
  // blobs are read on demand.
  override fun append(e: Entry): AppendResult {
    val logFile = File(logDir, "${e.author.hex()}.log")
    // null means allowed; any other verdict returns without touching the log.
    val verdict = checkAppend(this, e)            // shared single source of truth
    if (verdict != null) return verdict
    // durably write first, then index in memory
    RandomAccessFile(logFile, "rw").use { raf ->
      raf.seek(raf.length())
      raf.writeInt(e.encoded.size)
      raf.write(e.encoded)
      // synced before indexing: after a crash past this point, replay restores the entry, and
      // memory never holds an entry the disk lacks.
      raf.fd.sync()
    }
    return mem.append(e)
  }

  override fun authors() = mem.authors()
  override fun latestSeq(author: PubKey) = mem.latestSeq(author)
  override fun entry(author: PubKey, seq: Long) = mem.entry(author, seq)

  override fun putBlob(data: ByteArray): Hash {
    val h = Hash.of(data)
    if (h in blobSet) return h
    // written under a .tmp name first, so a partial write never has a name the open-time index
    // accepts.
    val tmp = File(blobDir, "${h.hex()}.tmp")
    tmp.writeBytes(data)
    // a failed rename is fine if the final file already exists.
    check(tmp.renameTo(File(blobDir, h.hex())) || File(blobDir, h.hex()).exists())
    blobSet += h; blobTotal += data.size
    return h
  }

  override fun blob(h: Hash): ByteArray? {
    if (h !in blobSet) return null
    val f = File(blobDir, h.hex()).takeIf { it.exists() } ?: return null
    val d = f.readBytes()
    // re-verify name == content on read: a torn/external write must not serve
    return if (Hash.of(d) == h) d else null
  }
  override fun hasBlob(h: Hash) = h in blobSet

  override fun dropAuthor(author: PubKey) {
    mem.dropAuthor(author)
    File(logDir, "${author.hex()}.log").delete()
  }

  override fun truncatedAuthors(): Set<PubKey> = truncated
  override fun deleteBlob(h: Hash) {
    // length is read before delete; afterwards it would be 0.
    if (blobSet.remove(h)) { val f = File(blobDir, h.hex()); blobTotal -= f.length(); f.delete() }
  }
  override fun blobBytes() = blobTotal
  /**
   * a copy, so later putBlob or deleteBlob calls don't change what callers hold.
   */
  override fun blobHashes(): Set<Hash> = blobSet.toSet()

  private fun String.hexToBytes(): ByteArray =
    ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
