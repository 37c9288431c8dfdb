/*
 * Sets up a point-to-point socket link over a local-only Wi-Fi hotspot. The host starts the
 * hotspot, sends an offer (SSID, passphrase, security code) and then listens. The joiner requests
 * that network, reports its own address and the gateway, and then connects. Each role runs in one
 * Session from newSession, which holds the reservation, callback, server socket and link, and
 * tears them down once in finish(). A working socket becomes a SocketLink that is registered with
 * SlotManager and announced to NodeLoop, while a watchdog thread enforces time limits.
 */
package mivotro.transport.sockets

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import mivotro.transport.NodeLoop
import mivotro.transport.SlotManager

/**
 * Owns a local-only hotspot's reservation and socket work. A single
 * [Session] scopes the reservation, server socket, possible client callback,
 * and accepted link together. Every long-running step is bounded, session
 * completion closes the whole unit exactly once, and every opened [SocketLink]
 * is immediately registered with [SlotManager].
 */
class HotspotSockets(
    ctx: Context,
    private val loop: NodeLoop,
    private val slots: SlotManager,
) {
    private val app = ctx.applicationContext
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private val wm = app.getSystemService(WifiManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Late callbacks and workers keep their own session reference and check its done flag, so a
     * newer session is never touched by an old one.
     */
    @Volatile private var session: Session? = null
    val busy: Boolean get() = session?.done == false

    /** Start the local-only hotspot (host role). Null on any failure. */
    fun host(onOffer: (HotspotMsg.Offer?) -> Unit) {
        // Null means an unfinished session already exists, so the caller gets null at once.
        val s = newSession(host = true) ?: run { onOffer(null); return }
        try {
            wm.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(r: WifiManager.LocalOnlyHotspotReservation) {
                    // If the session ended before the hotspot came up, the new reservation is
                    // closed right away so the hotspot does not stay on with no owner.
                    if (s.done) { r.close(); return }
                    s.reservation = r
                    val offer = try { offerOf(r) } catch (_: Exception) { null }
                    // An unusable configuration ends the session, which releases the hotspot,
                    // before null is reported.
                    if (offer == null) s.finish()
                    onOffer(offer)
                }
                // Only ends the session, because an offer may already have been delivered.
                override fun onStopped() { s.finish() }
                override fun onFailed(reason: Int) { s.finish(); onOffer(null) }
            }, main)
        } catch (_: Exception) { s.finish(); onOffer(null) }
    }

    @Suppress("DEPRECATION")
    private fun offerOf(r: WifiManager.LocalOnlyHotspotReservation): HotspotMsg.Offer? {
        // API 30 and later read SoftApConfiguration. Older releases use WifiConfiguration and are
        // assumed to be WPA2 (code 1).
        val (ssid, pass, sec) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val c = r.softApConfiguration
            // Security codes: 1 = WPA2, 2 = WPA3 transition, 3 = WPA3, 0 = unsupported.
            val sec = when (c.securityType) {
                SoftApConfiguration.SECURITY_TYPE_WPA2_PSK -> 1
                SoftApConfiguration.SECURITY_TYPE_WPA3_SAE_TRANSITION -> 2
                SoftApConfiguration.SECURITY_TYPE_WPA3_SAE -> 3
                else -> 0
            }
            Triple(c.ssid, c.passphrase, sec)
        } else {
            val c = r.wifiConfiguration ?: return null
            Triple(c.SSID, c.preSharedKey, 1)
        }
        // Surrounding quotes are stripped. A missing SSID or passphrase yields no offer.
        val s = ssid?.removeSurrounding("\"") ?: return null
        val p = pass?.removeSurrounding("\"") ?: return null
        if (sec == 0) return null
        // The SSID must be 1 to 32 UTF-8 bytes and the passphrase 8 to 63 characters, so a
        // 7-character passphrase is rejected.
        if (s.toByteArray(Charsets.UTF_8).size !in 1..32) return null
        if (p.length !in 8..63) return null
        return HotspotMsg.Offer(s, p, sec)
    }

    /** Join the offered hotspot (connect role). Result lands on [onJoined]. */
    fun join(offer: HotspotMsg.Offer, onJoined: (HotspotMsg.Joined?) -> Unit) {
        val s = newSession(host = false) ?: run { onJoined(null); return }
        val netReq = try {
            val b = WifiNetworkSpecifier.Builder().setSsid(offer.ssid)
            // Only code 3 uses a WPA3 passphrase. Codes 1 and 2 both take the WPA2 path.
            if (offer.security == 3) b.setWpa3Passphrase(offer.pass)
            else b.setWpa2Passphrase(offer.pass)
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(b.build())
                .build()
        } catch (_: Exception) { s.finish(); onJoined(null); return }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                try {
                    // Link properties can change several times. Only the first set that yields
                    // usable addresses records the network and reports, and later calls are
                    // ignored.
                    if (s.network != null || s.done) return
                    // With no allowed address yet, it simply waits for a later change.
                    val joined = addresses(lp) ?: return
                    s.network = network
                    onJoined(joined)
                } catch (_: Exception) { s.finish(); onJoined(null) }
            }
            // Fires when the request fails or times out. Null is reported only if no join was
            // reported earlier.
            override fun onUnavailable() {
                if (s.network == null) onJoined(null)
                s.finish()
            }
            override fun onLost(network: Network) { s.finish() }
        }
        // Stored so finish() can unregister it. It is cleared on failure so finish() skips a
        // callback that was never registered.
        s.callback = cb
        try {
            cm.requestNetwork(netReq, cb, JOIN_TIMEOUT_MS)
        } catch (_: Exception) { s.callback = null; s.finish(); onJoined(null) }
    }

    /**
     * Extract our allowed IPv4 address AND the hotspot gateway from link properties;
     * falls back to the DHCP server address when no matching gateway route exists.
     */
    private fun addresses(lp: LinkProperties): HotspotMsg.Joined? {
        val mine = lp.linkAddresses
            .map { it.address }
            .firstOrNull { it is Inet4Address && HotspotGuard.allowed(it) } as Inet4Address? ?: return null
        val gateways = lp.routes.mapNotNull { it.gateway as? Inet4Address }
        // Uses the first IPv4 route gateway that pairs with our address. On API 30 and later it
        // falls back to the DHCP server under the same test, and otherwise gives null.
        val host = gateways.firstOrNull { HotspotGuard.samePair(mine, it) }
            ?: (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                lp.dhcpServerAddress?.takeIf { HotspotGuard.samePair(mine, it) }
            else null)
            ?: return null
        return HotspotMsg.Joined(mine = mine, host = host)
    }

    /** Host: bind a ServerSocket to the hotspot gateway address and accept the peer. Port, or null. */
    fun listen(j: HotspotMsg.Joined): Int? {
        // Only a running host session that holds a reservation may listen.
        val s = session?.takeIf { it.host && !it.done && it.reservation != null } ?: return null
        HotspotGuard.require(j.host)
        HotspotGuard.require(j.mine)
        if (!HotspotGuard.samePair(j.mine, j.host)) return null
        val sock = ServerSocket()
        try {
            sock.reuseAddress = true
            // Port 0 lets the system pick a free port, and the backlog is 1.
            sock.bind(InetSocketAddress(j.host, 0), 1)
        } catch (_: IOException) {
            try { sock.close() } catch (_: IOException) {}
            return null
        }
        s.server = sock
        // The server is stored before this check. If finish() ran in between it may have seen no
        // server, so the socket is closed here instead.
        if (s.done) { try { sock.close() } catch (_: IOException) {}; return null }
        s.worker("mivotro-hotspot-accept") {
            // One 30 s deadline covers all accepts. For example, after 12 s the timeout becomes
            // 18000 ms, and the floor of 1 keeps it from reaching 0, which would wait forever.
            val deadline = SystemClock.elapsedRealtime() + ACCEPT_TIMEOUT_MS
            while (!s.done && SystemClock.elapsedRealtime() < deadline) {
                sock.soTimeout = (deadline - SystemClock.elapsedRealtime())
                    .coerceAtLeast(1L).toInt()
                // A timeout, or the socket being closed by finish(), ends the loop.
                val c = try { sock.accept() } catch (_: IOException) { break }
                // Only the joiner's reported address, arriving on the gateway address, is
                // accepted. Other peers are closed and waiting continues.
                if (c.inetAddress != j.mine || c.localAddress != j.host) {
                    try { c.close() } catch (_: IOException) {}
                    continue
                }
                // Closing the server after the first valid peer keeps one link per session.
                try { sock.close() } catch (_: IOException) {}
                s.up(c, outbound = false)
                return@worker
            }
            s.finish()
        }
        // The port is returned while accepting continues on the worker thread.
        return sock.localPort
    }

    /** Client: connect to the host over the joined network, pausing longer after each failed try. */
    fun connect(port: Int, host: Inet4Address) {
        val s = session?.takeIf { !it.host && !it.done } ?: return
        // A missing network means the join never completed, so the session ends.
        val net = s.network ?: run { s.finish(); return }
        HotspotGuard.require(host)
        s.worker("mivotro-hotspot-connect") {
            repeat(CONNECT_TRIES) { attempt ->
                if (s.done) return@worker
                val c = Socket()
                try {
                    // Binds the socket to the hotspot network instead of the default network.
                    net.bindSocket(c)
                    c.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                    HotspotGuard.require(c.inetAddress)
                    s.up(c, outbound = true)
                    return@worker
                } catch (_: IOException) {
                    try { c.close() } catch (_: IOException) {}
                    // The pause grows with each failure: 600, 1200, 1800, 2400 and 3000 ms after
                    // failures 1 to 5, including before giving up.
                    Thread.sleep((attempt + 1) * 600L)
                }
            }
            s.finish()
        }
    }

    fun stop() { session?.finish() }

    /**
     * Locked so two callers cannot both see the object idle and create sessions.
     */
    private fun newSession(host: Boolean): Session? = synchronized(this) {
        if (busy) return null
        Session(host).also { session = it; it.watch() }
    }

    private inner class Session(val host: Boolean) {
        @Volatile var done = false
        @Volatile var reservation: WifiManager.LocalOnlyHotspotReservation? = null
        @Volatile var network: Network? = null
        @Volatile var callback: ConnectivityManager.NetworkCallback? = null
        @Volatile var server: ServerSocket? = null
        @Volatile var link: SocketLink? = null
        private val started = SystemClock.elapsedRealtime()

        fun up(c: Socket, outbound: Boolean) {
            // The done check and link assignment share the lock that finish() uses to read link.
            // Either finish() closes the link, or the socket is closed here.
            val l = synchronized(this) {
                if (done) null
                else {
                    c.tcpNoDelay = true
                    // A closing link ends the whole session.
                    SocketLink(c, loop) { finish() }.also { link = it }
                }
            } ?: run {
                try { c.close() } catch (_: IOException) {}
                return
            }
            // Registration, announcement and start happen outside the lock.
            slots.register(l, SystemClock.elapsedRealtime())
            loop.linkUp(l, outbound)
            l.start()
        }

        fun watch() = worker("mivotro-hotspot-watch") {
            while (!done) {
                // Checks every 5 s, so a limit may be acted on up to 5 s late. The limits are 20
                // min total, 90 s without a link, and 60 s of link inactivity.
                Thread.sleep(5_000L)
                val now = SystemClock.elapsedRealtime()
                val l = link
                if (now - started > MAX_MS || (l == null && now - started > SETUP_MS) ||
                    (l != null && now - l.lastActive > IDLE_MS)) finish()
            }
        }

        fun finish() {
            val l = synchronized(this) {
                // done flips once under the lock, so the teardown below runs a single time.
                if (done) return
                done = true
                link
            }
            l?.let { slots.unregister(it); it.close() }
            try { server?.close() } catch (_: IOException) {}
            callback?.let {
                try { cm.unregisterNetworkCallback(it) } catch (_: IllegalArgumentException) {}
            }
            // The reservation is closed on the main thread, where the hotspot callbacks also run.
            main.post {
                try { reservation?.close() } catch (_: Exception) {}
            }
        }

        fun worker(name: String, body: () -> Unit): Thread =
            Thread({
                // Any exception, including an interrupted sleep, ends the session.
                try { body() } catch (_: Exception) { finish() }
            }, name).also { t ->
                t.isDaemon = true
                t.start()
            }
    }

    companion object {
        /**
         * An Int because requestNetwork takes its timeout as an int of milliseconds.
         */
        private const val JOIN_TIMEOUT_MS = 60_000
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val CONNECT_TRIES = 5
        private const val ACCEPT_TIMEOUT_MS = 30_000
        private const val SETUP_MS = 90_000L
        private const val IDLE_MS = 60_000L
        private const val MAX_MS = 20 * 60_000L
    }
}
