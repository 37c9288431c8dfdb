package mivotro.core.bundle

import mivotro.core.id.Hash
import mivotro.core.id.Identity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BundleStoreTest {
    private val me = Identity.generate()
    private val now = 100L * 3_600_000
    private fun bundle(kind: Int, created: Long, body: Int, dest: Bundle.Dest = Bundle.Dest.Broadcast) =
        Bundle.create(me, created, created + 3_600_000, kind, dest, 0, ByteArray(body) { 7 })

    @Test fun aRefusedBundleEvictsNothing() {
        val store = BundleStore(20_000)
        val room = Bundle.Dest.Topic(Hash.of("market".toByteArray()))
        val older = bundle(6, now - 3_600_000, 100, room)
        assertEquals(BundleStore.Admit.ADDED, store.admit(bundle(3, now, 14_300), now))
        assertEquals(BundleStore.Admit.ADDED, store.admit(older, now))
        // A newer room bundle pushes the older one past its topic's share, then loses to the
        // non-alert quota: the older one stays.
        assertEquals(BundleStore.Admit.NO_ROOM, store.admit(bundle(6, now, 700, room), now))
        assertTrue(older.id in store)
        assertEquals(2, store.count)
    }
}
