/*
 * Sets up a TCP link to one discovered Wi-Fi Aware peer per Attempt. offer records an Attempt in
 * the shared attempts map and calls start, which requests an Aware data network for that peer.
 * When the network reports its capabilities, the publisher side binds a server socket and waits
 * for the peer, while the subscriber side connects to the publisher's advertised port. A connected
 * socket goes to up, which wraps it in a SocketLink and hands it to the slot manager and the node
 * loop. Any failure, timeout, network loss or link close ends in finish, which tears down every
 * resource and frees the map entry.
 */
package mivotro.transport.sockets

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.os.SystemClock
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Arrays
import mivotro.core.crypto.SystemRng
import mivotro.transport.AwareTransport
import mivotro.transport.NodeLoop
import mivotro.transport.SlotManager

/**
 * The data path once a NAN peer is found: plain TCP sockets over a Wi-Fi Aware
 * data network. The publisher listens on a random port, the subscriber connects;
 * both ends accept only link-local addresses.
 */
class AwareSockets(
    ctx: Context,
    private val loop: NodeLoop,
    private val slots: SlotManager,
) : AwareTransport.DataPath {

    /**
     * Used both to request the Aware network and to read the link addresses of the network it
     * delivers.
     */
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    /**
     * Guarded by its own monitor; each Attempt removes its own entry when it finishes.
     */
    private val attempts = HashMap<PeerHandle, Attempt>()

    override fun offer(peer: PeerHandle, via: DiscoverySession, publisher: Boolean, peerBeacon: ByteArray?) {
        val att = synchronized(attempts) {
            // A peer that already has an attempt, or any new peer while MAX_PATHS attempts exist,
            // is dropped; the return leaves both the lock and the method.
            if (peer in attempts || attempts.size >= MAX_PATHS) return
            Attempt(peer, publisher, peerBeacon).also { attempts[peer] = it }
        }
        try {
            // If start throws, for example from requestNetwork, finish frees the map slot at once.
            att.start(via)
        } catch (e: Exception) {
            att.finish()
        }
    }

    override fun stopAll() {
        // Takes a copy under the lock and finishes outside it, because each finish removes its own
        // entry and iterating the live map while it shrinks would fail.
        synchronized(attempts) { attempts.values.toList() }.forEach { it.finish() }
    }

    inner class Attempt(private val peer: PeerHandle, val publisher: Boolean, private val peerBeacon: ByteArray?) {

        private var port = 0
        /**
         * Set only after requestNetwork returns, so finish unregisters the callback only when it
         * was registered; unregistering an unknown callback throws IllegalArgumentException.
         */
        @Volatile private var started = false

        /**
         * Set once, under this Attempt's monitor in finish; the workers and both entry points
         * check it to stop early.
         */
        @Volatile private var done = false
        @Volatile private var server: ServerSocket? = null
        @Volatile private var socket: Socket? = null
        @Volatile private var link: SocketLink? = null

        private val callback = object : ConnectivityManager.NetworkCallback() {
            // Can fire several times for one network; listenOn and connectOn ignore repeats, and
            // capabilities without Aware info or a peer address wait for a later call.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                try {
                    val info = caps.transportInfo as? WifiAwareNetworkInfo ?: return
                    val peerAddr = info.peerIpv6Addr ?: return
                    // The subscriber learns the publisher's port from the network info; the
                    // publisher already chose its own port in start.
                    if (publisher) listenOn(network, peerAddr)
                    else connectOn(network, peerAddr, info.port)
                } catch (e: Exception) {
                    finish()
                }
            }
            // Also reached when the request times out after REQUEST_TIMEOUT_MS.
            override fun onUnavailable() { finish() }
            override fun onLost(network: Network) { finish() }
        }

        /** The publisher random port (49152..65535); the server socket is bound only
         *  after the peer address arrives, privately on the exact link-local address. */
        fun start(via: DiscoverySession) {
            val spec = WifiAwareNetworkSpecifier.Builder(via, peer).setPskPassphrase(PASSPHRASE)
            if (publisher) {
                // Two random bytes form an unsigned value from 0 to 65535.
                val p = SystemRng.nextBytes(2).let {
                    ((it[0].toInt() and 0xFF) shl 8) or (it[1].toInt() and 0xFF)
                }
                // The remainder lies in 0..16383, so the port falls in 49152..65535; for example
                // 0x1234 = 4660 gives port 53812.
                port = 49152 + (p % 16384)   // IANA dynamic range
                spec.setPort(port).setTransportProtocol(TCP)
            }
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(spec.build())
                .build()
            cm.requestNetwork(request, callback, REQUEST_TIMEOUT_MS)
            started = true
        }

        /** Accept only our link-local peer. */
        internal fun listenOn(network: Network, peerAddr: Inet6Address) {
            // A server that is already set means a listener exists for this network.
            if (server != null || done) return   // capabilities fire repeatedly
            LinkLocalGuard.require(peerAddr)
            // A link-local address without a scope id names no interface, so the attempt cannot
            // proceed.
            if (peerAddr.scopeId == 0) { finish(); return }
            // Our own address is the first IPv6 link-local address on the Aware network; with
            // none, the attempt ends.
            val mine = cm.getLinkProperties(network)?.linkAddresses
                ?.map { it.address }
                ?.firstNotNullOfOrNull { it.takeIf { a -> a is Inet6Address && a.isLinkLocalAddress } }
                ?: run { finish(); return }
            // The peer's scope id is reused so the bind address names the same interface.
            val bindAddr = Inet6Address.getByAddress(null, mine.address, peerAddr.scopeId)
            LinkLocalGuard.require(bindAddr)
            val ss = ServerSocket()
            server = ss
            worker("mivotro-ndp-accept") {
                ss.reuseAddress = true
                // A backlog of 1 holds at most one pending connection.
                ss.bind(InetSocketAddress(bindAddr, port), 1)
                val stop = SystemClock.elapsedRealtime() + ACCEPT_TIMEOUT_MS
                while (!done && SystemClock.elapsedRealtime() < stop) {
                    // Each accept waits only for the time left, at least 1 ms, since a timeout of
                    // 0 would wait forever.
                    ss.soTimeout = (stop - SystemClock.elapsedRealtime()).coerceAtLeast(1).toInt()
                    val client = try {
                        ss.accept()
                    } catch (e: java.io.IOException) {
                        // A socket timeout is an IOException, so reaching the deadline or a close
                        // from finish ends the loop.
                        break   // timeout → attempt failed
                    }
                    val a = client.inetAddress as? Inet6Address
                    // The connection is accepted only if its source is exactly the peer's address.
                    if (a != null && LinkLocalGuard.allowed(a) && Arrays.equals(a.address, peerAddr.address)) {
                        try { ss.close() } catch (e: java.io.IOException) {}
                        // Cleared so that a later finish leaves the closed listener alone; up now
                        // owns the client.
                        server = null
                        up(client)
                        return@worker
                    }
                    try { client.close() } catch (e: java.io.IOException) {}
                    // wrong source → keep listening until the deadline, then give up
                }
                // Reached on deadline, accept error or done.
                finish()
            }
        }

        /** Connects to the publisher's link-local address and port, retrying a few times. */
        internal fun connectOn(network: Network, peerAddr: Inet6Address, peerPort: Int) {
            // A port of zero or less means the publisher's port is not known yet; a later
            // capabilities call may carry it.
            if (socket != null || done || peerPort <= 0) return
            LinkLocalGuard.require(peerAddr)
            if (peerAddr.scopeId == 0) { finish(); return }
            val dst = InetSocketAddress(peerAddr, peerPort)
            val first = Socket()
            // Stored before the worker runs, so a finish that comes early can still close it.
            socket = first
            worker("mivotro-ndp-connect") {
                for (t in 1..CONNECT_TRIES) {
                    if (done) return@worker
                    val s = if (t == 1) first else Socket()
                    // Published before connect, so finish can close the socket in progress and
                    // break a blocking connect.
                    socket = s
                    try {
                        network.bindSocket(s)
                        LinkLocalGuard.require(dst.address)   // checked before connect(), not after
                        s.connect(dst, CONNECT_TIMEOUT_MS)
                        LinkLocalGuard.require(s.inetAddress)
                        up(s)
                        return@worker
                    } catch (e: java.io.IOException) {
                        try { s.close() } catch (e2: java.io.IOException) {}
                        // The wait grows by 700 ms per try, from 700 to 3500 ms, and also follows
                        // the last failure before finish.
                        Thread.sleep(t * 700L)   // the listener may not be bound yet
                    }
                }
                finish()
            }
        }

        private fun up(c: Socket) {
            // Shares a monitor with finish: either up sees done and closes the socket, or finish
            // later sees link and unregisters and closes it.
            val l = synchronized(this) {
                if (done) { null }
                else {
                    c.tcpNoDelay = true
                    socket = c
                    // The link's close callback ends the attempt.
                    SocketLink(c, loop, peerBeacon) { finish() }.also { link = it }
                }
            }
            if (l == null) { try { c.close() } catch (e: java.io.IOException) {}; return }
            // Registered with the current elapsed time before the loop is told of the link and
            // before it starts.
            slots.register(l, SystemClock.elapsedRealtime())
            // true on the connecting side (the subscriber)
            loop.linkUp(l, !publisher)
            l.start()
        }

        /**
         * Can be called from any thread any number of times; only the first call acts.
         */
        fun finish() {
            val l = synchronized(this) {
                if (done) return
                done = true
                link
            }
            // The identity check keeps a newer Attempt for the same peer in the map.
            synchronized(attempts) { if (attempts[peer] === this) attempts.remove(peer) }
            if (l != null) { slots.unregister(l); l.close() }
            try { server?.close() } catch (e: java.io.IOException) {}
            try { socket?.close() } catch (e: java.io.IOException) {}
            if (started) {
                try { cm.unregisterNetworkCallback(callback) } catch (e: IllegalArgumentException) {}
            }
        }

        private fun worker(name: String, body: () -> Unit) = Thread({
            // Any exception in a worker body ends the attempt.
            try { body() } catch (e: Exception) { finish() }
        }, name).apply { isDaemon = true; start() }
    }

    companion object {
        private const val TCP = 6
        /** The same on both ends: Android opens a port only on a secure link; the node's sessions authenticate and encrypt. */
        private const val PASSPHRASE = "mivotro-aware-path"
        /**
         * Counts pending and connected attempts alike, since entries stay in the map until finish.
         */
        const val MAX_PATHS = 2
        private const val REQUEST_TIMEOUT_MS = 30_000
        private const val ACCEPT_TIMEOUT_MS = 30_000
        private const val CONNECT_TRIES = 5
        private const val CONNECT_TIMEOUT_MS = 5_000
    }
}
