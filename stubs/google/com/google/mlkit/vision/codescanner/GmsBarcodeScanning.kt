// Stands in for the ML Kit code scanner (play-services-code-scanner): ZXing decodes the QR in a camera frame the host supplies.
package com.google.mlkit.vision.codescanner

import android.content.Context
import ch.bridania.stubs.DirectTask
import com.google.android.gms.tasks.Task
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import javax.imageio.ImageIO

object GmsBarcodeScanning {
    /** The image file the camera sees when a scan starts (set by the host); null = the user backs out. */
    @JvmStatic var frame: File? = null

    @JvmStatic fun getClient(ctx: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner(options)
}

class GmsBarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private var formats = emptySet<Int>()
        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = setOf(format) + more.toSet() }
        fun build() = GmsBarcodeScannerOptions(formats)
    }
}

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    /** A frame without a readable QR code ends like the user leaving the scanner: cancelled. */
    fun startScan(): Task<Barcode> = DirectTask.now {
        val img = GmsBarcodeScanning.frame?.let { ImageIO.read(it) }
        if (img == null || Barcode.FORMAT_QR_CODE !in options.formats) throw cancelled()
        val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true)
        try {
            Barcode(MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px))), hints).text)
        } catch (e: NotFoundException) { throw cancelled() }
    }

    private fun cancelled() = MlKitException("scanner closed without a code", MlKitException.CODE_SCANNER_CANCELLED)
}
