/*
 * Screen that collects alert text, an area and a severity from 1 to 4, and asks for confirmation
 * in a dialog. After confirmation it asks the runtime host to originate an alert built by
 * `AlertBoard.create` with the node's identity and clock. The `severity` field is shared state:
 * the chip click listeners set it, `paint` reads it to style the chips, and the send handler reads
 * it when building the alert.
 */
package mivotro.emergency

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import mivotro.core.emergency.AlertBoard
import mivotro.runtime.MivotroRuntime
import mivotro.runtime.Ui

/**
 * Sending a community alert. Every alert is signed with this device's identity.
 */
class AlertActivity : Activity() {

    /**
     * Holds 1..4, which is the chip index plus one, so the default of 3 preselects the third chip.
     */
    private var severity = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.column(this, pad = 12, topPad = 28)
        Ui.add(root, Ui.link(this, "‹ ${getString(R.string.back)}") { finish() }, top = 0)

        Ui.add(root, Ui.title(this, getString(R.string.alert_title), Ui.DANGER), top = 8)
        Ui.add(root, Ui.body(this, getString(R.string.alert_explain)), top = 8)

        Ui.add(root, Ui.label(this, getString(R.string.label_what)), top = 20)
        val what = Ui.field(this, getString(R.string.hint_alert), lines = 3)
        Ui.add(root, what, top = 6)

        Ui.add(root, Ui.label(this, getString(R.string.label_where)), top = 16)
        val where = Ui.field(this, getString(R.string.hint_area))
        Ui.add(root, where, top = 6)

        Ui.add(root, Ui.label(this, getString(R.string.label_severity)), top = 16)
        val chips = ArrayList<TextView>()
        val labels = listOf(R.string.sev1, R.string.sev2, R.string.sev3, R.string.sev4)
        for (row in 0 until 2) {
            val line = Ui.row(this, gap = 8)
            for (col in 0 until 2) {
                // Maps the 2×2 grid onto indices 0..3 in reading order. For example, row 1, col 0
                // gives i = 2, which is severity 3.
                val i = row * 2 + col
                val chip = TextView(this).apply {
                    setText(labels[i]); textSize = 15f; gravity = Gravity.CENTER
                    minHeight = Ui.dp(this@AlertActivity, 48)
                    // The listener uses `chips` only when clicked, and by then all four chips have
                    // been added. Repainting every chip leaves exactly one looking selected.
                    setOnClickListener { severity = i + 1; paint(chips) }
                }
                chips += chip
                Ui.add(line, chip)
            }
            Ui.add(root, line, top = 8)
        }
        // Shows the default selection before any tap.
        paint(chips)

        // Together with `isFillViewport`, this weighted spacer takes up the spare height and
        // pushes the note and the button to the bottom on short content.
        root.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))
        Ui.add(root, Ui.note(this, getString(R.string.alert_signed_note)), top = 24)

        val result = Ui.note(this, "").apply { gravity = Gravity.CENTER }
        Ui.add(root, Ui.danger(this, getString(R.string.alert_send_now)) {
            val alertText = what.text.toString().trim()
            // Only the alert text is required. An empty area is still sent.
            if (alertText.isEmpty()) { what.error = getString(R.string.alert_need_text); return@danger }
            AlertDialog.Builder(this)
                .setMessage(R.string.confirm_alert)
                .setPositiveButton(R.string.alert_send_now) { _, _ ->
                    val sent = MivotroRuntime.host?.call { n ->
                        n.originate(
                            AlertBoard.create(
                                id = n.identity,
                                now = n.now(),
                                severity = severity.coerceIn(1, 4),
                                area = where.text.toString().take(64),
                                text = alertText.take(1024),
                            )
                        )
                    } ?: false
                    result.setText(if (sent) R.string.alert_sent else R.string.alert_failed)
                    // The fields are cleared only on success, so a failed send can be retried
                    // without retyping.
                    if (sent) { what.setText(""); where.setText("") }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }, top = 10)
        Ui.add(root, result, top = 10)

        // Every screen keeps working as text grows.
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(root) }
        Ui.fitSystemBars(scroll)
        setContentView(scroll)
    }

    /** Selecting by shape and weight, not just hue — colour is not the only cue. */
    private fun paint(chips: ArrayList<TextView>) {
        chips.forEachIndexed { i, chip ->
            val on = i + 1 == severity
            // The selected chip differs in its fill, its stroke colour and its bold text, so the
            // selection can be seen by more than colour alone.
            chip.background = Ui.pressable(
                this, Ui.rounded(
                    this,
                    fill = if (on) Ui.DANGER_SOFT else Ui.WHITE,
                    radiusDp = 12,
                    stroke = if (on) Ui.DANGER else Ui.LINE,
                    strokeDp = 1.5f,
                ),
            )
            chip.setTextColor(if (on) Ui.DANGER_INK else Ui.BODY)
            chip.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
        }
    }
}
