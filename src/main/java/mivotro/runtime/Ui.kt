package mivotro.runtime

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * The app's look, built in code: a light palette around a green accent, and small factories
 * for plain Android views. Sizes are in dp and text sizes in sp unless a name says otherwise.
 */
object Ui {

    // ---- Colours (ARGB). Text colours are paired with the fills they sit on. ----

    /** Page background. */
    const val BG = 0xFFF7F9F8.toInt()
    /** Cards, tiles and list rows on [BG]. */
    const val SURFACE = 0xFFEEF3F0.toInt()
    /** Placeholders and quiet fills one step above [SURFACE]. */
    const val ELEVATED = 0xFFE1E8E4.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()
    /** Thin outlines of chips and cards. */
    const val LINE = 0xFFC3CEC8.toInt()
    /** Outline of text fields and other controls. */
    const val FIELD_LINE = 0xFF85948B.toInt()

    /** Titles and strong text. */
    const val INK = 0xFF15201A.toInt()
    /** Running text. */
    const val BODY = 0xFF3A4640.toInt()
    /** Secondary text: notes, times, hints. */
    const val MUTED = 0xFF5C6862.toInt()

    /** The brand green: primary buttons, selection, highlights. */
    const val ACCENT = 0xFF1A9F4C.toInt()
    /** Dark text and icons on [ACCENT], [GREEN], [YELLOW] and white. */
    const val ON_ACCENT = 0xFF03180B.toInt()
    /** Deep green: links and green text on light fills, or a fill under [ON_ACCENT]. */
    const val GREEN = 0xFF137C3D.toInt()
    /** Green fill under white icons (call buttons). */
    const val GREEN_LIGHT = 0xFF2A9D57.toInt()
    /** Soft green fill under [GREEN] text. */
    const val GREEN_SOFT = 0xFFE3F6EA.toInt()
    /** Soft blue fill under [GREEN] or [INK] text. */
    const val INFO_SOFT = 0xFFE5EFFA.toInt()
    /** Soft grey fill under [BODY] or [INK] text. */
    const val NEUTRAL_SOFT = 0xFFE4E9E6.toInt()

    /** Amber: under [ON_ACCENT] text or white icons. */
    const val YELLOW = 0xFFBA8500.toInt()
    const val YELLOW_SOFT = 0xFFFFF0C2.toInt()
    /** Warning text, on [YELLOW_SOFT] or a light background. */
    const val WARN_INK = 0xFF6B4700.toInt()

    /** Red: under white text, or as text on a light background. */
    const val DANGER = 0xFFC62828.toInt()
    const val DANGER_SOFT = 0xFFFCE3E1.toInt()
    /** Red text on [DANGER_SOFT]. */
    const val DANGER_INK = 0xFF891B1B.toInt()

    private const val RIPPLE = 0x24000000

    // ---- Sizes and layout ----

    fun dp(ctx: Context, v: Int): Int = px(ctx, v.toFloat())

    private fun px(ctx: Context, dp: Float): Int = (dp * ctx.resources.displayMetrics.density).roundToInt()

    /**
     * Adds [child] to [parent] [top] dp below what comes before. It fills a column's width and
     * takes an equal share of a row's. A child that already carries LinearLayout params (a
     * [pill], a [dot], a view moved from another column) keeps its size and weight.
     */
    fun add(parent: LinearLayout, child: View, top: Int = 0) {
        val own = child.layoutParams
        val lp = when {
            own is LinearLayout.LayoutParams -> LinearLayout.LayoutParams(own)
            parent.orientation == LinearLayout.HORIZONTAL -> LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            else -> LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        lp.topMargin = dp(parent.context, top)
        parent.addView(child, lp)
    }

    /** A horizontal line of views, centred vertically, [gap] dp apart. */
    fun row(ctx: Context, gap: Int): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        spaced(gap)
    }

