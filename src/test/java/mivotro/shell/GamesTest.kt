/*
 * Robolectric tests of the two-player games and trivia, played between the app and a
 * `SecondPhone`. `PhoneGames` gives that phone its own `Games` engine, which exchanges direct
 * messages with the app on `Games.CHANNEL`. Its state is read and changed only through `on`, which
 * runs code on the phone's thread. `start` makes the phone a friend, joins it and waits until the
 * app lists it as a peer. Then each test invites from Explore or through a notification, plays
 * moves on the app's screen and on the engine, and compares both sides.
 */
package mivotro.shell

import android.app.AlertDialog
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.time.LocalDate
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.crypto.SystemRng
import mivotro.core.discovery.ContactCard
import mivotro.core.games.Games
import mivotro.core.games.Trivia
import mivotro.core.id.PubKey
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
import mivotro.eventually
import mivotro.texts
import mivotro.viewWithText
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** The other phone's app: its own games engine on its thread, on direct channel 3 of its node. */
class PhoneGames(private val phone: SecondPhone) : NodeEvents {
    /**
     * Moves made here go out through `sendDirect` to the other node on the games channel, using
     * the system random source and the wall clock.
     */
    private val games = Games(SystemRng, System::currentTimeMillis) { k, d -> phone.node.sendDirect(k, Games.CHANNEL, d) }
    /**
     * Registers the engine's receiver for the phone's node events on the phone's own thread.
     */
    init { phone.on { it.events += this } }
    /**
     * Direct data on any other channel is ignored.
     */
    override fun onDirect(node: Node, from: PubKey, channel: Int, data: ByteArray) { if (channel == Games.CHANNEL) games.receive(from, data) }
    /**
     * Runs `block` on the phone's thread, so the engine is never touched from the test thread.
     */
    fun <T> on(block: (Games) -> T): T = phone.on { block(games) }
}

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var app: AppRun
    private lateinit var phone: SecondPhone
    private lateinit var pg: PhoneGames

    /**
     * The trivia test starts without a phone, so the phone is only asked to leave when it was
     * created.
     */
    @After fun tearDown() { app.stop(); if (::phone.isInitialized) phone.leave() }

    private fun start(withPhone: Boolean = true) {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        app = AppRun()
        if (!withPhone) return
        phone = SecondPhone("Esi"); pg = PhoneGames(phone)
        // The phone is added as a friend before it joins, so the app can recognise it on the link.
        app.svc.addFriend(ContactCard(phone.node.me, phone.discovery, "Esi"))
        phone.join(app.svc, friends = true)
        // Invites offer only peers the app can see, so tests wait for the phone to show up here.
        eventually { phone.node.me in app.svc.call { it.peers() } }
    }

    /**
     * Idles before the lookup so the screen is current, and again after the click so posted work
     * has run.
     */
    private fun tap(text: Int) { ShadowLooper.idleMainLooper(); viewWithText(app.screen, ctx.getString(text))!!.performClick(); ShadowLooper.idleMainLooper() }

    /** Explore, the game's tile, the first player offered; the second phone accepts. */
    private fun inviteFromExplore(kind: Int): Games.Game {
        tap(R.string.tab_explore)
        (viewWithText(app.screen, ctx.getString(kind))!!.parent as View).performClick()
        // Picks the first player the chooser offers, the only peer here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        ShadowLooper.idleMainLooper()
        assertTrue(texts(app.screen).contains(ctx.getString(R.string.game_waiting_accept, "Esi")))
        // Waits for the invitation to reach the phone's engine before accepting it there.
        eventually { pg.on { it.all().size } == 1 }
        val g = pg.on { it.all().single() }
        pg.on { it.accept(g.id) }
        return g
    }

    private fun litPits() = viewsOf<TextView>(app.screen).filter {
        // A pit counts as lit when it has a click listener and its description is the pit label
        // for the number it shows, for example text "4" with the pit label built from 4;
        // non-numeric text never matches a real pit.
        it.hasOnClickListeners() && it.contentDescription?.toString() == ctx.getString(R.string.game_pit, it.text.toString().toIntOrNull())
    }

    /** Waits for my turn on the screen and sows from my first lit pit. */
    private fun myOwareMove() {
        // Lit pits appear only on my turn, so this is also the wait for my turn.
        eventually { litPits().isNotEmpty() }
        litPits().first().performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test fun owareInvitedFromExploreIsPlayedOutAndTheResultShowsOnBoth() {
        start()
        val g = inviteFromExplore(R.string.game_oware)
        // Both sides take their first legal pit: the second phone wins after 84 moves.
        while (pg.on { g.state } != Games.State.OVER) {
            if (pg.on { g.myTurn }) pg.on { it.move(g.id, g.oware!!.legal().first()) }
            else { myOwareMove(); eventually { pg.on { g.myTurn || g.state == Games.State.OVER } } }
        }
        assertEquals(Games.END_DONE, pg.on { g.ended })
        assertEquals(1, pg.on { g.winner })
        assertEquals(84, pg.on { g.oware!!.moves })
        eventually { texts(app.screen).contains(ctx.getString(R.string.game_they_won, "Esi")) }
        // Once the game is over, no pit stays clickable.
        assertTrue(litPits().isEmpty())
    }

    @Test fun aMoveThatIsNotLegalIsRefused() {
        start()
        val g = inviteFromExplore(R.string.game_oware)
        myOwareMove()
        // After my move it is the phone's turn, so the app must refuse a move of mine.
        eventually { pg.on { g.myTurn } }
        assertFalse(app.svc.gameMove(g.id, 1))          // not my turn
        // The phone sows from its pit 0.
        pg.on { it.move(g.id, 0) }
        eventually { app.svc.gameView(g.id)!!.myTurn }
        assertFalse(app.svc.gameMove(g.id, 0))          // the pit I sowed from is empty
        assertFalse(app.svc.gameMove(g.id, 6))          // not one of my pits
        myOwareMove()
        // Three moves: mine, the phone's, mine again.
        eventually { pg.on { g.oware!!.moves } == 3 }
        assertEquals(Games.State.PLAYING, pg.on { g.state })
        // Both boards must match; the copy is taken on the phone's thread so it is compared as it
        // was there.
        assertTrue(app.svc.gameView(g.id)!!.pits!!.contentEquals(pg.on { g.oware!!.pits.copyOf() }))
    }

    @Test fun aLudoRollAndMoveReachTheSecondPhone() {
        start()
        val g = inviteFromExplore(R.string.game_ludo)
        // I roll on the screen until a six lets a token out; the second phone plays its turns.
        while (true) {
            // Each round waits until it is my turn and no roll is still running.
            eventually { app.svc.gameView(g.id)!!.let { it.myTurn && !it.rolling } }
            // A non-zero die on my turn means the last roll left a move to make, so rolling stops.
            if (app.svc.gameView(g.id)!!.dice != 0) break
            tap(R.string.game_roll)
            eventually { !app.svc.gameView(g.id)!!.rolling }
            while (pg.on { g.myTurn }) {
                // The phone rolls when its die is zero and waits out the roll, otherwise it moves
                // its first movable token.
                if (pg.on { g.ludo!!.dice } == 0) { pg.on { it.roll(g.id) }; eventually { !pg.on { it.rolling(g.id) } } }
                else pg.on { it.move(g.id, g.ludo!!.movable().first()) }
            }
        }
        assertEquals(6, pg.on { g.ludo!!.dice })
        ShadowLooper.idleMainLooper()
        val board = viewsOf<LudoBoard>(app.screen).single()
        // Measuring, laying out and drawing at 600 by 600 gives the board its size before the
        // touch is sent.
        board.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        board.layout(0, 0, 600, 600)
        board.draw(Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)))
        // My first yard token sits in cell (1, 1) of the 15-cell board: 40 px cells.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60f, 60f, 0))
        // A down followed by an up at the same point is needed for the board to take it as a tap.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60f, 60f, 0))
        // The move has arrived when the phone sees my first token at position 0.
        eventually { pg.on { g.ludo!!.pos[0][0] } == 0 }
        assertEquals(Games.State.PLAYING, pg.on { g.state })
        assertEquals(0, app.svc.gameView(g.id)!!.pos!![0][0])
    }

    @Test fun anInvitationShowsANoticeThatOpensTheGame() {
        start()
        val me = app.svc.call { it.me }
        // The phone invites the app, which must raise a notice for it.
        val g = pg.on { it.invite(me, Games.OWARE)!! }
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val title = ctx.getString(R.string.game_notif_invite, "Esi")
        eventually { nm.allNotifications.any { it.extras.getString("android.title") == title } }
        val notice = nm.allNotifications.first { it.extras.getString("android.title") == title }
        // The notice's content intent is delivered to the activity the way tapping it would.
        app.activity.newIntent(shadowOf(notice.contentIntent).savedIntent)
        ShadowLooper.idleMainLooper()
        assertTrue(texts(app.screen).contains(ctx.getString(R.string.game_invited_you, "Esi", ctx.getString(R.string.game_oware))))
        tap(R.string.game_accept)
        // Accepting on the screen starts the game on the phone's side too.
        eventually { pg.on { g.state } == Games.State.PLAYING }
    }

    @Test fun triviaScoresTodaysFiveQuestionsAndKeepsTheScoreForTheDay() {
        start(withPhone = false)
        app.svc.flex.count(Flex.TRIVIA, 4)
        tap(R.string.tab_explore)
        val tile = viewWithText(app.screen, ctx.getString(R.string.game_trivia))!!.parent as View
        tile.performClick()
        // The same questions the screen asks, chosen from today's epoch day.
        val questions = Trivia.today(LocalDate.now().toEpochDay())
        questions.forEachIndexed { i, q ->
            val pick = if (i < 3) q.answer else (q.answer + 1) % q.choices.size
            viewWithText(app.screen, q.choices[pick])!!.performClick()
            // Each answer is confirmed in a dialog.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        val score = ctx.getString(R.string.trivia_score, 3, 5)
        assertTrue(texts(app.screen).contains(score))
        val badges = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        // The badge arrives as a notification whose text is the five-trivia badge.
        assertTrue(badges.any { it.extras.getString("android.text") == ctx.getString(R.string.badge_trivia5) })
        app.activity.get().onBackPressed()
        (viewWithText(app.screen, ctx.getString(R.string.game_trivia))!!.parent as View).performClick()
        assertTrue(texts(app.screen).contains(score))
        assertTrue(texts(app.screen).contains(ctx.getString(R.string.trivia_come_back)))
        // After today's round is played, reopening shows the score and no answer choices; the `%
        // 4` assumes four choices.
        assertEquals(null, viewWithText(app.screen, questions[0].choices[(questions[0].answer + 1) % 4]))
    }

    @Test fun theSecondPhonesMoveWhileTheGameIsNotOnScreenShowsAYourTurnNoticeThatOpensIt() {
        start()
        val g = inviteFromExplore(R.string.game_oware)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        fun notice() = nm.allNotifications.firstOrNull { it.extras.getString("android.title") == ctx.getString(R.string.game_notif_turn, "Esi") }
        myOwareMove()                                   // my first turn was on screen: no notice
        assertEquals(null, notice())
        // Leaving the game screen, so the phone's next move has to come as a notice.
        app.activity.get().onBackPressed()
        eventually { pg.on { g.myTurn } }
        pg.on { it.move(g.id, g.oware!!.legal().first()) }
        eventually { notice() != null }
        // The notice's intent carries the game id under `MainActivity.GAME`, so opening it leads
        // to that game.
        assertEquals(g.id, shadowOf(notice()!!.contentIntent).savedIntent.getStringExtra(MainActivity.GAME))
    }
}
