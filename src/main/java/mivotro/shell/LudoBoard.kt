/*
 * Draws a two-seat Ludo board on a square 15x15 grid and turns taps on movable tokens into picks.
 * onDraw paints the fixed board, then uses the game view's positions to place each token through
 * where, and it marks the legal ones. Each draw refills hits, which is the only list onTouchEvent
 * searches, and the chosen token index goes to onPick.
 */
package mivotro.shell

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

import mivotro.core.games.Games
import mivotro.core.games.Ludo

/**
 * Ludo board: a 15x15 grid, two players with four tokens each.
 */
class LudoBoard(ctx: Context, private val g: MivotroService.GameView, private val onPick: (Int) -> Unit) : View(ctx) {
    /**
     * TRACK has 52 (row, col) entries; index 0 is (6,1) and index 26 is (8,14), the two cells
     * painted as start squares.
     */
    companion object {
        // (row,col) cells in race order for seat 0 (red); seat 1 starts at cell 26.
        val TRACK: List<Pair<Int, Int>> = buildList {   // 52 cells
            for (i in 1..5) add(6 to i); for (i in 5 downTo 0) add(i to 6); add(0 to 7)
            for (i in 0..5) add(i to 8); for (i in 9..14) add(6 to i); add(7 to 14)
            for (i in 14 downTo 9) add(8 to i); for (i in 9..14) add(i to 8); add(14 to 7)
            for (i in 14 downTo 9) add(i to 6); for (i in 5 downTo 0) add(8 to i); add(7 to 0); add(6 to 0)
        }
        /**
         * Yard cells for tokens 0..3: seat 0 uses the top-left corner and seat 1 the bottom-right
         * corner.
         */
        private val YARD0 = listOf(1 to 1, 1 to 4, 4 to 1, 4 to 4)
        private val YARD1 = listOf(10 to 10, 10 to 13, 13 to 10, 13 to 13)
    }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val colors = intArrayOf(Color.rgb(205, 64, 52), Color.rgb(46, 104, 184))
    private val soft = intArrayOf(Color.rgb(248, 214, 208), Color.rgb(210, 226, 248))
    // tappable tokens from the last draw: (token, cx, cy)
    private val hits = ArrayList<Triple<Int, Float, Float>>()

    init { contentDescription = ctx.getString(R.string.game_ludo) }
    override fun onMeasure(w: Int, h: Int) {
        val s = MeasureSpec.getSize(w)
        setMeasuredDimension(s, s)
    }

    private fun center(cell: Float, rc: Pair<Int, Int>) = Pair((rc.second + 0.5f) * cell, (rc.first + 0.5f) * cell)

