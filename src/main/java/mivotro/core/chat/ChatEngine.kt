package mivotro.core.chat

import mivotro.core.crypto.Blake3
import mivotro.core.crypto.Rng
import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.media.Media
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

// Chat over mesh DMs: direct and group conversations, read receipts and
// disappearing messages. Pure logic: the app persists the export() blob, feeds
// inbound envelope text into receive(), and sends the items it's handed back.
//
// Groups have a deterministic id (admin + random nonce) and a versioned member
// list that only the admin changes; the sender fans each message out to every
// other member pairwise. receive() dedups on (sender, message id), so a resent
// item is harmless.
class ChatEngine(private val me: PubKey, private val rng: Rng, private val clock: () -> Long) {
    class MediaRef(
        val kind: Int, val mime: String, val size: Long, val durationMs: Long,
        val key: ByteArray, val chunks: List<Hash>
    ) {
        init {
            require(kind in VOICE..VIDEO && mime.length <= MAX_MIME)
            require(size in 1..Media.MAX_BYTES && durationMs in 0..MAX_DURATION_MS)
            require(key.size == 32 && chunks.size in 1..Media.MAX_CHUNKS)
        }

        companion object {
            const val VOICE = 1
            const val PHOTO = 2
            const val VIDEO = 3
            const val MAX_MIME = 80
            const val MAX_DURATION_MS = 600_000L
        }
    }

    class Msg(
        val id: String, val conv: String, val from: PubKey, val sentAt: Long,
        val receivedAt: Long, body: String, val replyTo: String?,
        var status: Status, val deliveredTo: MutableSet<PubKey> = HashSet(),
        val readBy: MutableSet<PubKey> = HashSet(), media: MediaRef? = null,
        val ttlMs: Long = 0,
        val viewOnce: Boolean = false
    ) {
        var body: String = body; internal set
        var media: MediaRef? = media; internal set  // cleared once viewed
        var opened = false; internal set            // view-once already seen
        // When this message vanishes; Long.MAX_VALUE if it never does.
        val expiresAt: Long get() = if (ttlMs > 0) receivedAt + ttlMs else Long.MAX_VALUE
    }

    enum class Status { SENDING, QUEUED, DELIVERED, READ, FAILED }

    class Conversation(val id: String) {
        val messages = ArrayList<Msg>()
        var unread = 0
        var timerMs = 0L; internal set  // auto-delete timer applied to messages sent here
        val lastAt get() = messages.lastOrNull()?.receivedAt ?: 0L
    }

    class Group(
        val id: String, val nonce: ByteArray, var version: Long, var name: String,
        val admin: PubKey, var members: List<PubKey>, var active: Boolean
    )

    class Outbox(val items: List<Pair<PubKey, String>>) { companion object { val EMPTY = Outbox(emptyList()) } }
    class Received(val conv: String?, val message: Msg?, val outbox: Outbox)

    private val convs = LinkedHashMap<String, Conversation>()
    private val groups = LinkedHashMap<String, Group>()  // group id hex -> state
    private val seen = LinkedHashSet<String>()           // stored sender+msgId keys, for dedup
    // Group messages can arrive before the group exists here (the group state
    // and the messages race). Hold them briefly, oldest dropped first.
    private val pending = ArrayList<Triple<PubKey, Envelope.Text, Long>>()  // sender, msg, heldAt
    private val pendingDelivered = LinkedHashMap<PubKey, MutableList<ByteArray>>()  // flushed in batches
    private val groupCreated = HashMap<String, Long>()  // group conv id -> when this device learned of it; orders groups without messages
    // Recently expired messages (key -> forget-after), so a re-delivery of one
    // of these, arriving after sweep(), can't resurrect vanished content.
    private val vanished = LinkedHashMap<String, Long>()
    // Index over the same Msg objects that sit in convs' lists, so recording a
    // receipt for one message id doesn't need a scan. Maintained alongside
    // every insert and drop.
    private val byId = HashMap<String, Msg>()
    // Approximate bytes of all stored message bodies.
    private var totalBytes = 0L

    var readReceipts = true

    // Policy hook, app-wired: whether a peer is an accepted contact. A
    // non-contact's conversations get tighter caps and are evicted first.
    var isContact: (PubKey) -> Boolean = { true }

