package mivotro.emergency

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue

import mivotro.core.bundle.Bundle
import mivotro.core.bundle.BundleStore
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
import mivotro.runtime.HostApi

/**
 * Mivotro LoRa bridge, Android side. Alert bundles only, a send interval
 * + an inbound rate limit, SLIP framing over a USB CDC interface.
 */
class LoraBridge(
    private val ctx: Context,
    private val host: HostApi,
) {
    /** How often sending is allowed (ms): at most 1 new alert frame per 30 s. */
    companion object {
        /**
         * Spacing between transmitted frames. flush compares it with lastTx, which only moves
         * forward when a frame is actually queued.
         */
        const val MIN_TX_INTERVAL_MS = 30_000L
        /**
         * The most inbound bundles accepted in any sliding 60-second window.
         */
        const val RX_PER_MINUTE = 20
        private const val END = 0xC0
        private const val ESC = 0xDB
        private const val ESC_END = 0xDC
        private const val ESC_ESC = 0xDD

        /** Frames [data] as a SLIP frame (END ... END, END/ESC escaped). */
        fun slip(data: ByteArray): ByteArray {
            // Example: [0x01, 0xC0] becomes C0 01 DB DC C0. The extra 8 bytes only set the
            // starting buffer size, and escaping can grow the output to 2n+2 bytes.
            val out = ByteArrayOutputStream(data.size + 8)
            out.write(END)
            for (b in data) {
                when (val v = b.toInt() and 0xFF) {
                    END -> { out.write(ESC); out.write(ESC_END) }
                    ESC -> { out.write(ESC); out.write(ESC_ESC) }
                    else -> out.write(v)
                }
            }
            out.write(END)
            return out.toByteArray()
        }
    }

    private var conn: UsbDeviceConnection? = null
    private var iface: UsbInterface? = null
    private var inEp: UsbEndpoint? = null
    private var outEp: UsbEndpoint? = null

    @Volatile private var running = false
    private var lastTx = 0L
    private var flushScheduled = false
    /**
     * Recent bundle IDs in insertion order. The oldest is evicted once there are more than 512, so
     * dedupe only covers recent traffic.
     */
    private val sent = LinkedHashSet<String>()
    // Send side: its own thread, serialized, blocks on the queue instead of busy-polling.
    private val txQueue = LinkedBlockingQueue<ByteArray>(8)
    private val pendingTx = ArrayDeque<Bundle>()

    // Admission control ONLY for incoming radio bundles (RX_PER_MINUTE per minute).
    private val rxTimes = ArrayDeque<Long>()

    fun start(device: UsbDevice): Boolean {
        val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        if (!usb.hasPermission(device)) return false
        val intf = (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA } ?: return false
        val c = usb.openDevice(device) ?: return false
        if (!c.claimInterface(intf, true)) { c.close(); return false }
        for (i in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // Any bulk endpoint that is not OUT is taken as the inbound one. If there are
                // several, the last one wins.
                if (ep.direction == UsbConstants.USB_DIR_OUT) outEp = ep else inEp = ep
            }
        }
        // Both directions are required. The connection is closed so that a failed start leaves
        // nothing open.
        if (outEp == null || inEp == null) { c.close(); return false }
        // 115200 8N1: line coding
        val cfg = byteArrayOf(0x00, 0xC2.toByte(), 0x01, 0x00, 0, 0, 8)
        c.controlTransfer(0x21, 0x20, 0, 0, cfg, cfg.size, 1000)
        c.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 1000)
        conn = c; iface = intf
        // Must be set before the threads start, or both loops would exit at once.
        running = true
        host.post { it.events.add(relay) }
        Thread({ readLoop() }, "mivotro-lora-r").start()
        Thread({ writeLoop() }, "mivotro-lora-w").start()
        return true
    }

    fun stop() {
        running = false
        // An empty frame can only be this marker, because slip always emits at least two END
        // bytes. It wakes writeLoop out of take().
        txQueue.offer(ByteArray(0)) // stop marker for writeLoop
        host.post { it.events.remove(relay) }
        iface?.let { conn?.releaseInterface(it) }
        conn?.close()
    }

    private val relay = object : NodeEvents {
        override fun onBundle(node: Node, bundle: Bundle) {
            // Outgoing rule: send ONLY alert bundles, dedupe per bundle ID, bounded buffer.
            if (!BundleStore.isAlert(bundle) || sent.contains(bundle.id.hex()) || bundle in pendingTx) return
            // When the buffer already holds 16 bundles, the new bundle is dropped without notice.
            if (pendingTx.size < 16) pendingTx.addLast(bundle)
            flush()
        }
    }

    /** Send a queued bundle ONLY when the interval allows; otherwise POSTPONE the send (no dropping). */
    private fun flush() {
        val t = System.currentTimeMillis()
        if (pendingTx.isNotEmpty() && t - lastTx >= MIN_TX_INTERVAL_MS) {
            val b = pendingTx.removeFirst()
            sent.add(b.id.hex()); if (sent.size > 512) sent.remove(sent.first())
            lastTx = t
            // offer drops the frame when all 8 queue slots are taken.
            txQueue.offer(slip(b.encoded))
        }
        if (pendingTx.isNotEmpty() && running) {
            flushLater()
        }
    }

    private fun flushLater() {
        // At most one timer thread waits at a time; its flush sends one frame and sets it again while more wait.
        if (flushScheduled) return
        flushScheduled = true
        Thread({ Thread.sleep(MIN_TX_INTERVAL_MS); host.post { flushScheduled = false; flush() } }, "mivotro-lora-timer").start()
    }

    private fun writeLoop() {
        while (running) {
            val f = try { txQueue.take() } catch (e: InterruptedException) { return }
            if (f.isEmpty()) return // stop marker
            write(f)
        }
    }

    private fun write(frame: ByteArray) {
        val c = conn ?: return
        val ep = outEp ?: return
        var off = 0
        while (off < frame.size) {
            val n = minOf(ep.maxPacketSize, frame.size - off)
            val sub = frame.copyOfRange(off, off + n)
            // A failed or timed-out chunk abandons the rest of the frame. Example: 150 bytes with
            // 64-byte packets go out as 64, 64, 22.
            if (c.bulkTransfer(ep, sub, sub.size, 1000) < 0) return
            off += n
        }
    }

    private fun readLoop() {
        val buf = ByteArray(512)
        val frame = ByteArrayOutputStream()
        var esc = false
        while (running) {
            val c = conn ?: break
            // The 500 ms timeout lets the loop check running again regularly.
            val n = c.bulkTransfer(inEp, buf, buf.size, 500)
            if (n <= 0) continue
            for (i in 0 until n) {
                val b = buf[i].toInt() and 0xFF
                when {
                    b == END -> {
                        // Back-to-back END bytes give an empty frame, which is skipped. An
                        // overlong frame is dropped here.
                        if (frame.size() in 1..16640) deliver(frame.toByteArray())
                        frame.reset(); esc = false
                    }
                    // Once the frame passes 16640 bytes, everything up to the next END is
                    // discarded.
                    frame.size() > 16640 -> { /* overflow, ignore */ }
                    else -> if (esc) {
                        // An ESC followed by an unknown byte is kept as a literal ESC.
                        frame.write(when (b) { ESC_ESC -> ESC; ESC_END -> END; else -> ESC })
                        esc = false
                    } else if (b == ESC) esc = true else frame.write(b)
                }
            }
        }
    }

    private fun deliver(encoded: ByteArray) {
        val bundle = try { Bundle.decode(encoded) } catch (e: Exception) { return } // the bridge stays alive
        // Deliver alert bundles only.
        if (!BundleStore.isAlert(bundle)) return
        host.post {
            val now = System.currentTimeMillis()
            // rxTimes is only touched inside this posted block. Entries older than 60 s leave the
            // window.
            while (rxTimes.isNotEmpty() && now - rxTimes.first() > 60_000) rxTimes.removeFirst()
            if (rxTimes.size >= RX_PER_MINUTE) return@post // rate limit
            rxTimes.addLast(now)
            sent.add(bundle.id.hex()); if (sent.size > 512) sent.remove(sent.first()) // suppress the echo back
            it.originate(bundle)
        }
    }
}
