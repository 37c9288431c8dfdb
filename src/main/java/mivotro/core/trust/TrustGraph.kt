package mivotro.core.trust

import mivotro.core.id.PubKey
import mivotro.core.log.Entry
import mivotro.core.log.EquivocationProof
import mivotro.core.log.Kind
import mivotro.core.wire.WireException
import kotlin.math.max

/**
 * エントリーから導く信頼グラフ。直接の信頼に、推薦を最大 [MAX_HOPS] 段まで
 * [DECAY] で減衰させながら辿った信頼を足し、鍵の交代で後継鍵へ引き継ぐ。
 * ブロックした鍵と分岐した著者の信頼は 0。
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

    /** [k] の鍵交代が示す後継鍵。 */
    fun successorOf(k: PubKey): PubKey? = successor[k]

    /** 鍵の交代を辿った、今の鍵。 */
    fun current(k: PubKey): PubKey {
        var c = k
        repeat(8) { successor[c]?.let { c = it } ?: return c }  // 循環しても止まるよう、辿るのは8段まで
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

    /** 推薦と鍵交代のエントリーをグラフに取り込む。読めない本文は無視する。 */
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
                // 著者ごとに最初の交代だけを採り、自分自身への交代と二つめ以降は無視する
                val rot = try { KeyRotation.decode(e.body) } catch (x: WireException) { return }
                if (rot.successor != e.author && e.author !in successor) {
                    successor[e.author] = rot.successor
                    cache = null
                }
            }
        }
    }

    /** 集計した信頼、0.0..1.0。 */
    fun trust(k: PubKey): Double = scores()[k] ?: 0.0

    /** 信頼が [min] 以上の鍵。自分は除く。 */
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
        // 古い鍵の信頼を後継鍵へ引き継ぐ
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
