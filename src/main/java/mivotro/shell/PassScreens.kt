package mivotro.shell

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import mivotro.core.pass.Passes
import mivotro.core.site.Hustle
import mivotro.runtime.Ui

/**
 * Pass screens: the passes section, the Buy screen, entering or scanning a
 * pass code, and the Hustler orders dashboard.
 */
class PassScreens(private val m: MainActivity) {

  private val ctx get() = m
  private fun dp(v: Int) = Ui.dp(ctx, v)
  private fun svc() = MivotroService.instance

  /** Set on Buy; while true, checkClipboard looks for a pass code on the
   *  clipboard. Cleared once a code is offered. */
  var awaitingPass = false

  /** True while the fromLink dialog is showing. */
  private var linkOpen = false

  /** A pass code we already offered to add; the clipboard check must not
   *  re-prompt on the same copied string. */
  private var offeredClip: String? = null

  /** The passes section: one row per pass kind, then Enter and Scan actions. */
  fun section(col: android.widget.LinearLayout) {
    val svc = svc() ?: return
    val o = svc.activePass(Passes.ORGANISER); val h = svc.activePass(Passes.HUSTLE_PRO)
    Ui.add(col, Ui.section(ctx, ctx.getString(R.string.pass_title)), 20)
    Ui.add(col, Ui.listRow(ctx, "O", ctx.getString(R.string.pass_organiser),
      if (o != null) until(o) else ctx.getString(R.string.pass_organiser_sub),
      pill = o?.let { Ui.pill(ctx, ctx.getString(R.string.pass_active), Ui.GREEN_SOFT, Ui.GREEN) }) { buy(Passes.ORGANISER) }, 8)
    // The Hustler row always opens orders, which shows the locked view when no Hustler pass is
    // active.
    Ui.add(col, Ui.listRow(ctx, "H", ctx.getString(R.string.pass_hustle),
      if (h != null) until(h) else ctx.getString(R.string.pass_hustle_sub),
      pill = h?.let { Ui.pill(ctx, ctx.getString(R.string.pass_active), Ui.GREEN_SOFT, Ui.GREEN) }) { orders() }, 8)
    val actions = Ui.row(ctx, gap = 10)
    Ui.add(actions, Ui.secondary(ctx, ctx.getString(R.string.pass_enter)) { enter() })
    Ui.add(actions, Ui.secondary(ctx, ctx.getString(R.string.pass_scan)) { m.scanPass() })
    Ui.add(col, actions, 10)
  }

  /**
   * expiryDay is a count of days since the epoch, shown as yyyy-MM-dd.
   */
  private fun until(p: Passes.Pass) = ctx.getString(R.string.pass_until, java.time.LocalDate.ofEpochDay(p.expiryDay).toString())

