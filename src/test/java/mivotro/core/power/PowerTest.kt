/*
 * Checks the duty cycle chosen from battery level, charging and emergency state, and whether
 * listening is on at a given time under that policy.
 */
package mivotro.core.power

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PowerTest {
    @Test fun lowBatteryListensRarely() {
        val p = DutyCycle.policy(0.10, charging = false, emergencyActive = false)
        assertEquals(DutyPolicy(120_000, 6_000), p)
        // 240,000 is two whole 120,000 cycles, so 1,000 ms in falls inside the 6,000 window and
        // 60,000 ms in falls outside it.
        assertTrue(DutyCycle.isOn(p, 240_000 + 1_000))
        assertFalse(DutyCycle.isOn(p, 240_000 + 60_000))
    }

    @Test fun emergencyListensLongerButNotOnAnEmptyBattery() {
        val p = DutyCycle.policy(0.10, charging = false, emergencyActive = true)
        assertEquals(DutyPolicy(60_000, 20_000), p)
        assertTrue(DutyCycle.isOn(p, 15_000))
        val empty = DutyCycle.policy(0.01, charging = false, emergencyActive = true)
        // At 1% battery, even an emergency leaves listening off at time 0.
        assertFalse(DutyCycle.isOn(empty, 0))
    }
}
