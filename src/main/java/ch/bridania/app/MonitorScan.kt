/*
 * Loads a photo for processing on the IO dispatcher. It first reads only the bounds, then decodes
 * with power-of-two subsampling, then applies the EXIF rotation and any downscale in a single
 * matrix transform. Result is declared here but is not built by load.
 */
package ch.bridania.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MonitorScan {
    /** Ergebnis einer Monitor-Ablesung. */
    sealed class Result {
        data class Values(val sys: Int, val dia: Int, val by: String) : Result()
        /** Anzeige nicht lesbar; [reason] nennt den Grund für ein neues Foto. */
        data class Retake(val reason: String) : Result()
    }

    /** Längste Bildkante nach dem Laden. */
    private const val MAX_DIM = 1600
    /** Grosszügige Decode-Obergrenze (Speicherschutz). */
    private const val DECODE_MAX = 3200

    /** Laden für die Verarbeitung: Aufnahmewinkel beheben (EXIF) und auf ein
     *  verarbeitbares Mass herunterrechnen. */
    suspend fun load(file: File): Bitmap = withContext(Dispatchers.IO) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // An unreadable file leaves the bounds non-positive, and require throws
        // IllegalArgumentException.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "photo_unreadable" }
        // Zweierpotenz-Unterabtastung, bis die längste Kante höchstens DECODE_MAX ist
        var sample = 1
        // For example, an 8000px edge needs sample 4: 8000 / 2 = 4000 is still above 3200, while
        // 8000 / 4 = 2000 is not.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > DECODE_MAX) sample = sample shl 1
        val raw = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
            inSampleSize = sample
        }) ?: error("photo_unreadable")
        val orientation = runCatching {
            ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90  -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            // Any other orientation value, including flips, leaves the matrix without rotation.
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        }
        // For example, a 2000px edge gives a scale of 0.8, which brings it down to 1600.
        val shrink = minOf(1f, MAX_DIM.toFloat() / maxOf(raw.width, raw.height))
        if (shrink < 1f) matrix.postScale(shrink, shrink)
        // When no transform is needed, the decoded bitmap is returned without copying. Otherwise
        // the source is recycled only if createBitmap returned a different object.
        if (matrix.isIdentity) raw else {
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
                .also { if (it !== raw) raw.recycle() }
        }
    }
}
