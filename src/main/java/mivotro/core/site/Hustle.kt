package mivotro.core.site

/**
Order-text handling for the selling site.

The rules below are that the buyer is shown a price BEFORE anyone is paid,
that payment is local and off-rail, that it refuses what it cannot parse
rather than guessing, and that it makes no claim a cell site cannot keep.

No framework import here.
*/
object Hustle {

    /** ISO-4217 currencies whose minor unit is 1/100. A currency with a
     *  different minor unit is a change to THIS code, never a silent
     *  scaling. */
    val CURRENCIES = listOf("GHS", "NGN", "KES", "XOF", "USD")

    /** The ceiling one order is worth. A hustle stall, not a till — beyond
     *  this the right place is the one that holds the books. */
    const val MAX_PRICE: Long = 100_000_000 // 1,000,000 major units
    const val MAX_QTY = 99

    private val NUMBER = Regex("""(\d{1,3}(?:,\d{3})+|\d+)(?:\.(\d{1,2}))?""")

    /** A money string as typed in the page's prefilled box, as a MINOR-unit
     *  number, or null when it is not a single unambiguous amount. "1,200",
     *  "1200.5", "10.00 each" all parse; "около десяти", "1.200,50" do not.
     *  Exactly one group of digits may be present: a price with two numbers in
     *  it is a reading the rule cannot make, and that is the buyer's to fix. */
    fun parsePrice(text: String): Long? {
        val hits = NUMBER.findAll(text).toList()
        // Zero numbers or more than one number are refused, so "2 for 10" gives null.
        if (hits.size != 1) return null
        val m = hits[0]
        val major = m.groupValues[1].replace(",", "")
        // The 9-digit cap keeps maj * 100 well inside the Long range before the MAX_PRICE check.
        if (major.length > 9) return null
        val maj = major.toLongOrNull() ?: return null
        // One or two decimals are padded to two, so "1200.5" becomes 120050.
        val minor = m.groupValues[2].let { if (it.isEmpty()) 0 else it.padEnd(2, '0').toLong() }
        val total = maj * 100 + minor
        // A zero amount is refused.
        return if (total in 1..MAX_PRICE) total else null
    }

    /** Minor units as a plain two-decimal string, for the line the buyer reads
     *  and pays. 4500 -> "45.00". */
    fun money(minor: Long): String =
        "${minor / 100}." + (minor % 100).toString().padStart(2, '0')

    // === Mobile-money destination ====================================

    /** A MoMo destination number as typed, or null. The site sends a PERSON
     *  out to pay this number, so a sloppy one is not a tidy miss — it is a
     *  payment going to the wrong account or nowhere. So: digits (and an
     *  optional leading +, spaces), a plausible length, NOTHING else.
     *  A letter in it is not a mobile number and is refused rather than cleaned
     *  up, because "cleaning" a number is how one pays STRANGERS. */
    fun cleanMomo(s: String): String? {
        val trimmed = s.trim()
        if (!trimmed.matches(Regex("""\+?[0-9 ]{9,20}"""))) return null
        val digits = trimmed.count { it.isDigit() }
        // The digit count, not the string length, is held to 9..15. Spaces are kept in the
        // returned value.
        return if (digits in 9..15) trimmed else null
    }

    /** The account NAME the buyer sees next to the number, so a wrong-but-
     *  plausible number is caught by eye before money leaves. Letters, spaces,
     *  '.', '\'' and '-' only; this is a display label, not an instruction.
     *  Returns null for anything but a short name. */
    fun cleanMomoName(s: String): String? {
        // Runs of whitespace collapse to one space before the length check.
        val name = s.trim().replace(Regex("""\s+"""), " ")
        if (name.length !in 2..60) return null
        // isLetter accepts letters of any script.
        if (!name.all { it.isLetter() || it == ' ' || it == '.' || it == '\'' || it == '-' })
            return null
        return name
    }

