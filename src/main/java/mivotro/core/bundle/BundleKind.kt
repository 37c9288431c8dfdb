package mivotro.core.bundle

/**
 * The kinds of payload a bundle can carry, by varint tag.
 */
object BundleKind {
    /** An alert. */
    const val ALERT = 1
    /** An endorsement of an alert. */
    const val ALERT_ENDORSE = 2
    /** A message toward the destination. */
    const val MESSAGE = 3
    /** A carried payload. */
    const val CARRY = 4
    /** A drop. */
    const val DROP = 5
    /** A room descriptor. */
    const val ROOM = 6
    /** An event. */
    const val EVENT = 7
    /** A reaction. */
    const val REACTION = 8
}