    /**
     * Groups are listed even with no messages. They are ordered by the later of their last message
     * and when this device learned of them.
     */
    fun conversations(): List<Conversation> =
        convs.values.filter { it.messages.isNotEmpty() || isGroup(it.id) }
            .sortedByDescending { maxOf(it.lastAt, groupCreated[it.id] ?: 0L) }

    fun conversation(id: String): Conversation? { return convs[id] }
    fun group(convId: String): Group? { return groupIdOf(convId)?.let { groups[it] } }
    fun totalUnread(): Int { return convs.values.sumOf { it.unread } }

    fun openDirect(k: PubKey): String {
        val convId = directConv(k)
        convs.getOrPut(convId) { Conversation(convId) }
        return convId
    }

    // Returns the local echo and what to send to each recipient.
    fun sendText(convId: String, body: String, replyTo: String? = null, media: MediaRef? = null, viewOnce: Boolean = false): Pair<Msg, Outbox> {
        val trimmed = body.trim()
        // A voice note or photo can ship with an empty caption.
        require(trimmed.isNotEmpty() || media != null) { "message empty or too long" }
        // The limit counts UTF-8 bytes, not characters.
        val bytes = trimmed.toByteArray()
        require(bytes.size <= MAX_BODY) { "message empty or too long" }
        require(!viewOnce || media?.kind == MediaRef.PHOTO) { "view once is for photos" }
        val recipients = recipients(convId)
        require(recipients.isNotEmpty()) { "nobody to send to" }
        val msgId = rng.nextBytes(16)
        val sentAt = clock()
        // Group ids are 32 lowercase hex chars, giving 16 bytes on the wire.
        val group = if (groupIdOf(convId) != null) hexToBytes(groupIdOf(convId)!!) else null
        val timerMs = convs[convId]?.timerMs ?: 0L
        val text = Envelope.Text(
            msgId, group, sentAt, trimmed, replyTo?.let { hexToBytes(it) }, media,
            timerMs, viewOnce
        )
        val item = Msg(hex(msgId), convId, me, sentAt, sentAt, trimmed, replyTo, Status.SENDING,
            media = if (viewOnce) null else media, ttlMs = timerMs, viewOnce = viewOnce)
        // The sender's copy carries no media, and opened is set so openViewOnce never applies to
        // it.
        if (viewOnce) item.opened = true  // the sender keeps no viewable copy
        store(item)
        val wire = Envelope.encode(text)
        return item to Outbox(recipients.map { it to wire })
    }

    // Set the auto-delete timer for a conversation. Local state that rides along
    // with outgoing messages, not a separate wire envelope.
    fun setTimer(convId: String, ms: Long) {
        // Setting a timer creates the conversation if it doesn't exist yet.
        require(ms in TIMERS) { "timer" }
        (convs[convId] ?: Conversation(convId).also { convs[convId] = it }).timerMs = ms
    }

    // Consume a peer's view-once photo: hand back its media once, then clear
    // it. Returns null if there's nothing to view.
    fun openViewOnce(convId: String, msgId: String): MediaRef? {
        val item = convs[convId]?.messages?.find { it.id == msgId && it.from != me && it.viewOnce } ?: return null
        if (item.opened) return null
        val m = item.media ?: return null
        // Cleared before returning, so a second call for the same message yields null.
        item.media = null
        item.opened = true
        return m
    }

    // Drop every message whose timer has run out. Idempotent, safe to call
    // often. Returns what vanished so the app can erase their media blobs.
    fun sweep(): List<Msg> {
        val now = clock()
        val expired = ArrayList<Msg>()
        for (conv in convs.values) {
            var i = 0
            while (i < conv.messages.size) {
                val m = conv.messages[i]
                if (m.expiresAt <= now) {
                    // unread counts the trailing peers' messages, as markRead takes them. With 10
                    // peers' messages and unread 3, the last 3 are unread, so expiring the 9th
                    // lowers unread to 2, while expiring the 5th or one of mine leaves it at 3.
                    if (m.from != me && conv.messages.subList(i, conv.messages.size).count { it.from != me } <= conv.unread) conv.unread--
                    expired.add(m)
                    drop(conv, i)
                    // Keep the dedup on, so a re-delivery of this content can't
                    // bring it back after its own timer ran out.
                    vanished[key(m.from, m.id)] = now + VANISHED_KEEP_MS
                } else i++
            }
            // Clamp afterwards, so unread never exceeds what the conversation holds.
            if (conv.unread > conv.messages.size) conv.unread = conv.messages.size
            if (conv.unread < 0) conv.unread = 0
        }
        // Entries whose forget-after time has passed are dropped first. Beyond that, the oldest
        // inserted entries go until MAX_VANISHED remain.
        vanished.entries.removeAll { it.value <= now }
        while (vanished.size > MAX_VANISHED) vanished.remove(vanished.keys.first())
        return expired
    }

