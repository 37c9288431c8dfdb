/*
 * Robolectric tests of sharing files and apps with a simulated second phone, plus two
 * update-install checks. Most tests call start, which saves a name, runs AppRun and joins a
 * SecondPhone named Esi as a friend. PhoneTransfers gives that phone a Transfers engine fed from
 * direct messages on Transfers.CHANNEL. The UI is driven by tapping visible texts, with the main
 * looper idled around each click, and both sides are polled with eventually until the expected
 * state or text appears. sendToEsi covers outgoing shares, and acceptFromEsi covers incoming
 * offers saved into Downloads.
 */
package mivotro.shell

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.File
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.crypto.SystemRng
import mivotro.core.discovery.ContactCard
import mivotro.core.id.PubKey
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
import mivotro.core.transfer.Transfers
import mivotro.eventually
import mivotro.texts
import mivotro.ticking
import mivotro.viewWithText
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** The other phone's app: its own transfers engine on its thread, on direct channel 1 of its node; [alter] changes a byte of each chunk it sends. */
private class PhoneTransfers(private val phone: SecondPhone, alter: Boolean) : NodeEvents {
    /**
     * With alter set, each message whose first byte is 5 has its last byte incremented before the
     * node sends it, so the receiver gets content other than what was offered; other messages pass
     * unchanged.
     */
    private val transfers = Transfers(SystemRng, System::currentTimeMillis) { k, d ->
        if (alter && d[0] == 5.toByte()) d[d.size - 1] = (d[d.size - 1] + 1).toByte()
        phone.node.sendDirect(k, Transfers.CHANNEL, d)
    }
    init { phone.on { it.events += this } }
    /**
     * Only messages on the transfers channel reach the engine; messages on other channels are
     * dropped.
     */
    override fun onDirect(node: Node, from: PubKey, channel: Int, data: ByteArray) { if (channel == Transfers.CHANNEL) transfers.receive(from, data) }
    fun <T> on(block: (Transfers) -> T): T = phone.on { block(transfers) }
}

/**
 * read returns bytes from offset, up to max of them, cut at the end: with 10 bytes, offset 8 and
 * max 4 it returns the last two.
 */
private class Bytes(private val b: ByteArray) : Transfers.Source {
    override val size = b.size.toLong()
    override fun read(offset: Long, max: Int) = b.copyOfRange(offset.toInt(), minOf(b.size.toLong(), offset + max).toInt())
    override fun close() {}
}

