/*
 * Robolectric tests of the friend flows: adding someone by scanning their QR code, by typing their
 * card or through a text-message invite, answering requests, petnames surviving a restart, the
 * nearby list and claiming a global name. Each test drives the app through `AppRun`'s screen by
 * clicking views found by their text, while a `SecondPhone` joined to `app.svc` plays the other
 * person. Private messages reaching that phone are queued in `inbox`, so `cardFromApp` can check
 * the card the app sent back. Every test calls `start` first, which stores the user's name before
 * `AppRun` is built; `tearDown` stops the app and lets the second phone leave if one was made.
 */
package mivotro.shell

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.graphics.drawable.BitmapDrawable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.discovery.ContactCard
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
import mivotro.eventually
import mivotro.qrFrame
import mivotro.readQr
import mivotro.ticking
import mivotro.texts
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

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    /**
     * Robolectric's application, used for preferences, string resources and the activities the app
     * starts.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Set only by `start`, and replaced in the restart tests; `tearDown` stops it unconditionally,
     * so every test must call `start`.
     */
    private lateinit var app: AppRun
    /**
     * Stays null unless a test calls `esi()`, so `tearDown` only makes an existing phone leave.
     */
    private var esi: SecondPhone? = null
    /**
     * Holds up to eight (sender, text) pairs; `put` on the phone's side blocks once eight messages
     * are left unread.
     */
    private val inbox = ArrayBlockingQueue<Pair<PubKey, String>>(8)

    @After fun tearDown() { app.stop(); esi?.leave() }

    private fun start() {
        // `commit` writes synchronously, so the name is stored before `AppRun` is created on the
        // next line.
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        app = AppRun()
    }

    /** The second phone, keeping the private messages it gets in [inbox]. */
    private fun esi(): SecondPhone = SecondPhone("Esi").also { p ->
        esi = p
        // The listener is added inside `p.on`, and each private message is pushed into `inbox` for
        // `cardFromApp` to take.
        p.on { it.events += object : NodeEvents { override fun onMessage(node: Node, from: PubKey, text: String) { inbox.put(from to text) } } }
    }

    /**
     * The encoded card carries the phone's node key and discovery value; it is what the QR code
     * and the friend-card messages contain.
     */
    private fun cardOf(p: SecondPhone) = ContactCard(p.node.me, p.discovery, "Esi").encode()
    /**
     * A getter, so each use reads the activity of the current `app`, including after `app` is
     * rebuilt.
     */
    private val main get() = app.activity.get()
    private fun string(res: Int) = ctx.getString(res)
    /**
     * Fails the test if no view shows `text` or if `performClick` reports that no listener handled
     * the click.
     */
    private fun click(text: String) = assertTrue(viewWithText(app.screen, text)!!.performClick())
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()!!
    /**
     * Idles the main looper after the click so that work posted by the dialog has run before the
     * next assertion.
     */
    private fun ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }

    /** The Y plane a camera would see of [bmp]. */
    /** Waits for [cond] while the loops' clock runs: the nodes' ticks are posted with a delay. */

    /** The card the app sent in a private message, after checking it came from the app. */
    private fun cardFromApp(): ContactCard {
        // Blocks until the second phone has received a private message.
        ticking { inbox.isNotEmpty() }
        val (from, text) = inbox.poll()!!
        assertEquals(app.svc.call { it.me }, from)
        assertTrue(text.startsWith(MivotroService.FRIEND_CARD))
        // The card after the prefix must decode and name the same key that sent it; `decode`
        // returning null fails on `!!`.
        return ContactCard.decode(text.removePrefix(MivotroService.FRIEND_CARD))!!.also { assertEquals(from, it.key) }
    }

    @Test fun aFriendAddedByScanningTheirCodeIsListedWithMyPetnameAndAcceptsTheRequest() {
        start()
        val esi = esi()
        main.backToYou()
        click(string(R.string.add_person))
        click(string(R.string.scan_friend))
        // The scan button starts an activity for a result; its intent is taken here so the scanner
        // can be built by hand.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val scan = Robolectric.buildActivity(QrScanActivity::class.java, request).setup().get()
        // One frame holding the second phone's card as a QR code; a true return followed by
        // `isFinishing` means the code was read and the scanner closed itself.
        assertTrue(scan.frame(qrFrame(cardOf(esi), 300), 300, 300, 300))
        assertTrue(scan.isFinishing)
        // Hands the scanner's result code and intent back to the main activity as the answer to
        // that request, which brings up the petname dialog.
        shadowOf(main).receiveResult(request, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        viewsOf<EditText>(dialog().window!!.decorView).single().setText("Auntie-Esi")
        ok()
        var t = texts(app.screen)
        // Relies on each row's subtitle following its name in screen text order, so the text right
        // after the petname is its status.
        assertEquals(string(R.string.request_sent), t[t.indexOf("Auntie-Esi") + 1])

        // The second phone joins only after the request is made; the app's card then reaches it as
        // a private message.
        esi.join(app.svc, friends = true)
        val me = cardFromApp().key
        // Waits until the second phone holds the app's profile before it replies with its own
        // card.
        eventually { esi.on { it.profile(me) } != null }
        esi.on { it.sendMessage(me, MivotroService.FRIEND_CARD + cardOf(esi)) }
        // The request stops being pending once the returned card arrives.
        ticking { !app.svc.requestPending(esi.node.me) }
        main.backToYou()
        t = texts(app.screen)
        assertEquals(string(R.string.me_in_range), t[t.indexOf("Auntie-Esi") + 1])
    }

    @Test fun aRequestFromTheSecondPhoneShowsUntilAcceptedAndAcceptingSendsMyCard() {
        start()
        val esi = esi()
        esi.join(app.svc, friends = true)
        val me = app.svc.call { it.me }
        eventually { esi.on { it.profile(me) } != null }
        esi.on { it.sendMessage(me, MivotroService.FRIEND_CARD + cardOf(esi)) }
        // Waits for the card message to show up as an incoming request.
        ticking { app.svc.incomingRequests().isNotEmpty() }
        main.backToYou()
        val t = texts(app.screen)
        assertEquals(string(R.string.friend_request_sub), t[t.indexOf("Esi") + 1])
        click(string(R.string.accept))
        assertTrue(app.svc.isContact(esi.node.me))
        // With no requests left, the requests heading disappears from the screen.
        assertFalse(texts(app.screen).contains(string(R.string.friend_requests)))
        assertEquals(me, cardFromApp().key)
    }

    @Test fun aRequestAcceptedFromThePersonsPageKeepsTheirCardSoTheirBeaconIsKnownLater() {
        start()
        val esi = esi()
        val link = esi.join(app.svc, friends = true)
        val me = app.svc.call { it.me }
        eventually { esi.on { it.profile(me) } != null }
        esi.on { it.sendMessage(me, MivotroService.FRIEND_CARD + cardOf(esi)) }
        ticking { app.svc.incomingRequests().isNotEmpty() }
        main.backToYou()
        (viewWithText(app.screen, "Esi")!!.parent.parent as View).performClick()
        click(string(R.string.person_add_friend))
        ok()
        assertTrue(app.svc.isContact(esi.node.me))
        // Met again, the app knows Esi by her beacon and shows itself to her.
        link.close()
        esi.join(app.svc)
        ticking { me in esi.on { it.peers() } }
    }

    @Test fun aPetnameKeepsItsSpaceAfterARestart() {
        start()
        main.backToYou()
        click(string(R.string.add_person))
        // A card for a newly generated key, typed into the first field of the add-person screen.
        viewsOf<EditText>(app.screen).first().setText(ContactCard(Identity.generate().pub, ByteArray(32), "Esi").encode())
        click(string(R.string.add_contact))
        viewsOf<EditText>(dialog().window!!.decorView).single().setText("Auntie Esi")
        ok()
        // Stopping and rebuilding `AppRun` is the restart; the petname, space included, must come
        // back from storage.
        app.stop()
        app = AppRun()
        main.backToYou()
        assertTrue(texts(app.screen).contains("Auntie Esi"))
    }

    @Test fun aCodeWithATypoIsRefused() {
        start()
        val card = ContactCard(Identity.generate().pub, ByteArray(32), "Esi").encode()
        // Character 20 is swapped for one that always differs: an 'a' becomes 'b', anything else
        // becomes 'a'.
        val typo = card.replaceRange(20, 21, if (card[20] == 'a') "b" else "a")
        main.backToYou()
        click(string(R.string.add_person))
        val field = viewsOf<EditText>(app.screen).first()
        field.setText(typo)
        click(string(R.string.add_contact))
        // The field shows the error, no petname dialog opens and no contact is stored.
        assertEquals(string(R.string.not_a_contact_card), field.error)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(app.svc.contacts().isEmpty())
    }

    @Test fun myCodeIsAQrOfMyCard() {
        start()
        main.backToYou()
        click(string(R.string.me_my_code))
        // The QR image is the `ImageView` whose content description is the contact-QR label; its
        // bitmap is decoded by `readQr`.
        val bmp = (viewsOf<ImageView>(app.screen).single { it.contentDescription == string(R.string.contact_qr) }.drawable as BitmapDrawable).bitmap
        val card = ContactCard.decode(readQr(bmp))!!
        assertEquals(app.svc.call { it.me }, card.key)
        assertTrue(card.discoveryKey.contentEquals(app.svc.discovery))
        // The encoded card is also shown as text next to the code.
        assertTrue(texts(app.screen).contains(card.encode()))
    }

    @Test fun anInviteByTextIsAnsweredByTextWithMyCard() {
        start()
        val esiCard = ContactCard(Identity.generate().pub, ByteArray(32) { 7 }, "Esi")
        // Esi's phone writes the invite; its side of it is then wiped from this phone.
        PhoneLinks.setMyNumber(ctx, "+233201234567")
        PhoneLinks.invite(main, "+233241234567", esiCard.encode()) { it }
        // The invite goes out as an SMS intent; its body holds the link the other phone would
        // open.
        val link = shadowOf(ctx).nextStartedActivity.getStringExtra("sms_body")!!
        PhoneLinks.setMyNumber(ctx, null)
        ctx.getSharedPreferences("mivotro-numbers", 0).edit().clear().commit()

        // Opening the link as a VIEW intent on the running activity starts the answer flow.
        app.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(string(R.string.number_answer_title), shadowOf(dialog()).title)
        // Two confirmations in a row: the answer dialog, then the dialog it opens.
        ok()
        ok()
        assertTrue(app.svc.isContact(esiCard.key))
        val reply = shadowOf(ctx).nextStartedActivity
        // The reply is addressed to the number set before the invite was written.
        assertEquals("+233201234567", reply.data!!.schemeSpecificPart)
        // The app's own card must appear in the body URI-encoded, as it would inside a link.
        assertTrue(reply.getStringExtra("sms_body")!!.contains(Uri.encode(app.svc.myCard().encode())))
    }

    @Test fun peopleNearbyListTheSecondPhoneWhileItsLinkIsUpAndNotAfter() {
        start()
        val link = esi().join(app.svc, friends = true)
        // Waits until the app knows the second phone by its name.
        eventually { app.svc.nameFor(esi!!.node.me) == "Esi" }
        main.backToExplore()
        var t = texts(app.screen)
        // The name sits two entries below the "nearby now" heading.
        assertEquals(t.indexOf(string(R.string.nearby_people_now)) + 2, t.indexOf("Esi"))
        link.close()
        eventually { app.svc.call { it.peers() }.isEmpty() }
        main.backToExplore()
        t = texts(app.screen)
        assertTrue(t.contains(string(R.string.nearby_people_none)))
        // After the link closes, the phone moves below the "seen" heading.
        assertTrue(t.indexOf("Esi") > t.indexOf(string(R.string.nearby_people_seen)))
    }

    @Test fun aGlobalNameSomeoneHoldsIsRefusedAsTakenAndAFreeOneIsClaimed() {
        start()
        val esi = esi()
        // The second phone claims the name before joining, so the app learns of the claim from it.
        esi.on { it.claimName("esi") }
        esi.join(app.svc)
        eventually { app.svc.call { it.names.resolve("esi") }?.owner == esi.node.me }
        main.backToYou()
        click(string(R.string.pick_name))
        viewsOf<EditText>(dialog().window!!.decorView).single().setText("esi")
        ok()
        // Picking a held name opens the taken dialog and leaves the app without a global name.
        assertEquals(string(R.string.name_taken_heading), shadowOf(dialog()).title)
        assertNull(app.svc.globalName)
        // Confirming the taken dialog brings the name picker back for another try.
        ok()
        viewsOf<EditText>(dialog().window!!.decorView).single().setText("kofi")
        ok()
        assertEquals(app.svc.call { it.me }, app.svc.call { it.names.resolve("kofi") }?.owner)
        // A successful claim shows the name followed by `.mivotro`.
        assertTrue(texts(app.screen).contains("kofi.mivotro"))
    }
}
