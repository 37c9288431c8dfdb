/*
 * Holds each author's log as a list where index seq-1 holds sequence seq, so the list size is the
 * latest sequence, 0 for an unknown author. append runs checkAppend first, which only lets through
 * seq equal to size+1, so the list never has gaps. Blobs are kept by hash beside a running byte
 * total that putBlob and deleteBlob keep in step.
 */
package mivotro.core.store

import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.log.Entry

/** A volatile store, held in memory only. */
class MemoryStore : Store {
    private val logs = HashMap<PubKey, ArrayList<Entry>>()
    private val blobs = HashMap<Hash, ByteArray>()
    private var blobTotal = 0L

    override fun authors(): Set<PubKey> = logs.keys.toSet()

    override fun latestSeq(author: PubKey): Long = logs[author]?.size?.toLong() ?: 0

    override fun entry(author: PubKey, seq: Long): Entry? {
        val l = logs[author] ?: return null
        // Sequences outside 1..size, such as 0 or 5 in a four-entry log, give null.
        return if (seq in 1..l.size) l[(seq - 1).toInt()] else null
    }

    override fun append(e: Entry): AppendResult {
        checkAppend(this, e)?.let { return it }
        logs.getOrPut(e.author) { ArrayList() }.add(e)
        return AppendResult.Appended
    }

    override fun putBlob(data: ByteArray): Hash {
        val h = Hash.of(data)
        val prev = blobs.put(h, data.copyOf())
        // Only a new hash adds to the total, so storing the same data twice counts its size once.
        if (prev == null) blobTotal += data.size
        return h
    }

    override fun blob(h: Hash): ByteArray? = blobs[h]

    override fun hasBlob(h: Hash): Boolean = blobs.containsKey(h)

    override fun deleteBlob(h: Hash) {
        val d = blobs.remove(h)
        if (d != null) blobTotal -= d.size
    }

    override fun blobBytes(): Long = blobTotal

    override fun blobHashes(): Set<Hash> = blobs.keys.toSet()

    override fun dropAuthor(author: PubKey) { logs.remove(author) }
}
