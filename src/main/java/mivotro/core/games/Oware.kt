package mivotro.core.games

/**
 * Oware: two rows of six pits, four seeds in each, capturing by landing on exactly two or three.
 *
 * Sowing skips only the pit it started from, however long the sow. A capture runs back from the
 * last pit sown, along the opponent's row only, and is void if it would take all their seeds.
 *
 * Player 0 owns pits 0..5 and banks in [store][0].
 */
class Oware {
    val pits = IntArray(12) { 4 }
    val store = IntArray(2)
    var turn = 0
        private set
    var moves = 0
        private set
    var winner = -1
        private set
    val over get() = winner != -1

    private fun base(p: Int) = p * 6
    private fun sideCount(p: Int) = (0..5).sumOf { pits[base(p) + it] }

    fun legal(): List<Int> {
        if (over) return emptyList()
        val own = (0..5).filter { pits[base(turn) + it] > 0 }
        // When their side is empty, only moves that reach it are allowed.
        if (sideCount(1 - turn) > 0) return own
        return own.filter { gives(base(turn) + it) }
    }

    /** Would sowing from this pit drop a seed on the opponent's side (or more)? */
    private fun gives(abs: Int) = abs % 6 + pits[abs] >= 6

    fun play(rel: Int): Boolean {
        if (rel !in legal()) return false
        val p = turn
        val home = base(p)
        val src = home + rel
        var seeds = pits[src]
        pits[src] = 0
        var cur = src
        while (seeds > 0) {
            cur = (cur + 1) % 12
            // With 12 or more seeds the sow laps the board. For example, 12 seeds from pit 0 fill
            // 1..11, skip 0, and end in pit 1.
            if (cur == src) continue      // the pit you left never takes a seed
            pits[cur]++; seeds--
        }
        // Reap: back along the row the seeds ran out on.
        val enemy = 1 - p
        val taken = ArrayList<Int>()
        var c = cur
        while (c / 6 == enemy && (pits[c] == 2 || pits[c] == 3)) {
            taken.add(c)
            // Stop at -1. In Kotlin -1 / 6 is 0, so the row test alone would let player 0's row
            // run off the array.
            if (--c < 0) break
        }
        var reaped = 0
        for (i in taken) reaped += pits[i]
        // sideCount still includes the taken pits, so a capture equal to all of their seeds is
        // void and nothing is removed.
        if (reaped > 0 && reaped < sideCount(enemy)) {
            for (i in taken) pits[i] = 0
            store[p] += reaped
        }
        moves++
        turn = enemy
        settle()
        return true
    }

    private fun settle() {
        // More than 24 of the 48 seeds cannot be overtaken. Winner 2 means a draw.
        if (store[0] > 24) { winner = 0; return }
        if (store[1] > 24) { winner = 1; return }
        if (store[0] == 24 && store[1] == 24) { winner = 2; return }
        if (legal().isNotEmpty() && moves < MAX_MOVES) return
        // Terminal: each side banks whatever is left on its own side.
        for (p in 0..1) {
            store[p] += sideCount(p)
            for (i in 0..5) pits[base(p) + i] = 0
        }
        winner = when { store[0] > store[1] -> 0; store[1] > store[0] -> 1; else -> 2 }
    }

    /** After this many moves the game ends and each side banks the seeds left on its own side. */
    companion object {
        const val MAX_MOVES = 400
    }
}
