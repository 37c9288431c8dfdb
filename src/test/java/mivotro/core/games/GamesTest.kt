/*
 * Tests Ludo and Oware rules by setting the board arrays directly, and checks that the daily
 * trivia deck depends only on the day. It then runs two Games engines through a Mailbox, with a
 * clock fixed at zero. These check that networked Ludo stays in step on both phones, that an
 * altered reveal ends the game, and that a resign is acknowledged.
 */
package mivotro.core.games

import mivotro.Mailbox
import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GamesTest {
    @Test fun ludoTokenEntersOnlyOnASix() {
        val l = Ludo()
        assertTrue(l.rolled(5))
        assertEquals(1, l.turn)            // nothing could move: the turn passed
        l.rolled(6)
        assertTrue(l.move(2))
        // The six was rolled on player 1's turn, so player 1's token 2 entered from the yard and
        // stands at step 0.
        assertEquals(0, l.pos[1][2])
        assertEquals(1, l.turn)            // a six rolls again
    }

    @Test fun ludoLandingOnATokenSendsItHome() {
        val l = Ludo()
        l.pos[0][0] = 1
        l.pos[1][0] = 30                   // player 1's step 30 is player 0's step 4
        // A roll of 3 takes player 0's token from step 1 to step 4, the square the other token
        // holds, and that token goes back to YARD.
        l.rolled(3); assertTrue(l.move(0))
        assertEquals(Ludo.YARD, l.pos[1][0])
    }

    @Test fun ludoWinsOnlyByAnExactRollHome() {
        val l = Ludo()
        // Three tokens are already HOME and one stands at 53, so only that token can move.
        l.pos[0].fill(Ludo.HOME); l.pos[0][3] = 53
        l.rolled(4)
        assertEquals(1, l.turn)            // 53 + 4 overshoots HOME
        l.rolled(1)                        // player 1 cannot move either
        // Since 53 + 4 overshoots and 53 + 3 wins, HOME is step 56.
        l.rolled(3); assertTrue(l.move(3))
        assertEquals(0, l.winner)
    }

    @Test fun owareSows() {
        val o = Oware()
        // Sowing pit 0's four seeds empties it and adds one to pits 1 to 4, so every pit starts
        // with four.
        assertTrue(o.play(0))
        assertEquals(listOf(0, 5, 5, 5, 5, 4, 4), o.pits.take(7))
        assertEquals(1, o.turn)
    }

    @Test fun owareCapturesTwosAndThrees() {
        val o = Oware()
        o.pits.fill(0); o.pits[5] = 2; o.pits[6] = 1; o.pits[7] = 2; o.pits[8] = 4
        o.play(5)                          // lands 2 in pit 6 and 3 in pit 7
        // The last seed makes pit 7 hold 3 and pit 6 before it holds 2, so both go to player 0's
        // store. Pit 8 was not sown and keeps its 4.
        assertEquals(5, o.store[0])
        assertEquals(listOf(0, 0, 4), o.pits.slice(6..8))
    }

    @Test fun owareCaptureOfAllTheirSeedsIsVoid() {
        val o = Oware()
        o.pits.fill(0); o.pits[0] = 1; o.pits[5] = 2; o.pits[6] = 1; o.pits[7] = 2
        // This is the same sowing as the capture test, but pits 6 and 7 now hold all of the other
        // side's seeds. The capture would empty that side, so nothing is taken.
        o.play(5)
        assertEquals(0, o.store[0])
        assertEquals(listOf(2, 3), o.pits.slice(6..7))
    }

    @Test fun owareEndsWhenNoMoveCanFeedTheEmptySide() {
        val o = Oware()
        o.pits.fill(0); o.pits[0] = 1; o.pits[11] = 1
        o.play(0); o.play(5)               // player 1 sows its last seed across
        // Player 0's two remaining seeds cannot reach the empty side in one move, so the game ends
        // and both go to player 0's store.
        assertEquals(0, o.winner)
        assertEquals(2, o.store[0])
    }

    @Test fun triviaGivesTheSameFiveQuestionsForADay() {
        // Compares text, choices and answer rather than the question objects, so the check does
        // not depend on how the question type defines equals.
        fun deck(day: Long) = Trivia.today(day).map { Triple(it.text, it.choices, it.answer) }
        assertEquals(deck(20_000), deck(20_000))
        assertEquals(5, deck(20_000).map { it.first }.toSet().size)
        assertNotEquals(deck(20_000), deck(20_001))
    }

    private val ka = Identity.generate().pub
    private val kb = Identity.generate().pub
    private val mail = Mailbox()
    private val a = Games(SystemRng, { 0L }, mail.from(ka))
    private val b = Games(SystemRng, { 0L }, mail.from(kb))
    init { mail.inbox[ka] = a::receive; mail.inbox[kb] = b::receive }

    /**
     * Drains after the invite so the second engine knows the game when it accepts, and after the
     * accept so the first sees it. Returns each side's view of the same game id.
     */
    private fun ludoStarted(): Pair<Games.Game, Games.Game> {
        val ga = a.invite(kb, Games.LUDO)!!; mail.drain()
        b.accept(ga.id); mail.drain()
        return ga to b.get(ga.id)!!
    }

    @Test fun diceChainGivesBothPhonesTheSameRolls() {
        val (ga, gb) = ludoStarted()
        repeat(20) {
            // Whichever view says it is its turn acts. It rolls only when no die is pending, then
            // moves the first movable token, so both views must agree on turn and dice every
            // round.
            val (g, eng) = if (ga.myTurn) ga to a else gb to b
            if (g.ludo!!.dice == 0) { assertTrue(eng.roll(g.id)); mail.drain() }
            g.ludo!!.movable().firstOrNull()?.let { assertTrue(eng.move(g.id, it)); mail.drain() }
        }
        assertEquals(Games.State.PLAYING, ga.state); assertEquals(Games.State.PLAYING, gb.state)
        assertEquals(20, ga.ludo!!.rolls)
        // Positions are compared as lists because Kotlin arrays compare by reference.
        assertEquals(ga.ludo!!.pos.map { it.toList() }, gb.ludo!!.pos.map { it.toList() })
    }

    @Test fun forgedRevealIsRefused() {
        val (ga, _) = ludoStarted()
        // The invited phone's REVEAL (frame type 6) arrives with its chain element altered.
        mail.tamper = { f -> if (f[0].toInt() == 6) f.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() } else f }
        a.roll(ga.id); mail.drain()
        // The altered element makes the inviting side stop the game as OVER with END_BROKEN.
        assertEquals(Games.State.OVER, ga.state)
        assertEquals(Games.END_BROKEN, ga.ended)
    }

    @Test fun aResignIsAckedSoItIsNotResent() {
        val (ga, gb) = ludoStarted()
        a.resign(ga.id); mail.drain()
        // Only the receiving side ticks, so the resigner's empty outbox means the resign frame was
        // acknowledged and removed.
        b.tick(); mail.drain()
        assertEquals(Games.END_THEY_RESIGNED, gb.ended)
        assertTrue(ga.outbox.isEmpty())
    }
}
