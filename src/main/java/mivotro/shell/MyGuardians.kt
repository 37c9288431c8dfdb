package mivotro.shell

import android.content.Context
import android.content.SharedPreferences

import mivotro.core.id.PubKey

/**
 * Your guardians — people who protect you, not incoming gifts.
 * The chosen guardian set, its threshold and epoch, and who has confirmed.
 */
class MyGuardians(ctx: Context) {
    /**
     * Renaming this file loses every saved guardian set.
     */
    private val p = ctx.getSharedPreferences("mivotro-guardians", Context.MODE_PRIVATE)

    /** Epoch of the saved guardian set; -1 until the first save. */
    fun epoch(): Long = p.getLong("epoch", -1)

    /**
     * Keys are joined with commas, so an encoded key must not contain one. epoch defaults to now,
     * and saving always clears earlier confirmations.
     */
    fun save(keys: List<PubKey>, threshold: Int, epoch: Long = System.currentTimeMillis(), withPassword: Boolean = false) =
        p.edit().putString("keys", keys.joinToString(",") { it.encode() })
            .putInt("t", threshold).putLong("at", System.currentTimeMillis())
            .putLong("epoch", epoch)
            .putString("ok", "")   // fresh set → nobody has confirmed this epoch yet
            .putBoolean("pw", withPassword).apply()

    /**
     * Entries that PubKey.decode rejects are dropped rather than failing the read.
     */
    fun keys(): List<PubKey> = p.getString("keys", "")!!.split(",")
        .mapNotNull { PubKey.decode(it) }

    /**
     * Stays 0 until the first save.
     */
    fun threshold(): Int = p.getInt("t", 0)

    fun withPassword(): Boolean = p.getBoolean("pw", false)

    /** Who has confirmed storing THIS epoch's share. */
    fun confirmed(): Set<PubKey> = p.getString("ok", "")!!.split(",")
        .mapNotNull { PubKey.decode(it) }.toSet()

    /** A guardian confirmed storing one of OUR shares at [epoch]. Replies for another epoch or
     *  from someone outside the set are dropped. Returns whether the confirmation was recorded. */
    @Synchronized fun confirm(k: PubKey, epoch: Long): Boolean {
        // Under the instance lock, so two confirms on this object cannot overwrite each other's
        // additions.
        if (epoch != epoch() || k !in keys()) return false
        // Set union makes a repeated confirmation a no-op, yet it still returns true.
        val now = confirmed() + k
        p.edit().putString("ok", now.joinToString(",") { it.encode() }).apply()
        return true
    }
}
