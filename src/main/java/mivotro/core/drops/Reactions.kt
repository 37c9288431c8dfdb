package mivotro.core.drops

import mivotro.core.bundle.Bundle
import mivotro.core.bundle.BundleKind
import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * Reactions — likes on drops, one signed note per (liker, drop), sent as a Broadcast.
 * The latest note per (drop, author) wins; a drop's likers are the authors whose latest
 * note is LIKE.
 */
object Reactions {

    const val NONE = 0
    const val LIKE = 1

    class Reaction(
        val drop: Hash,
        val author: PubKey,
        val kind: Int,
        /** The reaction Bundle's creation time — ordering key, and part of the signed Bundle. */
        val created: Long,
    )

    fun react(me: Identity, now: Long, drop: Hash, kind: Int): Bundle {
        /**
         * NONE withdraws a like, since a later NONE note replaces the author's earlier LIKE.
         */
        require(kind == NONE || kind == LIKE)
        val body = Writer(40).u8(1).fixed(drop.bytes, 32).u8(kind).toByteArray()
        /**
         * Expires together with the 24h drop lifetime.
         */
        return Bundle.create(me, now, now + Drops.LIFETIME_MS, BundleKind.REACTION, Bundle.Dest.Broadcast, 0, body)
    }

    fun open(b: Bundle): Reaction? {
        if (b.kind != BundleKind.REACTION || b.dest != Bundle.Dest.Broadcast) return null
        if (b.expires - b.created > Drops.LIFETIME_MS) return null
        return try {
            val r = Reader(b.body)
            if (r.u8() != 1) throw WireException("reaction version")
            val drop = Hash(r.fixed(32))
            val kind = r.u8()
            if (kind != NONE && kind != LIKE) throw WireException("reaction kind")
            Reaction(drop, b.author, kind, b.created).also { r.end() }
        } catch (e: WireException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * Latest-note-per-(drop, author) folded into, per drop, the set of authors who
     * currently like it.
     */
    fun likes(all: Collection<Reaction>): Map<Hash, Set<PubKey>> {
        val latest = HashMap<Pair<Hash, PubKey>, Reaction>()
        for (r in all) {
            val key = r.drop to r.author
            val prev = latest[key]
            // With strict >, a tie in created keeps whichever note came first in all.
            if (prev == null || r.created > prev.created) latest[key] = r
        }
        val out = HashMap<Hash, MutableSet<PubKey>>()
        // Authors whose latest note is NONE are dropped. A drop with no current likers gets no map
        // entry.
        for ((key, r) in latest) if (r.kind == LIKE) out.getOrPut(key.first) { HashSet() }.add(key.second)
        return out
    }
}
