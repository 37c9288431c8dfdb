// Stand-in for Android's local-only hotspot: startLocalOnlyHotspot answers at once with a reservation for a WPA2 network with a name and passphrase of its own.
package mivotro.stubs

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class HotspotAir : ShadowWifiManager() {
    @RealObject private lateinit var wm: WifiManager

    companion object { private val next = AtomicInteger(1) }

    @Implementation
    protected fun startLocalOnlyHotspot(cb: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        val n = next.getAndIncrement()
        val conf = SoftApConfiguration.Builder().setSsid("DIRECT-mv-$n")
            .setPassphrase("hotspot-pass-$n", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build()
        (handler ?: Handler(Looper.getMainLooper())).post { cb.onStarted(wm.LocalOnlyHotspotReservation(conf)) }
    }
}
