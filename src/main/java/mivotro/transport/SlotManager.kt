package mivotro.transport

import mivotro.core.link.Link

/**
 * Concurrent-pipe accounting.
 *
 * Admitted dials hold a pending reservation until they register as open
 * links. When all slots are taken, the link that has been open the longest
 * may be rotated out to make room.
 */
class SlotManager(
    private val max: Int = 4,
    private val rotateAfterMs: Long = 45_000,
    private val maxPending: Int = 2,
) {
    private val opened = LinkedHashMap<Long, Pair<Link, Long>>()  // handle -> (link, openedAt)
    private var pending = 0          // admitted dials not yet registered
    /**
     * Starting at half of Long.MIN_VALUE keeps now - lastEviction from overflowing while letting
     * the first rotation pass the spacing check.
     */
    private var lastEviction = Long.MIN_VALUE / 2

    /** Records an established link; it takes over one pending reservation. */
    @Synchronized
    fun register(l: Link, now: Long) { opened[l.handle] = l to now; if (pending > 0) pending-- }

    @Synchronized
    fun unregister(l: Link) { opened.remove(l.handle) }

    /** A pending dial that never established frees its reservation. */
    @Synchronized
    fun release() { if (pending > 0) pending-- }

    @Synchronized
    fun count(): Int = opened.size

    /**
     * Admit the next dial.
     *
     * At capacity we ROTATE instead: evict the link that has been open the
     * longest, but only if no eviction happened in the last [rotateAfterMs]
     * and that link has itself been open at least [rotateAfterMs].
     */
    fun admit(now: Long): Boolean {
        val evict: Link
        synchronized(this) {
            // The pending cap applies even while slots are free; at most maxPending dials can be
            // unregistered at once.
            if (pending >= maxPending) return false
            // Pending reservations count as occupied. With max 4, three open links and one pending
            // means no vacancy.
            if (opened.size + pending < max) {
                pending++; return true          // a vacant slot is not rotation
            }
            if (now - lastEviction < rotateAfterMs) return false
            val coldest = opened.values.minByOrNull { it.second } ?: return false
            if (now - coldest.second < rotateAfterMs) return false
            // The link is removed here, under the lock, so its own close() later finds nothing to
            // unregister.
            opened.remove(coldest.first.handle)
            lastEviction = now
            pending++            // reserve the freed slot for the new dial
            evict = coldest.first
        }
        // close() calls back into unregister and takes the transport's link lock, so it runs after
        // this lock is released.
        evict.close()            // close outside the lock
        return true
    }
}
