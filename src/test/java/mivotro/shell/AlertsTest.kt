/*
 * Robolectric tests for emergency alerts on the explore tab and for a LoRa radio on USB, with
 * AppRun as the app under test and SecondPhone instances as other nodes that join its service.
 * ShadowLoraRadio keeps what the app writes to the radio in sent and pushes bytes in through
 * receive. The tests follow how friends and a stranger confirm an alert, how an endorsement
 * spreads, how the radio is bridged in both directions, how USB permission is granted, and how
 * transmissions are spaced. Every app and phone created is recorded so that tearDown can stop it
 * after each test.
 */
package mivotro.shell

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbManager
import android.widget.EditText
import android.widget.TextView
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.ShadowLoraRadio
import mivotro.core.discovery.ContactCard
import mivotro.core.emergency.AlertBoard
import mivotro.core.id.Identity
import mivotro.emergency.AlertActivity
import mivotro.emergency.LoraBridge
import mivotro.eventually
import mivotro.texts
import mivotro.viewWithText
import mivotro.viewsOf
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoraRadio::class])
class AlertsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val usb = ctx.getSystemService(UsbManager::class.java)
    private val runs = ArrayList<AppRun>()
    private val phones = ArrayList<SecondPhone>()

    /**
     * Each run started is stopped and each phone created leaves, whatever the test's outcome.
     */
    @After fun tearDown() { runs.forEach { it.stop() }; phones.forEach { it.leave() } }

    private fun start(): AppRun {
        // The name "Kofi" is written to the "mivotro" preferences before each AppRun is created.
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        return AppRun().also { runs += it }
    }

    private fun phone() = SecondPhone().also { phones += it }

    /** Taps the tab in the bar, below the page whose title may be the same word. */
    private fun tab(app: AppRun, label: Int) {
        viewsOf<TextView>(app.screen).last { it.text.toString() == ctx.getString(label) }.performClick()
    }

    /**
     * Joins all visible texts into one string and is true only if every given string occurs in it,
     * in any order.
     */
    private fun shows(app: AppRun, vararg s: String) = texts(app.screen).joinToString("\n").let { t -> s.all { it in t } }

    @Test fun anAlertFromAFriendShowsUnconfirmedUntilAnotherFriendConfirmsIt() {
        val app = start()
        val (b, c, d) = List(3) { phone() }
        // B and C are my friends, added as the screens add them; D is a stranger.
        listOf(b, c).forEach { app.svc.addFriend(ContactCard(it.node.me, it.discovery, "Friend")) }
        // Every phone joins the app's service, the stranger included.
        listOf(b, c, d).forEach { it.join(app.svc) }

        tab(app, R.string.tab_explore)
        assertTrue(shows(app, ctx.getString(R.string.alerts_near_you), ctx.getString(R.string.no_alerts)))
        // The alert is created and originated on b's node, and its value is kept for the
        // endorsements later on.
        val alert = b.on { n -> AlertBoard.create(n.identity, n.now(), 3, "Madina", "Flood on the main road").also { n.originate(it) } }
        eventually { shows(app, "Flood on the main road", "Madina", ctx.getString(R.string.sev_danger), ctx.getString(R.string.alert_unconfirmed)) }
        // single fails unless exactly one notification carries the alerts_near_you title.
        val notice = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .single { shadowOf(it).contentTitle == ctx.getString(R.string.alerts_near_you) }
        assertTrue(shadowOf(notice).contentText.contains("Flood on the main road"))

        // Both c and d must hold the alert before either of them endorses it.
        eventually { c.on { it.alerts.views() }.isNotEmpty() && d.on { it.alerts.views() }.isNotEmpty() }
        // d is not a friend: its endorsement shows as one endorser, yet the alert stays
        // unconfirmed.
        d.on { it.originate(AlertBoard.endorse(it.identity, it.now(), alert)) }
        val one = ctx.resources.getQuantityString(R.plurals.alert_endorsers, 1, 1)
        eventually { shows(app, one) }
        assertTrue(shows(app, ctx.getString(R.string.alert_unconfirmed)))
        // Once friend c also endorses, two endorsers show, the alert reads as confirmed and its
        // status is VERIFIED.
        c.on { it.originate(AlertBoard.endorse(it.identity, it.now(), alert)) }
        val two = ctx.resources.getQuantityString(R.plurals.alert_endorsers, 2, 2)
        eventually { shows(app, ctx.getString(R.string.alert_confirmed), two) }
        assertEquals(AlertBoard.Status.VERIFIED, app.svc.call { it.alerts.status(alert.id) })
    }

    @Test fun confirmingAnAlertSendsMyEndorsementToTheOtherPhones() {
        val app = start()
        val b = phone().also { it.join(app.svc) }
        b.on { n -> n.originate(AlertBoard.create(n.identity, n.now(), 2, "Osu", "Road closed")) }
        tab(app, R.string.tab_explore)
        eventually { shows(app, "Road closed") }
        // Tapping endorse opens a dialog, and its positive button confirms the endorsement.
        viewWithText(app.screen, ctx.getString(R.string.endorse_alert))!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val me = app.svc.call { it.me }
        // b must come to hold exactly one alert whose endorsers are exactly the app's own key.
        eventually { b.on { it.alerts.views() }.single().endorsers == setOf(me) }
        eventually { shows(app, ctx.resources.getQuantityString(R.plurals.alert_endorsers, 1, 1)) }
        // After endorsing, the endorse button no longer shows.
        assertTrue(viewWithText(app.screen, ctx.getString(R.string.endorse_alert)) == null)
    }

    /**
     * Fills the first EditText, taps send-now, confirms the dialog, and then idles the main looper
     * so that the work the tap posts has run before this returns.
     */
    private fun sendAlert(screen: AlertActivity, text: String) {
        viewsOf<EditText>(screen.window.decorView)[0].setText(text)
        viewWithText(screen.window.decorView, ctx.getString(R.string.alert_send_now))!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Fails unless exactly one stored alert has this text.
     */
    private fun bundleOf(app: AppRun, text: String) = app.svc.alerts().single { it.alert.text == text }.bundle

    @Test fun aPluggedInRadioCarriesAlertsBothWaysUntilUnplugged() {
        val radioDevice = ShadowLoraRadio.device()
        // true marks the device as already permitted.
        shadowOf(usb).addOrUpdateUsbDevice(radioDevice, true)
        // An ATTACHED intent must resolve to MainActivity, so plugging in the radio opens the app.
        val launch = ctx.packageManager.resolveActivity(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0)!!
        assertEquals(MainActivity::class.java.name, launch.activityInfo.name)
        val app = start()
        val radio = ShadowLoraRadio.last!!
        tab(app, R.string.tab_me)
        assertTrue(shows(app, "LoRa radio", ctx.getString(R.string.pass_active)))

        sendAlert(Robolectric.buildActivity(AlertActivity::class.java).setup().get(), "Fire at the market")
        val mine = bundleOf(app, "Fire at the market")
        // The radio's output must be exactly one slip-framed encoding of my alert's bundle.
        eventually { radio.sent.toByteArray().contentEquals(LoraBridge.slip(mine.encoded)) }

        val far = AlertBoard.create(Identity.generate(), System.currentTimeMillis(), 4, "Ho", "Bridge down")
        // far is signed by a fresh identity and reaches the app only through the radio.
        radio.receive(LoraBridge.slip(far.encoded))
        eventually { app.svc.alerts().any { it.bundle.id == far.id } }
        // Receiving far did not add to sent: an alert that came in by radio is not written back to
        // the radio.
        assertArrayEquals(LoraBridge.slip(mine.encoded), radio.sent.toByteArray())

        // The DETACHED broadcast must close the radio and remove its row from the Me tab.
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, radioDevice))
        ShadowLooper.idleMainLooper()
        assertFalse(radio.open)
        tab(app, R.string.tab_me)
        assertFalse(shows(app, "LoRa radio"))
    }

    @Test fun aRadioPluggedInWithoutPermissionIsBridgedOnceAllowedAndStopsWithTheService() {
        val app = start()
        val radioDevice = ShadowLoraRadio.device()
        // false leaves the device without permission, so the ATTACHED broadcast below does not
        // bring the radio up and radioName stays null.
        shadowOf(usb).addOrUpdateUsbDevice(radioDevice, false)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, radioDevice))
        ShadowLooper.idleMainLooper()
        assertEquals(null, app.svc.radioName())
        // The answer the app asked for; Android sends it with the device once the user allows.
        val answer = PendingIntent.getBroadcast(ctx, 0, Intent("${ctx.packageName}.RADIO_PERMISSION").setPackage(ctx.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        // FLAG_NO_CREATE makes getBroadcast above return only a PendingIntent the app already
        // registered, so its !! checks that the app asked for permission; the shadow grants access
        // before the answer is sent.
        shadowOf(usb).addOrUpdateUsbDevice(radioDevice, true)
        answer.send(ctx, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, radioDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        ShadowLooper.idleMainLooper()
        assertEquals("LoRa radio", app.svc.radioName())
        val radio = ShadowLoraRadio.last!!
        // runs is cleared so that tearDown does not stop this run a second time.
        app.stop(); runs.clear()
        assertFalse(radio.open)
    }

    /**
     * Three alerts are sent back to back: the first goes out at once and each later one waits at
     * least MIN_TX_INTERVAL_MS, so the waits below take a longer limit.
     */
    @Test fun alertsWithin30SecondsOfTheLastFrameWaitTheirTurn() {
        shadowOf(usb).addOrUpdateUsbDevice(ShadowLoraRadio.device(), true)
        val app = start()
        val radio = ShadowLoraRadio.last!!
        val screen = Robolectric.buildActivity(AlertActivity::class.java).setup().get()
        val t0 = System.currentTimeMillis()
        listOf("One", "Two", "Three").forEach { sendAlert(screen, it) }
        val (one, two, three) = listOf("One", "Two", "Three").map { LoraBridge.slip(bundleOf(app, it).encoded) }
        eventually { radio.sent.toByteArray().contentEquals(one) }
        // The second frame may not appear until one interval has passed since t0.
        eventually(40_000) { radio.sent.toByteArray().contentEquals(one + two) }
        assertTrue(System.currentTimeMillis() - t0 >= LoraBridge.MIN_TX_INTERVAL_MS)
        eventually(40_000) { radio.sent.toByteArray().contentEquals(one + two + three) }
        // The third frame comes only after two intervals.
        assertTrue(System.currentTimeMillis() - t0 >= 2 * LoraBridge.MIN_TX_INTERVAL_MS)
    }
}
