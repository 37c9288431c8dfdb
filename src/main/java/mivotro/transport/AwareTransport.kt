package mivotro.transport

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger
import mivotro.core.link.Link
import mivotro.core.link.LinkKind

/**
 * Wi-Fi Aware: a message-mode pipe. Each PUBLISHER folds its beacon into the
 * publish ServiceSpecificInfo; each SUBSCRIBER decides who initiates
 * (lexicographic lower beacon initiates) from that field alone.
 *
 * Discovery and messaging callbacks arrive on the transport's own handler
 * thread; link events and frames are handed on to the node loop.
 */
class AwareTransport(
    private val ctx: Context,
    private val loop: NodeLoop,
    private val slots: SlotManager,
    private val beacon: () -> ByteArray,
) {
    @Volatile var dataPath: DataPath? = null

    companion object {
        const val SERVICE = "mivotro-g2"
        const val MAX_MESSAGE = 255      // the message-mode MTU we assume
        const val MAX_IN_FLIGHT = 8      // bounded queue: drop, never block
    }

    private val manager =
        if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE))
            ctx.getSystemService(Context.WIFI_AWARE_SERVICE) as WifiAwareManager?
        else null

    private var session: WifiAwareSession? = null
    private var pub: PublishDiscoverySession? = null
    private var sub: SubscribeDiscoverySession? = null
    private val links = HashMap<PeerHandle, AwareLink>()
    /**
     * The callback thread is started once at construction; stop() does not end it.
     */
    private val cbThread = HandlerThread("mivotro-aware").apply { start() }
    private val cb = Handler(cbThread.looper)
    private val msgIds = AtomicInteger(1)

    val available: Boolean get() = manager?.isAvailable == true

    fun start() {
        val m = manager ?: return
        // The session check stops a second attach while one is live.
        if (!m.isAvailable || session != null) return
        m.attach(object : AttachCallback() {
            override fun onAttached(s: WifiAwareSession) {
                session = s
                // beacon() is read once here, so the publish keeps this value until
                // refreshBeacon() restarts discovery.
                s.publish(
                    PublishConfig.Builder().setServiceName(SERVICE)
                        .setServiceSpecificInfo(beacon()).build(), pubCb, cb)
                s.subscribe(
                    SubscribeConfig.Builder().setServiceName(SERVICE).build(), subCb, cb)
            }
        }, cb)
    }

    fun stop() {
        dataPath?.stopAll()
        // The snapshot is taken first because each close() removes its link from the map being
        // walked.
        synchronized(links) { links.values.toList() }.forEach { it.close() }
        pub?.close(); sub?.close(); session?.close()
        pub = null; sub = null; session = null
    }

    /** Restarts discovery so the publish carries the current beacon. */
    fun refreshBeacon() { stop(); start() }

    // --- publisher side --------------------------------------------------

    private val pubCb = object : DiscoverySessionCallback() {
        override fun onPublishStarted(s: PublishDiscoverySession) { pub = s }
        override fun onMessageReceived(peer: PeerHandle, message: ByteArray) {
            // An unknown peer messaging the publisher becomes a responder link,
            // if a slot can be had.
            val l = synchronized(links) { links[peer] } ?: run {
                if (!slots.admit(SystemClock.elapsedRealtime())) return
                // Until onPublishStarted has run, a message from an unknown peer is not turned
                // into a link, and the reservation is given back.
                val p = pub ?: run { slots.release(); return }
                newLink(peer, p, initiator = false, peerBeacon = null)
            }
            loop.frame(l, message)
        }
        // A failed send counts as done too; there is no resend here.
        override fun onMessageSendSucceeded(messageId: Int) = acked(messageId)
        override fun onMessageSendFailed(messageId: Int) = acked(messageId)
    }

    // --- subscriber side -------------------------------------------------

    private val subCb = object : DiscoverySessionCallback() {
        override fun onSubscribeStarted(s: SubscribeDiscoverySession) { sub = s }

        override fun onServiceDiscovered(
            peer: PeerHandle, serviceSpecificInfo: ByteArray, matchFilter: List<ByteArray>,
        ) {
            val mine = beacon()
            // Lexicographic lower beacon initiates.
            if (compare(mine, serviceSpecificInfo) >= 0) return
            if (synchronized(links) { links.containsKey(peer) }) return
            if (!slots.admit(SystemClock.elapsedRealtime())) return
            val s = sub ?: run { slots.release(); return }
            // The link keeps its own copy of the advertised beacon.
            newLink(peer, s, initiator = true, peerBeacon = serviceSpecificInfo.copyOf())
        }

        // On the subscriber side, messages from peers without a link are ignored. No link is
        // admitted from here.
        override fun onMessageReceived(peer: PeerHandle, message: ByteArray) {
            synchronized(links) { links[peer] }?.let { loop.frame(it, message) }
        }
        override fun onMessageSendSucceeded(messageId: Int) = acked(messageId)
        override fun onMessageSendFailed(messageId: Int) = acked(messageId)
    }

    private fun newLink(
        peer: PeerHandle, via: DiscoverySession, initiator: Boolean, peerBeacon: ByteArray?,
    ): AwareLink {
        val l = AwareLink(peer, via, peerBeacon)
        // The link is put in the map before it is announced, so a message that arrives right
        // afterwards is routed to it.
        synchronized(links) { links[peer] = l }
        // This takes over the reservation that admit() made.
        slots.register(l, SystemClock.elapsedRealtime())
        loop.linkUp(l, initiator)
        // Offer the new peer to the data-path add-on, if any, on the callback thread.
        dataPath?.let { dp -> cb.post { dp.offer(peer, via, via is PublishDiscoverySession, peerBeacon) } }
        return l
    }

    private fun acked(id: Int) {
        // messageId is per-send; map back to whichever link sent it.
        synchronized(links) { links.values.toList() }.forEach { it.acked(id) }
    }

    private fun compare(a: ByteArray, b: ByteArray): Int {
        val n = minOf(a.size, b.size)
        for (i in 0 until n) {
            // Masking with 0xFF compares bytes unsigned, so 0x80 sorts above 0x7F. Kotlin's signed
            // Byte would put it below.
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return d
        }
        // When one array is a prefix of the other, the shorter one sorts first.
        return a.size - b.size
    }

    inner class AwareLink(
        private val peer: PeerHandle,
        private val via: DiscoverySession,
        override val peerBeacon: ByteArray?,
    ) : Link, BeaconLink {
        override val handle: Long = NodeLoop.nextHandle()
        override val mtu = MAX_MESSAGE
        override val kind = LinkKind.WIFI_AWARE_MSG
        @Volatile private var closed = false
        private val inFlight = LinkedHashMap<Int, Long>()  // messageId -> sent-at

        override fun send(frame: ByteArray): Boolean = synchronized(this) {
            val now = SystemClock.elapsedRealtime()
            // Entries older than 10 s are dropped, so a send whose result never arrives stops
            // holding one of the MAX_IN_FLIGHT places.
            inFlight.entries.removeIf { now - it.value > 10_000 }
            // Refusal returns false rather than waiting. The caller decides whether to drop or
            // retry, and frames over 255 bytes are never split.
            if (closed || inFlight.size >= MAX_IN_FLIGHT || frame.size > mtu) return false
            // Ids come from one counter shared by every link of this transport, so an id resolved
            // in acked() matches at most one link's map.
            val id = msgIds.getAndIncrement()
            inFlight[id] = now
            via.sendMessage(peer, id, frame)
            true
        }

        fun acked(id: Int) = synchronized(this) { inFlight.remove(id) }

        override fun close() {
            if (closed) return
            closed = true
            synchronized(links) { links.remove(peer) }
            slots.unregister(this); loop.linkDown(this)
        }
    }

    /**
     * Hook for an optional socket-mode data path: it is offered every new peer
     * together with the discovery session, whether that session publishes and
     * the peer's beacon when known, and is stopped along with the transport.
     */
    interface DataPath {
        fun offer(peer: PeerHandle, via: DiscoverySession, publisher: Boolean, peerBeacon: ByteArray?)
        fun stopAll()
    }
}
