package mivotro.core.wire

/**
 * Run [block] over a [Reader] spanning all of [bytes], then verify the whole
 * buffer was consumed. Throws [WireException] on any decode violation —
 * including `IllegalArgumentException` and `IndexOutOfBoundsException` raised
 * inside [block], which are folded into the same reject path.
 */
@Throws(WireException::class)
inline fun <T> decode(bytes: ByteArray, block: Reader.() -> T): T {
    val r = Reader(bytes)
    try {
        val out = r.block()
        // Runs only after block succeeds, so a value is never returned while trailing bytes
        // remain.
        r.end()
        return out
    } catch (e: WireException) {
        throw e
    } catch (e: IllegalArgumentException) {
        // require() failures inside block arrive here and leave as WireException.
        throw WireException("invalid: ${e.message}")
    } catch (e: IndexOutOfBoundsException) {
        throw WireException("invalid: ${e.message}")
    }
}
