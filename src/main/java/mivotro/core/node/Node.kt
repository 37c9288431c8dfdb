package mivotro.core.node

import java.io.ByteArrayOutputStream
import mivotro.core.bundle.Bundle
import mivotro.core.bundle.BundleKind
import mivotro.core.bundle.BundleStore
import mivotro.core.crypto.Rng
import mivotro.core.crypto.SealedBox
import mivotro.core.emergency.AlertBoard
import mivotro.core.id.Hash
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.id.verify
import mivotro.core.keeper.KeeperBook
import mivotro.core.link.Fragmenter
import mivotro.core.link.Link
import mivotro.core.link.LinkListener
import mivotro.core.log.Entry
import mivotro.core.log.EquivocationProof
import mivotro.core.log.Kind
import mivotro.core.naming.NameClaim
import mivotro.core.naming.NameRegistry
import mivotro.core.naming.NameWitness
import mivotro.core.session.Session
import mivotro.core.site.SiteManifest
import mivotro.core.store.AppendResult
import mivotro.core.store.Store
import mivotro.core.store.appendOwn
import mivotro.core.trust.Endorse
import mivotro.core.trust.TrustGraph
import mivotro.core.wire.Reader
import mivotro.core.wire.WireException
import mivotro.core.wire.Writer

/**
 * The node: ties sessions, the store, indexes, flooding, blob transfer and the
 * bundle layer together. Driven from a single thread — link callbacks and tick()
 * are not concurrent.
 */
