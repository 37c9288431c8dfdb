package mivotro.core.bundle

import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import kotlin.math.ln

/**
 * The local store-and-forward cache.
 *
 * Pure and platform-free: no clock reads, no I/O, no storage. The node passes `now` explicitly, so
 * admission, eviction and ordering are fully deterministic and testable.
 *
 * **Policy:** bundles are immutable blobs that expire on their own (bounded lifetime per kind). When
 * full, the store evicts lower-scoring bundles, but only if the incoming bundle out-scores them.
 * Alerts (kinds 1 and 2) are exempt from the non-alert share, so other traffic can neither fill the
 * cache nor crowd a warning out.
 *
 * Per-kind limits enforced at admission:
 *  - kind 6 (room history): 5% of capacity per topic and 15% in total, evict-oldest;
 *  - kind 7: 10% of capacity and 3 per author, evict-oldest;
 *  - kind 8 (reaction edges): 5% of capacity and 200 per author, evict-first-stored;
 *  - lifetime over the per-kind cap: dropped at admission;
 *  - forwarder ordering: local priority, then small first, then newest, then id.
 */
class BundleStore(
    private val capacityBytes: Long,
    /** Reject bundles whose `created` is further in the future than this. */
    private val maxSkewMs: Long = 60L * 60 * 1000,
    /** Fraction of capacity non-alert bytes may occupy. Alerts are immune. */
    private val nonAlertShare: Double = 0.75,
) {

    enum class Admit { ADDED, DUPLICATE, EXPIRED, FUTURE, TOO_LONG_LIVED, NO_ROOM }

    private val bundles = LinkedHashMap<Hash, Bundle>()
    var bytes: Long = 0L
        private set
    private var nonAlertBytes: Long = 0L // running size of non-alert bundles
    private var reactionBytes: Long = 0L
    private val reactionsBy = HashMap<PubKey, Int>() // kind-8 count per author (engagement caps)

    val count: Int get() = bundles.size
    operator fun contains(id: Hash): Boolean = id in bundles
    fun get(id: Hash): Bundle? = bundles[id]
    /**
     * This is the map's live values view, so it reflects later admits and removals.
     */
    fun all(): Collection<Bundle> = bundles.values

    /** Admit a bundle at time [now]. Evicts lower-value bytes only when a cap is hit. */
    fun admit(b: Bundle, now: Long): Admit {
        if (b.id in bundles) return Admit.DUPLICATE
        if (b.expired(now)) return Admit.EXPIRED
        if (b.created > now + maxSkewMs) return Admit.FUTURE                 // future-dated
        if (b.expires - b.created > Bundle.maxLifetimeMs(b.kind)) return Admit.TOO_LONG_LIVED // lifetime cap per kind
        // Expired bundles are cleared first so they neither count toward the quota sums below nor
        // get picked as eviction victims.
        evictExpired(now)
        // What is stored now, put back by refuse() if bundles are evicted for [b] and it is then
        // refused after all.
        val kept = bundles.values.toList()

        // Per-kind sub-quotas, enforced at admission on top of the global capacity cap. A kind over
        // its quota evicts its OWN oldest first; if that oldest is not older than the incoming
        // bundle, the incoming loses with NO_ROOM.

        // kind 6 (room history): 5% per topic, then 15% for all room history, evict-oldest by created.
        if (b.kind == BundleKind.ROOM) {
            // Room-history bundles; with [sameTopic], only those whose topic equals [topicHash].
            fun roomBytes(topicHash: Hash?, sameTopic: Boolean): List<Bundle> =
                bundles.values.filter {
                    // A bundle with no Topic dest has a null topic, so all such room history is
                    // grouped together as one topic.
                    it.kind == BundleKind.ROOM && (!sameTopic || (it.dest as? Bundle.Dest.Topic)?.topic == topicHash)
                }

            val topic = (b.dest as? Bundle.Dest.Topic)?.topic
            while (true) {
                val topicBytes = roomBytes(topic, true).sumOf { it.size }
                // With capacity 1,000,000 the per-topic limit is 50,000 bytes.
                if (topicBytes + b.size <= capacityBytes * TOPIC_SHARE) break
                val oldest = roomBytes(topic, true).minByOrNull { it.created }
                    ?: break
                // A tie on `created` also loses, so equally old bundles never displace one
                // another.
                if (oldest.created >= b.created) return refuse(kept)
                remove(oldest.id)
            }
            while (true) {
                val sameKindBytes = roomBytes(topic, false).sumOf { it.size }
                if (sameKindBytes + b.size <= capacityBytes * ROOM_SHARE) break // room available — admit
                val oldest = roomBytes(topic, false).minByOrNull { it.created }
                    ?: break // no same-kind bundle to evict — fall through to global cap
                if (oldest.created >= b.created) {
                    return refuse(kept)
                } // incoming is not newer than the oldest — lose
                remove(oldest.id)
            }
        }
        // kind 7: cap 10% of capacity AND 3 per author.
        if (b.kind == BundleKind.EVENT) {
            val authorCount = bundles.values.count { it.kind == BundleKind.EVENT && it.author == b.author }
            // The per-author limit rejects a fourth event even when byte space is free.
            if (authorCount >= EVENTS_PER_AUTHOR) return Admit.NO_ROOM
            while (true) {
                val kindBytes = bundles.values
                    .filter { it.kind == BundleKind.EVENT }
                    .sumOf { it.size }
                if (kindBytes + b.size <= capacityBytes * EVENT_SHARE) break
                val oldest = bundles.values
                    .filter { it.kind == BundleKind.EVENT }
                    .minByOrNull { it.created }
                    ?: break
                if (oldest.created >= b.created) return refuse(kept)
                remove(oldest.id)
            }
        }
        // kind 8 (reaction edge): cap 5% of capacity AND 200 per author.
        if (b.kind == BundleKind.REACTION) {
            // Reactions get a one-minute future bound, tighter than the default `maxSkewMs` of one
            // hour.
            if (b.created > now + 60_000L) return Admit.FUTURE // tighter one-minute future bound
            if ((reactionsBy[b.author] ?: 0) >= REACTIONS_PER_AUTHOR) return Admit.NO_ROOM // engagement cap
            while (reactionBytes + b.size > capacityBytes * REACTION_SHARE) {
                // The map keeps insertion order, so this takes the first-stored reaction, not the
                // one with the smallest `created`.
                val oldest = bundles.values.firstOrNull { it.kind == BundleKind.REACTION } ?: break
                remove(oldest.id)
            }
        }

        // Non-alert quota: non-alert bundles may not exceed nonAlertShare; an incoming alert is
        // immune. An incoming non-alert bundle only displaces strictly lower-scoring non-alert
        // bundles; otherwise it is rejected without thrashing out others.
        if (!isAlert(b)) {
            // With capacity 1000 and share 0.75 the quota is 750 bytes.
            val nonAlertQuota = (capacityBytes * nonAlertShare).toLong()
            while (nonAlertBytes + b.size > nonAlertQuota) {
                val lowest = bundles.values
                    .filter { !isAlert(it) }
                    .minByOrNull { score(it, now) }
                    ?: return refuse(kept) // nothing evictable (incoming alone > quota) — reject, never thrash
                if (score(lowest, now) < score(b, now)) remove(lowest.id) // displace strictly-lower only
                else return refuse(kept) // incoming is the lowest-or-equal value — lose; no flush
            }
        }
        // evict the lowest-scoring bundles to make room, but only if the incoming item out-values them
        while (bytes + b.size > capacityBytes && bundles.isNotEmpty()) {
            // The loop condition keeps the map non-empty, so minByOrNull never returns null here.
            val lowest = bundles.values.minByOrNull { score(it, now) }!!
            if (score(lowest, now) < score(b, now)) remove(lowest.id)
            else return refuse(kept) // incoming is the lowest-value bundle — reject it, keep stored
        }
        // Reached when every bundle was evicted and the incoming one is still larger than the
        // whole capacity.
        if (bytes + b.size > capacityBytes) return refuse(kept)
        bundles[b.id] = b
        bytes += b.size
        if (!isAlert(b)) nonAlertBytes += b.size
        // These running totals must change in step with remove(), or the quota checks drift from
        // the map's contents.
        if (b.kind == BundleKind.REACTION) { reactionBytes += b.size; reactionsBy[b.author] = (reactionsBy[b.author] ?: 0) + 1 }
        return Admit.ADDED
    }

    /** Refuses an incoming bundle and puts back, in their order, the bundles evicted for it. */
    private fun refuse(kept: List<Bundle>): Admit {
        if (kept.size != bundles.size) {
            bundles.keys.toList().forEach { remove(it) }
            for (b in kept) {
                bundles[b.id] = b
                bytes += b.size
                if (!isAlert(b)) nonAlertBytes += b.size
                if (b.kind == BundleKind.REACTION) { reactionBytes += b.size; reactionsBy[b.author] = (reactionsBy[b.author] ?: 0) + 1 }
            }
        }
        return Admit.NO_ROOM
    }

    fun remove(id: Hash) {
        val b = bundles.remove(id) ?: return
        bytes -= b.size
        if (!isAlert(b)) nonAlertBytes -= b.size
        // Returning null from computeIfPresent drops the key, so authors with no stored reactions
        // leave no zero entries.
        if (b.kind == BundleKind.REACTION) { reactionBytes -= b.size; reactionsBy.computeIfPresent(b.author) { _, n -> if (n <= 1) null else n - 1 } }
    }

    fun evictExpired(now: Long) {
        // Ids are collected into a list first, because removing while iterating the map's values
        // would throw ConcurrentModificationException.
        bundles.values.filter { it.expired(now) }.map { it.id }.forEach { remove(it) }
    }

    /** Forwarder order: highest local priority first; small, then newest, then id break ties. */
    fun forwardOrder(now: Long): List<Bundle> =
        bundles.values.filter { !it.expired(now) }.sortedWith(
            compareByDescending<Bundle> { localPriority(it) }
                .thenBy { it.size }
                .thenByDescending { it.created }
                .thenBy { it.id },
        )

    /** Eviction score: higher = keep longer; local priority, minus log2 of size, minus age in hours. */
    private fun score(b: Bundle, now: Long): Double {
        // Future-dated bundles get a freshness of zero rather than a bonus; a bundle created 3
        // hours before `now` gets -3.0.
        val freshness = (b.created - now).coerceAtMost(0L) / 3_600_000.0 // negative age, hours
        // A kind-3 bundle of 1024 bytes and 2 hours old scores 100*4 - 10 - 2 = 388. One step of
        // priority outweighs size and age, since log2 of size stays small.
        return localPriority(b) * 4.0 - log2(b.size.toDouble()) + freshness
    }

    private fun log2(x: Double): Double = ln(x) / ln(2.0)

    companion object {
        const val ROOM_SHARE = 0.15
        const val TOPIC_SHARE = 0.05
        const val REACTION_SHARE = 0.05
        const val EVENT_SHARE = 0.10
        const val REACTIONS_PER_AUTHOR = 200
        const val EVENTS_PER_AUTHOR = 3

        /** Kinds 1 and 2 are alerts: exempt from the non-alert share. */
        fun isAlert(b: Bundle): Boolean = b.kind == BundleKind.ALERT || b.kind == BundleKind.ALERT_ENDORSE

        /** Default local ordering priority by kind; alerts first, reactions and unknown kinds last. */
        fun localPriority(b: Bundle): Int = when (b.kind) {
            BundleKind.ALERT -> 210
            BundleKind.ALERT_ENDORSE -> 205
            BundleKind.MESSAGE -> 100
            BundleKind.CARRY -> 50
            BundleKind.DROP -> 20
            BundleKind.ROOM -> 30
            BundleKind.EVENT -> 40
            BundleKind.REACTION -> 15
            else -> 10
        }
    }
}
