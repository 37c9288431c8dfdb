package mivotro.core.emergency

import mivotro.core.bundle.Bundle
import mivotro.core.bundle.BundleKind
import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.trust.TrustGraph
import mivotro.core.wire.WireException

/**
 * Holds received alerts and their endorsements. Alerts ride ordinary signed bundles with
 * priority = 200 + severity and are rate-limited per author unless the author is trusted at least KNOWN.
 * An alert is VERIFIED when at least `threshold` of its author and endorsers are me or trusted at least
 * KNOWN — else UNVERIFIED.
 */
class AlertBoard(
    private val trust: TrustGraph,
    private val threshold: Int = 2,
    private val perAuthorPerHour: Int = 3,
) {
    class View(val bundle: Bundle, val alert: Alert, val endorsers: Set<PubKey>, val status: Status)
    enum class Status { VERIFIED, UNVERIFIED }

    private val alerts = LinkedHashMap<Hash, Bundle>()
    private val endorsements = LinkedHashMap<Hash, LinkedHashSet<PubKey>>()
    private val received = LinkedHashMap<PubKey, ArrayDeque<Long>>()

    /** Admits an alert (kind 1) or an endorsement (kind 2); returns whether it was accepted. */
    fun admit(b: Bundle, now: Long): Boolean {
        if (trust.isBlocked(b.author) || trust.isEquivocator(b.author)) return false
        // Accepts created from six hours before now to one hour after; with now at 10h, created 4h
        // through 11h passes.
        if (b.created < now - MAX_AGE_MS || b.created > now + MAX_SKEW_MS) return false
        when (b.kind) {
            BundleKind.ALERT -> {
                // decode() throws only WireException.
                try { Alert.decode(b.body) } catch (e: WireException) { return false }
                val q = received.getOrPut(b.author) { ArrayDeque() }
                // Entries are appended in call order, so the oldest sits first only while now
                // never decreases.
                while (q.isNotEmpty() && now - q.first() > 3_600_000L) q.removeFirst()
                // At most perAuthorPerHour alerts per author per hour, unless the author is trusted at least KNOWN.
                if (q.size >= perAuthorPerHour && trust.trust(b.author) < KNOWN) return false
                // The receipt time is recorded even for trusted authors, so their alerts count
                // toward the window.
                q.addLast(now)
                // A repeated id overwrites the stored bundle but still uses a rate slot.
                alerts[b.id] = b
                return true
            }
            BundleKind.ALERT_ENDORSE -> {
                val alert = try { AlertEndorse.decode(b.body).alert } catch (e: WireException) { return false }
                // An endorsement of an alert not held is kept only while the endorsements map is below its bound.
                if (!alerts.containsKey(alert) && endorsements.size >= MAX_TRACKED) return false
                val s = endorsements.getOrPut(alert) { LinkedHashSet() }
                if (s.size >= 64) return false     // per-alert endorser cap
                // A repeated endorser returns false.
                return s.add(b.author)
            }
            else -> return false
        }
    }

    /** Drops alerts whose bundle is no longer held, endorsements of alerts not held once the map passes half
     *  its bound, and rate-limit entries older than an hour. */
    fun prune(isHeld: (Hash) -> Boolean, now: Long) {
        alerts.keys.filter { !isHeld(it) }.forEach { alerts.remove(it) }
        // Endorsements of held alerts are never dropped here.
        if (endorsements.size > MAX_TRACKED / 2) endorsements.keys.filter { !alerts.containsKey(it) }
            .forEach { endorsements.remove(it) }
        received.entries.removeIf { (_, q) ->
            while (q.isNotEmpty() && now - q.first() > 3_600_000L) q.removeFirst(); q.isEmpty()
        }
    }

    fun views(): List<View> = alerts.values.map { b ->
        val a = Alert.decode(b.body)
        val endorsers = endorsements[b.id].orEmpty()
        // The author counts once even when also an endorser; with threshold 2, a KNOWN author plus
        // one KNOWN endorser is VERIFIED.
        val vouchers = (endorsers + b.author).count { it == trust.me || trust.trust(it) >= KNOWN }
        View(b, a, endorsers, if (vouchers >= threshold) Status.VERIFIED else Status.UNVERIFIED)
    }.sortedWith(compareByDescending<View> { it.status == Status.VERIFIED }
        .thenByDescending { it.alert.severity }.thenByDescending { it.bundle.created })

    /**
     * Rebuilds every view per call; null when the id is not held.
     */
    fun status(id: Hash): Status? = views().firstOrNull { it.bundle.id == id }?.status

    companion object {
        const val MAX_AGE_MS = 6L * 3_600_000L
        const val MAX_SKEW_MS = 3_600_000L
        const val MAX_TRACKED = 4096                  // bound on tracked endorsement entries
        /**
         * Alerts get 201..204; endorsements use 200, below every alert.
         */
        const val PRIORITY_BASE = 200                 // priority = 200 + severity (1..4)
        const val KNOWN = 0.1                         // minimum trust for an identity to count as known

        fun create(id: Identity, now: Long, severity: Int, area: String, text: String,
                   lifetimeMs: Long = 24 * 3_600_000L): Bundle =
            Bundle.create(id, now, now + lifetimeMs, BundleKind.ALERT, Bundle.Dest.Broadcast,
                PRIORITY_BASE + severity, Alert(severity, area, text).encode())

        /**
         * The endorsement expires together with the alert it endorses.
         */
        fun endorse(id: Identity, now: Long, alert: Bundle): Bundle =
            Bundle.create(id, now, alert.expires, BundleKind.ALERT_ENDORSE, Bundle.Dest.Broadcast,
                PRIORITY_BASE, AlertEndorse(alert.id).encode())
    }
}