    /** The order text as the site writes it, so the buyer sees exactly what
     *  goes in the chat and exactly where to pay — the site moved no money.
     *  The form is fixed and parseable:

        ```
        ORDER KIL-1234
        1 x Jollof rice - GHS 45.00
        2 x Gari soup - GHS 20.00
        Total: GHS 65.00
        Pay by MoMo to 024xxxxxxx (Account Name), reference KIL-1234
        ```

     This is the format [parseOrder] reads back. */
    fun orderText(
        ref: String,
        currency: String,
        items: List<Item>,
        momo: String,
        momoName: String
    ): String = buildString {
        append("ORDER ").append(ref).append('\n')
        for (it in items) {
            append(it.qty).append(" x ").append(it.name)
            append(" - ").append(currency).append(' ').append(money(it.minor)).append('\n')
        }
        append("Total: ").append(currency).append(' ')
        // The total sums minor without multiplying by qty, so minor is the whole line's amount.
        append(money(items.sumOf { it.minor })).append('\n')
        append("Pay by MoMo to ").append(momo)
            .append(" (").append(momoName).append(")")
            .append(", reference ").append(ref)
    }

    class Item(val name: String, val qty: Int, val minor: Long)

    /** A parsed order. */
    class Order(
        val ref: String,
        val currency: String,
        val items: List<Item>,
        val total: Long,
        val momo: String,
        val momoName: String
    )

    // === Reading an order back ======================================

    private val HEAD = Regex("""^ORDER (KIL-[0-9A-F]{4,8})$""")
    /**
     * Quantity is 1..99 with no leading zero. The amount has exactly two decimals.
     */
    private val LINE = Regex("""^([1-9][0-9]?) x (.{1,60}) - ([A-Z]{3}) ([0-9]{1,9}\.[0-9]{2})$""")
    private val TOTAL = Regex("""^Total: ([A-Z]{3}) ([0-9]{1,9}\.[0-9]{2})$""")
    private val PAY = Regex("""^Pay by MoMo to (\+?[0-9 ]{9,20}) \((.{2,60})\), reference (KIL-[0-9A-F]{4,8})$""")

    /** Read an order message, or null. ONE wrong line makes the whole thing
     *  null — a half-read order that looks complete is how wrong money is
     *  asked for. Every line must be accounted for, the total must actually
     *  equal the sum of the lines, and the reference must match the header, or
     *  it is not an order. */
    fun parseOrder(text: String): Order? {
        /**
         * A blank line between items ends the item list, and the parse then fails.
         */
        val lines = text.trim().lines().map { it.trim() }
        if (lines.size < 3 || lines.size > 40) return null
        val head = HEAD.matchEntire(lines[0]) ?: return null
        val ref = head.groupValues[1]

        val items = mutableListOf<Item>()
        var currency: String? = null
        var i = 1
        while (i < lines.size) {
            val line = LINE.matchEntire(lines[i]) ?: break
            val (_, qty, name, cur, amt) = line.groupValues
            // Every line must carry the same currency.
            if (currency == null) currency = cur else if (cur != currency) return null
            items += Item(name, qty.toInt(), toMinor(amt))
            i++
        }
        if (items.isEmpty() || i >= lines.size) return null
        val tot = TOTAL.matchEntire(lines[i]) ?: return null
        /**
         * Currency is checked against CURRENCIES only here, once for the whole order.
         */
        if (tot.groupValues[1] != currency || currency !in CURRENCIES) return null
        val total = toMinor(tot.groupValues[2])
        /**
         * The total must equal the sum of the lines exactly. For example, 4500 + 2000 must read
         * 65.00.
         */
        if (items.sumOf { it.minor } != total) return null
        i++

        // MoMo line + nothing after it.
        if (i + 1 != lines.size) return null
        val pay = PAY.matchEntire(lines[i]) ?: return null
        /**
         * The number passes through cleanMomo as well, so the 9..15 digit rule applies.
         */
        val momo = cleanMomo(pay.groupValues[1]) ?: return null
        val momoName = cleanMomoName(pay.groupValues[2]) ?: return null
        if (pay.groupValues[3] != ref) return null

        /**
         * At least one item matched, so currency is set.
         */
        return Order(ref, currency!!, items, total, momo, momoName)
    }

    private fun toMinor(s: String): Long {
        val parts = s.split(".")
        // The input matched a regex with one dot and two decimals, so "45.00" becomes 4500.
        return parts[0].toLong() * 100 + parts[1].toLong()
    }
}
