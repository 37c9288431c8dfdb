/*
 * Exercises events end to end: creating an event with a cover, ticket requests, approval and
 * decline, door checks by QR scan across restarts, ordering on Explore, title checks and the free
 * ticket cap. The app runs as an AppRun named Kofi. Unless told otherwise, a SecondPhone named Esi
 * joins it and queues every decodable note it receives into notes. Tests see the app's events
 * through the phone's stored bundles and answer by sending encoded notes, waiting with ticking or
 * eventually. app and main always read the newest run, so a test restarts by stopping the last run
 * and appending a new one.
 */
package mivotro.shell

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import kotlin.random.Random
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.events.Events
import mivotro.core.id.PubKey
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
import mivotro.eventually
import mivotro.qrFrame
import mivotro.readQr
import mivotro.texts
import mivotro.ticking
import mivotro.viewsOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val runs = ArrayList<AppRun>()
    /**
     * lateinit because start(withPhone = false) never sets it; tearDown checks isInitialized
     * before leaving.
     */
    private lateinit var phone: SecondPhone
    /** The ticket notes the second phone gets, as its app would read them. */
    private val notes = ArrayBlockingQueue<Pair<PubKey, Events.Note>>(8)
    /**
     * Always the newest run: after runs.removeLast().stop() and a fresh AppRun, app and main refer
     * to the restarted one.
     */
    private val app get() = runs.last()
    private val main get() = app.activity.get()

    @After fun tearDown() { runs.forEach { it.stop() }; if (::phone.isInitialized) phone.leave() }

    private fun start(withPhone: Boolean = true) {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        runs += AppRun()
        if (!withPhone) return
        phone = SecondPhone("Esi")
        // The listener is added on the phone's thread and before the phone joins, so no note that
        // arrives after joining goes unheard.
        phone.on { it.events += object : NodeEvents {
            // Only texts that decode as notes are queued, paired with their sender; the queue
            // holds 8, and put blocks once it is full.
            override fun onMessage(node: Node, from: PubKey, text: String) { Events.decodeNote(text)?.let { notes.put(from to it) } }
        } }
        phone.join(app.svc)
    }

    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)

    /** Taps the last view showing [text], through the nearest parent that takes taps. */
    private fun tap(text: String) {
        // Idles first so views posted by earlier taps exist; last picks the newest matching view
        // when several show the text.
        ShadowLooper.idleMainLooper()
        val v = viewsOf<TextView>(app.screen).last { it.text.toString() == text }
        // Walks up from the text through its parents to the first view with a click listener,
        // which is the row or button the text sits in.
        generateSequence<View>(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()!!
    private fun dialogTexts() = texts(dialog().window!!.decorView)

    /** My event as the second phone hears it. */
    private fun heardByPhone(): Events.Event {
        // Waits until some bundle on the phone opens as an event, then returns the first one in
        // bundle order.
        ticking { phone.on { n -> n.bundles.all().any { Events.open(it) != null } } }
        return phone.on { n -> n.bundles.all().firstNotNullOf(Events::open) }
    }

    private fun myEvent(title: String): Events.Event {
        // Starts an hour from now (3,600,000 ms) and, with the 7,200,000 ms added below, lasts two
        // hours.
        val start = System.currentTimeMillis() + 3_600_000
        assertTrue(app.svc.createEvent(title, "Hall", start, start + 7_200_000, "", "", false, null))
        return heardByPhone()
    }

    /** The second phone asks for a ticket to [e] under [name]. */
    private fun ask(e: Events.Event, name: String) =
        phone.on { it.sendMessage(e.organiser, Events.encodeNote(Events.Note.Request(e.id, name, it.identity.xPub)), toXPub = e.organiserXPub) }

    /** The Y plane a camera would see of [bmp]. */
    /** Taps the door check and shows [code] to the scanner; the verdict dialog's texts. */
    private fun scanAtDoor(code: String): List<String> {
        ShadowLooper.idleMainLooper()
        // Skips the camera permission request the scanner before made.
        val request = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.requestCode == 18 }.intent
        // A real scan activity is built from that intent and fed one 600 by 600 frame holding the
        // code; its result goes back to the main screen as the scanner's answer.
        val scan = Robolectric.buildActivity(QrScanActivity::class.java, request).setup().get()
        assertTrue(scan.frame(qrFrame(code, 600), 600, 600, 600))
        shadowOf(main).receiveResult(request, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        ShadowLooper.idleMainLooper()
        return dialogTexts()
    }

    @Test fun anEventCreatedWithACoverShowsOnTheSecondPhone() {
        start()
        main.backToExplore()
        tap(s(R.string.events_create))
        viewsOf<EditText>(app.screen).single { it.hint == s(R.string.events_title_hint) }.setText("Harvest dance")
        tap(s(R.string.events_next))
        tap(s(R.string.events_next))
        tap(s(R.string.events_cover_add))
        // A big, busy photo: it has to be made much smaller to fit an event.
        val photo = Bitmap.createBitmap(IntArray(1200 * 900) { Random.nextInt() or Color.BLACK }, 1200, 900, Bitmap.Config.ARGB_8888)
        // Color.BLACK is 0xFF000000, so the or above forces full alpha on each random pixel;
        // random noise keeps the JPEG large.
        val file = File(ctx.cacheDir, "cover.jpg").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        // The cover picker is the next started activity, and its intent is answered with the
        // file's URI.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Waits for the cover button label to switch to the change text before posting.
        eventually { texts(app.screen).contains(s(R.string.events_cover_change)) }
        tap(s(R.string.events_post))
        assertTrue(texts(app.screen).contains("Harvest dance"))

        val e = heardByPhone()
        assertEquals("Harvest dance", e.title)
        // The cover the phone received is within Events.MAX_COVER and still decodes as an image.
        assertTrue(e.cover!!.size <= Events.MAX_COVER)
        assertNotNull(BitmapFactory.decodeByteArray(e.cover, 0, e.cover!!.size))
    }

    @Test fun anApprovedTicketReachesTheSecondPhoneAndIsLetInOnceAtTheDoorEvenAfterARestart() {
        start()
        val e = myEvent("Harvest dance")
        ask(e, "Esi")
        // Waits until the request reaches the app's service.
        ticking { app.svc.requests(e.id).isNotEmpty() }
        // The notice follows the request on the node's thread.
        eventually { shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString("android.title") == s(R.string.event_notif_request) } }
        main.backToExplore()
        tap("Harvest dance")
        assertTrue(texts(app.screen).contains(s(R.string.events_requests, 1)))
        tap("Esi")
        // The first item of the request dialog approves, and the request row then shows the
        // approved label.
        shadowOf(dialog()).clickOnItem(0)
        ShadowLooper.idleMainLooper()
        assertTrue(texts(app.screen).contains(s(R.string.events_approved)))

        ticking { notes.isNotEmpty() }
        // The Deliver note comes from the organiser's key and carries a ticket for Esi of kind
        // Entry, held by the phone's key.
        val (from, note) = notes.poll()!!
        assertEquals(e.organiser, from)
        val t = (note as Events.Note.Deliver).ticket
        assertEquals(listOf("Esi", "Entry"), listOf(t.name, t.kind))
        assertEquals(phone.node.me, t.holder)

        // The phone turns its ticket into a door code using its node's current time.
        val code = phone.on { Events.pass(it.identity, t, it.now()) }
        // After a restart with nobody nearby, my event is still on Explore and its door check lets the ticket in once.
        runs.removeLast().stop()
        runs += AppRun()
        main.backToExplore()
        tap("Harvest dance")
        tap(s(R.string.events_check))
        assertTrue(scanAtDoor(code).contains(s(R.string.gate_ok_short)))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // next guest
        // The same code scanned twice: first let in, then reported as already used.
        assertTrue(scanAtDoor(code).contains(s(R.string.gate_used_short)))

        // The door ledger and the requests are kept across a restart.
        runs.removeLast().stop()
        runs += AppRun()
        // After a second restart, the service's gate check still says ALREADY_USED, and the single
        // request keeps status 'a'.
        assertEquals(Events.Verdict.ALREADY_USED, app.svc.gateCheck(e, code)!!.verdict)
        assertEquals('a', app.svc.requests(e.id).single().status)
    }

    @Test fun aDeclinedRequestShowsAsDeclined() {
        start()
        val e = myEvent("Harvest dance")
        ask(e, "Esi")
        ticking { app.svc.requests(e.id).isNotEmpty() }
        main.backToExplore()
        tap("Harvest dance")
        tap("Esi")
        // The third item declines the request, so the pending count shown drops to 0.
        shadowOf(dialog()).clickOnItem(2)
        ShadowLooper.idleMainLooper()
        assertTrue(texts(app.screen).contains(s(R.string.events_declined)))
        assertTrue(texts(app.screen).contains(s(R.string.events_requests, 0)))
    }

    @Test fun myTicketFromTheSecondPhonesEventShowsAsACodeItsDoorLetsIn() {
        start()
        val start = System.currentTimeMillis() + 3_600_000
        // Esi's phone creates and originates the event, and open reads it back here for its id and
        // organiser.
        val e = phone.on { n ->
            Events.create(n.identity, n.now(), "Esi's party", "Yard", start, start + 3_600_000, "", "", false).also { n.originate(it) }
        }.let(Events::open)!!
        ticking { app.svc.events().isNotEmpty() }
        main.backToExplore()
        tap("Esi's party")
        tap(s(R.string.events_request))
        // The request dialog's only field takes the name to go on the ticket.
        viewsOf<EditText>(dialog().window!!.decorView).single().setText("Kofi")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(texts(app.screen).contains(s(R.string.events_waiting)))

        ticking { notes.isNotEmpty() }
        val (me, ask) = notes.poll()!!
        val r = ask as Events.Note.Request
        // The app's request names the event and the typed name, and its xPub is the key the phone
        // addresses its answer with.
        assertEquals(listOf(e.id, "Kofi"), listOf(r.event, r.name))
        // The phone issues a VIP ticket to the app's key and sends it in a Deliver note with
        // toXPub set to the request's key.
        phone.on { n ->
            val t = Events.issue(n.identity, e.id, me, r.name, "VIP", n.now(), mivotro.core.crypto.SystemRng)
            n.sendMessage(me, Events.encodeNote(Events.Note.Deliver(t)), toXPub = r.xPub)
        }
        ticking { app.svc.events().single().ticket != null }
        main.backToExplore()
        assertTrue(texts(app.screen).contains(s(R.string.events_have_ticket)))
        tap("Esi's party")
        tap(s(R.string.events_show_ticket))
        assertTrue(texts(app.screen).containsAll(listOf("Kofi", "VIP")))
        // The code on screen is what the organiser's door lets in.
        val qr = viewsOf<ImageView>(app.screen).firstNotNullOf { ((it.drawable as? BitmapDrawable)?.bitmap)?.takeIf { b -> b.width == 720 } }
        val code = readQr(qr)
        // A Gate built from only the event id and organiser accepts the on-screen code at the
        // current time.
        assertEquals(Events.Verdict.OK, Events.Gate(e.id, e.organiser).check(code, System.currentTimeMillis()).verdict)
    }

    @Test fun myEventsComeFirstThenTheEarlierOnes() {
        start()
        val now = System.currentTimeMillis()
        // Mine starts in 5 hours and Esi's events start in 2 and 1 hours, so the expected order is
        // Mine, then Sooner (1 h), then Later (2 h).
        assertTrue(app.svc.createEvent("Mine", "", now + 5 * 3_600_000, now + 6 * 3_600_000, "", "", false, null))
        for ((title, h) in listOf("Later" to 2, "Sooner" to 1)) phone.on { n ->
            n.originate(Events.create(n.identity, n.now(), title, "", now + h * 3_600_000, now + 7 * 3_600_000, "", "", false))
        }
        ticking { app.svc.events().size == 3 }
        assertEquals(listOf("Mine", "Sooner", "Later"), app.svc.events().map { it.event.title })
    }

    @Test fun anEventWithNoTitleIsRefusedWithItsMessage() {
        start(withPhone = false)
        main.backToExplore()
        tap(s(R.string.events_create))
        // Next with an empty title sets the field's error and stays on this step, so the when
        // field never appears.
        tap(s(R.string.events_next))
        val title = viewsOf<EditText>(app.screen).single { it.hint == s(R.string.events_title_hint) }
        assertEquals(s(R.string.events_need_title), title.error.toString())
        assertFalse(texts(app.screen).contains(s(R.string.events_field_when)))
    }

    @Test fun withoutAnOrganiserPassTheFreeTicketCapHolds() {
        start()
        val e = myEvent("Harvest dance")
        ask(e, "Esi")
        ticking { app.svc.requests(e.id).isNotEmpty() }
        var issued = 0
        // Approves again and again for the same holder until the service refuses, stopping at
        // 1000; the cap must stop it after at least one and before 1000.
        while (issued < 1000 && app.svc.approveTicket(e, phone.node.me, "Entry")) issued++
        assertTrue(issued in 1..999)
        assertTrue(app.svc.ticketLimitReached(e))
        // Asked again, the approval offers the Organiser pass and issues nothing.
        ask(e, "Esi")
        // Waits until the single request for the event has status 'p'.
        ticking { app.svc.requests(e.id).single().status == 'p' }
        main.backToExplore()
        tap("Harvest dance")
        tap("Esi")
        shadowOf(dialog()).clickOnItem(0)
        ShadowLooper.idleMainLooper()
        assertTrue(dialogTexts().contains(s(R.string.pass_limit_reached)))
        // The issued count on screen is the text right after the issued label, and it must equal
        // the approvals made.
        assertEquals(issued.toString(), texts(app.screen)[texts(app.screen).indexOf(s(R.string.events_stat_issued)) + 1])
    }
}
