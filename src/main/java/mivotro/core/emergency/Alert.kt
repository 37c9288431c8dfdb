package mivotro.core.emergency

import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/** The payload of a `kind=1` alert bundle. */
class Alert(val severity: Int, val area: String, val text: String) {
    // A severity outside 1..4 from a local caller is a programming error.
    init { require(severity in 1..4) }

    // Fixed field order; the string caps bound the encoded size.
    fun encode(): ByteArray =
        Writer().u8(severity).string(area, 64).string(text, 1024).toByteArray()

    companion object {
        // Decoding untrusted wire input reports every failure as WireException. A severity outside 1..4
        // is rejected here explicitly rather than reaching require().
        fun decode(b: ByteArray): Alert {
            // Field reads must mirror the order in encode(); any change there needs the same
            // change here.
            val r = Reader(b)
            try {
                val severity = r.u8()
                if (severity !in 1..4) throw WireException("severity")
                // end() runs after all fields are read, so trailing bytes after the text reject
                // the whole payload.
                return Alert(severity, r.string(64), r.string(1024)).also { r.end() }
            } catch (e: WireException) {
                // Rethrown unchanged so the handlers below never wrap a WireException.
                throw e
            } catch (e: IllegalArgumentException) {
                // Covers require() failures raised while reading or constructing.
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
        }
    }
}
