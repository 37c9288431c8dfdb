/*
 * Reads a PubKey from each Triple's first slot, asks service.isContact, and compares b's result to
 * a's so true sorts first; equal results return 0 for a chained comparator.
 */
package mivotro.shell

import mivotro.core.id.PubKey
import kotlin.Triple

/**
 * In-contact peers first.
 */
class MivotroServiceSharePeersContactComparator<T>(
    private val service: MivotroService
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val bContact = service.isContact((b as Triple<*, *, *>).first as PubKey)
        val aContact = service.isContact((a as Triple<*, *, *>).first as PubKey)
        return compareValues(bContact, aContact)
    }
}
