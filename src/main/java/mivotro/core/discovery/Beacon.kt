package mivotro.core.discovery

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.ctEquals
import mivotro.core.id.PubKey
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * Discovery beacon that lets two contacts recognise each other.
 *
 *  - The DISCOVERY KEY is shared by the two contacts.
 *  - The PRESENCE value is a keyed hash of the discovery key and a
 *    15-minute epoch, so it changes every epoch.
 */
object Beacon {
  /** 15-minute rotation epoch. */
  const val EPOCH_MS = 15 * 60 * 1000L

  /** Flag bits. */
  const val FLAG_EMERGENCY = 1
  const val FLAG_HAS_UPDATE = 1 shl 1
  const val FLAG_KEEPER_SPACE = 1 shl 2

  /**
   * floorDiv rounds toward negative infinity, so nowMs = -1 gives epoch -1, not 0. With EPOCH_MS =
   * 900000, nowMs = 1800000 gives epoch 2.
   */
  fun epoch(nowMs: Long): Long = Math.floorDiv(nowMs, EPOCH_MS)

  /** Presence value for a discovery key in an epoch. */
  fun presence(discoveryKey: ByteArray, epoch: Long): ByteArray =
    Blake3.keyed(
      discoveryKey,
      arrayOf("presence".toByteArray(), longBytes(epoch)),
      8
    )

  /**
   * The public interest digest: each topic sets two bits of the 64-bit
   * interest field, derived from a public hash of the topic name and the
   * epoch. It shows only a 2-bit footprint per topic, which rotates with
   * the epoch.
   */
  fun interestBits(topics: Collection<String>, epoch: Long): Long {
    var bits = 0L
    for (topic in topics) {
      val h = Blake3.hash(
        arrayOf("topic".toByteArray(), topic.toByteArray(), longBytes(epoch)),
        2
      )
      // "and 63" maps each hash byte, including negative ones, to a bit index 0..63. If both bytes
      // map to the same index, the topic sets only one bit.
      bits = bits or (1L shl (h[0].toInt() and 63)) or (1L shl (h[1].toInt() and 63))
    }
    return bits
  }

  // version(1) || presence(8) || interests(8) || flags(1)  = 18 bytes.
  const val SIZE = 1 + 8 + 8 + 1

  // version(1) || presence(6) || interests(4) || flags(1)  = 12 bytes.
  const val COMPACT_SIZE = 1 + 6 + 4 + 1

  fun encode(discoveryKey: ByteArray, topics: Collection<String>, flags: Int, nowMs: Long): ByteArray {
    val ep = epoch(nowMs)
    return Writer(SIZE)
      .u8(1)
      .fixed(presence(discoveryKey, ep), 8)
      .fixed(longBytes(interestBits(topics, ep)), 8)
      .u8(flags)
      .toByteArray()
  }

  class Parsed(val presence: ByteArray, val interests: Long, val flags: Int)

  /** Parse a full beacon datagram; throws [WireException] on malformed input. */
  fun parse(b: ByteArray): Parsed {
    val r = Reader(b)
    return try {
      if (r.u8() != 1) throw WireException("beacon version")
      val presence = r.fixed(8)
      // Big-endian decode that matches longBytes. "and 0xff" stops sign extension of negative
      // bytes.
      val interests = r.fixed(8).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }
      val parsed = Parsed(presence, interests, r.u8())
      r.end()
      parsed
    } catch (e: WireException) {
      throw e
    } catch (e: IllegalArgumentException) {
      throw WireException("invalid: " + e.message)
    } catch (e: IndexOutOfBoundsException) {
      throw WireException("invalid: " + e.message)
    }
  }

  /**
   * Compact form: version(1) || presence(6 bytes, truncated) ||
   * interests(4 bytes, the 64-bit digest folded to 32) || flags(1) = 12 bytes.
   */
  fun encodeCompact(discoveryKey: ByteArray, topics: Collection<String>, flags: Int, nowMs: Long): ByteArray {
    val ep = epoch(nowMs)
    val folded = interestBits(topics, ep)
    // Folds 64 bits to 32 by xoring the high half into the low half. A bit set at both k and k+32
    // becomes 0.
    val i32 = (folded xor (folded ushr 32)).toInt()
    // Version 2 marks the compact form. parseAny picks this form by the 12-byte length and then
    // checks this byte.
    val w = Writer(COMPACT_SIZE)
      .u8(2)
      .fixed(presence(discoveryKey, ep).copyOf(6), 6)
    // Writes i32 big-endian, most significant byte first, to match the fold in parseAny.
    for (k in 0 until 4) w.u8((i32 ushr (24 - k * 8)) and 0xff)
    return w.u8(flags).toByteArray()
  }

  /** Parse either form: 12-byte input as compact, anything else as full.
   *  A compact beacon's interests widen to a Long with zeros above the 32
   *  folded bits. Throws [WireException] on malformed input. */
  fun parseAny(b: ByteArray): Parsed = when (b.size) {
    // Only a 12-byte input is read as compact. Any other length goes to parse, which requires
    // version 1 and exactly 18 bytes.
    COMPACT_SIZE -> {
      val r = Reader(b)
      try {
        if (r.u8() != 2) throw WireException("beacon version")
        val presence = r.fixed(6)
        val interests = r.fixed(4).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }
        val parsed = Parsed(presence, interests, r.u8())
        r.end()
        parsed
      } catch (e: WireException) {
        throw e
      } catch (e: IllegalArgumentException) {
        throw WireException("invalid: " + e.message)
      } catch (e: IndexOutOfBoundsException) {
        throw WireException("invalid: " + e.message)
      }
    }
    else -> parse(b)
  }

  /**
   * Which of our contacts does this beacon probably come from? Returns
   * the first contact key whose presence matches for the current or an
   * adjacent epoch (a beacon near an epoch boundary may carry the
   * neighbouring value), or null.
   */
  fun recognise(beacon: Parsed, contacts: Map<PubKey, ByteArray>, nowMs: Long): PubKey? {
    val ep = epoch(nowMs)
    for ((key, dkey) in contacts) {
      // Checks epochs ep-1, ep and ep+1, which costs three hashes per contact.
      for (off in -1..1) {
        val expected = presence(dkey, ep + off).copyOf(beacon.presence.size)
        if (expected.ctEquals(beacon.presence)) return key
      }
    }
    return null
  }

  /**
   * Could this beacon plausibly carry ANY of [topics]? True when at least
   * one topic's two bits are all set in the beacon's interest field for the
   * current epoch. Like a bloom filter, it may give false positives.
   */
  fun mayShare(beacon: Parsed, topics: Collection<String>, nowMs: Long): Boolean {
    val ep = epoch(nowMs)
    // No topics means no match.
    if (topics.isEmpty()) return false
    for (topic in topics) {
      // A compact beacon (6-byte presence) carries the digest folded to 32 bits, so the mask is
      // folded the same way.
      val mask = interestBits(listOf(topic), ep).let { if (beacon.presence.size == 6) (it xor (it ushr 32)) and 0xFFFFFFFFL else it }
      if (beacon.interests and mask == mask) return true
    }
    return false
  }

  private fun longBytes(v: Long): ByteArray {
    val out = ByteArray(8)
    // i = 0 takes the top byte, so v = 1 encodes as seven zero bytes followed by 0x01.
    for (i in 0..7) out[i] = (v ushr (56 - 8 * i)).toByte()
    return out
  }
}
