package mivotro.core.store

import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.log.Entry

/**
 * 著者ごとのエントリーログとブロブのストア。
 */
interface Store {
    fun authors(): Set<PubKey>
    fun latestSeq(author: PubKey): Long
    fun entry(author: PubKey, seq: Long): Entry?

    /**
     * エントリーを足し、その結果を返す。
     */
    fun append(e: Entry): AppendResult

    /** ログが途中で切れている著者。既定では無し。 */
    fun truncatedAuthors(): Set<PubKey> = emptySet()

    fun putBlob(data: ByteArray): Hash
    fun blob(h: Hash): ByteArray?
    fun hasBlob(h: Hash): Boolean = blob(h) != null
    fun deleteBlob(h: Hash)
    fun blobBytes(): Long
    fun blobHashes(): Set<Hash>
    fun dropAuthor(author: PubKey)

    /** 全著者のエントリー数の合計。 */
    fun totalEntries(): Int = authors().sumOf { latestSeq(it).toInt() }

    /** [fromSeq] から最大 [max] 件。 */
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
