package mivotro.shell

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import mivotro.core.emergency.AlertBoard
import mivotro.core.id.PubKey
import mivotro.emergency.AlertActivity
import mivotro.runtime.Ui

/**
 * The start: starts the service, asks a name on the first run, then shows the four tabs. The
 * screens are created once with this activity as their host and shown with [setTab].
 */
class MainActivity : Activity() {

    private lateinit var content: FrameLayout
    private val tabViews = ArrayList<TextView>()
    private var back: (() -> Unit)? = null
    private val prefs: SharedPreferences by lazy { getSharedPreferences("mivotro", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startForegroundService(Intent(this, MivotroService::class.java))
        if (prefs.getString("name", null).isNullOrEmpty()) askName() else showTabs()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val b = back
        if (b != null) b() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    // --- first run ----------------------------------------------------------

    private fun askName() {
        val col = Ui.column(this, gap = 12, pad = 24, topPad = 48)
        Ui.add(col, Ui.title(this, getString(R.string.onb_name_title)))
        Ui.add(col, Ui.body(this, getString(R.string.onb_name_sub)))
        val field = Ui.field(this, getString(R.string.name_hint))
        Ui.add(col, field, top = 8)
        Ui.add(col, Ui.primary(this, getString(R.string.onb_go)) {
            val name = Ui.cleanText(field.text.toString(), false).trim().take(64)
            if (name.isEmpty()) { field.error = getString(R.string.onb_name_title); return@primary }
            prefs.edit().putString("name", name).apply()
            MivotroService.instance?.setName(name)
            showTabs()
        }, top = 16)
        setContentView(scroll(col).also(Ui::fitSystemBars))
    }

    // --- tabs ---------------------------------------------------------------

    private fun showTabs() {
        MivotroService.instance?.setName(prefs.getString("name", null).orEmpty())
        content = FrameLayout(this)
        val bar = Ui.row(this, gap = 0)
        bar.setBackgroundColor(Ui.SURFACE)
        tabViews.clear()
        listOf(R.string.tab_feed, R.string.tab_explore, R.string.tab_chats, R.string.tab_me).forEachIndexed { i, label ->
            val t = TextView(this).apply {
                setText(label); gravity = Gravity.CENTER; textSize = 14f
                minHeight = Ui.dp(this@MainActivity, 56)
                setOnClickListener { showTab(i) }
            }
            tabViews += t
            Ui.add(bar, t)
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
        root.addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        Ui.fitSystemBars(root)
        setContentView(root)
        showTab(0)
    }

    private fun showTab(i: Int) {
        tabViews.forEachIndexed { j, t ->
            t.setTextColor(if (j == i) Ui.GREEN else Ui.MUTED)
            t.setTypeface(null, if (j == i) Typeface.BOLD else Typeface.NORMAL)
        }
        back = if (i == 0) null else ({ showTab(0) })
        setTab(scroll(when (i) {
            0 -> feedRoot()
            1 -> exploreRoot()
            2 -> chatsRoot()
            else -> meRoot()
        }))
    }

    private fun page(title: Int): LinearLayout =
        Ui.column(this, gap = 12, pad = 16, topPad = 16).also { Ui.add(it, Ui.title(this, getString(title))) }

    private fun feedRoot(): View = page(R.string.tab_feed).also {
        Ui.add(it, Ui.empty(this, getString(R.string.feed_empty_title), getString(R.string.feed_empty_sub), View(this)))
    }

    private fun exploreRoot(): View = page(R.string.explore_title).also {
        Ui.add(it, Ui.note(this, getString(R.string.explore_empty)))
        alertsNearby(it)
    }

    private fun chatsRoot(): View = page(R.string.chats_title).also {
        Ui.add(it, Ui.empty(this, getString(R.string.chats_empty_title), getString(R.string.chats_empty), View(this)))
    }

    private fun meRoot(): View = page(R.string.tab_me).also { col ->
        Ui.add(col, Ui.heading(this, prefs.getString("name", null).orEmpty()))
        Ui.add(col, Ui.label(this, getString(R.string.me_my_code)), top = 8)
        val key = MivotroService.instance?.call { it.me.encode() } ?: ""
        Ui.add(col, Ui.mono(this, key, 13f))
        Ui.add(col, Ui.danger(this, getString(R.string.alert_title)) {
            startActivity(Intent(this, AlertActivity::class.java))
        }, top = 16)
        radioLine(col)
    }

    // --- what the screens call on their host ----------------------------------

    fun setTab(v: View) {
        content.removeAllViews()
        content.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    fun scroll(v: View): View = ScrollView(this).apply { isFillViewport = true; addView(v) }

    fun setBack(onBack: () -> Unit) { back = onBack }

    fun subBar(title: String, onBack: () -> Unit): View = Ui.row(this, gap = 8).also { bar ->
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.addView(roundIcon(R.drawable.ic_back, null, onBack))
        bar.addView(Ui.heading(this, title))
    }

    fun backToFeed() = showTab(0)
    fun backToExplore() = showTab(1)
    fun backToYou() = showTab(3)

    /** Text from other phones, made safe to show. */
    fun clean(s: String, multiline: Boolean): String = Ui.cleanText(s, multiline)

    /** A name reduced to letters, digits, spaces and '-', for initials and faces. */
    fun cleanName(s: String): String = clean(s, false).filter { it.isLetterOrDigit() || it == ' ' || it == '-' }.trim()

    fun icon(res: Int, tint: Int, sizeDp: Int): View = ImageView(this).apply {
        setImageResource(res); setColorFilter(tint)
        layoutParams = LinearLayout.LayoutParams(Ui.dp(this@MainActivity, sizeDp), Ui.dp(this@MainActivity, sizeDp))
    }

    /** A round icon button: a frame whose child 0 is the icon; [bg] null leaves it unfilled. */
    fun roundIcon(icon: Int, bg: Int?, onClick: () -> Unit): View = FrameLayout(this).apply {
        val size = Ui.dp(this@MainActivity, 44)
        layoutParams = LinearLayout.LayoutParams(size, size)
        background = Ui.pressable(this@MainActivity, GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(bg ?: 0)
        })
        addView(ImageView(this@MainActivity).apply { setImageResource(icon) },
            FrameLayout.LayoutParams(size / 2, size / 2, Gravity.CENTER))
        setOnClickListener { onClick() }
    }

    fun iconButton(icon: Int, text: String, primary: Boolean, onClick: () -> Unit): View =
        (if (primary) Ui.primary(this, text, onClick) else Ui.secondary(this, text, onClick)).apply {
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            compoundDrawablePadding = Ui.dp(this@MainActivity, 8)
        }

    // --- alerts nearby ---

    /** Alerts near you: each one's severity, place, text and confirmations; the list refills when one arrives. */
    private fun alertsNearby(col: LinearLayout) {
        val svc = MivotroService.instance ?: return
        Ui.add(col, Ui.heading(this, getString(R.string.alerts_near_you)), top = 8)
        val list = Ui.column(this, gap = 8, pad = 0)
        Ui.add(col, list)
        fun fill() {
            list.removeAllViews()
            val alerts = svc.alerts()
            if (alerts.isEmpty()) Ui.add(list, Ui.note(this, getString(R.string.no_alerts)))
            val me = svc.call { it.me }
            for (v in alerts) Ui.add(list, alertCard(svc, v, me))
        }
        fill()
        svc.alertListener = ::fill
    }

    private fun alertCard(svc: MivotroService, v: AlertBoard.View, me: PubKey): View = Ui.card(this, radius = 12, pad = 12).also { card ->
        val top = Ui.row(this, gap = 8)
        top.addView(Ui.pill(this, svc.severityName(v.alert.severity), Ui.DANGER_SOFT, Ui.DANGER_INK))
        Ui.add(top, Ui.label(this, clean(v.alert.area, false)))
        Ui.add(card, top)
        Ui.add(card, Ui.body(this, clean(v.alert.text, true)), top = 6)
        val confirmed = v.status == AlertBoard.Status.VERIFIED
        val count = v.endorsers.size.takeIf { it > 0 }?.let { resources.getQuantityString(R.plurals.alert_endorsers, it, it) }
        val status = listOfNotNull(getString(if (confirmed) R.string.alert_confirmed else R.string.alert_unconfirmed), count)
        Ui.add(card, Ui.note(this, status.joinToString(" · "), if (confirmed) Ui.GREEN else Ui.MUTED), top = 6)
        if (v.bundle.author != me && me !in v.endorsers) Ui.add(card, Ui.secondary(this, getString(R.string.endorse_alert)) {
            AlertDialog.Builder(this).setMessage(R.string.endorse_confirm)
                .setPositiveButton(R.string.endorse_alert) { _, _ -> svc.endorseAlert(v.bundle) }
                .setNegativeButton(android.R.string.cancel, null).show()
        }, top = 8)
    }

    /** On the Me tab: the USB radio bridging alerts, when one is. */
    private fun radioLine(col: LinearLayout) {
        val name = MivotroService.instance?.radioName() ?: return
        val row = Ui.row(this, gap = 8)
        Ui.add(row, Ui.label(this, clean(name, false)))
        row.addView(Ui.pill(this, getString(R.string.pass_active), Ui.GREEN_SOFT, Ui.GREEN))
        Ui.add(col, row, top = 8)
    }
}
