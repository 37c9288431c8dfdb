/*
 * Integer codes for Entry.kind, from 1 to 15. Entry checks only that kind is at least zero, so it
 * does not restrict kind to these values.
 */
package mivotro.core.log

/** Entry kinds. */
object Kind {
    const val PROFILE = 1
    const val SITE = 2
    const val NAME_CLAIM = 3
    const val NAME_WITNESS = 4
    const val NAME_TRANSFER = 5
    const val NAME_RELEASE = 6
    const val ENDORSE = 7
    const val ALERT = 8
    const val ALERT_ENDORSE = 9
    const val MESSAGE = 10
    const val RELEASE = 11
    const val KEY_ROTATION = 12
    const val KEEP_OFFER = 13
    const val REVOKE = 14
    const val GUARDIAN_SHARD = 15
}
