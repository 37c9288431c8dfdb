/*
 * Splits a 1,000-byte message with Fragmenter(100) and feeds the pieces to a separate receiver.
 * The receiver returns null until every fragment has arrived, then returns the reassembled bytes.
 */
package mivotro.core.link

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FragmenterTest {
    private val message = ByteArray(1_000) { it.toByte() }

    @Test fun fragmentsReassembleInAnyOrder() {
        val frags = Fragmenter(100).split(message)
        val rx = Fragmenter(100)
        val shuffled = frags.reversed()
        shuffled.dropLast(1).forEach { assertNull(rx.accept(it)) }
        assertNull(rx.accept(shuffled[0]))   // a duplicate changes nothing
        assertArrayEquals(message, rx.accept(shuffled.last()))
    }

    @Test fun lostFragmentLeavesTheMessageIncomplete() {
        val frags = Fragmenter(100).split(message)
        val rx = Fragmenter(100)
        // With the fragment at index 3 left out, every accept returns null.
        frags.filterIndexed { i, _ -> i != 3 }.forEach { assertNull(rx.accept(it)) }
    }
}
