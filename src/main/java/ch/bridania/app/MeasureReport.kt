/*
 * Renders a list of dated readings into a multi-page A4 PDF in the app cache. Page one holds a
 * gradient header band and a bar or line chart over all rows. A table follows with only the
 * measured rows, in reverse order, and starts a new page when the row cursor passes the bottom
 * margin. The local newPage helper finishes the previous page and stores the new page and canvas
 * in shared variables, so each footer, which reads pageNum, must be drawn before the next newPage
 * call. The document is closed after writing even if writing throws.
 */
package ch.bridania.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.time.LocalDate

private const val R_INK  = 0xFF1C2333.toInt()
private const val R_MUTED = 0xFF6B7385.toInt()
private const val R_RULE = 0xFFDDEBEE.toInt()
private const val R_ZEBRA = 0xFFF6F7FA.toInt()

private fun rp(size: Float, color: Int, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT) =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; this.color = color; textAlign = align
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

/**
 * Mess-Report-PDF (A4, 1pt = 1/72"): Kopfband in Verlaufsfarbe, Verlaufsdiagramm
 * oben, dann alle gemessenen Tageswerte als Tabelle, neueste zuerst.
 */
fun buildMeasurePdf(
    ctx: Context, file: String, title: String, unit: String,
    accent: Int, accentEnd: Int, bars: Boolean,
    rows: List<Pair<LocalDate, Double?>>, fmt: (Double) -> String,
): File {
    val doc = PdfDocument()
    // Rows with a null value are left out of the table, the min/max statistics and the page count,
    // but the chart still gives every row a slot, so gaps stay visible.
    val measured = rows.filter { it.second != null }
    var pageNum = 0
    val pageH = 842f
    // Seite 1 fasst 22 Tabellenzeilen, jede weitere Seite 38
    val totalPages = 1 + (maxOf(measured.size - 22, 0) + 37) / 38
    // Kopfzeilen-Positionen (Tabelle)
    val colDate = 48f; val colVal = 555f
    var page: PdfDocument.Page? = null
    var cv: Canvas? = null

    // pageNum is incremented before the page is built, so the PageInfo number and the footer text
    // match.
    fun newPage(): Canvas {
        pageNum++
        page?.let { doc.finishPage(it) }
        page = doc.startPage(PdfDocument.PageInfo.Builder(595, pageH.toInt(), pageNum).create())
        val c = page!!.canvas
        cv = c
        return c
    }

    // ---- Seite 1: Kopfband + Diagramm ----
    var y: Float
    // No page exists yet, so this first call finishes nothing.
    var canvas = newPage()
    run {
        val band = 96f
        canvas.drawRect(0f, 0f, 595f, band,
            Paint().apply { shader = LinearGradient(0f, 0f, 595f, band, accent, accentEnd, Shader.TileMode.CLAMP) })
        canvas.drawText(title, 40f, 46f, rp(20f, 0xFFFFFFFF.toInt(), true))
        // The range label uses the first row's date as the start and the last row's date as the
        // end.
        canvas.drawText(
            "${Z.short(rows.first().first)} – ${Z.long(rows.last().first)}",
            40f, 70f, rp(10f, 0xFFF0F0FF.toInt()))
        canvas.drawText("HINT 365", colVal, 46f, rp(10f, 0xFFF0F0FF.toInt(), true, Paint.Align.RIGHT))
    }
    // ---- Verlaufsdiagramm ----
    val chartTop = 126f; val chartH = 190f; val chartBottom = chartTop + chartH
    val vals = measured.mapNotNull { it.second }
    if (vals.isNotEmpty()) {
        val mx = vals.max(); val mn = vals.min()
        // Line charts pad by 15% of the range, with a minimum of 0.5. For example, mn 70 and mx 80
        // give pad 1.5, lo 68.5 and hi 81.5.
        val pad = if (bars) 0.0 else maxOf(0.5, (mx - mn) * 0.15)
        // Balken starten immer bei 0
        val lo = (if (bars) 0.0 else mn) - pad; val hi = maxOf(mx + pad, lo + 1.0)
        // The 515pt width is split over all rows, including unmeasured ones. With 30 rows, each
        // slot is about 17.2pt.
        val xL = 40f; val xR = 555f; val slot = (xR - xL) / rows.size
        // Maps lo to chartBottom (316) and hi to chartTop (126), with y growing downward. Because
        // hi is at least lo + 1, the divisor is never zero, even when all values are equal.
        fun cy(v: Double) = (chartBottom - (v - lo) / (hi - lo) * (chartBottom - chartTop)).toFloat()
        canvas.drawLine(xL, chartBottom, xR, chartBottom,
            Paint().apply { color = R_RULE; strokeWidth = 1f })
        val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
        if (bars) {
            rows.forEachIndexed { i, (_, v) ->
                if (v == null) return@forEachIndexed
                // Each bar is inset by 18% of its slot on both sides, which leaves 64% of the slot
                // as bar width.
                val bl = xL + slot * i + slot * 0.18f
                val br = xL + slot * (i + 1) - slot * 0.18f
                canvas.drawRoundRect(bl, cy(v), br, chartBottom, 2f, 2f, barPaint)
            }
        } else {
            // prev only marks whether a point has been placed, so the path starts with moveTo.
            // Null values are skipped, so the line joins across gaps.
            var prev: Pair<Float, Float>? = null
            val path = Path()
            rows.forEachIndexed { i, (_, v) ->
                if (v == null) return@forEachIndexed
                val px = xL + slot * i + slot / 2f; val py = cy(v)
                if (prev == null) path.moveTo(px, py) else path.lineTo(px, py)
                prev = px to py
            }
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 2f; color = accent
            })
            // Dots are drawn after the stroke so they sit on top of the line.
            rows.forEachIndexed { i, (_, v) ->
                if (v == null) return@forEachIndexed
                canvas.drawCircle(xL + slot * i + slot / 2f, cy(v), 3f, barPaint)
            }
        }
        // Stat-Zeile unter dem Diagramm
        val maxTxt = t(R.string.pdf_max) + " ${fmt(mx)} $unit"
        val minTxt = t(R.string.pdf_min) + " ${fmt(mn)} $unit"
        canvas.drawText("$maxTxt · $minTxt", xL, chartBottom + 18f, rp(9f, R_MUTED))
        // X-Achse: wenige Datums-Labels
        listOf(0, rows.size / 2, rows.size - 1).forEach { idx ->
            val x = xL + slot * idx + slot / 2f
            // Labels go under the first, middle and last slots. With a single row, all three
            // indices are 0 and the same label is drawn three times.
            canvas.drawText(Z.short(rows[idx].first), x, chartBottom + 34f,
                rp(7.5f, R_MUTED, false, Paint.Align.CENTER))
        }
    } else {
        canvas.drawText(t(R.string.report_empty), 40f, chartTop + 74f, rp(11f, R_MUTED))
    }
    // The table starts 54pt below the chart baseline in both the chart and the empty-data branch.
    y = chartBottom + 54f

    // ---- Tabelle: Kopf + alle gemessenen Tage ----
    fun header(c: Canvas, yy: Float): Float {
        c.drawRect(colDate - 8, yy - 14f, colVal, yy + 6f,
            Paint().apply { color = accent })
        c.drawText(t(R.string.pdf_col_day), colDate, yy, rp(9f, 0xFFFFFFFF.toInt(), true))
        c.drawText(unit, colVal - 8f, yy, rp(9f, 0xFFFFFFFF.toInt(), true, Paint.Align.RIGHT))
        // Returns the baseline of the first data row.
        return yy + 20f
    }
    fun footer(c: Canvas) {
        c.drawLine(40f, pageH - 36f, colVal, pageH - 36f, Paint().apply { color = R_RULE; strokeWidth = .8f })
        c.drawText(t(R.string.pdf_disclaimer), 40f, pageH - 22f, rp(6.5f, R_MUTED))
        c.drawText(t(R.string.pdf_page, pageNum, totalPages), colVal, pageH - 22f,
            rp(7f, R_MUTED, false, Paint.Align.RIGHT))
    }

    canvas = cv!!
    y = header(canvas, y)
    // Rows run in reverse order. The break test (y > 790) allows 22 rows on page one (starting at
    // y 390) and 38 rows on later pages (starting at 80). This matches totalPages: 70 measured
    // rows give 1 + (48 + 37) / 38 = 3.
    measured.reversed().forEachIndexed { i, (date, v) ->
        if (y > pageH - 52f) {
            // The footer is drawn on the full page before newPage finishes it, so it shows that
            // page's number.
            canvas = cv!!; footer(canvas)
            canvas = newPage(); y = header(canvas, 60f)
        }
        // i counts across pages, so the zebra pattern continues from one page to the next.
        if (i % 2 == 0) canvas.drawRect(colDate - 8, y - 13f, colVal, y + 6f,
            Paint().apply { color = R_ZEBRA })
        canvas.drawText(Z.dayText(date), colDate, y, rp(9.5f, R_INK))
        // The non-null assertion holds because measured contains only non-null values.
        canvas.drawText(fmt(v!!), colVal - 8f, y, rp(9.5f, R_INK, true, Paint.Align.RIGHT))
        y += 19f
    }
    canvas = cv!!; footer(canvas)

    // newPage only finishes the page before the one it starts, so the last page is finished here.
    doc.finishPage(page)
    // The same file prefix with the same last date overwrites the earlier report.
    val out = File(File(ctx.cacheDir, "reports").apply { mkdirs() }, "${file}_${rows.last().first}.pdf")
    try { out.outputStream().use { doc.writeTo(it) } }
    finally { doc.close() }
    return out
}
