package mivotro.core.recovery

import mivotro.core.crypto.Aead
import mivotro.core.crypto.Blake3
import mivotro.core.crypto.PasswordKdf
import mivotro.core.crypto.Rng
import mivotro.core.crypto.SealedBox
import mivotro.core.crypto.Shamir
import mivotro.core.crypto.ctEquals
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * Guardian-based recovery: the root key is split with Shamir so any t of the n
 * guardians can restore it (e.g. after losing every device). A guardian stores a `GuardianShard`
 * sealed to them; only a quorum of later-presented shards recovers the root key. The 8-byte
 * `check` lets the recovering device tell a genuine recovery from a bad/malicious subset and
 * retry a different one.
 *
 * Optionally a second factor is added: a random secret is split instead of the root, and the root
 * is AEAD-wrapped under a key derived from that secret and a password, so recovery needs both
 * enough guardians AND the password (see [PasswordWrap]).
 */
class GuardianShard(
    val owner: PubKey,
    val epoch: Long,
    val share: Shamir.Share,
    /** Quorum threshold needed to recover. */
    val t: Int,
    /** Total guardians. */
    val n: Int,
    /** 8 bytes — `BLAKE3("mivotro shard" ‖ owner ‖ secret)[:8]`, lets the recoverer verify a combination. */
    val check: ByteArray,
    val wrap: PasswordWrap? = null
) {
    init {
        require(share.y.size == 32 && check.size == 8 && epoch >= 0L)
    }

    /**
     * Wire encoding (this is the plaintext sealed to a guardian with [mivotro.core.crypto.SealedBox]).
     * Versioned so v2 shards without a password-wrap stay readable:
     *   v2: `u8(2) | owner(32) | varint(epoch) | u8(x) | u8(t) | u8(n) | y(32) | check(8)`
     *   v3: the v2 fields, then `| pwSalt(16) | varint(pwMemKiB) | u8(pwIters) | pwWrapped(48)`
     *       — only the salt and KDF params are public; the wrap itself can only be opened with the
     *       password, so a lone guardian holding the shard still cannot recover without it.
     */
    fun encode(): ByteArray {
        // The version byte follows the wrap: 3 exactly when a wrap is present, otherwise 2, which
        // keeps wrap-less shards in the v2 layout.
        val w = Writer()
            .u8(if (wrap == null) 2 else 3)
            .fixed(owner.bytes, 32)
            .varint(epoch)
            .u8(share.x).u8(t).u8(n)
            .fixed(share.y, 32)
            .fixed(check, 8)
        if (wrap != null) {
            w.fixed(wrap.salt, PasswordKdf.SALT).varint(wrap.memKiB.toLong()).u8(wrap.iterations).fixed(wrap.sealed, WRAPPED_ROOT_SIZE)
        }
        return w.toByteArray()
    }

    /**
     * An optional second factor: the root is AEAD-wrapped (stored in `sealed`) under a key derived
     * from the Shamir-shared secret and a password-derived key ([PasswordKdf] with `salt`, `memKiB`
     * and `iterations`). Recovery then needs the guardian quorum (to get the shared secret) AND the
     * password. The wrap's AAD binds it to `owner`.
     */
    class PasswordWrap(val salt: ByteArray, val memKiB: Int, val iterations: Int, val sealed: ByteArray) {
        init {
            require(salt.size == PasswordKdf.SALT && sealed.size == WRAPPED_ROOT_SIZE && PasswordKdf.paramsOk(memKiB, iterations))
        }
        fun same(o: PasswordWrap) = salt.contentEquals(o.salt) && memKiB == o.memKiB &&
            iterations == o.iterations && sealed.contentEquals(o.sealed)
    }

    companion object {
        private const val MAX_WRAP_TRIES = 3   // bound expensive KDF work per recovery call
        private const val WRAPPED_ROOT_SIZE = 32 + 16 // AEAD-sealed 32-byte root

        /**
         * Every parse or validation failure surfaces as WireException. A requirement that fails in
         * a constructor becomes "invalid: …", and a short buffer becomes the same.
         */
        fun decode(b: ByteArray): GuardianShard = try {
            val r = Reader(b)
            val ver = r.u8(); if (ver != 2 && ver != 3) throw WireException("shard version")
            val owner = PubKey(r.fixed(32))
            val epoch = r.varint()
            val x = r.u8(); val t = r.u8(); val n = r.u8()
            // t in 2..n also forces n >= 2. x = 0 is excluded because a Shamir polynomial
            // evaluated at 0 is the secret itself.
            if (x !in 1..255 || t !in 2..n || n > 16) throw WireException("shard params")
            val share = Shamir.Share(x, r.fixed(32)); val check = r.fixed(8)
            val wrap = if (ver == 3) {
                val salt = r.fixed(PasswordKdf.SALT)
                val memKiB = r.varint(); val iterations = r.u8()
                val sealed = r.fixed(WRAPPED_ROOT_SIZE)
                // The varint is a Long, so it is range-checked before toInt(). Otherwise 2^32 +
                // 65536 would truncate to 65536 and slip past paramsOk.
                if (memKiB > Int.MAX_VALUE || !PasswordKdf.paramsOk(memKiB.toInt(), iterations)) throw WireException("kdf params")
                PasswordWrap(salt, memKiB.toInt(), iterations, sealed)
            } else null
            val shard = GuardianShard(owner, epoch, share, t, n, check, wrap)
            // end() runs after construction, so trailing bytes reject an otherwise valid shard.
            r.end(); shard
        } catch (e: WireException) { throw e } catch (e: IllegalArgumentException) { throw WireException("invalid: ${e.message}") }
          catch (e: IndexOutOfBoundsException) { throw WireException("invalid: ${e.message}") }

        private val ZERO_NONCE = ByteArray(Aead.NONCE)

        /** Derive the AEAD key that wraps the root. Input is the Shamir-shared `g`
         *  plus a password-derived key; neither alone suffices. */
        private fun wrapKey(g: ByteArray, passwordKey: ByteArray): ByteArray =
            Blake3.keyed(g, arrayOf("mivotro guardian wrap".toByteArray(), passwordKey))

        /** AAD for the root wrap — ties it to this identity so guardians can't swap in another account's. */
        private fun wrapAad(owner: PubKey): ByteArray = "mivotro guardian root".toByteArray() + owner.bytes

        /**
         * Split a fresh random secret into t-of-n shards for `guardians` (each guardian's sealing
         * public key) and **wrap `root` under that secret and `passwordKey`** (derive it with
         * [PasswordKdf]) so recovery needs a quorum of guardians *and* the password. Returns `n` blobs.
         *
         * Note: a v3 shard also carries `pwSalt`/KDF params so the password key can be re-derived
         * at recovery time.
         */
        fun makeAllWithPassword(
            owner: PubKey, root: ByteArray, guardians: List<ByteArray>, t: Int, rng: Rng, epoch: Long,
            passwordKey: ByteArray, salt: ByteArray, memKiB: Int = PasswordKdf.MEM_KIB, iterations: Int = PasswordKdf.ITERATIONS,
        ): List<ByteArray> {
            require(root.size == 32 && passwordKey.size == 32)
            // Only g is Shamir-split. The root leaves this call only inside the AEAD wrap, so a
            // quorum without the password yields g but not the root.
            val g = rng.nextBytes(32)                    // the secret actually Shamir-split
            try {
                // The key depends on a fresh random g for each call, so each wrap key seals
                // exactly one message under the fixed nonce.
                val sealed = Aead.seal(wrapKey(g, passwordKey), ZERO_NONCE, root, wrapAad(owner))
                val wrap = PasswordWrap(salt, memKiB, iterations, sealed)
                val shares = Shamir.split(g, guardians.size, t, rng)
                // The check covers g, not root. recoverOrThrow therefore returns g for v3 shards,
                // and recoverWithPassword must still unwrap it.
                val check = checkOf(owner, g)
                return guardians.mapIndexed { idx, guardianPub ->
                    SealedBox.seal(guardianPub, GuardianShard(owner, epoch, shares[idx], t, guardians.size, check, wrap).encode(), rng)
                }
            } finally { g.fill(0) }
        }

        /**
         * Try to recover under BOTH factors: combine a quorum of v3 shards to get the shared `g`, then
         * unwrap with the password. Returns the [owner]'s root, or null if too few/bad shards or wrong
         * password. `password` must be the same across all shards. Bounded to
         * [MAX_WRAP_TRIES] distinct password-wraps so attacker-chosen salts can't amplify KDF work.
         */
        fun recoverWithPassword(owner: PubKey, shards: List<GuardianShard>, password: String): ByteArray? {
            return try {
            // Bucket usable v3 shards by their wrap EXACTLY (salt+params+wrapped), so a forger that
            // copies only the salt/params but not the wrapped key lands in its own bucket — can't
            // combine real quorum shards with fakes into one. Try buckets largest-first (real quorum
            // groups the most).
            val usable = shards.filter { it.owner == owner && it.wrap != null }
            val buckets = LinkedHashMap<Int, MutableList<GuardianShard>>()
            // The key is the index of the first usable shard with an identical wrap, so equal
            // wraps share a bucket. Insertion order plus a stable sort means equal-sized buckets
            // are tried in first-seen order.
            for (s in usable) buckets.getOrPut(usable.indexOfFirst { it.wrap!!.same(s.wrap!!) }) { mutableListOf() }.add(s)
            var tries = 0
            for (group in buckets.values.sortedByDescending { it.size }) {
                if (tries >= MAX_WRAP_TRIES) break   // bound the expensive KDF work below
                val wrap = group.first().wrap!!
                // A bucket with no matching quorum costs no KDF run and is not counted against
                // MAX_WRAP_TRIES.
                val g = recoverOrThrow(owner, group) ?: continue   // no usable quorum, try next
                tries++
                // Wipe the shared secret if the KDF throws.
                val passwordKey = try {
                    PasswordKdf.derive(password, wrap.salt, wrap.memKiB, wrap.iterations)
                } catch (e: Throwable) { g.fill(0); throw e }
                val wk = wrapKey(g, passwordKey)
                g.fill(0); passwordKey.fill(0)
                // wk is wiped whether open succeeds or throws. A null result (wrong password or
                // mismatched wrap) moves on to the next bucket.
                val root = try { Aead.open(wk, ZERO_NONCE, wrap.sealed, wrapAad(owner)) } finally { wk.fill(0) } ?: continue
                // BLAKE3 `check` is not an authenticator: an attacker can forge a consistent
                // (t, check) set for any 32-byte secret, so recovery only counts once the unwrapped
                // root is confirmed to be this owner's identity. Otherwise try the next bucket.
                val derived = try { Identity.fromRoot(root).pub == owner } catch (_: IllegalArgumentException) { false }
                // This is the only success path: the root counts only if it regenerates the
                // owner's own public key.
                if (derived) return root
                root.fill(0)   // wipe the rejected copy before moving to the next bucket
            }
            null
            } catch (_: IllegalArgumentException) { null } catch (_: OutOfMemoryError) { null }
        }

        /** 8-byte check value binding a shared secret to its owner. */
        fun checkOf(owner: PubKey, root: ByteArray): ByteArray =
            Blake3.hash(arrayOf("mivotro shard".toByteArray(), owner.bytes, root), 8)

        /**
         * Split `root` into shards for `guardians` (each guardian's sealing public key), at
         * recovery quorum `t`. Returns the sealed blobs, one per guardian, in order.
         */
        fun makeAll(owner: PubKey, root: ByteArray, guardians: List<ByteArray>, t: Int, rng: Rng, epoch: Long): List<ByteArray> {
            require(root.size == 32)
            val shares = Shamir.split(root, guardians.size, t, rng)
            val check = checkOf(owner, root)
            return guardians.mapIndexed { idx, guardianPub ->
                val shard = GuardianShard(owner, epoch, shares[idx], t, guardians.size, check)
                SealedBox.seal(guardianPub, shard.encode(), rng)
            }
        }

        /**
         * Recover the [owner]'s root key from decrypted shards (plaintext blobs opened with the
         * local sealing private key). Ignores shards for other identities and de-duplicates by x.
         *
         * Tries up to 16 usable shards at the recovery quorum `t` the majority advertises:
         *  - tolerates up to n−t unavailable guardians;
         *  - recovers if any t of the usable shards are honest;
         *  - fails closed otherwise (too few reachable / too many bad).
         * A wrong-`t` group from a malicious guardian forms its own minority group and is ignored
         * while a majority group exists.
         *
         * Candidate `t`-subsets are tried in index order; a combination is accepted only if it
         * matches the most common check.
         */
        fun recover(owner: PubKey, shards: List<GuardianShard>): ByteArray? =
            // Shards are untrusted input: a crafted set that trips a requirement means failure,
            // not an exception for the caller.
            try { recoverOrThrow(owner, shards) } catch (_: IllegalArgumentException) { null }

        private fun recoverOrThrow(owner: PubKey, shards: List<GuardianShard>): ByteArray? {
            val mine = shards.filter { it.owner == owner }
            // Only the first shard per x is kept, and at most 16 are searched. With t = 8 that is
            // at most C(16, 8) = 12870 combinations.
            val byX = mine.distinctBy { it.share.x }.take(16)
            if (byX.isEmpty()) return null
            // t is the most common advertised threshold, with ties going to the smaller t.
            val t = byX.groupingBy { it.t }.eachCount().entries
                .sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenBy { it.key })
                .first().key
            val sameT = byX.filter { it.t == t }
            // ByteArray compares by identity, so checks are grouped by their List form. The map
            // cannot be empty because at least one shard has the chosen t, so !! always holds.
            val byCheck = sameT.groupBy { it.check.toList() }
                .maxByOrNull { it.value.size }!!
            // Fewer distinct shares than t means no t-sized subset exists.
            if (sameT.size < t) return null
            return subsets(t, owner, byCheck.key.toByteArray(), sameT, 0, emptyList())
        }

        /** Depth-first search over `quorum`-sized subsets of `candidates` for one whose combination matches `check`. */
        private fun subsets(
            quorum: Int,
            owner: PubKey,
            check: ByteArray,
            candidates: List<GuardianShard>,
            start: Int,
            chosen: List<GuardianShard>,
        ): ByteArray? {
            if (chosen.size == quorum) {
                val g = Shamir.combine(chosen.map { it.share })
                // The subset is accepted only if its combined secret reproduces the majority
                // check. ctEquals keeps the comparison constant-time.
                if (ctEquals(checkOf(owner, g), check)) return g
                return null
            }
            for (index in start until candidates.size) {
                // Advancing from index + 1 visits each subset once, in index order, and the first
                // match wins.
                subsets(quorum, owner, check, candidates, index + 1, chosen + candidates[index])?.let { return it }
            }
            return null
        }
    }
}
