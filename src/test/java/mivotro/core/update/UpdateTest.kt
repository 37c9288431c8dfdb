/*
 * Checks that UpdateVerifier reports a RELEASE entry as the latest release only when the genesis
 * key wrote it, and that apkMatches accepts only the exact released bytes. The release is built
 * from the apk's size and two digests of its bytes. The verifier's second argument is a commitment
 * to a fresh, unrelated key.
 */
package mivotro.core.update

import mivotro.core.crypto.Sha256
import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.log.Kind
import mivotro.core.store.MemoryStore
import mivotro.core.store.appendOwn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateTest {
    private val genesis = Identity.generate()
    private val verifier = UpdateVerifier(genesis.pub, Release.commitment(Identity.generate().pub))
    private val apk = ByteArray(5_000) { (it * 7).toByte() }
    private val release = Release(42, "4.2", apk.size.toLong(), Hash.of(apk), Sha256.hash(apk), emptyList(), 26, "fixes")

    @Test fun releaseSignedByTheGenesisIsLatest() {
        val store = MemoryStore()
        // An empty store gives Result.None.
        assertEquals(UpdateVerifier.Result.None, verifier.latest(store))
        store.appendOwn(genesis, 1, Kind.RELEASE, release.encode())
        val latest = verifier.latest(store) as UpdateVerifier.Result.Latest
        assertEquals(42L, latest.release.versionCode)
        assertEquals(genesis.pub, latest.signer)
    }

    @Test fun releaseFromAnotherKeyIsRefused() {
        val store = MemoryStore()
        store.appendOwn(Identity.generate(), 1, Kind.RELEASE, release.encode())
        // The same release appended by any other key is ignored, so the result is None.
        assertEquals(UpdateVerifier.Result.None, verifier.latest(store))
    }

    @Test fun apkMatchesOnlyTheReleasedBytes() {
        assertTrue(UpdateVerifier.apkMatches(release, apk))
        // apk[100] holds (700).toByte(), which wraps to -68, so setting it to 1 changes one byte,
        // and that one byte is enough to fail the match.
        assertFalse(UpdateVerifier.apkMatches(release, apk.copyOf().also { it[100] = 1 }))
    }
}
