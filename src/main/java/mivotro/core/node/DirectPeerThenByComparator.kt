package mivotro.core.node

import kotlin.comparisons.compareValues

/** Orders by [comparator], then by fewest queued bytes. */
internal class DirectPeerThenByComparator<T : Comparable<T>>(private val comparator: Comparator<Node.Peer>) :
	Comparator<Node.Peer> {

	/**
	 * A non-zero result from comparator wins. On a tie, fewer queued bytes sort first.
	 */
	override fun compare(a: Node.Peer, b: Node.Peer) =
		comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.queuedBytes, b.queuedBytes)
}
