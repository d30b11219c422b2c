/*
 * Turns a document the user picked into text or positioned text, reading PDFs with PDFBox and
 * pictures with ML Kit OCR. copy first brings the content into the cache under a size cap and
 * returns its SHA-256, and the other entry points read that file. Pictures are decoded,
 * downsampled and turned upright by photo before recognition. The two PDFTextStripper subclasses
 * gather words while getText runs, close a line at each line separator, and hand back what they
 * collected from their lines method, so each instance is used for a single page.
 */
package ch.bridania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reading the documents the user hands the app: PDFs are parsed, pictures go through OCR. */
object LabDocuments {
    /** Plain text of a document: the PDF text layer, or OCR of a picture. */
    suspend fun text(ctx: Context, file: File): String = withContext(Dispatchers.IO) {
        // The file is sorted by its leading bytes rather than its name, so a picture with a .pdf
        // name still goes to OCR.
        if (isPdf(file)) {
            // PDFBox needs its resource loader set up before a document loads, and every entry
            // point here does this first.
            PDFBoxResourceLoader.init(ctx.applicationContext)
            PDDocument.load(file).use { PDFTextStripper().getText(it) }
        } else {
            // Only the upright bitmap is recognized. The stored one is dropped.
            val bitmap = photo(file).first
            recognize(bitmap)
        }
    }

    /** Word geometry of a PDF: one list per page, one inner list per text
     *  line, words left to right. */
    suspend fun words(ctx: Context, file: File): List<List<List<PdfWord>>> =
        withContext(Dispatchers.IO) {
            PDFBoxResourceLoader.init(ctx.applicationContext)
            // A fresh stripper is built per page because each keeps its collected lines. Pages
            // count from 1, and a document with no pages yields an empty list.
            PDDocument.load(file).use { doc ->
                (1..doc.numberOfPages).map { page ->
                    WordStripper().apply { startPage = page; endPage = page }.lines(doc)
                }
            }
        }

    /** The document as lines of positioned cells, one list per page. Each cell
     *  carries its position on a 0..1000 page scale. */
    suspend fun lines(ctx: Context, file: File): List<List<DietLine>> =
        withContext(Dispatchers.IO) {
            if (isPdf(file)) {
                PDFBoxResourceLoader.init(ctx.applicationContext)
                PDDocument.load(file).use { doc ->
                    (1..doc.numberOfPages).map { page ->
                        DietStripper().apply { startPage = page; endPage = page }.lines(doc)
                    }
                }
            } else {
                // A picture counts as a single page.
                listOf(placed(photo(file).first))
            }
        }

    /** Whether the file starts with the PDF signature. */
    private fun isPdf(file: File): Boolean =
        file.inputStream().use { input ->
            val head = ByteArray(4)
            // An empty or shorter file makes read return less than 4 (or -1), which gives false.
            input.read(head) == 4 && String(head, Charsets.US_ASCII) == "%PDF"
        }

    /** A picture of a paper sheet, downsampled until its long side is at most
     *  3000 px and turned upright by its EXIF orientation. Returns the upright
     *  bitmap and the decoded one as it was stored. */
    fun photo(file: File): Pair<Bitmap, Bitmap> {
        // This first decode only reads the size, so a large photo is never fully decoded at its
        // stored resolution.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // A file BitmapFactory cannot parse leaves the bounds at zero or below.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw IllegalArgumentException("document_unsupported")
        var sample = 1
        // The sample doubles each time. For 8000×6000, 8000 and then 4000 exceed 3000, so it stops
        // at 4 and gives about 2000×1500. Integer division lets a 6001 px side stop at 2.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 3000) sample = sample shl 1
        val raw = BitmapFactory.decodeFile(
            file.path, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw IllegalStateException("document_unsupported")
        // A missing or unreadable EXIF block counts as normal orientation.
        val turn = runCatching {
            ExifInterface(file).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val flip = Matrix()
        when (turn) {
            ExifInterface.ORIENTATION_ROTATE_90 -> flip.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> flip.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> flip.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip.setScale(1f, -1f)
            // Transpose is a 90° turn followed by a horizontal mirror. Transverse is the same with
            // a −90° turn.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                flip.setRotate(90f)
                flip.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                flip.setRotate(-90f)
                flip.postScale(-1f, 1f)
            }
        }
        // With no orientation change the decoded bitmap is returned twice and nothing is copied.
        // Otherwise createBitmap applies the matrix with filtering.
        val upright = if (flip.isIdentity) raw else
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, flip, true)
        // The stored bitmap is returned as well, for callers that need the stored orientation.
        return upright to raw
    }

    /** Where the ink sits: every line the recognizer found, with its box
     *  scaled to 0..1000 of the bitmap's size. */
    suspend fun placed(bitmap: Bitmap): List<DietLine> {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // The floor of 1 keeps the scaling below from dividing by zero.
        val pageW = bitmap.width.coerceAtLeast(1)
        val pageH = bitmap.height.coerceAtLeast(1)
        return try {
            // The coroutine resumes from the task's success or failure listener. This wait does
            // not react to cancellation and lasts until the task finishes.
            suspendCoroutine { continuation ->
                recognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener { result ->
                        continuation.resume(
                            result.textBlocks.flatMap { it.lines }.mapNotNull { line ->
                                val box = line.boundingBox ?: return@mapNotNull null
                                // Integer math truncates. On a 2000 px wide bitmap, a left edge at
                                // 500 maps to 250. A line with no bounding box is skipped, and the
                                // height never drops below 1.
                                DietLine(
                                    text = line.text,
                                    x = box.left * 1000 / pageW,
                                    y = box.top * 1000 / pageH,
                                    h = (box.height() * 1000 / pageH).coerceAtLeast(1),
                                    right = box.right * 1000 / pageW,
                                )
                            },
                        )
                    }
                    .addOnFailureListener { continuation.resumeWithException(it) }
            }
        } finally {
            // The recognizer is closed on both paths, whether a result came back or an exception
            // was thrown.
            recognizer.close()
        }
    }

