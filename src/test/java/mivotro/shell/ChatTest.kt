/*
 * Drives the app's chat screens under Robolectric against a simulated second phone, end to end. It
 * covers text, replies, groups, receipts, attachments, view-once photos, restarts, video shrinking
 * and notifications. ChatPhone wraps a SecondPhone with its own ChatEngine, used only on that
 * phone's thread through on. Incoming node messages go into the engine, and whatever it wants sent
 * goes back out through the node. Each test starts an AppRun with start, pairs it with phones
 * through meet, acts on the app's views, then polls with until, which moves the main looper's fake
 * clock so both sides' periodic work runs. tearDown stops every run and makes every phone leave.
 */
package mivotro.shell

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.chat.ChatEngine
import mivotro.core.crypto.SystemRng
import mivotro.core.discovery.ContactCard
import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.media.Media
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** The second phone's own chat app: its engine on its thread, sending and receiving through its node. */
private class ChatPhone(name: String) : NodeEvents {
    /**
     * The simulated phone whose node and thread carry everything this chat sends and receives.
     */
    val phone = SecondPhone(name)
    val me: PubKey = phone.node.me
    /**
     * Assigned inside init's phone.on block just before this object is added to the node's events,
     * so callbacks never see it unset.
     */
    private lateinit var chat: ChatEngine
    /** Attachments opened here, by message id. */
    val files = HashMap<String, ByteArray>()

    /**
     * The clock given to the engine is the system time, which Robolectric controls, so the fake
     * clock advanced by until also drives timestamps here.
     */
    init { phone.on { chat = ChatEngine(it.me, SystemRng) { System.currentTimeMillis() }; it.events += this } }

    /**
     * Runs block with this phone's engine on the phone's thread and returns its result, so the
     * test thread never touches the engine directly.
     */
    fun <T> on(block: (ChatEngine) -> T): T = phone.on { block(chat) }
    /**
     * Hands each (recipient, text) pair of an outbox to the node; an empty outbox sends nothing.
     */
    fun send(out: ChatEngine.Outbox) = out.items.forEach { (to, text) -> phone.node.sendMessage(to, text) }

    override fun onMessage(node: Node, from: PubKey, text: String) {
        // When the engine returns null for the text, nothing is sent and nothing is fetched.
        val r = chat.receive(from, text) ?: return
        // The engine's own replies go out first, then any receipts it has queued; the app's
        // delivered and read labels come from these receipts.
        send(r.outbox); send(chat.flushReceipts())
        // A message carrying media asks the node for its chunks, and onBlob assembles the file as
        // they land.
        r.message?.media?.let { node.fetchBlobs(it.chunks) }
    }

    override fun onBlob(node: Node, h: Hash) {
        // Each arriving blob rescans every message of every conversation, so a file opens on the
        // arrival of its last chunk, whatever order the chunks came in.
        for (m in chat.conversations().flatMap { it.messages }) {
            val media = m.media ?: continue
            // The return inside map leaves onBlob entirely as soon as any chunk is not yet stored,
            // so messages after it wait for the next blob to be checked.
            val parts = media.chunks.map { node.blob(it) ?: return }
            // A null from Media.open leaves files unchanged, and the next blob triggers another
            // try.
            Media.open(media.key, parts)?.let { files[m.id] = it }
        }
    }
}

