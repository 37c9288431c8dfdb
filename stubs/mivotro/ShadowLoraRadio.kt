// Stand-in for a USB LoRa radio on a CDC-ACM serial port: a Robolectric shadow of UsbDeviceConnection whose bulk OUT transfers collect the bytes written and whose bulk IN transfers return the bytes a test puts in, waiting at most the timeout.
package mivotro

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDeviceConnection::class)
class ShadowLoraRadio {
    /** Every byte written to the radio's OUT endpoint, in order. */
    val sent = ByteArrayOutputStream()
    /** False once the connection is closed; its transfers then fail. */
    @Volatile var open = true
    private val incoming = LinkedBlockingDeque<ByteArray>()

    /** Bytes the radio hears: the next IN transfers return them. */
    fun receive(bytes: ByteArray) { incoming.put(bytes) }

    @Implementation fun claimInterface(intf: UsbInterface, force: Boolean): Boolean { last = this; return true }

    @Implementation fun releaseInterface(intf: UsbInterface): Boolean = true

    @Implementation fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int = length

    @Implementation fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (!open) return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) { sent.write(buffer, 0, length); return length }
        val chunk = incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(length, chunk.size)
        chunk.copyInto(buffer, 0, 0, n)
        if (n < chunk.size) incoming.putFirst(chunk.copyOfRange(n, chunk.size))
        return n
    }

    @Implementation fun close() { open = false }

    companion object {
        /** The radio whose interface was claimed last. */
        @Volatile var last: ShadowLoraRadio? = null

        /** The radio as a USB device: one CDC data interface with a bulk OUT and a bulk IN endpoint of 64 bytes. */
        fun device(name: String = "/dev/bus/usb/001/002"): UsbDevice {
            val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            }
            val config = UsbConfiguration(1, null, 0, 50).apply { setInterfaces(arrayOf(data)) }
            return UsbDevice.Builder(name, 0x1209, 0x7a01, 2, 0, 0, "Mesh", "LoRa radio", "1.0",
                arrayOf(config), null, false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?): String = "1"
            })
        }
    }
}
