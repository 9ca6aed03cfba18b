/*
 * Turns an uploaded image into a small upright JPEG. It checks the input size, reads only the
 * bounds to pick a power-of-two subsample, decodes, applies the EXIF orientation, shrinks the
 * image to fit within 512 pixels and encodes it at quality 80. Each intermediate bitmap is
 * recycled in nested finally blocks, so a failure at any later step still frees what was already
 * decoded.
 */
package app.obdador.vcardr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import kotlin.math.max
import kotlin.math.min

internal object EventPhoto {
    const val MAX_INPUT_BYTES = 512 * 1024
    const val MAX_DIMENSION = 512
    const val MAX_OUTPUT_BYTES = 256 * 1024

    fun normalize(input: ByteArray): ByteArray {
        require(input.size <= MAX_INPUT_BYTES) { "Photo is too large" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(input, 0, input.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Invalid photo" }

        // Subsample so the decoded bitmap is at most twice the target size.
        var sample = 1
        val width = bounds.outWidth
        val height = bounds.outHeight
        // Doubles the sample until both sides fit within 1024 pixels. For example, 4000x3000 stops
        // at sample 4 and decodes near 1000x750.
        while (width / sample > MAX_DIMENSION * 2 || height / sample > MAX_DIMENSION * 2) {
            sample *= 2
        }
        val source = BitmapFactory.decodeByteArray(input, 0, input.size, BitmapFactory.Options().apply {
            inSampleSize = sample
        }) ?: throw IllegalArgumentException("Invalid photo")

        try {
            // Orientation is best effort: any failure reading the EXIF data falls back to normal
            // orientation.
            val orientation = runCatching {
                ExifInterface(ByteArrayInputStream(input)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val matrix = Matrix()
            // Only the horizontal mirror and the 90, 180 and 270 degree rotations are handled. Any
            // other orientation value leaves the identity matrix.
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
            val oriented = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            try {
                // The scale never goes above 1. Continuing the example, 1000x750 scales by 0.512
                // to about 512x384. The max with 1 keeps a very thin image from reaching zero
                // pixels.
                val scale = min(1f, min(
                    MAX_DIMENSION.toFloat() / oriented.width,
                    MAX_DIMENSION.toFloat() / oriented.height,
                ))
                // RGB_565 drops alpha and stores two bytes per pixel.
                val output = Bitmap.createBitmap(
                    max((oriented.width * scale).toInt(), 1),
                    max((oriented.height * scale).toInt(), 1),
                    Bitmap.Config.RGB_565,
                )
                try {
                    Canvas(output).drawBitmap(
                        oriented,
                        null,
                        Rect(0, 0, output.width, output.height),
                        Paint(Paint.FILTER_BITMAP_FLAG),
                    )
                    val bytes = ByteArrayOutputStream()
                    require(output.compress(Bitmap.CompressFormat.JPEG, 80, bytes)) { "Cannot encode photo" }
                    return bytes.toByteArray().also {
                        require(it.size <= MAX_OUTPUT_BYTES) { "Normalized photo is too large" }
                    }
                } finally {
                    output.recycle()
                }
            } finally {
                // createBitmap can return the source itself when the matrix is identity, so
                // recycling it here would free a bitmap that the outer finally recycles again.
                if (oriented !== source) oriented.recycle()
            }
        } finally {
            source.recycle()
        }
    }
}
