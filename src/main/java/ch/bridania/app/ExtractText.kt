/*
 * Decides from the first five bytes whether a file is a PDF, then runs OCR on photos directly. For
 * a PDF it takes each page's text layer with PDFBox, and falls back to rendering and OCR for pages
 * whose text yields no lab lines. Pages are stripped first, then the same file is reopened with
 * PdfRenderer, so stripped page i matches rendered page i.
 */
package ch.bridania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The text of a lab document. A digital PDF yields its text layer; a page
 * of a PDF without parseable lab lines yields that page rendered and
 * OCRed instead. Anything that is not a PDF is treated as a photo and OCRed.
 */
internal suspend fun extractText(file: File, ctx: Context): String {
    // A file shorter than five bytes leaves zero bytes in the header, fails the comparison and is
    // handled as a photo.
    val isPdf = file.inputStream().use {
        val header = ByteArray(5)
        it.read(header)
        String(header, Charsets.US_ASCII) == "%PDF-"
    }
    if (!isPdf) {
        val (small, original) = LabDocuments.photo(file)
        try {
            return LabDocuments.recognize(small)
        } finally {
            // Small and original may be the same bitmap, so it is recycled only once.
            if (small != original) small.recycle()
            original.recycle()
        }
    }
    PDFBoxResourceLoader.init(ctx)
    val text = PDDocument.load(file).use { document ->
        if (document.isEncrypted || document.numberOfPages !in 1..15) {
            // Encrypted documents, and those with zero or more than 15 pages, are rejected before
            // any stripping.
            throw IllegalArgumentException("document_unsupported")
        }
        (1..document.numberOfPages).map { i ->
            PDFTextStripper().apply {
                sortByPosition = true
                // Equal start and end pages give one string per page. The list is 0-based, as
                // openPage expects.
                startPage = i
                endPage = i
            }.getText(document)
        }
    }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            text.mapIndexed { i, pageText ->
                currentCoroutineContext().ensureActive()
                if (parseLabLines(pageText).isNotEmpty()) pageText else renderer.openPage(i).use { page ->
                    val scale = minOf(2.5f, 2400f / max(page.width, page.height))
                    val bitmap = Bitmap.createBitmap(
                        (page.width * scale).toInt().coerceAtLeast(1),
                        (page.height * scale).toInt().coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888,
                    )
                    try {
                        // The bitmap is filled white first so OCR sees text on a white background
                        // rather than transparent pixels.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        LabDocuments.recognize(bitmap)
                    } finally {
                        // Freed only after recognize has returned its text.
                        bitmap.recycle()
                    }
                }
            }.joinToString("\n")
        }
    }
}
