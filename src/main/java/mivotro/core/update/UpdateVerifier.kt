package mivotro.core.update

import mivotro.core.crypto.Sha256
import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.log.Entry
import mivotro.core.log.Kind
import mivotro.core.store.Store
import mivotro.core.trust.KeyRotation
import mivotro.core.wire.WireException

/**
 * Self-update verifier. Walks the developer chain from the pinned genesis key, collecting the
 * `Release` announcements and following rotations to the current developer key. Rules enforced:
 *  - **Rollback**: the release with the highest `versionCode` wins; an older release is ignored
 *    even if it lands later. Rotation does not reset this.
 *  - **Pinned rotation commitment**: a rotation is followed only if its successor matches the key
 *    committed to by the *previous* key; otherwise frozen.
 *  - **Equivocation**: a developer author in [isEquivocator] freezes updates.
 *  - **APK integrity**: the downloaded bytes match the size, BLAKE3 and SHA-256 in the release.
 */
class UpdateVerifier(private val genesis: PubKey, private val genesisCommitment: Hash) {

    sealed class Result {
        data class Latest(val release: Release, val signer: PubKey, val entry: Entry) : Result()
        object None : Result()
        data class Frozen(val reason: String) : Result()
    }

    fun latest(store: Store, isEquivocator: (PubKey) -> Boolean = { false }): Result {
        // Walk the developer chain from the pinned genesis; a key's log is read up to its
        // first valid rotation, then the successor's log is read.
        var current = genesis
        var expected = genesisCommitment
        val seen = HashSet<PubKey>()
        var best: Pair<Release, Entry>? = null
        while (true) {
            // A rotation cycle such as A to B to A ends the walk instead of looping forever.
            if (!seen.add(current)) break
            // Checked for every key in the chain, so an equivocating successor also freezes
            // updates.
            if (isEquivocator(current)) {
                return Result.Frozen(
                    "developer key $current equivocated: updates frozen until a verified rotation"
                )
            }
            var nextKey: PubKey? = null
            for (e in store.entries(current, 1L, Int.MAX_VALUE)) {
                when (e.kind) {
                    Kind.RELEASE -> {
                        val rel =
                            try {
                                Release.decode(e.body)
                            } catch (ex: WireException) {
                                // One unreadable release freezes everything rather than being
                                // skipped.
                                return Result.Frozen("malformed release ${e.id.short()}")
                            }
                        // Strictly greater, so a later release with an equal versionCode never
                        // replaces the first.
                        if (best == null || rel.versionCode > best.first.versionCode) {
                            best = rel to e
                        }
                    }
                    Kind.KEY_ROTATION -> {
                        val rot =
                            try {
                                KeyRotation.decode(e.body)
                            } catch (ex: WireException) {
                                return Result.Frozen("malformed rotation")
                            }
                        // The genesis key is checked against the pinned commitment; each later key
                        // is checked against the nextCommitment of the rotation that led to it.
                        if (Release.commitment(rot.successor) != expected) {
                            return Result.Frozen("rotation to uncommitted key")
                        }
                        nextKey = rot.successor
                        expected = rot.nextCommitment
                    }
                }
                // Entries after the first valid rotation, releases included, are never read.
                if (nextKey != null) break
            }
            // A key with no rotation ends the chain.
            current = nextKey ?: break
        }
        val b = best ?: return Result.None
        return Result.Latest(b.first, b.second.author, b.second)
    }

    companion object {
        /** The downloaded APK matches the release manifest: byte length, BLAKE3, and SHA-256. */
        fun apkMatches(r: Release, apk: ByteArray): Boolean {
            // The size check runs first, so a wrong length skips both hashes.
            if (apk.size.toLong() != r.apkSize) return false
            if (Hash.of(apk) != r.apkBlake3) return false
            return Sha256.hash(apk).contentEquals(r.apkSha256)
        }
    }
}
