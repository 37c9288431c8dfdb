/*
 * Robolectric tests for rooms, with Kofi on the app and Esi on a joined SecondPhone. The app side
 * is driven through the Explore tab by tapping visible text. The phone side originates Rooms.post
 * bundles on its node, and the phone's received bundles are read back with Rooms.peek and
 * Rooms.open against a Room value. A room's name and code together decide which messages open, so
 * a wrong code gives an empty room. The tests cover public rooms, private rooms, persistence
 * across a restart, pictures, input checks and the per-author cap.
 */
package mivotro.shell

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import mivotro.AppRun
import mivotro.SecondPhone
import java.io.File
import java.util.concurrent.TimeUnit
import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import mivotro.core.rooms.Rooms
import mivotro.eventually
import mivotro.ticking
import mivotro.texts
import mivotro.viewsOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Holds every AppRun a test starts, since the restart test starts a second one; tearDown stops
     * each.
     */
    private val runs = ArrayList<AppRun>()
    private var phone: SecondPhone? = null

    /**
     * phone is set only by join(), so tests without a second phone skip leave().
     */
    @After fun tearDown() { runs.forEach { it.stop() }; phone?.leave() }

    private fun start(): AppRun {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        return AppRun().also { runs += it }
    }

    /**
     * The phone joins without the friends flag, so rooms are heard from a phone that is not a
     * friend.
     */
    private fun join(app: AppRun) = SecondPhone("Esi").also { phone = it; it.join(app.svc) }

    private fun s(id: Int) = ctx.getString(id)

    /** Taps the last view showing [text], through the nearest parent that takes taps. */
    private fun AppRun.tap(text: String) {
        // The last match is taken because some labels, such as rooms_start, appear both on a list
        // button and on the form's own button.
        val v = viewsOf<TextView>(screen).last { it.text.toString() == text }
        // Climbs from the text view through its parents to the first one with a click listener;
        // first() throws when none has one.
        generateSequence<View>(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // Runs what the tap posted, so the next screen is built before the test reads it.
        ShadowLooper.idleMainLooper()
    }

    /** Waits for [cond] while the phones tick: their loops' delayed work runs on Robolectric's clock, which only moves when told. */

    private fun AppRun.fields() = viewsOf<EditText>(screen)

    /**
     * Originates on the phone's own thread a post signed by who, with nick "Esi" and with the
     * node's clock unless at is given.
     */
    private fun SecondPhone.say(room: Rooms.Room, who: Identity, text: String, at: Long? = null, picture: ByteArray? = null) =
        on { n -> n.originate(Rooms.post(who, room, at ?: n.now(), "Esi", text, SystemRng, picture)) }

    @Test fun aPublicRoomStartedHereIsHeardNearbyAndCarriesMessagesBothWays() {
        val app = start()
        val phone = join(app)
        app.tap(s(R.string.tab_explore)); app.tap(s(R.string.rooms_start))
        app.fields().single().setText("Market")
        app.tap(s(R.string.rooms_start))
        // Destructuring takes the first two EditTexts in view order: the message box, then the
        // nick box.
        val (message, nick) = app.fields()
        nick.setText("Kwame"); app.tap(s(R.string.rooms_change_nick))
        message.setText("Fresh tomatoes here"); app.tap(s(R.string.send))
        // peek yields a room's name from a bundle without its code, so the phone can see that
        // "Market" reached it.
        ticking { phone.on { n -> n.bundles.all().mapNotNull(Rooms::peek) }.any { it.name == "Market" } }
        // A public room is a name with an empty code, so any phone can open its messages.
        val market = Rooms.Room("Market", "")
        // single() requires exactly one message to open, so the nick change did not send a message
        // of its own.
        val got = phone.on { n -> n.bundles.all().mapNotNull { Rooms.open(it, market) } }.single()
        assertEquals("Kwame" to "Fresh tomatoes here", got.nick to got.text)
        phone.say(market, Identity.generate(), "How much?")
        ticking { texts(app.screen).contains("How much?") }
        // Two messages in the room: Kwame's and the phone's reply.
        assertTrue(texts(app.screen).contains(ctx.resources.getQuantityString(R.plurals.rooms_messages, 2, 2)))
    }

    @Test fun picturesGoWithRoomMessagesBothWays() {
        val app = start()
        val phone = join(app)
        val market = Rooms.Room("Market", "")
        val file = File(ctx.cacheDir, "goat.jpg")
        // A 64 by 48 bitmap saved as JPEG, so the picture shown can be told apart by its width.
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        phone.say(market, Identity.generate(), "My goat", picture = file.readBytes())
        ticking { app.svc.nearbyRooms().isNotEmpty() }
        app.tap(s(R.string.tab_explore)); app.tap("Market")
        assertTrue(viewsOf<ImageView>(app.screen).any { (it.drawable as? BitmapDrawable)?.bitmap?.width == 64 })

        app.tap(s(R.string.rooms_set_picture))
        val main = shadowOf(app.activity.get())
        // Plays the picture picker's part, returning the file's URI as an OK result.
        main.receiveResult(main.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        eventually { texts(app.screen).contains(s(R.string.rooms_picture_line)) }
        app.fields()[0].setText("Mine too"); app.tap(s(R.string.send))
        // The app's message must reach the phone with both its text and a picture.
        ticking { phone.on { n -> n.bundles.all().mapNotNull { Rooms.open(it, market) } }.any { it.text == "Mine too" && it.picture != null } }
    }

    @Test fun aRoomHeardNearbyIsJoinedKeptAcrossRestartsAndLeft() {
        val app = start()
        join(app).say(Rooms.Room("Choir", ""), Identity.generate(), "Rehearsal tonight")
        ticking { app.svc.nearbyRooms().isNotEmpty() }
        app.tap(s(R.string.tab_explore))
        // The room heard nearby lists its single message count before it is opened.
        assertTrue(texts(app.screen).contains(ctx.resources.getQuantityString(R.plurals.rooms_messages, 1, 1)))
        app.tap("Choir")
        assertTrue(texts(app.screen).contains("Rehearsal tonight"))
        // runs is cleared after stopping, so tearDown does not stop this run a second time.
        app.stop(); runs.clear()

        val again = start()
        again.tap(s(R.string.tab_explore))
        // After the restart the joined room is still listed, under the public rooms subtitle.
        assertTrue(texts(again.screen).contains(s(R.string.rooms_public_sub)))
        again.tap("Choir"); again.tap(s(R.string.rooms_leave))
        // Leaving removes the room from the Explore list.
        assertFalse(texts(again.screen).contains("Choir"))
    }

    @Test fun aPrivateRoomsMessagesDoNotOpenWithAWrongCode() {
        val app = start()
        app.tap(s(R.string.tab_explore)); app.tap(s(R.string.rooms_start_private))
        app.fields().single().setText("Band")
        app.tap(s(R.string.rooms_start_private))
        app.fields()[0].setText("Practice at six"); app.tap(s(R.string.send))
        // The code the app generated for the private room, taken from the service.
        val code = app.svc.joinedRooms().single().room.code
        app.tap(s(R.string.tab_explore)); app.tap(s(R.string.rooms_join))
        app.fields()[0].setText("Band"); app.fields()[1].setText("wrong-code-2345")
        app.tap(s(R.string.rooms_go))
        // A wrong code opens an empty room rather than an error, and the message stays hidden.
        assertTrue(texts(app.screen).contains(s(R.string.rooms_empty)))
        assertFalse(texts(app.screen).contains("Practice at six"))
        app.tap(s(R.string.tab_explore)); app.tap(s(R.string.rooms_join))
        // A trailing space in the name and an upper-case code still reach the same room and open
        // its messages.
        app.fields()[0].setText("band "); app.fields()[1].setText(code.uppercase())
        app.tap(s(R.string.rooms_go))
        assertTrue(texts(app.screen).contains("Practice at six"))
        app.tap(s(R.string.rooms_invite))
        // The invite goes out wrapped in a chooser, so the shared text sits in the inner intent
        // under EXTRA_INTENT.
        val invite = shadowOf(ctx).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(ctx.getString(R.string.rooms_invite_private, "Band", code), invite.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun aRoomWithAnEmptyNameOrAShortCodeIsRefusedWithItsMessage() {
        val app = start()
        app.tap(s(R.string.tab_explore)); app.tap(s(R.string.rooms_start))
        // A name of spaces only counts as empty.
        app.fields().single().setText("  ")
        app.tap(s(R.string.rooms_start))
        assertEquals(s(R.string.rooms_need_name), app.fields().single().error)
        app.tap(s(R.string.tab_explore)); app.tap(s(R.string.rooms_join))
        // A code of this length must be refused as too short.
        app.fields()[0].setText("Band"); app.fields()[1].setText("abc-123")
        app.tap(s(R.string.rooms_go))
        assertEquals(s(R.string.rooms_code_too_short), app.fields()[1].error)
        // Neither refused input may leave a joined room behind.
        assertTrue(app.svc.joinedRooms().isEmpty())
    }

    @Test fun oneAuthorsFloodShowsOnlyTheirNewestMessagesAndPushesNoOneElseOut() {
        val app = start()
        val phone = join(app)
        val market = Rooms.Room("Market", "")
        val now = System.currentTimeMillis()
        phone.say(market, Identity.generate(), "Hello all", now - 100)
        val esi = Identity.generate()
        // Esi posts 51 messages, Offer 0 to Offer 50, each 1 ms apart and all after "Hello all".
        for (i in 0..50) phone.say(market, esi, "Offer $i", now - 50 + i)
        // 52 bundles of kind 6 in all: one from the other author plus Esi's 51.
        ticking { app.svc.call { n -> n.bundles.all().count { it.kind == 6 } } == 52 }
        app.tap(s(R.string.tab_explore)); app.tap("Market")
        val shown = texts(app.screen)
        assertTrue(shown.containsAll(listOf("Hello all", "Offer 1", "Offer 50",
            ctx.resources.getQuantityString(R.plurals.rooms_messages, 51, 51))))
        // The count reads 51, with "Hello all" and Offer 1 to Offer 50 shown, so Esi's oldest
        // offer is the only one dropped.
        assertFalse(shown.contains("Offer 0"))
    }
}