  /** The Buy screen: the member's pass id to copy (or as a QR), the steps to
   *  follow, and Enter/Scan actions. */
  fun buy(kind: Int) {
    val svc = svc() ?: return
    val myId = svc.passId()
    awaitingPass = true            // the only state in which clipboard triage runs
    val title = ctx.getString(if (kind == Passes.ORGANISER) R.string.pass_organiser else R.string.pass_hustle)
    val col = Ui.column(ctx, 0)
    col.addView(ctx.subBar(title) { m.backToYou() })
    Ui.add(col, Ui.body(ctx, ctx.getString(
      if (kind == Passes.ORGANISER) R.string.pass_buy_organiser else R.string.pass_buy_hustle), Ui.BODY), 4)

    Ui.add(col, buyStep(1, R.string.pass_step_copy), 20)
    val idCard = Ui.card(ctx, pad = 16).apply { gravity = Gravity.CENTER_HORIZONTAL }
    idCard.addView(Ui.note(ctx, ctx.getString(R.string.pass_your_id)).apply { gravity = Gravity.CENTER })
    idCard.addView(Ui.mono(ctx, myId, 22f).apply {
      gravity = Gravity.CENTER; setTextIsSelectable(true); setPadding(0, dp(6), 0, dp(10))
    })
    idCard.addView(Ui.primary(ctx, ctx.getString(R.string.pass_copy_id)) {
      val cb = m.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
      // The screen shows the id with spaces for reading; the copied text has them removed.
      cb.setPrimaryClip(android.content.ClipData.newPlainText("pass id", myId.replace(" ", "")))
      android.widget.Toast.makeText(ctx, R.string.pass_copied, android.widget.Toast.LENGTH_SHORT).show()
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    Ui.add(col, idCard, 10)

    Ui.add(col, buyStep(2, R.string.pass_step_pay), 18)
    Ui.add(col, buyStep(3, R.string.pass_step_back), 14)
    Ui.add(col, Ui.warning(ctx, ctx.getString(R.string.pass_safe_head), ctx.getString(R.string.pass_safe_body)), 18)

    // QR of the pass id, without spaces.
    Ui.add(col, Ui.section(ctx, ctx.getString(R.string.pass_rep_head)), 20)
    val qrCard = Ui.card(ctx, bg = Color.WHITE, pad = 12).apply {
      gravity = Gravity.CENTER_HORIZONTAL
    }
    qrCard.addView(ImageView(ctx).apply {
      // The QR holds the same space-free id as the copy button.
      setImageBitmap(Qr.bitmap(myId.replace(" ", ""), 480))
      contentDescription = myId
    }, LinearLayout.LayoutParams(dp(180), dp(180)))
    Ui.add(col, qrCard, 8)
    val actions = Ui.row(ctx, gap = 10)
    Ui.add(actions, Ui.secondary(ctx, ctx.getString(R.string.pass_enter)) { enter() })
    Ui.add(actions, Ui.secondary(ctx, ctx.getString(R.string.pass_scan)) { m.scanPass() })
    Ui.add(col, actions, 18)

    m.setBack { m.backToYou() }
    m.setTab(m.scroll(col))
  }

  private fun buyStep(n: Int, text: Int): LinearLayout {
    val row = Ui.row(ctx, gap = 12).apply { gravity = Gravity.TOP }
    row.addView(android.widget.TextView(ctx).apply {
      this.text = n.toString(); textSize = 14f; gravity = Gravity.CENTER
      setTextColor(Ui.ON_ACCENT); setTypeface(typeface, android.graphics.Typeface.BOLD)
      background = Ui.rounded(ctx, Ui.ACCENT, 14)
    }, LinearLayout.LayoutParams(dp(28), dp(28)))
    row.addView(Ui.body(ctx, ctx.getString(text), Ui.INK),
      LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    return row
  }

  /** While a purchase is pending, offers to add a pass code found on the
   *  clipboard if it reads as a valid pass for this member, once per code. */
  fun checkClipboard() {
    if (!awaitingPass) return
    val cb = m.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager ?: return
    // Reading the clip can throw; any failure counts as an empty clipboard.
    val raw = try { cb.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString() } catch (e: Exception) { null } ?: return
    // Matches "kp1" followed by 40 to 200 base32 letters, digits 2-7, spaces, newlines or hyphens,
    // in either case. trim drops whitespace the match took at its end, so the same code copied
    // with a trailing newline compares equal to offeredClip.
    val code = Regex("""kp1[a-z2-7\s-]{40,200}""", RegexOption.IGNORE_CASE).find(raw)?.value?.trim() ?: return
    // Skipping a code already offered stops every clipboard check from reopening a dialog the
    // member just cancelled.
    if (code == offeredClip || linkOpen) return
    val svc = svc() ?: return
    val chatMe = svc.chatMe() ?: return
    // Only a code that Passes.read accepts for this member's chatMe is offered. Clearing
    // awaitingPass means at most one offer per visit to Buy.
    if (Passes.read(code, chatMe) != null) {
      offeredClip = code
      awaitingPass = false
      fromLink(code)
    }
  }

  /** Dialog to type or paste a pass code. With no prefill, the clipboard is
   *  used when it starts with a kp1 code or holds a c=kp1 link. */
  fun enter(prefill: String = "") {
    var seed = prefill
    // A given prefill always wins. Clipboard errors are ignored and the dialog opens empty.
    if (seed.isEmpty()) try {
      val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
      val raw = cb.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString()
      // The whole clipboard text becomes the seed, not just the code, so a full link is passed to
      // add as it stands.
      if (raw != null && (raw.trim().startsWith("kp1", ignoreCase = true) || raw.contains("c=kp1"))) seed = raw
    } catch (e: Exception) {}
    val input = Ui.field(ctx, ctx.getString(R.string.pass_code_hint), lines = 3).apply { setText(seed) }
    val box = Ui.column(ctx, gap = 8, pad = 0).apply { addView(input) }
    AlertDialog.Builder(ctx).setTitle(R.string.pass_enter).setView(box)
      .setPositiveButton(R.string.pass_add) { _, _ -> add(input.text.toString()) }
      .setNegativeButton(android.R.string.cancel, null).show()
  }

  /** Opening a pass share link: prefill the Enter dialog and ask once. */
  fun fromLink(code: String) {
    // Guards against stacking a second dialog, for example from checkClipboard while a link dialog
    // is showing. The dismiss listener clears it after Add, Cancel or tapping outside.
    if (linkOpen) return
    linkOpen = true
    val input = Ui.field(ctx, ctx.getString(R.string.pass_code_hint), lines = 3).apply { setText(code) }
    val box = Ui.column(ctx, gap = 8, pad = 0).apply { addView(input) }
    AlertDialog.Builder(ctx).setTitle(R.string.pass_enter).setView(box)
      .setPositiveButton(R.string.pass_add) { _, _ -> add(input.text.toString()) }
      .setNegativeButton(android.R.string.cancel, null)
      .setOnDismissListener { linkOpen = false }
      .show()
  }

  fun add(code: String) {
    val p = svc()?.addPass(code)
    val msg = when {
      p == null -> ctx.getString(R.string.pass_bad)
      // A code that addPass accepts but whose pass is not active today reports as expired, not
      // added.
      !p.activeOn(java.time.LocalDate.now().toEpochDay()) -> ctx.getString(R.string.pass_expired)
      else -> ctx.getString(R.string.pass_added,
        ctx.getString(if (p.kind == Passes.ORGANISER) R.string.pass_organiser else R.string.pass_hustle),
        until(p))
    }
    AlertDialog.Builder(ctx).setMessage(msg)
      .setPositiveButton(android.R.string.ok, null).show()
  }

  // -------------------------------------------------------- hustler orders

  /** One order in the hustler's order book. */
  class OrderRow(val conv: String, val buyer: String, val order: Hustle.Order,
                 val at: Long, val paid: Boolean, val ready: Boolean,
                 val repeated: Boolean = false)

  /** Local calendar day of an epoch-millis timestamp. */
  private fun ordersDay(ms: Long) =
    java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).toLocalDate()

  /** The Hustler pass dashboard: today's and the last 7 days' paid totals per
   *  currency, then up to 200 orders. Needs an active Hustler pass. */
  fun orders() {
    val svc = svc() ?: return
    val col = Ui.column(ctx, gap = 12)
    m.setBack { m.backToYou() }
    col.addView(ctx.subBar(ctx.getString(R.string.orders_title)) { m.backToYou() })
    /**
     * Without an active Hustler pass the screen offers only the way to buy one, and no order data
     * is loaded.
     */
    if (svc.activePass(Passes.HUSTLE_PRO) == null) {
      Ui.add(col, Ui.body(ctx, ctx.getString(R.string.orders_locked)), 10)
      Ui.add(col, Ui.primary(ctx, ctx.getString(R.string.pass_get_hustle)) { buy(Passes.HUSTLE_PRO) }, 16)
      m.setTab(m.scroll(col)); return
    }
    val all = svc.orderBook(ctx.getString(R.string.order_paid_text, "\u0000"),
      ctx.getString(R.string.order_ready_text, "\u0000"))
    val todayD = java.time.LocalDate.now()
    /**
     * minusDays(6) gives a seven-day window that includes today. On the 10th it covers the 4th to
     * the 10th.
     */
    val sinceD = todayD.minusDays(6)
    // Totals count paid orders only, each in its own currency.
    val paid = all.filter { it.paid }
    val byCurrency = paid.groupBy { it.order.currency }
    val row = Ui.row(ctx, gap = 10)
    /**
     * One line per currency with any paid order. A currency paid only on earlier days still shows
     * "0.00" for today. "0.00" alone means there are no paid orders at all.
     */
    val today = byCurrency.entries.joinToString("\n") { (cur, rs) ->
      cur + " " + Hustle.money(rs.filter { ordersDay(it.at) == todayD }.sumOf { it.order.total })
    }.ifEmpty { "0.00" }
    val week = byCurrency.entries.joinToString("\n") { (cur, rs) ->
      cur + " " + Hustle.money(rs.filter { !ordersDay(it.at).isBefore(sinceD) }.sumOf { it.order.total })
    }.ifEmpty { "0.00" }
    Ui.add(row, Ui.stat(ctx, ctx.getString(R.string.orders_today), today))
    Ui.add(row, Ui.stat(ctx, ctx.getString(R.string.orders_week), week))
    Ui.add(col, row, 12)
    Ui.add(col, Ui.note(ctx, ctx.getString(R.string.orders_note)), 8)
    if (all.isEmpty()) Ui.add(col, Ui.tip(ctx, ctx.getString(R.string.orders_empty)), 12)
    /**
     * The list stops at 200 rows, but both totals above use every order.
     */
    all.take(200).forEach { o ->
      val pill = when {
        // A repeated request outranks ready and paid.
        o.repeated -> Ui.pill(ctx, ctx.getString(R.string.orders_repeated), Ui.DANGER_SOFT, Ui.DANGER_INK)
        o.ready -> Ui.pill(ctx, ctx.getString(R.string.orders_ready), Ui.GREEN_SOFT, Ui.GREEN)
        o.paid -> Ui.pill(ctx, ctx.getString(R.string.orders_paid), Ui.INFO_SOFT, Ui.GREEN)
        else -> Ui.pill(ctx, ctx.getString(R.string.orders_waiting), Ui.YELLOW_SOFT, Ui.WARN_INK)
      }
      val items = o.order.items.joinToString(", ") { "${it.qty} x ${it.name}" }
      // Buyer-entered text goes through clean().
      Ui.add(col, Ui.listRow(ctx, o.buyer,
        m.clean(o.buyer, false) + " \u00b7 " + o.order.currency + " " + Hustle.money(o.order.total),
        m.clean(o.order.ref + " \u00b7 " + items, false), pill = pill) {
        m.openChat(o.conv)
      }, 8)
    }
    m.setTab(m.scroll(col))
  }

  /** In a chat bubble [card], a received [body] that reads as an order: its reference, items and
   *  total, with Paid and Ready buttons that send their texts with the reference, each marked done
   *  once sent. False when [body] is no order. */
  fun orderCard(card: LinearLayout, conv: String, body: String): Boolean {
    val o = Hustle.parseOrder(body) ?: return false
    val svc = svc() ?: return false
    val row = svc.orderBook(ctx.getString(R.string.order_paid_text, "\u0000"), ctx.getString(R.string.order_ready_text, "\u0000"))
      .firstOrNull { it.conv == conv && it.order.ref == o.ref }
    card.addView(Ui.label(ctx, ctx.getString(R.string.order_head, o.ref)))
    o.items.forEach { card.addView(Ui.body(ctx, m.clean("${it.qty} x ${it.name} \u00b7 ${o.currency} ${Hustle.money(it.minor)}", false))) }
    card.addView(Ui.heading(ctx, o.currency + " " + Hustle.money(o.total)))
    if (row?.repeated == true) card.addView(Ui.note(ctx, ctx.getString(R.string.order_repeated), Ui.DANGER_INK))
    val buttons = Ui.row(ctx, gap = 8)
    for ((label, text, done) in listOf(Triple(R.string.order_paid, R.string.order_paid_text, row?.paid),
        Triple(R.string.order_ready, R.string.order_ready_text, row?.ready)))
      Ui.add(buttons, Ui.secondary(ctx, (if (done == true) "\u2713 " else "") + ctx.getString(label)) {
        svc.sendChat(conv, ctx.getString(text, o.ref))
      }.apply { isEnabled = done != true })
    Ui.add(card, buttons, 8)
    return true
  }
}