    /** Plain OCR text of a bitmap. */
    suspend fun recognize(bitmap: Bitmap): String {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return try {
            suspendCoroutine { continuation ->
                recognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener { continuation.resume(it.text) }
                    .addOnFailureListener { continuation.resumeWithException(it) }
            }
        } finally {
            recognizer.close()
        }
    }

    /** Copy whatever ContentResolver returned into a temp file in the cache,
     *  capped at 20 MiB, returning the file and its SHA-256 in hex. */
    suspend fun copy(ctx: Context, uri: Uri): Pair<File, String> =
        withContext(Dispatchers.IO) {
            // The temp file exists before any reading, so the catch below can always remove it.
            val copy = File.createTempFile("lab-", ".bin", ctx.cacheDir)
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                val stream = ctx.contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("document_unavailable")
                stream.use { input ->
                    copy.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        // The running total is checked before a chunk is written. Exactly 20 MiB
                        // passes, but one byte more throws, and that chunk is neither written nor
                        // hashed.
                        var count = 0
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            count += read
                            if (count > 20 * 1024 * 1024)
                                throw IllegalArgumentException("document_too_large")
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                        }
                    }
                }
                // Each byte becomes two lowercase hex digits, so the hash is 64 characters.
                copy to digest.digest().joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                // Any failure, including the size cap, deletes the partial copy before rethrowing.
                copy.delete()
                throw e
            }
        }

    /**
     * Words of the current line pile up in words until flush turns them into cells in out.
     */
    private class DietStripper : PDFTextStripper() {
        private val out = mutableListOf<DietLine>()
        private val words = mutableListOf<Pair<String, List<TextPosition>>>()
        /**
         * Position sorting hands text over in reading order instead of content-stream order.
         */
        init { sortByPosition = true }

        override fun writeString(text: String, positions: List<TextPosition>) {
            if (text.isBlank() || positions.isEmpty()) return
            // The positions are kept as a separate list next to each word.
            words.add(text to positions.toList())
        }

        /**
         * PDFTextStripper calls this at the end of each text line, which closes the pending cells.
         */
        override fun writeLineSeparator() = flush()

        /** Joins the words of the current line into cells, starting a new cell
         *  where the gap between words is wider than about one glyph height. */
        private fun flush() {
            if (words.isEmpty()) return
            val text = StringBuilder()
            var firstPosition = words[0].second.first()
            var lastPosition = words[0].second.last()
            words.forEachIndexed { index, (word, positions) ->
                if (index > 0) {
                    // The gap runs from the right edge of the previous word to the left edge of
                    // this one.
                    val gap = positions.first().xDirAdj -
                        (lastPosition.xDirAdj + lastPosition.widthDirAdj)
                    // The threshold is never under 4 units. For a glyph height of 10 it is 9, so a
                    // 12-unit gap starts a new cell and a 6-unit gap adds a space.
                    if (gap > max(4f, positions.first().heightDir * 0.9f)) {
                        emit(firstPosition, text, lastPosition)
                        text.clear()
                        firstPosition = positions.first()
                    } else {
                        text.append(' ')
                    }
                }
                text.append(word)
                lastPosition = positions.last()
            }
            // The last cell of the line is emitted here. Clearing the list leaves the next line
            // starting empty.
            emit(firstPosition, text, lastPosition)
            words.clear()
        }

        private fun emit(
            first: TextPosition,
            text: StringBuilder,
            last: TextPosition,
        ) {
            // On a page 612 wide, an x of 306 maps to 500. The floor of 1 avoids dividing by zero.
            val width = first.pageWidth.coerceAtLeast(1f)
            val height = first.pageHeight.coerceAtLeast(1f)
            // The cell's top is taken as the adjusted y minus the first glyph's height.
            val top = first.yDirAdj - first.heightDir
            out.add(
                DietLine(
                    text = text.toString().trim(),
                    x = (first.xDirAdj * 1000f / width).toInt(),
                    y = (top * 1000f / height).toInt(),
                    h = (first.heightDir * 1000f / height).toInt().coerceAtLeast(1),
                    right = ((last.xDirAdj + last.widthDirAdj) * 1000f / width).toInt(),
                ),
            )
        }

        fun lines(doc: PDDocument): List<DietLine> {
            // The extra flush emits a last line that had no separator after it. The collected list
            // is returned as is.
            getText(doc); flush(); return out
        }
    }

    internal class WordStripper : PDFTextStripper() {
        private val all = mutableListOf<List<PdfWord>>()
        /**
         * The list is swapped rather than cleared, because the finished one is already held in
         * all.
         */
        private var line = mutableListOf<PdfWord>()
        init { sortByPosition = true }

        override fun writeString(text: String, positions: List<TextPosition>) {
            if (text.isBlank() || positions.isEmpty()) return
            val last = positions.last()
            line.add(
                PdfWord(
                    text.replace('\t', ' '),
                    positions.first().xDirAdj,
                    last.xDirAdj + last.widthDirAdj,
                ),
            )
        }

        override fun writeLineSeparator() {
            if (line.isNotEmpty()) { all.add(line); line = mutableListOf() }
        }

        fun lines(doc: PDDocument): List<List<PdfWord>> {
            // Closing the line once more keeps the last line's words when no separator followed
            // them.
            getText(doc); writeLineSeparator(); return all
        }
    }
}