private class Saved : Transfers.Sink {
    val out = ByteArrayOutputStream(); var ok: Boolean? = null
    override fun write(b: ByteArray) = out.write(b)
    override fun finish(ok: Boolean) { this.ok = ok }
}

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var app: AppRun
    private lateinit var phone: SecondPhone
    private lateinit var pt: PhoneTransfers

    @After fun tearDown() { app.stop(); if (::phone.isInitialized) phone.leave() }

    private fun start(withPhone: Boolean = true, alter: Boolean = false) {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        app = AppRun()
        if (!withPhone) return
        phone = SecondPhone("Esi"); pt = PhoneTransfers(phone, alter)
        app.svc.addFriend(ContactCard(phone.node.me, phone.discovery, "Esi"))
        phone.join(app.svc, friends = true)
        // Tests begin only once Esi's key is among the service's peers.
        eventually { phone.node.me in app.svc.call { it.peers() } }
    }

    /**
     * Idles the main looper before the lookup so pending UI work is done, and after the click so
     * the work it posts runs; the !! fails when no view shows the text.
     */
    private fun tap(text: String) { ShadowLooper.idleMainLooper(); viewWithText(app.screen, text)!!.performClick(); ShadowLooper.idleMainLooper() }

    /**
     * Prefix of the status lines for Esi's offers: share_from with Esi, then a middle dot.
     */
    private val from get() = ctx.getString(R.string.share_from, "Esi") + " · "

    private fun openShare() { tap(ctx.getString(R.string.tab_me)); tap(ctx.getString(R.string.share_title)) }

    /** On the share page, Esi's row and the [what]th choice (0 files, 1 app); the second phone takes the offer whole. */
    private fun sendToEsi(what: Int, pick: () -> Unit): Pair<Transfers.Transfer, Saved> {
        openShare()
        (viewWithText(app.screen, "Esi")!!.parent.parent as View).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(what)
        pick()
        eventually { pt.on { it.list().size } == 1 }
        val t = pt.on { it.list().single() }
        val saved = Saved()
        pt.on { it.accept(t.id, saved) }
        eventually { pt.on { t.state } == Transfers.State.DONE }
        eventually { texts(app.screen).contains("Esi · " + ctx.getString(R.string.share_sent)) }
        // The phone's check code must also be shown on this screen.
        assertTrue(texts(app.screen).contains(t.checkCode))
        assertEquals(true, saved.ok)
        return t to saved
    }

    @Test fun aFilePickedOnTheSharePageReachesTheSecondPhone() {
        start()
        // Each byte is (i * 31 + 7) cut to a byte, so a misplaced range changes the content.
        val bytes = ByteArray(150_000) { (it * 31 + 7).toByte() }
        val file = File(ctx.cacheDir, "notes.bin").apply { writeBytes(bytes) }
        val (t, saved) = sendToEsi(0) {
            val main = shadowOf(app.activity.get())
            // Answers the picker the app started for a result with the file's URI, as a user's
            // pick would.
            main.receiveResult(main.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        assertEquals("notes.bin", t.name)
        assertArrayEquals(bytes, saved.out.toByteArray())
        // A first share earns its badge.
        val badges = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(badges.any { it.extras.getString("android.text") == ctx.getString(R.string.badge_share1) })
    }

    @Test fun aFriendInRangeOverTwoLinksIsListedOnceAndCountedOnce() {
        start()
        phone.join(app.svc, friends = true)
        eventually { (app.svc.call { it.sessionCount() } ?: 0) == 2 }
        openShare()
        assertEquals(1, texts(app.screen).count { it == "Esi" })
        tap(ctx.getString(R.string.tab_me))
        // Texts before the network heading are dropped, so the friends label found is the one in
        // that section; its value is the next text.
        val net = texts(app.screen).let { it.drop(it.indexOf(ctx.getString(R.string.network_title))) }
        assertEquals("1", net[net.indexOf(ctx.getString(R.string.stat_friends)) + 1])
    }

    @Test fun anAppSharedTheSameWayArrivesWhole() {
        // The fake launcher entry's sourceDir points at this file; it is registered before start
        // so it exists whenever the app lists apps.
        val apk = File(ctx.cacheDir, "base.apk").apply { writeBytes(ByteArray(300_001) { (it % 251).toByte() }) }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
            nonLocalizedLabel = "Radio"
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.radio"; name = "Main"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.radio"; sourceDir = apk.path }
            }
        })
        start()
        val (t, saved) = sendToEsi(1) {
            // Choosing apps opens a second dialog of labels; Radio is picked by its position.
            val apps = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(apps.indexOf("Radio"))
        }
        assertEquals("Radio.apk", t.name)
        assertArrayEquals(apk.readBytes(), saved.out.toByteArray())
    }

    @Test fun anOfferShowsANoticeAndADeclineEndsItOnBothSides() {
        start()
        val me = app.svc.call { it.me }
        val t = pt.on { it.offer(me, "song.mp3", "audio/mpeg", Bytes(ByteArray(10))) }
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val title = ctx.getString(R.string.share_notif_offer, "Esi")
        eventually { nm.allNotifications.any { it.extras.getString("android.title") == title } }
        // A tap on the notification is played by handing the saved Intent of its content intent to
        // the activity.
        app.activity.newIntent(shadowOf(nm.allNotifications.first { it.extras.getString("android.title") == title }.contentIntent).savedIntent)
        ShadowLooper.idleMainLooper()
        assertTrue(texts(app.screen).contains("song.mp3"))
        tap(ctx.getString(R.string.share_decline))
        eventually { pt.on { t.state } == Transfers.State.DECLINED }
        eventually { texts(app.screen).contains(from + ctx.getString(R.string.share_declined)) }
    }

    /** The second phone offers [bytes]; I accept on the share page into Downloads. */
    private fun acceptFromEsi(bytes: ByteArray): Transfers.Transfer {
        val me = app.svc.call { it.me }
        // The page is open before the offer arrives, so the offer shows on it.
        openShare()
        val t = pt.on { it.offer(me, "photo.jpg", "image/jpeg", Bytes(bytes)) }
        eventually { texts(app.screen).contains("photo.jpg") }
        tap(ctx.getString(R.string.share_accept))
        return t
    }

    @Test fun anAcceptedOfferIsSavedInDownloads() {
        start()
        val bytes = ByteArray(200_000) { (it * 7).toByte() }
        val out = ByteArrayOutputStream()
        val resolver = shadowOf(app.svc.contentResolver)
        // The shadow resolver gives this stream to whoever opens the Downloads entry with id 1,
        // which is taken to be the first entry the app inserts.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), out)
        val t = acceptFromEsi(bytes)
        eventually { pt.on { t.state } == Transfers.State.DONE }
        eventually { texts(app.screen).contains(from + ctx.getString(R.string.share_saved)) }
        assertArrayEquals(bytes, out.toByteArray())
        // The single update clears IS_PENDING, which publishes the finished download.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test fun aTransferWhoseChunkIsAlteredOnTheWayIsNotSaved() {
        start(alter = true)
        val t = acceptFromEsi(ByteArray(100_000) { it.toByte() })
        // The altered message ends the phone's transfer as CANCELLED, and this side reports the
        // failure.
        eventually { pt.on { t.state } == Transfers.State.CANCELLED }
        eventually { texts(app.screen).contains(from + ctx.getString(R.string.share_failed)) }
        val resolver = shadowOf(app.svc.contentResolver)
        // The pending Downloads entry is deleted and never updated, so nothing is published.
        assertTrue(resolver.deletedUris.single().toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()))
        assertTrue(resolver.updateStatements.isEmpty())
    }

    @Test fun withNoReleaseChannelNothingIsInstalled() {
        start(withPhone = false)
        assertTrue(!UpdateManager(ctx).enabled)
        var ticks = 0
        ticking { ++ticks > 3 }
        assertTrue(ctx.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun anInstallWaitingForTheUserOpensTheInstallersScreen() {
        start(withPhone = false)
        val ask = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // An explicit broadcast to this package saying the install waits on the user and carrying
        // the intent to show.
        ctx.sendBroadcast(Intent("mivotro.shell.INSTALL_RESULT").setPackage(ctx.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, ask))
        ShadowLooper.idleMainLooper()
        assertEquals(ask.action, shadowOf(ctx).nextStartedActivity.action)
    }
}
