package mivotro.shell

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.os.BatteryManager
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.crypto.SystemRng
import mivotro.core.discovery.Beacon
import mivotro.core.discovery.ContactCard
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.link.Link
import mivotro.core.link.LinkListener
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
import mivotro.eventually
import mivotro.stubs.AwareAir
import mivotro.stubs.DirectAir
import mivotro.stubs.HotspotAir
import mivotro.texts
import mivotro.transport.AwareTransport
import mivotro.transport.SlotManager
import mivotro.transport.WifiDirectDiscovery
import mivotro.transport.sockets.AwareSockets
import mivotro.transport.sockets.HotspotMsg
import mivotro.transport.sockets.HotspotSockets
import mivotro.viewWithText
import mivotro.viewsOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AwareAir::class, DirectAir::class, HotspotAir::class])
class RadiosTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var app: AppRun
    private val phones = ArrayList<SecondPhone>()
    private val radios = ArrayList<() -> Unit>()
    private val zone = TimeZone.getDefault()
    private val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.NEARBY_WIFI_DEVICES)

    @After fun tearDown() {
        radios.forEach { it() }; app.stop(); phones.forEach { it.leave() }
        AwareAir.clear(); DirectAir.clear(); TimeZone.setDefault(zone)
    }

    /** The app on a phone with Wi-Fi Aware, its radio permissions given, [battery] percent left (charging when null). */
    private fun start(battery: Int? = null, granted: Boolean = true) {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        if (granted) shadowOf(ctx).grantPermissions(*perms)
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, true)
        Shadow.extract<AwareAir>(ctx.getSystemService(WifiAwareManager::class.java)).setAvailable(true)
        val bm = shadowOf(ctx.getSystemService(BatteryManager::class.java))
        bm.setIsCharging(battery == null)
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, battery ?: 100)
        app = AppRun()
    }

    private fun phone(name: String) = SecondPhone(name).also { phones += it }

    private fun friend(name: String) = phone(name).also { app.svc.addFriend(ContactCard(it.node.me, it.discovery, name)) }

    /** A compact beacon: it sorts after the app's full one, so the app dials and learns it from its link. */
    private fun beaconOf(p: SecondPhone) = Beacon.encodeCompact(p.discovery, emptyList(), 0, System.currentTimeMillis())

    /** [p]'s Wi-Fi Aware radio, its own transport and data path on its thread; like a friend's phone, it reveals itself
     *  on each link. When [p] [dials], it announces a beacon that sorts before the app's. */
    private fun awareRadio(p: SecondPhone, dials: Boolean = false) {
        p.loop.listener = object : LinkListener by p.node {
            override fun onLinkUp(link: Link, initiator: Boolean) { p.node.onLinkUp(link, initiator); p.node.hintContact(link.handle) }
        }
        val slots = SlotManager()
        val t = AwareTransport(ctx, p.loop, slots, (if (dials) ByteArray(Beacon.SIZE) else beaconOf(p)).let { b -> { b } })
        t.dataPath = AwareSockets(ctx, p.loop, slots)
        t.start()
        radios += t::stop
    }

    /** Another phone's Wi-Fi Direct discovery, announcing [beacon]. */
    private fun directRadio(beacon: ByteArray) {
        val d = WifiDirectDiscovery(ctx, { beacon }) {}
        d.start()
        radios += d::stop
    }

    /** Waits for [cond] while the service ticks: the radios start and stop on the tick. */
    private fun ticking(cond: () -> Boolean) = eventually { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); cond() }

    /** Shows the Me tab, from its button in the tab bar below the page. */
    private fun meTab(): View {
        viewsOf<TextView>(app.screen).last { it.text == ctx.getString(R.string.tab_me) }.performClick()
        return app.screen
    }

    /** Opens the phone test from the Me tab. */
    private fun testPage(): View {
        viewWithText(meTab(), ctx.getString(R.string.test_open))!!.performClick()
        return app.screen
    }

    @Test fun aContactsPhoneHeardOverWifiAwareIsRecognisedAndItsLinkIdentified() {
        start()
        val esi = friend("Esi")
        awareRadio(esi)
        ticking { esi.node.me in app.svc.call { it.peers() } }
        // The app knew its contact's beacon and revealed itself on the link.
        val me = app.svc.call { it.me }
        eventually { me in esi.on { it.peers() } }
    }

    @Test fun aFriendsPhoneThatDialsOverWifiAwareLearnsWhoIAmAndBothAskForOneSecureDataPath() {
        start()
        val esi = friend("Esi")
        awareRadio(esi, dials = true)
        val me = app.svc.call { it.me }
        // Esi reveals itself first; the app, which made Esi its friend, reveals itself back.
        ticking { esi.node.me in app.svc.call { it.peers() } && me in esi.on { it.peers() } }
        // The app answered, so it listens on a port, behind the passphrase Esi's side gives too.
        eventually { asked().filterIsInstance<WifiAwareNetworkSpecifier>().size == 2 }
        val (dialler, answerer) = asked().filterIsInstance<WifiAwareNetworkSpecifier>().sortedBy { it.port }
        assertTrue(dialler.port == 0 && answerer.port > 0 && dialler.passphrase == answerer.passphrase)
    }

    @Test fun aWifiDirectSightingOfAContactIsRecognisedAndAStrangersIsNot() {
        start()
        val esi = ContactCard(Identity.generate().pub, SystemRng.nextBytes(32), "Esi").also(app.svc::saveContact)
        val now = System.currentTimeMillis()
        directRadio(Beacon.encode(SystemRng.nextBytes(32), emptyList(), 0, now))
        val seenOnly = listOf(R.string.test_searching_codes, R.string.test_friend_fix).map(ctx::getString)
        ticking { texts(testPage()).containsAll(seenOnly) }
        directRadio(Beacon.encode(esi.discoveryKey, emptyList(), 0, now))
        eventually { "Esi" in texts(testPage()) }
    }

    /** What the phones asked Android to connect to. */
    private fun asked() = ReflectionHelpers.getStaticField<Map<*, *>>(ShadowConnectivityManager::class.java, "networkCallbacks").values.toList()
        .map { ReflectionHelpers.getField<NetworkRequest>(it, "request").networkSpecifier }

    /** The names of the Wi-Fi networks the app asked Android to join. */
    private fun wifiAskedFor(): List<String> = asked().mapNotNull { (it as? WifiNetworkSpecifier)?.ssidPatternMatcher?.path }

    @Test fun aBulkTransferOverWifiAwareAsksForAHotspotAndAcceptsTheOffer() {
        start()
        val esi = friend("Esi")
        awareRadio(esi)
        // Esi's side of the rendezvous: asked, it starts its hotspot and offers it.
        val hotspot = HotspotSockets(ctx, esi.loop, SlotManager()).also { radios += it::stop }
        esi.on { it.events += object : NodeEvents {
            override fun onDirect(node: Node, from: PubKey, channel: Int, data: ByteArray) {
                if (channel == app.svc.hotspotChannel && HotspotMsg.decode(data) === HotspotMsg.Ask)
                    hotspot.host { offer -> esi.loop.post { node.sendDirect(from, channel, offer!!.encode()) } }
            }
        } }
        val me = app.svc.call { it.me }
        ticking { esi.node.me in app.svc.call { it.peers() } && me in esi.on { it.peers() } }
        assertTrue(app.svc.askBulk(esi.node.me))
        eventually { wifiAskedFor().isNotEmpty() }
        assertTrue(wifiAskedFor().single().startsWith("DIRECT-mv-"))
    }

    /** Moves the local clock to [phase] ms into the low-battery duty period of two minutes. */
    private fun localPhase(phase: Long) {
        val now = System.currentTimeMillis()
        TimeZone.setDefault(SimpleTimeZone(((phase - now % 120_000) % 120_000).toInt(), "duty"))
    }

    @Test fun onLowBatteryTheRadiosListenOnlyInTheDutyWindows() {
        // With 10 % left the radios listen 6 s (and 2 s either side) of every two minutes.
        start(battery = 10)
        awareRadio(phone("Esi"))
        localPhase(119_000)
        ticking { app.svc.call { it.sessionCount() } > 0 }
        localPhase(60_000)
        ticking { app.svc.call { it.sessionCount() } == 0 }
    }

    @Test fun thePhoneTestPageShowsTheSessionsAndTrafficOfALiveLink() {
        start()
        val kwame = phone("Kwame")
        kwame.join(app.svc, friends = true)
        eventually { kwame.node.me in app.svc.call { it.peers() } }
        eventually {
            val shown = texts(testPage())
            val (inB, frames) = app.svc.call { it.stats.bytesIn to it.stats.framesIn }
            "1 · ${app.svc.nameFor(kwame.node.me)}" in shown &&
                shown.any { it.startsWith("↓ ${Formatter.formatShortFileSize(ctx, inB)} · $frames\n") }
        }
    }

    @Test fun whatKeepsTheRadiosOffIsShownOnTheMeTab() {
        start(granted = false)
        val notices = listOf(R.string.radio_perm_title, R.string.wifi_off_title, R.string.loc_off_title).map(ctx::getString)
        fun shown() = texts(meTab()).filter { it in notices }
        assertEquals(listOf(notices[0]), shown())
        shadowOf(ctx).grantPermissions(*perms)
        val wifi = ctx.getSystemService(WifiManager::class.java)
        @Suppress("DEPRECATION") wifi.setWifiEnabled(false)
        assertEquals(listOf(notices[1]), shown())
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertEquals(listOf(notices[2]), shown())
    }
}
