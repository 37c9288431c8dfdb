/*
 * Robolectric tests of people's pages: building and publishing a page or shop in
 * `BuilderActivity`, reading it from a `SecondPhone` by its name, and opening pages in
 * `PhoneBrowser`. `meet` brings up the second phone with its own `ChatEngine`, publishes first,
 * and waits until each side holds the other's profile. Messages and orders sent from a page go
 * through a confirmation dialog before they reach the owner's chat. The tests check both the
 * screens, through views found by text or hint, and the data, through `app.svc` and the phone's
 * node.
 */
package mivotro.shell

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.widget.EditText
import java.io.ByteArrayOutputStream
import java.io.File
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.builder.BuilderActivity
import mivotro.builder.Website
import mivotro.core.chat.ChatEngine
import mivotro.core.crypto.SystemRng
import mivotro.core.discovery.ContactCard
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
import mivotro.core.site.Hustle
import mivotro.runtime.PhoneBrowser
import mivotro.texts
import mivotro.ticking
import mivotro.viewWithText
import mivotro.viewsOf
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PagesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var app: AppRun
    private var esi: SecondPhone? = null
    /** Esi's chat, kept on her phone's thread. */
    private lateinit var chat: ChatEngine
    /**
     * A small red JPEG, used as both the gallery pick and a published photo, so its bytes can be
     * compared where they arrive.
     */
    private val photo = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @After fun tearDown() { app.stop(); esi?.leave() }

    private fun start() {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Ama").commit()
        app = AppRun()
    }

    /**
     * Esi, who does [first] on her phone, then meets the app as a friend, each holding the other's profile. Both
     * publish before they meet: a phone asks for news of a feed at most every ten seconds of the real clock.
     */
    private fun meet(first: (Node) -> Unit = {}): SecondPhone {
        // Stored in the field so `tearDown` makes the phone leave.
        val p = SecondPhone("Esi").also { esi = it }
        p.on { n ->
            first(n)
            // Created on the phone's thread, and every private message the phone receives is fed
            // into it.
            chat = ChatEngine(n.me, SystemRng) { System.currentTimeMillis() }
            n.events += object : NodeEvents { override fun onMessage(node: Node, from: PubKey, text: String) { chat.receive(from, text) } }
        }
        // Added as a friend before joining, as in the other tests, so the link is a friends link.
        app.svc.addFriend(ContactCard(p.node.me, p.discovery, "Esi"))
        p.join(app.svc, friends = true)
        val me = app.svc.call { it.me }
        // Both profiles must have arrived before the test goes on.
        ticking { app.svc.call { it.profile(p.node.me) } != null && p.on { it.profile(me) } != null }
        return p
    }

    /**
     * Looks inside the given activity's own window, which lets builder screens and the main screen
     * be tapped alike.
     */
    private fun tap(v: Activity, text: String) = viewWithText(v.window.decorView, text)!!.performClick()
    private fun type(v: Activity, hint: Int, text: String) =
        viewsOf<EditText>(v.window.decorView).first { it.hint == ctx.getString(hint) }.setText(text)

    /** The builder, opened from the Me tab. */
    private fun builder(): BuilderActivity {
        tap(app.activity.get(), ctx.getString(R.string.tab_me))
        tap(app.activity.get(), ctx.getString(R.string.me_my_page))
        // The Me tab starts the builder with an intent; the test builds that activity from the
        // intent by hand.
        return Robolectric.buildActivity(BuilderActivity::class.java, shadowOf(app.activity.get()).nextStartedActivity).setup().get()
    }

    /** A shop with one item at [price], published from the builder. */
    private fun shop(price: String): BuilderActivity = builder().also { b ->
        tap(b, Website.Layout.SHOP.title)
        tap(b, ctx.getString(R.string.shop_add_item))
        type(b, R.string.shop_item_name, "Jollof"); type(b, R.string.shop_item_price, price)
        type(b, R.string.hint_momo, "024 123 4567"); type(b, R.string.hint_momo_name, "Ama Mensah")
        tap(b, ctx.getString(R.string.publish))
    }

    /** The page screen from Explore, opening [address]. */
    private fun browse(address: String): PhoneBrowser {
        tap(app.activity.get(), ctx.getString(R.string.tab_explore))
        tap(app.activity.get(), ctx.getString(R.string.nearby_open_address))
        viewsOf<EditText>(app.screen).single().setText(address)
        tap(app.activity.get(), ctx.getString(R.string.nearby_view_page))
        // Entering an address opens exactly one browser view on the screen.
        return viewsOf<PhoneBrowser>(app.screen).single()
    }

    /**
     * The last HTML loaded into the browser with a base URL, which is what the page shows.
     */
    private fun shown(b: PhoneBrowser): String = shadowOf(b).lastLoadDataWithBaseURL.data

    @Test fun aPageBuiltInTheBuilderIsPublishedAndReadByItsNameOnTheSecondPhone() {
        start()
        // The name claim must return null before the page is built.
        assertNull(app.svc.claimGlobalName("ama"))
        val b = builder()
        type(b, R.string.hint_title, "Ama's Kitchen")
        tap(b, ctx.getString(R.string.gallery_add))
        val pick = shadowOf(b).nextStartedActivityForResult
        val f = File(ctx.cacheDir, "picked.jpg").apply { writeBytes(photo) }
        // Answers the gallery request with a file URI for the photo written to the cache.
        shadowOf(b).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        tap(b, ctx.getString(R.string.publish))
        assertTrue(texts(b.window.decorView).contains(ctx.getString(R.string.published)))
        val esi = meet()
        val ama = app.svc.call { it.me }
        // The phone resolves the name, fetches the site and waits for every file of it to arrive.
        ticking { esi.on { it.names.resolve("ama")?.owner == ama && it.fetchSite(ama) && it.siteComplete(ama) } }
        val index = String(esi.on { it.readFile(ama, "index.html") }!!)
        // The picked photo is published as `g0.jpg` and referenced from the page.
        assertTrue(index.contains("<h1>Ama's Kitchen</h1>") && index.contains("src=\"g0.jpg\""))
        assertArrayEquals(app.svc.call { it.readFile(ama, "g0.jpg") }, esi.on { it.readFile(ama, "g0.jpg") })
    }

    @Test fun aPhonesPageOpensByNameAndItsMessageAsksFirstThenReachesTheOwnersChat() {
        start()
        val esi = meet { it.publishSite("Esi", Website.render(Website.Site("Esi's Stall", "", "Kelewele every evening.", null, null,
            listOf(photo), emptyList(), "", "", "", Website.Layout.SPOTLIGHT, 0, Website.Font.MODERN, true, emptyList(), null))) }
        val browser = browse("esi")
        ticking { shown(browser).contains("<h1>Esi's Stall</h1>") }
        // The browser inlines the photo as a base64 data URI instead of linking the file.
        assertTrue(shown(browser).contains("data:image/jpeg;base64," + Base64.encodeToString(photo, Base64.NO_WRAP)))
        browser.Bridge(esi.node.me).message("Two plates for Saturday?")
        ShadowLooper.idleMainLooper()
        // Nothing is sent until the confirmation dialog is answered.
        assertTrue(app.svc.chats().isEmpty())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // From the phone's side, the conversation is the direct one with the app's key.
        val conv = ChatEngine.directConv(app.svc.call { it.me })
        ticking { esi.on { chat.conversation(conv)?.messages?.map { it.body } } == listOf("Two plates for Saturday?") }
    }

    @Test fun aShopOrderFromTheCartTextArrivesInTheOwnersChatAsAnOrder() {
        start()
        assertTrue(texts(shop("45").window.decorView).contains(ctx.getString(R.string.shop_published)))
        val esi = meet()
        val ama = app.svc.call { it.me }
        ticking { esi.on { it.fetchSite(ama) && it.siteComplete(ama) } }
        val index = String(esi.on { it.readFile(ama, "index.html") }!!)
        // One of the item, written as the page's cart writes it from the data the page carries.
        fun attr(n: String) = Regex("$n=\"([^\"]*)\"").find(index)!!.groupValues[1]
        // The page carries the price in minor units: typing "45" gives 4500, which `Hustle.money`
        // formats back for the total.
        val total = attr("data-cur") + " " + Hustle.money(attr("data-p").toLong())
        val order = "ORDER KIL-0A1B2C\n1 x ${attr("data-n")} - $total\nTotal: $total\n" +
            "Pay by MoMo to ${attr("data-momo")} (${attr("data-name")}), reference KIL-0A1B2C"
        // `sendText` returns the outgoing messages, each sent privately by the phone's node.
        esi.on { n -> chat.sendText(ChatEngine.directConv(ama), order).second.items.forEach { (to, t) -> n.sendMessage(to, t) } }
        ticking { app.svc.chats().isNotEmpty() }
        val got = Hustle.parseOrder(app.svc.chats().single().messages.single().body)!!
        // The parsed total matches the 4500 stored for a price of 45.
        assertEquals(4500L, got.total)
        assertEquals("Ama Mensah", got.momoName)
        // Chats previews it as an order; the chat shows it as a card whose Paid tells Esi and marks it paid.
        val main = app.activity.get()
        tap(main, ctx.getString(R.string.tab_chats))
        assertTrue(texts(app.screen).contains(ctx.getString(R.string.chat_preview_order, "KIL-0A1B2C")))
        main.openChat(app.svc.chats().single().conv)
        assertTrue(texts(app.screen).containsAll(listOf(ctx.getString(R.string.order_head, "KIL-0A1B2C"), total)))
        tap(main, ctx.getString(R.string.order_paid))
        val paid = ctx.getString(R.string.order_paid_text, "KIL-0A1B2C")
        // Tapping Paid sends the paid text for that order into the phone's conversation.
        ticking { esi.on { chat.conversation(ChatEngine.directConv(ama))?.messages?.any { it.body == paid } } == true }
        // The paid and ready texts are formatted with a NUL in place of the order code, and the
        // order book matches chat messages against them.
        val row = app.svc.orderBook(ctx.getString(R.string.order_paid_text, "\u0000"), ctx.getString(R.string.order_ready_text, "\u0000")).single()
        assertTrue(row.paid && !row.ready)
        // The order card marks itself paid with a tick.
        assertTrue(texts(app.screen).contains("\u2713 " + ctx.getString(R.string.order_paid)))
    }

    @Test fun anOrderFromAStrangersPageShowsTheUnknownSellerAdviceBeforeItGoes() {
        start()
        val order = Hustle.orderText("KIL-0A1B2C", "GHS", listOf(Hustle.Item("Jollof", 1, 4500)), "024 123 4567", "Kwame Boateng")
        // A page from a key the app does not know, so the order goes through the unknown-seller
        // check.
        browse("nobody").Bridge(Identity.generate().pub).message(order)
        ShadowLooper.idleMainLooper()
        // The dialog's texts are joined so each advice line can be found in one string.
        val asked = texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).joinToString("\n")
        assertTrue(asked.contains(ctx.getString(R.string.order_seller_unknown)))
        assertTrue(asked.contains(ctx.getString(R.string.order_momo_check, "Kwame Boateng")))
        // The order is held until confirmed, so no chat exists yet.
        assertTrue(app.svc.chats().isEmpty())
    }

    @Test fun anAddressNobodyHoldsShowsTheBrowsersNotFoundText() {
        start()
        // No phone holds this name, so the browser loads its own not-found page.
        assertTrue(shown(browse("nobody")).contains("No phone called \"nobody\" is known yet"))
    }

    @Test fun aShopItemWithABadPriceIsRefused() {
        start()
        val b = shop("lots")
        // A price that is not a number puts an error on the price field, and no site is published.
        assertEquals(ctx.getString(R.string.shop_bad_price), viewsOf<EditText>(b.window.decorView).first { it.hint == ctx.getString(R.string.shop_item_price) }.error)
        assertNull(app.svc.call { it.site(it.me) })
    }

    @Test fun aPagesStorageIsItsOwnAndOutlivesARestart() {
        start()
        val (a, b) = Identity.generate().pub to Identity.generate().pub
        // A fresh browser each call, with a no-op callback, so storage is looked up by key only.
        fun bridge(k: PubKey) = PhoneBrowser(app.activity.get(), app.svc) { _, _ -> }.Bridge(k)
        // Storage is kept per page key: after a restart the first key still finds its cart and the
        // second key finds none.
        assertTrue(bridge(a).set("cart", "2 x Jollof"))
        app.stop()
        app = AppRun()
        assertEquals("2 x Jollof", bridge(a).get("cart"))
        assertNull(bridge(b).get("cart"))
    }
}
