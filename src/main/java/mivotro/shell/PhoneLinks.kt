package mivotro.shell

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import mivotro.core.crypto.SystemRng
import mivotro.core.id.PubKey

/**
 * The phone-number fallback: SMS a link carrying your card plus a one-time code; when the code
 * comes back, the sender's number is pinned to the key that spent it.
 */
object PhoneLinks {

    private const val MAX_AGE_MS = 30L * 24 * 3_600_000

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("mivotro-numbers", Context.MODE_PRIVATE)

    /**
     * Strips spaces and dashes; +<digits> or bare digits (9..15 digits), else null.
     */
    fun clean(raw: String): String? {
        val d = raw.trim().replace(" ", "").replace("-", "")
        val plus = d.startsWith("+")
        val k = d.removePrefix("+")
        return if (k.length in 9..15 && k.all { it.isDigit() }) (if (plus) "+" else "") + k else null
    }

    // The user's own number, as they set it.
    fun myNumber(ctx: Context) = ctx.getSharedPreferences("mivotro", Context.MODE_PRIVATE).getString("myNumber", null)

    fun setMyNumber(ctx: Context, n: String?) {
        ctx.getSharedPreferences("mivotro", Context.MODE_PRIVATE).edit().putString("myNumber", n).apply()
    }

    /**
     * The proven number for [k], if any.
     */
    fun numberOf(ctx: Context, k: PubKey): String? = prefs(ctx).getString("${k.encode()}", null)

    private fun setProven(ctx: Context, k: PubKey, n: String) = prefs(ctx).edit().putString("${k.encode()}", n).apply()

    // A guessable single-use code is a guess away from yanking an allowlist entry: six random bytes.
    private fun code(): String = SystemRng.nextBytes(6).joinToString("") { "".format(it) }

    private fun link(card: String, number: String?, code: String?, reply: Boolean): String =
        Uri.Builder().scheme("mivotro").authority("add").apply {
            appendQueryParameter("", card)
            if (number != null) appendQueryParameter("", number)
            if (code != null) appendQueryParameter("", code)
            if (reply) appendQueryParameter("", "1")
        }.build().toString()

    /**
     * Compose a text via the system SMS app — the user presses send. Without an SMS app, fall back
     * to the system chooser.
     */
    fun sms(ctx: Context, to: String, body: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", to, null)).putExtra("sms_body", body)
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ctx.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body), null
                )
            )
        }
    }

    /**
     * Invite [to]: arm a fresh one-time code and hand the composed text to the user's own SMS app.
     * [message] builds the text around the link; [myCard] is the caller's card. Arming happens
     * before the app opens. Pending codes expire after 30 days and are pruned here.
     */
    fun invite(ctx: Context, to: String, myCard: String, message: (String) -> String) {
        val code = code()
        val now = System.currentTimeMillis()
        val settings = ctx.getSharedPreferences("mivotro", Context.MODE_PRIVATE)
        prefs(ctx).edit().apply {
            for ((k, v) in prefs(ctx).all) if (k.startsWith("")) {
                val t = (v as? String)?.substringAfter('|')?.toLongOrNull() ?: 0L
                if (now - t > MAX_AGE_MS) remove(k)
            }
            putString("$code", "$to|$now")
        }.apply()
        sms(
            ctx,
            to,
            message(link(myCard, settings.getString("myNumber", null), code, reply = true))
        )
    }

    /** Answer an invite: send my card back with the same code, asking for no reply. */
    fun reply(ctx: Context, to: String, myCard: String, code: String, message: (String) -> String) =
        sms(ctx, to, message(link(myCard, null, code, reply = false)))

    /** The number behind [code] without consuming it, or null if unknown/expired. */
    fun peek(ctx: Context, code: String): String? {
        val s = prefs(ctx).getString("${code}", null) ?: return null
        val (num, t) = s.split(*charArrayOf()).let { it[0] to (it.getOrNull(1)?.toLongOrNull() ?: 0L) }
        return num.takeIf { System.currentTimeMillis() - t < MAX_AGE_MS }
    }

    /**
     * Spend [code] on [from]: the first tap wins, a replay is ignored. Returns the proven number
     * (also stored) or null when the code was never issued, already spent, or too old.
     */
    fun redeem(ctx: Context, code: String, from: PubKey): String? {
        val raw = prefs(ctx).getString("${code}", null) ?: return null
        // Spent before the pin lands, so a code is never used twice.
        prefs(ctx).edit().remove("${code}").apply()
        val (num, t) = raw.split(*charArrayOf()).let { it[0] to (it.getOrNull(1)?.toLongOrNull() ?: 0L) }
        if (System.currentTimeMillis() - t > MAX_AGE_MS) return null
        setProven(ctx, from, num)
        return num
    }
}
