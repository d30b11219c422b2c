/*
 * Robolectric tests of lab-report import. A PDF or a photo of a report is picked through the file
 * picker and its text is read. readLab turns the text into dated values, labTable lays them out by
 * day and row, and labOut flags readings outside their reference range. The UI tests share
 * importAtLabs, which signs in, imports and checks the table before running the test's own steps.
 * The photo tests check that the recognised text is read upright and that a row is read left to
 * right. The parser and table functions are tested directly.
 */
package ch.bridania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Host
import ch.bridania.stubs.shown
import ch.bridania.stubs.tap
import com.google.mlkit.vision.text.Text
import java.io.File
import java.time.LocalDate
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LabsTest {
    @get:Rule val compose = Host.composeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same date as the collection line in lines, so Z.short(day) is the heading of the
     * imported day's column.
     */
    private val day = LocalDate.of(2025, 3, 12)
    /**
     * A header, a collection date and two results with unit and range; cholesterol lies above its
     * "< 200" range.
     */
    private val lines = arrayOf("Central Lab Report", "Sample collected 12.03.2025", "Glucose 95 mg/dL 70 – 100", "Cholesterol 240 mg/dL < 200")

    /** Signed in, on the Labs tab; imports [file] through the picker and waits for "2 values saved". */
    private fun importAtLabs(make: () -> File, then: () -> Unit) {
        // lateinit because the file is created in signedIn's setup lambda before the launch and
        // only read later in the body.
        lateinit var file: File
        Host.signedIn(compose, { file = make() }) { _, s ->
            compose.tap(R.string.tab_labs)
            // The empty placeholder confirms that the Labs tab is open and holds no results before
            // the import.
            compose.waitUntil(10_000) { compose.shown(R.string.labs_empty) }
            compose.onNodeWithText(ctx.getString(R.string.labs_import)).performClick()
            // Host.answer hands the file back as the picker's result.
            s.onActivity { Host.answer(it, file) }
            // The wait is long because photo text recognition can be slow. labs_done with 2 means
            // both results were saved, while the header and date lines were not counted.
            compose.waitUntil(120_000) { compose.shown(ctx.getString(R.string.labs_done, 2)) }
            // Checks that Cholesterol is renamed Total cholesterol, that 240 carries the
            // above-range arrow, and that the date column is shown.
            for (v in listOf("Glucose", "Total cholesterol", "95", "240 ↑", Z.short(day))) compose.onNodeWithText(v).assertExists()
            then()
        }
    }

    @Test fun importPdfShowsTableAndDeletesDay() {
        importAtLabs({ Host.pdf(File(ctx.cacheDir, "report.pdf"), *lines) }) {
            // A long press on the day's column heading offers deletion of that day.
            compose.onNodeWithText(Z.short(day)).performTouchInput { longClick() }
            compose.onNodeWithText(ctx.getString(R.string.labs_delete)).performClick()
            compose.waitUntil(10_000) { compose.shown(R.string.labs_empty) }
            assertEquals(false, compose.shown("240 ↑"))
        }
    }

    @Test fun importPhotoReadsSameValuesAndDeletesUpload() {
        importAtLabs({ Host.picture(File(ctx.cacheDir, "report.png"), 1500, 700, 56f, 60f, 120f, 140f, *lines) }) {
            // The first click is the delete icon, the second the confirm button with the same
            // text.
            compose.onNodeWithContentDescription(ctx.getString(R.string.delete)).performClick()
            compose.onNodeWithText(ctx.getString(R.string.delete)).performClick()
            compose.waitUntil(10_000) { compose.shown(R.string.labs_empty) }
        }
    }

    /**
     * The upright picture is turned -90° and saved as a JPEG tagged ROTATE_90, so "Glucose 95" is
     * found only if LabDocuments.text turns the image by its EXIF tag.
     */
    @Test fun photoTextIsReadUpright() {
        val up = BitmapFactory.decodeFile(Host.picture(File(ctx.cacheDir, "up.png"), 1500, 700, 56f, 60f, 120f, 140f, *lines).path)
        val side = File(ctx.cacheDir, "side.jpg").also { f -> f.outputStream().use {
            Bitmap.createBitmap(up, 0, 0, up.width, up.height, Matrix().apply { setRotate(-90f) }, true).compress(Bitmap.CompressFormat.JPEG, 95, it)
        } }
        ExifInterface(side).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        val text = runBlocking { LabDocuments.text(ctx, side) }
        assertTrue(text, "Glucose 95" in text)
    }

    @Test fun ocrRowReadsLeftToRightThoughItsRightLineSitsHigher() {
        // Both lines belong to one row, but the right line's top (100) is 4 px above the left's
        // (104). Sorting by top alone would put "95 mg/dL" first, so the expected text shows the
        // row is read left to right, joined by two spaces.
        val row = Text("", listOf(Text.TextBlock(listOf(Text.Line("Glucose", Rect(10, 104, 120, 124)), Text.Line("95 mg/dL", Rect(300, 100, 420, 120))))))
        // The callback built from the continuation resumes it with the joined text, and
        // suspendCoroutine waits for that.
        assertEquals("Glucose  95 mg/dL", runBlocking { suspendCoroutine { LabDocumentsRecognizeLines(it)(row) } })
    }

    /**
     * labOut returns -1 below, 1 above and 0 inside the range or when the value or range can't be
     * read. Commas count as decimals, "< 5" is exclusive so 5 is above, "≤ 5" is inclusive, "> 4"
     * sets a lower bound, and a value such as "<5" under "< 10" counts as inside.
     */
    @Test fun labOutBounds() {
        assertEquals(0, labOut("95", "70 – 100"))
        assertEquals(-1, labOut("69,9", "70-100"))
        assertEquals(1, labOut("100.1", "70 - 100"))
        assertEquals(1, labOut("240", "< 200"))
        assertEquals(1, labOut("5", "< 5"))
        assertEquals(0, labOut("5", "≤ 5"))
        assertEquals(-1, labOut("3", "> 4"))
        assertEquals(0, labOut("<5", "< 10"))
        assertEquals(0, labOut("n.d.", "70-100"))
        assertEquals(0, labOut("5", "negative"))
    }

    /**
     * The two imports for day 100 merge into one column, and the days come newest first. Rows
     * follow first appearance from the oldest day on, so cholesterol, seen only on day 200, comes
     * last. On a shared day the later value wins (91 over 90). A value without a code gets a key
     * built from its label, and a day without a value has no cell.
     */
    @Test fun labTableOrdersDaysAndMergesRows() {
        fun v(code: String, value: String, label: String = "") = LabValue(code, value, "mg/dL", "70-100", label)
        val table = labTable(listOf(
            200L to listOf(v("glucose", "100"), v("cholesterol", "240")),
            100L to listOf(v("glucose", "90"), v("", "7", "Foo marker")),
            100L to listOf(v("hdl", "50"), v("glucose", "91")),
        )) { it.code.ifEmpty { it.label } }
        assertEquals(listOf(200L, 100L), table.days)
        assertEquals(listOf("glucose", "n:foomarker", "hdl", "cholesterol"), table.rows.map { it.key })
        val glucose = table.rows[0].cells
        assertEquals(listOf("91", "100"), listOf(glucose[100L]?.value, glucose[200L]?.value))
        assertEquals("Foo marker", table.rows[1].label)
        assertEquals(null, table.rows[3].cells[100L])
    }

    /**
     * Italian aliases map to codes, comma decimals become dots, and the reference keeps its text.
     * A label not known gets an empty code and keeps its name. With two values found, a missing
     * date fails as "date" and a date one day after today fails as "future"; text with no values
     * fails as "no_results".
     */
    @Test fun parserReadsAliasesCommasAndDates() {
        val today = LocalDate.of(2025, 6, 1)
        val it = "Laboratorio\nData prelievo: 12/03/2025\nGlicemia 95 mg/dL 70 - 100\nColesterolo totale 240 mg/dL < 200\n" +
            "Emoglobina 13,5 g/dL 12,0 - 16,0\nLinfociti 30 % 20 - 45\nFoo marker 12 U/L 5 - 10"
        val ok = readLab(it, today) as LabRead.Ok
        assertEquals(day, ok.date)
        assertEquals(listOf("glucose", "cholesterol", "hgb", "lymphocytes_pct", ""), ok.values.map { it.code })
        assertEquals(listOf("95", "240", "13.5"), ok.values.take(3).map { it.value })
        assertEquals("< 200", ok.values[1].reference)
        assertEquals("Foo marker", ok.values[4].label)
        val undated = "Laboratory report\nGlucose 95 mg/dL 70 - 100\nCholesterol 240 mg/dL < 200"
        assertEquals(LabRead.Failed("date", 2), readLab(undated, today))
        assertEquals(LabRead.Failed("future", 2), readLab("Sample collected 02.06.2025\n$undated", today))
        assertEquals(LabRead.Failed("no_results"), readLab("A letter with no values at all, dated 12.03.2025", today))
    }
}
