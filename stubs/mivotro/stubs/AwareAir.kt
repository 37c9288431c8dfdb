// Stand-in for the Wi-Fi Aware radio: each attach is one phone; the subscribe session of one phone discovers the publish sessions of the others with their service info, and sendMessage carries a message to the other phone's session of the opposite role.
package mivotro.stubs

import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Binder
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiAwareManager

@Implements(WifiAwareManager::class)
class AwareAir : ShadowWifiAwareManager() {
    @RealObject private lateinit var mgr: WifiAwareManager

    private class Session(val phone: Int, val id: Int, val publish: Boolean, val info: ByteArray,
                          val cb: DiscoverySessionCallback, val h: Handler)

    companion object {
        private val sessions = ArrayList<Session>()
        private var next = 1
        /** Takes every phone off the air. */
        fun clear() = synchronized(sessions) { sessions.clear() }
    }

    @Implementation
    override fun attach(cb: AttachCallback, handler: Handler?) {
        val phone = synchronized(sessions) { next++ }
        (handler ?: Handler(Looper.getMainLooper())).post { cb.onAttached(WifiAwareSession(mgr, Binder(), phone)) }
    }

    @Implementation
    override fun publish(phone: Int, looper: Looper, config: PublishConfig, cb: DiscoverySessionCallback) =
        open(phone, looper, cb, true, config.mServiceSpecificInfo ?: ByteArray(0))

    @Implementation
    override fun subscribe(phone: Int, looper: Looper, config: SubscribeConfig, cb: DiscoverySessionCallback) =
        open(phone, looper, cb, false, ByteArray(0))

    private fun open(phone: Int, looper: Looper, cb: DiscoverySessionCallback, publish: Boolean, info: ByteArray) {
        val s = synchronized(sessions) { Session(phone, next++, publish, info, cb, Handler(looper)).also { sessions += it } }
        s.h.post {
            if (publish) cb.onPublishStarted(PublishDiscoverySession(mgr, phone, s.id))
            else cb.onSubscribeStarted(SubscribeDiscoverySession(mgr, phone, s.id))
        }
        // Sessions are matched on role alone, with the service names in the configs ignored, while
        // Wi-Fi Aware pairs publish and subscribe sessions only of the same service name; the
        // match filter given to onServiceDiscovered is always empty here.
        val others = synchronized(sessions) { sessions.filter { it.phone != phone && it.publish != publish } }
        for (o in others) {
            val (pub, sub) = if (publish) s to o else o to s
            sub.h.post { sub.cb.onServiceDiscovered(PeerHandle(pub.phone), pub.info, emptyList()) }
        }
    }

    /**
     * retries is ignored, whereas Wi-Fi Aware retransmits up to that many times before it reports
     * failure.
     */
    @Implementation
    protected fun sendMessage(phone: Int, session: Int, peer: PeerHandle, message: ByteArray, messageId: Int, retries: Int) {
        val (from, to) = synchronized(sessions) {
            val f = sessions.firstOrNull { it.id == session } ?: return
            f to sessions.firstOrNull { it.phone == peer.peerId && it.publish != f.publish }
        }
        val copy = message.copyOf()
        to?.h?.post { to.cb.onMessageReceived(PeerHandle(phone), copy) }
        from.h.post { if (to != null) from.cb.onMessageSendSucceeded(messageId) else from.cb.onMessageSendFailed(messageId) }
    }

    @Implementation
    protected fun terminateSession(phone: Int, session: Int) { synchronized(sessions) { sessions.removeAll { it.id == session } } }

    @Implementation
    protected fun disconnect(phone: Int, binder: Binder) { synchronized(sessions) { sessions.removeAll { it.phone == phone } } }
}
