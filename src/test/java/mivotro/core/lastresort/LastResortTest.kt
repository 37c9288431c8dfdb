/*
 * Round-trips payloads through two offline channels. One is an acoustic modem that turns bytes
 * into float audio samples and back. The other is a QR sequence that splits bytes into text frames
 * for a Collector to reassemble.
 */
package mivotro.core.lastresort

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class LastResortTest {
    @Test fun modemGivesThePayloadBack() {
        val payload = "hi, it's Ama".toByteArray()
        // Some silence before and after, as a microphone would hear it.
        val audio = FloatArray(1_000) + AcousticModem.modulate(payload) + FloatArray(1_000)
        assertArrayEquals(payload, AcousticModem.demodulate(audio))
    }

    @Test fun modemRefusesAPayloadOverItsLimit() {
        // One byte over MAX_PAYLOAD makes modulate throw IllegalArgumentException instead of
        // producing audio.
        assertThrows(IllegalArgumentException::class.java) { AcousticModem.modulate(ByteArray(AcousticModem.MAX_PAYLOAD + 1)) }
    }

    @Test fun qrFramesInAnyOrderGiveThePayloadBack() {
        val payload = ByteArray(1_000) { it.toByte() }
        val frames = QrSequence.encode(payload).reversed()
        val c = QrSequence.Collector()
        // Frames are fed in reverse; add returns null until the last missing frame arrives, then
        // returns the whole payload.
        frames.dropLast(1).forEach { assertNull(c.add(it)) }
        assertArrayEquals(payload, c.add(frames.last()))
    }

    @Test fun qrDamagedFrameIsRefused() {
        val frames = QrSequence.encode(ByteArray(300) { 7 })
        val c = QrSequence.Collector()
        // One character of the middle frame misread, still valid base32.
        val bad = frames[1].dropLast(1) + (if (frames[1].last() == 'a') 'b' else 'a')
        // With the middle frame damaged, even the third add returns null, so the damaged frame
        // keeps the payload from being returned.
        assertNull(c.add(frames[0])); assertNull(c.add(bad)); assertNull(c.add(frames[2]))
    }
}
