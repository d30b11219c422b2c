// Stands in for the native side of android.graphics.pdf (PdfDocument, PdfRenderer) under Robolectric: pdfbox-android does the PDF work.
package ch.bridania.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A page's Canvas draws on a white bitmap (2 px per point); each page is written as one full-page image. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // Android writes pages as vector PDF content; here each page becomes one raster image, so
        // its text cannot be selected or extracted.
        val bmp = Bitmap.createBitmap(info.pageWidth * PX, info.pageHeight * PX, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        pages += info to bmp
        val canvas = Canvas(bmp).apply { scale(PX.toFloat(), PX.toFloat()) }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = ReflectionHelpers.setField(page, "mCanvas", null)

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        PDDocument().use { doc ->
            pages.forEach { (info, bmp) ->
                val w = info.pageWidth.toFloat(); val h = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(w, h)).also(doc::addPage)
                bmp.setHasAlpha(false)
                val img = LosslessFactory.createFromImage(doc, bmp)
                PDPageContentStream(doc, page).use { it.drawImage(img, 0f, 0f, w, h) }
            }
            doc.save(out)
        }
    }

    @Implementation
    protected fun close() {
        pages.forEach { it.second.recycle() }; pages.clear()
        ReflectionHelpers.callInstanceMethod<Any?>(ReflectionHelpers.getField(real, "mCloseGuard"), "close")
    }

    private companion object { const val PX = 2 }
}

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        // The descriptor stays open: its owner closes it.
        doc = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
    }

    /**
     * Android rejects an index outside the document or a second open page; neither is checked
     * here.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    /**
     * Android's close also closes the descriptor given to the constructor; this one closes only
     * the parsed document.
     */
    @Implementation
    protected fun close() = doc.close()
}

/** A page's size in points (turned pages swapped); render draws pdfbox's rendering into the bitmap. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var doc: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        this.index = index
    }

    private fun size(): Pair<Float, Float> {
        val p = doc.getPage(index)
        val box = p.cropBox
        return if (p.rotation % 180 == 0) box.width to box.height else box.height to box.width
    }

    @Implementation protected fun getWidth() = size().first.toInt()
    @Implementation protected fun getHeight() = size().second.toInt()

    /** Without [transform] the page fills the bitmap, as on Android. */
    @Implementation
    protected fun render(dest: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // The mode is ignored and the bitmap's format is not checked, where Android requires
        // ARGB_8888 and a known render mode.
        val (w, h) = size()
        val m = transform ?: Matrix().apply { setScale(dest.width / w, dest.height / h) }
        val img = PDFRenderer(doc).renderImage(index, maxOf(1f, m.mapRadius(1f)))
        Canvas(dest).apply { clip?.let { clipRect(it) }; concat(m); drawBitmap(img, null, RectF(0f, 0f, w, h), null) }
        img.recycle()
    }

    @Implementation
    protected fun close() {}
}
