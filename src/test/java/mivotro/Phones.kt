package mivotro

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import mivotro.core.crypto.SystemRng
import mivotro.core.discovery.Beacon
import mivotro.core.id.Identity
import mivotro.core.link.Link
import mivotro.core.link.LinkKind
import mivotro.core.link.LinkListener
import mivotro.core.node.Node
import mivotro.core.store.MemoryStore
import mivotro.shell.MivotroService
import mivotro.shell.QrDecoder
import mivotro.transport.BeaconLink
import mivotro.transport.NodeLoop
import mivotro.shell.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** One end of an in-memory SIM link; each frame goes to the other end's listener through [runOn].
 *  [peerBeacon] is what the other phone announces, as a radio link would learn it. */
class SimLink(override val handle: Long, private val runOn: (() -> Unit) -> Unit) : Link, BeaconLink {
    override var peerBeacon: ByteArray? = null
    lateinit var other: SimLink
    lateinit var listener: LinkListener
    var open = true
    override val kind = LinkKind.SIM
    override val mtu = 16 * 1024
    override fun send(frame: ByteArray): Boolean {
        if (!open) return false
        val to = other
        runOn { if (to.open) to.listener.onFrame(to, frame) }
        return true
    }
    override fun close() {
        if (!open) return
        open = false; other.open = false
        val to = other
        runOn { to.listener.onLinkDown(to) }
    }

    companion object {
        private var next = 1_000_000L
        /** Two joined ends: [a] delivers to [lb] on [runB], [b] to [la] on [runA]. */
        fun pair(la: LinkListener, runA: (() -> Unit) -> Unit, lb: LinkListener, runB: (() -> Unit) -> Unit): Pair<SimLink, SimLink> {
            val a = SimLink(next++, runB); val b = SimLink(next++, runA)
            a.other = b; b.other = a; a.listener = la; b.listener = lb
            return a to b
        }
    }
}

/** Runs queued work on the calling thread until none is left: the phones of a pure-core test. */
class Pump {
    private val queue = ArrayDeque<() -> Unit>()
    val run: (() -> Unit) -> Unit = { queue.addLast(it) }
    fun drain(limit: Int = 100_000) { var n = 0; while (queue.isNotEmpty() && n++ < limit) queue.removeFirst()() }
}

/** A second phone beside the app: a plain Node with its own identity and thread, joined to the app's node by SIM links. */
class SecondPhone(name: String? = null) {
    val loop = NodeLoop("second-phone")
    val node = Node(Identity.generate(), MemoryStore(), { System.currentTimeMillis() }, SystemRng)
    private val done = AtomicBoolean(false)

    init {
        if (name != null) on { it.publishProfile(name) }
        fun tick() { if (!done.get()) { node.tick(); loop.postDelayed(1000, ::tick) } }
        loop.postDelayed(1000, ::tick)
    }

    /** Runs [block] on this phone's thread and waits for its result. */
    fun <T> on(block: (Node) -> T): T {
        val q = ArrayBlockingQueue<Result<T>>(1)
        loop.post { q.put(runCatching { block(node) }) }
        return q.poll(10, TimeUnit.SECONDS)!!.getOrThrow()
    }

    /** This phone's discovery key; the app knows it from this phone's card. */
    val discovery: ByteArray = SystemRng.nextBytes(32)

    /** Joins this phone to the app's node through the app's own link listener, announcing this
     *  phone's beacon; with [friends] this phone also reveals itself to the app, as a friend's
     *  phone that recognised the app's beacon would. Waits until the session is open. */
    fun join(svc: MivotroService, friends: Boolean = false): SimLink {
        val (mine, theirs) = SimLink.pair(node, { loop.post(it) }, svc, { svc.loop.post(it) })
        theirs.peerBeacon = Beacon.encode(discovery, emptyList(), 0, System.currentTimeMillis())
        loop.post { node.onLinkUp(mine, false); if (friends) node.hintContact(mine.handle) }
        svc.loop.linkUp(theirs, true)
        svc.call(10_000) { it }
        eventually { on { it.sessionCount() } > 0 && (svc.call { it.sessionCount() } ?: 0) > 0 }
        return mine
    }

    fun leave() { done.set(true); loop.quit() }
}

/** Waits until [cond] holds, running the main looper in between; fails after [ms]. */
fun eventually(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** The texts of every TextView under [v], in order. */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The first view under [v] whose text is [text]. */
fun viewWithText(v: View, text: String): View? = when {
    v is TextView && v.text.toString() == text -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { viewWithText(v.getChildAt(it), text) }
    else -> null
}

/** Every view of type [T] under [v]. */
fun <T : View> viewsOf(v: View, cls: Class<T>): List<T> = (if (cls.isInstance(v)) listOf(cls.cast(v)!!) else emptyList()) +
    (if (v is ViewGroup) (0 until v.childCount).flatMap { viewsOf(v.getChildAt(it), cls) } else emptyList())
inline fun <reified T : View> viewsOf(v: View): List<T> = viewsOf(v, T::class.java)

/** Launches the launcher activity and creates the service from the intent it started, as Android would. */
class AppRun {
    val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val service: ServiceController<MivotroService> =
        Robolectric.buildService(MivotroService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
            .create().startCommand(0, 1)
    val svc: MivotroService get() = service.get()
    val screen: View get() = activity.get().window.decorView

    init { svc.call(10_000) { it.me }; ShadowLooper.idleMainLooper() }

    private var serviceUp = true

    /** Destroys the service, as Android does once after it was stopped. */
    fun stopService() { if (serviceUp) service.destroy(); serviceUp = false }

    fun stop() { activity.pause().stop().destroy(); stopService() }
}

/** Like [eventually], moving the clock on a second each round so the phones' one-second ticks run. */
fun ticking(ms: Long = 20_000, cond: () -> Boolean) = eventually(ms) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); cond() }

/** The text of the QR [bmp] that a screen shows, read as the perfect image that it is. */
fun readQr(bmp: Bitmap): String {
    val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
    val hints = mapOf(DecodeHintType.PURE_BARCODE to true, DecodeHintType.CHARACTER_SET to "UTF-8")
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))), hints).text
}

/** A camera frame (its Y plane, [size] square) that shows [text] as a QR, for QrScanActivity.frame. The scanner's reader
 *  misses about one perfect code in fifty, whichever mask pattern draws it, so the first fixed mask (0 to 7) that it reads is kept. */
fun qrFrame(text: String, size: Int): ByteArray = (0..7).asSequence().map { mask ->
    val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2, EncodeHintType.QR_MASK_PATTERN to mask)
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    ByteArray(size * size) { if (m[it % size, it / size]) 0 else -1 }
}.first { QrDecoder.decode(it, size, size) == text }
