// Stand-in for Wi-Fi Direct service discovery: the TXT record of each channel's local DNS-SD service reaches the TXT listener of every other channel that discovers services.
package mivotro.stubs

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class DirectAir : ShadowWifiP2pManager() {

    companion object {
        private val records = HashMap<WifiP2pManager.Channel, Map<String, String>>()
        private val listeners = HashMap<WifiP2pManager.Channel, WifiP2pManager.DnsSdTxtRecordListener>()
        private val discovering = HashSet<WifiP2pManager.Channel>()
        /** Takes every phone off the air. */
        fun clear() = synchronized(records) { records.clear(); listeners.clear(); discovering.clear() }
    }

    @Implementation
    protected fun addLocalService(c: WifiP2pManager.Channel, info: WifiP2pServiceInfo, l: WifiP2pManager.ActionListener?) {
        synchronized(records) { records[c] = txt(info) }
        deliver()
    }

    @Implementation
    protected fun setDnsSdResponseListeners(c: WifiP2pManager.Channel, s: WifiP2pManager.DnsSdServiceResponseListener?,
                                            t: WifiP2pManager.DnsSdTxtRecordListener?) {
        synchronized(records) { if (t != null) listeners[c] = t else listeners.remove(c) }
    }

    /**
     * Service requests are ignored: every discovering channel gets every other channel's record
     * whatever it asked for. No ActionListener in this stub is ever called, while WifiP2pManager
     * reports onSuccess or onFailure.
     */
    @Implementation
    protected fun addServiceRequest(c: WifiP2pManager.Channel, r: WifiP2pServiceRequest, l: WifiP2pManager.ActionListener?) {}

    @Implementation
    protected fun discoverServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) {
        synchronized(records) { discovering += c }
        deliver()
    }

    @Implementation
    protected fun clearLocalServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { synchronized(records) { records.remove(c) } }

    @Implementation
    protected fun clearServiceRequests(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { synchronized(records) { discovering -= c } }

    /** Hands every record to every other discovering channel's listener, on the main thread. */
    private fun deliver() {
        val out = synchronized(records) {
            discovering.mapNotNull { d -> listeners[d]?.let { l -> records.filterKeys { it != d }.values.map { l to it } } }.flatten()
        }
        val main = Handler(Looper.getMainLooper())
        // The domain name is fixed and the source device is blank, where the real manager gives
        // the peer the record came from.
        for ((l, r) in out) main.post { l.onDnsSdTxtRecordAvailable("mivotro._mivotro._udp.local.", r, WifiP2pDevice()) }
    }

    /** The TXT record of a DNS-SD service: the data of its TXT query, length-prefixed key=value strings. */
    private fun txt(info: WifiP2pServiceInfo): Map<String, String> {
        val hex = info.supplicantQueryList.last().split(" ").last()
        val b = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        val out = HashMap<String, String>()
        var i = 0
        while (i < b.size) {
            val s = String(b, i + 1, b[i].toInt() and 0xFF)
            i += 1 + s.length
            out[s.substringBefore('=')] = s.substringAfter('=')
        }
        return out
    }
}
