/*
 * Drives two call engines against each other through a Mailbox, which hands each engine's outgoing
 * frames to the other's receive function when drained. Both engines read their time from the
 * mutable now field. The tests cover ringing, answering, audio and hangup, the ring timeout, and
 * the mu-law codec on its own.
 */
package mivotro.core.call

import mivotro.Mailbox
import mivotro.core.call.Calls.State
import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class CallsTest {
    private var now = 0L
    private val ka = Identity.generate().pub
    private val kb = Identity.generate().pub
    private val mail = Mailbox()
    private val a = Calls(SystemRng, { now }, mail.from(ka))
    private val b = Calls(SystemRng, { now }, mail.from(kb))
    /**
     * Each engine's receive is registered under its own key, so frames drained from the Mailbox
     * for that key reach it.
     */
    init { mail.inbox[ka] = a::receive; mail.inbox[kb] = b::receive }

    @Test fun callRingsIsAnsweredCarriesAudioAndEnds() {
        val call = a.dial(kb, fast = false); mail.drain()
        assertEquals(State.RINGING, b.current!!.state)
        b.answer(); mail.drain()
        assertEquals(State.ACTIVE, call.state)
        var heard: ShortArray? = null
        b.onAudio = { _, pcm -> heard = pcm }
        assertTrue(a.sendAudio(ShortArray(160) { 1_000 })); mail.drain()
        assertEquals(160, heard!!.size)
        a.hangup(); mail.drain()
        assertEquals(State.ENDED, b.current!!.state)
        assertEquals(Calls.END_HANGUP, b.current!!.reason)
    }

    @Test fun unansweredCallTimesOutOnBothPhones() {
        val call = a.dial(kb, fast = true); mail.drain()
        // The clock moves just past RING_MS and only the caller ticks, so the callee's ended state
        // can only come from a frame the caller sends.
        now += Calls.RING_MS + 1
        a.tick(); mail.drain()
        assertEquals(Calls.END_NO_ANSWER, call.reason)
        assertEquals(State.ENDED, b.current!!.state)
        assertEquals(Calls.END_NO_ANSWER, b.current!!.reason)
    }

    @Test fun muLawKeepsSpeechWithinItsStepAndClips() {
        val pcm = shortArrayOf(0, 5, -5, 1_000, -1_000, 12_345, -30_000)
        val back = MuLaw.decode(MuLaw.encode(pcm))
        // The allowed error grows with the sample: one sixteenth of its magnitude plus 8. For
        // 12,345 that is 771 + 8 = 779, while near zero only 8 is allowed.
        for (i in pcm.indices) assertTrue("${pcm[i]} -> ${back[i]}", abs(pcm[i] - back[i]) <= abs(pcm[i].toInt()) / 16 + 8)
        // Short.MAX_VALUE (32,767) encodes to the same code as 32,635, so inputs above that point
        // are clipped.
        assertEquals(MuLaw.encode(32_635), MuLaw.encode(Short.MAX_VALUE.toInt()))
    }
}