    override fun onDraw(c: Canvas) {
        val cell = width / 15f
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // yards (6x6 corners)
        fillBox(c, cell, 0, 0, 6, soft[0]); fillBox(c, cell, 9, 9, 6, soft[1])
        fillBox(c, cell, 0, 9, 6, Color.rgb(240, 236, 226)); fillBox(c, cell, 9, 0, 6, Color.rgb(240, 236, 226))
        fillBox(c, cell, 6, 6, 3, Color.rgb(255, 229, 138))     // home pocket
        // home lanes
        for (i in 1..5) { cellFill(c, cell, 7, i, soft[0]); cellFill(c, cell, 7, 14 - i, soft[1]) }
        // start cells
        cellFill(c, cell, TRACK[0].first, TRACK[0].second, colors[0])
        cellFill(c, cell, TRACK[26].first, TRACK[26].second, colors[1])
        // grid lines
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f; paint.color = Color.rgb(185, 175, 155)
        for (p in TRACK) c.drawRect(p.second * cell, p.first * cell, (p.second + 1) * cell, (p.first + 1) * cell, paint)
        // Outlines the home lanes, where r is the column: row 7, columns 1..5 and 9..13.
        for (i in 1..5) for (r in listOf(i, 14 - i)) c.drawRect(r * cell, 7 * cell, (r + 1) * cell, 8 * cell, paint)
        paint.style = Paint.Style.FILL; paint.color = Color.rgb(185, 175, 155)
        // Safe squares get a dot, except 0 and 26, which are already filled as start cells.
        Ludo.SAFE.forEach { s -> if (s == 0 || s == 26) return@forEach
            val (cx, cy) = center(cell, TRACK[s]); c.drawCircle(cx, cy, cell * 0.14f, paint) }

        // tokens
        hits.clear()
        // Without positions no tokens are drawn and hits stays empty, so taps do nothing.
        val pos = g.pos ?: return
        // Tokens count as legal only on our turn, with a rolled die, while the game is playing.
        val legal = if (g.myTurn && g.dice != 0 && g.state == Games.State.PLAYING) g.legal else emptyList()
        val seen = HashMap<Pair<Int, Int>, Int>()   // stack offsets per cell
        for (p in 0..1) for (t in 0..3) {
            val at = pos[p][t]
            val cellPos = where(p, t, at)
            // n is this token's zero-based place among the tokens already drawn in this cell,
            // counting both seats.
            val n = seen.merge(cellPos, 1) { a, b -> a + b }!! - 1
            val (cx, cy) = center(cell, cellPos)
            // tokens off the yard are shifted back by half a step so a stack stays centred
            val ox = cx + (n % 2) * cell * 0.22f - (if (at == Ludo.YARD) 0 else 1) * 0.11f * cell
            val oy = cy + (n / 2) * cell * 0.22f - 0.11f * cell * (if (at == Ludo.YARD) 0 else 1)
            val r = (if (at == Ludo.YARD) 0.40f else 0.32f) * cell
            // The halo is drawn first so a 0.12-cell ring shows around the token, and its centre
            // becomes a tap target.
            if (p == g.me && t in legal) {   // your movable tokens get a halo
                paint.color = Color.rgb(255, 196, 0); c.drawCircle(ox, oy, r + cell * 0.12f, paint)
                hits.add(Triple(t, ox, oy))
            }
            // Fills in the seat colour, outlines in white, then restores FILL for the next token's
            // halo.
            paint.color = colors[p]; c.drawCircle(ox, oy, r, paint); paint.color = Color.WHITE
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; c.drawCircle(ox, oy, r, paint)
            paint.style = Paint.Style.FILL
        }
    }

    private fun fillBox(c: Canvas, cell: Float, r: Int, col: Int, sz: Int, color: Int) {
        paint.color = color; c.drawRect(col * cell, r * cell, (col + sz) * cell, (r + sz) * cell, paint)
    }

    private fun cellFill(c: Canvas, cell: Float, r: Int, col: Int, color: Int) {
        paint.style = Paint.Style.FILL; paint.color = color
        c.drawRect(col * cell, r * cell, (col + 1) * cell, (r + 1) * cell, paint)
    }

    // -1 is the yard, 0..50 the shared track, 51..55 the home lane, beyond that home
    private fun where(p: Int, t: Int, at: Int): Pair<Int, Int> = when {
        at == Ludo.YARD -> if (p == 0) YARD0[t] else YARD1[t]
        at <= 50 -> TRACK[Ludo.square(p, at)]
        // Lane steps run along row 7 toward the centre: at 51, seat 0 is in column 1 and seat 1 in
        // column 13, then one column per step.
        at < Ludo.HOME -> if (p == 0) (7 to (at - 50)) else (7 to (14 - (at - 50)))
        else -> (7 to 7)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Claims the gesture only when a token is tappable; returning false on DOWN means no UP
        // arrives.
        if (e.action == MotionEvent.ACTION_DOWN) return hits.isNotEmpty()
        if (e.action != MotionEvent.ACTION_UP) return false
        val cell = width / 15f
        // Nearest tappable token, picked if the touch is within one cell of it
        val near = hits.minByOrNull { (it.second - e.x) * (it.second - e.x) + (it.third - e.y) * (it.third - e.y) }
            ?: return false
        // Squared distances avoid a square root: with cell 40, a tap 30 px away (900 ≤ 1600)
        // picks; 50 px away does not, yet the event is still consumed.
        if ((near.second - e.x) * (near.second - e.x) + (near.third - e.y) * (near.third - e.y) <= cell * cell) {
            performClick(); onPick(near.first)
        }
        return true
    }

    /**
     * On a pick, performClick runs any click listener and accessibility click handling before
     * onPick.
     */
    override fun performClick(): Boolean = super.performClick()
}
