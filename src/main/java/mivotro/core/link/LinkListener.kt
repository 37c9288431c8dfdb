package mivotro.core.link

/** Callbacks for link events. */
interface LinkListener {
    fun onLinkUp(link: Link, initiator: Boolean)
    fun onFrame(link: Link, frame: ByteArray)
    fun onLinkDown(link: Link)
}
