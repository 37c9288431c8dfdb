package mivotro.runtime

import mivotro.core.node.Node

/** Access to the core node. */
interface HostApi {
    /** Passes [block] on to the node without waiting for a result. */
    fun post(block: (Node) -> Unit)

    /** Runs [block] on the node and returns the result; waits at most [timeoutMs] ms. */
    fun <T> call(timeoutMs: Long = 2000L, block: (Node) -> T): T
}
