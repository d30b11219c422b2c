package ch.bridania.app

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File

/**
 * The text layer of a PDF as positioned words, per page and line;
 * null when the file is not a PDF.
 */
internal suspend fun extractWords(file: File, ctx: Context): List<List<List<PdfWord>>>? {
    // Uses the same 5-byte header test as extractText, so files shorter than 5 bytes count as
    // non-PDF.
    val isPdf = file.inputStream().use {
        val header = ByteArray(5)
        it.read(header)
        String(header, Charsets.US_ASCII) == "%PDF-"
    }
    if (!isPdf) return null
    PDFBoxResourceLoader.init(ctx)
    return PDDocument.load(file).use { document ->
        if (document.isEncrypted || document.numberOfPages !in 1..15) {
            throw IllegalArgumentException("document_unsupported")
        }
        (1..document.numberOfPages).map { i ->
            LabDocuments.WordStripper().apply {
                startPage = i
                endPage = i
            }.lines(document)
        }
    }
}
