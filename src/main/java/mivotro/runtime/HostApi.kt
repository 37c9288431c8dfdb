package mivotro.runtime

import mivotro.core.node.Node

/** Zugang zum Kern-Node. */
interface HostApi {
    /** Reicht [block] an den Node weiter, ohne auf ein Ergebnis zu warten. */
    fun post(block: (Node) -> Unit)

    /** Fuehrt [block] am Node aus und liefert das Ergebnis; wartet hoechstens [timeoutMs] ms. */
    fun <T> call(timeoutMs: Long = 2000L, block: (Node) -> T): T
}
