/*
 * Checks that a beacon built from a contact's 32-byte key is recognised only through a map holding
 * that key. It also checks that contact cards round-trip and reject a one-character change, and
 * that the compact beacon keeps interest bits from the upper half of the Long.
 */
package mivotro.core.discovery

import mivotro.core.id.Identity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DiscoveryTest {
    private val ama = Identity.generate().pub
    private val amaKey = ByteArray(32) { 5 }

    @Test fun beaconIsRecognisedByAContactsKey() {
        val now = 10 * Beacon.EPOCH_MS + 60_000
        val beacon = Beacon.parseAny(Beacon.encodeCompact(amaKey, listOf("football"), 0, now))
        // Recognition is checked a minute after encoding, so the beacon need not be read at its
        // exact creation time.
        assertEquals(ama, Beacon.recognise(beacon, mapOf(ama to amaKey), now + 60_000))
    }

    @Test fun beaconIsNotRecognisedByAStrangersKey() {
        val now = 10 * Beacon.EPOCH_MS
        val beacon = Beacon.parseAny(Beacon.encode(amaKey, emptyList(), 0, now))
        assertNull(Beacon.recognise(beacon, mapOf(Identity.generate().pub to ByteArray(32) { 6 }), now))
    }

    @Test fun contactCardGivesTheContactBack() {
        val card = ContactCard.decode(ContactCard(ama, amaKey, "Ama").encode())!!
        assertEquals(ama, card.key)
        assertEquals("Ama", card.petname)
    }

    @Test fun contactCardWithATypoGivesNull() {
        val text = ContactCard(ama, amaKey, "Ama").encode()
        // The first character after the prefix is swapped for a different letter, so decode must
        // catch a single-character change in the body.
        val i = "mivotro:1:".length
        assertNull(ContactCard.decode(text.substring(0, i) + (if (text[i] == 'a') 'b' else 'a') + text.substring(i + 1)))
    }

    @Test fun compactBeaconSharesATopicWhoseBitsAreInTheHighHalf() {
        val now = 10 * Beacon.EPOCH_MS
        // Searches for a topic whose interest bits in this epoch fall in the upper 32 bits, so the
        // test exercises that half of the compact form; first throws if none of the thousand names
        // qualifies.
        val topic = (1..1000).map { "topic$it" }.first { Beacon.interestBits(listOf(it), Beacon.epoch(now)) ushr 32 != 0L }
        val beacon = Beacon.parseAny(Beacon.encodeCompact(amaKey, listOf(topic), 0, now))
        assertTrue(Beacon.mayShare(beacon, listOf(topic), now))
    }
}
