/*
 * Defers to Hash's own compareTo, so equal hashes compare as zero.
 */
package mivotro.core.node

import mivotro.core.id.Hash

import kotlin.comparisons.compareValues

/** Orders blob hashes ascending. */
internal class GcBlobsHashComparator<T : Comparable<T>> : Comparator<Hash> {
	override fun compare(a: Hash, b: Hash) = compareValues(a, b)
}