    // Records how many recipients accepted a sent message: at least one means
    // QUEUED, none (accepted == 0) means FAILED.
    fun markSent(msgId: String, accepted: Int) {
        val message = byId[key(me, msgId)] ?: return
        // Only a message still SENDING changes. A receipt that came first has already moved it on.
        if (message.status == Status.SENDING) {
            message.status = if (accepted > 0) Status.QUEUED else Status.FAILED
        }
    }

    fun createGroup(name: String, members: Collection<PubKey>): Pair<String, Outbox> {
        val trimmed = name.trim().take(MAX_NAME_CHARS)
        require(trimmed.isNotEmpty()) { "group needs a name" }
        val roster = (listOf(me) + members.filterNot { it == me }).distinct()
        // The count includes me, so at least one other member is needed.
        require(roster.size in 2..MAX_MEMBERS) { "2 to 64 members" }
        val nonce = rng.nextBytes(16)
        val group = Group(groupId(me, nonce), nonce, 1, trimmed, me, roster, true)
        groups[group.id] = group
        val convId = groupConv(group.id)
        convs.getOrPut(convId) { Conversation(convId) }
        groupCreated[convId] = clock()
        return convId to broadcastState(group, group.members)
    }

    fun updateGroup(
        convId: String, name: String? = null,
        add: Collection<PubKey> = emptyList(), remove: Collection<PubKey> = emptyList()
    ): Outbox {
        val group = group(convId) ?: return Outbox.EMPTY
        require(group.admin == me && group.active) { "only the admin can change the group" }
        val before = group.members
        // remove never takes me out. distinct() keeps the first occurrence, so existing order
        // survives.
        val members = (group.members.filterNot { it in remove && it != me } + add).distinct()
        require(members.size in 2..MAX_MEMBERS) { "2 to 64 members" }
        group.members = members
        if (name != null && name.trim().isNotEmpty()) group.name = name.trim().take(MAX_NAME_CHARS)
        // Receivers accept a state only at a strictly higher version, so every change must bump
        // it.
        group.version++
        // Fan out to current and removed members, so anyone just cut off also
        // hears they were removed.
        return broadcastState(group, (before + members).distinct())
    }

    fun leaveGroup(convId: String): Outbox {
        val group = group(convId) ?: return Outbox.EMPTY
        if (!group.active) return Outbox.EMPTY
        // The member list is kept. Inactive alone makes recipients() empty.
        group.active = false
        val wire = Envelope.encode(Envelope.Leave(hexToBytes(group.id)))
        return Outbox(group.members.filter { it != me }.map { it to wire })
    }

    // Marks the conversation read, and returns the read receipts to send. Only
    // the messages that were actually unread get a receipt.
    fun markRead(convId: String): Outbox {
        val conv = convs[convId] ?: return Outbox.EMPTY
        if (conv.unread == 0) return Outbox.EMPTY
        // Only peers' messages count, so my own replies in between don't shift which ones get a
        // receipt.
        val newly = conv.messages.filter { it.from != me }.takeLast(conv.unread)
        conv.unread = 0
        // With read receipts off, none are sent.
        if (!readReceipts) return Outbox.EMPTY
        // One receipt per peer carrying all their ids, chunked to
        // MAX_RECEIPT_IDS ids per receipt.
        val out = ArrayList<Pair<PubKey, String>>()
        for ((peer, msgs) in newly.groupBy { it.from }) {
            for (chunk in msgs.chunked(MAX_RECEIPT_IDS)) {
                // Type 2 is a read receipt; onReceipt adds the sender to readBy for it. 150 ids go
                // out as 64, 64 and 22.
                out.add(peer to Envelope.encode(Envelope.Receipt(Envelope.READ, chunk.map { hexToBytes(it.id) })))
            }
        }
        return Outbox(out)
    }

