package mivotro.core.games

/**
 * Ludo for two players, four tokens each, moved by one rolled die.
 *
 * Every token counts steps from its own entrance: 0..50 are on the shared loop and 51..55 are
 * its home column. Any square on the shared loop (0..50) is therefore reachable from both
 * sides, which is all collision needs.
 */
class Ludo {
    /** pos[player][token]: YARD before entry, 0..50 on the loop, 51..55 home column, HOME done. */
    val pos = Array(2) { IntArray(4) { YARD } }
    var turn = 0
        private set
    var dice = 0
        private set
    var rolls = 0
        private set
    var sixes = 0
        private set
    var winner = -1
        private set
    val over get() = winner != -1

    fun movable(): List<Int> = if (dice == 0 || over) emptyList()
        else (0..3).filter { canMove(turn, it, dice) }

    private fun canMove(p: Int, t: Int, d: Int): Boolean {
        val at = pos[p][t]
        // A yard token enters only on a six. Elsewhere the roll may reach HOME exactly but not
        // pass it, so a token at 53 can move only 1..3.
        return if (at == YARD) d == 6 else at != HOME && at + d <= HOME
    }

    /**
     * Roll for the side to move. The turn passes on a third six, or when no token can move
     * on anything but a six.
     */
    fun rolled(d: Int): Boolean {
        if (over || dice != 0 || d !in 1..6) return false
        rolls++
        if (d == 6 && ++sixes == 3) { next(); return true }
        dice = d
        // If a six leaves nothing to move, dice is cleared and the turn stays, so the same side
        // rolls again with its sixes count kept.
        if (movable().isEmpty()) if (d == 6) dice = 0 else next()
        return true
    }

    fun move(t: Int): Boolean {
        if (t !in movable()) return false
        val p = turn
        pos[p][t] = if (pos[p][t] == YARD) 0 else pos[p][t] + dice
        if (pos[p][t] <= 50) {
            val sq = square(p, pos[p][t])
            if (sq !in SAFE) for (k in 0..3) {
                val there = pos[1 - p][k]
                // Compare shared squares, not steps. Player 1's step 30 is square (30 + 26) % 52 =
                // 4, the same as player 0's step 4.
                if (there in 0..50 && square(1 - p, there) == sq) pos[1 - p][k] = YARD
            }
        }
        if (pos[p].all { it == HOME }) { winner = p; dice = 0; return true }
        // A six earns another roll. Only next() resets sixes, so a third six in a row passes the
        // turn.
        if (dice == 6) dice = 0 else next()
        return true
    }

    private fun next() { turn = 1 - turn; dice = 0; sixes = 0 }

    companion object {
        const val YARD = -1
        const val HOME = 56
        val SAFE = setOf(0, 8, 13, 21, 26, 34, 39, 47)
        /** Relative step 0..50 to a shared-loop square number (0..51). */
        fun square(p: Int, rel: Int) = (rel + p * 26) % 52
    }
}
