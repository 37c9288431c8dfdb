package mivotro.core.store

import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.log.Entry

/**
 * A store of per-author entry logs and blobs.
 */
interface Store {
    fun authors(): Set<PubKey>
    fun latestSeq(author: PubKey): Long
    fun entry(author: PubKey, seq: Long): Entry?

    /**
     * Appends an entry and returns the result.
     */
    fun append(e: Entry): AppendResult

    /** Authors whose log is cut off partway. None by default. */
    fun truncatedAuthors(): Set<PubKey> = emptySet()

    fun putBlob(data: ByteArray): Hash
    fun blob(h: Hash): ByteArray?
    fun hasBlob(h: Hash): Boolean = blob(h) != null
    fun deleteBlob(h: Hash)
    fun blobBytes(): Long
    fun blobHashes(): Set<Hash>
    fun dropAuthor(author: PubKey)

    /** The total number of entries over all authors. */
    fun totalEntries(): Int = authors().sumOf { latestSeq(it).toInt() }

    /** At most [max] entries, from [fromSeq] on. */
    fun entries(author: PubKey, fromSeq: Long, max: Int): List<Entry> {
        val out = ArrayList<Entry>()
        var s = fromSeq
        val latest = latestSeq(author)
        // Stops at the latest seq or after max entries, so max 0 or below returns an empty list.
        // Seqs with no entry are skipped but still advance s.
        while (s <= latest && out.size < max) {
            entry(author, s)?.let { out += it }
            s++
        }
        return out
    }
}