    // Drains the queued DELIVERED receipts, batched per peer into receipt
    // envelopes. The caller decides when to flush.
    fun flushReceipts(): Outbox {
        if (pendingDelivered.isEmpty()) return Outbox.EMPTY
        val out = ArrayList<Pair<PubKey, String>>()
        for ((peer, ids) in pendingDelivered) {
            for (chunk in ids.chunked(MAX_RECEIPT_IDS)) {
                // Type 1 counts only as delivery in onReceipt.
                out.add(peer to Envelope.encode(Envelope.Receipt(Envelope.DELIVERED, chunk)))
            }
        }
        pendingDelivered.clear()
        return Outbox(out)
    }

    // Apply one inbound envelope. For group state messages this may change a
    // group; pending group messages get replayed once their group exists.
    fun receive(from: PubKey, text: String): Received? {
        if (from == me) return null  // don't store our own echoes
        val env = Envelope.decode(text) ?: return null  // not a chat envelope
        return when (env) {
            is Envelope.Text -> onText(from, env, clock())
            is Envelope.Receipt -> { onReceipt(from, env); Received(null, null, Outbox.EMPTY) }
            is Envelope.GroupState -> onGroup(from, env)
            is Envelope.Leave -> onLeave(from, env)
        }
    }

    // A plain DM without an envelope: stored as a direct text message with a
    // fresh id. Blank or oversized text is ignored.
    fun receivePlain(from: PubKey, text: String): Received? {
        // Here the limit counts UTF-16 chars, not UTF-8 bytes as in sendText.
        if (from == me || text.isBlank() || text.length > MAX_BODY) return null
        // A fresh random id each time, so dedup never matches and the same text sent twice is
        // stored twice.
        val env = Envelope.Text(rng.nextBytes(16), null, clock(), text.trim(), null, null, 0, false)
        return onText(from, env, clock())
    }

    private fun onText(from: PubKey, t: Envelope.Text, now: Long): Received {
        val id = hex(t.id)
        // Dedup is per sender. Two peers reusing the same id don't collide.
        if (key(from, id) in seen || key(from, id) in vanished) return Received(null, null, Outbox.EMPTY)  // duplicate, or already expired
        val conv: String
        val group: Group?
        if (t.group == null) {
            conv = directConv(from)
            group = null
            // A new conversation from a non-contact joins the stranger lane:
            // at most MAX_STRANGER_CONVS of them, the least recently active
            // one evicted to make room.
            if (!isContact(from) && conv !in convs) {
                // Only direct conversations with a non-contact count here. Groups have their own
                // cap in onGroup.
                val strangers = convs.values.filter { it.id.startsWith("d:") && peerOf(it.id)?.let { p -> !isContact(p) } == true }
                // strangers holds at least MAX_STRANGER_CONVS entries here, so minByOrNull can't
                // return null.
                if (strangers.size >= MAX_STRANGER_CONVS) forget(strangers.minByOrNull { it.lastAt }!!.id)
            }
        } else {
            val g = groups[hex(t.group)]
            if (g == null) {
                // Group we haven't heard of yet (its state is racing this). Hold
                // it and replay once the group arrives.
                if (pending.size >= MAX_PENDING) pending.removeAt(0)
                pending.add(Triple(from, t, now))
                return Received(null, null, Outbox.EMPTY)
            }
            // Only members of an active group we belong to can post to it.
            if (!g.active || from !in g.members || me !in g.members) return Received(null, null, Outbox.EMPTY)
            conv = groupConv(g.id)
            group = g
        }
        val msg = Msg(
            id, conv, from, t.sentAt, now, t.body, t.replyTo?.let { hex(it) },
            Status.DELIVERED, media = t.media,
            ttlMs = if (t.ttlMs != 0L) t.ttlMs.coerceIn(TIMERS[1], MAX_TTL_MS) else 0L,
            viewOnce = t.viewOnce && t.media?.kind == MediaRef.PHOTO
        )
        // A non-contact's direct conversation caps at MAX_STRANGER_MESSAGES;
        // contacts and groups keep MAX_MESSAGES_PER_CONV.
        store(msg, if (group == null && !isContact(from)) MAX_STRANGER_MESSAGES else MAX_MESSAGES_PER_CONV)
        // store() has just created this conversation if it was absent, and its eviction only
        // forgets other conversations.
        // Capped at the peers' messages it holds, as store() may have dropped the oldest.
        convs[conv]!!.let { c -> c.unread = minOf(c.unread + 1, c.messages.count { it.from != me }) }
        // Queue a DELIVERED receipt; the app sends these in batches via
        // flushReceipts().
        pendingDelivered.getOrPut(from) { ArrayList() }.let { if (it.size < 256) it.add(t.id) }
        return Received(conv, msg, Outbox.EMPTY)
    }

