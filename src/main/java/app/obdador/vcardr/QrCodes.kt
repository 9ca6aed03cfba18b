package app.obdador.vcardr

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder

/**
 * Offline QR-code renderer: tries Q-level error correction first, then M.
 */
object QrCodes {
    private const val MAX_VERSION = 25
    private const val QUIET_ZONE_MODULES = 1

    /**
     * Render [content] as a QR bitmap of approximately [sizePx] pixels per side,
     * or null when no level encodes it within [MAX_VERSION].
     */
    fun generate(content: String, sizePx: Int = 1024): Bitmap? {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        for (level in listOf(ErrorCorrectionLevel.Q, ErrorCorrectionLevel.M)) {
            try {
                val code = Encoder.encode(content, level, hints)
                if (code.version.versionNumber <= MAX_VERSION) return render(code.matrix, sizePx)
            } catch (_: WriterException) {
                // Too much data for this level; try the next one down.
            }
        }
        return null
    }

    private fun render(matrix: ByteMatrix, sizePx: Int): Bitmap {
        val total = matrix.width + QUIET_ZONE_MODULES * 2
        val scale = (sizePx / total).coerceAtLeast(1)
        val dimension = total * scale
        val pixels = IntArray(dimension * dimension) { index ->
            val x = index % dimension / scale - QUIET_ZONE_MODULES
            val y = index / dimension / scale - QUIET_ZONE_MODULES
            val dark = x in 0 until matrix.width && y in 0 until matrix.height &&
                matrix.get(x, y).toInt() == 1
            if (dark) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, dimension, dimension, Bitmap.Config.RGB_565)
    }
}
