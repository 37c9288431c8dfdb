/*
 * Robolectric tests of voice calls between the app and a SecondPhone named Esi. PhoneCalls runs a
 * Calls engine on the phone: it sends the engine's frames as urgent direct messages on
 * Calls.CHANNEL, feeds direct messages on that channel back into receive, and collects the audio
 * it receives in heard. Before each test, the microphone permission is granted and
 * ShadowAudioRecord gets a source of constant samples. start makes Esi a friend and, unless join
 * is false, links the phone and waits until it sees the app as a peer. Tests take the call screen
 * from the intent the app started and work its buttons.
 */
package mivotro.shell

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.call.Calls
import mivotro.core.call.MuLaw
import mivotro.core.crypto.SystemRng
import mivotro.core.discovery.ContactCard
import mivotro.core.games.Games
import mivotro.core.id.PubKey
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
import mivotro.eventually
import mivotro.viewWithText
import mivotro.viewsOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The other phone's app: its own calls engine on its thread, on direct channel 2 of its node. */
class PhoneCalls(private val phone: SecondPhone) : NodeEvents {
    /**
     * A CopyOnWriteArrayList, because onAudio adds frames on the phone's thread while the test
     * reads them.
     */
    val heard = CopyOnWriteArrayList<ShortArray>()
    /**
     * Every frame the engine emits goes out as an urgent direct message on Calls.CHANNEL.
     */
    private val calls = Calls(SystemRng, System::currentTimeMillis) { k, d -> phone.node.sendDirect(k, Calls.CHANNEL, d, urgent = true) }
        .also { it.onAudio = { _, pcm -> heard += pcm } }
    /**
     * Registers for the phone node's events on that node's own thread.
     */
    init { phone.on { it.events += this } }
    /**
     * Direct messages on any other channel are ignored.
     */
    override fun onDirect(node: Node, from: PubKey, channel: Int, data: ByteArray) { if (channel == Calls.CHANNEL) calls.receive(from, data) }
    fun <T> on(block: (Calls) -> T): T = phone.on { block(calls) }
    fun state() = on { it.current?.state }
}

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var app: AppRun
    private lateinit var phone: SecondPhone
    private lateinit var pc: PhoneCalls
    private var screen: ActivityController<CallActivity>? = null

    /** The microphone: a frame of 1000s every 60 ms, as a phone's would come. */
    @Before fun mic() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(60); a.fill(1000, off, off + n); return n
            }
        })
    }

    @After fun tearDown() {
        // The call screen is destroyed only if a test opened one and it is not destroyed already.
        screen?.let { if (!it.get().isDestroyed) it.destroy() }
        // phone is set only in start, so leave is called only when start has run.
        app.stop(); if (::phone.isInitialized) phone.leave()
        ShadowAudioRecord.clearSource()
    }

    private fun start(join: Boolean = true) {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        app = AppRun()
        phone = SecondPhone("Esi"); pc = PhoneCalls(phone)
        app.svc.addFriend(ContactCard(phone.node.me, phone.discovery, "Esi"))
        if (!join) return
        phone.join(app.svc, friends = true)
        val me = app.svc.call { it.me }
        eventually { me in phone.on { it.peers() } }
    }

    /** The call screen the app asked Android to open. */
    private fun callScreen(): CallActivity {
        // nextStartedActivity takes the intent off the queue, so each started screen is read once.
        val intent = shadowOf(ctx).nextStartedActivity
        assertEquals(CallActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(CallActivity::class.java, intent).setup().also { screen = it }.get()
    }

    /**
     * Idles the looper first so the view with that text has been laid out before the lookup.
     */
    private fun tap(a: Activity, text: Int) { ShadowLooper.idleMainLooper(); viewWithText(a.window.decorView, ctx.getString(text))!!.performClick() }

    /** Presses the call screen's round button labelled [text]. */
    private fun press(a: Activity, text: Int) {
        ShadowLooper.idleMainLooper()
        // Round buttons are found by contentDescription, not by their text.
        viewsOf<View>(a.window.decorView).first { it.contentDescription == ctx.getString(text) }.performClick()
    }

    /** Dials Esi from her page: the call screen opens and her phone rings. */
    private fun dialFromProfile(): CallActivity {
        app.activity.get().profile(phone.node.me)
        tap(app.activity.get(), R.string.call_start)
        // Returns only once the phone's call is ringing.
        return callScreen().also { eventually { pc.state() == Calls.State.RINGING } }
    }

    @Test fun aCallFromAPersonsPageIsAnsweredAndCarriesVoiceBothWays() {
        start()
        val call = dialFromProfile()
        pc.on { it.answer() }
        eventually { viewWithText(call.window.decorView, ctx.getString(R.string.call_mute)) != null }
        eventually { pc.heard.isNotEmpty() }
        // Every sample of the first frame heard equals 1000 after a mu-law encode and decode, the
        // value the microphone source fills in.
        assertTrue(pc.heard.first().all { it == MuLaw.decode(MuLaw.encode(1000)) })
        assertEquals(960, pc.heard.first().size)  // a SIM link is a bulk one: 16 kHz
        val got = CopyOnWriteArrayList<ShortArray>()
        val play = app.svc.callAudio!!
        // The wrapper records each frame the app plays and still passes it on to the original
        // player.
        app.svc.callAudio = { got += it; play(it) }
        pc.on { it.sendAudio(ShortArray(960) { -2000 }) }
        eventually { got.isNotEmpty() }
        assertTrue(got.single().all { it == MuLaw.decode(MuLaw.encode(-2000)) })
        // The answered call counts once in Flex.CALLS.
        assertEquals(1, app.svc.flex.n(Flex.CALLS))
        press(call, R.string.call_hangup)
        eventually { pc.state() == Calls.State.ENDED && app.svc.currentCall()?.state == Calls.State.ENDED }
        assertEquals(Calls.END_HANGUP, pc.on { it.current!!.reason })
        eventually { viewWithText(call.window.decorView, ctx.getString(R.string.call_ended)) != null }
        // After 1500 ms of looper time, the call screen is finishing and callAudio is cleared.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertTrue(call.isFinishing)
        assertNull(app.svc.callAudio)
    }

    @Test fun aCallTheSecondPhoneDeclinesClosesTheCallScreen() {
        start()
        val call = dialFromProfile()
        pc.on { it.decline() }
        eventually { viewWithText(call.window.decorView, ctx.getString(R.string.call_declined)) != null }
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertTrue(call.isFinishing)
    }

    @Test fun aRingFromAFriendOpensTheCallScreenWhereItIsAnswered() {
        start()
        val me = app.svc.call { it.me }
        pc.on { it.dial(me, false) }
        eventually { shadowOf(ctx).peekNextStartedActivity() != null }
        val intent = shadowOf(ctx).peekNextStartedActivity()
        // The call screen is started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val call = callScreen()
        press(call, R.string.call_answer)
        eventually { pc.state() == Calls.State.ACTIVE }
    }

    @Test fun aRingFromSomeoneNotAFriendIsNotAnswered() {
        start()
        ctx.getSharedPreferences("mivotro-contacts", 0).edit().clear().commit()  // Esi is no longer a friend
        val me = app.svc.call { it.me }
        pc.on { it.dial(me, false) }
        // A game invitation sent after the ring arrives after it.
        PhoneGames(phone).on { it.invite(me, Games.OWARE) }
        // Once the invitation shows, the ring sent before it has arrived as well, yet no call
        // exists and no screen was started.
        eventually { app.svc.gameList().isNotEmpty() }
        assertNull(app.svc.currentCall())
        assertNull(shadowOf(ctx).peekNextStartedActivity())
    }

    @Test fun aFriendOutOfRangeIsNotRungFromTheChatScreen() {
        start(join = false)
        app.activity.get().messagePerson(phone.node.me)
        tap(app.activity.get(), R.string.call_start)
        // With the phone never joined, tapping call only shows the chat_not_in_range toast.
        assertEquals(ctx.getString(R.string.chat_not_in_range), ShadowToast.getTextOfLatestToast())
        assertNull(app.svc.currentCall())
        assertNull(shadowOf(ctx).peekNextStartedActivity())
    }

    @Test fun dialingWithoutTheMicrophoneAsksForItFirst() {
        start()
        shadowOf(ctx).denyPermissions(Manifest.permission.RECORD_AUDIO)
        app.activity.get().profile(phone.node.me)
        tap(app.activity.get(), R.string.call_start)
        // The app's last permission request carries request code 16, and no call is started.
        assertEquals(16, shadowOf(app.activity.get()).lastRequestedPermission.requestCode)
        assertNull(app.svc.currentCall())
    }

    @Test fun aRingWhileTheAppIsNotInFrontIsAFullScreenNoticeForTheCallScreenUntilItEnds() {
        start()
        // Android ranks the app below the front once none of its screens shows.
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            // The app's own process is reported at FOREGROUND_SERVICE importance.
            pid = Process.myPid(); importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE }))
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // Finds the first notification titled call_notif_title, or null if there is none.
        fun notice() = nm.allNotifications.firstOrNull { it.extras.getString("android.title") == ctx.getString(R.string.call_notif_title) }
        val me = app.svc.call { it.me }
        pc.on { it.dial(me, false) }
        eventually { notice() != null }
        assertEquals(ctx.getString(R.string.call_notif_text, "Esi"), notice()!!.extras.getString("android.text"))
        // The notice's full-screen intent opens CallActivity, and no screen was started directly.
        assertEquals(CallActivity::class.java.name, shadowOf(notice()!!.fullScreenIntent).savedIntent.component!!.className)
        assertNull(shadowOf(ctx).peekNextStartedActivity())
        pc.on { it.hangup() }
        // After the phone hangs up, the notice is removed.
        eventually { notice() == null }
    }
}
