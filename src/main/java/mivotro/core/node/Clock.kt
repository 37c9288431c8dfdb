package mivotro.core.node

/** Source of the current time. */
fun interface Clock {
    /**
     * Being a fun interface, a lambda can supply the time, so tests can fix it.
     */
    fun now(): Long
}
