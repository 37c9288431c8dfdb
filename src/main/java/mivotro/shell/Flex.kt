package mivotro.shell

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.StringRes

import java.time.LocalDate

import mivotro.core.id.PubKey

/**
 * Badges and streaks that are earned only by counting things that already happened:
 * meeting sessions, drops posted, shares, voice messages, calls, rooms, tickets, wins
 * and trivia. The counters are bumped by their call sites; the streaks this class
 * keeps itself, per person met.
 *
 * Kept in its own SharedPreferences and bound to the current identity, so binding a
 * different identity starts from a clean slate.
 */
class Flex(private val ctx: Context) {

    private val p = ctx.getSharedPreferences("mivotro-flex", Context.MODE_PRIVATE)

    @Synchronized
    fun bindTo(me: PubKey) {
        val id = me.encode()
        // Any other stored owner, or none on first run, wipes every counter, streak, reported
        // badge and first-seen year before the new owner is recorded.
        if (p.getString("owner", null) != id) p.edit().clear().putString("owner", id).apply()
    }

    private fun today() = LocalDate.now().toEpochDay()

    // ---- streaks ----

    /**
     * A meeting with [k] happened. Does nothing when one was already counted today;
     * extends the streak when the last one was yesterday, otherwise starts a fresh
     * streak of 1. Returns whether the streak is longer than one day. The person is
     * also added to the set of people met.
     */
    @Synchronized
    fun met(k: PubKey): Boolean {
        // A never-met key reads as Long.MIN_VALUE, which never equals yesterday and never counts
        // as live in streak().
        val id = k.encode(); val last = p.getLong("last-$id", Long.MIN_VALUE); val t = today()
        // Returns false even while a streak is running, because the streak was already counted
        // today.
        if (last == t) return false                          // already counted today
        // Last met on day 100 with 4 days, met again on day 101: 5 days. Met on day 102 instead:
        // back to 1.
        val days = if (last == t - 1) p.getInt("days-$id", 0) + 1 else 1
        val best = maxOf(days, p.getInt("best-$id", 0))
        p.edit().putLong("last-$id", t).putInt("days-$id", days).putInt("best-$id", best)
            .putStringSet("met", capped((p.getStringSet("met", emptySet()) ?: emptySet()) + id))
            .apply()
        bestEver(best)
        return days > 1
    }

    fun streak(k: PubKey): Streak {
        val id = k.encode(); val last = p.getLong("last-$id", Long.MIN_VALUE); val t = today()
        // A streak last extended yesterday still shows its days until today ends.
        val live = last >= t - 1                             // today OR yesterday still counts
        return Streak(k, if (live) p.getInt("days-$id", 0) else 0, p.getInt("best-$id", 0), live)
    }

    /**
     * Keys that fail to decode are skipped. Only live streaks of at least two days are listed,
     * longest first.
     */
    fun streaks(): List<Streak> = (p.getStringSet("met", emptySet()) ?: emptySet())
        .mapNotNull { PubKey.decode(it) }.map { streak(it) }
        .filter { it.alive && it.days >= 2 }.sortedByDescending { it.days }

    /**
     * Keeps at most [MAX_MET] ids, dropping the ones met longest ago together with their
     * streak data. An id with no stored day yet counts as the newest.
     */
    private fun capped(ids: Set<String>): Set<String> {
        if (ids.size <= MAX_MET) return ids
        // When met() calls this, the new last day is not applied yet, so a newly added id reads
        // MAX_VALUE and is kept. At 501 ids, the one met longest ago is dropped.
        val drop = ids.sortedBy { p.getLong("last-$it", Long.MAX_VALUE) }.take(ids.size - MAX_MET)
        val ed = p.edit()
        drop.forEach { id -> ed.remove("last-$id").remove("days-$id").remove("best-$id") }
        ed.apply()
        return ids - drop.toSet()
    }

    fun peopleMet(): Int = (p.getStringSet("met", emptySet()) ?: emptySet()).size

    // ---- counters (the rest of the reel) ----

    @Synchronized
    fun count(what: String, by: Int = 1) =
        p.edit().putInt("n-$what", p.getInt("n-$what", 0) + by).apply()

    /**
     * A counter that was never bumped reads 0.
     */
    fun n(what: String) = p.getInt("n-$what", 0)

    private fun bestEver(b: Int) {
        // Only grows, so a broken streak never takes back a streak badge.
        if (b > p.getInt("bestEver", 0)) p.edit().putInt("bestEver", b).apply()
    }

