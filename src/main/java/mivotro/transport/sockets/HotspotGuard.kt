package mivotro.transport.sockets

import java.net.Inet4Address
import java.net.InetAddress

/**
 * Hotspot sockets may only address a private IPv4 address inside 192.168/16.
 */
object HotspotGuard {

    /** The 192.168 prefix. */
    private val NET = byteArrayOf(192.toByte(), 168.toByte())

    /**
     * Only the first two octets are checked, so any 192.168.x.y passes and every IPv6 address
     * fails.
     */
    fun allowed(a: InetAddress?): Boolean =
        a is Inet4Address
            && a.address[0] == NET[0]
            && a.address[1] == NET[1]

    /** Same /24 AND not the same host — the same address on both ends is
     *  a misapplied value, not a link. */
    fun samePair(a: InetAddress?, b: InetAddress?): Boolean =
        allowed(a) && allowed(b) && a != b
            && a!!.address[0] == b!!.address[0]
            && a.address[1] == b.address[1]
            && a.address[2] == b.address[2]

    /**
     * A null address also fails and throws.
     */
    fun require(a: InetAddress?) {
        if (!allowed(a))
            throw SecurityException("MIVOTRO refuses a hotspot socket to a non-private address")
    }
}
