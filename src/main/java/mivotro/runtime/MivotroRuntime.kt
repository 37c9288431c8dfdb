package mivotro.runtime

/** Global connection point to the core; host is null as long as none is set. */
object MivotroRuntime {
    /**
     * Volatile, so a host set on one thread is visible to readers on other threads.
     */
    @Volatile
    var host: HostApi? = null
}
