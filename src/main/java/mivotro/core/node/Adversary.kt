package mivotro.core.node

/**
 * Hostile behaviour settings for a node.
 */
class Adversary(
    /** Whether this node acts as a fake keeper. */
    val fakeKeeper: Boolean = false
)
