/*
 * Delegates to PubKey's natural compareTo, so the order is whatever PubKey defines.
 */
package mivotro.core.node

import mivotro.core.id.PubKey

import kotlin.comparisons.compareValues

/** Orders public keys ascending. */
internal class SpecialPubKeyComparator<T : Comparable<T>> : Comparator<PubKey> {
	override fun compare(a: PubKey, b: PubKey) = compareValues(a, b)
}
