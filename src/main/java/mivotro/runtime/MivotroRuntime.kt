package mivotro.runtime

/** Globale Verbindungsstelle zum Kern; host ist null, solange keiner gesetzt ist. */
object MivotroRuntime {
    /**
     * Volatile, so a host set on one thread is visible to readers on other threads.
     */
    @Volatile
    var host: HostApi? = null
}