    // A receipt only counts for a message in my log that I sent, and only when
    // the reporting peer is one of that conversation's current recipients.
    private fun onReceipt(from: PubKey, r: Envelope.Receipt) {
        for (rid in r.ids) {
            val msg = byId[key(me, hex(rid))] ?: continue
            // Recipients are recomputed now, so a member removed after sending no longer counts
            // toward READ or DELIVERED.
            val members = recipients(msg.conv)
            if (msg.from != me || from !in members) continue
            msg.deliveredTo.add(from)
            if (r.type == Envelope.READ) msg.readBy.add(from)
            // READ or DELIVERED only once every recipient has reported it.
            msg.status = when {
                msg.readBy.containsAll(members) -> Status.READ
                msg.deliveredTo.containsAll(members) -> Status.DELIVERED
                // Any receipt shows the message left this device, so SENDING or FAILED becomes
                // QUEUED.
                msg.status == Status.SENDING || msg.status == Status.FAILED -> Status.QUEUED
                else -> msg.status
            }
        }
    }

    private fun onGroup(from: PubKey, s: Envelope.GroupState): Received {
        val id = hex(s.id)
        val existing = groups[id]
        if (existing == null) {
            // Accept a first sight only from the claimed, verifiable admin. A
            // forged state can't change a group we already hold (below).
            if (s.admin != from || me !in s.members || groupId(s.admin, s.nonce) != id)
                return Received(null, null, Outbox.EMPTY)
            if (groups.size >= MAX_GROUPS) return Received(null, null, Outbox.EMPTY)
            // Groups whose admin isn't a contact are capped at MAX_STRANGER_GROUPS.
            if (!isContact(s.admin) && groups.values.count { !isContact(it.admin) } >= MAX_STRANGER_GROUPS)
                return Received(null, null, Outbox.EMPTY)
            val group = Group(id, s.nonce.copyOf(), s.version, s.name, s.admin, s.members, true)
            groups[id] = group
            val convId = groupConv(id)
            convs.getOrPut(convId) { Conversation(convId) }
            groupCreated[convId] = clock()
            // Replay group messages that arrived before this state did.
            val parked = pending.filter { it.second.group?.let { g -> hex(g) } == id }
            // Removed before replay, so onText finds the group and doesn't park these again.
            pending.removeAll(parked)
            var last: Msg? = null
            // Each message keeps the time it was held as its receivedAt. The result is the last
            // replayed message that was actually stored.
            for ((sender, msg, at) in parked) last = onText(sender, msg, at).message ?: last
            return Received(convId, last, Outbox.EMPTY)
        }
        // An existing group's admin is fixed. State changes only from the
        // current admin, at a strictly newer version.
        if (from != existing.admin || s.admin != existing.admin) return Received(null, null, Outbox.EMPTY)
        if (s.version > existing.version) {
            existing.version = s.version; existing.name = s.name; existing.members = s.members
            // A state that drops me marks the group inactive, which leaves the thread read-only.
            existing.active = me in s.members
            return Received(groupConv(id), null, Outbox.EMPTY)
        }
        return Received(null, null, Outbox.EMPTY)
    }

    private fun onLeave(from: PubKey, l: Envelope.Leave): Received {
        val group = groups[hex(l.id)] ?: return Received(null, null, Outbox.EMPTY)
        // A member can only remove themself.
        if (from !in group.members) return Received(null, null, Outbox.EMPTY)
        // Only the admin bumps the version and broadcasts the new state; other
        // members just mirror the list.
        if (group.admin == me && group.active) {
            val before = group.members
            val members = group.members.filterNot { it == from }
            group.members = members
            group.version++
            val wire = broadcastState(group, before)  // includes the leaver, so they learn
            return Received(groupConv(group.id), null, wire)
        }
        group.members = group.members.filterNot { it == from }
        return Received(groupConv(group.id), null, Outbox.EMPTY)
    }

    private fun broadcastState(group: Group, targets: List<PubKey>): Outbox {
        val wire = Envelope.encode(
            Envelope.GroupState(hexToBytes(group.id), group.nonce, group.version, group.name, group.admin, group.members)
        )
        return Outbox(targets.filterNot { it == me }.distinct().map { it to wire })
    }

