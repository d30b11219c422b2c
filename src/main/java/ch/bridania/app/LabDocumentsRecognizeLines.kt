/*
 * Turns an ML Kit result into plain text. Recognized lines are sorted top to bottom, lines with
 * close vertical centres are grouped into rows, and the waiting coroutine is resumed with rows
 * joined by newlines and lines within a row by two spaces.
 */
package ch.bridania.app

import com.google.mlkit.vision.text.Text
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.math.abs

internal class LabDocumentsRecognizeLines(private val cont: Continuation<String>) : (Text) -> Unit {
    override fun invoke(result: Text) {
        val lines = result.textBlocks.flatMap { block -> block.lines }
            .sortedWith(compareBy<Text.Line>({ it.boundingBox?.top ?: 0 }, { it.boundingBox?.left ?: 0 }))
        val rows = mutableListOf<MutableList<Text.Line>>()
        // A line joins the last row when its vertical centre lies within half its height of that row's first line.
        lines.forEach { line ->
            val centerY = line.boundingBox?.centerY() ?: 0
            val current = rows.lastOrNull()
            val sameRow = current != null && abs(centerY - (current.first().boundingBox?.centerY()
                ?: 0)) < (line.boundingBox?.height() ?: 12) / 2
            if (sameRow) current!!.add(line) else rows.add(mutableListOf(line))
        }
        cont.resume(
            rows.joinToString("\n") { row ->
                row.sortedBy { it.boundingBox?.left ?: 0 }.joinToString("  ") { it.text }
            },
        )
    }
}
