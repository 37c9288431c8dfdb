package mivotro.core.naming

import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.log.Entry
import mivotro.core.log.Kind
import mivotro.core.trust.TrustGraph
import mivotro.core.wire.WireException

/**
 * Resolve `.mivotro` names from the log, under the same trust graph.
 *
 * A pet name is yours alone; a global name is settled by who you trust and how
 * many of them have witnessed it.
 *
 *  - `setPetname` / `petnames`        a private name → key table for this node
 *  - `onEntry`                        fold an observed claim / witness / transfer / release
 *  - `claimsFor` / `unwitnessed`      introspection
 *  - `resolve`                        petname first, else highest trust-weighted witness
 *
 * Claims may name a *prior* claim they supersede (`inheritedFrom`). Effective
 * expiry is the max over the chain. Competing valid roots for one name are
 * ranked by witness score; the number of losers is reported as `conflicts`.
 * Ownership ops are replayed by [deriveOwners].
 */
class NameRegistry(
    private val trust: TrustGraph,
    private val clock: () -> Long,
) {
    /** A name claim as observed. `inheritedFrom` is the claim id of the prior
     *  claim this supersedes; null for a fresh root. */
    class Claim(
        val entry: Entry,
        val name: String,
        val expires: Long,
        val inheritedFrom: Hash?,
    ) {
        val id: Hash get() = entry.id
        val owner: PubKey get() = entry.author
    }

    data class Resolution(
        val name: String,
        val owner: PubKey,
        val claimId: Hash,
        /** Trust-weighted witness score (+∞ for a petname = the node's own assertion). */
        val score: Double,
        /** Competing roots for this name that the winner outranked. */
        val conflicts: Int,
    )

    // An ownership op: a transfer (newOwner set) or a release (newOwner null). It is
    // only honoured when its author's current key matches the root owner's current key.
    private class Op(val entry: Entry, val name: String, val claim: Hash, val newOwner: PubKey?)

    private val petnames = LinkedHashMap<String, PubKey>()
    // name -> raw claim id -> Claim (keyed by id so a re-fetched claim stores once)
    private val claims = LinkedHashMap<String, LinkedHashMap<Hash, Claim>>()
    // local observation time of each claim (renewal grace anchor)
    private val firstSeenLocal = HashMap<Hash, Long>()
    // witness order: author -> name -> (their lowest seq, claim)
    private val firstSeen = LinkedHashMap<PubKey, LinkedHashMap<String, Pair<Long, Hash>>>()
    // transfers + releases by raw id (membership doubles as the dedup set)
    private val ops = LinkedHashMap<Hash, Op>()

    // Owner-set derivation cache (root → owner overrides, and exhausted roots).
    // Invalidated by claims, ownership ops and kind 12 entries, so witness
    // records never force a re-derivation.
    private var derived: Pair<Map<Hash, PubKey>, Set<Hash>>? = null

    fun setPetname(name: String, key: PubKey) {
        val n = normalize(name) ?: return
        petnames[n] = key
    }

    fun petnames(): Map<String, PubKey> = petnames

    fun onEntry(e: Entry) {
        when (e.kind) {
            Kind.NAME_CLAIM -> { // name claim
                val c = try { NameClaim.decode(e.body) } catch (ex: WireException) { return }
                if (c.expires - e.time > MAX_VALIDITY_MS) return   // can't buy name-life past 400d
                // `putIfAbsent` keeps the first local sighting, so re-fetching a claim cannot push
                // its grace window later.
                firstSeenLocal.putIfAbsent(e.id, clock())
                claims.getOrPut(c.name) { LinkedHashMap() }[e.id] =
                    Claim(e, c.name, c.expires, c.inheritedFrom)
                derived = null   // a claim changes its name's root set + chain expiry
            }
            Kind.NAME_WITNESS -> { // name witness
                val w = try { NameWitness.decode(e.body) } catch (ex: WireException) { return }
                val m = firstSeen.getOrPut(e.author) { LinkedHashMap() }
                val cur = m[w.name]
                // Only the lowest-seq witness counts, so an author cannot switch its vote by
                // witnessing again. A lower seq that arrives late still replaces the stored one.
                if (cur == null || e.seq < cur.first) m[w.name] = e.seq to w.claim  // lowest seq per (author,name)
            }
            Kind.NAME_TRANSFER -> { // name transfer
                val t = try { NameTransfer.decode(e.body) } catch (ex: WireException) { return }
                if (ops.size >= MAX_OPS) return   // cap ownership-op growth
                ops[e.id] = Op(e, t.name, t.claim, t.newOwner)
                derived = null   // a transfer moves a root
            }
            Kind.NAME_RELEASE -> { // name release
                val r = try { NameRef.decode(e.body) } catch (ex: WireException) { return }
                if (ops.size >= MAX_OPS) return
                ops[e.id] = Op(e, r.name, r.claim, null)   // release in place
                derived = null
            }
            Kind.KEY_ROTATION -> derived = null  // a key change alters which ops count
        }
    }

    /** Claims this node never witnessed — auto-renew these (the dormancy guard). */
    fun unwitnessed(me: PubKey): List<Claim> {
        val mine = firstSeen[me] ?: emptyMap<String, Pair<Long, Hash>>()
        // The match is by name, not claim id. Any witness by `me` for a name excludes every claim
        // under that name.
        return claims.values.flatMap { it.values }.filterNot { mine.containsKey(it.name) }
    }

    fun claimsFor(name: String): List<Claim> { return claims[normalize(name) ?: return emptyList()]?.values?.toList() ?: emptyList() }

    /** Walk the inherit chain to its root *claim* id. Bounded to 64 steps, which
     *  also guards against a cycle. */
    private fun rootOf(c: Claim): Hash {
        var cur = c
        repeat(64) {
            // The walk stops at the first claim with no predecessor, or whose predecessor has not
            // been seen under this name.
            val prevId = cur.inheritedFrom ?: return cur.id
            val prev = claims[c.name]?.get(prevId) ?: return cur.id
            cur = prev
        }
        // On a cycle, the walk returns whichever claim it reached after 64 steps.
        return cur.id
    }

    /** Replay transfers/releases → (current owner per root, exhausted roots). Ops are
     *  ordered by author then seq and replayed to a fixpoint (at most 32 passes), since
     *  a child transfer can sort before its parent. An op applies only while its
     *  author's current key equals the current key of the root's owner. */
    private fun deriveOwners(): Pair<Map<Hash, PubKey>, Set<Hash>> {
        derived?.let { return it }
        val owner = HashMap<Hash, PubKey>()
        val exhausted = HashSet<Hash>()
        val applied = HashSet<Hash>()
        // Sorting by author then seq makes replay order independent of arrival order. When two ops
        // compete for one root, the first in this order that matches wins.
        val ordered = ops.values.sortedWith(compareBy({ it.entry.author }, { it.entry.seq }))
        var changed = true
        var iter = 0
        // A skipped op can become valid once an earlier pass hands the root to its author, so
        // passes repeat until nothing changes. After 32 passes the partial result is still
        // returned and cached.
        while (changed && iter++ < 32) {
            changed = false
            for (op in ordered) {
                if (op.entry.id in applied) continue
                // An op whose claim has not arrived stays unapplied and is retried on the next
                // derivation.
                val c = claims[op.name]?.get(op.claim) ?: continue  // claim not seen yet
                val root = rootOf(c)
                if (root in exhausted) continue
                val currentOwner = owner[root] ?: claims[op.name]!![root]!!.owner
                // Ownership is compared by current key via trust.current, so an owner who rotates
                // keys keeps authority over transfers made under the old key.
                if (trust.current(currentOwner) != trust.current(op.entry.author)) continue
                // A release makes the root exhausted, and every later op on that root is skipped.
                if (op.newOwner == null) exhausted.add(root) else owner[root] = op.newOwner
                applied.add(op.entry.id); changed = true
            }
        }
        return (owner to exhausted).also { derived = it }
    }

    /** A claim's **effective** expiry: the declared expiry, bounded by a grace of
     *  400d from when *this node first saw* it (or from now, if never recorded). */
    private fun effectiveExpiry(c: Claim): Long {
        val seen = firstSeenLocal[c.id] ?: clock()
        // Example: a claim declaring expiry at day 300, first seen locally at day 200, gives
        // min(300, 200 + 400) = day 300.
        return minOf(c.expires, seen + MAX_VALIDITY_MS)
    }

    /**
     * Effective expiry for a root's whole chain: **max** over its claims whose
     * owner's current key matches the root owner's current key, plus the root itself.
     */
    private fun chainExpiry(root: Hash, name: String, ownerByRoot: Map<Hash, PubKey>): Long {
        val key = trust.current(ownerByRoot[root] ?: claims[name]!![root]!!.owner)
        return claims[name]!!.values
            .filter { rootOf(it) == root && (trust.current(it.owner) == key || it.id == root) }
            .maxOf { effectiveExpiry(it) }   // the inheritedFrom chain root is always counted
    }

    /**
     * Resolve a name. A petname short-circuits (purely local, never overridable).
     * Otherwise rank the name's **valid, non-exhausted** roots by trust-weighted
     * first-seen, summed over the witnesses (me weighted 1.0, others their `trust`).
     * Each witness's lowest-seq witness record counts once; an owner witnessing its
     * own root is not counted. Highest score wins; ties break on claim id. A name
     * with no valid root resolves to null.
     */
    fun resolve(rawName: String): Resolution? {
        val name = normalize(rawName) ?: return null
        // A petname has no claim, so `Hash.ZERO` fills claimId.
        petnames[name]?.let { return Resolution(name, it, Hash.ZERO, Double.POSITIVE_INFINITY, 0) }
        val all = claims[name] ?: return null
        val now = clock()
        val (owner, exhausted) = deriveOwners()
        val roots = all.values.map { rootOf(it) }.distinct()
        // A root drops out if it is exhausted, its claimant is an equivocator, or its chain expired.
        val valid = roots.filter { it !in exhausted && !trust.isEquivocator(all[it]!!.owner) && chainExpiry(it, name, owner) >= now }
        if (valid.isEmpty()) return null

        val scores = LinkedHashMap<Hash, Double>()
        for (r in valid) scores[r] = 0.0
        // Credit each witness's recorded claim to its root (one vote per witness).
        for (author in firstSeen.keys.sorted()) {
            val (_, claimId) = firstSeen[author]!![name] ?: continue
            val root = rootOf(all[claimId] ?: continue)
            if (root !in scores) continue
            if (trust.current(owner[root] ?: all[root]!!.owner) == trust.current(author)) continue  // owner witnessing own name ≠ trust
            // A witness with zero or negative trust adds nothing.
            val w = if (author == trust.me) 1.0 else trust.trust(author)
            if (w > 0.0) scores[root] = scores[root]!! + w             // trust is evaluated at read
        }
        val ranked = scores.entries.sortedWith(compareByDescending<Map.Entry<Hash, Double>> { it.value }.thenBy { it.key })
        // `valid` is non-empty, so `ranked` has a first entry. The winner may still score 0.0.
        val best = ranked.first()
        val to = owner[best.key] ?: all[best.key]!!.owner
        val declared = trust.current(to)
        // The winner's owner is reported under its current key. Conflicts counts every other valid
        // root, including roots that scored 0.
        return Resolution(name, declared, best.key, best.value, valid.size - 1)
    }

    companion object {
        // max validity a claim may declare (400 days); also the renewal grace cap.
        const val MAX_VALIDITY_MS = 400L * 86_400_000L
        const val MAX_OPS = 10_000
        const val SUFFIX = ".mivotro"
        const val LEGACY_SUFFIX = ".phone"   // accepted on input

        /** Canonical form: lowercase, single label, hyphen/alnum. Null on garbage. */
        fun normalize(raw: String): String? {
            var s = raw.trim().lowercase()
            // Each suffix is stripped once, in this order: "a.phone.mivotro" becomes "a", but
            // "a.mivotro.phone" becomes "a.mivotro" and is rejected.
            s = s.removeSuffix(SUFFIX).removeSuffix(LEGACY_SUFFIX)
            return if (NAME.matches(s)) s else null
        }

        /**
         * 1–32 characters, with no leading or trailing hyphen.
         */
        private val NAME = Regex("^[a-z0-9]([a-z0-9-]{0,30}[a-z0-9])?$")
    }
}
