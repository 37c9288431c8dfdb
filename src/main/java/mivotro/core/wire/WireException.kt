package mivotro.core.wire

/** Thrown for any malformed, truncated, or oversized input. */
class WireException(msg: String) : Exception(msg)
