/*
 * Compares byte arrays without stopping at the first differing byte.
 */
package mivotro.core.crypto

@JvmName("ctEqualsExt") fun ByteArray.ctEquals(other: ByteArray): Boolean = ctEquals(this, other)

/** Constant-time byte equality (lengths compared non-secretly). */
fun ctEquals(a: ByteArray, b: ByteArray): Boolean {
    if (a.size != b.size) return false
    var diff = 0
    // ORs every XOR into diff, so any mismatch leaves it nonzero.
    for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
    return diff == 0
}