/**
 * NATIVE graphics mode gives real Bitmap pixels and JPEG encoding, which jpeg and the photo checks
 * depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Every AppRun started here, so tearDown can stop each; restart tests clear it after stopping
     * the first run so only the live run is stopped again.
     */
    private val runs = ArrayList<AppRun>()
    private val phones = ArrayList<ChatPhone>()

    @After fun tearDown() { runs.forEach { it.stop() }; phones.forEach { it.phone.leave() } }

    private fun start(): AppRun {
        // commit writes the name Ama synchronously, so the AppRun built next, including one after
        // a restart, already sees it.
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Ama").commit()
        return AppRun().also { runs += it }
    }

    /** The app and a second phone that know each other as contacts, each holding the other's profile. */
    private fun meet(app: AppRun = start(), name: String = "Esi"): Pair<AppRun, ChatPhone> {
        val esi = ChatPhone(name).also { phones += it }
        // The app records the phone as a friend from a contact card carrying the phone's key,
        // discovery data and name.
        app.svc.addFriend(ContactCard(esi.me, esi.phone.discovery, name))
        // The phone then joins the app's network as a friend, which is what lets profiles flow
        // both ways.
        esi.phone.join(app.svc, friends = true)
        val me = app.svc.call { it.me }
        // Returns only once each side holds the other's profile, so the test can address messages
        // straight away.
        until { app.svc.call { it.profile(esi.me) } != null && esi.phone.on { it.profile(me) } != null }
        return app to esi
    }

    /**
     * A 64 by 48 bitmap filled with one colour, JPEG-encoded at quality 90.
     */
    private fun jpeg(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun type(app: AppRun, text: String) {
        // single throws if the open screen has no text field or more than one, so this only works
        // on a screen with exactly one.
        viewsOf<EditText>(app.screen).single().setText(text)
        viewWithText(app.screen, ctx.getString(R.string.send))!!.performClick()
    }

    /** Waits for [cond] while the fake clock runs on, so the phones' one-second ticks come round. */
    private fun until(cond: () -> Boolean) = eventually(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); cond() }

    @Test fun aTypedMessageReachesTheSecondPhoneItsReplyShowsAndTheMessageGoesDeliveredThenRead() {
        val (app, esi) = meet()
        app.activity.get().messagePerson(esi.me)
        type(app, "Hello Esi")
        // directConv takes the other party's key: Esi stores this chat under the app's key, while
        // the app's side would use directConv(esi.me).
        val conv = ChatEngine.directConv(app.svc.call { it.me })
        until { esi.on { it.conversation(conv)?.messages?.map { m -> m.body } } == listOf("Hello Esi") }
        until { texts(app.screen).contains(ctx.getString(R.string.status_delivered)) }
        // Esi marks the chat read and replies in one block on its thread; the app must then show
        // both the reply and READ on its own message.
        esi.on { c -> esi.send(c.markRead(conv)); esi.send(c.sendText(conv, "Hi Ama").second) }
        until { texts(app.screen).containsAll(listOf("Hi Ama", ctx.getString(R.string.status_read))) }
        // The reply was read on the open screen, and the app's receipt says so.
        until { esi.on { it.conversation(conv)!!.messages.last().status } == ChatEngine.Status.READ }
    }

    @Test fun aReplyLongPressedOnAMessageArrivesWithItsIdAndShowsItsQuote() {
        val (app, esi) = meet()
        app.activity.get().messagePerson(esi.me)
        // Esi sends first and keeps the message id, which the app's reply must carry back as
        // replyTo.
        val id = esi.on { c -> c.sendText(ChatEngine.directConv(app.svc.call { it.me }), "Market at noon?").also { esi.send(it.second) }.first.id }
        until { viewWithText(app.screen, "Market at noon?") != null }
        (viewWithText(app.screen, "Market at noon?")!!.parent as View).performLongClick()
        // The bubble's parent row takes the long press, and the first item of the menu it opens
        // starts a reply, shown as a quote banner above the field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(texts(app.screen).contains(ctx.getString(R.string.replying_to) + " Market at noon?"))
        type(app, "Yes")
        val conv = ChatEngine.directConv(app.svc.call { it.me })
        until { esi.on { it.conversation(conv)!!.messages.last().let { m -> m.body to m.replyTo } } == ("Yes" to id) }
        // Two copies of the quoted text: Esi's original bubble and the quote inside the app's
        // reply; the banner is gone once the reply is sent.
        until { texts(app.screen).count { it == "Market at noon?" } == 2 }
        assertFalse(texts(app.screen).any { it.startsWith(ctx.getString(R.string.replying_to)) })
    }

    @Test fun aMemberTheAdminAddsGetsTheNextMessageAndOneRemovedDoesNot() {
        val (app, esi) = meet()
        val kofi = meet(app, "Kofi").second
        // The group starts with Esi only, and Kofi is added afterwards from the members screen.
        val conv = app.svc.createGroup("Market", listOf(esi.me))!!
        app.activity.get().openChat(conv)
        viewWithText(app.screen, ctx.getString(R.string.group_members))!!.performClick()
        viewsOf<CheckBox>(app.screen).single { it.text.toString() == "Kofi" }.isChecked = true
        viewWithText(app.screen, ctx.getString(R.string.group_add))!!.performClick()
        type(app, "Hello all")
        until { kofi.on { it.conversation(conv)?.messages?.map { m -> m.body } } == listOf("Hello all") }
        viewWithText(app.screen, ctx.getString(R.string.group_members))!!.performClick()
        // With Kofi added, the members screen has nobody left to offer.
        assertTrue(texts(app.screen).contains(ctx.getString(R.string.group_nobody_to_add)))
        // Finds the remove button inside the row that holds Kofi's name.
        viewWithText(viewWithText(app.screen, "Kofi")!!.parent as View, ctx.getString(R.string.group_remove_member))!!.performClick()
        val members = listOf(app.svc.call { it.me }, esi.me)
        // Esi's member list becomes exactly the app then herself, and Kofi's copy of the group is
        // marked inactive.
        until { esi.on { it.group(conv)!!.members } == members && kofi.on { it.group(conv)!!.active } == false }
        type(app, "Just us")
        until { esi.on { it.conversation(conv)!!.messages.map { m -> m.body } } == listOf("Hello all", "Just us") }
        // Kofi's history stops at the message sent while he was a member.
        assertEquals(listOf("Hello all"), kofi.on { it.conversation(conv)!!.messages.map { m -> m.body } })
    }

    @Test fun withReadReceiptsOffAcrossARestartOpeningTheChatSendsNoReadReceipt() {
        val first = start()
        viewWithText(first.screen, ctx.getString(R.string.tab_me))!!.performClick()
        viewWithText(first.screen, ctx.getString(R.string.read_receipts))!!.performClick()
        // The switch is turned off in a first run, which is stopped and cleared from runs so
        // tearDown only stops the second run.
        first.stop(); runs.clear()
        val (app, esi) = meet()
        viewWithText(app.screen, ctx.getString(R.string.tab_me))!!.performClick()
        // The setting survived the restart, since the switch reads back as off.
        assertFalse((viewWithText(app.screen, ctx.getString(R.string.read_receipts)) as Switch).isChecked)
        app.activity.get().messagePerson(esi.me)
        val conv = ChatEngine.directConv(app.svc.call { it.me })
        esi.on { c -> esi.send(c.sendText(conv, "Are you there?").second) }
        // DELIVERED on Esi's side shows the app received the message while the chat was open.
        until { texts(app.screen).contains("Are you there?") && esi.on { it.conversation(conv)!!.messages.single().status } == ChatEngine.Status.DELIVERED }
        // My answer goes after any receipt the open chat sent, so once it is there no receipt is on its way.
        type(app, "Here")
        until { esi.on { it.conversation(conv)!!.messages.size } == 2 }
        // Still DELIVERED rather than READ: opening the chat sent no read receipt.
        assertEquals(ChatEngine.Status.DELIVERED, esi.on { it.conversation(conv)!!.messages.first().status })
    }

    @Test fun aPhotoAttachmentReachesTheSecondPhoneAsTheFileTheAppKept() {
        val (app, esi) = meet()
        val screen = app.activity.get()
        screen.messagePerson(esi.me)
        viewWithText(app.screen, ctx.getString(R.string.chat_more))!!.performClick()
        // The first item of the more menu starts a picker, whose intent is answered with a file
        // URI to a red JPEG.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val pick = shadowOf(screen).nextStartedActivityForResult
        val photo = File(ctx.cacheDir, "picked.jpg").apply { writeBytes(jpeg(Color.RED)) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waits on Esi's thread until onBlob has opened a file.
        until { esi.phone.on { esi.files.isNotEmpty() } }
        val sent = app.svc.conversation(ChatEngine.directConv(esi.me))!!.messages.single()
        val got = esi.phone.on { esi.files[sent.id] }!!
        assertTrue(ChatMedia.looksRight(ChatEngine.MediaRef.PHOTO, got))
        // The bytes Esi opened pass the photo check and equal the file the app keeps for that
        // message.
        assertArrayEquals(ChatMedia.file(ctx, sent).readBytes(), got)
    }

    @Test fun aViewOncePhotoOpensOnce() {
        val (app, esi) = meet()
        app.activity.get().messagePerson(esi.me)
        val conv = ChatEngine.directConv(esi.me)
        val id = esi.on { c ->
            val bytes = jpeg(Color.BLUE)
            // Esi seals the JPEG and stores each sealed chunk in its own node; the values
            // putMediaChunk returns form the chunk list of the MediaRef.
            val sealed = Media.seal(bytes, SystemRng)
            val ref = ChatEngine.MediaRef(ChatEngine.MediaRef.PHOTO, "image/jpeg", bytes.size.toLong(), 0, sealed.key,
                sealed.chunks.map(esi.phone.node::putMediaChunk))
            // An empty body with media attached and viewOnce set.
            val (m, out) = c.sendText(ChatEngine.directConv(app.svc.call { it.me }), "", media = ref, viewOnce = true)
            esi.send(out); m.id
        }
        until { viewWithText(app.screen, ctx.getString(R.string.once_tap)) != null }
        // Tapping opens the photo with a warning, and closing it leaves only the opened label in
        // place of the tap prompt.
        viewWithText(app.screen, ctx.getString(R.string.once_tap))!!.performClick()
        assertTrue(texts(app.screen).contains(ctx.getString(R.string.once_warning)))
        viewWithText(app.screen, ctx.getString(R.string.once_close))!!.performClick()
        val shown = texts(app.screen)
        assertTrue(shown.contains(ctx.getString(R.string.once_opened)))
        assertFalse(shown.contains(ctx.getString(R.string.once_tap)))
        // A second open through the service is refused, and the app no longer holds the media for
        // that message.
        assertFalse(app.svc.openViewOnce(conv, id))
        assertFalse(ChatMedia.has(ctx, app.svc.conversation(conv)!!.messages.single()))
    }

    @Test fun aMessageOfOnlySpacesIsNotSent() {
        val app = start()
        // The contact is a freshly generated key with no phone behind it; the test only checks
        // what the app stores.
        val k = Identity.generate().pub
        app.svc.addFriend(ContactCard(k, ByteArray(32), "Kofi"))
        app.activity.get().messagePerson(k)
        type(app, "   ")
        // A whitespace-only text stores no message, though the conversation itself exists.
        assertTrue(app.svc.conversation(ChatEngine.directConv(k))!!.messages.isEmpty())
    }

    @Test fun conversationsAreKeptAcrossARestart() {
        val k = Identity.generate().pub
        val first = start()
        // The message goes to a contact with no phone behind it, and after the restart the Chats
        // tab must list that contact's name and the text.
        first.svc.addFriend(ContactCard(k, ByteArray(32), "Kofi"))
        first.activity.get().messagePerson(k)
        type(first, "See you at the market")
        first.stop(); runs.clear()

        val second = start()
        viewWithText(second.screen, ctx.getString(R.string.tab_chats))!!.performClick()
        assertTrue(texts(second.screen).containsAll(listOf("Kofi", "See you at the market")))
    }

    @Test fun aVideoThatFitsIsCopiedAndOneThatCannotBeShrunkIsRefused() {
        // A 4000-byte file with ftyp at bytes 4 to 7 and running byte values elsewhere; at a
        // 4000-byte limit it is copied unchanged, and at 3999 shrinking fails and leaves the
        // output empty.
        val clip = File(ctx.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4000) { if (it in 4..7) "ftyp"[it - 4].code.toByte() else it.toByte() }) }
        val out = File(ctx.cacheDir, "small.mp4")
        assertTrue(VideoShrink.shrink(ctx, Uri.fromFile(clip), out, 4000))
        assertArrayEquals(clip.readBytes(), out.readBytes())
        out.delete()
        assertFalse(VideoShrink.shrink(ctx, Uri.fromFile(clip), out, 3999))
        assertEquals(0L, out.length())
    }

    @Test fun aMessageWhileAnotherTabIsOpenShowsANoticeThatOpensTheChatAndNoneWhileItIsOpen() {
        val (app, esi) = meet()
        val conv = ChatEngine.directConv(app.svc.call { it.me })
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Finds the app's notification whose title is the sender's name, or null when there is
        // none.
        fun notice() = shadowOf(nm).allNotifications.firstOrNull { it.extras.getString("android.title") == "Esi" }
        esi.on { c -> esi.send(c.sendText(conv, "Are you coming?").second) }
        until { notice() != null }
        assertEquals(ctx.getString(R.string.notif_new_message), notice()!!.extras.getString("android.text"))
        // Delivers the notification's saved intent to the running activity, as a tap on it would,
        // which opens Esi's chat.
        app.activity.newIntent(shadowOf(notice()!!.contentIntent).savedIntent)
        ShadowLooper.idleMainLooper()
        assertTrue(texts(app.screen).contains("Are you coming?"))
        // After cancelling, a message arriving while that chat is on screen shows there and posts
        // no new notice.
        nm.cancelAll()
        esi.on { c -> esi.send(c.sendText(conv, "I'm at the gate").second) }
        until { texts(app.screen).contains("I'm at the gate") }
        assertEquals(null, notice())
    }
}
