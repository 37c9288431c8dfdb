/*
 * Runs two Transfers engines against each other through an in-memory Mailbox, and both engines
 * read the test's `now` field as their clock. Each test offers a file from a to b, accepts it on b
 * with a sink that records the bytes and the finish flag, and drains the mailbox between steps so
 * that queued frames are delivered before the next call. The tests cover a whole delivery, one
 * tampered frame, and a link cut followed by clock ticks.
 */
package mivotro.core.transfer

import java.io.ByteArrayOutputStream
import mivotro.Mailbox
import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import mivotro.core.transfer.Transfers.State
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TransfersTest {
    private val ka = Identity.generate().pub
    private val kb = Identity.generate().pub
    private val mail = Mailbox()
    private var now = 0L
    private val a = Transfers(SystemRng, { now }, mail.from(ka))
    private val b = Transfers(SystemRng, { now }, mail.from(kb))
    /**
     * Frames addressed to ka are handed to a.receive and frames addressed to kb to b.receive; this
     * has to be in place before any offer, or the frames have nowhere to go.
     */
    init { mail.inbox[ka] = a::receive; mail.inbox[kb] = b::receive }
    private val file = ByteArray(150_000) { (it % 251).toByte() }

    private val sink = object : Transfers.Sink {
        // ok stays null until finish is called, so a test can tell "never finished" apart from
        // success or failure.
        val out = ByteArrayOutputStream(); var ok: Boolean? = null
        override fun write(b: ByteArray) { out.write(b) }
        override fun finish(ok: Boolean) { this.ok = ok }
    }

    private val source = object : Transfers.Source {
        override val size = file.size.toLong()
        // Returns up to max bytes from offset and fewer at the end of the file; for example,
        // offset 149_000 with max 2_000 yields 1_000 bytes.
        override fun read(offset: Long, max: Int) = file.copyOfRange(offset.toInt(), minOf(file.size, offset.toInt() + max))
        override fun close() {}
    }

    /**
     * The first drain carries the offer to b so that b can accept it by id; b.get then returns b's
     * own Transfer record under the same id.
     */
    private fun send(): Pair<Transfers.Transfer, Transfers.Transfer> {
        val out = a.offer(kb, "menu.pdf", "application/pdf", source); mail.drain()
        b.accept(out.id, sink); mail.drain()
        return out to b.get(out.id)!!
    }

    @Test fun fileArrivesWhole() {
        val (out, inc) = send()
        assertEquals(State.DONE, inc.state); assertEquals(State.DONE, out.state)
        assertEquals(true, sink.ok)
        assertArrayEquals(file, sink.out.toByteArray())
        assertEquals(out.checkCode, inc.checkCode)
    }

    @Test fun corruptedChunkIsRefused() {
        var hit = false
        // The first CHUNK frame (type 5) has one content byte flipped on the way.
        mail.tamper = { f -> if (f[0].toInt() == 5 && !hit) { hit = true; f.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() } } else f }
        val (out, inc) = send()
        // The receiver fails with the corrupt reason, while the sender's side ends as CANCELLED
        // rather than FAILED.
        assertEquals(State.FAILED, inc.state)
        assertEquals(Transfers.REASON_CORRUPT, inc.reason)
        assertEquals(false, sink.ok)
        assertEquals(State.CANCELLED, out.state)
    }

    @Test fun aSendWhoseLinkDiedFailsAfterTwoMinutes() {
        val out = a.offer(kb, "menu.pdf", "application/pdf", source); mail.drain()
        b.accept(out.id, sink)
        mail.inbox.remove(kb)              // from here on nothing reaches the other phone
        mail.drain()
        // 130 ticks one second apart move the clock to 130 s, past two minutes, and a drain after
        // each tick delivers anything the sender emits.
        repeat(130) { now += 1_000; a.tick(); mail.drain() }
        assertEquals(State.FAILED, out.state)
    }
}
