/*
 * Reads a QR code's text from a camera luminance plane with ZXing: it checks the buffer geometry,
 * repacks padded rows into a tight width-by-height array, binarizes it and decodes with QR-only,
 * try-harder, UTF-8 hints. Not-found, checksum and format failures all become null.
 */
package mivotro.shell

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

object QrDecoder {
    private val hints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    /**
     * Decodes a QR code from a Y (luminance) plane, copying the rows out when [rowStride] pads them;
     * null when no code is found or the input is too small.
     */
    fun decode(y: ByteArray, width: Int, height: Int, rowStride: Int = width): String? {
        // The last row needs only width bytes, not a full stride; for height 2, width 3 and stride
        // 4, that is 7 bytes.
        if (width <= 0 || height <= 0 || rowStride < width || y.size < (height - 1) * rowStride + width) {
            return null
        }
        // Unpadded rows let the input array be used as it is, with no copy.
        val plane = if (rowStride == width) {
            y
        } else {
            ByteArray(width * height).also {
                for (row in 0 until height) System.arraycopy(y, row * rowStride, it, row * width, width)
            }
        }
        val source = PlanarYUVLuminanceSource(plane, width, height, 0, 0, width, height, false)
        return try {
            QRCodeReader()
                .decode(BinaryBitmap(HybridBinarizer(source)), hints)
                .text
        } catch (e: NotFoundException) {
            null
        } catch (e: ChecksumException) {
            null
        } catch (e: FormatException) {
            null
        }
    }
}
