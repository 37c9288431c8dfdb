package mivotro.core.keeper

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.ctEquals
import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.trust.TrustGraph

class KeeperBook(private val me: PubKey, private val trust: TrustGraph) {
    /** What I've observed about one keeper. This machine's own numbers only. */
    class Ledger {
        /**
         * This grows on every passed proof, so repeated proofs of one blob add its size each time.
         */
        var theyKeepVerifiedBytes: Long = 0   // sum of sizes in proofs they PASSED
        var iKeepBytes: Long = 0              // bytes I keep for them
        var proofsPassed: Int = 0
        var proofsFailed: Int = 0
        var lastProofAt: Long = 0
        var firstContact: Long = -1
    }
    private class Pending(
        val peer: PubKey, val blob: Hash, val expected: ByteArray, val deadline: Long, val size: Int,
    )

    private val ledgers = LinkedHashMap<PubKey, Ledger>()
    private val pending = LinkedHashMap<String, Pending>()   // peer-hex+nonce-hex → pending challenge

    fun ledger(p: PubKey): Ledger = ledgers.getOrPut(p) { Ledger() }
    fun ledgers(): Map<PubKey, Ledger> = ledgers

    // ---- keeper lists, maintained by [onKeepingAnnouncement] ----

    /** Owner → announced keeper set. */
    private val claimedKeepers = LinkedHashMap<PubKey, LinkedHashSet<PubKey>>()

    /** The announced list — data I hold, before any verification of its entries. */
    fun announcedKeepersOf(owner: PubKey): Set<PubKey> = claimedKeepers[owner] ?: emptySet()

    /**
     * Only changes *my* list: if I'm among [authors], [keeper] is added as one of my
     * keepers; otherwise it is dropped from my list.
     */
    fun onKeepingAnnouncement(keeper: PubKey, authors: List<PubKey>) {
        if (me in authors) claimedKeepers.getOrPut(me) { LinkedHashSet() }.add(keeper)
        else claimedKeepers[me]?.remove(keeper)
    }

    /**
     * Challenge [peer] to prove it holds [blob] (whose content is [blobBytes]). The given
     * [nonce] is used as is and returned.
     */
    fun challenge(peer: PubKey, blob: Hash, blobBytes: ByteArray, nonce: ByteArray, now: Long, timeoutMs: Long = 60_000): ByteArray {
        require(nonce.size == 16)
        // At the cap the nonce is returned but nothing is stored, so a later proof for it returns
        // false and leaves the ledger untouched.
        if (pending.size >= MAX_PENDING) return nonce       // don't keep unbounded state for abusers
        // The expected answer binds both identities, so a MAC computed for another challenger or
        // prover does not match.
        val expected = answer(nonce, prover = peer, challenger = me, blob = blobBytes)
        // A repeated peer and nonce pair overwrites the earlier pending challenge.
        pending[key(peer, nonce)] = Pending(peer, blob, expected, now + timeoutMs, blobBytes.size)
        return nonce
    }

    companion object {
        /** Hard cap on unanswered challenges. */
        const val MAX_PENDING = 256
        /** Expected proof: the blob MAC'd under a key hashed from the nonce and both identities. */
        fun answer(nonce: ByteArray, prover: PubKey, challenger: PubKey, blob: ByteArray): ByteArray {
            val k = Blake3.hash("mivotro proof v2".toByteArray(Charsets.UTF_8), nonce, prover.bytes, challenger.bytes)
            return Blake3.keyed(k, blob)
        }
        /** Length of one tiebreak epoch. */
        const val EXPLORE_EPOCH_MS = 30 * 60 * 1000L
        /** Score bonus for keepers first seen less than [NEWCOMER_WINDOW_MS] ago. */
        const val NEWCOMER = 0.3
        const val NEWCOMER_WINDOW_MS = 20 * 60 * 1000L
    }

    /** Settle a proof. True iff the bytes were actually there. */
    fun onProof(peer: PubKey, nonce: ByteArray, blob: Hash, mac: ByteArray, now: Long): Boolean {
        val p = pending.remove(key(peer, nonce)) ?: return false
        // The pending entry is removed before the check, so a nonce settles once and replays
        // return false. A wrong blob, a late answer or a bad MAC all count as failures.
        val ok = blob == p.blob && now <= p.deadline && ctEquals(p.expected, mac)
        ledger(peer).apply {
            if (ok) { proofsPassed++; theyKeepVerifiedBytes += p.size; lastProofAt = now }
            else proofsFailed++
        }
        return ok
    }

