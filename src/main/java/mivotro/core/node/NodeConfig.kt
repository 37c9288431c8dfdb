package mivotro.core.node

/**
 * Sizes are in bytes and intervals in milliseconds. Defaults: 256 MiB own blobs, 64 MiB kept
 * blobs, 4 MiB bundle queue, 2 MiB per author, 64 MiB log, and a 30-minute want lifetime.
 */
class NodeConfig(
    val blobBudgetBytes: Long = 256 * 1024 * 1024L, // personal blobs
    // Other people's blobs that we kept because we wanted them, bounded
    // separately from our own blobs.
    val keepBudgetBytes: Long = 64 * 1024 * 1024L,
    val bundleCapacityBytes: Long = 4 * 1024 * 1024L, // forwarding queue

    val maxEntriesPerAuthor: Long = 5_000,
    val maxBytesPerAuthor: Long = 2L * 1024 * 1024, // per-author byte ceiling
    val maxLogBytes: Long = 64L * 1024 * 1024,      // log byte ceiling
    val maxAuthors: Int = 5_000,

    val inboundBytesPerMinute: Long = 8L * 1024 * 1024, // per-peer inbound cap
    // Separate inbound budget for bulk traffic.
    val inboundBytesPerMinuteBulk: Long = 6 * 256L * 1024 * 1024, // 1.5 GiB/min
    val maxPeers: Int = 16,
    val handshakeTimeoutMs: Long = 15_000,
    val maxQueuedBytesPerPeer: Long = 1L * 1024 * 1024, // 1 MiB per-peer outbound queue
    val proofAnswersPerMinute: Int = 10,
    val bundlesPerPeerPerMinute: Int = 120,
    val haveIntervalMs: Long = 30_000,
    val challengeIntervalMs: Long = 600_000,
    val keeperIntervalMs: Long = 60_000,
    val wantLifetimeMs: Long = 30 * 60_000,

    val autoWitness: Boolean = true,
    val witnessesPerHour: Int = 30,
    val blobRelayTtl: Int = 3,
    val keeper: Boolean = true,

    val reveal: RevealPolicy = RevealPolicy.CONTACTS,
    val restoredIdentity: Boolean = false,
    val adversary: Adversary? = null
)
