package mivotro.shell

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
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
import android.widget.VideoView
import java.io.File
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

    private fun feedRoot(): View = page(R.string.tab_feed).also(::feed)

    private fun exploreRoot(): View = page(R.string.explore_title).also {
        Ui.add(it, Ui.note(this, getString(R.string.explore_empty)))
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

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val ok = resultCode == RESULT_OK
        when (requestCode) {
            17 -> drops.onPhoto(data?.data?.takeIf { ok })
            21 -> drops.onVideo(data?.data?.takeIf { ok })
            19 -> drops.onPhoto(CaptureProvider.PHOTO_URI.takeIf { ok })
            20 -> drops.onVideo(CaptureProvider.VIDEO_URI.takeIf { ok })
        }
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

    /** A person's page: their drops. */
    fun profile(k: PubKey) {
        val col = Ui.column(this, gap = 12, pad = 16, topPad = 16)
        col.addView(subBar(clean(MivotroService.instance?.nameFor(k).orEmpty(), false)) { backToFeed() })
        drops.postsBy(col, k)
        setBack { backToFeed() }
        setTab(scroll(col))
    }

    /** Opens the chats (the chat screen comes with the chats). */
    fun messagePerson(k: PubKey) = showTab(2)

    /** The person's picture; none are kept yet. */
    fun faceOf(k: PubKey): Bitmap? = null

    /** A video's first frame filling [px] high, its length, and a play button. */
    fun videoTile(f: File, durationMs: Long, px: Int, onPlay: () -> Unit): View = FrameLayout(this).apply {
        setBackgroundColor(Color.BLACK)
        val frame = ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        addView(frame, FrameLayout.LayoutParams(-1, -1))
        Thread { val b = ChatMedia.videoFrame(f, px); frame.post { frame.setImageBitmap(b) } }.start()
        addView(roundIcon(R.drawable.ic_play, Ui.ACCENT, onPlay).apply { contentDescription = getString(R.string.chat_play) },
            FrameLayout.LayoutParams(Ui.dp(this@MainActivity, 56), Ui.dp(this@MainActivity, 56), Gravity.CENTER))
        val s = durationMs / 1000
        addView(Ui.pill(this@MainActivity, "${s / 60}:${(s % 60).toString().padStart(2, '0')}", Ui.INK, Ui.WHITE),
            FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.BOTTOM).apply { setMargins(0, 0, px / 30, px / 30) })
        setOnClickListener { onPlay() }
    }

    /** Plays the video full screen; Back or its end calls [onDone]. */
    fun playVideo(f: File, onDone: () -> Unit) {
        val v = VideoView(this)
        v.setVideoPath(f.path)
        v.setOnCompletionListener { onDone() }
        setBack { v.stopPlayback(); onDone() }
        setTab(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(v, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        })
        v.start()
    }

    /** The camera app takes a photo (result 19) or a video (result 20) into CaptureProvider's file. */
    fun takePhoto(front: Boolean) = capture(CaptureProvider.photoIntent(this), front, 19)

    fun recordVideo(front: Boolean) = capture(CaptureProvider.videoIntent(this), front, 20)

    private fun capture(i: Intent, front: Boolean, code: Int) =
        startActivityForResult(i.putExtra("android.intent.extras.CAMERA_FACING", if (front) 1 else 0), code)

    /** A JPEG shown [heightDp] high across the page, its corners rounded. */
    fun picture(jpeg: ByteArray, heightDp: Int, radiusDp: Int): View = ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size))
        background = Ui.rounded(this@MainActivity, Ui.ELEVATED, radiusDp)
        clipToOutline = true
        layoutParams = LinearLayout.LayoutParams(-1, Ui.dp(this@MainActivity, heightDp))
    }
}