    /** Expire overdue challenges → failed proofs. A timeout is a failure, not a shrug. */
    fun expire(now: Long) {
        // The filter builds a separate map, so removing from pending inside the loop is fine. A
        // deadline equal to now is still answerable, matching onProof.
        val dead = pending.filterValues { it.deadline < now }
        for ((k, p) in dead) { pending.remove(k); ledger(p.peer).proofsFailed++ }
    }

    /** Call whenever my keeping set changes. */
    fun recordKeeping(owner: PubKey, bytes: Long) { ledger(owner).iKeepBytes = bytes }

    /**
     * Only the first contact is recorded. A value of -1 means never seen.
     */
    fun touch(peer: PubKey, now: Long) { val l = ledger(peer); if (l.firstContact < 0) l.firstContact = now }

    // ---- placement ----

    /**
     * Score a keeper:
     *
     *   coverage    verified bytes they keep against bytes I keep for them, capped at 2
     *   reliability a penalty of up to 0.5 by the share of failed proofs
     *   newness     a bonus for recent first contact
     *
     * plus the trust graph's trust in the peer.
     */
    private fun score(now: Long, peer: PubKey): Double {
        val led = ledgers[peer]
        // Example: 3000 verified bytes against 1000 kept gives 3, capped to 2. With nothing kept,
        // the divisor floors at 1.
        val cov = if (led == null) 0.0 else minOf(2.0, led.theyKeepVerifiedBytes.toDouble() / maxOf(1.0, led.iKeepBytes.toDouble()))
        // Example: 1 failure in 4 proofs gives 0.125. With no proofs it is 0.
        val rel = if (led == null) 0.0 else (led.proofsFailed * 0.5 / maxOf(1, led.proofsPassed + led.proofsFailed))
        // The unknown-peer bonus of 0.15 sits between the newcomer bonus and the 0 given to
        // established keepers.
        val nov = if (led == null || led.firstContact < 0) 0.15          // unknown = no experience, not a penalty
                  else if (now - led.firstContact < NEWCOMER_WINDOW_MS) NEWCOMER else 0.0
        return cov - rel + trust.trust(peer) + nov
    }

    /**
     * Drop myself, blocked peers and equivocators; take the rest best score first while
     * they fit into the byte budget.
     */
    fun choose(candidates: Map<PubKey, Long>, budgetBytes: Long, now: Long): List<PubKey> {
        val chosen = candidates.keys
            .filter { it != me && !trust.isBlocked(it) && !trust.isEquivocator(it) }
            // Score descending; [tiebreak] separates keepers that score equally, so the
            // order doesn't depend on the candidates' iteration order.
            .sortedWith(compareByDescending<PubKey> { score(now, it) }
                .thenBy { tiebreak(it, now) })

        val out = ArrayList<PubKey>()
        var used = 0L
        for (p in chosen) {
            val size = candidates[p]!!
            // This uses continue, not break, so smaller later candidates can still fill the
            // remaining budget.
            if (used + size > budgetBytes) continue

            out += p; used += size
        }
        return out
    }

    /**
     * The equal-score order: H(context ‖ me ‖ peer ‖ epoch). Keyed by my own identity, so
     * it differs per node, and by the epoch, so it rotates over time.
     */
    private fun tiebreak(p: PubKey, now: Long): Hash =
        Hash(Blake3.hash("mivotro keeper explore".toByteArray(Charsets.UTF_8), me.bytes, p.bytes, longBytes(Math.floorDiv(now, EXPLORE_EPOCH_MS))))

    /**
     * Big-endian: 1 becomes seven zero bytes followed by 01.
     */
    private fun longBytes(v: Long): ByteArray = ByteArray(8) { (v ushr (56 - it * 8)).toByte() }

    private fun key(peer: PubKey, nonce: ByteArray) = peer.hex() + nonce.joinToString("") { "%02x".format(it) }
}