    // ---- the reel ----

    class Badge(val id: String, @StringRes val title: Int, @StringRes val hint: Int, val earned: Boolean)

    /**
     * The full collection, earned or not. [hasGuardians] together with [paperShown]
     * earns the "guarded" badge.
     */
    fun badges(hasGuardians: Boolean, paperShown: Boolean): List<Badge> {
        /**
         * best is the longest streak with anyone, including people already dropped by the cap.
         */
        val people = peopleMet(); val best = p.getInt("bestEver", 0)
        return listOf(
            Badge("friend1",   R.string.badge_first_friend, R.string.badge_first_friend_hint, people >= 1),
            Badge("friend10",  R.string.badge_connector,    R.string.badge_connector_hint,    people >= 10),
            Badge("friend50",  R.string.badge_chief,        R.string.badge_chief_hint,        people >= 50),
            Badge("streak3",   R.string.badge_streak3,      R.string.badge_streak3_hint,      best >= 3),
            Badge("streak7",   R.string.badge_streak7,      R.string.badge_streak7_hint,      best >= 7),
            Badge("streak30",  R.string.badge_streak30,     R.string.badge_streak30_hint,     best >= 30),
            Badge("drop1",     R.string.badge_drop1,        R.string.badge_drop1_hint,        n(DROPS) >= 1),
            Badge("drop10",    R.string.badge_drop10,       R.string.badge_drop10_hint,       n(DROPS) >= 10),
            Badge("share1",    R.string.badge_share1,       R.string.badge_share1_hint,       n(SHARED) >= 1),
            Badge("share25",   R.string.badge_share25,      R.string.badge_share25_hint,      n(SHARED) >= 25),
            Badge("voice10",   R.string.badge_voice10,      R.string.badge_voice10_hint,      n(VOICE) >= 10),
            Badge("call1",     R.string.badge_call1,        R.string.badge_call1_hint,        n(CALLS) >= 1),
            Badge("room1",     R.string.badge_room1,        R.string.badge_room1_hint,        n(ROOMS) >= 1),
            Badge("host1",     R.string.badge_host1,        R.string.badge_host1_hint,        n(HOSTED) >= 1),
            Badge("ticket1",   R.string.badge_ticket1,      R.string.badge_ticket1_hint,      n(TICKETS) >= 1),
            Badge("win1",      R.string.badge_win1,         R.string.badge_win1_hint,         n(WINS) >= 1),
            Badge("win10",     R.string.badge_win10,        R.string.badge_win10_hint,        n(WINS) >= 10),
            Badge("trivia5",   R.string.badge_trivia5,      R.string.badge_trivia5_hint,      n(TRIVIA) >= 5),
            Badge("guarded",   R.string.badge_guarded,      R.string.badge_guarded_hint,      hasGuardians && paperShown),
            Badge("early",     R.string.badge_early,        R.string.badge_early_hint,        firstSeenYear() < 2027),
        )
    }

    /** Badges earned but not reported yet; marks them as reported. */
    @Synchronized
    fun newlyEarned(all: List<Badge>): List<Badge> {
        val told = p.getStringSet("told", emptySet()) ?: emptySet()
        val fresh = all.filter { it.earned && it.id !in told }
        // The + builds a new set. Each badge id is reported once per bound identity, because
        // bindTo clears this set.
        if (fresh.isNotEmpty()) p.edit().putStringSet("told", told + fresh.map { it.id }).apply()
        return fresh
    }

    private fun firstSeenYear(): Int {
        var y = p.getInt("firstYear", 0)
        // The first read records the current year, and later reads keep returning it.
        if (y == 0) { y = LocalDate.now().year; p.edit().putInt("firstYear", y).apply() }
        return y
    }

    companion object {
        const val MAX_MET = 500

        // Counter keys.
        const val DROPS = "drops"
        /**
         * Stored under "n-" plus the key, and read through n() with the same value.
         */
        const val SHARED = "shared"
        const val VOICE = "voice"
        const val CALLS = "calls"
        const val ROOMS = "rooms"
        const val HOSTED = "hosted"
        const val TICKETS = "tickets"
        const val WINS = "wins"
        const val TRIVIA = "trivia"

        /** Ids of badges that are treated as private. */
        val PRIVATE_BADGES = setOf("guarded")
    }

    /**
     * days is 0 when the streak is not alive. best is kept either way.
     */
    class Streak(val key: PubKey, val days: Int, val best: Int, val alive: Boolean)
}