    // Who receives a message sent to this conversation: the peer of a direct
    // conversation, or the other members of an active group.
    private fun recipients(convId: String): List<PubKey> {
        // A direct id that doesn't decode yields no recipients.
        if (convId.startsWith(DIRECT)) {
            return listOfNotNull(
                PubKey.decode(convId.removePrefix(DIRECT)))
        }
        // A group I've left has no recipients, so the thread stays read-only.
        val group = group(convId) ?: return emptyList()
        return if (group.active) group.members.filter { it != me } else emptyList()
    }

    private fun isStrangerConv(c: Conversation): Boolean {
        val peer = peerOf(c.id)
        // An unknown group counts as not a stranger's. A group is a stranger's when its admin is
        // not a contact.
        return if (peer != null) !isContact(peer) else !(group(c.id)?.let { isContact(it.admin) } ?: return false)
    }

    /**
     * Sender key hex followed by message id hex. export() splits this at character 64 back into a
     * 32-byte key and a 16-byte id, so both parts must keep those widths.
     */
    private fun key(from: PubKey, id: String) = from.hex() + id

    // Store with the per-conversation cap (the caller picks it: a non-contact's
    // conversation caps lower), a bound on the dedup set, and an aggregate byte
    // cap. A new conversation beyond MAX_CONVERSATIONS evicts the least recently
    // active conversation, preferring a stranger's. The byte cap drops the
    // oldest first message among stranger conversations, then among the rest.
    private fun store(m: Msg, cap: Int = MAX_MESSAGES_PER_CONV) {
        val conv = m.conv
        var c = convs[conv]
        if (c == null) {
            if (convs.size >= MAX_CONVERSATIONS) {
                val victim = convs.values.filter { isStrangerConv(it) }.minByOrNull { it.lastAt }
                    ?: convs.values.minByOrNull { it.lastAt }
                if (victim != null) forget(victim.id)
            }
            c = Conversation(m.conv)
            convs[conv] = c
        }
        c.messages.add(m)
        seen.add(key(m.from, m.id))
        byId[key(m.from, m.id)] = m
        // drop() subtracts the same length * 2 figure, so the two formulas must stay identical or
        // totalBytes drifts.
        totalBytes += m.body.length * 2L  // UTF-16 chars -> approximate bytes
        while (c.messages.size > cap) drop(c, 0)
        // Oldest keys are forgotten first. A resend older than the last MAX_SEEN stored messages
        // is accepted again.
        while (seen.size > MAX_SEEN) seen.remove(seen.first())
        while (totalBytes > MAX_TOTAL_BYTES) {
            // Evict stranger conversations before contacts: a stranger's
            // message is shed first; a contact's is shed only once no stranger
            // data remains. The chosen conversation is always nonempty.
            val strangers = convs.values.filter { it.messages.isNotEmpty() && isStrangerConv(it) }
            // The contact fallback only takes conversations with more than one message, so it
            // never empties one. When nothing qualifies, the loop returns with totalBytes still
            // over the cap.
            val victim = strangers.minByOrNull { it.messages.first().receivedAt }
                ?: convs.values.filter { it.messages.size > 1 }.minByOrNull { it.messages.first().receivedAt }
                ?: return
            drop(victim, 0)
        }
    }

    // Remove one message and release it from byId and the totalBytes rollup.
    // Every removal goes through this so byId and totalBytes can't drift from
    // convs.messages.
    private fun drop(c: Conversation, index: Int) {
        val m = c.messages.removeAt(index)
        // unread counts the trailing peers' messages, so it can't exceed those left.
        if (m.from != me) c.unread = minOf(c.unread, c.messages.count { it.from != me })
        byId.remove(key(m.from, m.id))
        totalBytes -= m.body.length * 2L
    }

    private fun forget(convId: String) {
        val removed = convs.remove(convId) ?: return
        // seen keeps the forgotten ids, so re-deliveries of these messages are still dropped as
        // duplicates.
        while (removed.messages.isNotEmpty()) drop(removed, removed.messages.size - 1)
    }

