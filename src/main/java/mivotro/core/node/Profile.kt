package mivotro.core.node

import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/** A user's profile: display name and a 32-byte public key. */
class Profile(val displayName: String, val xPub: ByteArray) {
    /**
     * The layout is a display name capped at 64 by the writer, then exactly 32 key bytes. decode
     * reads the same order.
     */
    fun encode(): ByteArray = Writer().string(displayName, 64).fixed(xPub, 32).toByteArray()
    companion object {
        @Throws(WireException::class)
        fun decode(b: ByteArray): Profile {
            val r = Reader(b)
            // Malformed input is reported as a WireException rather than
            // as a raw runtime exception.
            try {
                // end() runs before returning, so the whole input is checked and not just a
                // prefix.
                val p = Profile(r.string(64), r.fixed(32)); r.end(); return p
            } catch (e: WireException) {
                // Rethrown as is, so its message is not wrapped twice.
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
        }
    }
}