class Node(
    val identity: Identity,
    val store: Store,
    private val clock: Clock,
    private val rng: Rng,
    val config: NodeConfig = NodeConfig(),
) : LinkListener {

    val me: PubKey = identity.pub

    /** Whether a peer's frames may use the bulk inbound allowance. Default never. */
    var bulkAllowed: (PubKey) -> Boolean = { false }

    val trust = TrustGraph(me)
    val names = NameRegistry(trust, clock::now)
    val alerts = AlertBoard(trust)
    val keepers = KeeperBook(me, trust)
    val bundles = BundleStore(config.bundleCapacityBytes)
    val events = ArrayList<NodeEvents>()
    val stats = Stats()

    private val peers = LinkedHashMap<Long, Peer>()
    private val wants = LinkedHashMap<Hash, Want>()
    private var storeVersion = 0L
    private var bundleVersion = 0L
    private var diskFull = false   // set when an append fails; stops storing further entries
    /** Bytes currently stored, per author (for per-author / global quotas). */
    private val authorBytes = HashMap<PubKey, Long>()
    private var logBytes = 0L

    private val profiles = LinkedHashMap<PubKey, Profile>()

    /** Blobs that are never GC'd: my own site's chunks, my media chunks and
     *  anything explicitly pinned. */
    private val pinned = LinkedHashSet<Hash>()

    /** Whether my own log is known to hold my newest entry. Must hold before I may
     *  author: otherwise publishing after a restore could fork my own feed. False
     *  after a restored identity or a truncated own log, until a peer advertises a
     *  head that matches ours or forceOwnSynced() is called. */
    var ownSynced = !config.restoredIdentity &&
        identity.pub !in store.truncatedAuthors()
        private set

    fun now(): Long = clock.now()
    fun peers(): List<PubKey> = peers.values.filter { it.open }.mapNotNull { it.key }
    fun sessionCount(): Int = peers.values.count { it.open }

    // --- queries used by the app and the Mesh facade -----------------------

    fun site(author: PubKey): SiteManifest? = sites[author]?.second
    fun sites(): Map<PubKey, SiteManifest> = sites.mapValues { it.value.second }
    private val sites = LinkedHashMap<PubKey, Pair<Long, SiteManifest>>()
    fun profile(author: PubKey): Profile? = profiles[author]
    fun keeping(): Set<PubKey> = keeping
    /** The author ids this node's store holds at all. */
    fun knownAuthors(): Set<PubKey> = store.authors()
    /** The user attests the loaded state is the newest for this identity. */
    fun forceOwnSynced() { ownSynced = true }
    private val keeping = LinkedHashSet<PubKey>()

    /** Mark a link as a contact: under the CONTACTS policy this reveals our
     *  identity on it; under NEVER nothing is revealed. */
    fun hintContact(handle: Long) {
        peers[handle]?.let { p ->
            p.hinted = true
            // If the session is not open yet, onOpen reveals on the next open because hinted is
            // set.
            if (p.open && config.reveal != RevealPolicy.NEVER) sendIdentify(p)
        }
    }

    // --- publishing ---------------------------------------------------------

    fun publishProfile(displayName: String): Entry {
        val p = Profile(displayName, identity.xPub)
        return own(Kind.PROFILE, p.encode())
    }

    fun publishSite(title: String, files: Map<String, Pair<String, ByteArray>>): Entry {
        // Checked before the manifest is built, so nothing is pinned when publishing is refused.
        check(ownSynced) { "own log not yet re-synced" }
        val manifest = SiteManifest.build(store, title, files)
        pinned.addAll(manifest.allChunks())   // my files are mine to keep serving
        return own(Kind.SITE, manifest.encode())
    }
    fun claimName(name: String, validityMs: Long = 365L * 86_400_000,
                  inheritedFrom: Hash? = null): Entry {
        // Names that fail normalization are rejected before anything is authored.
        val norm = NameRegistry.normalize(name) ?: throw IllegalArgumentException("invalid name")
        return own(Kind.NAME_CLAIM,
            NameClaim(norm, now() + validityMs, inheritedFrom).encode())
    }
    fun endorse(key: PubKey, weight: Int): Entry =
        own(Kind.ENDORSE, Endorse(key, weight).encode())
    fun publish(kind: Int, body: ByteArray): Entry = own(kind, body)

    /** Cut an author off by key (not just the one connection): drop their data and
     *  close every session identified as them. */
    fun block(key: PubKey) {
        trust.block(key)
        store.dropAuthor(key)
        authorBytes.remove(key)?.let { logBytes -= it }
        sites.remove(key)
        profiles.remove(key)
        // The copy is needed because kill() removes from peers during the loop.
        for (p in peers.values.toList()) if (p.key == key) kill(p)
    }

    /** Ask for the missing files of a known site; false if no site is known. */
    fun fetchSite(author: PubKey): Boolean {
        val m = sites[author]?.second ?: return false
        for (h in m.allChunks()) if (!store.hasBlob(h))
            want(h, Node.REASON_BROWSE, config.blobRelayTtl, SiteManifest.CHUNK)
        return true
    }

    /** Store one chunk of media and pin it. The store does not look inside the bytes. */
    fun putMediaChunk(data: ByteArray): Hash {
        // Media chunks use the same 49152-byte limit as site chunks.
        require(data.size <= SiteManifest.CHUNK)
        val h = store.putBlob(data)
        pinned.add(h)
        return h
    }

    fun pin(hashes: Collection<Hash>) { pinned.addAll(hashes) }
    /** Unpin so the blobs can be collected when over budget. */
    fun unpin(hashes: Collection<Hash>) { pinned.removeAll(hashes.toSet()) }

    /** A chunk by hash, if held. */
    fun blob(h: Hash): ByteArray? = store.blob(h)

    /** Fetch an arbitrary list of chunks by hash. */
    fun fetchBlobs(hashes: List<Hash>, relayTtl: Int = config.blobRelayTtl) {
        for (h in hashes) if (!store.hasBlob(h))
            want(h, Node.REASON_BROWSE,
                 relayTtl.coerceIn(0, config.blobRelayTtl), SiteManifest.CHUNK)
    }

    /** True when every chunk of a site's manifest is held locally. */
    fun siteComplete(author: PubKey): Boolean {
        val m = sites[author]?.second ?: return false
        val all = m.allChunks() ?: return false
        return all.all { store.hasBlob(it) }
    }

    /** Read one file's plaintext if held; null otherwise. */
    fun readFile(author: PubKey, path: String): ByteArray? {
        val m = sites[author]?.second ?: return null
        val fm = m.file(path) ?: return null
        return SiteManifest.read(store, fm)
    }

    /** Inject a bundle into the network. Admitted locally; alerts are flooded at once. */
    fun originate(b: Bundle): Boolean {
        if (!admitBundle(b, null)) return false
        floodNow(b, null)
        return true
    }

    /** A direct frame to a connected neighbor. Never floods. Will not grow a
     *  neighbor's queue past DIRECT_QUEUE_LIMIT; returns false if there is no live
     *  link to [to] or the allowance is full. */
    fun sendDirect(to: PubKey, channel: Int, data: ByteArray, urgent: Boolean = false): Boolean {
        // Frames are at most 98,304 bytes, and the channel must fit in one byte.
        require(data.size <= Msg.MAX_DIRECT && channel in 0 until 0x100)
        val p = directPeer(to) ?: return false
        if (p.queuedBytes + data.size > DIRECT_QUEUE_LIMIT) return false   // bounded, no silent growth
        if (urgent) {
            // urgent frames drop the oldest waiting live frames — freshness over completeness
            val q = p.queues[PRIO_LIVE]
            // Trims the live queue to at most LIVE_QUEUE - 1 waiting frames, so the new urgent
            // frame makes LIVE_QUEUE. queuedBytes is reduced by each dropped frame.
            while (q.size >= LIVE_QUEUE) p.queuedBytes -= q.removeFirst().size
        }
        send(p, Msg.Direct(channel, data), if (urgent) PRIO_LIVE else PRIO_BLOB)
        return true
    }

    /** Whether [to] is a direct neighbor right now over a bulk link; null if not connected. */
    fun directLink(to: PubKey): Boolean? = directPeer(to)?.link?.kind?.bulk

    /** A live identified peer for [to], preferring a bulk link when several are up. */
    private fun directPeer(to: PubKey): Peer? =
        peers.values.filter { it.open && it.key == to }
            .sortedWith(compareByDescending<Peer> { it.link.kind.bulk }.thenBy { it.queuedBytes })
            .firstOrNull()

    /** Compose a private message and inject it as a sealed bundle. The recipient's
     *  X25519 key comes from their profile or from [toXPub]. The bundle is authored
     *  by a fresh ephemeral identity; the sender's real key and signature ride inside
     *  the sealed payload. Returns the bundle, or null if no key is known or the
     *  bundle was not admitted. */
    fun sendMessage(to: PubKey, text: String, lifetimeMs: Long = 7L * 86_400_000,
                    toXPub: ByteArray? = null): Bundle? {
        // A key from the author's profile wins over [toXPub]. A supplied key is only used when it
        // is exactly 32 bytes.
        val xpub = profiles[to]?.xPub ?: toXPub?.takeIf { it.size == 32 } ?: return null
        val eph = Identity.generate(rng)
        val now = clock.now()
        val text8 = text.toByteArray(Charsets.UTF_8)
        // 8000 is also the length limit in the payload writer and in the reader, so a longer text
        // could not be decoded.
        require(text8.size <= 8000)
        // The signature covers recipient, ephemeral author, time and text. tryOpenMessage checks
        // the same concatenation as me + b.author + now + text, so the two orders must stay in
        // step.
        val signedMsg = identity.sign(MSG_DOMAIN, to.bytes + eph.pub.bytes + longBytes(now) + text8)
        // Payload layout: 32-byte sender key, 64-byte signature, 8-byte big-endian time, then the
        // text with an 8000-byte limit. tryOpenMessage reads it back field by field and rejects
        // trailing bytes.
        val payload = Writer().fixed(me.bytes, 32).fixed(signedMsg, 64)
            .fixed(longBytes(now), 8).bytes(text8, 8000).toByteArray()
        // The ephemeral public key bytes passed here are the bundle author's bytes, which
        // tryOpenMessage passes back to SealedBox.open.
        val sealed = SealedBox.seal(xpub, payload, rng, eph.pub.bytes)
        // Kind 3 is the bundle kind that admitBundle trial-opens.
        val b = Bundle.create(eph, now, now + lifetimeMs, BundleKind.MESSAGE,
                              Bundle.Dest.Broadcast, 0, sealed)
        return if (originate(b)) b else null
    }

    // --- LinkListener: the node pumps the queues ---------------------------

    override fun onLinkUp(link: Link, initiator: Boolean) {
        // Links beyond maxPeers are closed before any session state is built.
        if (peers.size >= config.maxPeers) { link.close(); return }
        // Constructing the peer can reject the link; it is then closed without being registered.
        val p = try { Peer(link, initiator, clock.now()) } catch (_: IllegalArgumentException) {
            link.close(); return   // the link can't be used for a session
        }
        peers[link.handle] = p
        // Only the initiator speaks first; the responder answers from onFrame.
        if (initiator) sendRaw(p, p.session.hello())
    }

    override fun onLinkDown(link: Link) {
        // Unknown handles are ignored here, so a link already removed by kill() is a no-op.
        val p = peers.remove(link.handle) ?: return
        p.key?.let { k -> for (e in events) e.onPeer(this, k, false) }
        // pending wants re-route to whoever's left
        for (w in wants.values) {
            w.asked.remove(link.handle); w.forPeers.remove(link.handle)
            w.askedWhole.remove(link.handle); w.bad.remove(link.handle)
        }
    }

    override fun onFrame(link: Link, frame: ByteArray) {
        // Frames from refused or killed links are ignored.
        val p = peers[link.handle] ?: return
        stats.framesIn++; stats.bytesIn += frame.size
        // Per-link inbound quota per minute: over it, frames are dropped at the edge.
        val now = clock.now()
        // Fixed one-minute bucket. Dropped frames are still counted, so a flood stays over quota
        // until the bucket resets.
        if (now - p.bucketStart > 60_000) { p.bucketStart = now; p.bucketBytes = 0 }
        p.bucketBytes += frame.size
        // Bulk links get the larger allowance, but only for an identified peer that
        // bulkAllowed admits.
        val pkey = p.key
        // An unidentified peer always gets the ordinary allowance, even on a bulk link.
        val allowance = if (link.kind.bulk && pkey != null && bulkAllowed(pkey))
            config.inboundBytesPerMinuteBulk else config.inboundBytesPerMinute
        if (p.bucketBytes > allowance) { stats.droppedQuota++; return }

        try {
            val sealed = p.frag.accept(frame) ?: return
            val r = p.session.receive(sealed)
            if (r.dead) { kill(p); return }
            // Handshake replies go out unsealed through the raw outbox, not through the priority
            // queues.
            r.send.forEach { sendRaw(p, it) }
            if (r.opened) { stats.sessions++; onOpen(p) }
            val payload = r.payload ?: return
            val msg = try { Msg.decode(payload) }
            catch (_: WireException) { stats.badFrames++; return }
            handle(p, msg)
        } catch (_: WireException) { kill(p) }
        catch (_: Exception) { kill(p) }
    }

    fun tick() {
        val now = clock.now()
        for (p in peers.values.toList()) {
            // A link still handshaking after handshakeTimeoutMs is dropped. It never reaches the
            // rest of the loop.
            if (!p.open) { if (now - p.createdAt > config.handshakeTimeoutMs) kill(p); continue }
            val k = p.key
            // A block or equivocation proof learned after the session opened ends it here.
            if (k != null && (trust.isBlocked(k) || trust.isEquivocator(k))) { kill(p); continue }
            // Expiring these stamps also closes the window in which Entries from this peer are
            // accepted.
            p.wantSentAt.entries.removeIf { now - it.value > REQUEST_WINDOW_MS }
            // The set is cleared wholesale to bound memory; ids in it may then be asked for again.
            if (p.bundleWantSent.size > 4096) p.bundleWantSent.clear()
            // Have-summaries: periodically or immediately on change.
            if (p.haveVersionSent != storeVersion || now - p.lastHaveAt > config.haveIntervalMs)
                sendHave(p)
            if (p.bundleVersionSent != bundleVersion) sendBundleHave(p)
            if (config.keeper && now - p.lastChallengeAt > config.challengeIntervalMs)
                maybeChallenge(p)
        }
        scheduleWants(now)
        keepers.expire(now)
        bundles.evictExpired(now)
        alerts.prune({ bundles.contains(it) }, now)
        // Name witnessing is rate-limited per hour.
        if (config.autoWitness && ownSynced) drainWitnesses(now)
        if (config.keeper && now - lastKeeperRun >= config.keeperIntervalMs) {
            lastKeeperRun = now; runKeeper()
        }
        // Finally, drain queues in strict priority order.
        for (p in peers.values.toList()) pump(p)
    }

    // --- own-content plumbing -----------------------------------------------

    private fun own(kind: Int, body: ByteArray): Entry {
        check(ownSynced) { "own log not yet re-synced after recovery; " +
            "publishing now would fork it" }
        // Bumping storeVersion makes the next tick send a fresh have to every peer.
        val e = store.appendOwn(identity, clock.now(), kind, body)
        account(e)
        safeIndex(e, true)
        storeVersion++
        return e
    }

    // Index a stored entry. A malformed body must never take the node down — it
    // stays stored, just not interpreted.
    private fun safeIndex(e: Entry, fresh: Boolean) {
        // Only decoding errors are absorbed. Any other exception propagates to the caller.
        try { index(e, fresh) } catch (_: WireException) { stats.badFrames++ }
        catch (_: IllegalArgumentException) { stats.badFrames++ }
    }

    private fun account(e: Entry) {
        authorBytes[e.author] = (authorBytes[e.author] ?: 0L) + e.size
        logBytes += e.size
    }

    // --- message handling ----------------------------------------------------

    private fun onOpen(p: Peer) {
        // The marker first: the peer learns we speak partial transfers before any
        // want goes by.
        send(p, Msg.BlobPartWant(PARTS_HELLO, emptyList()), PRIO_CONTROL)
        // Open with our summaries immediately.
        sendHave(p)
        sendBundleHave(p)
        // Reveal my identity under my own policy.
        if (config.reveal == RevealPolicy.ALWAYS ||
            (config.reveal == RevealPolicy.CONTACTS && p.hinted)) sendIdentify(p)
    }

    /** Prove my identity over this link's session binding, so the proof can't be
     *  replayed on another session. */
    private fun sendIdentify(p: Peer) {
        if (p.identifySent || !p.open) return
        p.identifySent = true
        val proof = identity.sign(Msg.IDENTIFY_DOMAIN, p.session.binding + me.bytes)
        send(p, Msg.Identify(me, proof), PRIO_CONTROL)
    }

    private fun onIdentified(p: Peer, k: PubKey) {
        p.key = k
        stats.identified++
        keepers.touch(k, clock.now())
        for (e in events) e.onPeer(this, k, true)
        // Under CONTACTS, reveal back to a hinted or trusted peer once we know who it is.
        when (config.reveal) {
            RevealPolicy.CONTACTS ->
                if (p.hinted || trust.trust(k) >= 0.1) sendIdentify(p)
            RevealPolicy.ALWAYS -> sendIdentify(p)
            RevealPolicy.NEVER -> {}
        }
        // Tell the author we keep their complete site.
        if (k in keeping && siteComplete(k)) {
            send(p, Msg.Keeping(listOf(k)), PRIO_CONTROL)
        }
    }

    private fun sendHave(p: Peer) {
        // The 512 cap applies after sorting, so every have lists the same subset of authors.
        val feeds = store.authors().filter { allowedAuthor(it) }.sorted().take(Msg.MAX_HAVE).map { a ->
            val seq = store.latestSeq(a)
            // Only the first 8 bytes of the head entry id are advertised, as a cheap fork check.
            Msg.Feed(a, seq, store.entry(a, seq)!!.id.bytes.copyOf(8))
        }
        send(p, Msg.Have(feeds), PRIO_CONTROL)
        p.haveVersionSent = storeVersion; p.lastHaveAt = clock.now()
    }
    private fun sendBundleHave(p: Peer) {
        val ids = bundles.forwardOrder(clock.now())
            .filter { relayable(it, p) }
            .take(Msg.MAX_BUNDLE_IDS).map { it.id }
        // The version is recorded even when nothing is sent, so an empty list is not retried every
        // tick.
        if (ids.isNotEmpty()) send(p, Msg.BundleHave(ids), PRIO_CONTROL)
        p.bundleVersionSent = bundleVersion
    }
    private fun relayable(b: Bundle, p: Peer): Boolean =
        !(b.author == p.key)   // don't bounce a bundle back toward its source

    private fun overloaded(p: Peer): Boolean = p.queuedBytes > config.maxQueuedBytesPerPeer

    /** Whether a foreign entry may be stored under the author, entry and byte quotas.
     *  A new untrusted author is refused once the author cap is reached; the byte cap
     *  per author does not apply to my own feed. */
    private fun canStore(a: PubKey, e: Entry): Boolean {
        if (diskFull) return false
        // An author with at least one stored entry is known and skips the author cap.
        val known = store.latestSeq(a) > 0
        if (!known && store.authors().size >= config.maxAuthors &&
            trust.trust(a) == 0.0 && a != me) return false
        // The entry cap applies to my own feed too; only the byte cap at the next check exempts
        // it.
        if (store.latestSeq(a) >= config.maxEntriesPerAuthor) return false
        val have = authorBytes[a] ?: 0L
        if (have + e.size > config.maxBytesPerAuthor && a != me) return false
        // The global log budget applies to every author, including me.
        return logBytes + e.size <= config.maxLogBytes
    }

    private fun handle(p: Peer, m: Msg) {
        when (m) {
            is Msg.Identify -> {
                // Only the first valid identify on a link counts; later ones are ignored.
                if (p.key != null) return
                if (m.key == me) { kill(p); return }   // loopback guard
                // The proof must sign this session's binding, so a proof copied from another link
                // fails.
                if (!m.key.verify(Msg.IDENTIFY_DOMAIN, p.session.binding + m.key.bytes, m.sig)) {
                    kill(p); return
                }
                if (trust.isBlocked(m.key) || trust.isEquivocator(m.key)) { kill(p); return }
                onIdentified(p, m.key)
            }

            is Msg.Have -> {
                for (f in m.feeds) {
                    val a = f.author; val advertised = f.seq
                    if (!allowedAuthor(a)) continue
                    val have = store.latestSeq(a)
                    // The peer's view of my own head decides whether I may author again.
                    if (a == me) { p.ownAdvert = advertised to f.head; checkOwnSynced(p) }
                    // Same seq but a different head prefix: the peer's entry at that seq is
                    // fetched singly so the store can compare it.
                    if (advertised in 1..have) {
                        // We hold it; cheap check of the head prefix
                        val h = store.entry(a, advertised)!!.id.bytes.copyOf(8)
                        if (!h.contentEquals(f.head)) {
                            val at = p.wantSentAt[a]
                            // At most one want per author per peer every 10 seconds.
                            if (at == null || now() - at >= 10_000) {
                                p.wantSentAt[a] = now()
                                send(p, Msg.Want(a, advertised, 1), PRIO_CONTROL)
                            }
                        }
                    } else if (advertised > have && have < config.maxEntriesPerAuthor) {
                        // Don't chase a new untrusted author we have no room for, nor an
                        // author already at the byte cap.
                        if (have == 0L && store.authors().size >= config.maxAuthors &&
                            trust.trust(a) == 0.0) continue
                        if ((authorBytes[a] ?: 0L) >= config.maxBytesPerAuthor) continue
                        // Ask for a window of entries; the reply is byte-budgeted.
                        val at = p.wantSentAt[a]
                        if (at == null || now() - at >= 10_000) {
                            p.wantSentAt[a] = now()
                            // Asks for up to 64 entries after our head; the reply is capped by
                            // ENTRY_BATCH_BYTES.
                            send(p, Msg.Want(a, have + 1, 64), PRIO_CONTROL)
                        }
                    }
                }
            }

            is Msg.Want -> {
                // An overloaded peer's request is dropped silently; it will ask again after its
                // next have.
                if (overloaded(p)) return
                val serve = ArrayList<Entry>()
                var bytes = 0
                for (e in store.entries(m.author, m.fromSeq, m.max)) {
                    // byte budget per reply; always at least one entry
                    if (bytes + e.size > ENTRY_BATCH_BYTES && serve.isNotEmpty()) break
                    serve += e; bytes += e.size
                }
                if (serve.isNotEmpty()) send(p, Msg.Entries(serve), PRIO_ENTRIES)
            }

            is Msg.Entries -> {
                var advancedAuthor: PubKey? = null   // which author we got news of, for live pull
                var gapAuthor: PubKey? = null
                for (e in m.entries) {
                    if (!allowedAuthor(e.author)) continue
                    // Only entries we recently asked this peer for are taken; the rest
                    // are counted and dropped.
                    val asked = p.wantSentAt[e.author]
                    // An entry counts as solicited only within REQUEST_WINDOW_MS of the last want
                    // or accepted entry for that author from this peer.
                    if (asked == null || now() - asked > REQUEST_WINDOW_MS) {
                        stats.entriesUnsolicited++
                        continue
                    }
                    // Quotas apply to new entries; re-delivery of held ones is not gated.
                    if (e.seq > store.latestSeq(e.author) && !canStore(e.author, e)) continue
                    val r = try { store.append(e) } catch (_: Exception) {
                        // disk full / write failure: stop storing instead of corrupting
                        diskFull = true; return
                    }
                    when (r) {
                        AppendResult.Appended -> {
                            stats.entriesAccepted++
                            storeVersion++
                            account(e)
                            safeIndex(e, true)
                            // Refreshing the stamp keeps the window open while a long feed arrives
                            // in batches.
                            p.wantSentAt[e.author] = now()
                            // my own feed arriving from the network may prove it in sync
                            if (e.author == me) checkOwnSynced(p)
                            advancedAuthor = e.author
                        }
                        is AppendResult.Gap -> gapAuthor = e.author
                        is AppendResult.Forked -> onEquivocation(r.proof, p)
                        else -> {}
                    }
                }
                // After a gap, or a multi-entry batch that advanced an author, pull the
                // next range immediately rather than waiting for the next have.
                if (gapAuthor != null) {
                    val have = store.latestSeq(gapAuthor)
                    send(p, Msg.Want(gapAuthor, have + 1, 64), PRIO_CONTROL)
                } else if (advancedAuthor != null && m.entries.size >= 2) {
                    val have = store.latestSeq(advancedAuthor)
                    send(p, Msg.Want(advancedAuthor, have + 1, 64), PRIO_CONTROL)
                }
            }

            is Msg.BlobWant -> {
                if (overloaded(p)) return
                // The asker's TTL is never trusted beyond our own relay limit.
                val ttl = minOf(m.ttl, config.blobRelayTtl)
                for (h in m.hashes) {
                    val data = store.blob(h)
                    if (data != null) {
                        send(p, Msg.Blob(data), PRIO_BLOB)
                    } else {
                        // BlobNone is sent even when we go on to relay, so the asker can try
                        // elsewhere; the blob follows if it arrives.
                        send(p, Msg.BlobNone(h), PRIO_CONTROL)
                        // Relay: fetch it on the asker's behalf, bounded by TTL, the
                        // global want cap and a per-peer relay cap.
                        if (ttl > 0 && wants.size < MAX_WANTS &&
                            p.relayWants < MAX_RELAY_WANTS_PER_PEER && h !in wants) {
                            // The hop count drops by one. Relayed blobs may be up to 4 × 49152 =
                            // 196,608 bytes.
                            want(h, REASON_RELAY, ttl - 1, 4 * SiteManifest.CHUNK)
                            wants[h]?.forPeers?.add(p.link.handle)
                            // Released when the blob arrives (blobArrived) or the want expires
                            // (scheduleWants).
                            p.relayWants++
                        } else wants[h]?.forPeers?.add(p.link.handle)  // answer if it arrives
                    }
                }
            }

            is Msg.Blob -> {
                val h = Hash.of(m.data)
                // Blobs nobody here wants are dropped; there is no store without a want.
                val w = wants[h] ?: return
                if (m.data.size > w.maxSize) return
                blobArrived(h, m.data, w)
            }

            // Partial transfers: the blob is served in 1024-byte parts; hashing
            // happens only at completion.
            is Msg.BlobPartWant -> {
                // Any part-want, including the hello marker, marks the peer as part-capable.
                p.partsCapable = true
                // The marker (hash zero, empty list) is a capability hello, not a
                // request for a blob.
                if (m.hash == PARTS_HELLO) return
                if (overloaded(p)) return
                val data = store.blob(m.hash)
                if (data == null) { send(p, Msg.BlobNone(m.hash), PRIO_CONTROL); return }
                // distinct() keeps a repeated index from sending the same part twice.
                sendParts(p, m.hash, data, m.parts.distinct())
            }
            is Msg.BlobPart -> {
                // Only for hashes we want, from the source we asked, within declared
                // limits — an unsolicited part buys nothing.
                val w = wants[m.hash] ?: return
                p.partsCapable = true
                val part = partials[m.hash] ?: return
                if (p.link.handle != part.source || w.forPeers.contains(p.link.handle)) return
                // total is bounded by the want's maxSize, so the parts array holds at most 196,608
                // / 1024 = 192 slots.
                if (m.total <= 0 || m.total > w.maxSize) return
                // The first accepted part fixes total; a part claiming another total is ignored.
                if (part.total < 0) part.start(m.total)
                else if (part.total != m.total) return
                if (m.index >= part.parts.size) return
                // Every part must have exactly its size; only the last may be short.
                val expect = if (m.index == part.parts.size - 1)
                    // Example: total 2500 gives 3 parts, and part 2 must hold 2500 - 2048 = 452
                    // bytes.
                    m.total - m.index * Msg.BLOB_PART else Msg.BLOB_PART
                if (m.data.size != expect) return
                if (part.parts[m.index] != null) return   // duplicates cost nothing
                part.parts[m.index] = m.data; part.have++; part.lastAt = now()
                part.quietAsks = 0
                p.lastPartAt = part.lastAt
                if (part.have >= part.parts.size) {
                    partials.remove(m.hash)
                    val whole = ByteArrayOutputStream(m.total)
                    for (i in part.parts.indices) whole.write(part.parts[i]!!)
                    val data = whole.toByteArray()
                    // Parts are never hashed individually; the whole assembly is verified here,
                    // once.
                    if (Hash.of(data) == m.hash) {
                        blobArrived(m.hash, data, w)
                    } else {
                        w.bad += part.source   // the whole blob failed verification
                        part.sourceKey?.let { w.badKeys += it }
                        // Both deny lists keep at most the 16 most recent sources, dropping the
                        // oldest first in insertion order.
                        while (w.bad.size > 16) w.bad.remove(w.bad.first())
                        while (w.badKeys.size > 16) w.badKeys.remove(w.badKeys.first())
                    }
                }
            }
            is Msg.BlobNone -> {
                // "I don't have it" releases a partial from that source
                val part = partials[m.hash]
                // Releasing the partial lets scheduleWants pick another source on the next tick.
                if (part != null && part.source == p.link.handle) partials.remove(m.hash)
            }

            is Msg.BundleHave -> {
                // Ids already asked of this peer are not asked again, at most 64 per want.
                val want = m.ids.filter { !bundles.contains(it) && it !in p.bundleWantSent }.take(64)
                if (want.isNotEmpty()) { p.bundleWantSent.addAll(want); send(p, Msg.BundleWant(want), PRIO_CONTROL) }
            }

            is Msg.BundleWant -> {
                if (overloaded(p)) return
                // The 64 cap counts only bundles we hold, and each is sent singly at its own
                // priority.
                for (b in m.ids.mapNotNull { bundles.get(it) }.take(64))
                    send(p, Msg.Bundles(listOf(b)), prioOf(b))
            }

            is Msg.Bundles -> {
                for (b in m.bundles) {
                    // Per-peer bundle quota per minute.
                    val tnow = now()
                    // A sliding one-minute window of admission times.
                    while (p.bundleTimes.isNotEmpty() && tnow - p.bundleTimes.first() > 60_000)
                        p.bundleTimes.removeFirst()
                    if (p.bundleTimes.size >= config.bundlesPerPeerPerMinute) {
                        // Hitting the quota drops the rest of this batch, not just one bundle.
                        stats.droppedQuota++; return
                    }
                    p.bundleTimes.addLast(tnow)
                    // floodNow forwards only alerts; other admitted bundles spread through the
                    // next bundle-have.
                    if (admitBundle(b, p)) floodNow(b, p)
                }
            }

            is Msg.Equivocation -> {
                val proof = try { EquivocationProof.decode(m.proof) } catch (_: WireException) { return }
                onEquivocation(proof, p)
            }

            // Keepership challenge/response, unicast, answered at a per-peer rate.
            is Msg.Challenge -> {
                // Challenges are answered only on identified links, because the answer binds the
                // asker's key.
                val pk = p.key ?: return
                val tnow = now()
                while (p.proofTimes.isNotEmpty() && tnow - p.proofTimes.first() > 60_000)
                    p.proofTimes.removeFirst()
                if (p.proofTimes.size >= config.proofAnswersPerMinute) return
                p.proofTimes.addLast(tnow)
                val chunk = store.blob(m.blob) ?: return
                stats.proofsSent++
                send(p, Msg.Proof(m.nonce, m.blob,
                                  KeeperBook.answer(m.nonce, me, pk, chunk)), PRIO_CONTROL)
            }
            is Msg.Proof -> {
                val pk = p.key ?: return
                keepers.onProof(pk, m.nonce, m.blob, m.mac, now())
            }

            // An opaque frame for the app, demultiplexed by the channel byte; never flooded.
            is Msg.Direct -> {
                val pk = p.key ?: return
                for (e in events) e.onDirect(this, pk, m.channel, m.data)
            }

            is Msg.Keeping -> {
                // Only announcements about my own site are recorded.
                val pk = p.key ?: return
                // Announcements about other authors' sites are ignored.
                keepers.onKeepingAnnouncement(pk, m.authors.filter { it == me })
            }
        }
    }

    private fun checkOwnSynced(p: Peer) {
        if (ownSynced) return
        val (seq, headId) = p.ownAdvert ?: return
        // The peer must advertise exactly my current head seq, and that seq must be positive.
        if (seq != store.latestSeq(me) || seq <= 0) return
        val mine = store.entry(me, seq)!!.id.bytes.copyOf(8)
        if (mine.contentEquals(headId)) ownSynced = true
    }

    private fun onEquivocation(proof: EquivocationProof, from: Peer) {
        // addProof returning false stops re-flooding a proof that was already recorded.
        if (!trust.addProof(proof)) return
        val enc = proof.encode()
        // Proofs are forwarded to every other open peer, never back to the sender.
        for (p in peers.values) if (p !== from && p.open) send(p, Msg.Equivocation(enc), PRIO_CONTROL)
        // The equivocator's sessions end.
        for (p in peers.values.toList()) if (p.key == proof.a.author) kill(p)
    }

    private fun admitBundle(b: Bundle, from: Peer?): Boolean {
        // The duplicate check runs first, so a bundle seen before does not reach the alert board
        // again.
        if (bundles.contains(b.id)) return false
        if (trust.isBlocked(b.author) || trust.isEquivocator(b.author)) return false
        val now = clock.now()
        // Alerts must also pass the alert board.
        if (BundleStore.isAlert(b) && !alerts.admit(b, now)) return false
        if (bundles.admit(b, now) != BundleStore.Admit.ADDED) return false
        stats.bundlesAccepted++
        bundleVersion++
        // a received message bundle may be for us: try to open it
        if (b.kind == BundleKind.MESSAGE && from != null) tryOpenMessage(b)
        for (e in events) e.onBundle(this, b)
        return true
    }

    /** Trial-open a message bundle with our key; if it is ours and the inner
     *  signature checks, hand it to the listeners. */
    private fun tryOpenMessage(b: Bundle) {
        val pt = SealedBox.open(
            identity.xSecretForOpen(), b.body, b.author.bytes) ?: return
        try {
            // Any parsing failure is converted to WireException, so the outer catch ignores the
            // message.
            val (from, s) = try {
                val r = Reader(pt)
                val from = PubKey(r.fixed(32))
                val sig  = r.fixed(64)
                val now  = r.fixed(8)
                val text = r.bytes(8000)
                // The signature binds me, the bundle's ephemeral author, the time and the text.
                if (!from.verify(MSG_DOMAIN,
                                 me.bytes + b.author.bytes + now + text, sig))
                    throw WireException("bad message signature")
                val decoded = from to String(text, Charsets.UTF_8)
                // Trailing bytes reject the message even after the signature has checked.
                r.end()
                decoded
            } catch (e: WireException) {
                throw e
            } catch (e: IllegalArgumentException) {
                throw WireException("invalid: " + e.message)
            } catch (e: IndexOutOfBoundsException) {
                throw WireException("invalid: " + e.message)
            }
            // A message from a blocked sender is dropped silently after opening.
            if (!trust.isBlocked(from)) {
                for (e in events) e.onMessage(this, from, s)
            }
        } catch (_: WireException) { /* malformed message: nothing to read */ }
    }

    // --- flooding --------------------------------------------------------------

    private fun floodNow(b: Bundle, except: Peer?) {
        if (BundleStore.isAlert(b)) for (p in peers.values)
            if (p !== except && p.open && relayable(b, p)) send(p, Msg.Bundles(listOf(b)), PRIO_ALERT)
        // ordinary bundles spread through bundle-have advertisements on ticks
    }
    private fun prioOf(b: Bundle): Int = if (BundleStore.isAlert(b)) PRIO_ALERT else PRIO_ENTRIES
    private fun allowedAuthor(a: PubKey) = !trust.isBlocked(a) && !trust.isEquivocator(a)

    private fun index(e: Entry, fresh: Boolean) {
        trust.onEntry(e)
        names.onEntry(e)
        when (e.kind) {
            Kind.PROFILE -> {   // profile
                // If the body fails to decode, the previous profile stays.
                try { profiles[e.author] = Profile.decode(e.body) } catch (_: WireException) {}
            }
            Kind.SITE -> {   // site manifest
                val m = try { SiteManifest.decode(e.body) } catch (_: WireException) { null }
                // A manifest with a lower seq than the one held never replaces it.
                if (m != null && (sites[e.author]?.first ?: 0L) < e.seq) {
                    sites[e.author] = e.seq to m
                    // My own site is mine to keep serving — pin its files.
                    if (e.author == me) pinned.addAll(m.allChunks())
                    // A kept author's new site must be fetched so we actually serve it.
                    if (e.author in keeping) fetchSite(e.author)
                }
            }
            // Only fresh entries are queued, so claims replayed at startup are not witnessed
            // again.
            Kind.NAME_CLAIM -> if (fresh && config.autoWitness && e.author != me) {   // name claim
                val c = try { NameClaim.decode(e.body) } catch (_: WireException) { null }
                if (c != null && witnessQueue.size < 1024)
                    // Only a claim the registry holds under this entry's id is queued.
                    names.claimsFor(c.name).firstOrNull { it.id == e.id }?.let {
                        witnessQueue.add(it)
                    }
            }
            else -> {}
        }
        if (fresh) for (ev in events) ev.onEntry(this, e)
    }

    /** Witness queued claims that are still unwitnessed by me, at most
     *  witnessesPerHour per hour. */
    private fun drainWitnesses(t: Long) {
        // A sliding one-hour window of witness times.
        while (witnessTimes.isNotEmpty() && t - witnessTimes.first() > 3_600_000) witnessTimes.removeFirst()
        while (witnessQueue.isNotEmpty() && witnessTimes.size < config.witnessesPerHour) {
            val c = witnessQueue.removeFirst()
            // Claims already witnessed by me are discarded without using a slot.
            if (names.unwitnessed(me).any { it.id == c.id }) {
                own(Kind.NAME_WITNESS, NameWitness(c.name, c.id).encode())
                witnessTimes.addLast(t)
            }
        }
    }

    // --- wants -------------------------------------------------------------------

    private fun want(h: Hash, reason: Int, ttl: Int, maxSize: Int) {
        var w = wants[h]
        // Past MAX_WANTS, new hashes are silently dropped; existing wants can still be refreshed.
        if (w == null && wants.size >= MAX_WANTS) return
        if (w == null) {
            w = Want(reason, now(), ttl, maxSize)
            wants[h] = w
        }
        // Refreshing resets the wantLifetimeMs expiry; the TTL is only ever raised.
        w.refreshed = now()
        if (ttl > w.ttl) w.ttl = ttl
    }

    private fun sendParts(p: Peer, h: Hash, data: ByteArray, only: List<Int>) {
        // Ceiling division: 2500 bytes gives (2500 + 1023) / 1024 = 3 parts.
        val n = (data.size + Msg.BLOB_PART - 1) / Msg.BLOB_PART
        val idx = if (only.isEmpty()) (0 until n).toList() else only
        for (i in idx) {
            // Out-of-range indices from the asker are skipped, not answered.
            if (i !in 0 until n) continue
            val from = i * Msg.BLOB_PART
            val to = minOf(data.size, from + Msg.BLOB_PART)
            send(p, Msg.BlobPart(h, data.size, i, data.copyOfRange(from, to)), PRIO_BLOB)
        }
    }

    private fun hasPartSlot(c: Peer): Boolean =
        partials.size < MAX_PARTIALS && partials.values.count { it.source == c.link.handle } < MAX_PARTIALS_PER_PEER

    private fun blobArrived(h: Hash, data: ByteArray, w: Want) {
        // The want and any partial are removed before relaying, so a later duplicate finds no
        // want.
        wants.remove(h)
        partials.remove(h)
        store.putBlob(data)
        stats.blobsReceived++
        // relay to whoever asked
        for (pid in w.forPeers) {
            peers[pid]?.let { pp ->
                if (pp.open) { send(pp, Msg.Blob(data), PRIO_BLOB); pp.relayWants = maxOf(0, pp.relayWants - 1) }
            }
        }
        for (ev in events) ev.onBlob(this, h)
    }

    /** Expire stale wants, keep in-flight partial transfers moving, and ask one
     *  eligible neighbor per want, preferring bulk links. */
    private fun scheduleWants(t: Long) {
        // prune expired wants, and release the relay slots they held
        val expired = wants.filter { (_, w) ->
            (w.reason == Node.REASON_RELAY && t - w.created > 600_000) ||
            t - w.refreshed > config.wantLifetimeMs
        }.map { it.key to it.value }
        for ((h, w) in expired) {
            wants.remove(h)
            partials.remove(h)
            if (w.reason == Node.REASON_RELAY)
                for (pid in w.forPeers) peers[pid]?.let { it.relayWants = maxOf(0, it.relayWants - 1) }
        }
        val peerList = peers.values.filter { it.open }
        // Expiry has already run, so stale wants are cleared even with no open peers.
        if (peerList.isEmpty()) return

        val askBlobs = LinkedHashMap<Peer, MutableList<Hash>>()
        val batchTtl = LinkedHashMap<Peer, Int>()

        for ((h, w) in wants) {
            if (store.hasBlob(h)) continue
            // In-flight partial: keep it with its source while the source is live and
            // within budget; re-ask for missing parts only once the source goes quiet.
            val part = partials[h]
            if (part != null) {
                val src = peers[part.source]
                val live = src?.takeIf { it.open }
                // A partial keeps its source while that source is open, has had fewer than 3 quiet
                // re-asks, and is inside its deadline.
                if (live != null && part.quietAsks < MAX_QUIET_ASKS && t <= part.deadline()) {
                    // Before any part arrives the source gets 60 s; afterwards 5 s.
                    val quiet = if (part.total < 0) FIRST_PART_MS else PART_RETRY_MS
                    // Re-asks only if the link has been quiet for 5 s and this partial for the
                    // threshold, and only for the missing parts.
                    if (t - live.lastPartAt > PART_RETRY_MS && t - maxOf(part.lastAt, part.lastAskAt) > quiet &&
                        !overloaded(live)) {
                        send(live, Msg.BlobPartWant(h, part.missing()), PRIO_CONTROL)
                        part.lastAskAt = t; part.quietAsks++; w.lastAskAt = t
                    }
                    // While a partial is live, no other peer is asked for this hash.
                    continue
                }
                // silenced or budget spent: release it
                partials.remove(h)
                if (part.total < 0) w.askedWhole += part.source
            }
            // Once every open peer has been asked and 30 s have passed, the asked list resets so
            // peers can be tried again.
            if (w.asked.size >= peerList.size && t - w.lastAskAt > 30_000) w.asked.clear()
            // Prefer a bulk neighbor; overloaded peers are not asked.
            fun eligible(c: Peer) =
                c.link.handle !in w.asked && c.link.handle !in w.forPeers &&
                c.link.handle !in w.bad && (c.key == null || c.key !in w.badKeys) &&
                !overloaded(c) && (!c.partsCapable || hasPartSlot(c))
            // Any eligible bulk link beats the first eligible link of any kind.
            val bulk = peerList.firstOrNull { eligible(it) && it.link.kind.bulk }
            val target = bulk ?: peerList.firstOrNull { eligible(it) } ?: continue
            if ((!target.partsCapable && target.link.handle !in w.askedWhole) || !hasPartSlot(target)) {
                // a peer without part transfers gets a batched whole-blob want
                if (!target.partsCapable) {
                    w.askedWhole += target.link.handle
                    askBlobs.getOrPut(target) { mutableListOf() }.let { list ->
                        if (list.size < 16) {
                            list += h
                            // The batch carries the largest TTL among its wants.
                            batchTtl[target] = maxOf(batchTtl[target] ?: 0, w.ttl)
                            w.asked += target.link.handle; w.lastAskAt = t
                        }
                    }
                }
                continue
            }
            // The partial starts with an unknown total; the first part fixes it.
            partials[h] = Partial(target.link.handle, target.key, t).also { it.lastAskAt = t }
            // An empty part list asks for the whole blob in parts; sendParts then sends every
            // index.
            send(target, Msg.BlobPartWant(h, emptyList()), PRIO_CONTROL)
            w.asked += target.link.handle; w.lastAskAt = t
        }
        for ((peer, list) in askBlobs) send(peer, Msg.BlobWant(batchTtl[peer] ?: 0, list), PRIO_CONTROL)
    }

    /** If [p] has announced keeping my site, audit a random chunk of it. */
    private fun maybeChallenge(p: Peer) {
        val pk = p.key ?: return
        // Only peers that announced keeping my site are audited.
        if (pk !in keepers.announcedKeepersOf(me)) return
        val chunks = sites[me]?.second?.allChunks().orEmpty()
        if (chunks.isEmpty()) return
        val blob = chunks[rng.nextInt(chunks.size)]
        // Our own copy is needed to compute the expected answer, so a chunk we no longer hold is
        // not challenged.
        val liveBytes = store.blob(blob) ?: return
        val nonce = keepers.challenge(pk, blob, liveBytes, rng.nextBytes(16), now())
        send(p, Msg.Challenge(nonce, blob), PRIO_CONTROL)
        p.lastChallengeAt = now()
    }

    private fun runKeeper() {
        val candidates = LinkedHashMap<PubKey, Long>()
        // Size is estimated as 49152 bytes per chunk; for example 10 chunks count as 491,520
        // bytes.
        for ((a, v) in sites) if (a != me) candidates[a] = v.second.allChunks().size.toLong() * SiteManifest.CHUNK
        val chosen = keepers.choose(candidates, config.keepBudgetBytes, now()).toSet()
        // Adversary mode: announce keeping the chosen sites without fetching them,
        // and drop every unpinned blob.
        if (config.adversary?.fakeKeeper == true) {
            keeping.clear(); keeping.addAll(chosen)
            for (p in peers.values) {
                val pk = p.key ?: continue
                if (p.open && pk in chosen) send(p, Msg.Keeping(listOf(pk)), PRIO_CONTROL)
            }
            for (h in store.blobHashes()) if (h !in pinned) store.deleteBlob(h)
            return
        }
        // Computed before keeping is replaced, so withdrawn authors can be told below.
        val dropped = keeping - chosen
        keeping.clear(); keeping.addAll(chosen)
        for (a in chosen) {
            val m = sites[a]?.second ?: continue
            for (h in m.allChunks()) if (!store.hasBlob(h))
                want(h, Node.REASON_KEEP, config.blobRelayTtl, SiteManifest.CHUNK)
            keepers.recordKeeping(a, candidates[a] ?: 0L)
        }
        for (p in peers.values) {
            val pk = p.key ?: continue
            if (!p.open) continue
            // Keeping is announced only once the whole site is held.
            if (pk in chosen && siteComplete(pk)) send(p, Msg.Keeping(listOf(pk)), PRIO_CONTROL)
            // An empty Keeping list withdraws an earlier announcement.
            if (pk in dropped) send(p, Msg.Keeping(emptyList()), PRIO_CONTROL)  // withdraw
        }
        gcBlobs()
    }

    /** Over budget: delete blobs that are neither pinned nor part of a kept site. */
    private fun gcBlobs() {
        if (store.blobBytes() <= config.blobBudgetBytes) return
        val keepLive = HashSet<Hash>(pinned)
        for (a in keeping) sites[a]?.second?.allChunks()?.let { keepLive.addAll(it) }
        // Deletion order is sorted by toString(), so it is the same on every run. Pinned and kept
        // blobs survive even if the store stays over budget.
        for (h in store.blobHashes().sortedBy { it.toString() }) {
            if (store.blobBytes() <= config.blobBudgetBytes) break
            if (h !in keepLive) store.deleteBlob(h)
        }
    }

    // --- sending ------------------------------------------------------------------

    private fun send(p: Peer, m: Msg, prio: Int) {
        if (!p.open) return
        val body = m.encode()
        // control messages get an extra 64 KiB on top of the per-peer queue cap
        val cap = config.maxQueuedBytesPerPeer + (if (prio == PRIO_CONTROL) 64 * 1024 else 0)
        // The whole message is dropped, never split; control traffic has an extra 64 KiB over the
        // per-peer cap.
        if (p.queuedBytes + body.size > cap) {
            stats.droppedQuota++; return
        }
        p.queues[prio].addLast(body); p.queuedBytes += body.size
        // Pumping at once pushes the message out as far as link backpressure allows.
        pump(p)
    }

    private fun sendRaw(p: Peer, frame: ByteArray) {
        // Raw frames skip the queues and the byte quota; they carry the handshake, which cannot be
        // sealed yet.
        for (f in p.frag.split(frame)) p.outbox.addLast(f)
        pump(p)
    }

    /** Drain: parked raw frames first, then the priority queues in order. */
    private fun pump(p: Peer) {
        while (true) {
            // Frames already split are flushed before anything new is sealed, so fragments of two
            // messages never interleave.
            if (p.outbox.isNotEmpty()) {
                val f = p.outbox.first()
                if (p.link.send(f)) { p.outbox.removeFirst(); stats.framesOut++; stats.bytesOut += f.size }
                else return   // backpressure: keep the rest queued here
                continue
            }
            // Queued messages wait until the session is open, then go out sealed.
            if (!p.open) return
            // Lower index means higher priority: control first, blob last.
            val prio = p.queues.indexOfFirst { it.isNotEmpty() }
            if (prio < 0) return
            val body = p.queues[prio].removeFirst()
            p.queuedBytes -= body.size
            // Messages are sealed at dequeue time, so the sealing order is the send order.
            for (f in p.frag.split(p.session.seal(body))) p.outbox.addLast(f)
            // loop again and flush it
        }
    }

    private fun kill(p: Peer) {
        stats.killed++
        if (peers.remove(p.link.handle) != null) {
            p.link.close()
            p.key?.let { k -> for (e in events) e.onPeer(this, k, false) }
        }
    }

    private class Partial(
        val source: Long,
        val sourceKey: PubKey?,  // null when the source was not identified
        val created: Long,
    ) {
        /**
         * -1 means no part has arrived and the size is still unknown.
         */
        var total = -1
        var parts = arrayOfNulls<ByteArray>(0)
        var have = 0
        var lastAt = 0L          // last part received from this source
        var lastAskAt = 0L
        var quietAsks = 0        // consecutive asks with no part since

        fun start(size: Int) {
            total = size
            parts = arrayOfNulls((size + Msg.BLOB_PART - 1) / Msg.BLOB_PART)
        }

        fun missing(): List<Int> = if (total < 0) emptyList()
            else parts.indices.filter { parts[it] == null }

        /**
         * Example: a 48-part blob gets created + 60,000 + 48 × 4,000 = created + 252,000 ms.
         * Before the size is known, one part's budget is assumed.
         */
        fun deadline(): Long = created + FIRST_PART_MS +
            maxOf(parts.size, 1) * PART_BUDGET_MS
    }

    internal inner class Peer(val link: Link, initiator: Boolean, val createdAt: Long) {
        // A fresh session key per link, never the stable node identity.
        private val sessionId = Identity.generate(rng)
        val session = if (initiator) Session.initiator(sessionId, rng)
                      else Session.responder(sessionId, rng)
        val frag = Fragmenter(link.mtu)
        var key: PubKey? = null
        var lastChallengeAt = 0L

        val open: Boolean get() = session.state == Session.State.OPEN

        // identify / reveal
        var identifySent = false
        var hinted = false
        var partsCapable = false   // the peer speaks part transfers
        var lastPartAt = 0L
        // the seq and head prefix this peer advertised for my own feed
        var ownAdvert: Pair<Long, ByteArray>? = null

        // outbound queues, one per priority
        val queues = Array(5) { ArrayDeque<ByteArray>() }
        val outbox = ArrayDeque<ByteArray>()
        var queuedBytes = 0L

        // request suppression
        var haveVersionSent = -1L
        var bundleVersionSent = -1L
        var lastHaveAt = 0L
        val wantSentAt = LinkedHashMap<PubKey, Long>()
        val bundleWantSent = LinkedHashSet<Hash>()
        var relayWants = 0

        // accounting
        var bucketStart = 0L
        var bucketBytes = 0L
        val proofTimes = ArrayDeque<Long>()
        val bundleTimes = ArrayDeque<Long>()
    }

    private class Want(val reason: Int, val created: Long, var ttl: Int, val maxSize: Int) {
        var refreshed = created
        var lastAskAt = 0L
        val asked = LinkedHashSet<Long>()
        // peers that asked us for this blob; they get it when it arrives
        val forPeers = LinkedHashSet<Long>()
        // peers asked with a whole-blob want
        val askedWhole = LinkedHashSet<Long>()
        // sources that failed verification for this hash (connection handle and key)
        val bad = LinkedHashSet<Long>()
        val badKeys = LinkedHashSet<PubKey>()
    }

    class Stats {
        var framesIn = 0L; var framesOut = 0L
        var bytesIn = 0L; var bytesOut = 0L
        var sessions = 0L; var killed = 0L; var identified = 0L; var badFrames = 0L
        var entriesAccepted = 0L; var entriesUnsolicited = 0L
        var blobsReceived = 0L
        var bundlesAccepted = 0L
        var droppedQuota = 0L
        var proofsSent = 0L
    }

    companion object {
        // Byte budget for one served batch of entries.
        const val ENTRY_BATCH_BYTES = 160 * 1024
        const val REQUEST_WINDOW_MS = 120_000L
        const val PRIO_CONTROL = 0
        const val PRIO_ALERT = 1
        const val PRIO_LIVE = 2
        const val PRIO_ENTRIES = 3
        const val PRIO_BLOB = 4
        const val MAX_WANTS = 4096
        const val MAX_RELAY_WANTS_PER_PEER = 64
        const val DIRECT_QUEUE_LIMIT = 512L * 1024
        private const val LIVE_QUEUE = 4            // live frames kept before urgent ones drop the oldest
        const val REASON_BROWSE = 1
        const val REASON_KEEP = 2
        const val REASON_RELAY = 3
        const val MSG_DOMAIN = "mivotro/msg/v1"
        private const val FIRST_PART_MS = 60_000L   // time allowed for the first part
        private const val PART_BUDGET_MS = 4_000L   // per part after the first
        private const val PART_RETRY_MS = 5_000L    // a source quiet this long is asked again
        private const val MAX_QUIET_ASKS = 3        // then that partial is released
        private const val MAX_PARTIALS = 32
        private const val MAX_PARTIALS_PER_PEER = 4
        // the hello marker: real blob hashes are never zero
        private val PARTS_HELLO = Hash(ByteArray(32))
        /**
         * Big-endian: for example 0x0102 becomes [0,0,0,0,0,0,1,2].
         */
        private fun longBytes(v: Long): ByteArray = ByteArray(8) { i -> (v ushr (56 - 8 * i)).toByte() }
    }

    // --- partial transfers in progress ---
    private val partials = LinkedHashMap<Hash, Partial>()
    /**
     * Halving MIN_VALUE keeps now - lastKeeperRun from overflowing. The difference is about
     * 4.6e18, so the keeper runs on the first tick.
     */
    private var lastKeeperRun = Long.MIN_VALUE / 2
    /** Claims by others we should witness, processed by drainWitnesses at a bounded rate. */
    private val witnessQueue = ArrayDeque<NameRegistry.Claim>()
    private val witnessTimes = ArrayDeque<Long>()

    /**
     * Kotlin runs initializers in textual order, so this block must stay below every property that
     * index() touches (sites, profiles, pinned, keeping, partials, witnessQueue). Otherwise they
     * would still be null when the store is replayed.
     */
    init {
        // rebuild byte accounting and indexes from what the store already holds
        for (a in store.authors().sortedBy { it.toString() })
            for (e in store.entries(a, 1L, Int.MAX_VALUE)) {
                account(e)
                safeIndex(e, false)
            }
    }
}
