/*
 * Ranks peers whose link kind is bulk ahead of all others.
 */
package mivotro.core.node

import kotlin.comparisons.compareValues

/** Peers on bulk links first. */
internal class DirectPeerBulkComparator<T : Comparable<T>> : Comparator<Node.Peer> {
	/**
	 * The swapped arguments put true before false.
	 */
	override fun compare(a: Node.Peer, b: Node.Peer) = compareValues(b.link.kind.bulk, a.link.kind.bulk)
}
