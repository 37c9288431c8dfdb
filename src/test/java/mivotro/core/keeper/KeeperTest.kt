/*
 * Tests the storage proof. The book records a challenge with the blob's hash and a nonce.
 * KeeperBook.answer computes a MAC from the nonce, both keys and the blob. onProof either credits
 * the keeper's ledger with the blob's bytes or counts a failure.
 */
package mivotro.core.keeper

import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.trust.TrustGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeeperTest {
    private val me = Identity.generate().pub
    private val keeper = Identity.generate().pub
    private val book = KeeperBook(me, TrustGraph(me))
    private val blob = ByteArray(1_000) { it.toByte() }
    private val nonce = ByteArray(16) { 3 }

    @Test fun honestAnswerMeetsTheChallenge() {
        book.challenge(keeper, Hash.of(blob), blob, nonce, now = 0)
        // The roles must match the challenge: the keeper is the prover and the book's owner is the
        // challenger.
        val mac = KeeperBook.answer(nonce, prover = keeper, challenger = me, blob = blob)
        assertTrue(book.onProof(keeper, nonce, Hash.of(blob), mac, now = 1_000))
        // One successful proof of the 1,000-byte blob credits exactly its length.
        assertEquals(1_000L, book.ledger(keeper).theyKeepVerifiedBytes)
    }

    @Test fun wrongAnswerFailsTheChallenge() {
        book.challenge(keeper, Hash.of(blob), blob, nonce, now = 0)
        // Answering without the bytes: MAC over something else.
        val mac = KeeperBook.answer(nonce, prover = keeper, challenger = me, blob = ByteArray(1_000))
        assertFalse(book.onProof(keeper, nonce, Hash.of(blob), mac, now = 1_000))
        assertEquals(1, book.ledger(keeper).proofsFailed)
        assertEquals(0L, book.ledger(keeper).theyKeepVerifiedBytes)
    }
}
