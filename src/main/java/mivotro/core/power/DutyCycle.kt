package mivotro.core.power

/**
 * Maps battery state to a duty policy and answers “should I be listening now?”.
 *
 * The schedule is derived from the **local** clock.
 *
 * Adaptive: as the battery drops, the duty drops and the period lengthens; when
 * charging — it is "always on". [GUARD_MS] widens the window at the boundary so
 * that slightly-different device clocks still overlap.
 */
object DutyCycle {

    /** Clock-skew guard: the window is extended on each side by this amount. */
    const val GUARD_MS: Long = 2_000L

    /**
     * Choose a duty policy.
     * @param batteryFraction charge level [0.0, 1.0]
     * @param charging is the device on external power
     * @param emergencyActive an emergency is active — listen longer
     */
    fun policy(batteryFraction: Double, charging: Boolean, emergencyActive: Boolean): DutyPolicy {
        if (charging) return DutyPolicy(60_000L, 60_000L)
        // At 2% or below, an emergency still gets no listening.
        if (emergencyActive && batteryFraction > 0.02) {
            return DutyPolicy(periodMs = 60_000L, windowMs = 20_000L)
        }
        return when {
            batteryFraction > 0.50 -> DutyPolicy(60_000L, 12_000L)
            batteryFraction > 0.20 -> DutyPolicy(60_000L, 6_000L)
            batteryFraction > 0.05 -> DutyPolicy(120_000L, 6_000L)
            batteryFraction > 0.02 -> DutyPolicy(300_000L, 6_000L)
            else -> DutyPolicy(300_000L, 0L)  // critical: never on
        }
    }

    /** Should I be listening at [localTimeMs]? (By the local clock.) */
    fun isOn(p: DutyPolicy, localTimeMs: Long): Boolean {
        if (p.windowMs >= p.periodMs) return true   // always on
        // Without this check, the guard would still open about 4 s around each boundary.
        if (p.windowMs == 0L) return false          // never on
        // floorMod keeps phase in [0, periodMs) for negative times; periodMs must be positive.
        val phase = Math.floorMod(localTimeMs, p.periodMs)
        // The open window wraps across the period boundary, so the guard widens both ends. For
        // example, with a 60_000/12_000 policy this is on when phase < 14_000 or phase > 58_000.
        return phase < p.windowMs + GUARD_MS || phase > p.periodMs - GUARD_MS
    }
}
