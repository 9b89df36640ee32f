/*
 * Encodes a string as a QR matrix with ZXing and turns it into an opaque black-on-white Compose
 * ImageBitmap, returning null if any step throws.
 */
package ru.belrelix.tenvault.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Рендер QR-кода из строки на устройстве. ZXing кодирует матрицу,
 * результат отдаётся как ImageBitmap для Compose. При любой ошибке возвращает null.
 */
object QrCode {

    fun render(text: String, sizePx: Int = 720): ImageBitmap? {
        return try {
            // A margin of 1 keeps the quiet zone small. UTF-8 lets non-ASCII text such as Cyrillic
            // encode correctly.
            val hints = mapOf(
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            // Dimensions come from the matrix, not sizePx, because the writer can return a larger
            // matrix when the content needs more modules.
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val row = y * w
                // Pixels are stored row-major as opaque ARGB, so index = y * w + x.
                for (x in 0 until w) pixels[row + x] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, w, 0, 0, w, h)
            }.asImageBitmap()
        } catch (_: Throwable) { null }
    }
}
