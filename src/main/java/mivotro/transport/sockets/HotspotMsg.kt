/*
 * Encodes and decodes the hotspot rendezvous messages, each a tag byte followed by fixed or
 * length-prefixed fields. encode builds the wire form from a message object, and decode checks the
 * tag, exact length and every field range, returning null for anything that does not fit. A read
 * past the end of a short array is caught and also becomes null.
 */
package mivotro.transport.sockets

import java.net.Inet4Address
import java.net.InetAddress

/**
 * The hotspot rendezvous messages.
 *
 * Wire:
 *   1 ASK
 *   2 OFFER sec[1] ssidLen[1] ssid passLen[1] pass
 *   3 JOINED me[4] host[4]
 *   4 READY port[2]
 *   5 NO
 */
sealed class HotspotMsg {

    object Ask : HotspotMsg()
    class Offer(val ssid: String, val pass: String, val security: Int) : HotspotMsg()
    class Joined(val mine: Inet4Address, val host: Inet4Address) : HotspotMsg()
    class Ready(val port: Int) : HotspotMsg()
    object No : HotspotMsg()

    fun encode(): ByteArray = when (this) {
        is Ask -> byteArrayOf(ASK)

        is Offer -> {
            val ssidB = ssid.toByteArray(Charsets.UTF_8)
            val passB = pass.toByteArray(Charsets.UTF_8)
            // Each length takes one byte; an SSID "ab" with an 8-character passphrase gives 2,
            // sec, 2, 'a', 'b', 8 and then the passphrase, 14 bytes in all.
            byteArrayOf(OFFER, security.toByte(), ssidB.size.toByte()) + ssidB +
                byteArrayOf(passB.size.toByte()) + passB
        }

        is Joined -> byteArrayOf(JOINED) + mine.address + host.address

        is Ready -> byteArrayOf(READY, (port shr 8).toByte(), port.toByte())

        is No -> byteArrayOf(NO)
    }

    companion object {
        private const val ASK: Byte = 1
        private const val OFFER: Byte = 2
        private const val JOINED: Byte = 3
        private const val READY: Byte = 4
        private const val NO: Byte = 5

        /** Strict UTF-8 → null: malformed bytes never become a mangled string. */
        private fun strictUtf8(b: ByteArray, off: Int, len: Int): String? = try {
            // A fresh decoder set to REPORT throws on bad input instead of inserting replacement
            // characters.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(b, off, len)).toString()
        } catch (e: java.nio.charset.CharacterCodingException) {
            null
        }

        /** SSID 1..32 octets of strict UTF-8, passphrase 8..63 printable ASCII,
         *  security 1..3, exact length; anything else decodes to null. */
        fun decode(b: ByteArray): HotspotMsg? = try {
            // An empty array has no first byte and decodes to null.
            when (b.firstOrNull()) {
                ASK -> if (b.size == 1) Ask else null
                NO -> if (b.size == 1) No else null

                OFFER -> {
                    // The byte is read signed, but only 1..3 pass the check.
                    val sec = b[1].toInt()
                    val ssidLen = b[2].toInt() and 0xFF
                    // Read before any length check; if the array is too short the read throws and
                    // is caught below.
                    val passLen = b[3 + ssidLen].toInt() and 0xFF
                    // The exact size rules out trailing bytes: ssidLen 2 with passLen 8 requires
                    // 14 bytes.
                    if (sec in 1..3 && ssidLen in 1..32 &&
                        passLen in 8..63 && b.size == 3 + ssidLen + 1 + passLen
                    ) {
                        // The passphrase is printable ASCII only.
                        if (((3 + ssidLen + 1) until b.size).all { b[it] in 0x20..0x7E }) {
                            val ssid = strictUtf8(b, 3, ssidLen)
                            val pass = String(b, 3 + ssidLen + 1, passLen, Charsets.US_ASCII)
                            // A malformed SSID makes the whole message null.
                            ssid?.let { Offer(it, pass, sec) }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }

                JOINED -> if (b.size == 9) {
                    // Four bytes always give an Inet4Address, so the cast holds.
                    val mine = InetAddress.getByAddress(b.copyOfRange(1, 5)) as Inet4Address
                    val host = InetAddress.getByAddress(b.copyOfRange(5, 9)) as Inet4Address
                    // Both addresses must be in 192.168/16, share a /24 and differ.
                    if (HotspotGuard.samePair(mine, host)) Joined(mine, host) else null
                } else null

                READY -> if (b.size == 3) {
                    val port = ((b[1].toInt() and 0xFF) shl 8) or (b[2].toInt() and 0xFF)
                    // Ports below 1024, including 0, are rejected.
                    if (port in 1024..65535) Ready(port) else null
                } else null

                else -> null
            }
        } catch (e: IndexOutOfBoundsException) {
            null   // ranged reads past a short array are a malformed message, not a crash
        }
    }
}
