package mivotro.core.power

/** Duty-cycle: the window is open for [windowMs] out of [periodMs]. */
data class DutyPolicy(val periodMs: Long, val windowMs: Long) {
    /** Radio duty fraction (window / period). */
    val fraction: Double get() = windowMs.toDouble() / periodMs
}
