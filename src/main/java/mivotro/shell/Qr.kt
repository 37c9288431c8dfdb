/*
 * Turns a string into a square black-on-white QR code bitmap with ZXing's writer, using medium
 * error correction and a two-module quiet zone.
 */
package mivotro.shell

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Renders text as a square QR code bitmap. */
object Qr {
    fun bitmap(text: String, size: Int): Bitmap {
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2)
        val m: BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        // Black modules on white, in RGB_565.
        val pixels = IntArray(size * size) { if (m[it % size, it / size]) Color.BLACK else Color.WHITE }
        // Pixels are laid out row by row, so at size 4, index 6 is column 2, row 1.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
    }
}
