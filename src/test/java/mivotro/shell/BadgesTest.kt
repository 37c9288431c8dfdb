/*
 * Robolectric tests for the Badges page and its Flex streaks, each on a fresh AppRun named "Kofi".
 * svc, screen and nm are getters, so they always read the current run. A badge notice is
 * recognised by the badge_new title together with the badge's own title as its text. Streak tests
 * shift the stored "last-" times in the "mivotro-flex" preferences backwards so that days seem to
 * pass between meetings.
 */
package mivotro.shell

import android.app.NotificationManager
import android.view.View
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.discovery.ContactCard
import mivotro.core.games.Games
import mivotro.eventually
import mivotro.texts
import mivotro.viewWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BadgesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var run: AppRun
    private val phones = ArrayList<SecondPhone>()
    private val svc get() = run.svc
    private val screen get() = run.screen
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)

    @Before fun setUp() {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        run = AppRun()
    }

    @After fun tearDown() { run.stop(); phones.forEach { it.leave() } }

    private fun s(id: Int) = ctx.getString(id)
    private fun shows(text: String) = texts(screen).contains(text)
    /**
     * Idles the main looper after the click so the screen shows the result before the next lookup.
     */
    private fun click(text: String) { viewWithText(screen, text)!!.performClick(); ShadowLooper.idleMainLooper() }

    /**
     * Opens the Me tab, then clicks the view two parents up from the me_badges label.
     */
    private fun badgesPage() {
        click(s(R.string.tab_me))
        (viewWithText(screen, s(R.string.me_badges))!!.parent.parent as View).performClick()
    }

    /** Posts a text drop as the Feed's composer does. */
    private fun postDrop(text: String) = assertTrue(svc.postDrop(text, null, false, 2, 0))

    /**
     * Counts notifications whose title is badge_new and whose text is the given badge's title.
     */
    private fun badgeNotices(title: Int) = shadowOf(nm).allNotifications.count {
        it.extras.getString("android.title") == s(R.string.badge_new) && it.extras.getString("android.text") == s(title)
    }

    @Test fun postingAFirstDropEarnsItsBadgeOnceAndShowsItAsNewOnce() {
        postDrop("Rain at noon")
        // The first drop posts one badge_drop1 notice; after cancelAll, a second drop posts none,
        // so the badge is announced only once.
        assertEquals(1, badgeNotices(R.string.badge_drop1))
        nm.cancelAll()
        postDrop("Dry by six")
        assertEquals(0, badgeNotices(R.string.badge_drop1))
        badgesPage()
        val row = viewWithText(screen, s(R.string.badge_drop1))!!.parent.parent as View
        assertTrue(texts(row).contains(s(R.string.flex_earned)))
        val next = viewWithText(screen, s(R.string.badge_drop10))!!.parent.parent as View
        // drop(1) skips the row's first text; what remains is only the title and hint of drop10,
        // with no earned mark.
        assertEquals(listOf(s(R.string.badge_drop10), s(R.string.badge_drop10_hint)), texts(next).drop(1))
    }

    @Test fun winningAGamePostsTheFirstWinNotice() {
        val p = SecondPhone("Esi").also { phones += it }
        val pg = PhoneGames(p)
        svc.addFriend(ContactCard(p.node.me, p.discovery, "Esi"))
        p.join(svc, friends = true)
        eventually { p.node.me in svc.call { it.peers() } }
        // inviteGame returns the game id, and the !! fails the test if the invite was refused.
        val id = svc.inviteGame(p.node.me, Games.OWARE)!!
        eventually { pg.on { it.get(id) } != null }
        pg.on { it.accept(id) }
        // I sow from my first pit that can; with these answers of the second phone I win on my 13th move.
        for (pit in listOf(4, 3, 1, 0, 1, 2, 5, 1, 2, 0, 2, 3, -1)) {
            eventually { svc.gameView(id)!!.myTurn }
            // The app always plays the first legal move; -1 in the list means the phone makes no
            // answer after the app's final move.
            assertTrue(svc.gameMove(id, svc.gameView(id)!!.legal.first()))
            if (pit >= 0) { eventually { pg.on { it.get(id)!!.myTurn } }; assertTrue(pg.on { it.move(id, pit) }) }
        }
        // The game ends with END_DONE and a winner value of 0.
        assertEquals(Games.END_DONE to 0, svc.gameView(id)!!.let { it.ended to it.winner })
        eventually { badgeNotices(R.string.badge_win1) == 1 }
    }

    /** Days pass as Flex counts them: each last meeting it keeps moves [n] days back. */
    private fun daysPass(n: Int) {
        val p = ctx.getSharedPreferences("mivotro-flex", 0)
        // Every "last-" value is read as a Long and lowered by n; for example, a stored 20000
        // becomes 19999 after daysPass(1).
        p.edit().apply { p.all.filterKeys { it.startsWith("last-") }.forEach { (k, v) -> putLong(k, v as Long - n) } }.commit()
    }

    /** The friend's phone comes into range until the streak with them reads [days], then goes. */
    private fun meet(p: SecondPhone, days: Int) {
        // The link is closed and the phone's node is told it went down, and the wait for an empty
        // peer list lets the next meet start a fresh meeting.
        val link = p.join(svc, friends = true)
        eventually { svc.flex.streak(p.node.me).let { it.alive && it.days == days } }
        link.close()
        p.on { it.onLinkDown(link) }
        eventually { svc.call { it.peers() }!!.isEmpty() }
    }

    @Test fun meetingAFriendOnTwoFollowingDaysMakesATwoDayStreakAndMissingADayStartsItAgain() {
        val p = SecondPhone("Esi").also { phones += it }
        svc.addFriend(ContactCard(p.node.me, p.discovery, "Esi"))
        // A single day's meeting makes a streak of 1, and the page shows that as no streaks.
        meet(p, 1)
        badgesPage()
        assertTrue(shows(s(R.string.flex_no_streaks)))
        daysPass(1)
        meet(p, 2)
        badgesPage()
        val days = ctx.resources.getQuantityString(R.plurals.flex_days, 2, 2)
        assertTrue(shows("Esi") && shows(days) && shows(ctx.getString(R.string.flex_best_streak, 2)))
        // Two days pass with no meeting, so the next meeting counts from 1 again.
        daysPass(2)
        meet(p, 1)
        badgesPage()
        assertTrue(shows(s(R.string.flex_no_streaks)))
        assertFalse(shows(days))
    }
}
