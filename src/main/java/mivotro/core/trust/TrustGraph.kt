package mivotro.core.trust

import mivotro.core.id.PubKey
import mivotro.core.log.Entry
import mivotro.core.log.EquivocationProof
import mivotro.core.log.Kind
import mivotro.core.wire.WireException
import kotlin.math.max

/**
 * The trust graph derived from entries. Direct trust, plus trust followed through endorsements up to
 * [MAX_HOPS] hops while decaying by [DECAY], carried over to the successor key on a key rotation.
 * Blocked keys and equivocating authors have trust 0.
 */
class TrustGraph(val me: PubKey) {
    private val direct = LinkedHashMap<PubKey, Double>()
    private val blocked = LinkedHashSet<PubKey>()
    private val equivocators = LinkedHashSet<PubKey>()
    private val proofs = LinkedHashMap<PubKey, EquivocationProof>()
    private val endorsements = LinkedHashMap<PubKey, LinkedHashMap<PubKey, Int>>()
    private val successor = LinkedHashMap<PubKey, PubKey>()
    /**
     * Every mutator sets this to null, and scores() rebuilds it on the next read.
     */
    private var cache: Map<PubKey, Double>? = null

    fun setDirect(k: PubKey, t: Double) {
        require(t in 0.0..1.0)
        direct[k] = t
        // Setting direct trust also lifts a block on the key.
        blocked.remove(k)
        cache = null
    }

    /**
     * Blocking drops direct trust, so unblock does not bring the old value back.
     */
    fun block(k: PubKey) { blocked += k; direct -= k; cache = null }
    fun unblock(k: PubKey) { blocked -= k; cache = null }
    fun isBlocked(k: PubKey): Boolean = k in blocked
    fun isEquivocator(k: PubKey): Boolean = k in equivocators
    fun proofAgainst(k: PubKey): EquivocationProof? = proofs[k]

    /** The successor key named by [k]'s key rotation. */
    fun successorOf(k: PubKey): PubKey? = successor[k]

    /** The current key, reached by following key rotations. */
    fun current(k: PubKey): PubKey {
        var c = k
        repeat(8) { successor[c]?.let { c = it } ?: return c }  // follows at most 8 steps, so that a cycle still stops
        return c
    }

    fun addProof(p: EquivocationProof): Boolean {
        // Keeps only the first valid proof per author. Returns false for an invalid proof or a
        // repeat.
        if (!p.valid() || p.a.author in equivocators) return false
        equivocators += p.a.author
        proofs[p.a.author] = p
        cache = null
        return true
    }

    /** Takes endorsement and key rotation entries into the graph. Unreadable bodies are ignored. */
    fun onEntry(e: Entry) {
        when (e.kind) {
            Kind.ENDORSE -> {
                val endorse = try { Endorse.decode(e.body) } catch (x: WireException) { return }
                // Self-endorsement is ignored. A later endorsement of the same target replaces the
                // earlier weight.
                if (endorse.target != e.author) {
                    endorsements.getOrPut(e.author) { LinkedHashMap() }[endorse.target] = endorse.weight
                    cache = null
                }
            }
            Kind.KEY_ROTATION -> {
                // Only each author's first rotation is taken; a rotation to itself and any later ones are ignored
                val rot = try { KeyRotation.decode(e.body) } catch (x: WireException) { return }
                if (rot.successor != e.author && e.author !in successor) {
                    successor[e.author] = rot.successor
                    cache = null
                }
            }
        }
    }

    /** The aggregated trust, 0.0..1.0. */
    fun trust(k: PubKey): Double = scores()[k] ?: 0.0

    /** Keys with trust of at least [min], excluding me. */
    fun trusted(min: Double): List<PubKey> =
        scores().filter { it.value >= min && it.key != me }.keys.toList()

    private fun scores(): Map<PubKey, Double> {
        cache?.let { return it }
        val s = LinkedHashMap<PubKey, Double>()
        // Me starts at 1.0 and seeds propagation along with direct trust.
        s[me] = 1.0
        for ((k, t) in direct) if (k !in blocked && k !in equivocators) s[k] = max(s[k] ?: 0.0, t)
        var frontier: List<PubKey> = s.keys.toList()
        repeat(MAX_HOPS) {
            val next = LinkedHashMap<PubKey, Double>()
            for (k in frontier) {
                val tk = s[k] ?: continue
                // Endorsements from equivocators are never followed.
                if (k in equivocators) continue
                for ((target, w) in endorsements[k].orEmpty()) {
                    if (target in blocked || target in equivocators) continue
                    // Weight 80 from a key at 0.6 gives 0.8 × 0.6 × 0.5 = 0.24. Weight-100 chains
                    // from me give 0.5, 0.25, 0.125.
                    val v = (w / 100.0) * tk * DECAY
                    // Only raised scores go into next, so the frontier holds just the keys that
                    // improved.
                    if (v > (s[target] ?: 0.0) && v > (next[target] ?: 0.0)) next[target] = v
                }
            }
            for ((k, v) in next) s[k] = max(s[k] ?: 0.0, v)
            frontier = next.keys.toList()
        }
        // Carry an old key's trust over to its successor key
        for (old in successor.keys) {
            s[old]?.let { t ->
                // To the last key of the chain, whatever order the rotations arrived in.
                val succ = current(old)
                if (succ !in equivocators && succ !in blocked) s[succ] = max(s[succ] ?: 0.0, t)
            }
        }
        // Runs last, so blocked or equivocating keys end at 0 even if a step above raised them.
        // This includes me.
        for (k in equivocators) s[k] = 0.0
        for (k in blocked) s[k] = 0.0
        cache = s
        return s
    }

    companion object {
        const val DECAY = 0.5
        const val MAX_HOPS = 3
    }
}
