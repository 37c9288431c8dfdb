package mivotro.shell

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.wifi.aware.WifiAwareManager
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import mivotro.core.crypto.SystemRng
import mivotro.core.rooms.Rooms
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
        openFromNotice()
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
        Ui.add(it, games.section())
        roomsSection(it)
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
        networkSection(col)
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

    // --- games ---

    companion object {
        /** The extra of a game notice: the id of the game to open. */
        const val GAME = "game"
    }

    val games by lazy { GameScreens(this) }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openFromNotice()
    }

    /** A tapped game notice opens its game once the tabs are up. */
    private fun openFromNotice() {
        if (::content.isInitialized) intent?.getStringExtra(GAME)?.let { games.open(it) }
    }

    // --- rooms ---

    /** Explore's rooms: the ones I joined, public ones heard nearby, and starting or joining one. */
    private fun roomsSection(col: LinearLayout) {
        val svc = MivotroService.instance ?: return
        Ui.add(col, Ui.section(this, getString(R.string.rooms_title)), top = 8)
        Ui.add(col, Ui.note(this, getString(R.string.rooms_header_sub)))
        for (j in svc.joinedRooms()) Ui.add(col, Ui.listRow(this, cleanName(j.room.name), clean(j.room.name, false),
            getString(if (j.room.isPublic) R.string.rooms_public_sub else R.string.rooms_private_sub)) { showRoom(j) })
        Ui.add(col, Ui.section(this, getString(R.string.rooms_heard_nearby)), top = 8)
        val nearby = svc.nearbyRooms()
        if (nearby.isEmpty()) Ui.add(col, Ui.note(this, getString(R.string.rooms_none_title)))
        for (r in nearby) Ui.add(col, Ui.listRow(this, cleanName(r.name), clean(r.name, false),
            resources.getQuantityString(R.plurals.rooms_messages, r.messages, r.messages),
            pill = Ui.pill(this, getString(R.string.rooms_go), Ui.GREEN_SOFT, Ui.GREEN)) { showRoom(svc.joinRoom(r.name, "")) })
        listOf(R.string.rooms_start, R.string.rooms_start_private, R.string.rooms_join).forEachIndexed { mode, label ->
            Ui.add(col, Ui.secondary(this, getString(label)) { roomForm(mode) })
        }
    }

    /** Starts a public (mode 0) or a private room (1) with a fresh code, or joins one by name and code (2). */
    private fun roomForm(mode: Int) {
        val title = listOf(R.string.rooms_start, R.string.rooms_start_private, R.string.rooms_join)[mode]
        val col = Ui.column(this, gap = 12, pad = 16)
        Ui.add(col, subBar(getString(title), ::backToExplore))
        Ui.add(col, Ui.label(this, getString(R.string.rooms_name)))
        val name = Ui.field(this, getString(R.string.rooms_name_hint))
        Ui.add(col, name)
        val code = Ui.field(this, getString(R.string.rooms_code_hint))
        val fresh = if (mode == 1) Rooms.newCode(SystemRng) else ""
        if (mode == 0) Ui.add(col, Ui.note(this, getString(R.string.rooms_public_sub)))
        if (mode > 0) Ui.add(col, Ui.label(this, getString(R.string.rooms_code)))
        if (mode == 1) Ui.add(col, Ui.mono(this, fresh, 18f))
        if (mode == 1) Ui.add(col, Ui.note(this, getString(R.string.rooms_code_note)))
        if (mode == 2) Ui.add(col, code)
        Ui.add(col, Ui.primary(this, getString(if (mode == 2) R.string.rooms_go else title)) {
            val c = if (mode == 2) code.text.toString() else fresh
            when {
                Rooms.normalize(name.text.toString()).isEmpty() -> name.error = getString(R.string.rooms_need_name)
                c.isNotBlank() && Rooms.normalizeCode(c).length < Rooms.MIN_CODE_CHARS ->
                    code.error = getString(R.string.rooms_code_too_short)
                else -> MivotroService.instance?.let { showRoom(it.joinRoom(name.text.toString().trim(), c)) }
            }
        }, top = 8)
        setBack(::backToExplore)
        setTab(scroll(col))
    }

    /** A room: its messages with nicknames, a field to write, my nickname, invite and leave. */
    private fun showRoom(joined: MivotroService.JoinedRoom) {
        val svc = MivotroService.instance ?: return
        var j = joined
        val room = j.room
        val col = Ui.column(this, gap = 12, pad = 16)
        Ui.add(col, subBar(clean(room.name, false), ::backToExplore))
        val count = Ui.note(this, "")
        Ui.add(col, count)
        Ui.add(col, Ui.tip(this, getString(if (room.isPublic) R.string.rooms_inside_tip else R.string.rooms_private_note)))
        val list = Ui.column(this, gap = 8, pad = 0)
        Ui.add(col, list)
        fun fill() {
            val messages = svc.roomMessages(room)
            count.text = resources.getQuantityString(R.plurals.rooms_messages, messages.size, messages.size)
            list.removeAllViews()
            if (messages.isEmpty()) Ui.add(list, Ui.note(this, getString(R.string.rooms_empty)))
            for (m in messages) Ui.add(list, Ui.card(this, pad = 12).also { card ->
                card.addView(Ui.label(this, clean(m.nick, false)))
                card.addView(Ui.body(this, clean(m.text, true)))
            })
        }
        fill()
        svc.roomListener = { topic -> if (topic == room.topic && col.isAttachedToWindow) fill() }
        val field = Ui.field(this, getString(R.string.chat_hint), 1, 4)
        val line = Ui.row(this, gap = 8)
        Ui.add(line, field)
        line.addView(Ui.primary(this, getString(R.string.send)) {
            if (svc.postToRoom(j, field.text.toString())) field.setText("")
        })
        Ui.add(col, line)
        Ui.add(col, Ui.label(this, getString(R.string.rooms_nick)), top = 8)
        val nick = Ui.field(this, getString(R.string.rooms_nick_hint)).apply { setText(j.nick) }
        Ui.add(col, nick)
        Ui.add(col, Ui.note(this, getString(R.string.rooms_nick_note)))
        Ui.add(col, Ui.secondary(this, getString(R.string.rooms_change_nick)) {
            j = svc.setRoomNick(room, nick.text.toString()); nick.setText(j.nick)
        })
        Ui.add(col, Ui.secondary(this, getString(R.string.rooms_invite)) {
            val name = clean(room.name, false)
            val text = if (room.isPublic) getString(R.string.rooms_invite_public, name)
                else getString(R.string.rooms_invite_private, name, room.code)
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
        }, top = 8)
        Ui.add(col, Ui.danger(this, getString(R.string.rooms_leave)) { svc.leaveRoom(room); backToExplore() })
        setBack(::backToExplore)
        setTab(scroll(col))
    }

    // --- radios ---

    /** Me's network: what keeps the radios off, the figures of the mesh here, and the phone test. */
    private fun networkSection(col: LinearLayout) {
        val svc = MivotroService.instance ?: return
        Ui.add(col, Ui.section(this, getString(R.string.network_title)), top = 16)
        Ui.add(col, Ui.note(this, getString(R.string.network_explain)))
        when (svc.radiosBlocked()) {
            R.string.radio_perm_title -> {
                Ui.add(col, Ui.warning(this, getString(R.string.radio_perm_title), getString(R.string.radio_perm_text)))
                Ui.add(col, Ui.primary(this, getString(R.string.radio_perm_do)) { requestPermissions(svc.radioPerms, 1) })
            }
            R.string.wifi_off_title -> Ui.add(col, Ui.warning(this, getString(R.string.wifi_off_title), getString(R.string.wifi_off_text)))
            R.string.loc_off_title -> {
                Ui.add(col, Ui.warning(this, getString(R.string.loc_off_title), getString(R.string.test_location_fix)))
                Ui.add(col, Ui.secondary(this, getString(R.string.loc_off_do)) { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) })
            }
        }
        val s = svc.call { ConnectionStats(it.sessionCount(), svc.contacts().size, it.sites().size, it.bundles.count) } ?: return
        listOf(R.string.stat_phones to s.sessions, R.string.stat_friends to s.friends, R.string.stat_pages to s.pages,
            R.string.stat_carried to s.carried).chunked(2).forEach { pair ->
            val row = Ui.row(this, gap = 8)
            for ((label, n) in pair) Ui.add(row, Ui.stat(this, getString(label), n.toString()))
            Ui.add(col, row)
        }
        Ui.add(col, Ui.secondary(this, getString(R.string.test_open)) { phoneTest() })
    }

    /** The phone test: this phone's radios, then the phones around it and the traffic with them. */
    private fun phoneTest() {
        val svc = MivotroService.instance ?: return
        val snap = svc.phoneTest() ?: return
        val col = Ui.column(this, gap = 12, pad = 16)
        val report = StringBuilder()
        fun check(title: Int, ok: Boolean, detail: String) {
            val row = Ui.row(this, gap = 12)
            row.addView(Ui.dot(this, if (ok) Ui.GREEN else Ui.DANGER, 12))
            val text = Ui.column(this, gap = 2, pad = 0)
            text.addView(Ui.label(this, getString(title)))
            if (detail.isNotEmpty()) text.addView(Ui.note(this, detail))
            Ui.add(row, text)
            Ui.add(col, Ui.card(this, pad = 12).also { it.addView(row) })
            report.append(if (ok) "✓ " else "✗ ").append(getString(title)).append(' ').append(detail).append('\n')
        }
        Ui.add(col, subBar(getString(R.string.test_title), ::backToYou))
        Ui.add(col, Ui.note(this, getString(R.string.test_steps)))
        Ui.add(col, Ui.section(this, getString(R.string.test_this_phone)), top = 8)
        val block = svc.radiosBlocked()
        check(R.string.test_perm, block != R.string.radio_perm_title, if (block == R.string.radio_perm_title) getString(R.string.test_perm_fix) else "")
        check(R.string.test_location, block != R.string.loc_off_title, if (block == R.string.loc_off_title) getString(R.string.test_location_fix) else "")
        val aware = getSystemService(WifiAwareManager::class.java)?.takeIf { packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE) }
        check(R.string.test_aware, aware?.isAvailable == true, when {
            aware == null -> getString(R.string.test_aware_none)
            !aware.isAvailable -> getString(R.string.test_aware_fix)
            else -> ""
        })
        Ui.add(col, Ui.section(this, getString(R.string.test_together)), top = 8)
        val seen = svc.phonesSeen()
        check(R.string.test_searching, snap.sessions > 0 || seen > 0, when {
            snap.sessions > 0 -> ""
            seen > 0 -> getString(R.string.test_searching_codes)
            else -> getString(R.string.test_searching_fix)
        })
        check(R.string.test_connected, snap.sessions > 0, if (snap.sessions == 0) getString(R.string.test_connected_fix)
            else (listOf(snap.sessions.toString()) + snap.others.map { clean(it.second, false) }).joinToString(" · "))
        check(R.string.test_friend, snap.friends.isNotEmpty(), if (snap.friends.isEmpty()) getString(R.string.test_friend_fix)
            else snap.friends.joinToString(", ") { clean(it, false) })
        val traffic = "↓ ${Formatter.formatShortFileSize(this, snap.inB)} · ${snap.framesIn}\n↑ ${Formatter.formatShortFileSize(this, snap.outB)}"
        Ui.add(col, Ui.stat(this, getString(R.string.test_traffic), traffic), top = 8)
        report.append(getString(R.string.test_traffic)).append(' ').append(traffic.replace('\n', ' '))
        Ui.add(col, Ui.secondary(this, getString(R.string.test_report)) {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(getString(R.string.test_title), report))
        })
        setBack(::backToYou)
        setTab(scroll(col))
    }
}
