/*
 * Creates one drop addressed to a friend's X key. The friend's open secret must reveal its caption
 * with the FRIENDS audience, while a fresh identity's secret gets null.
 */
package mivotro.core.drops

import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DropsTest {
    private val me = Identity.generate()
    private val friend = Identity.generate()
    private val drop = Drops.create(me, 1_000, "Party at 8", null, listOf(friend.xPub), SystemRng)

    @Test fun friendOpensAFriendsOnlyDrop() {
        val d = Drops.open(drop, friend.xSecretForOpen())!!
        assertEquals("Party at 8", d.caption)
        assertEquals(Drops.FRIENDS, d.audience)
    }

    @Test fun strangerCannotOpenAFriendsOnlyDrop() {
        assertNull(Drops.open(drop, Identity.generate().xSecretForOpen()))
    }
}
