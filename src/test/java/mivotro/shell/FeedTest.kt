/*
 * Tests the drops feed: posting text, photo and video drops from the composer, showing and liking
 * others' drops, friends-only audiences, strip order, hiding authors, fetching a photo on open,
 * re-drops and refused posts. setUp starts one AppRun named Kofi per test, and phone joins extra
 * SecondPhones, adding friends as contacts. Checks run both ways: opened decrypts the bundles a
 * phone holds with its own key, while the app's side is read through svc or the screen's texts.
 * until advances the shadow system clock by 250 ms per poll, and click and tap idle the main
 * looper after each tap.
 */
package mivotro.shell

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.VideoView
import java.io.ByteArrayOutputStream
import java.io.File
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.chat.ChatEngine
import mivotro.core.crypto.SystemRng
import mivotro.core.discovery.ContactCard
import mivotro.core.drops.Drops
import mivotro.core.drops.Reactions
import mivotro.core.id.Hash
import mivotro.core.media.Media
import java.time.Duration
import mivotro.eventually
import mivotro.texts
import mivotro.viewWithText
import mivotro.viewsOf
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var run: AppRun
    private val phones = ArrayList<SecondPhone>()
    private val svc get() = run.svc
    private val screen get() = run.screen

    @Before fun setUp() {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        run = AppRun()
    }

    @After fun tearDown() { run.stop(); phones.forEach { it.leave() } }

    private fun s(id: Int) = ctx.getString(id)

    /** A phone joined to the app; a friend is my contact and its profile (X25519 key) is known here. */
    private fun phone(name: String, friend: Boolean) = SecondPhone(name).also { p ->
        phones += p
        p.join(svc, friends = friend)
        // Only a friend becomes a contact, but either way the app must hold the phone's profile
        // before this returns.
        if (friend) svc.addFriend(ContactCard(p.node.me, p.discovery, name))
        until { svc.call { it.profile(p.node.me) } != null }
    }

    /** The other phone's app making a drop. */
    private fun SecondPhone.drop(text: String, media: ChatEngine.MediaRef? = null, to: List<ByteArray>? = null): Hash =
        on { n -> Drops.create(n.identity, n.now(), text, media, to, SystemRng).also { n.originate(it) }.id }

    /** The drops [p] can open. */
    private fun opened(p: SecondPhone) = p.on { n ->
        val x = n.identity.xSecretForOpen()
        // Bundles that do not open for this key are skipped, so a friends-only drop not addressed
        // here is simply absent.
        n.bundles.all().mapNotNull { Drops.open(it, x) }
    }

    /** Waits for [cond] while the clock moves on, so the phones' once-a-second ticks run. */
    private fun until(cond: () -> Boolean) = eventually { ShadowSystemClock.advanceBy(Duration.ofMillis(250)); cond() }

    private fun shows(text: String) = texts(screen).contains(text)
    private fun click(text: String) { viewWithText(screen, text)!!.performClick(); ShadowLooper.idleMainLooper() }
    /**
     * Depth-first search from v for the first view whose content description is d, or null when
     * there is none.
     */
    private fun described(v: View, d: String): View? = if (v.contentDescription == d) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { described(g.getChildAt(it), d) } }
    /**
     * Icons are found by content description rather than text, and !! throws when none is shown.
     */
    private fun tap(d: String) { described(screen, d)!!.performClick(); ShadowLooper.idleMainLooper() }

    /**
     * A blank 64 by 48 bitmap, JPEG-encoded at quality 80.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
    }.toByteArray()

    @Test fun textAndPhotoDropsFromTheComposerReachASecondPhone() {
        val p = phone("Esi", friend = false)
        tap(s(R.string.drop_yours))
        viewsOf<EditText>(screen).single().setText("Rain at noon")
        click(s(R.string.drop_post))
        // The phone is not a friend, yet it opens the text drop, which has no media.
        until { opened(p).any { it.caption == "Rain at noon" && it.media == null } }

        // The composer's field holds the caption too until the feed comes back.
        until { shows("Rain at noon") && described(screen, s(R.string.drop_yours)) != null }
        tap(s(R.string.drop_yours))
        click(s(R.string.drop_type_photo))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The photo option starts the camera capture intent; the test writes a JPEG to
        // CaptureProvider's photo.jpg and answers with no data, since the picture comes from that
        // file.
        val camera = shadowOf(run.activity.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        CaptureProvider.file(ctx, "photo.jpg").writeBytes(jpeg())
        shadowOf(run.activity.get()).receiveResult(camera.intent, Activity.RESULT_OK, null)
        until { described(screen, s(R.string.drop_remove_photo)) != null }
        viewsOf<EditText>(screen).single().setText("The new well")
        click(s(R.string.drop_post))
        until { opened(p).any { it.caption == "The new well" } }
        val d = opened(p).single { it.caption == "The new well" }
        val m = d.media!!
        assertEquals(2, m.kind)
        // The phone fetches the chunks, waits until all are stored, reassembles them with the
        // drop's key, and compares them with the file the app keeps under the drop id.
        p.on { it.fetchBlobs(m.chunks) }
        until { p.on { n -> m.chunks.all { n.blob(it) != null } } }
        val got = Media.open(m.key, p.on { n -> m.chunks.map { n.blob(it)!! } })
        assertArrayEquals(DropFiles.file(ctx, d.id).readBytes(), got)
    }

    @Test fun aVideoFromTheGalleryIsPostedAndPlaysFromTheFeed() {
        // 4096 bytes, all zero except ftypisom at offset 4.
        val clip = File(ctx.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096).also { "ftypisom".toByteArray().copyInto(it, 4) }) }
        tap(s(R.string.drop_yours))
        click(s(R.string.drop_type_video))
        click(s(R.string.drop_choose_video))
        val pick = shadowOf(run.activity.get()).nextStartedActivityForResult
        // The video picker was started with request code 21.
        assertEquals(21, pick.requestCode)
        shadowOf(run.activity.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        until { described(screen, s(R.string.drop_remove_photo)) != null }
        click(s(R.string.drop_post))
        // Posting is done once the Post button is gone and a play control shows.
        until { viewWithText(screen, s(R.string.drop_post)) == null && described(screen, s(R.string.chat_play)) != null }
        val d = svc.drops().single().drop
        assertEquals(3, d.media!!.kind)
        tap(s(R.string.chat_play))
        // Playing points the single VideoView at the file the app keeps for this drop.
        assertEquals(DropFiles.file(ctx, d.id).path, shadowOf(viewsOf<VideoView>(screen).single()).videoPath)
    }

    @Test fun aSecondPhonesDropAndItsLikesShowInTheFeed() {
        val p = phone("Esi", friend = true)
        val id = p.drop("Market at six")
        until { shows("Market at six") }
        p.on { n -> n.originate(Reactions.react(n.identity, n.now(), id, Reactions.LIKE)) }
        // Esi's like shows as an outline heart with 1; the app's own tap makes it a filled heart
        // with 2, and Esi's reactions then count 2 likes for the drop.
        until { shows("♡  1") }
        click("♡  1")
        until { shows("♥  2") }
        until { p.on { n -> Reactions.likes(n.bundles.all().mapNotNull(Reactions::open))[id]?.size } == 2 }
    }

    @Test fun aFriendsOnlyDropOpensForAFriendAndNotForAStranger() {
        val friend = phone("Esi", friend = true)
        val stranger = phone("Yaw", friend = false)
        tap(s(R.string.drop_yours))
        click(s(R.string.drop_friends))
        viewsOf<EditText>(screen).single().setText("Only for friends")
        click(s(R.string.drop_post))
        until { opened(friend).any { it.caption == "Only for friends" && it.audience == Drops.FRIENDS } }
        until { shows("Only for friends") && viewsOf<EditText>(screen).isEmpty() }
        // Takes the id of the single bundle of kind 5 the app holds, then waits until the stranger
        // holds it too.
        val id = svc.call { n -> n.bundles.all().single { it.kind == 5 }.id }
        until { stranger.on { id in it.bundles } }
        // The stranger holds the bundle but cannot open it.
        assertTrue(opened(stranger).isEmpty())

        // Esi's drop addressed to the app's key shows; the stranger's drop addressed only to its
        // own key never enters the app's drop list.
        friend.drop("Just us", to = listOf(svc.call { it.identity.xPub }))
        stranger.drop("Not for you", to = listOf(stranger.on { it.identity.xPub }))
        until { shows("Just us") }
        assertFalse(svc.drops().any { it.drop.caption == "Not for you" })
    }

    @Test fun theStripPutsMeThenFriendsFirstAndTheFeedCanShowFriendsOnly() {
        val friend = phone("Esi", friend = true)
        val stranger = phone("Yaw", friend = false)
        tap(s(R.string.drop_yours))
        viewsOf<EditText>(screen).single().setText("Mine is oldest")
        click(s(R.string.drop_post))
        friend.drop("From Esi")
        stranger.drop("From Yaw")
        until { shows("Mine is oldest") && shows("From Esi") && shows("From Yaw") }
        val t = texts(screen)
        // Strip order by position in the screen texts: You first, then the friend Esi, then the
        // stranger Yaw.
        assertTrue(t.indexOf(s(R.string.you)) < t.indexOf("Esi") && t.indexOf("Esi") < t.indexOf("Yaw"))

        // The friends-only filter hides Yaw's drop and keeps Esi's and the app's own.
        click(s(R.string.drops_friends_only))
        until { !shows("From Yaw") }
        assertTrue(shows("From Esi") && shows("Mine is oldest"))
    }

    @Test fun hidingAnAuthorRemovesTheirDrops() {
        val p = phone("Esi", friend = false)
        p.drop("Buy my goats")
        until { shows("Buy my goats") }
        assertTrue(shows(s(R.string.feed_more)) && shows(s(R.string.feed_open)))
        tap(s(R.string.feed_more))
        // The second item of the more menu hides the author, and their drop leaves the screen at
        // once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        ShadowLooper.idleMainLooper()
        assertFalse(shows("Buy my goats"))
        p.drop("Still selling goats")
        // Equal bundle counts on both sides mean the new drop has been synced, so its absence from
        // the list is not just a delay.
        until { p.on { n -> n.bundles.count } == svc.call { n -> n.bundles.count } }
        assertFalse(svc.drops().any { it.drop.author == p.node.me })
    }

    @Test fun aFriendsPhotoIsFetchedAndWrittenWhenTheDropIsOpened() {
        val p = phone("Esi", friend = true)
        val photo = jpeg()
        val media = p.on { n ->
            val sealed = Media.seal(photo, SystemRng)
            ChatEngine.MediaRef(2, "image/jpeg", photo.size.toLong(), 0, sealed.key, sealed.chunks.map(n::putMediaChunk))
        }
        val id = p.drop("Our new goats", media)
        // Until tapped, the drop shows a loading label and no file exists; tapping fetches the
        // chunks and writes the photo's exact bytes.
        until { shows(s(R.string.drop_loading)) }
        assertFalse(DropFiles.file(ctx, id).exists())
        click(s(R.string.drop_loading))
        until { DropFiles.file(ctx, id).exists() }
        assertArrayEquals(photo, DropFiles.file(ctx, id).readBytes())
        until { viewsOf<ImageView>(screen).any { it.drawable != null } }
    }

    @Test fun aReDropSendsTheDropOnAsMine() {
        val p = phone("Esi", friend = false)
        p.drop("Lost goat, brown")
        until { shows("Lost goat, brown") }
        // ↻ followed by the dialog's confirm re-drops it; the phone then opens a drop with the
        // same caption but the app as author.
        click("↻")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val me = svc.call { it.me }
        until { opened(p).any { it.author == me && it.caption == "Lost goat, brown" } }
    }

    @Test fun anEmptyDropAndAFriendsOnlyDropWithNoFriendsAreRefused() {
        tap(s(R.string.drop_yours))
        click(s(R.string.drop_post))
        // An empty post sets an error on the field and posts nothing.
        assertEquals(s(R.string.drop_need_something), viewsOf<EditText>(screen).single().error)
        click(s(R.string.drop_friends))
        viewsOf<EditText>(screen).single().setText("Hello friends")
        click(s(R.string.drop_post))
        // With no friends, a friends-only post shows a dialog, and the app stores no bundle of
        // kind 5.
        until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == s(R.string.drop_no_friends) }
        assertTrue(svc.call { n -> n.bundles.all().none { it.kind == 5 } })
    }
}
