package mivotro.shell

import mivotro.core.id.PubKey
import mivotro.core.recovery.RecoveryCodes

/**
 * The first 9 characters of an account's recovery fingerprint.
 */
object RecoveryFingerprint {
    /**
     * This is the leading 9 characters of RecoveryCodes.fingerprint.
     */
    fun of(k: PubKey) = RecoveryCodes.fingerprint(k).take(9)
}
