package mivotro.core.emergency

import mivotro.core.id.Hash
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/** The payload of a `kind=2` bundle: endorses the alert bundle with the given id. */
class AlertEndorse(val alert: Hash) {
    // 32 fixed bytes.
    fun encode(): ByteArray = Writer().fixed(alert.bytes, 32).toByteArray()

    companion object {
        // Reports every decoding failure as WireException.
        fun decode(b: ByteArray): AlertEndorse = Reader(b).let { r ->
            try {
                // end() makes the body exactly 32 bytes; longer bodies are rejected.
                AlertEndorse(Hash(r.fixed(32))).also { r.end() }
            } catch (e: WireException) {
                // Rethrown unchanged so the handlers below never wrap it.
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: ${e.message}")
            }
        }
    }
}
