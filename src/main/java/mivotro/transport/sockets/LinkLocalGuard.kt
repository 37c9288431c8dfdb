package mivotro.transport.sockets

import java.net.Inet6Address
import java.net.InetAddress

/**
 * Guard that admits only IPv6 link-local addresses as socket endpoints.
 */
object LinkLocalGuard {
    /** True only for an IPv6 address with fe80::/10 scope. */
    fun allowed(a: InetAddress): Boolean =
        a is Inet6Address && a.isLinkLocalAddress

    /**
     * Throws instead of returning false, so a caller cannot carry on with a refused address.
     */
    fun require(a: InetAddress) {
        if (!allowed(a)) {
            throw SecurityException("MIVOTRO refuses a socket to a non-link-local address")
        }
    }
}
