package mivotro.shell

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.EditText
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
    val phone = SecondPhone(name)
    val me: PubKey = phone.node.me
    private lateinit var chat: ChatEngine
    /** Attachments opened here, by message id. */
    val files = HashMap<String, ByteArray>()

    init { phone.on { chat = ChatEngine(it.me, SystemRng) { System.currentTimeMillis() }; it.events += this } }

    fun <T> on(block: (ChatEngine) -> T): T = phone.on { block(chat) }
    fun send(out: ChatEngine.Outbox) = out.items.forEach { (to, text) -> phone.node.sendMessage(to, text) }

    override fun onMessage(node: Node, from: PubKey, text: String) {
        val r = chat.receive(from, text) ?: return
        send(r.outbox); send(chat.flushReceipts())
        r.message?.media?.let { node.fetchBlobs(it.chunks) }
    }

    override fun onBlob(node: Node, h: Hash) {
        for (m in chat.conversations().flatMap { it.messages }) {
            val media = m.media ?: continue
            val parts = media.chunks.map { node.blob(it) ?: return }
            Media.open(media.key, parts)?.let { files[m.id] = it }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val runs = ArrayList<AppRun>()
    private var esi: ChatPhone? = null

    @After fun tearDown() { runs.forEach { it.stop() }; esi?.phone?.leave() }

    private fun start(): AppRun {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Ama").commit()
        return AppRun().also { runs += it }
    }

    /** The app and a second phone that know each other as contacts, each holding the other's profile. */
    private fun meet(): Pair<AppRun, ChatPhone> {
        val app = start()
        val esi = ChatPhone("Esi").also { this.esi = it }
        app.svc.saveContact(ContactCard(esi.me, esi.phone.discovery, "Esi"))
        esi.phone.join(app.svc, friends = true)
        val me = app.svc.call { it.me }
        until { app.svc.call { it.profile(esi.me) } != null && esi.phone.on { it.profile(me) } != null }
        return app to esi
    }

    private fun jpeg(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun type(app: AppRun, text: String) {
        viewsOf<EditText>(app.screen).single().setText(text)
        viewWithText(app.screen, ctx.getString(R.string.send))!!.performClick()
    }

    /** Waits for [cond] while the fake clock runs on, so the phones' one-second ticks come round. */
    private fun until(cond: () -> Boolean) = eventually(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); cond() }

    @Test fun aTypedMessageReachesTheSecondPhoneItsReplyShowsAndTheMessageGoesDeliveredThenRead() {
        val (app, esi) = meet()
        app.activity.get().messagePerson(esi.me)
        type(app, "Hello Esi")
        val conv = ChatEngine.directConv(app.svc.call { it.me })
        until { esi.on { it.conversation(conv)?.messages?.map { m -> m.body } } == listOf("Hello Esi") }
        until { texts(app.screen).contains(ctx.getString(R.string.status_delivered)) }
        esi.on { c -> esi.send(c.markRead(conv)); esi.send(c.sendText(conv, "Hi Ama").second) }
        until { texts(app.screen).containsAll(listOf("Hi Ama", ctx.getString(R.string.status_read))) }
        // The reply was read on the open screen, and the app's receipt says so.
        until { esi.on { it.conversation(conv)!!.messages.last().status } == ChatEngine.Status.READ }
    }

    @Test fun aPhotoAttachmentReachesTheSecondPhoneAsTheFileTheAppKept() {
        val (app, esi) = meet()
        val screen = app.activity.get()
        screen.messagePerson(esi.me)
        viewWithText(app.screen, ctx.getString(R.string.chat_more))!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val pick = shadowOf(screen).nextStartedActivityForResult
        val photo = File(ctx.cacheDir, "picked.jpg").apply { writeBytes(jpeg(Color.RED)) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        until { esi.phone.on { esi.files.isNotEmpty() } }
        val sent = app.svc.conversation(ChatEngine.directConv(esi.me))!!.messages.single()
        val got = esi.phone.on { esi.files[sent.id] }!!
        assertTrue(ChatMedia.looksRight(ChatEngine.MediaRef.PHOTO, got))
        assertArrayEquals(ChatMedia.file(ctx, sent).readBytes(), got)
    }

    @Test fun aViewOncePhotoOpensOnce() {
        val (app, esi) = meet()
        app.activity.get().messagePerson(esi.me)
        val conv = ChatEngine.directConv(esi.me)
        val id = esi.on { c ->
            val bytes = jpeg(Color.BLUE)
            val sealed = Media.seal(bytes, SystemRng)
            val ref = ChatEngine.MediaRef(ChatEngine.MediaRef.PHOTO, "image/jpeg", bytes.size.toLong(), 0, sealed.key,
                sealed.chunks.map(esi.phone.node::putMediaChunk))
            val (m, out) = c.sendText(ChatEngine.directConv(app.svc.call { it.me }), "", media = ref, viewOnce = true)
            esi.send(out); m.id
        }
        until { viewWithText(app.screen, ctx.getString(R.string.once_tap)) != null }
        viewWithText(app.screen, ctx.getString(R.string.once_tap))!!.performClick()
        assertTrue(texts(app.screen).contains(ctx.getString(R.string.once_warning)))
        viewWithText(app.screen, ctx.getString(R.string.once_close))!!.performClick()
        val shown = texts(app.screen)
        assertTrue(shown.contains(ctx.getString(R.string.once_opened)))
        assertFalse(shown.contains(ctx.getString(R.string.once_tap)))
        assertFalse(app.svc.openViewOnce(conv, id))
        assertFalse(ChatMedia.has(ctx, app.svc.conversation(conv)!!.messages.single()))
    }

    @Test fun aMessageOfOnlySpacesIsNotSent() {
        val app = start()
        val k = Identity.generate().pub
        app.svc.saveContact(ContactCard(k, ByteArray(32), "Kofi"))
        app.activity.get().messagePerson(k)
        type(app, "   ")
        assertTrue(app.svc.conversation(ChatEngine.directConv(k))!!.messages.isEmpty())
    }

    @Test fun conversationsAreKeptAcrossARestart() {
        val k = Identity.generate().pub
        val first = start()
        first.svc.saveContact(ContactCard(k, ByteArray(32), "Kofi"))
        first.activity.get().messagePerson(k)
        type(first, "See you at the market")
        first.stop(); runs.clear()

        val second = start()
        viewWithText(second.screen, ctx.getString(R.string.tab_chats))!!.performClick()
        assertTrue(texts(second.screen).containsAll(listOf("Kofi", "See you at the market")))
    }

    @Test fun aVideoThatFitsIsCopiedAndOneThatCannotBeShrunkIsRefused() {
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
        fun notice() = shadowOf(nm).allNotifications.firstOrNull { it.extras.getString("android.title") == "Esi" }
        esi.on { c -> esi.send(c.sendText(conv, "Are you coming?").second) }
        until { notice() != null }
        assertEquals(ctx.getString(R.string.notif_new_message), notice()!!.extras.getString("android.text"))
        app.activity.newIntent(shadowOf(notice()!!.contentIntent).savedIntent)
        ShadowLooper.idleMainLooper()
        assertTrue(texts(app.screen).contains("Are you coming?"))
        nm.cancelAll()
        esi.on { c -> esi.send(c.sendText(conv, "I'm at the gate").second) }
        until { texts(app.screen).contains("I'm at the gate") }
        assertEquals(null, notice())
    }
}
