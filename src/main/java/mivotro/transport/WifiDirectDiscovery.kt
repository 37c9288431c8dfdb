package mivotro.transport

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import mivotro.core.id.Base32

/**
 * Wi-Fi Direct is DISCOVERY-ONLY here.
 *
 * It advertises our beacon in a DNS-SD TXT record and reports the beacons it
 * sees from peers. It admits no pipe and owns no link.
 */
class WifiDirectDiscovery(
    private val ctx: Context,
    private val beacon: () -> ByteArray,
    private val onSeen: (ByteArray) -> Unit,
) {
    private val p2p = ctx.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
    private var channel: WifiP2pManager.Channel? = null

    fun start() {
        val m = p2p ?: return
        // If initialize returns null, nothing is advertised and stop() does nothing.
        val chan = m.initialize(ctx, ctx.mainLooper, null) ?: return
        channel = chan
        // Advertise the beacon in the service TXT record.
        val txt = mapOf("b" to Base32.encode(beacon()))
        m.addLocalService(chan,
            WifiP2pDnsSdServiceInfo.newInstance("mivotro", "_mivotro._udp", txt), null)
        // Records without a "b" entry are ignored.
        m.setDnsSdResponseListeners(chan, null) { _, record, _ ->
            record["b"]?.let(Base32::decode)?.let(onSeen)
        }
        m.addServiceRequest(chan, WifiP2pDnsSdServiceRequest.newInstance("_mivotro._udp"), null)
        m.discoverServices(chan, null)
    }

    fun stop() {
        // Only local services and requests are cleared; the channel is kept.
        val m = p2p ?: return; val chan = channel ?: return
        m.clearLocalServices(chan, null); m.clearServiceRequests(chan, null)
    }
}
