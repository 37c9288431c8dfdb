package mivotro.shell

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import java.time.LocalDate
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.chat.ChatEngine
import mivotro.core.crypto.SystemRng
import mivotro.core.discovery.ContactCard
import mivotro.core.pass.Passes
import mivotro.core.site.Hustle
import mivotro.qrFrame
import mivotro.texts
import mivotro.ticking
import mivotro.viewWithText
import mivotro.viewsOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Passes and the order book. No test here holds a genuine pass: only the issuer's key signs one. */
@RunWith(RobolectricTestRunner::class)
class PassesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var app: AppRun
    /**
     * Only the order test makes a second phone, so this stays null elsewhere and tearDown skips
     * leave().
     */
    private var esi: SecondPhone? = null

    /**
     * app is lateinit, so every test must call start() first or this throws
     * UninitializedPropertyAccessException.
     */
    @After fun tearDown() { app.stop(); esi?.leave() }

    private fun start() {
        // commit() writes the name synchronously, so it is already stored when AppRun is built on
        // the next line.
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Ama").commit()
        app = AppRun()
        main.backToYou()
    }

    /**
     * A getter, so each use reads the activity AppRun holds at that moment rather than one
     * captured at construction.
     */
    private val main get() = app.activity.get()
    private fun string(res: Int) = ctx.getString(res)
    /**
     * The !! fails the test when no view shows the text, and the assert fails when performClick
     * finds no click listener.
     */
    private fun click(text: String) = assertTrue(viewWithText(app.screen, text)!!.performClick())
    /** A list row, by its title. */
    private fun row(title: Int) = assertTrue((viewWithText(app.screen, string(title))!!.parent.parent as View).performClick())
    /**
     * The !! fails the test when no dialog has been shown yet.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()!!
    /**
     * Idling the main looper runs whatever the positive button posted, so the dialog that follows
     * is in place before refused() inspects it.
     */
    private fun add() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }
    private fun refused() {
        assertEquals(string(R.string.pass_bad), shadowOf(dialog()).message.toString())
        // Checks for the key itself, not its value, so any write of a refused code would fail the
        // test.
        assertFalse(ctx.getSharedPreferences("mivotro", 0).contains("passes"))
    }

    /** A code in the pass format for me, signed by a key that is not the issuer's. */
    private fun forged(kind: Int): String =
        Passes.issue(SystemRng.nextBytes(32), kind, app.svc.chatMe()!!, LocalDate.now().toEpochDay() + 30, SystemRng.nextBytes(6))

    @Test fun buyingAPassShowsMyPassIdAndWaitsForTheCode() {
        start()
        row(R.string.pass_organiser)
        // The expected id is computed from the service's own key, so the screen must show the pass
        // id for this install.
        assertTrue(texts(app.screen).contains(Passes.passId(app.svc.call { it.me })))
        assertTrue(main.passScreens.awaitingPass)
    }

    @Test fun aScannedCodeSignedByAnotherKeyIsRefusedAndNothingIsKept() {
        start()
        click(string(R.string.pass_scan))
        // The scan button starts an activity for a result; the same intent is replayed into
        // QrScanActivity, so the scanner sees what the app asked for.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val scan = Robolectric.buildActivity(QrScanActivity::class.java, request).setup().get()
        // The forged code is rendered as a 400-pixel QR frame, and frame() must accept it.
        assertTrue(scan.frame(qrFrame(forged(1), 400), 400, 400, 400))
        // Hands the scanner's result code and intent back to the main activity, the part Android
        // plays after a scan.
        shadowOf(main).receiveResult(request, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        refused()
        // The forged code was issued with kind 1, so no kind-1 pass may be active afterwards.
        assertNull(app.svc.activePass(1))
    }

    @Test fun aCopiedCodeThatIsNotGenuineIsNotOfferedAndEnteredIsRefused() {
        start()
        row(R.string.pass_organiser)
        val code = forged(1)
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("pass", code))
        // Focus is lost and regained after the forged code is on the clipboard, yet no dialog may
        // open from it.
        app.activity.windowFocusChanged(false).windowFocusChanged(true)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(main.passScreens.awaitingPass)
        click(string(R.string.pass_enter))
        // The entry box must come prefilled with the clipboard code, even though nothing was
        // offered on focus.
        assertEquals(code, viewsOf<EditText>(dialog().window!!.decorView).single().text.toString())
        add()
        refused()
    }

    @Test fun aPassLinkOffersItsCodeAndOneNotGenuineIsRefused() {
        start()
        val code = forged(2)
        // A VIEW intent carrying the code as its c parameter must open the entry dialog already
        // filled in.
        app.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mivotro://pass?c=$code")))
        assertEquals(code, viewsOf<EditText>(dialog().window!!.decorView).single().text.toString())
        add()
        refused()
    }

    @Test fun anOrderSentInChatIsInTheOrderBookAndOnlyMyPaidReplyMarksIt() {
        start()
        val esi = SecondPhone("Esi").also { esi = it }
        app.svc.addFriend(ContactCard(esi.node.me, esi.discovery, "Esi"))
        esi.join(app.svc, friends = true)
        val me = app.svc.call { it.me }
        // Each side must hold the other's profile before any message is sent.
        ticking { app.svc.call { it.profile(esi.node.me) } != null && esi.on { it.profile(me) } != null }
        val chat = esi.on { ChatEngine(it.me, SystemRng) { System.currentTimeMillis() } }
        // sendText returns a pair; each (recipient, text) item in its second part is sent by Esi's
        // node on its own thread.
        fun send(text: String) = esi.on { n -> chat.sendText(ChatEngine.directConv(me), text).second.items.forEach { (to, t) -> n.sendMessage(to, t) } }
        // Both templates get the same filler argument in the reference's place, matching the form
        // in which paid and ready replies are sent.
        fun book() = app.svc.orderBook(ctx.getString(R.string.order_paid_text, "\u0000"), ctx.getString(R.string.order_ready_text, "\u0000"))
        // One item, quantity 1, price 4500, currency GHS, with a phone number and a buyer name.
        fun order(ref: String, item: String) = Hustle.orderText(ref, "GHS", listOf(Hustle.Item(item, 1, 4500)), "024 123 4567", "Esi Mensah")

        // The same order twice with a plain message between them, then Esi's own paid text for
        // that order.
        send(order("KIL-00A1", "Jollof rice")); send("Hello"); send(order("KIL-00A1", "Jollof rice"))
        send(ctx.getString(R.string.order_paid_text, "KIL-00A1"))
        // Four messages in total: two orders, the hello and the paid text.
        ticking { app.svc.conversation(ChatEngine.directConv(esi.node.me))?.messages?.size == 4 }
        send(order("KIL-00B2", "Gari soup"))
        ticking { book().size == 2 }
        var rows = book()
        // The book is newest first, and KIL-00A1 appears once even though it was sent twice.
        assertEquals(listOf("KIL-00B2", "KIL-00A1"), rows.map { it.order.ref })
        assertEquals(listOf(false, true), rows.map { it.repeated })
        // Esi's paid text did not mark KIL-00A1; only a paid reply sent from this phone does.
        assertEquals(listOf(false, false), rows.map { it.paid })
        assertEquals("Esi", rows[0].buyer)

        main.messagePerson(esi.node.me)
        viewsOf<EditText>(app.screen).single().setText(ctx.getString(R.string.order_paid_text, "KIL-00B2"))
        click(string(R.string.send))
        rows = book()
        // After my paid reply for KIL-00B2 only that row turns paid, and no row is ready.
        assertEquals(listOf(true, false), rows.map { it.paid })
        assertFalse(rows.any { it.ready })

        // Without a Hustler pass the Me tab's Orders show only the way to get one.
        main.backToYou()
        row(R.string.pass_hustle)
        assertTrue(texts(app.screen).containsAll(listOf(string(R.string.orders_locked), string(R.string.pass_get_hustle))))
        // Orders are in the book but hidden behind the locked notice, since no pass is held.
        assertFalse(texts(app.screen).any { "KIL-00B2" in it })
    }
}
