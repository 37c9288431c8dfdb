package mivotro.core.link

/**
 * One open connection to a peer over some transport.
 */
interface Link {
    val handle: Long
    /**
     * LinkKind.bulk tells whether this link may carry bulk transfers.
     */
    val kind: LinkKind
    /** Per-frame MTU. */
    val mtu: Int
    /** Send one frame. Returns false if it was not sent. */
    fun send(frame: ByteArray): Boolean
    fun close()
}
