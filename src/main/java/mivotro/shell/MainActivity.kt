package mivotro.shell

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.Formatter
import android.text.InputType
import android.net.wifi.aware.WifiAwareManager
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import mivotro.core.crypto.SystemRng
import mivotro.core.rooms.Rooms
import android.widget.Toast
import android.widget.VideoView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import mivotro.core.chat.ChatEngine
import mivotro.core.events.Events
import mivotro.core.id.PubKey
import mivotro.core.discovery.ContactCard
import mivotro.core.naming.NameRegistry
import mivotro.core.emergency.AlertBoard
import mivotro.core.recovery.IdentityBackup
import mivotro.core.recovery.PaperBackup
import mivotro.core.recovery.RecoveryCodes
import mivotro.core.site.Hustle
import mivotro.core.transfer.Transfers
import mivotro.builder.BuilderActivity
import mivotro.emergency.AlertActivity
import mivotro.runtime.PhoneBrowser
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
    private var tab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startForegroundService(Intent(this, MivotroService::class.java))
        if (prefs.getString("name", null).isNullOrEmpty()) askName() else showTabs()
        openFromNotice()
        openLink(intent)
        passLink(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val b = back
        if (b != null) b() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openFromNotice()
        openLink(intent)
        passLink(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        val ok = resultCode == RESULT_OK
        when (requestCode) {
            17 -> drops.onPhoto(uri?.takeIf { ok })
            21 -> drops.onVideo(uri?.takeIf { ok })
            22 -> drops.onPhoto(CaptureProvider.PHOTO_URI.takeIf { ok })
            23 -> drops.onVideo(CaptureProvider.VIDEO_URI.takeIf { ok })
            in 41..43 -> chatConv?.let { if (resultCode == RESULT_OK && uri != null) chatAttach(it, uri, requestCode) }
            44 -> chatConv?.let { if (ok) chatAttach(it, CaptureProvider.VIDEO_URI, 42) }
            SCAN_FRIEND -> data?.getStringExtra(QrScanActivity.TEXT)?.let { if (!addCode(it)) toastText(getString(R.string.not_a_contact_card)) }
            SCAN_PASS -> data?.getStringExtra(QrScanActivity.TEXT)?.let(passScreens::add)
            RESTORE_FILE -> if (resultCode == RESULT_OK && uri != null) restoreFile(uri)
            RESTORE_GUARDIANS -> if (resultCode == RESULT_OK) { restartRestored(); askName() } else startForegroundService(Intent(this, MivotroService::class.java))
            HELP_SCAN -> data?.getStringExtra(QrScanActivity.TEXT)?.let(::helpAnswer)
            18 -> events.onGateScan(data?.getStringExtra(QrScanActivity.TEXT))
            29 -> coverPicked(uri.takeIf { resultCode == RESULT_OK })
            31 -> if (ok && uri != null) coverPicked(uri, Rooms.MAX_PICTURE) { roomPicked?.invoke(it) }
            PICK_FILES -> if (resultCode == RESULT_OK && data != null) shareFiles(data)
        }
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
            if (android.os.Build.VERSION.SDK_INT >= 33) AlertDialog.Builder(this).setTitle(R.string.onb_perm_notify).setMessage(R.string.onb_perm_notify_sub)
                .setPositiveButton(android.R.string.ok) { _, _ -> requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2) }.show()
        }, top = 16)
        Ui.add(col, Ui.link(this, getString(R.string.already_have_world), ::restoreChoice), top = 8)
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
        tab = i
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

    private fun feedRoot(): View = page(R.string.tab_feed).also(::feed)

    private fun exploreRoot(): View = page(R.string.explore_title).also {
        Ui.add(it, Ui.note(this, getString(R.string.explore_empty)))
        Ui.add(it, events.section())
        Ui.add(it, games.section())
        roomsSection(it)
        nearbyPeople(it)
        Ui.add(it, Ui.secondary(this, getString(R.string.nearby_open_address)) { openPage() })
        alertsNearby(it)
    }

    private fun chatsRoot(): View = page(R.string.chats_title).also {
        chatList(it)
    }

    private fun meRoot(): View = page(R.string.tab_me).also { col ->
        Ui.add(col, Ui.heading(this, prefs.getString("name", null).orEmpty()))
        meFriends(col)
        passScreens.section(col)
        Ui.add(col, Ui.secondary(this, getString(R.string.safe_title), ::safety), top = 16)
        shareCard(col)
        Ui.add(col, Ui.secondary(this, getString(R.string.me_my_page)) { startActivity(Intent(this, BuilderActivity::class.java)) }, top = 16)
        Ui.add(col, Ui.listRow(this, getString(R.string.me_badges), getString(R.string.me_badges), getString(R.string.me_badges_sub)) { badgesPage() }, top = 16)
        Ui.add(col, Ui.danger(this, getString(R.string.alert_title)) {
            startActivity(Intent(this, AlertActivity::class.java))
        }, top = 16)
        radioLine(col)
        Ui.add(col, Switch(this).apply {
            setText(R.string.read_receipts); isChecked = MivotroService.instance?.readReceipts != false
            setOnCheckedChangeListener { _, on -> MivotroService.instance?.readReceipts = on }
        }, top = 16)
        Ui.add(col, Ui.note(this, getString(R.string.read_receipts_sub)))
        networkSection(col)
    }

    // --- what the screens call on their host ----------------------------------

    fun setTab(v: View) {
        MivotroService.instance?.openConv = null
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

    /** A round icon button: a frame whose child 0 is the icon and child 1 the word its content description
     *  gives, fitted to the button over the faded placeholder icon; [bg] null leaves it unfilled. */
    fun roundIcon(icon: Int, bg: Int?, onClick: () -> Unit): View = object : FrameLayout(this) {
        override fun setContentDescription(d: CharSequence?) {
            super.setContentDescription(d)
            (getChildAt(1) as? TextView)?.text = d; getChildAt(0)?.alpha = if (d.isNullOrEmpty()) 1f else 0.3f
        }
    }.apply {
        val size = Ui.dp(this@MainActivity, 44)
        layoutParams = LinearLayout.LayoutParams(size, size)
        background = Ui.pressable(this@MainActivity, GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(bg ?: 0)
        })
        addView(ImageView(this@MainActivity).apply { setImageResource(icon) },
            FrameLayout.LayoutParams(size / 2, size / 2, Gravity.CENTER))
        addView(Ui.label(this@MainActivity, "").apply {
            gravity = Gravity.CENTER; maxLines = 2
            setAutoSizeTextTypeUniformWithConfiguration(7, 12, 1, TypedValue.COMPLEX_UNIT_SP)
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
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
        /** The extra of an offer notice: open the share page. */
        const val SHARE = "share"
        /** The extra of a chat notice: the conversation to open. */
        const val CHAT = "chat"
    }

    val games by lazy { GameScreens(this) }

    /** A tapped game, offer or chat notice opens its screen once the tabs are up. */
    private fun openFromNotice() {
        if (::content.isInitialized) intent?.getStringExtra(GAME)?.let { games.open(it) }
        if (::content.isInitialized && intent?.getBooleanExtra(SHARE, false) == true) share()
        if (::content.isInitialized) intent?.getStringExtra(CHAT)?.let(::openChat)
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

    /** Where a room picture picked in the gallery (result 31) goes: the room on screen. */
    private var roomPicked: ((ByteArray?) -> Unit)? = null

    /** A room: its messages with nicknames and pictures, a field to write, a picture to send, my nickname, invite and leave. */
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
                m.picture?.let { card.addView(picture(it, 160, 8)) }
            })
        }
        fill()
        svc.roomListener = { topic -> if (topic == room.topic && col.isAttachedToWindow) fill() }
        val field = Ui.field(this, getString(R.string.chat_hint), 1, 4)
        val line = Ui.row(this, gap = 8)
        Ui.add(line, field)
        var pic: ByteArray? = null
        val picLine = Ui.note(this, "")
        line.addView(Ui.primary(this, getString(R.string.send)) {
            if (svc.postToRoom(j, field.text.toString(), pic)) { field.setText(""); pic = null; picLine.text = "" }
        })
        Ui.add(col, line)
        Ui.add(col, picLine)
        Ui.add(col, Ui.secondary(this, getString(R.string.rooms_set_picture)) { pickPicture(31) })
        roomPicked = { p -> if (p == null) AlertDialog.Builder(this).setMessage(R.string.rooms_picture_failed).show()
            else { pic = p; picLine.text = getString(R.string.rooms_picture_line) } }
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

    // --- chat ---

    private var chatConv: String? = null  // the conversation a picked attachment goes to
    private var replyWith: ((ChatEngine.Msg) -> Unit)? = null  // what a bubble's Reply does on the open chat

    /** True while [v] is part of what the window shows. */
    private fun onScreen(v: View) = v.rootView === window.decorView

    /** The Chats tab: each conversation with its last message and unread count, and a new group. */
    private fun chatList(col: LinearLayout) {
        val svc = MivotroService.instance
        val chats = svc?.chats() ?: emptyList()
        if (chats.isEmpty()) Ui.add(col, Ui.empty(this, getString(R.string.chats_empty_title), getString(R.string.chats_empty), View(this)))
        for (c in chats) {
            val unread = if (c.unread > 0) Ui.pill(this, c.unread.toString(), Ui.ACCENT, Ui.ON_ACCENT) else null
            Ui.add(col, Ui.listRow(this, cleanName(c.title), clean(c.title, false), preview(c.messages.lastOrNull()), pill = unread) {
                openChat(c.conv)
            })
        }
        Ui.add(col, iconButton(R.drawable.ic_plus, getString(R.string.group_new), false) { newGroup() }, top = 8)
        svc?.chatListener = { if (onScreen(col)) showTab(2) }
    }

    private fun preview(m: ChatEngine.Msg?): String = when {
        m == null -> ""
        m.body.isNotEmpty() -> Hustle.parseOrder(m.body)?.let { getString(R.string.chat_preview_order, it.ref) } ?: clean(m.body, false)
        m.viewOnce -> getString(R.string.once_title)
        else -> getString(when (m.media?.kind) {
            ChatEngine.MediaRef.VOICE -> R.string.chat_preview_voice
            ChatEngine.MediaRef.VIDEO -> R.string.chat_preview_video
            else -> R.string.chat_preview_photo
        })
    }

    /** Opens the direct conversation with [k]. */
    fun messagePerson(k: PubKey) { MivotroService.instance?.openDirect(k)?.let(::openChat) }

    /** The chat screen: the conversation's messages, then the field, send and attachments. */
    fun openChat(conv: String) {
        val svc = MivotroService.instance ?: return
        val first = svc.conversation(conv) ?: return showTab(2)
        val me = svc.call { it.me }
        chatConv = conv
        replyWith = null
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
        val head = Ui.column(this, gap = 8, pad = 16, padV = 8)
        val list = Ui.column(this, gap = 8, pad = 16, padV = 8)
        val scroller = ScrollView(this).apply { addView(list) }
        page.addView(head)
        page.addView(scroller, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        if (first.group?.active != false) page.addView(composer(conv))
        fun draw() {
            val c = svc.conversation(conv) ?: return
            head.removeAllViews()
            Ui.add(head, subBar(clean(c.title, false)) { showTab(2) })
            ChatEngine.peerOf(conv)?.takeIf(svc::isContact)?.let { Ui.add(head, callButton(it)) }
            c.group?.let { groupHead(head, conv, it, me) }
            Ui.add(head, Ui.row(this, 8).also { row ->
                row.addView(icon(R.drawable.ic_timer, Ui.MUTED, 20).apply { contentDescription = getString(R.string.vanish_title) })
                Ui.add(row, Ui.chips(this, listOf(R.string.vanish_off, R.string.vanish_1h, R.string.vanish_24h, R.string.vanish_7d)
                    .map(::getString), ChatEngine.TIMERS.indexOf(c.timerMs)) { svc.setChatTimer(conv, ChatEngine.TIMERS[it]) })
            })
            list.removeAllViews()
            if (c.messages.isEmpty()) Ui.add(list, Ui.tip(this, getString(R.string.chat_first_message)))
            for (m in c.messages) Ui.add(list, bubble(conv, m, m.from == me, c.group != null, c.messages.find { it.id == m.replyTo }))
            scroller.post { scroller.fullScroll(View.FOCUS_DOWN) }
            if (c.unread > 0) svc.markChatRead(conv)
        }
        draw()
        svc.chatListener = { if (onScreen(page)) draw() }
        setBack { showTab(2) }
        setTab(page)
        svc.openConv = conv
    }

    private fun groupHead(head: LinearLayout, conv: String, g: ChatEngine.Group, me: PubKey) {
        val svc = MivotroService.instance ?: return
        val names = g.members.map { k ->
            (if (k == me) getString(R.string.you) else clean(svc.nameFor(k), false)) +
                (if (k == g.admin) " (" + getString(R.string.group_admin) + ")" else "")
        }
        Ui.add(head, Ui.note(this, resources.getQuantityString(R.plurals.group_count, g.members.size, g.members.size) +
            ": " + names.joinToString(", ")))
        if (!g.active) {
            Ui.add(head, Ui.note(this, getString(if (me in g.members) R.string.group_left else R.string.group_not_member)))
            Ui.add(head, Ui.note(this, getString(R.string.group_cannot_send)))
            return
        }
        val row = Ui.row(this, 8)
        if (g.admin == me) Ui.add(row, Ui.secondary(this, getString(R.string.group_members)) { groupMembers(conv, g, me) })
        if (g.admin == me) Ui.add(row, Ui.secondary(this, getString(R.string.group_rename)) {
            val field = Ui.field(this, getString(R.string.group_name_hint)).apply { setText(clean(g.name, false)) }
            AlertDialog.Builder(this).setTitle(R.string.group_rename).setView(field)
                .setPositiveButton(R.string.done) { _, _ -> svc.renameGroup(conv, Ui.cleanText(field.text.toString(), false)) }
                .setNegativeButton(R.string.cancel, null).show()
        })
        Ui.add(row, Ui.secondary(this, getString(R.string.group_leave)) {
            AlertDialog.Builder(this).setMessage(R.string.group_leave_confirm)
                .setPositiveButton(R.string.group_leave) { _, _ -> svc.leaveGroup(conv); openChat(conv) }
                .setNegativeButton(R.string.cancel, null).show()
        })
        Ui.add(head, row)
    }

    private fun bubble(conv: String, m: ChatEngine.Msg, mine: Boolean, group: Boolean, quoted: ChatEngine.Msg?): View {
        val card = Ui.card(this, bg = if (mine) Ui.GREEN_SOFT else Ui.SURFACE, radius = 14, pad = 10)
        card.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { gravity = if (mine) Gravity.END else Gravity.START }
        if (group && !mine) card.addView(Ui.label(this, clean(MivotroService.instance?.nameFor(m.from).orEmpty(), false)))
        quoted?.let { card.addView(Ui.note(this, preview(it).take(80))) }
        replyWith?.let { r -> card.setOnLongClickListener {
            AlertDialog.Builder(this).setItems(arrayOf(getString(R.string.reply))) { _, _ -> r(m) }.show(); true
        } }
        val media = m.media
        val f = ChatMedia.file(this, m)
        val px = Ui.dp(this, 240)
        when {
            m.viewOnce && mine -> card.addView(Ui.note(this, getString(R.string.once_sent)))
            m.viewOnce && (m.opened || media == null) -> card.addView(Ui.note(this, getString(R.string.once_opened)))
            media == null -> {}
            !ChatMedia.has(this, m) -> card.addView(Ui.note(this, getString(when (media.kind) {
                ChatEngine.MediaRef.VOICE -> R.string.chat_voice_loading
                ChatEngine.MediaRef.VIDEO -> R.string.chat_video_loading
                else -> R.string.chat_photo_loading
            })))
            m.viewOnce -> card.addView(Ui.link(this, getString(R.string.once_tap)) { viewOnce(conv, m) })
            media.kind == ChatEngine.MediaRef.VOICE -> {
                val key = m.from.hex() + m.id
                fun label() = getString(R.string.chat_voice_note) + " · " +
                    getString(if (ChatMedia.Player.playing == key) R.string.chat_pause else R.string.chat_play)
                val play = Ui.link(this, label()) {}
                play.setOnClickListener { ChatMedia.Player.toggle(f, key) { play.text = label() }; play.text = label() }
                card.addView(play)
            }
            else -> {
                val img = ImageView(this).apply { adjustViewBounds = true; maxWidth = px; maxHeight = px }
                card.addView(img)
                // Decoded off the main thread, as the feed does.
                Thread {
                    val bmp = if (media.kind == ChatEngine.MediaRef.VIDEO) ChatMedia.videoFrame(f, px) else ChatMedia.thumbnail(f, px)
                    img.post { img.setImageBitmap(bmp) }
                }.start()
                if (media.kind == ChatEngine.MediaRef.VIDEO) {
                    img.setOnClickListener { playVideo(f) { openChat(conv) } }
                    card.addView(Ui.link(this, getString(R.string.chat_play)) { playVideo(f) { openChat(conv) } })
                }
            }
        }
        val order = !mine && passScreens.orderCard(card, conv, m.body)
        if (m.body.isNotEmpty() && !order) card.addView(Ui.body(this, clean(m.body, true)))
        val foot = Ui.row(this, 8)
        foot.addView(Ui.note(this, DateFormat.getTimeFormat(this).format(Date(m.sentAt)) +
            if (m.ttlMs > 0) " · " + getString(R.string.vanish_mark) else ""))
        if (mine) foot.addView(Ui.note(this, getString(when (m.status) {
            ChatEngine.Status.SENDING -> R.string.status_sending
            ChatEngine.Status.QUEUED -> R.string.status_queued
            ChatEngine.Status.DELIVERED -> R.string.status_delivered
            ChatEngine.Status.READ -> R.string.status_read
            ChatEngine.Status.FAILED -> R.string.status_failed
        })))
        card.addView(foot)
        return card
    }

    /** Shows a peer's view-once photo this one time; its file goes as soon as it is on screen. */
    private fun viewOnce(conv: String, m: ChatEngine.Msg) {
        val svc = MivotroService.instance ?: return
        val f = ChatMedia.file(this, m)
        val bmp = ChatMedia.thumbnail(f, Ui.dp(this, 1200))
        if (!svc.openViewOnce(conv, m.id)) return openChat(conv)
        f.delete()
        val col = page(R.string.once_title)
        Ui.add(col, Ui.note(this, getString(R.string.once_warning)))
        Ui.add(col, ImageView(this).apply { adjustViewBounds = true; setImageBitmap(bmp) })
        Ui.add(col, Ui.primary(this, getString(R.string.once_close)) { openChat(conv) })
        setBack { openChat(conv) }
        setTab(scroll(col))
    }

    // --- drops ----------------------------------------------------------------

    val drops by lazy { DropScreens(this) }

    /** The Feed: the strip of who posted, then the cards; drops arriving rebuild it while it shows. */
    private fun feed(col: LinearLayout) {
        // The service comes up after this activity starts: build the feed again once it is there.
        if (MivotroService.instance == null) col.postDelayed({ if (col.isAttachedToWindow) backToFeed() }, 250)
        Ui.add(col, drops.strip { if (col.isAttachedToWindow) backToFeed() })
        drops.posts(col)
    }

    /** The person's picture; none are kept yet. */
    fun faceOf(k: PubKey): Bitmap? = null

    /** A video's first frame filling [px] high, its length, and a play button. */
    fun videoTile(f: File, durationMs: Long, px: Int, onPlay: () -> Unit): View = FrameLayout(this).apply {
        setBackgroundColor(Color.BLACK)
        val frame = ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        addView(frame, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        Thread { val b = ChatMedia.videoFrame(f, px); frame.post { frame.setImageBitmap(b) } }.start()
        addView(roundIcon(R.drawable.ic_play, Ui.ACCENT, onPlay).apply { contentDescription = getString(R.string.chat_play) },
            FrameLayout.LayoutParams(Ui.dp(this@MainActivity, 56), Ui.dp(this@MainActivity, 56), Gravity.CENTER))
        val s = durationMs / 1000
        addView(Ui.pill(this@MainActivity, "${s / 60}:${(s % 60).toString().padStart(2, '0')}", Ui.INK, Ui.WHITE),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM).apply { setMargins(0, 0, px / 30, px / 30) })
        setOnClickListener { onPlay() }
    }

    /** Plays the video full screen; Back or its end calls [onDone]. */
    fun playVideo(f: File, onDone: () -> Unit) {
        val v = VideoView(this)
        v.setVideoPath(f.path)
        v.setOnCompletionListener { onDone() }
        v.setOnErrorListener { _, _, _ -> Toast.makeText(this, R.string.video_cannot_play, Toast.LENGTH_SHORT).show(); onDone(); true }
        setBack { v.stopPlayback(); onDone() }
        setTab(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
        v.start()
    }

    /** The field and send, an attachment menu and a hold-to-record voice note. */
    private fun composer(conv: String): View {
        val box = Ui.column(this, gap = 8, pad = 16, padV = 8)
        val tools = Ui.row(this, 8)
        tools.addView(iconButton(R.drawable.ic_plus, getString(R.string.chat_more), false) {
            AlertDialog.Builder(this).setItems(arrayOf(getString(R.string.chat_attach_photo),
                getString(R.string.chat_attach_video_pick), getString(R.string.chat_attach_once), getString(R.string.chat_attach_video))) { _, which ->
                chatConv = conv
                if (which == 3) startActivityForResult(CaptureProvider.videoIntent(this), 44)
                else startActivityForResult(ChatMedia.gallery(if (which == 1) "video/*" else "image/*"), 41 + which)
            }.show()
        })
        var rec: ChatMedia.Recorder? = null
        tools.addView(iconButton(R.drawable.ic_mic, getString(R.string.chat_voice_note), false) {}.apply {
            setOnTouchListener { _, e ->
                when (e.action) {
                    MotionEvent.ACTION_DOWN ->
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 16)
                        else {
                            rec = ChatMedia.Recorder(this@MainActivity).takeIf { it.start() }
                            Toast.makeText(this@MainActivity, if (rec == null) R.string.chat_mic_failed else R.string.chat_hold_hint,
                                Toast.LENGTH_SHORT).show()
                        }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> rec?.let { r ->
                        rec = null
                        val out = r.stop()
                        if (out == null || e.action == MotionEvent.ACTION_CANCEL)
                            Toast.makeText(this@MainActivity, R.string.chat_voice_short, Toast.LENGTH_SHORT).show()
                        else Thread { MivotroService.instance?.sendChat(conv, "", out.first, ChatEngine.MediaRef.VOICE, out.second) }.start()
                    }
                }
                true
            }
        })
        box.addView(tools)
        var replyTo: ChatEngine.Msg? = null
        val quote = Ui.row(this, 8)
        box.addView(quote)
        replyWith = { m ->
            replyTo = m
            quote.removeAllViews()
            Ui.add(quote, Ui.note(this, getString(R.string.replying_to) + " " + preview(m).take(80)))
            quote.addView(Ui.link(this, getString(R.string.cancel)) { replyTo = null; quote.removeAllViews() })
        }
        val field = Ui.field(this, getString(R.string.chat_hint), maxLines = 4)
        val line = Ui.row(this, 8)
        Ui.add(line, field)
        line.addView(iconButton(R.drawable.ic_send, getString(R.string.send), true) {
            val text = field.text.toString()
            when {
                text.isBlank() -> {}
                text.trim().toByteArray().size > ChatEngine.MAX_BODY -> field.error = getString(R.string.chat_too_long)
                MivotroService.instance?.sendChat(conv, text, replyTo = replyTo?.id) == true -> { field.setText(""); replyTo = null; quote.removeAllViews() }
            }
        })
        box.addView(line)
        return box
    }

    /** Prepares a picked photo (41), video (42) or view-once photo (43) and sends it. */
    private fun chatAttach(conv: String, uri: Uri, code: Int) = Thread {
        val video = code == 42
        val media = try {
            if (video) ChatMedia.videoBytes(this, uri) else ChatMedia.photoBytes(this, uri)?.let { it to 0L }
        } catch (_: Exception) { null }
        val sent = media != null &&
            MivotroService.instance?.sendChat(conv, "", media.first, if (video) ChatEngine.MediaRef.VIDEO else ChatEngine.MediaRef.PHOTO, media.second, viewOnce = code == 43) == true
        if (!sent) runOnUiThread {
            Toast.makeText(this, if (video) R.string.chat_video_too_big else R.string.chat_media_failed, Toast.LENGTH_LONG).show()
        }
    }.start()

    /** A box for each of [friends] in [col]; gives the keys of those ticked. */
    private fun friendBoxes(col: LinearLayout, svc: MivotroService, friends: List<ContactCard>): () -> List<PubKey> {
        val boxes = friends.map { c -> CheckBox(this).apply { text = clean(svc.nameFor(c.key), false) } }
        boxes.forEach { Ui.add(col, it) }
        return { friends.filterIndexed { i, _ -> boxes[i].isChecked }.map { it.key } }
    }

    /** A group of me and the friends ticked, under the name given. */
    private fun newGroup() {
        val svc = MivotroService.instance ?: return
        val col = Ui.column(this, gap = 12, pad = 16, topPad = 16)
        Ui.add(col, subBar(getString(R.string.group_new)) { showTab(2) })
        val name = Ui.field(this, getString(R.string.group_name_hint))
        Ui.add(col, name)
        val friends = svc.contacts()
        if (friends.isEmpty()) Ui.add(col, Ui.note(this, getString(R.string.chat_need_friends)))
        val ticked = friendBoxes(col, svc, friends)
        Ui.add(col, Ui.primary(this, getString(R.string.group_create)) {
            val picked = ticked()
            val title = Ui.cleanText(name.text.toString(), false).trim()
            when {
                title.isEmpty() -> name.error = getString(R.string.group_name_needed)
                picked.isEmpty() -> Toast.makeText(this, R.string.group_pick_someone, Toast.LENGTH_SHORT).show()
                picked.size >= ChatEngine.MAX_MEMBERS -> Toast.makeText(this, R.string.group_too_big, Toast.LENGTH_SHORT).show()
                else -> svc.createGroup(title, picked)?.let(::openChat)
            }
        }, top = 8)
        Ui.add(col, Ui.tip(this, getString(R.string.group_tip)))
        setBack { showTab(2) }
        setTab(scroll(col))
    }

    /** A group's members, each to remove, and the friends not in it to add; for its admin. */
    private fun groupMembers(conv: String, g: ChatEngine.Group, me: PubKey) {
        val svc = MivotroService.instance ?: return
        val col = Ui.column(this, gap = 12, pad = 16, topPad = 16)
        Ui.add(col, subBar(getString(R.string.group_members)) { openChat(conv) })
        for (k in g.members - me) Ui.add(col, Ui.row(this, 8).also { row ->
            Ui.add(row, Ui.label(this, clean(svc.nameFor(k), false)))
            row.addView(Ui.link(this, getString(R.string.group_remove_member)) { svc.changeGroup(conv, remove = listOf(k)); openChat(conv) })
        })
        val friends = svc.contacts().filter { it.key !in g.members }
        if (friends.isEmpty()) Ui.add(col, Ui.note(this, getString(R.string.group_nobody_to_add)))
        val ticked = friendBoxes(col, svc, friends)
        if (friends.isNotEmpty()) Ui.add(col, Ui.primary(this, getString(R.string.group_add)) {
            when {
                ticked().isEmpty() -> Toast.makeText(this, R.string.group_pick_someone, Toast.LENGTH_SHORT).show()
                !svc.changeGroup(conv, add = ticked()) -> Toast.makeText(this, R.string.group_too_big, Toast.LENGTH_SHORT).show()
                else -> openChat(conv)
            }
        }, top = 8)
        setBack { openChat(conv) }
        setTab(scroll(col))
    }


    // --- friends ------------------------------------------------------------

    private val SCAN_FRIEND = 19

    /** The Me tab's part: my global name, my code, adding someone, friend requests, friends and the connection. */
    private fun meFriends(col: LinearLayout) {
        val s = MivotroService.instance ?: return
        if (s.restoring) {
            Ui.add(col, Ui.warning(this, getString(R.string.restoring_heading), getString(R.string.restoring_banner)))
            Ui.add(col, Ui.secondary(this, getString(R.string.that_was_me)) {
                AlertDialog.Builder(this).setMessage(R.string.restoring_banner)
                    .setPositiveButton(R.string.that_was_me) { _, _ -> s.confirmSynced(); showTab(3) }
                    .setNegativeButton(R.string.back, null).show()
            })
        }
        globalName(col, s)
        Ui.add(col, Ui.row(this, 8).apply {
            addView(iconButton(R.drawable.ic_scan, getString(R.string.me_my_code), false) { myCode() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(iconButton(R.drawable.ic_plus, getString(R.string.add_person), true) { addPerson() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }, top = 8)
        val requests = s.incomingRequests()
        if (requests.isNotEmpty()) Ui.add(col, Ui.section(this, getString(R.string.friend_requests)), top = 16)
        for (r in requests) {
            val name = clean(r.card.petname, false)
            Ui.add(col, Ui.listRow(this, name, name, getString(R.string.friend_request_sub)) { profile(r.card.key) })
            Ui.add(col, Ui.row(this, 8).apply {
                addView(Ui.primary(this@MainActivity, getString(R.string.accept)) {
                    s.acceptRequest(r); toastText(getString(R.string.friends_now)); showTab(3)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(Ui.secondary(this@MainActivity, getString(R.string.decline)) { s.declineRequest(r); showTab(3) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
        Ui.add(col, Ui.section(this, getString(R.string.me_friends)), top = 16)
        val live = s.friendsInRange().map { it.first }.toSet()
        val friends = s.contacts().sortedWith(MainActivityFriendsScreenPetnameTieBreak(MainActivityFriendsScreenLiveFirst(live)))
        if (friends.isEmpty()) Ui.add(col, Ui.empty(this, getString(R.string.friends_none_title), getString(R.string.friends_none_sub),
            Ui.primary(this, getString(R.string.scan_friend)) { scanFriend() }))
        for (c in friends) {
            val name = clean(s.nameFor(c.key), false)
            val sub = when {
                s.requestPending(c.key) -> R.string.request_sent
                c.key in live -> R.string.me_in_range
                else -> R.string.friends_not_in_range
            }
            Ui.add(col, Ui.listRow(this, name, name, getString(sub), ring = c.key in live) { profile(c.key) })
        }
    }

    /** My global name, with a warning when someone else now holds it; or the way to pick one. */
    private fun globalName(col: LinearLayout, s: MivotroService) {
        val g = s.globalName ?: return run { Ui.add(col, Ui.link(this, getString(R.string.pick_name)) { claimName(false) }) }
        Ui.add(col, Ui.note(this, g + NameRegistry.SUFFIX))
        if (!s.globalNameTaken()) return
        Ui.add(col, Ui.warning(this, getString(R.string.name_taken), getString(R.string.name_taken_no_backup)), top = 8)
        Ui.add(col, Ui.link(this, getString(R.string.choose_new_name)) { claimName(false) })
    }

    /** Asks a global name and claims it; one that someone else holds is refused, [again] after a refusal. */
    private fun claimName(again: Boolean) {
        val field = Ui.field(this, getString(R.string.name_hint))
        val box = Ui.column(this, gap = 8, pad = 20).apply { addView(field); addView(Ui.note(this@MainActivity, getString(R.string.bad_name_hint))) }
        AlertDialog.Builder(this).setTitle(if (again) R.string.choose_new_name else R.string.pick_name).setView(box)
            .setPositiveButton(R.string.done) { _, _ ->
                val s = MivotroService.instance ?: return@setPositiveButton
                when (s.claimGlobalName(field.text.toString())) {
                    null -> showTab(3)
                    R.string.name_taken -> AlertDialog.Builder(this).setTitle(R.string.name_taken_heading)
                        .setMessage(if (again) R.string.name_also_taken else R.string.name_taken_explain)
                        .setPositiveButton(R.string.choose_new_name) { _, _ -> claimName(true) }
                        .setNegativeButton(R.string.back, null).show()
                    R.string.status_restoring -> toastText(getString(R.string.status_restoring))
                    else -> toastText(getString(R.string.bad_name))
                }
            }.setNegativeButton(R.string.back, null).show()
    }

    /** My card as a QR code and as text to copy or share. */
    private fun myCode() {
        val card = MivotroService.instance?.myCard()?.encode() ?: return
        val page = Ui.column(this, gap = 12, pad = 16)
        page.addView(subBar(getString(R.string.contact_code)) { showTab(3) })
        Ui.add(page, Ui.body(this, getString(R.string.contact_code_explain)))
        Ui.add(page, ImageView(this).apply {
            setImageBitmap(Qr.bitmap(card, 720)); adjustViewBounds = true
            contentDescription = getString(R.string.contact_qr)
        })
        Ui.add(page, Ui.mono(this, card, 12f).apply { setTextIsSelectable(true) })
        Ui.add(page, Ui.row(this, 8).apply {
            addView(Ui.secondary(this@MainActivity, getString(R.string.copy)) {
                getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(getString(R.string.contact_code), card))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.primary(this@MainActivity, getString(R.string.share)) {
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_my_link_text, card)), null))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
        setBack { showTab(3) }
        setTab(scroll(page))
    }

    /** Adding someone: scan or paste their code, or invite them by phone number. */
    private fun addPerson() {
        val page = Ui.column(this, gap = 12, pad = 16)
        page.addView(subBar(getString(R.string.add_person)) { showTab(3) })
        Ui.add(page, iconButton(R.drawable.ic_scan, getString(R.string.scan_friend), true) { scanFriend() })
        Ui.add(page, Ui.section(this, getString(R.string.or_type_it)), top = 8)
        val code = Ui.field(this, getString(R.string.contact_code))
        Ui.add(page, code)
        Ui.add(page, Ui.secondary(this, getString(R.string.add_contact)) {
            if (!addCode(code.text.toString())) code.error = getString(R.string.not_a_contact_card)
        })
        Ui.add(page, Ui.section(this, getString(R.string.add_number_title)), top = 16)
        Ui.add(page, Ui.note(this, getString(R.string.add_by_number_note)))
        val number = Ui.field(this, getString(R.string.number_hint)).apply { inputType = InputType.TYPE_CLASS_PHONE }
        Ui.add(page, number)
        Ui.add(page, Ui.note(this, getString(R.string.add_number_explain)))
        Ui.add(page, Ui.secondary(this, getString(R.string.add_number_send)) {
            val to = PhoneLinks.clean(number.text.toString()) ?: return@secondary run { number.error = getString(R.string.number_bad) }
            val card = MivotroService.instance?.myCard()?.encode() ?: return@secondary
            PhoneLinks.invite(this, to, card) { getString(R.string.number_invite_sms, it) }
        })
        // My own number rides in my invites, so that the person invited can answer by text.
        Ui.add(page, Ui.section(this, getString(R.string.number_card_title)), top = 16)
        Ui.add(page, Ui.note(this, getString(R.string.number_card_text) + "\n" + (PhoneLinks.myNumber(this) ?: getString(R.string.my_number_none))))
        val mine = Ui.field(this, getString(R.string.number_hint)).apply { inputType = InputType.TYPE_CLASS_PHONE }
        Ui.add(page, mine)
        Ui.add(page, Ui.secondary(this, getString(R.string.number_card_do)) {
            val n = PhoneLinks.clean(mine.text.toString()) ?: return@secondary run { mine.error = getString(R.string.number_bad) }
            PhoneLinks.setMyNumber(this, n)
            addPerson()
        })
        setBack { showTab(3) }
        setTab(scroll(page))
    }

    private fun scanFriend() = startActivityForResult(Intent(this, QrScanActivity::class.java), SCAN_FRIEND)

    /** Finds a contact card in scanned or pasted [text] and asks to add it; false when there is none. */
    private fun addCode(text: String): Boolean {
        val card = text.split(Regex("\\s+")).firstNotNullOfOrNull(ContactCard::decode) ?: return false
        confirmAdd(card)
        return true
    }

    /** Asks my petname for [card]'s person, then adds them and sends them my card. */
    private fun confirmAdd(card: ContactCard, then: () -> Unit = {}) {
        val field = Ui.field(this, getString(R.string.name_hint)).apply { setText(clean(card.petname, false)) }
        AlertDialog.Builder(this).setTitle(R.string.confirm_contact).setView(Ui.column(this, pad = 20).apply { addView(field) })
            .setPositiveButton(R.string.add_contact) { _, _ ->
                val s = MivotroService.instance ?: return@setPositiveButton
                val name = Ui.cleanText(field.text.toString(), false).trim()
                val sent = s.addFriend(ContactCard(card.key, card.discoveryKey, name))
                toastText(if (sent) getString(R.string.request_sent_to, name) else getString(R.string.request_queued))
                then()
                showTab(3)
            }.setNegativeButton(R.string.back, null).show()
    }

    /**
     * A mivotro://add link from PhoneLinks: the sender's card, then what an invite adds. Its values are
     * taken in order, whatever they are named: a code I issued is spent on the sender; an invite
     * (carrying a number, and ending with its code and "1") is answered by text with my card.
     */
    private fun openLink(intent: Intent?) {
        val u = intent?.data?.takeIf { it.scheme == "mivotro" && it.host == "add" } ?: return
        val values = u.encodedQuery.orEmpty().split('&').map { Uri.decode(it.substringAfter('=')) }
        val card = values.firstNotNullOfOrNull(ContactCard::decode) ?: return toastText(getString(R.string.not_a_contact_card))
        val name = clean(card.petname, false)
        val mine = values.firstOrNull { PhoneLinks.peek(this, it) != null }
        val number = values.drop(1).firstNotNullOfOrNull(PhoneLinks::clean)
        when {
            mine != null && PhoneLinks.redeem(this, mine, card.key) != null -> {
                MivotroService.instance?.addFriend(card)
                AlertDialog.Builder(this).setTitle(R.string.number_connected_title)
                    .setMessage(getString(R.string.number_connected_text, name)).setPositiveButton(R.string.done, null).show()
            }
            number != null && values.size >= 4 && values.last() == "1" -> AlertDialog.Builder(this).setTitle(R.string.number_answer_title)
                .setMessage(getString(R.string.number_answer_text, name))
                .setPositiveButton(R.string.add_contact) { _, _ ->
                    confirmAdd(card) {
                        val myCard = MivotroService.instance?.myCard()?.encode() ?: return@confirmAdd
                        PhoneLinks.reply(this, number, myCard, values[values.size - 2]) { getString(R.string.number_reply_sms, it) }
                    }
                }.setNegativeButton(R.string.back, null).show()
            else -> confirmAdd(card)
        }
    }

    /** A person's page: name, whether in range, friend or not, my petname for them, block. */
    fun profile(k: PubKey) {
        val s = MivotroService.instance ?: return
        val from = tab
        val name = clean(s.nameFor(k), false)
        val friend = s.contact(k)
        val near = s.call { it.peers().contains(k) } == true
        val page = Ui.column(this, gap = 12, pad = 16)
        page.addView(subBar(name) { showTab(from) })
        Ui.add(page, Ui.row(this, 12).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Ui.face(this@MainActivity, cleanName(name), null, friend != null, 64),
                LinearLayout.LayoutParams(Ui.dp(this@MainActivity, 64), Ui.dp(this@MainActivity, 64)))
            addView(Ui.note(this@MainActivity, listOfNotNull(getString(if (near) R.string.profile_here else R.string.profile_away),
                friend?.let { getString(R.string.person_friend) }).joinToString(" \u00b7 ")))
        })
        if (friend != null) Ui.add(page, Ui.secondary(this, getString(R.string.change_name)) { petname(k, friend.petname) })
        else {
            // Their discovery key comes with their request, else it is unknown until their card comes back with their answer.
            val held = s.incomingRequests().firstOrNull { it.card.key == k }?.card
            Ui.add(page, Ui.primary(this, getString(R.string.person_add_friend)) { confirmAdd(held ?: ContactCard(k, ByteArray(32), cleanName(name))) })
            Ui.add(page, Ui.note(this, getString(R.string.person_add_how)))
        }
        Ui.add(page, iconButton(R.drawable.ic_chat, getString(R.string.person_message), true) { messagePerson(k) })
        if (friend != null) Ui.add(page, callButton(k))
        if (s.call { it.site(k) } != null) Ui.add(page, Ui.secondary(this, getString(R.string.nearby_view_page)) { openPage(k.encode()) })
        Ui.add(page, Ui.danger(this, getString(R.string.chat_block)) {
            AlertDialog.Builder(this).setTitle(R.string.chat_block).setMessage(R.string.chat_block_note)
                .setPositiveButton(R.string.chat_block) { _, _ -> s.block(k); showTab(from) }
                .setNegativeButton(R.string.back, null).show()
        }, top = 16)
        drops.postsBy(page, k)
        setBack { showTab(from) }
        setTab(scroll(page))
    }

    private fun petname(k: PubKey, current: String) {
        val field = Ui.field(this, getString(R.string.name_hint)).apply { setText(current) }
        AlertDialog.Builder(this).setTitle(R.string.change_name).setView(Ui.column(this, pad = 20).apply { addView(field) })
            .setPositiveButton(R.string.done) { _, _ ->
                MivotroService.instance?.setPetname(k, Ui.cleanText(field.text.toString(), false).trim())
                profile(k)
            }.setNegativeButton(R.string.back, null).show()
    }

    /** The Explore tab's people: those in range now, then those seen today. */
    private fun nearbyPeople(col: LinearLayout) {
        val (near, seen) = (MivotroService.instance?.nearbyPeople() ?: return).partition { it.inRange }
        Ui.add(col, Ui.section(this, getString(R.string.nearby_people_now)), top = 16)
        if (near.isEmpty()) Ui.add(col, Ui.note(this, getString(R.string.nearby_people_none)))
        near.forEach { Ui.add(col, personRow(it)) }
        if (seen.isEmpty()) return
        Ui.add(col, Ui.section(this, getString(R.string.nearby_people_seen)), top = 16)
        seen.take(30).forEach { Ui.add(col, personRow(it)) }
    }

    private fun personRow(p: NearbyPerson): View {
        val name = clean(p.name, false)
        val sub = listOfNotNull(getString(R.string.name_holder).takeIf { p.ownsName },
            getString(if (p.inRange) R.string.profile_here else R.string.profile_away)).joinToString(" \u00b7 ")
        val page = if (p.hasPage) Ui.pill(this, getString(R.string.profile_page), Ui.GREEN_SOFT, Ui.GREEN)
            .apply { setOnClickListener { openPage(p.key.encode()) } } else null
        return Ui.listRow(this, name, name, sub, MivotroService.instance?.isContact(p.key) == true, page) { profile(p.key) }
    }

    private fun toastText(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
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

    /** The camera app takes a photo (result 22) or a video (result 23) into CaptureProvider's file. */
    fun takePhoto(front: Boolean) = capture(CaptureProvider.photoIntent(this), front, 22)

    fun recordVideo(front: Boolean) = capture(CaptureProvider.videoIntent(this), front, 23)

    private fun capture(i: Intent, front: Boolean, code: Int) =
        startActivityForResult(i.putExtra("android.intent.extras.CAMERA_FACING", if (front) 1 else 0), code)

    /** A JPEG shown [heightDp] high across the page, its corners rounded. */
    fun picture(jpeg: ByteArray, heightDp: Int, radiusDp: Int): View = ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size))
        background = Ui.rounded(this@MainActivity, Ui.ELEVATED, radiusDp)
        clipToOutline = true
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@MainActivity, heightDp))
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
        val s = svc.connectionStats()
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
        val traffic = "↓ ${Formatter.formatShortFileSize(this, snap.bytesIn)} · ${snap.framesIn}\n↑ ${Formatter.formatShortFileSize(this, snap.bytesOut)}"
        Ui.add(col, Ui.stat(this, getString(R.string.test_traffic), traffic), top = 8)
        report.append(getString(R.string.test_traffic)).append(' ').append(traffic.replace('\n', ' '))
        Ui.add(col, Ui.secondary(this, getString(R.string.test_report)) {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(getString(R.string.test_title), report))
        })
        setBack(::backToYou)
        setTab(scroll(col))
    }


    /** Back in the app (its window focused, so the clipboard can be read): a pass code copied while buying. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) passScreens.checkClipboard()
    }

    // --- passes ---

    private val SCAN_PASS = 24

    val passScreens by lazy { PassScreens(this) }

    /** Scans a pass code's QR; the result goes to [PassScreens.add]. */
    fun scanPass() = startActivityForResult(Intent(this, QrScanActivity::class.java), SCAN_PASS)

    /** A mivotro://pass?c=kp1… link: its code, offered to add. */
    private fun passLink(intent: Intent?) {
        intent?.data?.takeIf { it.scheme == "mivotro" && it.host == "pass" }?.getQueryParameter("c")?.let(passScreens::fromLink)
    }


    // --- safety ---

    private val RESTORE_FILE = 51
    private val RESTORE_GUARDIANS = 52
    private val HELP_SCAN = 53
    /** The friend whose piece goes to the recovery request scanned next. */
    private var helpFor: PubKey? = null

    /** Keeping the account safe: recovery password, backup file, paper code, guardians, and helping a friend. */
    private fun safety() {
        val svc = MivotroService.instance ?: return
        val pw = RecoveryPassword(this).isSet()
        val guardians = MyGuardians(this)
        val page = Ui.column(this, gap = 12, pad = 16)
        page.addView(subBar(getString(R.string.safe_title)) { showTab(3) })
        if (!pw) Ui.add(page, Ui.warning(this, getString(R.string.safe_no_pw_title), getString(R.string.safe_no_pw_text)))
        safeItem(page, R.string.recovery_password, pw, if (pw) R.string.safe_change_pw else R.string.safe_set_pw, ::setPassword)
        safeItem(page, R.string.backup_file, BackupFiles.savedAt(this) > 0, R.string.safe_save_now, ::saveBackup)
        Ui.add(page, Ui.note(this, getString(R.string.backup_elsewhere)))
        safeItem(page, R.string.paper_backup, prefs.getBoolean(MivotroService.PAPER_SHOWN, false), R.string.paper_code, ::paperCode)
        val chosen = guardians.keys()
        safeItem(page, R.string.safe_friends, chosen.isNotEmpty(),
            if (chosen.isEmpty()) R.string.choose_guardians else R.string.guardians_refresh, ::chooseGuardians)
        val confirmed = guardians.confirmed()
        for (k in chosen) Ui.add(page, Ui.row(this, 8).apply {
            addView(Ui.body(this@MainActivity, clean(svc.nameFor(k), false)), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.note(this@MainActivity, getString(if (k in confirmed) R.string.tag_confirmed else R.string.status_waiting)))
        })
        Ui.add(page, Ui.section(this, getString(R.string.safe_more)), top = 16)
        Ui.add(page, Ui.secondary(this, getString(R.string.help_recover), ::helpRecover))
        Ui.add(page, Ui.tip(this, getString(R.string.safe_never)))
        setBack { showTab(3) }
        setTab(scroll(page))
    }

    private fun safeItem(page: LinearLayout, title: Int, done: Boolean, action: Int, onClick: () -> Unit) {
        Ui.add(page, Ui.row(this, 8).apply {
            addView(Ui.label(this@MainActivity, getString(title)), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(if (done) Ui.pill(this@MainActivity, getString(R.string.safe_tag_ok), Ui.GREEN_SOFT, Ui.GREEN)
                else Ui.pill(this@MainActivity, getString(R.string.safe_tag_todo), Ui.YELLOW_SOFT, Ui.WARN_INK))
        }, top = 16)
        Ui.add(page, Ui.secondary(this, getString(action), onClick))
    }

    private fun passwordField(hint: Int) = Ui.field(this, getString(hint)).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    /** Sets or changes the recovery password; a backup saved before is written again under it. */
    private fun setPassword() {
        val page = Ui.column(this, gap = 12, pad = 16)
        page.addView(subBar(getString(R.string.recovery_password), ::safety))
        Ui.add(page, Ui.body(this, getString(R.string.onb_password_sub)))
        val first = passwordField(R.string.password_hint)
        val again = passwordField(R.string.password_again)
        Ui.add(page, first)
        Ui.add(page, again)
        Ui.add(page, Ui.primary(this, getString(R.string.safe_set_pw)) {
            val password = first.text.toString()
            when {
                password.length < IdentityBackup.MIN_PASSWORD -> first.error = getString(R.string.password_short)
                password != again.text.toString() -> again.error = getString(R.string.password_mismatch)
                else -> Thread {
                    val set = RecoveryPassword(this).set(password, SystemRng)
                    if (set && prefs.contains("backupUri")) backupNow()
                    runOnUiThread { toastText(getString(if (set) R.string.password_set else R.string.password_low_memory)); safety() }
                }.start()
            }
        }, top = 8)
        setBack(::safety)
        setTab(scroll(page))
    }

    /** Writes the backup file to where it was saved before, else to Downloads; null when it could not. */
    private fun backupNow() = MivotroService.instance?.let { BackupFiles.autoSave(this, it.call { n -> n.me }, it.myName, SystemRng) }

    private fun saveBackup() {
        if (!RecoveryPassword(this).isSet()) return run { AlertDialog.Builder(this).setTitle(R.string.safe_no_pw_title)
            .setMessage(R.string.safe_no_pw_text).setPositiveButton(R.string.safe_set_pw) { _, _ -> setPassword() }.show() }
        Thread {
            val saved = backupNow() != null
            runOnUiThread { toastText(getString(if (saved) R.string.safe_saved_text else R.string.safe_save_failed)); safety() }
        }.start()
    }

    /** My root as a paper code to write down; showing it is remembered (the "guarded" badge asks for it). */
    private fun paperCode() {
        val root = MivotroService.instance?.call { it.identity.exportRoot() } ?: return
        val code = PaperBackup.encode(root).also { root.fill(0) }
        prefs.edit().putBoolean(MivotroService.PAPER_SHOWN, true).apply()
        val page = Ui.column(this, gap = 12, pad = 16)
        page.addView(subBar(getString(R.string.paper_code), ::safety))
        Ui.add(page, Ui.warning(this, getString(R.string.keep_safe), getString(R.string.paper_privacy)))
        Ui.add(page, Ui.body(this, getString(R.string.paper_warning)))
        Ui.add(page, Ui.mono(this, code, 18f))
        Ui.add(page, Ui.primary(this, getString(R.string.paper_write_down), ::safety), top = 8)
        setBack(::safety)
        setTab(scroll(page))
    }

    /** Ticking 3 to 16 friends makes them my guardians; each is sent a shard. */
    private fun chooseGuardians() {
        val svc = MivotroService.instance ?: return
        val page = Ui.column(this, gap = 12, pad = 16)
        page.addView(subBar(getString(R.string.choose_guardians), ::safety))
        Ui.add(page, Ui.body(this, getString(R.string.guardians_explain)))
        Ui.add(page, Ui.tip(this, getString(R.string.guardians_tip)))
        val friends = svc.contacts()
        if (friends.size < 3) Ui.add(page, Ui.note(this, getString(R.string.guardians_need_contacts)))
        val ticked = friendBoxes(page, svc, friends)
        Ui.add(page, Ui.primary(this, getString(R.string.guardians_make)) {
            val picked = ticked()
            when {
                picked.size !in 3..16 -> toastText(getString(R.string.guardians_pick_3))
                !svc.chooseGuardians(picked) -> toastText(getString(R.string.guardian_not_met))
                else -> { toastText(getString(R.string.guardians_sent)); safety() }
            }
        }, top = 8)
        setBack(::safety)
        setTab(scroll(page))
    }

    /** Helping a friend who lost their phone: whose piece to give, then their request scanned. */
    private fun helpRecover() {
        val svc = MivotroService.instance ?: return
        val page = Ui.column(this, gap = 12, pad = 16)
        page.addView(subBar(getString(R.string.help_recover), ::safety))
        Ui.add(page, Ui.tip(this, getString(R.string.help_in_person)))
        for (s in GuardianStore(this).all()) {
            val name = clean(svc.nameFor(s.owner), false)
            Ui.add(page, Ui.listRow(this, name, name, getString(R.string.recover_fingerprint, RecoveryFingerprint.of(s.owner))) {
                AlertDialog.Builder(this).setMessage(R.string.help_release_confirm)
                    .setPositiveButton(R.string.scan_their_code) { _, _ ->
                        helpFor = s.owner
                        startActivityForResult(Intent(this, QrScanActivity::class.java), HELP_SCAN)
                    }.setNegativeButton(R.string.back, null).show()
            })
        }
        setBack(::safety)
        setTab(scroll(page))
    }

    /** The answer to a scanned recovery request: my piece of [helpFor]'s account, sealed to that request, as a QR. */
    private fun helpAnswer(text: String) {
        val owner = helpFor ?: return
        val shard = GuardianStore(this).forOwner(owner)
        val request = RecoveryCodes.parseRequest(text)
        if (shard == null || request == null) return toastText(getString(R.string.help_try_again))
        val page = Ui.column(this, gap = 12, pad = 16)
        page.addView(subBar(clean(MivotroService.instance?.nameFor(owner).orEmpty(), false), ::safety))
        Ui.add(page, Ui.body(this, getString(R.string.recover_fingerprint, RecoveryFingerprint.of(owner))))
        Ui.add(page, ImageView(this).apply {
            setImageBitmap(Qr.bitmap(RecoveryCodes.answer(request, shard, SystemRng), 720)); adjustViewBounds = true
            contentDescription = getString(R.string.help_recover)
        })
        Ui.add(page, Ui.primary(this, getString(R.string.done), ::safety))
        setBack(::safety)
        setTab(scroll(page))
    }

    // Restoring, on the first run: the service has made a fresh identity by then, which the restored one replaces.

    private fun restoreChoice() {
        val col = Ui.column(this, gap = 12, pad = 24, topPad = 48)
        Ui.add(col, Ui.title(this, getString(R.string.restore_existing)))
        Ui.add(col, Ui.body(this, getString(R.string.recovery_messages_note)))
        Ui.add(col, Ui.primary(this, getString(R.string.restore_with_file)) {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), RESTORE_FILE)
        }, top = 8)
        Ui.add(col, Ui.secondary(this, getString(R.string.restore_paper), ::restorePaper))
        Ui.add(col, Ui.secondary(this, getString(R.string.restore_with_friends)) {
            // RecoveryActivity restores only where no identity is saved: this run's goes, with the node on it.
            stopService(Intent(this, MivotroService::class.java))
            KeyVault(this).delete()
            startActivityForResult(Intent(this, RecoveryActivity::class.java), RESTORE_GUARDIANS)
        })
        Ui.add(col, Ui.link(this, getString(R.string.back), ::askName), top = 8)
        setContentView(scroll(col).also(Ui::fitSystemBars))
    }

    /** A picked backup file, opened with the password asked for it. */
    private fun restoreFile(uri: Uri) {
        val file = try {
            contentResolver.openInputStream(uri)?.use { it.buffered().iterator().asSequence().take(1024).toList().toByteArray() }
        } catch (_: Exception) { null }
        val owner = file?.let(IdentityBackup::owner) ?: return toastText(getString(R.string.backup_not_a_backup))
        val field = passwordField(R.string.password_hint)
        AlertDialog.Builder(this).setTitle(R.string.restore_with_file)
            .setMessage(getString(R.string.backup_whose, RecoveryCodes.fingerprint(owner)))
            .setView(Ui.column(this, pad = 20).apply { addView(field) })
            .setPositiveButton(R.string.restore) { _, _ ->
                val busy = AlertDialog.Builder(this).setMessage(R.string.checking_password).setCancelable(false).show()
                Thread {
                    val root = IdentityBackup.open(file, field.text.toString())
                    runOnUiThread {
                        busy.dismiss()
                        if (root != null) restored(root)
                        else AlertDialog.Builder(this).setMessage(R.string.password_wrong)
                            .setPositiveButton(R.string.try_again) { _, _ -> restoreFile(uri) }.setNegativeButton(R.string.back, null).show()
                    }
                }.start()
            }.setNegativeButton(R.string.back, null).show()
    }

    private fun restorePaper() {
        val col = Ui.column(this, gap = 12, pad = 24, topPad = 48)
        Ui.add(col, Ui.title(this, getString(R.string.restore_paper_title)))
        Ui.add(col, Ui.body(this, getString(R.string.restore_paper_steps)))
        val field = Ui.field(this, getString(R.string.paper_code), 2)
        Ui.add(col, field)
        Ui.add(col, Ui.primary(this, getString(R.string.restore)) {
            PaperBackup.decode(field.text.toString())?.let(::restored) ?: run { field.error = getString(R.string.paper_bad) }
        }, top = 8)
        Ui.add(col, Ui.link(this, getString(R.string.back), ::restoreChoice), top = 8)
        setContentView(scroll(col).also(Ui::fitSystemBars))
    }

    /** Saves [root] in place of this run's identity and starts the node again on it; then my name is asked. */
    private fun restored(root: ByteArray) {
        val vault = KeyVault(this)
        vault.save(KeyVault.Record(root, SystemRng.nextBytes(32), vault.softwareBacked))
        root.fill(0)
        restartRestored()
        AlertDialog.Builder(this).setMessage(R.string.recover_done).setPositiveButton(android.R.string.ok, null).show()
        askName()
    }

    /** Stops the service and starts it again on the identity now in the vault, marked restored for its node. */
    private fun restartRestored() {
        val intent = Intent(this, MivotroService::class.java)
        stopService(intent)
        prefs.edit().putBoolean(MivotroService.RESTORED, true).apply()
        startForegroundService(intent)
    }

    // --- events ---

    val events by lazy { EventScreens(this) }

    /** Picks a picture from the gallery; the result comes back with [requestCode]. */
    fun pickPicture(requestCode: Int) = startActivityForResult(ChatMedia.gallery("image/*"), requestCode)

    /** A picked cover (or room picture) made into a JPEG of at most [max] bytes, smaller until it fits; null keeps the one before. */
    private fun coverPicked(uri: Uri?, max: Int = Events.MAX_COVER, done: (ByteArray?) -> Unit = events::onCover) = Thread {
        val jpeg = uri?.let { u ->
            try {
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, o) }
                var s = 1
                while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= 640) s *= 2
                val bmp = contentResolver.openInputStream(u)
                    ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }
                generateSequence(640) { it * 3 / 4 }.takeWhile { bmp != null && it >= 32 }.firstNotNullOfOrNull { edge ->
                    val k = minOf(1.0, edge.toDouble() / maxOf(bmp!!.width, bmp.height))
                    val small = Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * k).toInt()), maxOf(1, (bmp.height * k).toInt()), true)
                    ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
                        .takeIf { it.size <= max }
                }
            } catch (_: Exception) { null }
        }
        runOnUiThread { done(jpeg) }
    }.start()
    // --- sharing ---

    private val PICK_FILES = 54
    private var shareTo: PubKey? = null  // the friend picked files go to

    /** On the Me tab: the way to the share page. */
    private fun shareCard(col: LinearLayout) {
        Ui.add(col, Ui.section(this, getString(R.string.share_card_title)), top = 16)
        Ui.add(col, Ui.note(this, getString(R.string.share_card_sub)))
        Ui.add(col, iconButton(R.drawable.ic_share, getString(R.string.share_title), false) { share() })
    }

    /** The share page: people in range (friends take files and apps), offers to take or decline, and the transfers. */
    fun share() {
        val svc = MivotroService.instance ?: return
        val col = Ui.column(this, gap = 12, pad = 16)
        Ui.add(col, subBar(getString(R.string.share_title)) { showTab(3) })
        Ui.add(col, Ui.note(this, getString(R.string.share_sub)))
        Ui.add(col, Ui.section(this, getString(R.string.share_friends_nearby)), top = 8)
        val peers = svc.sharePeers()
        if (peers.none { svc.isContact(it.first) }) Ui.add(col, Ui.note(this, getString(R.string.share_no_friends)))
        for ((k, name, fast) in peers) {
            val friend = svc.isContact(k)
            val sub = if (!friend) R.string.share_add_friend else if (fast) R.string.share_fast else R.string.share_slow
            Ui.add(col, Ui.listRow(this, cleanName(name), clean(name, false), getString(sub), friend) { if (friend) pickWhat(k) else profile(k) })
        }
        val all = svc.transferList()
        val offers = all.filter { it.state == Transfers.State.INCOMING }
        if (offers.isNotEmpty()) Ui.add(col, Ui.section(this, getString(R.string.share_incoming)), top = 8)
        for (t in offers) Ui.add(col, Ui.card(this, pad = 12).also { card ->
            Ui.add(card, Ui.label(this, clean(t.name, false)))
            Ui.add(card, Ui.note(this, getString(R.string.share_from, clean(svc.nameFor(t.peer), false)) + " · " + Formatter.formatShortFileSize(this, t.size)))
            Ui.add(card, Ui.row(this, 8).apply {
                Ui.add(this, Ui.primary(this@MainActivity, getString(R.string.share_accept)) {
                    if (!svc.acceptShare(t.id)) toastText(getString(R.string.share_cannot_save))
                })
                Ui.add(this, Ui.secondary(this@MainActivity, getString(R.string.share_decline)) { svc.declineShare(t.id) })
            }, top = 8)
        })
        val rest = all - offers.toSet()
        if (rest.isNotEmpty()) Ui.add(col, Ui.section(this, getString(R.string.share_transfers)), top = 8)
        for (t in rest) Ui.add(col, transferCard(svc, t))
        if (rest.any { it.finished }) Ui.add(col, Ui.secondary(this, getString(R.string.share_clear)) { svc.clearShares(); share() })
        svc.shareListener = { if (onScreen(col)) share() }
        setBack { showTab(3) }
        setTab(scroll(col))
    }

    /** One transfer: its file, who, how far or how it ended, the check code when done, and cancel while it runs. */
    private fun transferCard(svc: MivotroService, t: Transfers.Transfer): View = Ui.card(this, pad = 12).also { card ->
        val who = clean(svc.nameFor(t.peer), false)
        val status = when (t.state) {
            Transfers.State.WAITING -> getString(R.string.share_waiting)
            Transfers.State.DONE -> getString(if (t.outgoing) R.string.share_sent else R.string.share_saved)
            Transfers.State.DECLINED -> getString(R.string.share_declined)
            Transfers.State.CANCELLED -> getString(R.string.share_cancelled)
            Transfers.State.FAILED -> getString(if (t.reason == Transfers.REASON_DISK) R.string.share_cannot_save else R.string.share_failed)
            else -> getString(R.string.share_progress, (t.done * 100 / t.size.coerceAtLeast(1)).toInt())
        }
        Ui.add(card, Ui.label(this, clean(t.name, false)))
        Ui.add(card, Ui.note(this, (if (t.outgoing) who else getString(R.string.share_from, who)) + " · " + status))
        if (t.state == Transfers.State.ACTIVE) Ui.add(card, Ui.progress(this, t.done.toFloat() / t.size.coerceAtLeast(1))
            .apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@MainActivity, 8)) }, top = 6)
        t.checkCode?.let {
            Ui.add(card, Ui.mono(this, it, 16f), top = 6)
            Ui.add(card, Ui.note(this, getString(R.string.share_check_code)))
        }
        if (!t.finished) Ui.add(card, Ui.secondary(this, getString(R.string.share_cancel)) { svc.cancelShare(t.id) }, top = 6)
    }

    /** Files or an installed app, for the friend [k]. */
    private fun pickWhat(k: PubKey) {
        AlertDialog.Builder(this).setTitle(R.string.share_send_to)
            .setItems(arrayOf(getString(R.string.share_pick_files), getString(R.string.share_pick_app))) { _, which ->
                if (which == 1) return@setItems pickApp(k)
                shareTo = k
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_FILES)
            }.show()
    }

    private fun pickApp(k: PubKey) {
        val apps = ShareableApps.list(this)
        AlertDialog.Builder(this).setTitle(R.string.share_pick_app).setItems(apps.map { it.label }.toTypedArray()) { _, which ->
            if (MivotroService.instance?.shareApp(k, apps[which]) != true) toastText(getString(R.string.share_some_failed))
            share()
        }.show()
    }

    /** Offers the picked files to the friend chosen before. */
    private fun shareFiles(data: Intent) {
        val svc = MivotroService.instance ?: return
        val to = shareTo ?: return
        val uris = data.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } } ?: listOfNotNull(data.data)
        if (uris.count { !svc.shareFile(to, it) } > 0) toastText(getString(R.string.share_some_failed))
        share()
    }


    // --- calls ---

    private fun callButton(k: PubKey): View = iconButton(R.drawable.ic_call, getString(R.string.call_start), false) { callPerson(k) }

    /** Rings friend [k] and opens the call screen; one out of range gets a note instead. The microphone is asked first. */
    private fun callPerson(k: PubKey) {
        val s = MivotroService.instance ?: return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 16)
        if (s.dial(k)) startActivity(Intent(this, CallActivity::class.java)) else toastText(getString(R.string.chat_not_in_range))
    }

    // --- pages ---

    /** The page browser: an address field over the phone:// page it shows; a page asks me before it sends anything. */
    fun openPage(address: String = "") {
        val svc = MivotroService.instance ?: return
        val from = tab
        val field = Ui.field(this, getString(R.string.address_hint)).apply { setText(address) }
        val browser = PhoneBrowser(this, svc) { text, send ->
            AlertDialog.Builder(this).setMessage(clean(text, true))
                .setPositiveButton(R.string.send) { _, _ -> send() }.setNegativeButton(R.string.cancel, null).show()
        }
        browser.onAddressChanged = { field.setText(it) }
        val head = Ui.column(this, gap = 8, pad = 16, padV = 8)
        Ui.add(head, subBar(getString(R.string.nearby_open_address)) { showTab(from) })
        val line = Ui.row(this, 8)
        Ui.add(line, field)
        line.addView(Ui.primary(this, getString(R.string.nearby_view_page)) { browser.open(field.text.toString()) })
        Ui.add(head, line)
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
        page.addView(head)
        page.addView(browser, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setBack { showTab(from) }
        setTab(page)
        svc.pageListener = { if (onScreen(browser)) browser.open(field.text.toString(), userInitiated = false) }
        if (address.isNotEmpty()) browser.open(address)
    }
    // --- badges and streaks ---

    /** The streaks with people met, then every badge: the earned ones first, the rest with how to earn them. */
    private fun badgesPage() {
        val svc = MivotroService.instance ?: return
        val col = Ui.column(this, gap = 12, pad = 16)
        Ui.add(col, subBar(getString(R.string.flex_title)) { showTab(3) })
        Ui.add(col, Ui.stat(this, getString(R.string.flex_people), svc.flex.peopleMet().toString()))
        Ui.add(col, Ui.section(this, getString(R.string.flex_streak_sub)), top = 8)
        val streaks = svc.flex.streaks()
        if (streaks.isEmpty()) Ui.add(col, Ui.note(this, getString(R.string.flex_no_streaks)))
        for (st in streaks) {
            val name = clean(svc.nameFor(st.key), false)
            val days = resources.getQuantityString(R.plurals.flex_days, st.days, st.days)
            Ui.add(col, Ui.listRow(this, name, name, getString(R.string.flex_best_streak, st.best),
                pill = Ui.pill(this, days, Ui.GREEN_SOFT, Ui.GREEN)) { profile(st.key) })
        }
        Ui.add(col, Ui.section(this, getString(R.string.flex_badges)), top = 8)
        for (b in svc.badges().sortedByDescending { it.earned }) {
            val earned = if (b.earned) Ui.pill(this, getString(R.string.flex_earned), Ui.GREEN_SOFT, Ui.GREEN) else null
            Ui.add(col, Ui.listRow(this, getString(b.title), getString(b.title), getString(b.hint), b.earned, earned) {})
        }
        setBack { showTab(3) }
        setTab(scroll(col))
    }
}
