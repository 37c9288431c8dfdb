/*
 * Serializes a release announcement to a versioned byte layout, parses it back, and derives the
 * hash that commits to a developer's next key. encode writes a leading version byte of 1, then the
 * fields in a fixed order, and decode reads them in that same order, so the two must change
 * together. decode turns argument and index errors into WireException, so callers handle only that
 * one type.
 */
package mivotro.core.update

import mivotro.core.crypto.Blake3
import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * A self-update announcement. The APK has two addresses: the BLAKE3 manifest (`apkBlake3` +
 * `apkChunks`) and the SHA-256 (`apkSha256`). `notes` is length-capped.
 */
class Release(
    val versionCode: Long,
    val versionName: String,
    val apkSize: Long,
    val apkBlake3: Hash,
    val apkSha256: ByteArray,
    val apkChunks: List<Hash>,
    val minSdk: Int,
    val notes: String,
) {
    fun encode(): ByteArray {
        val w = Writer().u8(1).varint(versionCode).string(versionName, 32).varint(apkSize)
            .fixed(apkBlake3.bytes, 32).fixed(apkSha256, 32)
            .varint(apkChunks.size.toLong())
        // Each chunk hash follows its count as exactly 32 bytes, matching the loop in decode.
        for (c in apkChunks) w.fixed(c.bytes, 32)
        w.varint(minSdk.toLong()).string(notes, 1024)
        return w.toByteArray()
    }

    companion object {
        fun decode(b: ByteArray): Release {
            val r = Reader(b)
            try {
                if (r.u8() != 1) throw WireException("release version")
                val vc = r.varint()
                val vn = r.string(32)
                val sz = r.varint(2147483648L)
                val bl = Hash(r.fixed(32))
                val sh = r.fixed(32)
                // The chunk count is read with an upper bound of 8192 / 2 = 4096.
                val n = r.count(8192 / 2, 32)
                val chunks = ArrayList<Hash>(n)
                for (i in 0 until n) chunks.add(Hash(r.fixed(32)))
                val msdk = r.varintInt(100)
                val notes = r.string(1024)
                val release = Release(vc, vn, sz, bl, sh, chunks, msdk, notes)
                // end runs after the Release is built, so trailing bytes still reject the whole
                // input.
                r.end()
                return release
            } catch (e: WireException) {
                // Rethrown unchanged so wire errors are not rewrapped by the handlers below.
                throw e
            } catch (e: IllegalArgumentException) {
                // Malformed input surfaces as a wire error.
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
        }

        /** The next-key commitment: `blake3("mivotro next key" || nextPub)`. */
        fun commitment(next: PubKey): Hash =
            Hash(Blake3.hash("mivotro next key".toByteArray(), next.bytes))
    }
}
