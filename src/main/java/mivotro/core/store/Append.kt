package mivotro.core.store

import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.log.Entry
import mivotro.core.log.EquivocationProof

/**
 * Checks an entry before it is appended: signature, fork detection, sequence number, link.
 * A null result means the entry may be appended.
 */
fun checkAppend(store: Store, e: Entry): AppendResult? {
    // The signature is checked first, so an unsigned entry never yields Duplicate, Forked or a
    // proof.
    if (!e.verifySignature()) return AppendResult.Rejected
    val latest = store.latestSeq(e.author)
    if (e.seq <= latest) {
        // Relies on the store holding every seq from 1 to latest.
        val old = store.entry(e.author, e.seq)!!
        return if (old.id == e.id) AppendResult.Duplicate
        else AppendResult.Forked(EquivocationProof(old, e))
    }
    // Gap carries latest so the caller knows which seq is needed next.
    if (e.seq > latest + 1) return AppendResult.Gap(latest)
    if (e.seq > 1) {
        val prev = store.entry(e.author, e.seq - 1)!!
        if (prev.id != e.prev) return AppendResult.BadLink
    }
    return null
}

/** Builds my own entry with the next sequence number and a link to the previous entry, and appends it. */
fun Store.appendOwn(id: Identity, time: Long, kind: Int, body: ByteArray): Entry {
    val last = latestSeq(id.pub)
    val seq = last + 1
    // The first entry links to Hash.ZERO.
    val prev = if (seq == 1L) Hash.ZERO else entry(id.pub, last)!!.id
    val e = Entry.create(id, seq, prev, time, kind, body)
    // Throws IllegalStateException if the store refuses our own entry.
    check(append(e) == AppendResult.Appended)
    return e
}
