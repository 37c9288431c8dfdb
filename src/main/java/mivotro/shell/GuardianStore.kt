package mivotro.shell

import android.content.Context

import mivotro.core.id.PubKey
import mivotro.core.recovery.GuardianShard
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * Every owner whose guardian shard this device holds, one shard per owner, in a single
 * vault file. At most [MAX_OWNERS] owners are kept; once full, shards from new owners
 * are refused.
 */
class GuardianStore(ctx: Context) {

    private val vault = KeyVault(ctx)

    fun all(): List<GuardianShard> = synchronized(LOCK) {
        // With no vault file, there are no shards.
        val b = vault.openFile(FILE) ?: return@synchronized emptyList()
        // A file that fails to decode reads as empty, and the next put() then overwrites it with
        // only the new shard.
        try {
            Reader(b).run {
                val n = count(256, 1)
                List(n) { GuardianShard.decode(bytes(256)) }.also { end() }
            }
        } catch (_: WireException) { emptyList() }
        catch (_: IllegalArgumentException) { emptyList() }
        catch (_: IndexOutOfBoundsException) { emptyList() }
    }

    fun forOwner(owner: PubKey): GuardianShard? = all().firstOrNull { it.owner == owner }

    /** Stores only a strictly newer epoch than the one held for that owner, so a shard is
        never rolled back. Returns false when the shard is refused. */
    fun put(s: GuardianShard): Boolean = synchronized(LOCK) {
        // The lock is reentrant, so calling all() while holding it is allowed.
        val cur = all()
        val prev = cur.firstOrNull { it.owner == s.owner }
        // An equal epoch is refused too. Holding epoch 3, an offered 3 returns false and an
        // offered 4 replaces it.
        if (prev != null && prev.epoch >= s.epoch) return@synchronized false
        // A full store still accepts newer shards from owners it already holds.
        if (prev == null && cur.size >= MAX_OWNERS) return@synchronized false
        val next = cur.filterNot { it.owner == s.owner } + s
        // The whole file is rewritten. The 256 limit here matches bytes(256) in all().
        vault.sealFile(FILE, Writer().varint(next.size.toLong()).also {
            for (e in next) it.bytes(e.encode(), 256)
        }.toByteArray())
        true
    }

    companion object {
        private const val FILE = "guarding"
        /** Most owners whose shards are kept. */
        const val MAX_OWNERS = 64
        /**
         * Shared by every instance, so separate stores never interleave reads and writes of the
         * one file.
         */
        private val LOCK = Any()
    }
}