    companion object {
        const val DIRECT = "d:"
        const val GROUP = "g:"
        const val MAX_BODY = 4000
        const val MAX_CONVERSATIONS = 500
        const val MAX_MESSAGES_PER_CONV = 1000
        // A non-contact's conversation caps lower than a contact's or a group's,
        // so a stranger can't make us store an unbounded thread.
        const val MAX_STRANGER_MESSAGES = 100
        // At most this many non-contact conversations; beyond, the least recently
        // active one is evicted, so per-conversation caps multiplied by peer
        // count stay bounded.
        const val MAX_STRANGER_CONVS = 30
        // At most this many groups whose admin isn't a contact.
        const val MAX_STRANGER_GROUPS = 20
        const val MAX_GROUPS = 200
        // Ceiling on retained message bodies, so peer-controlled content can't
        // fill storage. When exceeded, store() evicts the oldest messages,
        // strangers' first.
        const val MAX_TOTAL_BYTES = 24L * 1024 * 1024
        private const val MAX_SEEN = 50_000
        const val MAX_MEMBERS = 64
        const val MAX_NAME_CHARS = 40
        const val MAX_NAME_BYTES = 160
        const val MAX_RECEIPT_IDS = 64

        // Group messages held until their group's state arrives.
        private const val MAX_PENDING = 200
        const val MAX_VANISHED = 20_000
        // How long to remember an expired message id so a re-delivery can't
        // resurrect it.
        const val VANISHED_KEEP_MS = 30L * 24 * 3600 * 1000

        const val MAX_TTL_MS = 30L * 24 * 3600 * 1000

        private const val STATE_VERSION = 4

        // Allowed auto-delete timers: 0 keeps messages; otherwise a message
        // vanishes this long after it was received.
        val TIMERS = listOf(0L, 3_600_000L, 86_400_000L, 604_800_000L)

        fun directConv(peer: PubKey) = DIRECT + peer.encode()
        fun groupId(admin: PubKey, nonce: ByteArray): String =
            hex(Blake3.hash("mivotro/chat/group/v1".toByteArray(), admin.bytes, nonce, outLen = 16))
        fun groupConv(groupIdHex: String) = GROUP + groupIdHex
        fun groupIdOf(convId: String): String? = if (convId.startsWith(GROUP)) convId.removePrefix(GROUP) else null
        fun peerOf(convId: String): PubKey? = if (convId.startsWith(DIRECT)) PubKey.decode(convId.removePrefix(DIRECT)) else null

        fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
        fun hexToBytes(s: String): ByteArray {
            // Only lowercase is accepted, matching what hex() produces. "0aff" gives bytes 0x0a
            // and 0xff.
            require(s.length % 2 == 0 && s.all { it in '0'..'9' || it in 'a'..'f' }) { "bad hex" }
            return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
    }

    // --- persistence ---

    fun export(): ByteArray {
        // Field order here must match import() exactly.
        val w = Writer(4096).u8(STATE_VERSION).bool(readReceipts)
        w.varint(groups.size.toLong())
        for (g in groups.values) w.fixed(hexToBytes(g.id), 16).fixed(g.nonce, 16).varint(g.version)
            .string(g.name, MAX_NAME_BYTES).fixed(g.admin.bytes, 32).bool(g.active)
            .varint(g.members.size.toLong()).also { g.members.forEach { m -> it.fixed(m.bytes, 32) } }
            .varint(groupCreated[groupConv(g.id)] ?: 0L)
        w.varint(convs.size.toLong())
        for (c in convs.values) {
            w.string(c.id, 80).varint(c.unread.toLong()).varint(c.timerMs).varint(c.messages.size.toLong())
            for (m in c.messages) {
                w.fixed(hexToBytes(m.id), 16).fixed(m.from.bytes, 32).varint(m.sentAt).varint(m.receivedAt)
                    .string(m.body, MAX_BODY).u8(m.status.ordinal)
                // One flag byte: 0 means no reply, 1 means a 16-byte reply id follows.
                m.replyTo?.let { w.u8(1).fixed(hexToBytes(it), 16) } ?: w.u8(0)
                w.varint(m.deliveredTo.size.toLong()).also { m.deliveredTo.forEach { p -> it.fixed(p.bytes, 32) } }
                w.varint(m.readBy.size.toLong()).also { m.readBy.forEach { p -> it.fixed(p.bytes, 32) } }
                Envelope.writeMedia(w, m.media)
                // Bit 1 is viewOnce and bit 2 is opened.
                w.varint(m.ttlMs).u8((if (m.viewOnce) 1 else 0) or (if (m.opened) 2 else 0))
            }
        }
        w.varint(vanished.size.toLong())
        for ((k, at) in vanished) w.fixed(hexToBytes(k.substring(0, 64)), 32).fixed(hexToBytes(k.substring(64)), 16).varint(at)
        return w.toByteArray()
    }

    /**
     * Malformed input of any kind surfaces as WireException.
     */
    fun restore(b: ByteArray) = try { import(b) } catch (e: WireException) { throw e } catch (e: IllegalArgumentException) { throw WireException("invalid: ${e.message}") } catch (e: IndexOutOfBoundsException) { throw WireException("invalid: ${e.message}") }

    // Load state from a blob written by export(). Older formats are accepted:
    // v3 added media, v4 timers, message flags and vanished ids.
    private fun import(b: ByteArray) {
        val r = Reader(b)
        val version = r.u8()
        // Blobs from version 2 up to STATE_VERSION are read. Older or newer ones are rejected.
        if (version !in 2..STATE_VERSION) throw WireException("chat state version")
        readReceipts = r.bool()
        for (i in 0 until r.count(MAX_GROUPS, 69)) {
            val id = hex(r.fixed(16)); val nonce = r.fixed(16); val gv = r.varint(); val name = r.string(MAX_NAME_BYTES)
            val admin = PubKey(r.fixed(32)); val active = r.bool()
            val n = r.count(MAX_MEMBERS, 32); val members = List(n) { PubKey(r.fixed(32)) }
            groups[id] = Group(id, nonce, gv, name, admin, members, active)
            groupCreated[groupConv(id)] = r.varint()
        }
        for (i in 0 until r.count(MAX_CONVERSATIONS, 3)) {
            val conv = Conversation(r.string(80))
            conv.unread = r.varintInt(MAX_MESSAGES_PER_CONV)
            // A timer not in TIMERS resets to 0, so the message is kept.
            if (version >= 4) conv.timerMs = r.varint().let { if (it in TIMERS) it else 0L }
            for (j in 0 until r.count(MAX_MESSAGES_PER_CONV, 52)) {
                val id = hex(r.fixed(16)); val from = PubKey(r.fixed(32))
                val sentAt = r.varint(); val receivedAt = r.varint(); val body = r.string(MAX_BODY)
                val status = Status.entries.getOrNull(r.u8()) ?: throw WireException("status")
                val replyTo = when (r.u8()) { 0 -> null; 1 -> hex(r.fixed(16)); else -> throw WireException("flag") }
                val msg = Msg(id, conv.id, from, sentAt, receivedAt, body, replyTo, status)
                repeat(r.count(MAX_MEMBERS, 32)) { msg.deliveredTo.add(PubKey(r.fixed(32))) }
                repeat(r.count(MAX_MEMBERS, 32)) { msg.readBy.add(PubKey(r.fixed(32))) }
                val media = if (version >= 3) Envelope.readMedia(r) else null
                // A stored TTL is clamped to 0 to MAX_TTL_MS.
                val ttl = if (version >= 4) r.varint().coerceIn(0L, MAX_TTL_MS) else 0L
                val fl = if (version >= 4) r.u8() else 0
                // Any bit other than 1 and 2 is rejected.
                if (fl and 3.inv() != 0) throw WireException("flags")
                // Only messages with media, a timer or flags need the full constructor.
                val filed = if (media == null && ttl == 0L && fl == 0) msg else Msg(
                    id, conv.id, from, sentAt, receivedAt, body, replyTo, status, msg.deliveredTo, msg.readBy,
                    media, ttl, fl and 1 != 0
                ).also { it.opened = fl and 2 != 0 }
                conv.messages.add(filed)
                // The dedup set, byId and totalBytes are rebuilt as store() would, with the same
                // byte formula.
                seen.add(key(from, id)); byId[key(from, id)] = filed; totalBytes += body.length * 2L
            }
            convs[conv.id] = conv
        }
        // Blobs before version 4 carry no vanished ids.
        if (version >= 4) for (i in 0 until r.count(MAX_VANISHED, 49)) {
            vanished[PubKey(r.fixed(32)).hex() + hex(r.fixed(16))] = r.varint()
        }
        // Trailing bytes are rejected.
        r.end()
    }

    private fun isGroup(convId: String) = convId.startsWith(GROUP)
}