    /**
     * A vertical stack, [gap] dp between children. [pad] is the padding on every side;
     * [padV] replaces it above and below, and [topPad] above only.
     */
    fun column(ctx: Context, gap: Int = 0, pad: Int = 16, padV: Int = pad, topPad: Int = padV): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            spaced(gap)
            setPadding(dp(ctx, pad), dp(ctx, topPad), dp(ctx, pad), dp(ctx, padV))
        }

    /** Spaces children [gap] dp apart with an invisible divider, however they are added. */
    private fun LinearLayout.spaced(gap: Int) {
        if (gap <= 0) return
        val size = dp(context, gap)
        dividerDrawable = GradientDrawable().apply { setSize(size, size) }
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
    }

    /**
     * A rounded vertical panel filled with [bg] and outlined in [stroke] (none when 0).
     * [padding] is the inner padding; [pad] is another name for it.
     */
    fun card(
        ctx: Context, bg: Int = SURFACE, stroke: Int = 0, radius: Int = 16,
        pad: Int = 16, padding: Int = pad,
    ): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(ctx, bg, radius, stroke)
        val p = dp(ctx, padding)
        setPadding(p, p, p, p)
    }

    /** Pads [v] by the system bars' insets, on top of its own padding. */
    fun fitSystemBars(v: View) {
        val l = v.paddingLeft; val t = v.paddingTop; val r = v.paddingRight; val b = v.paddingBottom
        v.setOnApplyWindowInsetsListener { view, insets ->
            @Suppress("DEPRECATION")
            view.setPadding(
                l + insets.systemWindowInsetLeft, t + insets.systemWindowInsetTop,
                r + insets.systemWindowInsetRight, b + insets.systemWindowInsetBottom,
            )
            insets
        }
        v.requestApplyInsets()
    }

    // ---- Drawables ----

    /** A rectangle with [radiusDp] corners filled with [fill] (0 is transparent), outlined in [stroke] unless 0. */
    fun rounded(ctx: Context, fill: Int, radiusDp: Int, stroke: Int = 0, strokeDp: Float = 1f): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(ctx, radiusDp).toFloat()
            if (stroke != 0) setStroke(px(ctx, strokeDp).coerceAtLeast(1), stroke)
        }

    /** [base] with a touch ripple, kept inside its shape even when the shape is transparent. */
    fun pressable(ctx: Context, base: Drawable): Drawable {
        val mask = (base.constantState?.newDrawable(ctx.resources)?.mutate() as? GradientDrawable)
            ?.apply { setColor(Color.BLACK) }
        return RippleDrawable(ColorStateList.valueOf(RIPPLE), base, mask)
    }

    private fun oval(fill: Int, ring: Int = 0, ringPx: Int = 0) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(fill)
        if (ring != 0) setStroke(ringPx, ring)
    }

    // ---- Text ----

    private fun textView(ctx: Context, s: String, sp: Float, color: Int, style: Int = Typeface.NORMAL) =
        TextView(ctx).apply {
            text = s
            textSize = sp
            setTextColor(color)
            if (style != Typeface.NORMAL) setTypeface(typeface, style)
        }

    /** A screen title. */
    fun title(ctx: Context, text: String, color: Int = INK): TextView = textView(ctx, text, 24f, color, Typeface.BOLD)

    /** A heading inside a page. */
    fun heading(ctx: Context, text: String, color: Int = INK): TextView = textView(ctx, text, 18f, color, Typeface.BOLD)

    /** Running text. */
    fun body(ctx: Context, text: String, color: Int = BODY): TextView =
        textView(ctx, text, 15f, color).apply { setLineSpacing(0f, 1.15f) }

    /** Small secondary text. */
    fun note(ctx: Context, text: String, color: Int = MUTED): TextView = textView(ctx, text, 13f, color)

    /** A name or a field label. */
    fun label(ctx: Context, text: String): TextView = textView(ctx, text, 15f, INK, Typeface.BOLD)

    /** Codes and ids, in a monospaced face. */
    fun mono(ctx: Context, text: String, sizeSp: Float): TextView =
        textView(ctx, text, sizeSp, INK).apply { typeface = Typeface.MONOSPACE }

    /** A small-caps header over a group of rows. */
    fun section(ctx: Context, text: String): View = textView(ctx, text, 13f, MUTED, Typeface.BOLD).apply {
        isAllCaps = true
        letterSpacing = 0.06f
    }

    /** Tappable green text, tall enough to hit. */
    fun link(ctx: Context, text: String, onClick: () -> Unit): TextView = textView(ctx, text, 15f, GREEN, Typeface.BOLD).apply {
        gravity = Gravity.CENTER_VERTICAL
        minHeight = dp(ctx, 44)
        setPadding(dp(ctx, 4), 0, dp(ctx, 4), 0)
        background = pressable(ctx, rounded(ctx, 0, 8))
        setOnClickListener { onClick() }
    }

    // ---- Buttons and input ----

    private fun button(ctx: Context, text: String, fill: Int, ink: Int, onClick: () -> Unit) = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        setTextColor(ink)
        setTypeface(typeface, Typeface.BOLD)
        background = pressable(ctx, rounded(ctx, fill, 14))
        stateListAnimator = null
        minWidth = 0; minimumWidth = 0
        minHeight = dp(ctx, 48); minimumHeight = dp(ctx, 48)
        setPadding(dp(ctx, 18), dp(ctx, 10), dp(ctx, 18), dp(ctx, 10))
        setOnClickListener { onClick() }
    }

    /** The main action: dark text on the accent. */
    fun primary(ctx: Context, text: String, onClick: () -> Unit): Button = button(ctx, text, ACCENT, ON_ACCENT, onClick)

    /** A quieter action: green text on soft green. */
    fun secondary(ctx: Context, text: String, onClick: () -> Unit): Button = button(ctx, text, GREEN_SOFT, GREEN, onClick)

    /** An action that cannot be taken back: white text on red. */
    fun danger(ctx: Context, text: String, onClick: () -> Unit): Button = button(ctx, text, DANGER, WHITE, onClick)

    /** A text field showing [lines] lines and growing to [maxLines]. */
    fun field(ctx: Context, hint: String, lines: Int = 1, maxLines: Int = lines): EditText = EditText(ctx).apply {
        // The input type goes first: setting it resets the line limits.
        if (maxLines > 1) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            gravity = Gravity.TOP or Gravity.START
        } else {
            isSingleLine = true
        }
        minLines = lines
        this.maxLines = maxLines
        this.hint = hint
        textSize = 16f
        setTextColor(INK)
        setHintTextColor(MUTED)
        background = rounded(ctx, WHITE, 12, FIELD_LINE)
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
    }

    /**
     * One choice among [options], [selected] marked (none when out of range). A tap marks the
     * chip, then calls [onPick] with its index. Scrolls sideways when the chips overflow.
     */
    fun chips(ctx: Context, options: List<String>, selected: Int, onPick: (Int) -> Unit): View {
        val line = row(ctx, 8)
        val chips = options.map { textView(ctx, it, 14f, BODY) }
        fun mark(on: Int) = chips.forEachIndexed { i, chip ->
            val sel = i == on
            chip.isSelected = sel
            chip.background = pressable(ctx, rounded(ctx, if (sel) ACCENT else WHITE, 20, if (sel) ACCENT else LINE))
            chip.setTextColor(if (sel) ON_ACCENT else BODY)
            chip.setTypeface(null, if (sel) Typeface.BOLD else Typeface.NORMAL)
        }
        chips.forEachIndexed { i, chip ->
            chip.gravity = Gravity.CENTER
            chip.minHeight = dp(ctx, 40)
            chip.setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0)
            chip.setOnClickListener { mark(i); onPick(i) }
            line.addView(chip)
        }
        mark(selected)
        return HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(line)
        }
    }

    // ---- Small views ----

    /** A short status word in [fg] on a rounded [bg]; it keeps its own width in a column. */
    fun pill(ctx: Context, text: String, bg: Int, fg: Int): TextView = textView(ctx, text, 12f, fg, Typeface.BOLD).apply {
        maxLines = 1
        background = rounded(ctx, bg, 12)
        setPadding(dp(ctx, 10), dp(ctx, 3), dp(ctx, 10), dp(ctx, 3))
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    }

    /** A round [color] spot [sizeDp] across, ringed in [ring] unless 0. */
    fun dot(ctx: Context, color: Int, sizeDp: Int, ring: Int = 0): View = View(ctx).apply {
        background = oval(color, ring, dp(ctx, 2))
        layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
    }

    /** A hint in a soft blue box. */
    fun tip(ctx: Context, text: String): View = textView(ctx, text, 14f, INK).apply {
        background = rounded(ctx, INFO_SOFT, 12)
        val p = dp(ctx, 12)
        setPadding(p, p, p, p)
    }

    /** A caution: a bold [head] over [body], on soft yellow. */
    fun warning(ctx: Context, head: String, body: String): View = card(ctx, bg = YELLOW_SOFT, radius = 12, pad = 12).apply {
        addView(textView(ctx, head, 15f, WARN_INK, Typeface.BOLD))
        addView(textView(ctx, body, 14f, WARN_INK).apply { setPadding(0, dp(ctx, 4), 0, 0) })
    }

    /** A figure with its [label]; [value] may span lines. */
    fun stat(ctx: Context, label: String, value: String): View = card(ctx, pad = 14).apply {
        addView(note(ctx, label))
        addView(textView(ctx, value, 20f, INK, Typeface.BOLD))
    }

    /** A bar [fraction] (0 to 1) full. */
    fun progress(ctx: Context, fraction: Float): View = LinearLayout(ctx).apply {
        background = rounded(ctx, ELEVATED, 4)
        weightSum = 1f
        val f = if (fraction.isNaN()) 0f else fraction.coerceIn(0f, 1f)
        addView(View(ctx).apply { background = rounded(ctx, GREEN, 4) }, LinearLayout.LayoutParams(0, MATCH_PARENT, f))
    }

    // ---- People ----

    /** Up to two capital initials from the words of [name], or "?". */
    fun initials(name: String): String =
        name.split(' ', '-').mapNotNull { w -> w.firstOrNull { it.isLetterOrDigit() } }
            .take(2).joinToString("") { it.uppercase() }.ifEmpty { "?" }

    /** [name]'s initials in a soft green circle. */
    fun avatar(ctx: Context, name: String): TextView = textView(ctx, initials(name), 16f, GREEN, Typeface.BOLD).apply {
        gravity = Gravity.CENTER
        background = oval(GREEN_SOFT)
    }

    /** [photo] cut to a circle, or [name]'s initials without one; [ring] circles it in the accent. */
    fun face(ctx: Context, name: String, photo: Bitmap?, ring: Boolean, sizeDp: Int): View {
        val ringColor = if (ring) ACCENT else 0
        if (photo == null) return avatar(ctx, name).apply {
            textSize = sizeDp * 0.4f
            background = oval(GREEN_SOFT, ringColor, dp(ctx, 2))
        }
        return ImageView(ctx).apply {
            setImageBitmap(photo)
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = oval(GREEN_SOFT)
            clipToOutline = true
            if (ring) foreground = oval(Color.TRANSPARENT, ringColor, dp(ctx, 2))
        }
    }

    /**
     * A tappable row: [name]'s initials (ringed in the accent when [ring]), [title] over [sub],
     * and an optional [pill] at the end.
     */
    fun listRow(
        ctx: Context, name: String, title: String, sub: String,
        ring: Boolean = false, pill: View? = null, onClick: () -> Unit,
    ): View = row(ctx, 12).apply {
        background = pressable(ctx, rounded(ctx, SURFACE, 16))
        val p = dp(ctx, 12)
        setPadding(p, p, p, p)
        addView(avatar(ctx, name).apply { if (ring) background = oval(GREEN_SOFT, ACCENT, dp(ctx, 2)) },
            LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(ctx, title).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            addView(note(ctx, sub).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        pill?.let { addView(it) }
        setOnClickListener { onClick() }
    }

    /** What a page shows when it has nothing yet: [title], [sub] and the [action] that fills it. */
    fun empty(ctx: Context, title: String, sub: String, action: View): View = card(ctx, radius = 18, pad = 24).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        addView(heading(ctx, title).apply { gravity = Gravity.CENTER })
        add(this, body(ctx, sub).apply { gravity = Gravity.CENTER }, 6)
        add(this, action, 16)
    }

    // ---- Text from other phones ----

    private val SPACES = Regex("\\p{Zs}+")
    private val LINE_EDGES = Regex(" *\n *")
    private val BLANK_LINES = Regex("\n{3,}")
    private val STACKED_MARKS = Regex("(\\p{M}{4})\\p{M}+")

    /**
     * Makes text from another phone safe to show. Drops control, format and bidi-override
     * characters (keeping the joiners that emoji and some scripts need) and lone surrogates,
     * stops marks stacking past four, folds runs of spaces, keeps line breaks only when
     * [multiline] (at most one blank line in a row), and caps the length at 2000 code points
     * for [multiline] text and 120 for names and titles, marking a cut with an ellipsis.
     */
    fun cleanText(s: String, multiline: Boolean): String {
        val kept = StringBuilder(s.length)
        s.replace("\r\n", "\n").codePoints().forEach { c ->
            when (c) {
                0x0A, 0x0D, 0x2028, 0x2029 -> kept.append(if (multiline) '\n' else ' ')
                0x09 -> kept.append(' ')
                0x200C, 0x200D -> kept.appendCodePoint(c)
                else -> when (Character.getType(c).toByte()) {
                    Character.CONTROL, Character.FORMAT, Character.SURROGATE -> {}
                    else -> kept.appendCodePoint(c)
                }
            }
        }
        var t = kept.toString().replace(STACKED_MARKS, "$1").replace(SPACES, " ")
        if (multiline) t = t.replace(LINE_EDGES, "\n").replace(BLANK_LINES, "\n\n")
        t = t.trim()
        val max = if (multiline) 2000 else 120
        if (t.codePointCount(0, t.length) <= max) return t
        return t.substring(0, t.offsetByCodePoints(0, max)).trimEnd() + "\u2026"
    }
}
